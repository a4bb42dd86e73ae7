/*
 * Marks whether a gallery item comes from a local file or from the community listing.
 */
package com.zentelor.client.community.model;

public enum SkinSourceType {
    LOCAL,
    COMMUNITY
}
