// Stand-in for Minecraft's RemotePlayer, another player in the world (the host, which can't be had here).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(GameProfile gameProfile) {
        super(gameProfile);
    }
}
