/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): one video
 * stream, with or without sound.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;

public class VideoStream {
    private final JSONObject json;

    VideoStream(JSONObject json) {
        this.json = json;
    }

    public boolean isUrl() {
        return true;
    }

    public MediaFormat getFormat() {
        return MediaFormat.valueOf(json.optString("format"));
    }

    public DeliveryMethod getDeliveryMethod() {
        return DeliveryMethod.PROGRESSIVE_HTTP;
    }

    public int getHeight() {
        return json.optInt("height");
    }

    public boolean isVideoOnly() {
        return json.optBoolean("videoOnly");
    }

    public String getCodec() {
        return json.isNull("codec") ? null : json.optString("codec");
    }

    public String getContent() {
        return json.optString("url");
    }
}
