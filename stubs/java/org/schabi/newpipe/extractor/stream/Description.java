/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): a video's
 * description as HTML.
 */
package org.schabi.newpipe.extractor.stream;

public class Description {
    private final String content;

    public Description(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
