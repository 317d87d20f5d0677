/*
 * Shared fixture for the plug-in tests. Before each test it builds a Bridge on the Robolectric
 * application with both plug-ins registered, a stub server over a fresh temporary data folder and
 * the update APK, and a Wi-Fi network; after each test it stops the server. Messages that reach
 * the web view are split in two: those with an eventName go to events in arrival order, and all
 * others are replies keyed by callbackId. Tests write fixtures with write and video, post calls,
 * then block in await or call until the reply arrives, and unwrap it with ok or error.
 */
package com.lorvitia.studio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.getcapacitor.Bridge;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.StubServer;

/** Posts calls to the bridge as the web layer would and collects what reaches the web view. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    /**
     * Resolved against the basedir property, falling back to the working directory when basedir is
     * unset.
     */
    static final File APK = new File(System.getProperty("basedir", "."), "target/l2s.apk");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    Context context;
    Bridge bridge;
    StubServer server;
    File data;
    /**
     * The bridge callback fills these while the test thread polls them, so both are concurrent
     * collections.
     */
    final Map<String, JSONObject> replies = new ConcurrentHashMap<>();
    final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /**
     * Numbers callback ids cb1, cb2 and so on, so that every post in a test has its own reply
     * slot.
     */
    private final AtomicInteger ids = new AtomicInteger();

    @Before
    public void setUpBridge() throws Exception {
        context = RuntimeEnvironment.getApplication();
        data = temp.newFolder("data");
        server = new StubServer(data, APK);
        bridge = new Bridge(context, message -> {
            try {
                JSONObject json = new JSONObject(message);
                // A message that is not JSON, or a reply without a callbackId, throws out of the
                // callback instead of being lost.
                if (json.has("eventName")) events.add(json);
                else replies.put(json.getString("callbackId"), json);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        bridge.registerPlugin(AppUpdatePlugin.class);
        bridge.registerPlugin(YouTubeOriginalPlugin.class);
        setWifi(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Serves another update APK. */
    void serve(File apk) throws Exception {
        server.stop();
        // The new server reads the same data folder, so fixtures written earlier stay visible.
        server = new StubServer(data, apk);
    }

    void setWifi(boolean wifi) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        // Passing false swaps the active network's transport for cellular; the Wi-Fi-only checks
        // in the plug-ins read these capabilities.
        shadowOf(nc).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    void write(String name, String text) throws Exception {
        Files.writeString(new File(data, name).toPath(), text);
    }

    /** Writes a video descriptor; fields holds the JSON members beside the title. */
    void video(String id, String title, String fields) throws Exception {
        // Text is spliced in without escaping, so a title must not contain quotes, and fields must
        // begin with a comma. For example, video("x", "T", ",\"duration\":30") writes
        // {"title":"T","channel":"Studio","type":"VIDEO_STREAM","duration":30}.
        write(id + ".json", "{\"title\":\"" + title + "\",\"channel\":\"Studio\",\"type\":\"VIDEO_STREAM\"" + fields + "}");
    }

    /** Posts a call and returns its callback id without waiting. */
    String post(String plugin, String method, String options) {
        String id = "cb" + ids.incrementAndGet();
        // options is inserted raw and must be JSON object text such as "{}".
        bridge.post("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        return id;
    }

    /** Waits for the reply to the given call. */
    JSONObject await(String id) throws Exception {
        // Polls every 20 ms for up to 20 seconds, then fails with an AssertionError naming the id.
        for (long end = System.currentTimeMillis() + 20000; !replies.containsKey(id); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no reply to " + id);
        }
        return replies.get(id);
    }

    JSONObject call(String plugin, String method, String options) throws Exception {
        return await(post(plugin, method, options));
    }

    /** The data of a successful reply, failing with the error of another. */
    JSONObject ok(JSONObject reply) throws Exception {
        // A failed reply ends the test with the whole reply as the assertion message.
        if (!reply.getBoolean("success")) throw new AssertionError(reply.toString());
        return reply.getJSONObject("data");
    }

    /**
     * The reverse of ok: it returns the error message and fails if the call succeeded.
     */
    String error(JSONObject reply) throws Exception {
        if (reply.getBoolean("success")) throw new AssertionError(reply.toString());
        return reply.getJSONObject("error").getString("message");
    }
}
