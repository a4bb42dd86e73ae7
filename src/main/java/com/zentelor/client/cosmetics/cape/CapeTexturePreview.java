package com.zentelor.client.cosmetics.cape;

/**
 * Normalizes on-disk or arbitrary cape art to the Minecraft cape UV sheet.
 */
public final class CapeTexturePreview {

    public static final int CANONICAL_WIDTH = 64;
    public static final int CANONICAL_HEIGHT = 32;

    /** Left half of the sheet (32×32). */
    public static final int GALLERY_CROP_WIDTH = 32;

    private CapeTexturePreview() {}

    public record Region(int rx, int ry, int rw, int rh) {}

    /**
     * UV region for a cape 3D preview from the full on-disk image size.
     * <ul>
     *   <li>{@code iw >= 64} and {@code ih >= 32}: use the top-left {@code 64×32}.</li>
     *   <li>{@code iw < 64} or {@code ih < 32}: use the full image.</li>
     * </ul>
     */
    public static Region canonicalUiRegion(int iw, int ih) {
        // Non-positive sizes give an empty region rather than negative extents.
        if (iw <= 0 || ih <= 0) {
            return new Region(0, 0, 0, 0);
        }
        // Smaller images are used whole, without scaling or padding. Every later case, with both
        // sides at least 64 and 32, reduces to the top-left 64x32, e.g. 128x64 -> (0,0,64,32).
        if (iw < CANONICAL_WIDTH || ih < CANONICAL_HEIGHT) {
            return new Region(0, 0, iw, ih);
        }
        if (iw == CANONICAL_WIDTH && ih == CANONICAL_HEIGHT) {
            return new Region(0, 0, CANONICAL_WIDTH, CANONICAL_HEIGHT);
        }
        if (ih == CANONICAL_HEIGHT && iw > CANONICAL_WIDTH) {
            return new Region(0, 0, CANONICAL_WIDTH, CANONICAL_HEIGHT);
        }
        if (iw == CANONICAL_WIDTH && ih > CANONICAL_HEIGHT) {
            return new Region(0, 0, CANONICAL_WIDTH, CANONICAL_HEIGHT);
        }
        if (iw > CANONICAL_WIDTH && ih > CANONICAL_HEIGHT) {
            return new Region(0, 0, CANONICAL_WIDTH, CANONICAL_HEIGHT);
        }
        return new Region(0, 0, iw, ih);
    }

    /** Gallery thumbnails only: same as canonical but left half when the region is exactly 64×32. */
    public static Region galleryUiRegion(int iw, int ih) {
        // Only a full 64x32 region is cut to its left 32x32; smaller images, e.g. 40x20, stay
        // whole.
        Region c = canonicalUiRegion(iw, ih);
        if (c.rw() == CANONICAL_WIDTH && c.rh() == CANONICAL_HEIGHT) {
            return new Region(c.rx(), c.ry(), GALLERY_CROP_WIDTH, GALLERY_CROP_WIDTH);
        }
        return c;
    }
}
