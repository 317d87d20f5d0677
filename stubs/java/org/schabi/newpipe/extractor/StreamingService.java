/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): a video service,
 * which hands out the extractors for its pages.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class StreamingService {
    private final String baseUrl;

    StreamingService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public StreamExtractor getStreamExtractor(String url) {
        return new StreamExtractor(url);
    }

    public SearchExtractor getSearchExtractor(String query) {
        return new SearchExtractor(baseUrl + "/results?search_query=" + URLEncoder.encode(query, StandardCharsets.UTF_8));
    }
}
