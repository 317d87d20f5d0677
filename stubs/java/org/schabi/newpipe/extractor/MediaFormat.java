/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): the media formats
 * that the app names, with the MIME type that tells audio from video.
 */
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4("video/mp4"),
    M4A("audio/mp4"),
    TTML("application/ttml+xml");

    final String mimeType;

    MediaFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isAudio() {
        return mimeType.startsWith("audio/");
    }
}
