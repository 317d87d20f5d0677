/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): one audio
 * stream.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;

import java.util.Locale;

public class AudioStream extends Stream {
    AudioStream(JSONObject json) {
        super(json);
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
}
