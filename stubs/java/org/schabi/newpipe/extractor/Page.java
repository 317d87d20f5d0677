/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): the address of
 * a further page of results.
 */
package org.schabi.newpipe.extractor;

public class Page {
    private final String url;

    public Page(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
