/*
 * Gives the web layer access to YouTube through a Capacitor plugin: video metadata, search result
 * listings, timed caption segments, and importing a whole video or a time range as an MP4 in the
 * app cache. Apart from the media reads MediaExtractor makes itself, HTTP traffic goes through
 * connect(), including the NewPipe extractor's requests via the downloader that initialize()
 * installs; connect() checks every redirect hop with trusted(). All heavy work shares one
 * single-thread executor, so metadata, search, caption and import tasks run one after another in
 * submission order. An import is asynchronous: start() queues run() and returns at once, the
 * caller polls status() while run() updates the shared Job fields, and cancel() and release() set
 * flags that run() and its helpers act on. Caption fetches use a similar flag and connection map
 * keyed by requestId.
 */
package com.lorvitia.studio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Xml;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.AudioTrackType;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.Description;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;
import org.schabi.newpipe.extractor.stream.SubtitlesStream;
import org.schabi.newpipe.extractor.stream.VideoStream;
import org.xmlpull.v1.XmlPullParser;

/**
 * Plugin methods are called on the bridge thread, but the work itself runs on the worker executor.
 * A long import therefore delays any metadata, search or caption call queued behind it.
 */
@CapacitorPlugin(name = "YouTubeOriginal")
public class YouTubeOriginalPlugin extends Plugin {
    /**
     * 2 GiB, which is 2,147,483,648 bytes. It caps downloaded streams, extracted segments and the
     * final file.
     */
    private static final long MAX_BYTES = 2L * 1024L * 1024L * 1024L;
    /**
     * 21,600 seconds, or six hours. It caps full imports, caption sources and the length of a
     * selected range.
     */
    private static final long MAX_DURATION_SECONDS = 6L * 60L * 60L;
    /**
     * Sent as the User-Agent on every connect() request and on the MediaExtractor reads in
     * extractRemoteSegment().
     */
    private static final String AGENT =
            "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 Chrome/131.0.0.0 Mobile Safari/537.36";

    /**
     * Import jobs keyed by requestId. An entry stays after its job finishes until release()
     * removes it, so status() can still report the result.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * True while an import is queued or running. start() claims it with compareAndSet, and run()'s
     * finally block clears it, so at most one import runs at a time.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * One thread runs every background task, so tasks never run at the same time as each other and
     * always run in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // Refuses to run on a cellular-only connection.
    private void requireNonCellular() throws IOException {
        // A missing manager, no active network or unknown capabilities all let the call through. A
        // network that reports Wi-Fi or Ethernet alongside cellular also passes.
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            throw new IOException("모바일 데이터(4G/5G)에서는 사용할 수 없어요. Wi-Fi를 연결해주세요.");
        }
    }

    /**
     * Copies optional descriptive fields onto payload. Each field sits in its own try block, so if
     * one extractor getter throws, that field is skipped and the others are still added.
     */
    private static void appendStreamHints(JSObject payload, StreamExtractor extractor) {
        try {
            String title = extractor.getName();
            if (title != null && !title.trim().isEmpty()) {
                // Trimmed, then cut to at most 300 characters. The channel name below is cut to
                // 200.
                payload.put("title", title.trim().substring(0, Math.min(300, title.trim().length())));
            }
        } catch (Exception ignored) {
        }
        try {
            String channel = extractor.getUploaderName();
            if (channel != null && !channel.trim().isEmpty()) {
                payload.put("channel", channel.trim().substring(0, Math.min(200, channel.trim().length())));
            }
        } catch (Exception ignored) {
        }
        try {
            String channelUrl = extractor.getUploaderUrl();
            if (channelUrl != null && !channelUrl.trim().isEmpty()) {
                String trimmed = channelUrl.trim();
                payload.put("channelUrl", trimmed);
                // The channel ID is added only when the uploader URL has the /channel/UC form with
                // 22 more characters. A handle-style URL gives channelUrl without channelId.
                Matcher channelIdMatcher = Pattern.compile("/channel/(UC[A-Za-z0-9_-]{22})").matcher(trimmed);
                if (channelIdMatcher.find()) {
                    payload.put("channelId", channelIdMatcher.group(1));
                }
            }
        } catch (Exception ignored) {
        }
        try {
            Description description = extractor.getDescription();
            String html = description == null || description.getContent() == null ? "" : description.getContent();
            if (!html.isEmpty()) {
                // Converts the HTML description to text: br tags become newlines, other tags
                // become spaces, and runs of spaces and tabs collapse, leaving newlines alone. For
                // example "a<br/>b <b>c</b>" becomes "a\nb c".
                String plain = html
                        .replaceAll("(?i)<br\\s*/?>", "\n")
                        .replaceAll("<[^>]+>", " ")
                        .replaceAll("[ \\t]+", " ")
                        .trim();
                payload.put("description", plain.length() > 4000 ? plain.substring(0, 4000) : plain);
            }
        } catch (Exception ignored) {
        }
        try {
            List<String> tags = extractor.getTags();
            if (tags != null && !tags.isEmpty()) {
                JSArray arr = new JSArray();
                int n = 0;
                // Blank tags are skipped and do not count. The list stops after 30 kept tags.
                for (String tag : tags) {
                    if (tag == null || tag.trim().isEmpty()) continue;
                    arr.put(tag.trim());
                    if (++n >= 30) break;
                }
                payload.put("tags", arr);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Resolves with the view count and duration of one video plus the hints from
     * appendStreamHints(). A negative view count or a non-positive length is sent as JSON null
     * rather than as a number.
     */
    @PluginMethod
    public void metadata(PluginCall call) {
        final String videoId = call.getString("videoId", "");
        // A YouTube video ID is exactly 11 characters from letters, digits, underscore and hyphen.
        // Anything else is rejected before any work is queued.
        if (!videoId.matches("[A-Za-z0-9_-]{11}")) {
            call.reject("원본 영상 ID를 확인해주세요.");
            return;
        }
        worker.execute(() -> {
            try {
                initialize();
                StreamExtractor extractor = ServiceList.YouTube.getStreamExtractor(
                        "https://www.youtube.com/watch?v=" + videoId);
                extractor.fetchPage();
                JSObject payload = new JSObject();
                payload.put("videoId", videoId);
                long viewCount = extractor.getViewCount();
                long lengthSeconds = extractor.getLength();
                payload.put("views", viewCount >= 0 ? viewCount : JSONObject.NULL);
                payload.put("duration", lengthSeconds > 0 ? lengthSeconds : JSONObject.NULL);
                appendStreamHints(payload, extractor);
                call.resolve(payload);
            } catch (Exception error) {
                // Any failure, whether network, extraction or parsing, becomes the same generic
                // rejection message.
                call.reject("원본 영상 정보를 확인하지 못했어요.");
            }
        });
    }

    /**
     * Returns one page of finished video results for a query. It keeps the continuation tokens of
     * pages already walked so that a later request for page N can jump straight there instead of
     * walking from the first page again.
     */
    @PluginMethod
    public void searchMetadata(PluginCall call) {
        final String query = call.getString("query", "").trim();
        final String country = call.getString("country", "KR").trim();
        // Clamps the limit to 1..50 and the page to 0..15. For example, limit 100 becomes 50 and
        // page -3 becomes 0.
        final int limit = Math.max(1, Math.min(50, call.getInt("limit", 20)));
        final int page = Math.max(0, Math.min(15, call.getInt("page", 0)));
        // Only a background, non-user request is refused on cellular-only connections; a search
        // the user started runs on any network.
        final boolean userInitiated = Boolean.TRUE.equals(call.getBoolean("userInitiated", false));
        if (query.isEmpty() || query.length() > 120) {
            call.reject("검색 주제를 확인해주세요.");
            return;
        }
        worker.execute(() -> {
            try {
                if (!userInitiated) requireNonCellular();
                initialize();
                SearchExtractor extractor = ServiceList.YouTube.getSearchExtractor(query);
                // Cache key for the continuation list. The same query with a different country
                // string gets its own list.
                String pageKey = country + ":" + query;
                ListExtractor.InfoItemsPage chosenPage = null;
                // In the cached list, index i holds the token that fetches page i+1. So
                // cachedPages.get(page - 1) is the token for the requested page.
                List<Page> cachedPages = searchNextPages.get(pageKey);
                if (page > 0 && cachedPages != null && cachedPages.size() >= page && cachedPages.get(page - 1) != null) {
                    try {
                        // If the cached token fails, chosenPage stays null and the code falls back
                        // to walking from the first page.
                        chosenPage = extractor.getPage(cachedPages.get(page - 1));
                    } catch (Exception ignored) {
                        chosenPage = null;
                    }
                }
                if (chosenPage == null) {
                    extractor.fetchPage();
                    ListExtractor.InfoItemsPage currentPage = extractor.getInitialPage();
                    // Walks from the initial page (page 0) forward to the requested page,
                    // recording each next-page token exactly once. The nextPages.size() == current
                    // check appends only when the list is exactly one short. For page 2: the
                    // initial page adds token 1; pass 1 fetches page 1 and adds token 2; pass 2
                    // fetches page 2 and adds token 3; current becomes 3, which is greater than 2,
                    // so page 2 is returned.
                    List<Page> nextPages = new CopyOnWriteArrayList<>();
                    if (currentPage.hasNextPage()) nextPages.add(currentPage.getNextPage());
                    int current = 1;
                    for (; current <= page && currentPage.hasNextPage(); current++) {
                        currentPage = extractor.getPage(currentPage.getNextPage());
                        if (currentPage.hasNextPage() && nextPages.size() == current) {
                            nextPages.add(currentPage.getNextPage());
                        }
                    }
                    // Only a page that was actually reached is returned.
                    chosenPage = current > page ? currentPage : null;
                    // The cache is dropped entirely once it holds more than 24 query keys, which
                    // bounds its memory without tracking usage.
                    if (searchNextPages.size() > 24) searchNextPages.clear();
                    searchNextPages.put(pageKey, nextPages);
                } else if (chosenPage.hasNextPage() && cachedPages != null && cachedPages.size() == page) {
                    cachedPages.add(chosenPage.getNextPage());
                }
                JSArray videos = new JSArray();
                List<?> infoItems = chosenPage == null
                        ? Collections.emptyList()
                        : chosenPage.getItems();
                for (Object item : infoItems) {
                    if (!(item instanceof StreamInfoItem)) continue;
                    StreamInfoItem streamInfo = (StreamInfoItem) item;
                    StreamType type = streamInfo.getStreamType();
                    // Live and audio-live streams are skipped. Post-live streams are skipped only
                    // when they report no duration.
                    if (type == StreamType.LIVE_STREAM || type == StreamType.AUDIO_LIVE_STREAM
                            || (type == StreamType.POST_LIVE_STREAM && streamInfo.getDuration() <= 0)) {
                        continue;
                    }
                    String url = streamInfo.getUrl() == null ? "" : streamInfo.getUrl();
                    // Pulls the 11-character video ID from watch, youtu.be or shorts URLs. An item
                    // whose URL matches none of these forms is dropped.
                    Matcher matcher = Pattern.compile("(?:v=|youtu\\.be/|shorts/)([A-Za-z0-9_-]{11})").matcher(url);
                    if (!matcher.find()) continue;
                    String id = matcher.group(1);
                    long views = streamInfo.getViewCount();
                    long duration = streamInfo.getDuration();
                    // Only items with a known positive length are listed. This also keeps out
                    // anything the stream-type check above let through without a duration.
                    if (duration <= 0) continue;
                    JSObject video = new JSObject();
                    video.put("id", id);
                    video.put("title", streamInfo.getName() == null ? "제목 없음" : streamInfo.getName());
                    video.put("url", "https://www.youtube.com/watch?v=" + id);
                    video.put("channel", streamInfo.getUploaderName() == null ? "" : streamInfo.getUploaderName());
                    String channelUrl = streamInfo.getUploaderUrl() == null ? "" : streamInfo.getUploaderUrl().trim();
                    if (!channelUrl.isEmpty()) {
                        video.put("channelUrl", channelUrl);
                        Matcher channelIdMatcher = Pattern.compile("/channel/(UC[A-Za-z0-9_-]{22})").matcher(channelUrl);
                        if (channelIdMatcher.find()) video.put("channelId", channelIdMatcher.group(1));
                    }
                    video.put("duration", duration > 0 ? duration : 0L);
                    // Minutes and zero-padded seconds, so 125 seconds gives "2:05" and 3,725
                    // seconds gives "62:05". Hours are not split out.
                    video.put("durationLabel", duration > 0
                            ? (duration / 60) + ":" + String.format(Locale.US, "%02d", duration % 60)
                            : "길이 미확인");
                    video.put("views", views >= 0 ? views : JSONObject.NULL);
                    video.put("viewsLabel", views >= 0
                            ? "조회수 " + NumberFormat.getInstance(Locale.KOREA).format(views) + "회"
                            : "조회수 미제공");
                    // The thumbnail address is built from the video ID instead of being read from
                    // the search item.
                    video.put("thumbnail", "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg");
                    video.put("publishedAt", "");
                    video.put("publishedLabel", streamInfo.getTextualUploadDate() == null
                            ? "게시일 미제공" : streamInfo.getTextualUploadDate());
                    video.put("license", "unknown");
                    video.put("collectionRegion", country);
                    video.put("collectionQuery", query);
                    video.put("source", "yt-dlp");
                    videos.put(video);
                    // The limit counts only the videos kept, so filtered items do not use up the
                    // limit.
                    if (videos.length() >= limit) break;
                }
                JSObject payload = new JSObject();
                payload.put("country", country);
                payload.put("query", query);
                payload.put("page", page);
                payload.put("hasNextPage", chosenPage != null && chosenPage.hasNextPage());
                payload.put("received", videos.length());
                payload.put("items", videos);
                call.resolve(payload);
            } catch (Exception error) {
                // IOException messages, such as the cellular refusal, go to the caller as they
                // are. Other errors get a generic message.
                call.reject(error instanceof IOException ? error.getMessage() : "폰에서 유튜브 검색 메타데이터를 확인하지 못했어요.");
            }
        });
    }

    /**
     * Converts a TTML time value to seconds. The "ms" suffix is tested before "s" because "ms"
     * also ends in "s". Examples: "1500ms" gives 1.5, "1.5s" gives 1.5, and "00:01:02.5" gives
     * 62.5 through the colon loop (0, then 1, then 62.5). A null value gives NaN, which callers
     * treat as missing. Non-numeric text throws NumberFormatException.
     */
    private static double captionTime(String raw) {
        if (raw == null) return Double.NaN;
        if (raw.endsWith("ms")) return Double.parseDouble(raw.substring(0, raw.length() - 2)) / 1000.0;
        if (raw.endsWith("s")) return Double.parseDouble(raw.substring(0, raw.length() - 1));
        double seconds = 0;
        for (String part : raw.split(":")) seconds = seconds * 60 + Double.parseDouble(part);
        return seconds;
    }

    /**
     * Fetches one video's TTML captions in Korean, English or Japanese and returns them as
     * start/end/text segments in seconds. The job is registered by requestId so cancelCaptions()
     * can stop it at its next check or by dropping its connection.
     */
    @PluginMethod
    public void captions(PluginCall call) {
        final String videoId = call.getString("videoId", "");
        final String requestId = call.getString("requestId", "");
        final String requestedLanguage = call.getString("language", "");
        final String normalized = requestedLanguage.trim().toLowerCase(Locale.ROOT);
        // Maps the requested language to a caption code: "korean", "ko" or any "ko-..." gives
        // "ko", and likewise for "en" and "ja". Any other value leaves it empty, and the call is
        // rejected.
        final String language = "korean".equals(normalized) || "ko".equals(normalized) || normalized.startsWith("ko-") ? "ko"
                : "english".equals(normalized) || "en".equals(normalized) || normalized.startsWith("en-") ? "en"
                : "japanese".equals(normalized) || "ja".equals(normalized) || normalized.startsWith("ja-") ? "ja" : "";
        if (!videoId.matches("[a-zA-Z0-9_-]{11}") || !requestId.matches("[a-zA-Z0-9-]{16,64}") || language.isEmpty()) {
            call.reject("영상과 자막 언어를 확인해주세요.");
            return;
        }
        AtomicBoolean cancelled = new AtomicBoolean();
        // putIfAbsent makes a second call with a requestId that is still active fail instead of
        // replacing the first call's cancel flag.
        if (captionJobs.putIfAbsent(requestId, cancelled) != null) {
            call.reject("자막을 가져오는 중이에요.");
            return;
        }
        worker.execute(() -> {
            HttpURLConnection active = null;
            try {
                initialize();
                StreamExtractor extractor = ServiceList.YouTube.getStreamExtractor(
                        "https://www.youtube.com/watch?v=" + videoId);
                extractor.fetchPage();
                // A cancel can arrive while the task is still waiting in the queue or loading the
                // page. This check stops the work before any caption download starts.
                if (cancelled.get()) throw new IOException("자막 가져오기를 취소했어요.");
                long duration = extractor.getLength();
                if (duration <= 0 || duration > MAX_DURATION_SECONDS) {
                    throw new IOException("6시간 이하 영상의 자막을 가져올 수 있어요.");
                }
                List<SubtitlesStream> subtitles = extractor.getSubtitles(MediaFormat.TTML);
                // Keeps tracks whose tag equals the code or starts with the code plus "-", such as
                // "en" or "en-GB". Sorting by isAutoGenerated puts false first, so a caption track
                // someone wrote beats an automatic one.
                SubtitlesStream subtitle = subtitles.stream()
                        .filter(candidate -> candidate.getLanguageTag().equals(language)
                                || candidate.getLanguageTag().startsWith(language + "-"))
                        .sorted(Comparator.comparing(SubtitlesStream::isAutoGenerated))
                        .findFirst()
                        .orElse(null);
                if (subtitle == null) throw new IOException("선택한 언어의 유튜브 자막이 없어요.");
                // connect() has already received the response headers by this point, so
                // cancelCaptions() can only interrupt the body read. The cancel check after the
                // put covers a cancel that ran before the connection was registered.
                active = connect(subtitle.getContent(), "GET", null, null);
                captionConnections.put(requestId, active);
                if (cancelled.get()) throw new IOException("자막 가져오기를 취소했어요.");
                if (active.getResponseCode() != 200) throw new IOException("유튜브 자막을 가져오지 못했어요. 잠시 후 다시 시도해주세요.");
                ByteArrayOutputStream xml = new ByteArrayOutputStream();
                try (InputStream input = active.getInputStream()) {
                    byte[] buffer = new byte[16384];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        if (cancelled.get()) throw new IOException("자막 가져오기를 취소했어요.");
                        // Stops the read once the body would go past 4 MiB (4,194,304 bytes),
                        // checked before each chunk is added.
                        if (xml.size() + read > 4 * 1024 * 1024) throw new IOException("자막이 너무 길어요.");
                        xml.write(buffer, 0, read);
                    }
                }
                String source = xml.toString(StandardCharsets.UTF_8.name());
                // Documents with a DOCTYPE are refused before parsing. The pull parser then never
                // handles a document type declaration.
                if (source.contains("<!DOCTYPE")) throw new IOException("유튜브 자막 형식을 확인하지 못했어요.");
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(new StringReader(source));
                JSArray segments = new JSArray();
                StringBuilder text = null;
                double start = 0, end = 0;
                int depth = -1, characters = 0;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (cancelled.get()) throw new IOException("자막 가져오기를 취소했어요.");
                    // Each p element starts one segment. If end is missing, it is derived as begin
                    // plus dur. For example, begin "1.5s" with dur "2s" gives end 3.5. If end and
                    // dur are both missing, end stays NaN and the segment is dropped later.
                    if (event == XmlPullParser.START_TAG && "p".equals(parser.getName())) {
                        start = captionTime(parser.getAttributeValue(null, "begin"));
                        end = captionTime(parser.getAttributeValue(null, "end"));
                        if (!Double.isFinite(end)) end = start + captionTime(parser.getAttributeValue(null, "dur"));
                        text = new StringBuilder();
                        // The depth is stored so that only the end tag at the same depth closes
                        // the segment.
                        depth = parser.getDepth();
                    } else if (text != null && event == XmlPullParser.TEXT) {
                        text.append(parser.getText());
                    } else if (text != null && event == XmlPullParser.START_TAG && "br".equals(parser.getName())) {
                        text.append(' ');
                    } else if (text != null && event == XmlPullParser.END_TAG && parser.getDepth() == depth && "p".equals(parser.getName())) {
                        // Runs of two or more '>' become a space, and all whitespace then
                        // collapses to single spaces.
                        String line = text.toString().replaceAll(">>+", " ").replaceAll("\\s+", " ").trim();
                        // Segment ends are capped at the video length. A cue that starts at or
                        // after the end of the video then fails end > start and is dropped.
                        end = Math.min(duration, end);
                        if (Double.isFinite(start) && Double.isFinite(end) && start >= 0 && end > start && !line.isEmpty()) {
                            characters += line.length();
                            // Totals are checked as segments are added. More than 480,000
                            // characters, or a 20,001st segment, fails the whole request instead
                            // of returning a cut-off transcript.
                            if (characters > 480000 || segments.length() >= 20000) throw new IOException("자막이 너무 길어요.");
                            JSObject segment = new JSObject();
                            segment.put("start", start);
                            segment.put("end", end);
                            segment.put("text", line);
                            segments.put(segment);
                        }
                        text = null;
                    }
                }
                if (segments.length() == 0) throw new IOException("유튜브 자막을 읽지 못했어요.");
                JSObject payload = new JSObject();
                payload.put("videoId", videoId);
                // Echoes the language value the caller sent, not the normalized code.
                payload.put("language", requestedLanguage);
                payload.put("automatic", subtitle.isAutoGenerated());
                payload.put("segments", segments);
                payload.put("duration", duration);
                appendStreamHints(payload, extractor);
                call.resolve(payload);
            } catch (Exception error) {
                // A cancel shows as the cancel message even when the actual exception came from a
                // dropped connection.
                call.reject(cancelled.get() ? "자막 가져오기를 취소했어요."
                        : error instanceof IOException ? error.getMessage() : "유튜브 자막을 가져오지 못했어요.");
            } finally {
                // Cleanup runs on every outcome, so the requestId can be used again once this task
                // ends.
                if (active != null) active.disconnect();
                captionConnections.remove(requestId);
                captionJobs.remove(requestId);
            }
        });
    }

    /**
     * Flags the caption job and drops its open connection, if there is one. This runs on the
     * calling thread, not the worker. It always resolves, even for an unknown requestId.
     */
    @PluginMethod
    public void cancelCaptions(PluginCall call) {
        String id = call.getString("requestId", "");
        AtomicBoolean cancelled = captionJobs.get(id);
        if (cancelled != null) cancelled.set(true);
        HttpURLConnection active = captionConnections.get(id);
        if (active != null) active.disconnect();
        call.resolve();
    }

    // Only plain HTTPS to YouTube and Google video hosts is allowed.
    private static void trusted(URL url) throws IOException {
        // Blocks non-HTTPS URLs, ports other than the default or 443, and URLs with user info.
        // Hosts must be youtube.com or one of its subdomains, a googlevideo.com or ytimg.com
        // subdomain, or exactly youtubei.googleapis.com.
        String host = url.getHost().toLowerCase(Locale.ROOT);
        boolean allowed = "https".equals(url.getProtocol())
                && (url.getPort() == -1 || url.getPort() == 443)
                && url.getUserInfo() == null
                && (host.equals("youtube.com") || host.endsWith(".youtube.com")
                || host.endsWith(".googlevideo.com") || host.equals("youtubei.googleapis.com") || host.endsWith(".ytimg.com"));
        if (!allowed) throw new IOException("유튜브 영상 주소를 확인하지 못했어요.");
    }

    // Follows redirects manually so every hop is checked by trusted().
    private static HttpURLConnection connect(String address, String method, Map<String, List<String>> headers, byte[] body) throws IOException {
        // Opens a connection and returns it once a non-redirect status code has arrived. The
        // caller owns the returned connection and must disconnect it. Up to six hops are tried. A
        // seventh redirect throws.
        URL url = new URL(address);
        for (int redirects = 0; redirects < 6; redirects++) {
            trusted(url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", AGENT);
            // Caller headers are applied first. A header with several values is sent as one value
            // joined with ", ". Entries with a null name are skipped.
            if (headers != null) for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey() != null) connection.setRequestProperty(header.getKey(), String.join(", ", header.getValue()));
            }
            // Set after the caller's headers, so it replaces any Accept-Encoding they sent.
            // Responses come back uncompressed, and the length and range checks downstream compare
            // the byte counts actually received.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (body != null && body.length > 0) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new IOException("영상 응답 주소가 없어요.");
                // A relative Location is resolved against the current URL. The next loop pass runs
                // trusted() on the result before connecting.
                url = new URL(url, location);
                // Only 303 switches the method to GET and drops the body. 301, 302, 307 and 308
                // resend the same method and body.
                if (code == 303) { method = "GET"; body = null; }
                continue;
            }
            return connection;
        }
        throw new IOException("영상 주소 이동이 너무 많아요.");
    }

    /**
     * Installs the NewPipe downloader once per process. It is synchronized so that concurrent
     * first calls cannot both install one. The extractor's requests then go through connect(),
     * with Korean localization and the KR content country.
     */
    private static synchronized void initialize() {
        if (NewPipe.getDownloader() != null) return;
        NewPipe.init(new Downloader() {
            @Override
            public Response execute(Request request) throws IOException {
                HttpURLConnection connection = connect(request.url(), request.httpMethod(), request.headers(), request.dataToSend());
                try {
                    int code = connection.getResponseCode();
                    // A 429 response becomes an IOException with its own message, which stops the
                    // extraction instead of handing the extractor an error page.
                    if (code == 429) throw new IOException("유튜브 요청이 잠시 제한됐어요. 나중에 다시 시도해주세요.");
                    // For status 400 and above, the error stream is read, so the extractor still
                    // gets the error body. A null stream yields an empty body.
                    InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    if (input != null) try (InputStream source = input) {
                        byte[] buffer = new byte[16384];
                        for (int read; (read = source.read(buffer)) != -1;) {
                            if (output.size() + read > 16 * 1024 * 1024) throw new IOException("영상 정보 응답이 너무 커요.");
                            output.write(buffer, 0, read);
                        }
                    }
                    // The body is decoded as UTF-8. The final URL after redirects is reported as
                    // the response URL.
                    return new Response(code, connection.getResponseMessage(), connection.getHeaderFields(),
                            output.toString(StandardCharsets.UTF_8.name()), connection.getURL().toString());
                } finally {
                    connection.disconnect();
                }
            }
        }, new Localization("ko", "KR"), new ContentCountry("KR"));
    }

    // Downloads in 9 MiB ranged chunks; a plain 200 response is taken as the whole file.
    private static void download(Job job, String url, File target, double start, double span) throws Exception {
        // Fills target from url and maps progress onto start..start+span. For example, start 5 and
        // span 65 reports 5 to 70. streamSize is the total from Content-Range once known, and done
        // is the number of bytes written so far. Each pass asks for the next byte range of at most
        // 9 MiB.
        long streamSize = -1, done = 0;
        while (true) {
            job.check();
            // Computes the last byte of the next range. With 9 MiB = 9,437,184 bytes and a
            // 20,000,000-byte stream, the requests are 0-9437183, then 9437184-18874367, then
            // 18874368-19999999, each capped at the last byte once the size is known.
            long expected = streamSize > 0 ? Math.min(streamSize - 1, done + 9L * 1024 * 1024 - 1) : done + 9L * 1024 * 1024 - 1;
            HttpURLConnection connection = connect(url, "GET", Collections.singletonMap("Range",
                    Collections.singletonList("bytes=" + done + "-" + expected)), null);
            // Exposed so cancel() can disconnect it and unblock a read in progress. It is cleared
            // again in the finally block.
            job.connection = connection;
            try {
                int code = connection.getResponseCode();
                if (code != 200 && code != 206) throw new IOException("유튜브 원본을 받을 수 없어요. 응답 " + code);
                // A 200 reply means the server ignored the Range header and is sending the whole
                // file. That file is written over target in one go, must be at least 1,000 bytes,
                // and must match Content-Length when one is given.
                if (code == 200) {
                    long total = connection.getContentLengthLong();
                    if (total > MAX_BYTES) throw new IOException("현재 원본 가져오기는 2GB 이하를 지원해요.");
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(target, false)) {
                        byte[] buffer = new byte[65536];
                        long loaded = 0;
                        for (int read; (read = input.read(buffer)) != -1;) {
                            job.check();
                            loaded += read;
                            if (loaded > MAX_BYTES) throw new IOException("현재 원본 가져오기는 2GB 이하를 지원해요.");
                            output.write(buffer, 0, read);
                            // Without a known length, progress stays at the midpoint of this
                            // download's share.
                            job.progress = start + span * (total > 0 ? Math.min(1, loaded / (double) total) : 0.5);
                        }
                        if (loaded < 1000 || total > 0 && loaded != total) throw new IOException("영상 받기가 끝나지 않았어요. 다시 시도해주세요.");
                    }
                    return;
                }
                String range = connection.getHeaderField("Content-Range");
                if (range != null && range.contains("/") && !range.endsWith("/*")) {
                    streamSize = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
                    if (streamSize > MAX_BYTES) throw new IOException("현재 원본 가져오기는 2GB 이하를 지원해요.");
                }
                long chunk = connection.getContentLengthLong();
                long loaded = 0;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(target, done > 0)) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        job.check();
                        loaded += read;
                        if (done + loaded > MAX_BYTES) throw new IOException("현재 원본 가져오기는 2GB 이하를 지원해요.");
                        output.write(buffer, 0, read);
                        job.progress = start + span * (streamSize > 0 ? Math.min(1, (done + loaded) / (double) streamSize) : 0.5);
                    }
                    // An empty chunk, or one shorter than its Content-Length, fails the download
                    // and is not retried.
                    if (loaded == 0 || chunk > 0 && loaded != chunk) throw new IOException("영상 받기가 끝나지 않았어요. 다시 시도해주세요.");
                }
                done += loaded;
                if (streamSize > 0 && done >= streamSize) {
                    if (done < 1000) throw new IOException("영상 받기가 끝나지 않았어요. 다시 시도해주세요.");
                    return;
                }
                // With no known total, a full 9 MiB chunk means more may follow. A shorter chunk
                // is taken as the end of the stream.
                if (streamSize <= 0 && chunk > 0 && chunk < 9L * 1024 * 1024) return;
            } finally {
                job.connection = null;
                connection.disconnect();
            }
        }
    }

    /**
     * Copies every video sample, then every audio sample, into one MPEG-4 file. MediaMuxer
     * requires both tracks to be added before start() and accepts stop() only after writing.
     * Sample times from the sources are kept unchanged.
     */
    private static void mux(Job job, File video, File audio, File output) throws Exception {
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            videoExtractor.setDataSource(video.getAbsolutePath());
            audioExtractor.setDataSource(audio.getAbsolutePath());
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrack = track(videoExtractor, "video/");
            int audioTrack = track(audioExtractor, "audio/");
            int outVideo = muxer.addTrack(videoExtractor.getTrackFormat(videoTrack));
            int outAudio = muxer.addTrack(audioExtractor.getTrackFormat(audioTrack));
            videoExtractor.selectTrack(videoTrack);
            audioExtractor.selectTrack(audioTrack);
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(4 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (boolean videoPass = true;;) {
                MediaExtractor current = videoPass ? videoExtractor : audioExtractor;
                int destination = videoPass ? outVideo : outAudio;
                for (;;) {
                    job.check();
                    buffer.clear();
                    // A negative size means the current extractor has reached its end. The outer
                    // loop then moves from the video pass to the audio pass, or ends after audio.
                    int size = current.readSampleData(buffer, 0);
                    if (size < 0) break;
                    info.set(0, size, current.getSampleTime(), current.getSampleFlags());
                    muxer.writeSampleData(destination, buffer, info);
                    current.advance();
                }
                if (!videoPass) break;
                videoPass = false;
            }
            muxer.stop();
        } finally {
            videoExtractor.release();
            audioExtractor.release();
            if (muxer != null) muxer.release();
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with prefix, such as "video/" or
     * "audio/". If there is none, it throws an IOException with a user-facing message.
     */
    private static int track(MediaExtractor extractor, String prefix) throws IOException {
        for (int index = 0; index < extractor.getTrackCount(); index++) {
            android.media.MediaFormat format = extractor.getTrackFormat(index);
            String mime = format.getString(android.media.MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) return index;
        }
        throw new IOException("영상 또는 소리 트랙을 찾지 못했어요.");
    }

    /**
     * Accepts a stream with a direct URL, an MPEG-4 container and progressive HTTP delivery. Its
     * height must be unknown (0) or at most maxHeight.
     */
    private static boolean mp4(VideoStream stream, int maxHeight) {
        return stream.isUrl() && stream.getFormat() == MediaFormat.MPEG_4
                && stream.getDeliveryMethod() == DeliveryMethod.PROGRESSIVE_HTTP
                && (stream.getHeight() == 0 || stream.getHeight() <= maxHeight);
    }

    // Prefers original and Korean audio tracks, then higher bitrate.
    private static int audioScore(AudioStream stream) {
        // Track type outweighs bitrate: original +10000, unknown +5000, secondary -2000, dubbed
        // -6000, descriptive -9000. Korean adds 3000, and "original" in the name adds 2000. For
        // example, an original track at bitrate 128 scores 10128, while a dubbed Korean track at
        // 128 scores 128 - 6000 + 3000 = -2872.
        int score = Math.max(0, stream.getAverageBitrate());
        AudioTrackType type = stream.getAudioTrackType();
        if (type == AudioTrackType.ORIGINAL) {
            score += 10000;
        } else if (type == null) {
            score += 5000;
        } else if (type == AudioTrackType.SECONDARY) {
            score -= 2000;
        } else if (type == AudioTrackType.DUBBED) {
            score -= 6000;
        } else if (type == AudioTrackType.DESCRIPTIVE) {
            score -= 9000;
        }
        String audioLanguage = stream.getAudioLocale() != null ? stream.getAudioLocale().getLanguage() : "";
        String trackId = stream.getAudioTrackId() != null ? stream.getAudioTrackId().toLowerCase(Locale.ROOT) : "";
        String trackName = stream.getAudioTrackName() != null ? stream.getAudioTrackName().toLowerCase(Locale.ROOT) : "";
        if ("ko".equalsIgnoreCase(audioLanguage) || trackId.startsWith("ko")
                || trackName.contains("한국어") || trackName.contains("korean")) {
            score += 3000;
        }
        if (trackName.contains("original") || trackName.contains("원본")) score += 2000;
        return score;
    }

    /**
     * Requests one byte through connect() so redirects are followed with trusted() checks, then
     * returns the final address. MediaExtractor is handed the address already reached rather than
     * the one the stream listing gave. Any status other than 200 or 206 fails.
     */
    private static String resolveTrustedUrl(String url) throws IOException {
        HttpURLConnection connection = connect(url, "GET", Collections.singletonMap("Range",
                Collections.singletonList("bytes=0-0")), null);
        try {
            int code = connection.getResponseCode();
            if (code != 200 && code != 206) {
                throw new IOException("유튜브 원본 구간에 연결할 수 없어요. 응답 " + code);
            }
            URL resolved = connection.getURL();
            trusted(resolved);
            return resolved.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes only the start..end seconds of a remote stream to output, without downloading the
     * whole file. A null audioUrl means the video stream carries its own audio, read by one
     * extractor. Otherwise separate video and audio extractors feed one muxer. Progress goes from
     * 5 to 95.
     */
    private static void extractRemoteSegment(Job job, String videoUrl, String audioUrl,
                                             double start, double end, File output) throws Exception {
        long startUs = Math.round(start * 1_000_000d);
        long endUs = Math.round(end * 1_000_000d);
        // The duration is at least one second, so the progress fraction never divides by zero.
        long durationUs = Math.max(1_000_000L, endUs - startUs);
        Map<String, String> headers = Collections.singletonMap("User-Agent", AGENT);
        ByteBuffer buffer = ByteBuffer.allocate(4 * 1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        if (audioUrl == null) {
            MediaExtractor extractor = new MediaExtractor();
            MediaMuxer muxer = null;
            try {
                job.check();
                extractor.setDataSource(resolveTrustedUrl(videoUrl), headers);
                muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                int videoTrack = track(extractor, "video/");
                int audioTrack = track(extractor, "audio/");
                int outputVideoTrack = muxer.addTrack(extractor.getTrackFormat(videoTrack));
                int outputAudioTrack = muxer.addTrack(extractor.getTrackFormat(audioTrack));
                extractor.selectTrack(videoTrack);
                extractor.selectTrack(audioTrack);
                muxer.start();
                // Seeking to the previous sync frame means decoding starts on a key frame, so the
                // first samples may come from before startUs.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                long outputBaseUs = -1;
                int copiedSamples = 0;
                boolean videoDone = false;
                boolean audioDone = false;
                for (;;) {
                    job.check();
                    int sourceTrack = extractor.getSampleTrackIndex();
                    if (sourceTrack < 0) break;
                    long sampleUs = extractor.getSampleTime();
                    boolean videoSample = sourceTrack == videoTrack;
                    boolean audioSample = sourceTrack == audioTrack;
                    // Reading stops only once both tracks have passed endUs. A track that runs out
                    // first still lets the other finish, and the loop also ends when samples run
                    // out.
                    if ((videoSample || audioSample) && sampleUs > endUs) {
                        if (videoSample) videoDone = true; else audioDone = true;
                        if (videoDone && audioDone) break;
                    } else if (videoSample || audioSample) {
                        buffer.clear();
                        int size = extractor.readSampleData(buffer, 0);
                        if (size < 0) break;
                        // The base is the earlier of startUs and the first copied sample time, and
                        // the timestamps of later samples are shifted down by it. For example,
                        // with start 60 s and a key frame at 58.2 s, a sample at 60.0 s is written
                        // at 1,800,000 µs. Max(0, …) clamps any negative result.
                        if (outputBaseUs < 0) outputBaseUs = Math.min(startUs, sampleUs);
                        info.set(0, size, Math.max(0, sampleUs - outputBaseUs), extractor.getSampleFlags());
                        muxer.writeSampleData(videoSample ? outputVideoTrack : outputAudioTrack, buffer, info);
                        copiedSamples++;
                        // Every 32nd sample updates progress over the 5..95 band and checks the
                        // file size on disk against the 2 GiB cap.
                        if ((copiedSamples & 31) == 0) {
                            job.progress = 5 + 90 * Math.max(0, Math.min(1, (sampleUs - startUs) / (double) durationUs));
                            if (output.length() > MAX_BYTES) {
                                throw new IOException("선택한 구간 용량이 2GB를 초과해요. 구간을 더 짧게 지정해주세요.");
                            }
                        }
                    }
                    extractor.advance();
                }
                if (copiedSamples == 0) {
                    throw new IOException("선택한 구간에서 영상 데이터를 읽지 못했어요. 시작·끝 시간을 확인해주세요.");
                }
                muxer.stop();
            } finally {
                extractor.release();
                if (muxer != null) try { muxer.release(); } catch (Exception ignored) { }
            }
            return;
        }
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            job.check();
            videoExtractor.setDataSource(resolveTrustedUrl(videoUrl), headers);
            job.check();
            audioExtractor.setDataSource(resolveTrustedUrl(audioUrl), headers);
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrack = track(videoExtractor, "video/");
            int audioTrack = track(audioExtractor, "audio/");
            int outputVideoTrack = muxer.addTrack(videoExtractor.getTrackFormat(videoTrack));
            int outputAudioTrack = muxer.addTrack(audioExtractor.getTrackFormat(audioTrack));
            videoExtractor.selectTrack(videoTrack);
            audioExtractor.selectTrack(audioTrack);
            muxer.start();
            // Unlike the single-extractor path, the two-extractor path below takes its time base
            // from the video key frame.
            videoExtractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // Output timestamps start at the video key frame found by the seek.
            long videoStartUs = videoExtractor.getSampleTime();
            long outputBaseUs = videoStartUs >= 0 ? videoStartUs : startUs;
            // Audio is aligned to the video base, not to the requested start. Its own sync-point
            // seek may land earlier, and those earlier samples are skipped below.
            audioExtractor.seekTo(outputBaseUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            int copiedVideo = 0;
            for (;;) {
                job.check();
                long sampleUs = videoExtractor.getSampleTime();
                if (sampleUs < 0 || sampleUs > endUs) break;
                buffer.clear();
                int size = videoExtractor.readSampleData(buffer, 0);
                if (size < 0) break;
                info.set(0, size, Math.max(0, sampleUs - outputBaseUs), videoExtractor.getSampleFlags());
                muxer.writeSampleData(outputVideoTrack, buffer, info);
                copiedVideo++;
                if ((copiedVideo & 31) == 0) {
                    // Video progress covers 5..70 and is updated every 32nd sample. Audio then
                    // covers 70..95.
                    job.progress = 5 + 65 * Math.max(0, Math.min(1, (sampleUs - startUs) / (double) durationUs));
                    if (output.length() > MAX_BYTES) {
                        throw new IOException("선택한 구간 용량이 2GB를 초과해요. 구간을 더 짧게 지정해주세요.");
                    }
                }
                videoExtractor.advance();
            }
            job.message = "선택한 구간의 오디오를 추출하는 중…";
            int copiedAudio = 0;
            for (;;) {
                job.check();
                long sampleUs = audioExtractor.getSampleTime();
                if (sampleUs < 0 || sampleUs > endUs) break;
                buffer.clear();
                int size = audioExtractor.readSampleData(buffer, 0);
                if (size < 0) break;
                // Audio before the video base is read but not written, so the first written audio
                // sample gets a time at or after zero.
                if (sampleUs >= outputBaseUs) {
                    info.set(0, size, Math.max(0, sampleUs - outputBaseUs), audioExtractor.getSampleFlags());
                    muxer.writeSampleData(outputAudioTrack, buffer, info);
                    copiedAudio++;
                }
                if ((copiedAudio & 63) == 0) {
                    job.progress = 70 + 25 * Math.max(0, Math.min(1, (sampleUs - startUs) / (double) durationUs));
                    if (output.length() > MAX_BYTES) {
                        throw new IOException("선택한 구간 용량이 2GB를 초과해요. 구간을 더 짧게 지정해주세요.");
                    }
                }
                audioExtractor.advance();
            }
            // Both tracks must have at least one written sample; an empty track fails the segment
            // instead of producing a silent or blank file.
            if (copiedVideo == 0 || copiedAudio == 0) {
                throw new IOException("선택한 구간에서 영상 또는 소리를 읽지 못했어요. 시작·끝 시간을 확인해주세요.");
            }
            muxer.stop();
        } finally {
            videoExtractor.release();
            audioExtractor.release();
            if (muxer != null) try { muxer.release(); } catch (Exception ignored) { }
        }
    }

    /**
     * Deletes a file or folder tree depth-first, since a folder can only be deleted once it is
     * empty. Delete failures are ignored.
     */
    private static void clean(File folder) {
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) for (File file : files) clean(file);
        }
        folder.delete();
    }

    /**
     * Runs one import on the worker thread. It resolves the stream list, validates the length or
     * range, picks streams by height, and then produces original.mp4 either by segment extraction,
     * by a progressive download, or by downloading separate video and audio and muxing them. The
     * result is checked for both tracks and its size is read into the job. Any failure or cancel
     * removes the job folder.
     */
    private void run(Job job) {
        try {
            requireNonCellular();
            initialize();
            job.check();
            StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube,
                    "https://www.youtube.com/watch?v=" + job.videoId);
            job.check();
            // The partial branch is where the range gets checked against the real video length.
            // start() has already required 5 seconds to 6 hours.
            boolean partial = job.isPartial();
            if (info.getStreamType() != StreamType.VIDEO_STREAM || info.getDuration() <= 0) {
                throw new IOException("녹화된 유튜브 영상만 가져올 수 있어요.");
            }
            if (!partial && info.getDuration() > MAX_DURATION_SECONDS) {
                throw new IOException("전체 가져오기는 6시간 이하 영상을 지원해요. 긴 영상은 시작·끝 구간을 지정해 필요한 부분만 추출해주세요.");
            }
            double logicalStart = partial ? job.rangeStartSec : 0;
            // The end is clamped to the video length. For example, a range of 100–400 s on a 300 s
            // video becomes 100–300, and that clamped range is reported to status() through the
            // effective range fields.
            double logicalEnd = partial ? Math.min(info.getDuration(), job.rangeEndSec) : info.getDuration();
            if (partial) {
                if (logicalStart >= info.getDuration()) {
                    throw new IOException("시작 시간이 영상 전체 길이보다 뒤예요. 구간을 다시 확인해주세요.");
                }
                double selected = logicalEnd - logicalStart;
                if (selected < 3) throw new IOException("추출할 구간이 너무 짧아요. 최소 5초 이상으로 지정해주세요.");
                if (selected > MAX_DURATION_SECONDS) {
                    throw new IOException("한 번에 추출할 수 있는 구간은 최대 6시간까지예요.");
                }
                job.effectiveRangeStart = logicalStart;
                job.effectiveRangeEnd = logicalEnd;
            }
            // An existing folder counts as success, because mkdirs() returns false when nothing
            // had to be created.
            if (!job.folder.mkdirs() && !job.folder.isDirectory()) {
                throw new IOException("폰 저장 공간을 확인해주세요.");
            }
            job.title = info.getName();
            job.message = partial ? "선택한 구간만 폰으로 추출하는 중…" : "선택한 영상을 폰으로 가져오는 중…";
            File original = new File(job.folder, "original.mp4");
            double measuredDuration = partial ? logicalEnd - logicalStart : info.getDuration();
            // Longer material is fetched at lower resolution.
            int maxHeight = measuredDuration <= 10 * 60 ? 1080
                    : measuredDuration <= 60 * 60 ? 480 : 360;
            VideoStream progressive = info.getVideoStreams().stream()
                    .filter(candidate -> mp4(candidate, maxHeight) && !candidate.isVideoOnly())
                    .max(Comparator.comparingInt(VideoStream::getHeight)).orElse(null);
            // The video-only stream must be H.264/AVC or of unknown codec, which fits the MP4
            // container muxed later.
            VideoStream videoOnly = info.getVideoOnlyStreams().stream()
                    .filter(candidate -> mp4(candidate, maxHeight)
                            && (candidate.getCodec() == null || candidate.getCodec().startsWith("avc") || candidate.getCodec().contains("h264")))
                    .max(Comparator.comparingInt(VideoStream::getHeight)).orElse(null);
            // If nothing fits the 360 limit, the search is repeated at 480 rather than failing.
            if (progressive == null && videoOnly == null && maxHeight < 480) {
                progressive = info.getVideoStreams().stream()
                        .filter(candidate -> mp4(candidate, 480) && !candidate.isVideoOnly())
                        .max(Comparator.comparingInt(VideoStream::getHeight)).orElse(null);
                videoOnly = info.getVideoOnlyStreams().stream()
                        .filter(candidate -> mp4(candidate, 480)
                                && (candidate.getCodec() == null || candidate.getCodec().startsWith("avc") || candidate.getCodec().contains("h264")))
                        .max(Comparator.comparingInt(VideoStream::getHeight)).orElse(null);
            }
            if (partial) {
                // The progressive stream wins ties, which avoids the separate audio pass when it
                // matches the video-only height.
                if (progressive != null && (videoOnly == null || progressive.getHeight() >= videoOnly.getHeight())) {
                    job.message = progressive.getHeight() + "p 선택 구간을 추출하는 중…";
                    extractRemoteSegment(job, progressive.getContent(), null, logicalStart, logicalEnd, original);
                } else {
                    // Audio must be progressive M4A. The best audioScore wins.
                    AudioStream audio = info.getAudioStreams().stream()
                            .filter(candidate -> candidate.isUrl() && candidate.getFormat() == MediaFormat.M4A
                                    && candidate.getDeliveryMethod() == DeliveryMethod.PROGRESSIVE_HTTP)
                            .max(Comparator.comparingInt(YouTubeOriginalPlugin::audioScore)).orElse(null);
                    if (videoOnly == null || audio == null) {
                        throw new IOException("이 영상의 편집 가능한 원본 형식을 찾지 못했어요. 폰 원본 파일로 연결해주세요.");
                    }
                    job.message = videoOnly.getHeight() + "p 선택 구간을 추출하는 중…";
                    extractRemoteSegment(job, videoOnly.getContent(), audio.getContent(), logicalStart, logicalEnd, original);
                }
            } else if (progressive != null && (videoOnly == null || progressive.getHeight() >= videoOnly.getHeight())) {
                // A progressive file already holds both tracks, so one download fills progress
                // from 5 to 90.
                download(job, progressive.getContent(), original, 5, 85);
            } else {
                AudioStream audio = info.getAudioStreams().stream()
                        .filter(candidate -> candidate.isUrl() && candidate.getFormat() == MediaFormat.M4A
                                && candidate.getDeliveryMethod() == DeliveryMethod.PROGRESSIVE_HTTP)
                        .max(Comparator.comparingInt(YouTubeOriginalPlugin::audioScore)).orElse(null);
                if (videoOnly == null || audio == null) {
                    throw new IOException("이 영상의 편집 가능한 원본 형식을 찾지 못했어요. 폰 원본 파일로 연결해주세요.");
                }
                job.message = videoOnly.getHeight() + "p 원본을 폰으로 가져오는 중…";
                File videoOnlyFile = new File(job.folder, "video.mp4");
                File audioFile = new File(job.folder, "audio.m4a");
                // The video download fills 5..70 and the audio download 70..85. The muxing step
                // reports no progress.
                download(job, videoOnly.getContent(), videoOnlyFile, 5, 65);
                download(job, audio.getContent(), audioFile, 70, 15);
                job.message = "폰에서 영상과 소리를 합치는 중…";
                mux(job, videoOnlyFile, audioFile, original);
                // The separate inputs are deleted only after a successful mux. On failure, the
                // folder cleanup in the catch block removes them.
                videoOnlyFile.delete();
                audioFile.delete();
            }
            job.check();
            if (original.length() > MAX_BYTES) throw new IOException("현재 자동 제작 원본은 2GB 이하를 지원해요.");
            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            try {
                metadata.setDataSource(original.getAbsolutePath());
                // The file must report both a video and an audio track before its size is
                // recorded.
                if (!"yes".equals(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))
                        || !"yes".equals(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                    throw new IOException("영상과 소리가 포함된 원본을 확인하지 못했어요.");
                }
                job.width = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                job.height = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } finally {
                metadata.release();
            }
            // Progress and state are set last, so a poll that sees "done" also sees the final
            // width, height and message.
            job.progress = 100;
            job.state = "done";
            job.message = partial ? "선택한 구간만 폰으로 추출했어요." : "선택한 영상 원본을 가져왔어요.";
        } catch (Exception error) {
            // The cancel flag decides the state even though cancellation shows up as an
            // IOException from check().
            job.state = job.cancelled ? "cancelled" : "error";
            job.message = job.cancelled ? "가져오기를 취소했어요."
                    : error instanceof IOException ? error.getMessage() : "유튜브 원본을 가져오지 못했어요. 폰 원본 연결을 이용하거나 나중에 다시 시도해주세요.";
            clean(job.folder);
        } finally {
            // busy is cleared before the release check, so a new import can start even while this
            // folder is being deleted. A release() that arrived while the job was running is
            // completed here, because release() skips cleanup for running jobs.
            busy.set(false);
            if (job.releaseRequested) {
                clean(job.folder);
                jobs.remove(job.id);
            }
        }
    }

    /**
     * Validates the request, registers a Job and queues run(). It resolves at once with the
     * requestId, and progress is then read by polling status().
     */
    @PluginMethod
    public void start(PluginCall call) {
        final String id = call.getString("requestId", "");
        final String videoId = call.getString("videoId", "");
        if (!id.matches("[a-zA-Z0-9-]{16,64}") || !videoId.matches("[a-zA-Z0-9_-]{11}")) {
            call.reject("선택한 영상 ID를 확인해주세요.");
            return;
        }
        Double startSec = call.getDouble("startSec");
        Double endSec = call.getDouble("endSec");
        double start = -1;
        double end = -1;
        if (startSec != null || endSec != null) {
            // A range needs both ends, each finite, with start ≥ 0 and a length of 5 seconds to 6
            // hours. For example, 10–12 s is rejected because 2 < 5. When neither end is given,
            // both stay -1, which isPartial() treats as a full import.
            if (startSec == null || endSec == null || !Double.isFinite(startSec) || !Double.isFinite(endSec)
                    || startSec < 0 || endSec <= startSec || endSec - startSec < 5
                    || endSec - startSec > MAX_DURATION_SECONDS) {
                call.reject("추출할 시작·끝 구간을 확인해주세요. (최소 5초 ~ 최대 6시간)");
                return;
            }
            start = startSec;
            end = endSec;
        }
        // The checks are ordered so that busy is only claimed once the duplicate-ID and job-count
        // checks have passed. Finished jobs count toward the limit of 8 until release() removes
        // them.
        if (jobs.containsKey(id) || jobs.size() >= 8 || !busy.compareAndSet(false, true)) {
            call.reject("다른 영상을 가져오는 중이에요. 완료하거나 취소한 뒤 다시 시도해주세요.");
            return;
        }
        // Each job gets its own cache folder named after the requestId, which start() has already
        // limited to letters, digits and hyphens.
        Job job = new Job(id, videoId, new File(getContext().getCacheDir(), "youtube-original/" + id),
                start, end);
        jobs.put(id, job);
        worker.execute(() -> run(job));
        JSObject payload = new JSObject();
        payload.put("requestId", id);
        call.resolve(payload);
    }

    /**
     * Reports a job's current fields. The range is included only after run() has stored the
     * clamped range, and the file URI only once the state is "done".
     */
    @PluginMethod
    public void status(PluginCall call) {
        Job job = jobs.get(call.getString("requestId", ""));
        if (job == null) {
            call.reject("가져오기 작업을 찾지 못했어요.");
            return;
        }
        JSObject payload = new JSObject();
        payload.put("state", job.state);
        payload.put("videoId", job.videoId);
        payload.put("message", job.message);
        payload.put("progress", job.progress);
        payload.put("title", job.title);
        payload.put("width", job.width);
        payload.put("height", job.height);
        if (job.effectiveRangeStart >= 0 && job.effectiveRangeEnd > job.effectiveRangeStart) {
            payload.put("rangeStart", job.effectiveRangeStart);
            payload.put("rangeEnd", job.effectiveRangeEnd);
        }
        if ("done".equals(job.state)) {
            payload.put("uri", Uri.fromFile(new File(job.folder, "original.mp4")).toString());
            payload.put("mime", "video/mp4");
        }
        call.resolve(payload);
    }

    /**
     * Sets the cancel flag and drops any open download connection so a blocked read fails right
     * away. Segment extraction and muxing do not register a connection and stop at their next
     * check(). Always resolves.
     */
    @PluginMethod
    public void cancel(PluginCall call) {
        Job job = jobs.get(call.getString("requestId", ""));
        if (job != null) {
            job.cancelled = true;
            HttpURLConnection connection = job.connection;
            if (connection != null) connection.disconnect();
        }
        call.resolve();
    }

    /**
     * Releasing a running job only sets the flag, and run()'s finally block then deletes the
     * folder and entry. A finished job is cleaned up here right away. Always resolves.
     */
    @PluginMethod
    public void release(PluginCall call) {
        String id = call.getString("requestId", "");
        Job job = jobs.get(id);
        if (job != null) {
            job.releaseRequested = true;
            if (!"running".equals(job.state)) {
                clean(job.folder);
                jobs.remove(id);
            }
        }
        call.resolve();
    }

    /**
     * Shared state for one import. The worker thread writes these fields and plugin calls read
     * them from other threads, which is why the mutable ones are volatile.
     */
    private static class Job {
        final String id, videoId;
        final File folder;
        final double rangeStartSec, rangeEndSec;
        /**
         * The download connection currently open, or null. Set and cleared by download() so
         * cancel() can disconnect it.
         */
        volatile HttpURLConnection connection;
        /**
         * One of "running", "done", "error" or "cancelled". release() and status() branch on these
         * exact strings.
         */
        volatile String state = "running";
        volatile String message = "선택한 영상의 원본을 확인하는 중…";
        volatile String title = "";
        volatile int width = 0, height = 0;
        volatile double progress = 0;
        /**
         * Stays -1 until run() checks a partial range. It then holds the range after clamping to
         * the video length.
         */
        volatile double effectiveRangeStart = -1;
        volatile double effectiveRangeEnd = -1;
        volatile boolean cancelled = false;
        volatile boolean releaseRequested = false;
        Job(String id, String videoId, File folder, double start, double end) {
            this.id = id;
            this.videoId = videoId;
            this.folder = folder;
            rangeStartSec = start;
            rangeEndSec = end;
        }
        /**
         * A range was requested only when start() stored both ends. The -1/-1 default fails this
         * test.
         */
        boolean isPartial() {
            return rangeStartSec >= 0 && rangeEndSec > rangeStartSec;
        }
        void check() throws IOException {
            // Called between units of work. The message thrown here is replaced in run()'s catch
            // block because the cancelled flag is set.
            if (cancelled) throw new IOException("가져오기를 취소했어요.");
        }
    }

    /**
     * A cancel flag per active caption request, keyed by requestId. An entry exists only while its
     * task is queued or running.
     */
    private final Map<String, AtomicBoolean> captionJobs = new ConcurrentHashMap<>();
    /**
     * The open caption connection per requestId, so cancelCaptions() can drop it. Removed in the
     * caption task's finally block.
     */
    private final Map<String, HttpURLConnection> captionConnections = new ConcurrentHashMap<>();
    /**
     * Next-page token lists keyed by country:query. It is cleared entirely once more than 24 keys
     * exist.
     */
    private final Map<String, List<Page>> searchNextPages = new ConcurrentHashMap<>();
}
