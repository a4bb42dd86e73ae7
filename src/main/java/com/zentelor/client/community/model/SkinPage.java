/*
 * One page of gallery items, with a flag and a token for the next page and an optional total
 * count.
 */
package com.zentelor.client.community.model;

import java.util.Collections;
import java.util.List;

public final class SkinPage {
    private final List<SkinGalleryItem> items;
    private final boolean hasNextPage;
    private final String nextPageToken;
    private final int totalCount;

    public SkinPage(List<SkinGalleryItem> items, boolean hasNextPage, String nextPageToken) {
        // The three-argument form records the total as unknown (-1).
        this(items, hasNextPage, nextPageToken, -1);
    }

    public SkinPage(List<SkinGalleryItem> items, boolean hasNextPage, String nextPageToken, int totalCount) {
        // A null list becomes empty; otherwise the items are copied into an unmodifiable list,
        // which rejects null elements.
        this.items = items == null ? Collections.emptyList() : List.copyOf(items);
        this.hasNextPage = hasNextPage;
        this.nextPageToken = nextPageToken;
        this.totalCount = totalCount;
    }

    public List<SkinGalleryItem> getItems() {
        return items;
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    /** Total number of matching items, or -1 if unknown. */
    public int getTotalCount() {
        return totalCount;
    }
}
