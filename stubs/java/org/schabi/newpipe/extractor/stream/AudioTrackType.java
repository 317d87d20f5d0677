/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): the kinds of
 * audio track.
 */
package org.schabi.newpipe.extractor.stream;

public enum AudioTrackType {
    ORIGINAL,
    DUBBED,
    DESCRIPTIVE,
    SECONDARY
}
