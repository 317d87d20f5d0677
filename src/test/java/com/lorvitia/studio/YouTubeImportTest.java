/*
 * Exercises the import job of the YouTubeOriginal plug-in. Tests write placeholder media and video
 * descriptors into the stub data folder and post start, whose reply carries only the requestId.
 * They then poll status every 100 ms until the state is no longer running. A finished job leaves
 * original.mp4 in its own folder under cache/youtube-original, which is read back with
 * PlaceholderMedia to count and time the samples. Slowing the server keeps a job running long
 * enough to test cancel, release and the one-job-at-a-time rule. A failed or cancelled job must
 * leave no folder.
 */
package com.lorvitia.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

import stubs.PlaceholderMedia;

public class YouTubeImportTest extends BridgeTestBase {
    /**
     * Header lines for a stream carrying both a 640x360 video track and an audio track; media
     * counts tracks by these lines.
     */
    private static final String AV = "track video/avc 640 360\ntrack audio/mp4a-latm\n";
    /**
     * PROGRESSIVE offers one combined stream. SEPARATE offers a video-only 720p stream plus an
     * audio stream, which the plug-in has to join into one file.
     */
    private static final String PROGRESSIVE = ",\"streams\":[{\"file\":\"av.media\",\"format\":\"MPEG_4\",\"height\":360}]";
    private static final String SEPARATE = ",\"streams\":[{\"file\":\"v.media\",\"format\":\"MPEG_4\",\"height\":720,"
            + "\"videoOnly\":true,\"codec\":\"avc1.64001F\"},{\"file\":\"a.media\",\"format\":\"M4A\",\"bitrate\":128,\"trackType\":\"ORIGINAL\"}]";

    /** Writes placeholder media of the given tracks: a sample a track every 0.5 s, a sync sample every 2 s. */
    private void media(String name, String tracks, int seconds) throws Exception {
        // For 30 seconds, t runs 0, 0.5 s, … 30 s, which is 61 samples per track. The sync flag is
        // 1 when t is a multiple of 2 s. Each payload is data-<track>-<t>, so a cut range can be
        // traced back to the source time.
        StringBuilder text = new StringBuilder("PLACEHOLDER-MEDIA\n").append(tracks);
        // split drops the trailing empty string, so a final newline does not add a track.
        int count = tracks.split("\n").length;
        for (long t = 0; t <= seconds * 1_000_000L; t += 500_000) {
            for (int track = 0; track < count; track++) {
                text.append("sample ").append(track).append(' ').append(t).append(t % 2_000_000 == 0 ? " 1" : " 0")
                        .append(" data-").append(track).append('-').append(t).append('\n');
            }
        }
        write(name, text.toString());
    }

    private void videos() throws Exception {
        media("av.media", AV, 30);
        media("v.media", "track video/avc 1280 720\n", 30);
        media("a.media", "track audio/mp4a-latm\n", 30);
        // The descriptor durations match the 30-second media written above.
        video("prog0000001", "Progressive", ",\"duration\":30" + PROGRESSIVE);
        video("sepa0000001", "Separate", ",\"duration\":30" + SEPARATE);
    }

    private String start(String requestId, String videoId, String range) {
        return post("YouTubeOriginal", "start", "{\"requestId\":\"" + requestId + "\",\"videoId\":\"" + videoId + "\"" + range + "}");
    }

    private JSONObject status(String requestId) throws Exception {
        return call("YouTubeOriginal", "status", "{\"requestId\":\"" + requestId + "\"}");
    }

    /** Polls status as the web layer does until the job has ended. */
    private JSONObject ended(String requestId) throws Exception {
        // Up to 300 polls 100 ms apart, about 30 seconds. The first error reply or non-running
        // state is returned as it is.
        for (int i = 0; i < 300; i++, Thread.sleep(100)) {
            JSONObject reply = status(requestId);
            if (!reply.getBoolean("success") || !"running".equals(reply.getJSONObject("data").getString("state"))) return reply;
        }
        throw new AssertionError("still running: " + requestId);
    }

    private JSONObject imported(String requestId, String videoId, String range) throws Exception {
        // The start reply only acknowledges the job; the result comes from polling.
        assertEquals(requestId, ok(await(start(requestId, videoId, range))).getString("requestId"));
        return ok(ended(requestId));
    }

    private File folder(String requestId) {
        return new File(context.getCacheDir(), "youtube-original/" + requestId);
    }

    @Test
    public void startImportsAWholeVideo() throws Exception {
        videos();
        JSONObject data = imported("job-whole-progressive", "prog0000001", "");
        assertEquals("done", data.getString("state"));
        assertEquals(100, data.getInt("progress"));
        assertEquals("Progressive", data.getString("title"));
        assertEquals(640, data.getInt("width"));
        assertEquals(360, data.getInt("height"));
        // A whole progressive import is a byte-for-byte copy of the source stream, answered as a
        // file URI inside the job folder.
        assertEquals("file://" + folder("job-whole-progressive") + "/original.mp4", data.getString("uri"));
        assertEquals("video/mp4", data.getString("mime"));
        assertArrayEquals(Files.readAllBytes(new File(this.data, "av.media").toPath()),
                Files.readAllBytes(new File(folder("job-whole-progressive"), "original.mp4").toPath()));

        data = imported("job-whole-separate", "sepa0000001", "");
        assertEquals("done", data.getString("state"));
        assertEquals(1280, data.getInt("width"));
        // Only original.mp4 is left in the folder, so no separate stream files remain after the
        // join.
        assertArrayEquals(new String[] {"original.mp4"}, folder("job-whole-separate").list());
        PlaceholderMedia muxed = PlaceholderMedia.read(new File(folder("job-whole-separate"), "original.mp4"));
        assertEquals(2, muxed.tracks.size());
        // 122 = 61 video samples from v.media plus 61 audio samples from a.media.
        assertEquals(122, muxed.samples.size());
    }

    @Test
    public void startImportsARange() throws Exception {
        videos();
        for (String videoId : new String[] {"prog0000001", "sepa0000001"}) {
            String requestId = "job-range-" + videoId;
            JSONObject data = imported(requestId, videoId, ",\"startSec\":10,\"endSec\":20");
            assertEquals("done", data.getString("state"));
            // The requested 10–20 s range is echoed back in the result.
            assertEquals(10, data.getDouble("rangeStart"), 0);
            assertEquals(20, data.getDouble("rangeEnd"), 0);
            PlaceholderMedia range = PlaceholderMedia.read(new File(folder(requestId), "original.mp4"));
            // 42 = 21 samples per track (10.0 to 20.0 s inclusive, in 0.5 s steps) × 2 tracks, for
            // both the combined and the separate source.
            assertEquals(42, range.samples.size());
            for (PlaceholderMedia.Sample sample : range.samples) {
                assertTrue(sample.timeUs >= 0 && sample.timeUs <= 10_000_000);
                // Times are rebased to the range start. For example, the sample at timeUs 0
                // carries data-0-10000000, which is source time 10 s.
                assertEquals(sample.timeUs + 10_000_000, Long.parseLong(new String(sample.data).replaceFirst("data-\\d-", "")));
            }
        }
    }

    @Test
    public void cancelStopsARunningImport() throws Exception {
        videos();
        // At 200 ms of server delay, the import is still running when cancel arrives 700 ms later.
        server.slowMillis = 200;
        start("job-cancelled-000", "prog0000001", "");
        Thread.sleep(700);
        ok(call("YouTubeOriginal", "cancel", "{\"requestId\":\"job-cancelled-000\"}"));
        JSONObject data = ok(ended("job-cancelled-000"));
        assertEquals("cancelled", data.getString("state"));
        // A cancelled job reports success with state cancelled and a message, and its folder is
        // deleted.
        assertEquals("가져오기를 취소했어요.", data.getString("message"));
        assertFalse(folder("job-cancelled-000").exists());
    }

    @Test
    public void releaseRemovesFinishedAndRunningJobs() throws Exception {
        videos();
        imported("job-released-0000", "prog0000001", "");
        // Releasing a finished job deletes its folder and forgets it, so status then answers with
        // the job-not-found error.
        ok(call("YouTubeOriginal", "release", "{\"requestId\":\"job-released-0000\"}"));
        assertFalse(folder("job-released-0000").exists());
        assertEquals("가져오기 작업을 찾지 못했어요.", error(status("job-released-0000")));

        server.slowMillis = 50;
        start("job-released-0001", "prog0000001", "");
        Thread.sleep(300);
        ok(call("YouTubeOriginal", "release", "{\"requestId\":\"job-released-0001\"}"));
        // A released running job still reports running right after the release. Once it stops,
        // ended gets the not-found error, and the folder is gone.
        assertEquals("running", ok(status("job-released-0001")).getString("state"));
        assertEquals("가져오기 작업을 찾지 못했어요.", error(ended("job-released-0001")));
        assertFalse(folder("job-released-0001").exists());
    }

    private String failure(String videoId, String range) throws Exception {
        // These failures come from the job itself: status succeeds with state error and a message,
        // rather than the call failing.
        JSONObject data = imported("job-failed-" + videoId, videoId, range);
        assertEquals("error", data.getString("state"));
        assertFalse(folder("job-failed-" + videoId).exists());
        return data.getString("message");
    }

    @Test
    public void startAndRunRefuseWhatTheyCannotImport() throws Exception {
        videos();
        // start checks its input before a job exists. The too-short requestId "short" gets the
        // same message as the bad video id.
        assertEquals("선택한 영상 ID를 확인해주세요.", error(await(start("short", "prog0000001", ""))));
        assertEquals("선택한 영상 ID를 확인해주세요.", error(await(start("job-bad-video-id", "bad", ""))));
        String range = "추출할 시작·끝 구간을 확인해주세요. (최소 5초 ~ 최대 6시간)";
        // Giving only one bound, or a span under 5 seconds (10 to 14 is 4 s), is refused; the
        // message names the 5-second to 6-hour limits.
        assertEquals(range, error(await(start("job-one-bound-only", "prog0000001", ",\"startSec\":10"))));
        assertEquals(range, error(await(start("job-short-span-000", "prog0000001", ",\"startSec\":10,\"endSec\":14"))));

        server.slowMillis = 50;
        // While this job runs, a second start is refused. It is then cancelled and waited out, so
        // the failures below do not hit that rule.
        start("job-running-00000", "prog0000001", "");
        assertEquals("다른 영상을 가져오는 중이에요. 완료하거나 취소한 뒤 다시 시도해주세요.",
                error(await(start("job-second-000000", "prog0000001", ""))));
        ok(call("YouTubeOriginal", "cancel", "{\"requestId\":\"job-running-00000\"}"));
        ended("job-running-00000");
        server.slowMillis = 0;

        // A live stream, a duration of 21601 s (one second over 6 hours), a source with only a
        // video-only stream, and a cellular network each fail inside the job.
        video("live0000001", "Live", ",\"duration\":30,\"type\":\"LIVE_STREAM\"" + PROGRESSIVE);
        assertEquals("녹화된 유튜브 영상만 가져올 수 있어요.", failure("live0000001", ""));
        video("long0000001", "Long", ",\"duration\":21601" + PROGRESSIVE);
        assertTrue(failure("long0000001", "").startsWith("전체 가져오기는 6시간 이하 영상을 지원해요."));
        video("none0000001", "No audio", ",\"duration\":30,\"streams\":[{\"file\":\"v.media\",\"format\":\"MPEG_4\",\"height\":720,\"videoOnly\":true}]");
        assertEquals("이 영상의 편집 가능한 원본 형식을 찾지 못했어요. 폰 원본 파일로 연결해주세요.", failure("none0000001", ""));
        setWifi(false);
        assertEquals("모바일 데이터(4G/5G)에서는 사용할 수 없어요. Wi-Fi를 연결해주세요.", failure("prog0000001", ""));
    }
}
