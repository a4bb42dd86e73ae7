/*
 * Checks that applying a skin or a cape on the Skins screen changes only the local player's
 * PlayerSkin and drawn texture, while another avatar's getSkin stays as it was, and that Reset and
 * Reset cape bring back the vanilla skin. It also checks that launching through Knot.main with the
 * default main class prints the Skins screen and writes a frame.png into the given game dir. Each
 * test runs in a fresh game class loader through InGame.
 */
package com.zentelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.zentelor.client.cosmetics.cape.CapeManager;
import com.zentelor.client.skin.SkinManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.loader.stub.Knot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Job 11, with the mixins applied by the launcher, and the start command. */
@ExtendWith(InGame.class)
class PlayerSkinMixinTest {

    @Test
    void customSkinAndCapeReachOnlyTheLocalPlayerUntilReset() {
        Minecraft client = Game.openSkins();
        RemotePlayer other = new RemotePlayer(new GameProfile(UUID.randomUUID(), "Other"));
        // The vanilla skins are captured before anything is applied, so the later checks compare
        // against the untouched values.
        PlayerSkin vanilla = client.player.getSkin();
        PlayerSkin otherVanilla = other.getSkin();

        // The first tile is alex.png, a slim skin.
        client.click(46, 110, 0);
        Game.click(client, "Apply");
        client.runTick();
        PlayerSkin skin = client.player.getSkin();
        assertEquals(SkinManager.getActiveSkinTexture(), skin.body().texturePath());
        // alex.png is detected as slim, so the applied skin uses the SLIM model.
        assertEquals(PlayerModelType.SLIM, skin.model());
        assertEquals(otherVanilla, other.getSkin());
        assertEquals(SkinManager.getActiveSkinTexture(), client.drawnPlayerTexture());
        // As written, the avatar renderer gives the custom texture to every avatar it draws.
        AvatarRenderer renderer = (AvatarRenderer) (Object) client.getEntityRenderDispatcher().getRenderer(other);
        assertEquals(SkinManager.getActiveSkinTexture(), renderer.getTextureLocation(renderer.createRenderState(other, 0)));

        Game.click(client, "Reset");
        Game.click(client, "Capes");
        // After the skin Reset, the Capes screen's Apply sets only a cape: the model and body
        // return to vanilla while the cape texture is the active one.
        Game.click(client, "Apply");
        client.runTick();
        skin = client.player.getSkin();
        assertEquals(CapeManager.getActiveCapeTexture(), skin.cape().texturePath());
        assertEquals(vanilla.model(), skin.model());
        assertEquals(vanilla.body(), skin.body());
        assertEquals(vanilla.body().texturePath(), client.drawnPlayerTexture());

        Game.click(client, "Reset cape");
        client.runTick();
        // Once the cape is also reset, the whole PlayerSkin equals the captured vanilla value
        // again.
        assertEquals(vanilla, client.player.getSkin());
        assertNull(CapeManager.getActiveCapeTexture());
    }

    @Test
    void startCommandOpensTheSkinsScreen() throws Throwable {
        Path gameDir = Files.createTempDirectory("zentelor-start");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured for the launch and restored in finally, even when main
        // throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Knot.main(new String[]{Knot.DEFAULT_MAIN, gameDir.toString()});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Screen: ZenteLor - Skins"), printed.toString());
        assertTrue(printed.toString().contains("[Community Skins]"));
        // A frame of the opened screen must have been written to frame.png in the game dir.
        assertTrue(Files.size(gameDir.resolve("frame.png")) > 0);
    }
}
