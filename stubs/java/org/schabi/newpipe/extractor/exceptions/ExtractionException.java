/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): a page that
 * could not be read or parsed.
 */
package org.schabi.newpipe.extractor.exceptions;

public class ExtractionException extends Exception {
    public ExtractionException(String message, Throwable cause) {
        super(message, cause);
    }
}
