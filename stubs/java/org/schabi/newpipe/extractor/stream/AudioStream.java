/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): one audio
 * stream.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;

import java.util.Locale;

public class AudioStream {
    private final JSONObject json;

    AudioStream(JSONObject json) {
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

    public int getAverageBitrate() {
        return json.optInt("bitrate", -1);
    }

    public AudioTrackType getAudioTrackType() {
        return json.isNull("trackType") ? null : AudioTrackType.valueOf(json.optString("trackType"));
    }

    public Locale getAudioLocale() {
        return json.isNull("locale") ? null : Locale.forLanguageTag(json.optString("locale"));
    }

    public String getAudioTrackId() {
        return json.isNull("trackId") ? null : json.optString("trackId");
    }

    public String getAudioTrackName() {
        return json.isNull("trackName") ? null : json.optString("trackName");
    }

    public String getContent() {
        return json.optString("url");
    }
}
