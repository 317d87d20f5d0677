/*
 * Stand-in for NewPipe Extractor (not served by the registries reached here): a paged list of
 * items.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.exceptions.ExtractionException;

import java.io.IOException;
import java.util.List;

public abstract class ListExtractor<T> {
    public abstract void fetchPage() throws IOException, ExtractionException;

    public abstract InfoItemsPage<T> getInitialPage();

    public abstract InfoItemsPage<T> getPage(Page page) throws IOException, ExtractionException;

    public static class InfoItemsPage<T> {
        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public List<T> getItems() {
            return items;
        }

        /**
         * A non-null page with an empty URL counts as a next page here, unlike NewPipe.
         */
        public boolean hasNextPage() {
            return nextPage != null;
        }

        public Page getNextPage() {
            return nextPage;
        }
    }
}
