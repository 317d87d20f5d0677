/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): what an audio and a
 * video stream share, read from the stream's JSON on the watch page.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream {
    final JSONObject json;

    Stream(JSONObject json) {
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

    public String getContent() {
        return json.optString("url");
    }
}
