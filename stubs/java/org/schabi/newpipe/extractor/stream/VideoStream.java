/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): one video
 * stream, with or without sound.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;

public class VideoStream extends Stream {
    VideoStream(JSONObject json) {
        super(json);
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
}
