// Stand-in for Minecraft's InputConstants (the host, which can't be had here).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type { KEYSYM }

    private InputConstants() {}
}
