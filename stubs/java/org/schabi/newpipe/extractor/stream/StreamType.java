/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): the kinds of
 * stream that the app tells apart.
 */
package org.schabi.newpipe.extractor.stream;

public enum StreamType {
    VIDEO_STREAM,
    LIVE_STREAM,
    AUDIO_LIVE_STREAM,
    POST_LIVE_STREAM
}
