/*
 * Immutable holder that pairs a skin's PNG bytes with its display name, skin model and source
 * label.
 */
package com.zentelor.client.community.model;

public final class SkinImportResult {
    private final String displayName;
    private final byte[] pngBytes;
    private final String skinModel;
    private final String sourceLabel;

    public SkinImportResult(String displayName, byte[] pngBytes, String skinModel, String sourceLabel) {
        this.displayName = displayName;
        // The array is stored and returned by reference, so changes made to it by the caller or by
        // any reader are shared.
        this.pngBytes = pngBytes;
        this.skinModel = skinModel;
        this.sourceLabel = sourceLabel;
    }

    public String getDisplayName() {
        return displayName;
    }

    public byte[] getPngBytes() {
        return pngBytes;
    }

    public String getSkinModel() {
        return skinModel;
    }

    public String getSourceLabel() {
        return sourceLabel;
    }
}
