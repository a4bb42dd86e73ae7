// Stand-in for Minecraft's Player (the host, which can't be had here).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;

    protected Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
