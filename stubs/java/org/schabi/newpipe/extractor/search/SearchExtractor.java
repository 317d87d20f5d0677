/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): the search
 * results of one query, read a page at a time from the search page's JSON.
 */
package org.schabi.newpipe.extractor.search;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages hold only StreamInfoItem here; NewPipe's SearchExtractor lists InfoItem, which can also be
 * a channel or a playlist.
 */
public class SearchExtractor extends ListExtractor<StreamInfoItem> {
    private final String url;
    private InfoItemsPage<StreamInfoItem> initialPage;

    public SearchExtractor(String url) {
        this.url = url;
    }

    @Override
    public void fetchPage() throws IOException, ExtractionException {
        initialPage = getPage(new Page(url));
    }

    @Override
    public InfoItemsPage<StreamInfoItem> getInitialPage() {
        return initialPage;
    }

    @Override
    public InfoItemsPage<StreamInfoItem> getPage(Page page) throws IOException, ExtractionException {
        JSONObject json = NewPipe.fetchJson(page.getUrl());
        JSONArray array = json.optJSONArray("items");
        List<StreamInfoItem> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(new StreamInfoItem(array.optJSONObject(i)));
        }
        String next = json.optString("nextPage", "");
        return new InfoItemsPage<>(items, next.isEmpty() ? null : new Page(next));
    }
}
