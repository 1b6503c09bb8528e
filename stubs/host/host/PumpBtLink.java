// Pump stand-in, classic Bluetooth side: one RFCOMM link of a PumpStandIn, on the Robolectric socket that
// ShadowRfcommDevice made for the app. The app's connect() returns CONNECT_MS of looper time later; a
// thread of its own then announces the pump (PumpStandIn.linkUp) and reads the app's frames and writes replies, in BtCommendUtil's layout:
// 7E 7E | L | F1 | CMD hi | CMD lo | data | CRC hi | CRC lo | 2E 2E, L = 3 + data length, CRC =
// BtCommendUtil.GenerateCrc over the L bytes from F1. The link ends when the app closes the socket or the
// pump leaves; either way the pump closes its end, so the app's reading thread sees the end of its stream.
//
// Pacing: the app parses replies on its own reading thread, which also sends follow-up frames (each after
// a real 200 ms sleep in BtCommendUtil.getCommByte), while its timers (3 s reply timer, connect timeout)
// run on the main looper, whose time the host advances much faster than real time. So while the link is
// up, a main-looper task runs every PACE_MS of looper time and holds the looper until the link is quiet:
// nothing unread on either side, the pump idle and the app's reading thread waiting for bytes. Looper time
// then passes for an exchange as it does for a real pump that answers at once.
package host;

import android.bluetooth.BluetoothSocket;

import com.lormenix.danar.util.BtCommendUtil;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

class PumpBtLink implements PumpStandIn.Link, Runnable {
    /** Looper time an RFCOMM connect takes (paging the pump, opening the channel). */
    private static final long CONNECT_MS = 1500;
    private static final long PACE_MS = 20;
    /** Longest real time the pacing holds the looper for one quiet link. */
    private static final long HOLD_MS = 3000;

    private final PumpStandIn mPump;
    private final BluetoothSocket mSocket;
    private final PipedOutputStream mToApp;
    private final PipedInputStream mFromApp;
    private final InputStream mAppIn;
    private volatile boolean mAnswered = false;
    private volatile boolean mBusy = false;
    private volatile boolean mGone = false;
    private volatile boolean mEnded = false;

    PumpBtLink(PumpStandIn pump, BluetoothSocket socket) {
        mPump = pump;
        mSocket = socket;
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        mToApp = shadow.getInputStreamFeeder();
        mFromApp = shadow.getOutputStreamSink();
        try {
            mAppIn = socket.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The app's connect() returns once the pump has answered the page, CONNECT_MS later.
        shadow.blockConnect();
        mPump.handler().postDelayed(() -> {
            if (mGone) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed already
                }
            } else {
                mBusy = true;
                mAnswered = true;
            }
            shadow.unblockConnect();
        }, CONNECT_MS);
        Thread t = new Thread(this, "pump " + pump.name);
        t.setDaemon(true);
        t.start();
        mPump.handler().post(mPace);
    }

    @Override
    public boolean bt() {
        return true;
    }

    @Override
    public void run() {
        while (!mAnswered && !mGone) pause();
        if (mAnswered && mSocket.isConnected()) {
            mPump.linkUp(this);
            byte[] buf = new byte[0];
            try {
                while (mSocket.isConnected() && !mGone) {
                    int n = mFromApp.available();
                    if (n == 0) {
                        mBusy = false;
                        pause();
                        continue;
                    }
                    mBusy = true;
                    byte[] chunk = new byte[n];
                    n = mFromApp.read(chunk, 0, n);
                    buf = frames(PumpStandIn.cat(buf, Arrays.copyOf(chunk, n)));
                }
            } catch (IOException e) {
                // the app's side is gone
            }
        }
        try {
            mToApp.close();
        } catch (IOException e) {
            // already closed
        }
        mEnded = true;
    }

    /** Hands each whole frame in buf to the pump; returns what is left. */
    private byte[] frames(byte[] buf) {
        while (true) {
            int start = 0;
            while (start + 1 < buf.length && !(buf[start] == 0x7E && buf[start + 1] == 0x7E)) start++;
            buf = Arrays.copyOfRange(buf, start, buf.length);
            if (buf.length < 3) return buf;
            int length = buf[2] & 0xFF;
            if (buf.length < length + 7) return buf;
            byte[] counted = Arrays.copyOfRange(buf, 3, 3 + length);
            int crc = ((buf[3 + length] & 0xFF) << 8) | (buf[4 + length] & 0xFF);
            boolean ok = length >= 3 && buf[5 + length] == 0x2E && buf[6 + length] == 0x2E
                    && (BtCommendUtil.GenerateCrc(counted, length) & 0xFFFF) == crc;
            int cmd = ((buf[4] & 0xFF) << 8) | (buf[5] & 0xFF);
            byte[] data = Arrays.copyOfRange(buf, 6, 3 + length);
            buf = Arrays.copyOfRange(buf, ok ? length + 7 : 2, buf.length);
            if (ok) mPump.onBt(this, cmd, data);
        }
    }

    /** A frame as BtCommendUtil.getCommByte builds it. */
    static byte[] frame(int cmd, byte[] data) {
        byte[] counted = PumpStandIn.cat(PumpStandIn.b(0xF1, cmd >> 8, cmd), data);
        int crc = BtCommendUtil.GenerateCrc(counted, counted.length) & 0xFFFF;
        return PumpStandIn.cat(PumpStandIn.b(0x7E, 0x7E, counted.length), counted, PumpStandIn.b(crc >> 8, crc, 0x2E, 0x2E));
    }

    @Override
    public void send(int cmd, byte[] data) {
        try {
            synchronized (mToApp) {
                mToApp.write(frame(cmd, data));
                mToApp.flush();
            }
        } catch (IOException e) {
            // the app's side is gone
        }
    }

    @Override
    public void drop() {
        mGone = true;
    }

    private static void pause() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------ pacing
    private final Runnable mPace = new Runnable() {
        @Override
        public void run() {
            long until = System.currentTimeMillis() + HOLD_MS;
            while (!quiet() && System.currentTimeMillis() < until) pause();
            if (!mEnded) mPump.handler().postDelayed(this, PACE_MS);
        }
    };

    private boolean quiet() {
        if (mEnded) return true;
        try {
            if (mBusy || mFromApp.available() > 0 || mAppIn.available() > 0) return false;
        } catch (IOException e) {
            return true;
        }
        Thread reader = appReader();
        return reader == null || waitingForBytes(reader);
    }

    private static Field sReadSide;

    /** The app's thread that reads this link (the last reader of its input stream). */
    private Thread appReader() {
        try {
            if (sReadSide == null) {
                sReadSide = PipedInputStream.class.getDeclaredField("readSide");
                sReadSide.setAccessible(true);
            }
            return (Thread) sReadSide.get(mAppIn);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean waitingForBytes(Thread t) {
        Thread.State s = t.getState();
        if (s == Thread.State.TERMINATED) return true;
        if (s != Thread.State.WAITING && s != Thread.State.TIMED_WAITING) return false;
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().equals(PipedInputStream.class.getName()) && e.getMethodName().equals("read")) return true;
        }
        return false;
    }
}
