/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): the list of
 * services, of which the app uses YouTube.
 */
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService("https://www.youtube.com");

    private ServiceList() {
    }
}
