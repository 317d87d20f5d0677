/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): how a stream is
 * delivered; every stream of the stand-in is a plain HTTP file.
 */
package org.schabi.newpipe.extractor.stream;

public enum DeliveryMethod {
    PROGRESSIVE_HTTP
}
