/*
 * Checks the mod's start-up in three ways: loading registers the K key binding, the first tick
 * inside a world does the one-time setup, and K opens the skins screen. Each test starts its own
 * game with Game.start and drives it tick by tick. The outcome therefore depends on where each
 * check sits between runTick calls. The setup copies the bundled skins and writes the community
 * config. It also restores the last skin and cape from their config files, falls back to defaults
 * when those files are malformed, and runs only once per game, even after the player leaves and
 * joins again.
 */
package com.zentelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelor.client.community.CommunityServices;
import com.zentelor.client.cosmetics.cape.CapeManager;
import com.zentelor.client.gui.SkinSelectScreen;
import com.zentelor.client.skin.SkinManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.lwjgl.glfw.GLFW;

/** Jobs 1 to 3: loading, the first tick in a world, and the K key. */
@ExtendWith(InGame.class)
class StartupTest {

    @Test
    void loadRegistersTheOpenScreenKey() {
        // The returned client is not needed here, because the key binding is already registered
        // once start returns.
        Game.start();
        KeyMapping key = KeyMapping.registered().stream()
                .filter(k -> k.getName().equals("key.zentelor.open_skin_screen")).findFirst().orElseThrow();
        assertEquals(GLFW.GLFW_KEY_K, key.getKeyCode());
        assertEquals("zentelor:keybinds", key.getCategory().id().toString());
    }

    @Test
    void firstTickInAWorldSetsUpOnceAndRestoresTheLastSkinAndCape() throws Exception {
        Minecraft client = Game.start();
        Path mine = Game.dir(client, "my_skins").resolve("mine.png");
        Game.copyResource("/assets/zentelor/skins/alex.png", mine);
        Files.createDirectories(Game.dir(client, "config"));
        Files.writeString(Game.dir(client, "config/zentelor.json"),
                "{\"lastSkinPath\": \"" + mine.toAbsolutePath().toString().replace("\\", "\\\\") + "\"}");
        Files.writeString(Game.dir(client, "config/zentelor-cosmetics.json"), "{\"lastBundledCapeFilename\": \"golden_heart.png\"}");

        // This tick runs before any world is joined, so the next assertion shows the setup waits
        // for a world.
        client.runTick();
        assertFalse(Files.exists(Game.dir(client, "skins")), "nothing is set up outside a world");

        client.joinWorld("Player");
        client.runTick();
        assertTrue(Files.isRegularFile(Game.dir(client, "skins/steve.png")));
        assertTrue(Files.isRegularFile(Game.dir(client, "skins/alex.png")));
        assertTrue(Files.readString(Game.dir(client, "config/zentelor-community.json")).contains("skinsTable"));
        assertEquals(mine, SkinManager.getActiveSkinPath());
        assertTrue(client.getTextureManager().getTexture(SkinManager.getActiveSkinTexture()) != null);
        assertEquals("golden_heart.png", CapeManager.getActiveBundledCapeFilename());

        // Leaving and joining again does not run the setup a second time.
        client.level = null;
        client.player = null;
        // This tick runs with no level and no player, so the join that follows is a fresh entry
        // into a world.
        client.runTick();
        client.joinWorld("Player");
        // The copied skins and their folder are removed before the next in-world tick. If the
        // setup ran again it would recreate the folder, so the folder's absence afterwards proves
        // the setup ran only once.
        Files.delete(Game.dir(client, "skins/steve.png"));
        Files.delete(Game.dir(client, "skins/alex.png"));
        Files.delete(Game.dir(client, "skins"));
        client.runTick();
        assertFalse(Files.exists(Game.dir(client, "skins")));
    }

    @Test
    void malformedConfigFilesGiveDefaults() throws Exception {
        Minecraft client = Game.start();
        Files.createDirectories(Game.dir(client, "config"));
        for (String name : List.of("zentelor.json", "zentelor-cosmetics.json", "zentelor-community.json", "zentelor-editor-palette.json")) {
            // Every config file gets the same cut-off JSON, a key with no value, so that each
            // reader's parse fails.
            Files.writeString(Game.dir(client, "config/" + name), "{\"lastSkinPath\": ");
        }
        client.joinWorld("Player");
        client.runTick();
        assertTrue(Files.isRegularFile(Game.dir(client, "skins/steve.png")));
        // Each failed parse leaves its default: no active skin, no active cape and the
        // community_skins table.
        assertNull(SkinManager.getActiveSkinPath());
        assertNull(CapeManager.getActiveBundledCapeFilename());
        assertEquals("community_skins", CommunityServices.getConfig().getSkinsTable());
        // The editor's colour picker reads the palette file.
        client.pressKey(GLFW.GLFW_KEY_K, 0);
        // Ticks are run until some screen is open, with 5000 as the limit passed to tickUntil.
        client.tickUntil(() -> client.gui.screen() != null, 5000);
        Game.click(client, "Edit");
        // Reaching the editor's title shows that the malformed palette file did not stop the
        // editor from opening.
        assertEquals("3D - Editor", Game.title(client));
    }

    @Test
    void keyKOpensTheSkinsScreenInAWorldOnly() {
        Minecraft client = Game.start();
        client.pressKey(GLFW.GLFW_KEY_K, 0);
        // Two ticks run after the press, so even a screen that opens a tick late would be caught
        // by the assertion.
        client.runTick();
        client.runTick();
        assertNull(client.gui.screen(), "K outside a world does nothing");

        client.joinWorld("Player");
        client.runTick();
        client.pressKey(GLFW.GLFW_KEY_K, 0);
        client.runTick();
        // The screen opened in the meantime becomes the parent that Close returns to.
        Screen before = new Screen(Component.literal("Chat")) {};
        client.gui.setScreen(before);
        client.runTick();
        assertTrue(client.gui.screen() instanceof SkinSelectScreen);
        Game.click(client, "Close");
        // assertSame requires the very instance that was open before, not just another chat
        // screen.
        assertSame(before, client.gui.screen());
    }
}
