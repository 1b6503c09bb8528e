// Host stand-in: the session that the start runner runs inside Robolectric's sandbox.
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Session {
    @Test
    public void run() throws Exception {
        Host host = Host.start();
        System.out.println("started MainActivity; commands: " + Host.COMMANDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try {
                System.out.println(host.exec(line));
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            System.out.flush();
            if (host.isFinished()) break;
        }
    }
}
