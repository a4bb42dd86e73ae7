/*
 * Sort choices for community listings, each pairing a display label with an order clause that
 * names a column and a direction.
 */
package com.zentelor.client.community.service;

public enum CommunitySortOrder {
    /**
     * NEWEST is the default that filters fall back to when no order is given.
     */
    NEWEST   ("Newest",   "uploaded_at.desc"),
    MOST_DOWNLOADS("Most Downloads",  "download_count.desc"),
    FEWEST_DOWNLOADS("Fewest Downloads", "download_count.asc");

    private final String label;
    /** Sort column and direction, e.g. {@code uploaded_at.desc}. */
    private final String orderClause;

    CommunitySortOrder(String label, String orderClause) {
        this.label = label;
        this.orderClause = orderClause;
    }

    public String getLabel() {
        return label;
    }

    public String getOrderClause() {
        return orderClause;
    }
}
