/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): one video in a
 * list of search results.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;

public class StreamInfoItem {
    private final JSONObject json;

    public StreamInfoItem(JSONObject json) {
        this.json = json;
    }

    public StreamType getStreamType() {
        return StreamType.valueOf(json.optString("type", "VIDEO_STREAM"));
    }

    public long getDuration() {
        return json.optLong("duration", -1);
    }

    public String getUrl() {
        return json.isNull("url") ? null : json.optString("url");
    }

    public long getViewCount() {
        return json.optLong("views", -1);
    }

    public String getName() {
        return json.isNull("title") ? null : json.optString("title");
    }

    public String getUploaderName() {
        return json.isNull("channel") ? null : json.optString("channel");
    }

    public String getUploaderUrl() {
        return json.isNull("channelUrl") ? null : json.optString("channelUrl");
    }

    public String getTextualUploadDate() {
        return json.isNull("uploaded") ? null : json.optString("uploaded");
    }
}
