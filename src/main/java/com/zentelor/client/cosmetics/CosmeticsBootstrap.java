package com.zentelor.client.cosmetics;

/**
 * Startup flags for the cosmetics features.
 */
public final class CosmeticsBootstrap {

    /** Client-only: capes live in {@code gameDir/capes/} and bindings in {@code config/zentelor-cosmetics.json}. */
    public static final boolean ENABLE_CAPES = true;

    /**
     * When false (default), {@code capes/} is not created and nothing is copied from the JAR.
     * Set true to prepare the folder and seed the bundled cape PNGs.
     */
    public static final boolean ENABLE_CAPES_FROM_DISK = false;

    /**
     * Holds only constants; the private constructor prevents instantiation.
     */
    private CosmeticsBootstrap() {}
}
