/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): holds the
 * downloader that the app installs, and reads every page through it as JSON.
 */
package org.schabi.newpipe.extractor;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

import java.io.IOException;
import java.util.Collections;

public final class NewPipe {
    private static Downloader downloader;

    private NewPipe() {
    }

    /**
     * The localization and country are dropped here; NewPipe's init keeps them for later
     * extractors.
     */
    public static void init(Downloader d, Localization localization, ContentCountry contentCountry) {
        downloader = d;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    public static JSONObject fetchJson(String url) throws IOException, ExtractionException {
        Response response = downloader.execute(new Request("GET", url, Collections.emptyMap(), null));
        if (response.responseCode() != 200) {
            throw new ExtractionException("HTTP " + response.responseCode() + " for " + url, null);
        }
        try {
            return new JSONObject(response.responseBody());
        } catch (JSONException e) {
            throw new ExtractionException("Could not read " + url, e);
        }
    }
}
