/*
 * Drives the Skins screen's Capes and About screens with in-game clicks and checks painted pixels,
 * texture data, the cosmetics config file, the clipboard and the overlay message.
 */
package com.zentelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelor.client.cosmetics.cape.CapeManager;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Jobs 8 and 10: the Capes and About screens. */
@ExtendWith(InGame.class)
class CapesAndAboutTest {

    @Test
    void capesAreShownSelectedAppliedAndReset() throws Exception {
        Minecraft client = Game.openSkins();
        Screen skins = client.gui.screen();
        Game.click(client, "Capes");
        // Expected thumbnail colours in on-screen order, sampled below for each of the five
        // thumbnails.
        int[] colours = {0xFF44AA44, 0xFF556655, 0xFFD4AF37, 0xFF6644AA, 0xFF2EC4B8};
        for (int i = 0; i < 5; i++) {
            // Thumbnails sit 80 pixels apart from x=10 with their top at y=65; thumbnail 2 is
            // sampled at (200, 115).
            assertEquals(colours[i], Game.pixel(client, 10 + i * 80 + 30, 65 + 50), "thumbnail " + i);
        }

        // Clicks inside the third thumbnail (x=206), whose colour must then fill the preview
        // texture's first texel.
        client.click(10 + 2 * 80 + 36, 65 + 46, 0);
        Identifier preview = Identifier.fromNamespaceAndPath("zentelor", "cape_preview_dynamic");
        assertEquals(0xFFD4AF37, client.getTextureManager().getTexture(preview).texels()[0]);
        Game.click(client, "Apply");
        // Applying must give the player the cape texture the manager reports as active and write
        // the cape's file name into the cosmetics config.
        assertEquals(CapeManager.getActiveCapeTexture(), client.player.getSkin().cape().texturePath());
        assertTrue(Files.readString(Game.dir(client, "config/zentelor-cosmetics.json")).contains("golden_heart.png"));
        assertTrue(client.paint().texts().contains("APPLIED"));
        assertEquals("null; golden_heart.png", Game.restoredAtNextStart(client.gameDirectory.toPath()));

        // Reset must clear the player's cape and remove the file name from the config.
        Game.click(client, "Reset cape");
        assertNull(client.player.getSkin().cape());
        assertFalse(Files.readString(Game.dir(client, "config/zentelor-cosmetics.json")).contains("golden_heart.png"));
        Game.click(client, "Skins");
        // Skins returns to the very screen instance opened at the start, not a new one.
        assertSame(skins, client.gui.screen());
    }

    @Test
    void aboutCopiesToTheClipboardWithAnOverlayMessage() {
        Minecraft client = Game.openSkins();
        Screen skins = client.gui.screen();
        Game.click(client, "About");
        // Each copy button puts its text on the clipboard and confirms with an overlay message;
        // Back then returns to the same Skins screen.
        Game.click(client, "Copy Discord");
        assertEquals("examplehandle", client.keyboardHandler.getClipboard());
        assertEquals("Copied examplehandle — paste in Discord (Add Friend)", client.gui.overlayMessage().getString());
        Game.click(client, "Copy Modrinth");
        assertEquals("https://mods.example/zentelor", client.keyboardHandler.getClipboard());
        assertTrue(client.gui.overlayMessage().getString().startsWith("Copied Modrinth link"));
        Game.click(client, "Back");
        assertSame(skins, client.gui.screen());
    }
}
