/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): the HTTP client
 * that the app hands in; every fetch of the stand-in goes through it.
 */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
