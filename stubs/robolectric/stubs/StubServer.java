/*
 * Stand-in for the servers that the plug-ins talk to (YouTube's pages and media hosts and the
 * update server), none of which can be reached here. One HTTPS server on 127.0.0.1:443 answers by
 * Host header, computing every answer from its data folder and its update APK:
 * - www.youtube.com: /watch?v=ID answers DATA/ID.json with each "file" turned into an absolute
 *   "url"; /results?search_query=Q[&page=N] answers the videos whose title, channel or tags hold Q,
 *   most viewed first, a page at a time, with the next page's address while more remain;
 *   /api/timedtext/FILE serves a caption file.
 * - rr1---sn-stub.googlevideo.com: /videoplayback/FILE serves a media file, honouring Range.
 * - updates.example: /api/apk/version describes the APK (versionCode and versionName from
 *   "aapt dump badging"); /l2s.apk serves it.
 * stubs/hosts points the three names at 127.0.0.1, and the build's key store holds the certificate.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    private static final String MEDIA = "https://rr1---sn-stub.googlevideo.com/videoplayback/";
    private static final String CAPTIONS = "https://www.youtube.com/api/timedtext/";
    private static final String YOUTUBE = "https://www.youtube.com";

    private final File data;
    private final File apk;
    private final HttpsServer server;
    /** Pause in milliseconds after each chunk of a transfer, so that a cancel can land while it runs. */
    public volatile long slowMillis;
    public volatile int pageSize = 20;
    /** The APK address that the version descriptor announces. */
    public volatile String apkUrl = "https://updates.example/l2s.apk";

    public StubServer(File data, File apk) throws Exception {
        this.data = data;
        this.apk = apk;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (host.equals("www.youtube.com") && path.equals("/watch")) {
            File file = descriptor(query.get("v"));
            if (file == null) {
                send(exchange, 404, new byte[0], "text/plain");
                return;
            }
            send(exchange, 200, watch(file).toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } else if (host.equals("www.youtube.com") && path.equals("/results")) {
            send(exchange, 200, search(query.getOrDefault("search_query", ""),
                    Integer.parseInt(query.getOrDefault("page", "0"))).toString().getBytes(StandardCharsets.UTF_8),
                    "application/json");
        } else if (host.equals("www.youtube.com") && path.startsWith("/api/timedtext/")) {
            serveFile(exchange, new File(data, path.substring("/api/timedtext/".length())), "application/ttml+xml");
        } else if (host.equals("rr1---sn-stub.googlevideo.com") && path.startsWith("/videoplayback/")) {
            serveFile(exchange, new File(data, path.substring("/videoplayback/".length())), "video/mp4");
        } else if (host.equals("updates.example") && path.equals("/api/apk/version") && apk.isFile()) {
            send(exchange, 200, version().toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } else if (host.equals("updates.example") && path.equals("/l2s.apk")) {
            serveFile(exchange, apk, "application/vnd.android.package-archive");
        } else {
            send(exchange, 404, new byte[0], "text/plain");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private File descriptor(String id) {
        if (id == null || !id.matches("[A-Za-z0-9_-]+")) return null;
        File file = new File(data, id + ".json");
        return file.isFile() ? file : null;
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static JSONObject watch(File file) throws Exception {
        JSONObject json = read(file);
        for (String list : new String[] {"streams", "captions"}) {
            JSONArray array = json.optJSONArray(list);
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                item.put("url", (list.equals("streams") ? MEDIA : CAPTIONS) + item.remove("file"));
            }
        }
        return json;
    }

    private JSONObject search(String q, int page) throws Exception {
        String needle = q.toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        File[] files = data.listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            JSONObject json = read(file);
            String haystack = (json.optString("title") + "\n" + json.optString("channel") + "\n"
                    + json.optJSONArray("tags")).toLowerCase(Locale.ROOT);
            if (!haystack.contains(needle)) continue;
            JSONObject item = new JSONObject();
            item.put("url", YOUTUBE + "/watch?v=" + file.getName().replaceFirst("\\.json$", ""));
            for (String key : new String[] {"title", "channel", "channelUrl", "views", "duration", "type", "uploaded"}) {
                item.putOpt(key, json.opt(key));
            }
            found.add(item);
        }
        found.sort((a, b) -> Long.compare(b.optLong("views", -1), a.optLong("views", -1)));
        JSONObject answer = new JSONObject();
        JSONArray items = new JSONArray();
        for (int i = page * pageSize; i < Math.min(found.size(), (page + 1) * pageSize); i++) items.put(found.get(i));
        answer.put("items", items);
        if ((page + 1) * pageSize < found.size()) {
            answer.put("nextPage", YOUTUBE + "/results?search_query="
                    + URLEncoder.encode(q, StandardCharsets.UTF_8) + "&page=" + (page + 1));
        }
        return answer;
    }

    private JSONObject version() throws Exception {
        Process process = new ProcessBuilder("aapt", "dump", "badging", apk.getAbsolutePath()).redirectErrorStream(true).start();
        String badging = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        Matcher code = Pattern.compile("versionCode='(\\d+)'").matcher(badging);
        Matcher name = Pattern.compile("versionName='([^']*)'").matcher(badging);
        if (!code.find() || !name.find()) throw new IOException("aapt could not read " + apk);
        JSONObject json = new JSONObject();
        json.put("versionCode", Long.parseLong(code.group(1)));
        json.put("versionName", name.group(1));
        json.put("size", apk.length());
        json.put("updatedAt", apk.lastModified());
        json.put("apkUrl", apkUrl);
        return json;
    }

    private void serveFile(HttpExchange exchange, File file, String type) throws Exception {
        if (!file.isFile()) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (matcher == null || !matcher.matches()) {
            send(exchange, 200, body, type);
            return;
        }
        long first = Long.parseLong(matcher.group(1));
        long last = matcher.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Long.parseLong(matcher.group(2)));
        if (first > last) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(exchange, 416, new byte[0], type);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
        byte[] part = new byte[(int) (last - first + 1)];
        System.arraycopy(body, (int) first, part, 0, part.length);
        send(exchange, 206, part, type);
    }

    private void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream output = exchange.getResponseBody();
        // Unlike a real host, the stub sends the body in 128-byte writes, flushing each one and
        // then sleeping for slowMillis. An interrupt during that sleep comes out as an
        // IOException. For example, a 1000-byte body with slowMillis 50 takes eight writes and
        // about 400 ms.
        for (int at = 0; at < body.length; at += 128) {
            output.write(body, at, Math.min(128, body.length - at));
            output.flush();
            if (slowMillis > 0) {
                try {
                    Thread.sleep(slowMillis);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }
}
