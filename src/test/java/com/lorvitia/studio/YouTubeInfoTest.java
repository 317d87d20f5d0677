/*
 * Covers the read-only YouTubeOriginal calls against descriptors and caption files in the stub
 * data folder. These are metadata for one video, searchMetadata with matching, labels and paging,
 * and captions with language choice, TTML parsing and cancel. Each test writes its fixtures, calls
 * through the bridge and compares fields of the reply, so the expected values pin the plug-in's
 * cleaning and formatting rules.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class YouTubeInfoTest extends BridgeTestBase {
    /**
     * The id after /channel/ in this URL comes back as channelId; the shorter UCshort in the other
     * test does not.
     */
    private static final String CHANNEL = "https://www.youtube.com/channel/UCabcdefghijklmnopqrstuv";
    /**
     * The TTML cases are: times in ms and s, a clock time with dur, a nested span and a br
     * flattened to single spaces, leading >> and blanks stripped, an end past the duration clipped
     * to it, and a blank paragraph dropped.
     */
    private static final String TTML = "<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>"
            + "<p begin=\"1500ms\" end=\"2.5s\">Hello <span>nested</span><br/>world</p>"
            + "<p begin=\"00:00:03.0\" dur=\"1s\">  >> second  </p>"
            + "<p begin=\"4s\" end=\"200s\">clipped</p>"
            + "<p begin=\"5s\" end=\"6s\">   </p></div></body></tt>";

    @Test
    public void metadataAnswersTheVideo() throws Exception {
        // Builds 36 tags: one blank tag, then tag0 to tag34. The reply drops the blank one and
        // keeps 30, starting with tag0.
        StringBuilder tags = new StringBuilder("\" \"");
        for (int i = 0; i < 35; i++) tags.append(",\"tag").append(i).append('"');
        // The description's br becomes a newline and the b tags are stripped, giving "line
        // one\nline two".
        video("aaaaaaaaaaa", "Cat video", ",\"channelUrl\":\"" + CHANNEL + "\",\"views\":1234,\"duration\":125,"
                + "\"description\":\"line one<br>line <b>two</b>\",\"tags\":[" + tags + "]");
        JSONObject data = ok(call("YouTubeOriginal", "metadata", "{\"videoId\":\"aaaaaaaaaaa\"}"));
        assertEquals("aaaaaaaaaaa", data.getString("videoId"));
        assertEquals(1234, data.getLong("views"));
        assertEquals(125, data.getLong("duration"));
        assertEquals("Cat video", data.getString("title"));
        assertEquals("Studio", data.getString("channel"));
        assertEquals(CHANNEL, data.getString("channelUrl"));
        assertEquals("UCabcdefghijklmnopqrstuv", data.getString("channelId"));
        assertEquals("line one\nline two", data.getString("description"));
        assertEquals(30, data.getJSONArray("tags").length());
        assertEquals("tag0", data.getJSONArray("tags").getString(0));
    }

    @Test
    public void metadataRejectsBadAndUnknownIdsAndSkipsOtherChannelUrls() throws Exception {
        assertEquals("원본 영상 ID를 확인해주세요.", error(call("YouTubeOriginal", "metadata", "{\"videoId\":\"bad\"}")));
        // A well-formed but unknown id gets a different message from a malformed one.
        assertEquals("원본 영상 정보를 확인하지 못했어요.", error(call("YouTubeOriginal", "metadata", "{\"videoId\":\"zzzzzzzzzzz\"}")));
        // A duration of 0 and a view count of -1 come back as null, and UCshort yields no
        // channelId.
        video("bbbbbbbbbbb", "Short channel", ",\"channelUrl\":\"https://www.youtube.com/channel/UCshort\",\"duration\":0,\"views\":-1");
        JSONObject data = ok(call("YouTubeOriginal", "metadata", "{\"videoId\":\"bbbbbbbbbbb\"}"));
        assertFalse(data.has("channelId"));
        assertTrue(data.isNull("views") && data.isNull("duration"));
    }

    private void searchable() throws Exception {
        // With the query cat, only cat00000001 to cat00000003 are returned. The live video and the
        // zero-length video are left out, Dog does not match, and cat00000002 matches only through
        // its CATS tag.
        video("cat00000001", "Cat one", ",\"channelUrl\":\"" + CHANNEL + "\",\"views\":1234,\"duration\":3725,\"uploaded\":\"1일 전\"");
        video("cat00000002", "Second", ",\"tags\":[\"CATS\"],\"views\":500,\"duration\":125");
        video("cat00000003", "Third cat", ",\"views\":10,\"duration\":60");
        video("cat00000004", "Cat live", ",\"views\":9999,\"duration\":60,\"type\":\"LIVE_STREAM\"");
        video("cat00000005", "Cat no length", ",\"views\":8888,\"duration\":0");
        video("dog00000001", "Dog", ",\"views\":7777,\"duration\":60");
    }

    private static String ids(JSONObject data) throws Exception {
        StringBuilder ids = new StringBuilder();
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) ids.append(items.getJSONObject(i).getString("id")).append(' ');
        return ids.toString().trim();
    }

    @Test
    public void searchMetadataAnswersMatchingVideos() throws Exception {
        searchable();
        JSONObject data = ok(call("YouTubeOriginal", "searchMetadata", "{\"query\":\"cat\"}"));
        assertEquals("cat00000001 cat00000002 cat00000003", ids(data));
        assertFalse(data.getBoolean("hasNextPage"));
        JSONObject first = data.getJSONArray("items").getJSONObject(0);
        assertEquals("Cat one", first.getString("title"));
        assertEquals("https://www.youtube.com/watch?v=cat00000001", first.getString("url"));
        assertEquals("UCabcdefghijklmnopqrstuv", first.getString("channelId"));
        assertEquals(3725, first.getLong("duration"));
        // 3725 s is shown as 62:05, with minutes not split into hours, and the view count is shown
        // with a thousands separator.
        assertEquals("62:05", first.getString("durationLabel"));
        assertEquals("조회수 1,234회", first.getString("viewsLabel"));
        assertEquals("https://i.ytimg.com/vi/cat00000001/hqdefault.jpg", first.getString("thumbnail"));
        assertEquals("1일 전", first.getString("publishedLabel"));
        // Without a country option the region reported is KR, and the query is echoed back.
        assertEquals("KR", first.getString("collectionRegion"));
        assertEquals("cat", first.getString("collectionQuery"));
        assertEquals("2:05", data.getJSONArray("items").getJSONObject(1).getString("durationLabel"));
        // limit 1 keeps only the first match.
        assertEquals("cat00000001", ids(ok(call("YouTubeOriginal", "searchMetadata", "{\"query\":\"cat\",\"limit\":1}"))));
    }

    @Test
    public void searchMetadataPages() throws Exception {
        searchable();
        // With two items per server page, page 0 answers no items but hasNextPage true, page 1
        // gives the first two matches, and page 2 gives the third with no further page.
        server.pageSize = 2;
        JSONObject page0 = ok(call("YouTubeOriginal", "searchMetadata", "{\"query\":\"cat\"}"));
        assertEquals("", ids(page0));
        assertTrue(page0.getBoolean("hasNextPage"));
        assertEquals("cat00000001 cat00000002", ids(ok(call("YouTubeOriginal", "searchMetadata", "{\"query\":\"cat\",\"page\":1}"))));
        JSONObject walked = ok(call("YouTubeOriginal", "searchMetadata", "{\"query\":\"cat\",\"page\":2,\"country\":\"US\"}"));
        assertEquals("cat00000003", ids(walked));
        assertFalse(walked.getBoolean("hasNextPage"));
    }

    @Test
    public void searchMetadataRefusesBadQueriesAndCellularBackgroundSearches() throws Exception {
        searchable();
        assertEquals("검색 주제를 확인해주세요.", error(call("YouTubeOriginal", "searchMetadata", "{\"query\":\"  \"}")));
        // A blank query and a 121-character query are both refused.
        assertEquals("검색 주제를 확인해주세요.",
                error(call("YouTubeOriginal", "searchMetadata", "{\"query\":\"" + "x".repeat(121) + "\"}")));
        setWifi(false);
        assertEquals("모바일 데이터(4G/5G)에서는 사용할 수 없어요. Wi-Fi를 연결해주세요.",
                error(call("YouTubeOriginal", "searchMetadata", "{\"query\":\"cat\"}")));
        assertEquals(3, ok(call("YouTubeOriginal", "searchMetadata", "{\"query\":\"cat\",\"userInitiated\":true}")).getInt("received"));
    }

    private void captioned() throws Exception {
        write("ko.ttml", TTML);
        // ko-auto.ttml is the automatic Korean track, ko.ttml the manual ko-KR one, and
        // doctype.ttml carries a DOCTYPE declaration, which is used to test the unreadable-format
        // error for English.
        write("ko-auto.ttml", "<tt><body><p begin=\"0s\" end=\"1s\">automatic</p></body></tt>");
        write("doctype.ttml", "<!DOCTYPE tt><tt><body><p begin=\"0s\" end=\"1s\">x</p></body></tt>");
        video("ccccccccccc", "Captioned", ",\"duration\":100,\"captions\":[{\"file\":\"ko-auto.ttml\",\"lang\":\"ko\",\"auto\":true},"
                + "{\"file\":\"ko.ttml\",\"lang\":\"ko-KR\",\"auto\":false},{\"file\":\"doctype.ttml\",\"lang\":\"en\",\"auto\":false}]");
        video("ddddddddddd", "Automatic", ",\"duration\":100,\"captions\":[{\"file\":\"ko-auto.ttml\",\"lang\":\"ko\",\"auto\":true}]");
    }

    private JSONObject captions(String videoId, String language) throws Exception {
        return call("YouTubeOriginal", "captions", "{\"videoId\":\"" + videoId + "\",\"requestId\":\"req-0000000000000001\",\"language\":\"" + language + "\"}");
    }

    @Test
    public void captionsReadTheManualTrackIntoSegments() throws Exception {
        captioned();
        // "korean" picks the manual ko-KR track over the automatic ko one, and the reply echoes
        // the language as requested.
        JSONObject data = ok(captions("ccccccccccc", "korean"));
        assertEquals("korean", data.getString("language"));
        assertFalse(data.getBoolean("automatic"));
        assertEquals(100, data.getLong("duration"));
        assertEquals("Captioned", data.getString("title"));
        assertEquals("[{\"start\":1.5,\"end\":2.5,\"text\":\"Hello nested world\"},{\"start\":3,\"end\":4,\"text\":\"second\"},"
                + "{\"start\":4,\"end\":100,\"text\":\"clipped\"}]", data.getJSONArray("segments").toString());
    }

    @Test
    public void captionsPickTheLanguageAndRejectWhatTheyCannotRead() throws Exception {
        captioned();
        // The exact tag ko-KR is echoed. A video with only an automatic track answers automatic
        // true. ja has no track, and en hits the DOCTYPE file. A bad id and fr both get the
        // input-check message rather than the missing-track one.
        assertEquals("ko-KR", ok(captions("ccccccccccc", "ko-KR")).getString("language"));
        assertTrue(ok(captions("ddddddddddd", "ko")).getBoolean("automatic"));
        assertEquals("선택한 언어의 유튜브 자막이 없어요.", error(captions("ccccccccccc", "ja")));
        assertEquals("유튜브 자막 형식을 확인하지 못했어요.", error(captions("ccccccccccc", "en")));
        assertEquals("영상과 자막 언어를 확인해주세요.", error(captions("bad", "ko")));
        assertEquals("영상과 자막 언어를 확인해주세요.", error(captions("ccccccccccc", "fr")));
    }

    @Test
    public void cancelCaptionsStopsARunningDownload() throws Exception {
        captioned();
        server.slowMillis = 200;
        // The slowed server keeps this captions download running until cancelCaptions names its
        // requestId, and then the pending call answers with the cancelled error.
        String id = post("YouTubeOriginal", "captions", "{\"videoId\":\"ccccccccccc\",\"requestId\":\"req-0000000000000002\",\"language\":\"ko\"}");
        Thread.sleep(500);
        ok(call("YouTubeOriginal", "cancelCaptions", "{\"requestId\":\"req-0000000000000002\"}"));
        assertEquals("자막 가져오기를 취소했어요.", error(await(id)));
    }
}
