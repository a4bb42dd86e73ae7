// Stand-in for Minecraft's ClientAsset (the host, which can't be had here).
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {}
}
