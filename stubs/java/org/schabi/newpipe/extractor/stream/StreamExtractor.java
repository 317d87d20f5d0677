/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): one video's
 * page, read as the JSON that the watch page answers.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StreamExtractor {
    private final String url;
    JSONObject json;

    public StreamExtractor(String url) {
        this.url = url;
    }

    public void fetchPage() throws IOException, ExtractionException {
        json = NewPipe.fetchJson(url);
    }

    /**
     * Any getter called before fetchPage throws NullPointerException here, not the
     * IllegalStateException that NewPipe throws.
     */
    public String getName() {
        return json.optString("title");
    }

    public String getUploaderName() {
        return json.optString("channel");
    }

    public String getUploaderUrl() {
        return json.optString("channelUrl");
    }

    public Description getDescription() {
        return new Description(json.optString("description"));
    }

    public List<String> getTags() {
        List<String> tags = new ArrayList<>();
        JSONArray array = json.optJSONArray("tags");
        for (int i = 0; array != null && i < array.length(); i++) tags.add(array.optString(i));
        return tags;
    }

    public long getViewCount() {
        return json.optLong("views", -1);
    }

    public long getLength() {
        return json.optLong("duration", 0);
    }

    public List<SubtitlesStream> getSubtitles(MediaFormat format) {
        List<SubtitlesStream> list = new ArrayList<>();
        // Any format but TTML gives an empty list here, where NewPipe gives the captions in that
        // format.
        JSONArray array = format == MediaFormat.TTML ? json.optJSONArray("captions") : null;
        for (int i = 0; array != null && i < array.length(); i++) list.add(new SubtitlesStream(array.optJSONObject(i)));
        return list;
    }
}
