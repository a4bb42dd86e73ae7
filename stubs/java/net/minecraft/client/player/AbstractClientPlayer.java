// Stand-in for Minecraft's AbstractClientPlayer (the host, which can't be had here). Its skin is
// the default one that the host picks from the profile's UUID.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(GameProfile gameProfile) {
        super(gameProfile);
    }

    public PlayerSkin getSkin() {
        boolean slim = getGameProfile().id() != null && (getGameProfile().id().hashCode() & 1) == 1;
        Identifier body = Identifier.withDefaultNamespace("entity/player/" + (slim ? "slim/alex" : "wide/steve"));
        return new PlayerSkin(new ClientAsset.ResourceTexture(body, body), null, null,
                slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, true);
    }
}
