/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): what one video's
 * page tells: its type, length, name and streams.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StreamInfo {
    private final JSONObject json;
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    private StreamInfo(JSONObject json) {
        this.json = json;
        JSONArray streams = json.optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            if (MediaFormat.valueOf(stream.optString("format")).isAudio()) {
                audioStreams.add(new AudioStream(stream));
            } else {
                (stream.optBoolean("videoOnly") ? videoOnlyStreams : videoStreams).add(new VideoStream(stream));
            }
        }
    }

    /**
     * A stream with an unknown format throws here and fails the whole call; NewPipe's getInfo
     * records such stream errors in the info and goes on.
     */
    public static StreamInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        StreamExtractor extractor = service.getStreamExtractor(url);
        extractor.fetchPage();
        return new StreamInfo(extractor.json);
    }

    public StreamType getStreamType() {
        return StreamType.valueOf(json.optString("type", "VIDEO_STREAM"));
    }

    public long getDuration() {
        return json.optLong("duration", 0);
    }

    public String getName() {
        return json.optString("title");
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
