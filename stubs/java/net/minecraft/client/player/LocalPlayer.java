// Stand-in for Minecraft's LocalPlayer (the host, which can't be had here).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(GameProfile gameProfile) {
        super(gameProfile);
    }
}
