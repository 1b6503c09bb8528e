// Server stand-in: answers the app's servers from stubs/host/server-data.json. On host
// api.pumpservice.example: /service/app_notice.jsp (start-up notice), /service/app_block_list.jsp (block
// list), /service/app_block_check.jsp (RESULT 1 when the posted SERIALNUMBER or DEVICEUNIQUEKEY is listed)
// and /service/authcheck.jsp (the licence check: always refused, RESULT 16); on host notices.example:
// /app_notice_list.jsp (notice list). The app reaches it only through Java's http.proxyHost/http.proxyPort,
// which start() points at it on 127.0.0.1. It also gives the phone the identity a real phone has.
package host;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

public class ServerStandIn {
    private static final String DATA_FILE = "stubs/host/server-data.json";

    // The runner's phone: IMEI, SIM serial and Android ID, which CommonUtil.getDeviceUuid reads.
    private static final String[] PHONE = {"356938035643809", "8982300000000012345", "3f9a2c71b05e4d18"};

    private static HttpServer sServer;
    private static JSONObject sData;
    private static final AtomicInteger sAnswered = new AtomicInteger();

    /** Starts the stand-in (again) with a fresh copy of the data file and points the proxy setting at it. */
    public static synchronized void start() {
        stop();
        sAnswered.set(0);
        givePhone(PHONE[0], PHONE[1], PHONE[2]);
        try {
            sData = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        sServer.createContext("/", ServerStandIn::answer);
        sServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sServer.getAddress().getPort()));
    }

    /**
     * Stops the stand-in and takes the proxy setting away, so the app meets what a phone without network
     * meets: the server names do not resolve (UnknownHostException).
     */
    public static synchronized void stop() {
        if (sServer != null) sServer.stop(0);
        sServer = null;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Gives the phone an identity: the IMEI, SIM serial and Android ID that CommonUtil.getDeviceUuid reads. */
    public static void givePhone(String imei, String simSerial, String androidId) {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(imei);
        shadowOf(tm).setSimSerialNumber(simSerial);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    private static void answer(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        String where = host + uri.getPath();
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject out = new JSONObject();
        try {
            switch (where) {
                case "api.pumpservice.example/service/app_notice.jsp":
                    out.put("RESULT", 0).put("DATA", sData.getJSONObject("notice"));
                    break;
                case "api.pumpservice.example/service/app_block_list.jsp":
                    out.put("RESULT", 0).put("DATA", sData.getJSONArray("block"));
                    break;
                case "api.pumpservice.example/service/app_block_check.jsp":
                    out.put("RESULT", listed(form.get("SERIALNUMBER"), form.get("DEVICEUNIQUEKEY")) ? 1 : 0);
                    break;
                case "api.pumpservice.example/service/authcheck.jsp":
                    out.put("RESULT", 16);
                    break;
                case "notices.example/app_notice_list.jsp":
                    out.put("RESULT", 0).put("DATA", sData.getJSONArray("notices"));
                    break;
                default:
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        sAnswered.incrementAndGet();
    }

    /** How many requests the stand-in has answered since it started (tests wait on it). */
    public static int answered() {
        return sAnswered.get();
    }

    private static boolean listed(String serial, String uuid) throws Exception {
        JSONArray block = sData.getJSONArray("block");
        for (int i = 0; i < block.length(); i++) {
            JSONObject row = block.getJSONObject(i);
            String value = row.getString("type").equals("0") ? row.getString("serial") : row.getString("uuid");
            if (value.equals(serial) || value.equals(uuid)) return true;
        }
        return false;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
