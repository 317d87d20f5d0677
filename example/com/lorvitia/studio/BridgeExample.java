/*
 * The start: plays the host app's part on Robolectric and runs both plug-ins through the bridge
 * stand-in, as the app's web layer would. It serves a data folder and an update APK from the
 * stand-in server, puts the device on Wi-Fi, and posts each line of a calls file, printing every
 * message that reaches the web view.
 *
 *   mvn -q test -Dtest=BridgeExample [-Dcalls=stubs/calls.jsonl] [-Ddata=stubs/data]
 *       [-Dapk=target/l2s.apk] [-Dslow=MS] [-DpageSize=2] [-DcanInstall=true]
 *
 * The next line goes when the previous reply has come or after two seconds, so that a cancel can
 * follow a transfer that is still running; a call answered with "state":"running" is posted again
 * a second later.
 */
package com.lorvitia.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.getcapacitor.Bridge;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    private final Map<String, JSONObject> replies = new ConcurrentHashMap<>();

    private static File file(String property, String fallback) {
        File file = new File(System.getProperty(property, fallback));
        return file.isAbsolute() ? file : new File(System.getProperty("basedir", "."), file.getPath());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = new StubServer(file("data", "stubs/data"), file("apk", "target/l2s.apk"));
        try {
            server.slowMillis = Long.getLong("slow", 0);
            server.pageSize = Integer.getInteger("pageSize", 2);
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("canInstall"));

            Bridge bridge = new Bridge(app, message -> {
                System.out.println("web view <- " + message);
                try {
                    JSONObject json = new JSONObject(message);
                    if (!json.has("eventName")) replies.put(json.optString("callbackId"), json);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
            bridge.registerPlugin(AppUpdatePlugin.class);
            bridge.registerPlugin(YouTubeOriginalPlugin.class);

            List<String> posted = new ArrayList<>();
            for (String line : Files.readAllLines(file("calls", "stubs/calls.jsonl").toPath())) {
                if (line.isBlank()) continue;
                String id = new JSONObject(line).optString("callbackId");
                posted.add(id);
                for (boolean again = true; again;) {
                    replies.remove(id);
                    System.out.println("web view -> " + line);
                    bridge.post(line);
                    JSONObject reply = await(id, 2000);
                    JSONObject data = reply == null ? null : reply.optJSONObject("data");
                    again = data != null && "running".equals(data.optString("state"));
                    if (again) Thread.sleep(1000);
                }
            }
            for (String id : posted) await(id, 60000);
        } finally {
            server.stop();
        }
    }

    private JSONObject await(String id, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (replies.containsKey(id)) return replies.get(id);
        }
        return null;
    }
}
