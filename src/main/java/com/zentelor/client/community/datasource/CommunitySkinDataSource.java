/*
 * Turns a token-paged remote skin listing into pages addressed by index, caching for each page
 * index the token that fetches it and the page already fetched. A change of page size or filter
 * clears both caches. Otherwise a cached page is returned, or ensureTokenForPage walks forward
 * from page 0 until the requested page's token is known. The recursive loadPage call reenters the
 * instance's synchronized lock.
 */
package com.zentelor.client.community.datasource;

import com.zentelor.client.community.model.SkinPage;
import com.zentelor.client.community.service.CommunityServiceException;
import com.zentelor.client.community.service.CommunitySkinFilter;
import com.zentelor.client.community.service.CommunitySkinService;
import com.zentelor.client.community.service.CommunitySortOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapts a {@link CommunitySkinService} into a {@link SkinGalleryDataSource}
 * by managing per-page tokens internally.
 */
public final class CommunitySkinDataSource implements SkinGalleryDataSource {
    private final CommunitySkinService skinService;
    /**
     * Token for each page index. Index 0 maps to the empty string after construction and after
     * every reset, and index n+1 is filled only once page n has been fetched and reported a next
     * page.
     */
    private final Map<Integer, String> pageTokens = new HashMap<>();
    private final Map<Integer, SkinPage> pageCache = new HashMap<>();
    /**
     * Starts at -1, which no clamped size can equal, so the first load always takes the reset
     * branch.
     */
    private int activePageSize = -1;
    private CommunitySkinFilter activeFilter = CommunitySkinFilter.NONE;

    public CommunitySkinDataSource(CommunitySkinService skinService) {
        this.skinService = skinService;
        this.pageTokens.put(0, "");
    }

    @Override
    public synchronized SkinPage loadPage(int pageIndex, int pageSize) throws CommunityServiceException {
        return loadPage(pageIndex, pageSize, CommunitySkinFilter.NONE);
    }

    public synchronized SkinPage loadPage(int pageIndex, int pageSize, CommunitySkinFilter filter) throws CommunityServiceException {
        CommunitySkinFilter effective = filter == null ? CommunitySkinFilter.NONE : filter;
        int safeSize = Math.max(1, pageSize);
        // Cached pages and tokens belong to one size and filter. Switching, say, from 20 to 30
        // items per page drops every entry because the page boundaries move.
        if (activePageSize != safeSize || !sameFilter(effective, activeFilter)) {
            pageCache.clear();
            pageTokens.clear();
            pageTokens.put(0, "");
            activePageSize = safeSize;
            activeFilter = effective;
        }

        int safeIndex = Math.max(0, pageIndex);
        if (pageCache.containsKey(safeIndex)) {
            return pageCache.get(safeIndex);
        }

        ensureTokenForPage(safeIndex, pageSize, effective);
        String token = pageTokens.get(safeIndex);
        // No token means the page lies past the last one, so it is empty.
        if (token == null) {
            return new SkinPage(List.of(), false, "");
        }
        SkinPage page = skinService.listSkins(token, pageSize, effective);
        pageCache.put(safeIndex, page);
        if (page.hasNextPage()) {
            pageTokens.put(safeIndex + 1, page.getNextPageToken());
        }
        return page;
    }

    /**
     * Fetches pages 1, 2 and onward in turn until the target's token exists. For target 3 with
     * only page 0 cached, pages 1 and 2 are loaded, and page 2's next token becomes page 3's. It
     * stops early at a page with no next page, which leaves the target without a token.
     */
    private void ensureTokenForPage(int targetPage, int pageSize, CommunitySkinFilter filter) throws CommunityServiceException {
        for (int page = 0; page < targetPage; page++) {
            if (!pageTokens.containsKey(page + 1)) {
                SkinPage loaded = loadPage(page, pageSize, filter);
                if (!loaded.hasNextPage()) {
                    return;
                }
            }
        }
    }

    /**
     * Restores the constructor's state, so the next load starts again from page 0.
     */
    public synchronized void clearCache() {
        pageCache.clear();
        pageTokens.clear();
        pageTokens.put(0, "");
        this.activePageSize = -1;
        this.activeFilter = CommunitySkinFilter.NONE;
    }

    /**
     * Compares field by field, so separate filter instances with equal category, query and sort
     * order keep the cache.
     */
    private static boolean sameFilter(CommunitySkinFilter a, CommunitySkinFilter b) {
        if (a == b) {
            return true;
        }
        String ac = a == null ? null : a.getCategory();
        String bc = b == null ? null : b.getCategory();
        String aq = a == null ? null : a.getNameQuery();
        String bq = b == null ? null : b.getNameQuery();
        CommunitySortOrder as = a == null ? null : a.getSortOrder();
        CommunitySortOrder bs = b == null ? null : b.getSortOrder();
        return equalOrBothNull(ac, bc) && equalOrBothNull(aq, bq) && as == bs;
    }

    private static boolean equalOrBothNull(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
