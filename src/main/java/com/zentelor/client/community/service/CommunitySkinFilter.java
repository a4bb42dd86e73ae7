/*
 * Immutable query filter whose constructors normalize input so that equivalent filters hold equal
 * values: blank text becomes null, other text is trimmed, and a missing sort order becomes NEWEST.
 */
package com.zentelor.client.community.service;

import org.jetbrains.annotations.Nullable;

/** Filter/sort parameters applied to a community skin list query. */
public final class CommunitySkinFilter {

    public static final CommunitySkinFilter NONE = new CommunitySkinFilter(null, null);

    @Nullable
    private final String category;
    @Nullable
    private final String nameQuery;
    private final CommunitySortOrder sortOrder;

    public CommunitySkinFilter(@Nullable String category, @Nullable String nameQuery) {
        this(category, nameQuery, CommunitySortOrder.NEWEST);
    }

    public CommunitySkinFilter(@Nullable String category, @Nullable String nameQuery,
                               @Nullable CommunitySortOrder sortOrder) {
        // Example: a category of "  Capes " is stored as "Capes", and a nameQuery of "   " is
        // stored as null.
        this.category = (category != null && !category.isBlank()) ? category.trim() : null;
        this.nameQuery = (nameQuery != null && !nameQuery.isBlank()) ? nameQuery.trim() : null;
        this.sortOrder = sortOrder == null ? CommunitySortOrder.NEWEST : sortOrder;
    }

    @Nullable
    public String getCategory() {
        return category;
    }

    @Nullable
    public String getNameQuery() {
        return nameQuery;
    }

    public CommunitySortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * True for NONE and for any filter built only from blank or null text with the default sort.
     */
    public boolean isEmpty() {
        return category == null && nameQuery == null && sortOrder == CommunitySortOrder.NEWEST;
    }
}
