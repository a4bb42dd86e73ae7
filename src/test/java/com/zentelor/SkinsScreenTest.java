/*
 * Drives the Skins screen at 854x480: listing PNG files from the skins folder as tiles with
 * previews, selecting, applying and resetting a skin, the navigation buttons, the empty-folder
 * hint and paging. It also checks SkinManager's slim or wide model detection. Applying writes the
 * skin's absolute path to config/zentelor.json, and a fresh start on the same game dir restores
 * it. Tiles are clicked by position, and the other buttons by label through Game.
 */
package com.zentelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.client.skin.SkinManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerModelType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.lwjgl.glfw.GLFW;

/** Job 4: the Skins screen, and the rules its paging and model detection rest on. */
@ExtendWith(InGame.class)
class SkinsScreenTest {
    private static final int STEVE = 0xFF3A6EA5;
    private static final int ALEX = 0xFFB5651D;

    /** The centre of tile i on the first page at 854x480: 7 tiles a row. */
    private static void clickTile(Minecraft client, int i) {
        // Seven tiles fit in a row, 80 px apart across and 100 px apart down; tile 8, for example,
        // is clicked at (126, 211).
        client.click(10 + (i % 7) * 80 + 36, 65 + (i / 7) * 100 + 46, 0);
    }

    @Test
    void tilesSelectApplyAndReset() throws Exception {
        Minecraft client = Game.start();
        client.joinWorld("Player");
        client.runTick();
        Game.copyResource("/assets/zentelor/skins/steve.png", Game.dir(client, "skins/zz.png"));
        Screen before = new Screen(Component.literal("Game menu")) {};
        client.pressKey(GLFW.GLFW_KEY_K, 0);
        client.runTick();
        // The game menu is set between the K press and the tick that opens the Skins screen, and
        // Close at the end must return to this same instance.
        client.gui.setScreen(before);
        client.runTick();

        // alex.png, steve.png and zz.png, each with its baked front preview (the body at x+20+12).
        for (int i = 0; i < 3; i++) {
            // Tile i's preview is sampled at (42 + 80i, 111). The first tile shows alex, and the
            // second and third show steve, since zz.png is a copy of steve.png.
            assertEquals(i == 0 ? ALEX : STEVE, Game.pixel(client, 10 + i * 80 + 32, 65 + 16 + 30));
        }
        List<String> texts = client.paint().texts();
        assertTrue(texts.containsAll(List.of("alex.png", "steve.png", "zz.png", "Page 1/1")));

        clickTile(client, 1);
        assertTrue(client.paint().texts().contains("steve.png"));
        Game.click(client, "Apply");
        Path steve = Game.dir(client, "skins/steve.png");
        assertEquals(steve, SkinManager.getActiveSkinPath());
        assertEquals(SkinManager.getActiveSkinTexture(), client.player.getSkin().body().texturePath());
        // JSON doubles each backslash, so a Windows path is matched with its separators escaped.
        assertTrue(Files.readString(Game.dir(client, "config/zentelor.json")).contains(steve.toAbsolutePath().toString().replace("\\", "\\\\")));
        assertTrue(client.paint().texts().contains("APPLIED"));
        // A fresh game on the same dir restores the steve path, and no cape was applied, hence
        // "null".
        assertEquals(steve + "; null", Game.restoredAtNextStart(client.gameDirectory.toPath()));

        Game.click(client, "Reset");
        assertNull(SkinManager.getActiveSkinTexture());
        // Reset removes the lastSkinPath key from the config instead of leaving it empty.
        assertFalse(Files.readString(Game.dir(client, "config/zentelor.json")).contains("lastSkinPath"));
        assertFalse(client.paint().texts().contains("APPLIED"));

        Game.click(client, "Close");
        assertSame(before, client.gui.screen());
    }

    @Test
    void buttonsOpenWhatTheyName() {
        Minecraft client = Game.openSkins();
        Screen skins = client.gui.screen();
        Game.click(client, "Capes");
        assertEquals("ZenteLor - Capes", Game.title(client));
        Game.click(client, "Skins");
        assertSame(skins, client.gui.screen());
        Game.click(client, "About");
        assertEquals("About ZenteLor", Game.title(client));
        Game.click(client, "Back");
        Game.click(client, "Community Skins");
        assertEquals("ZenteLor - Community", Game.title(client));
        Game.click(client, "Local");
        assertEquals("ZenteLor - Skins", Game.title(client));
        Game.click(client, "Close");
        assertNull(client.gui.screen());
    }

    @Test
    void importCreatesTheSkinsFolderAndAnEmptyFolderShowsTheHint() throws Exception {
        Minecraft client = Game.openSkins();
        Path skins = Game.dir(client, "skins");
        // The two files are deleted before their folder, since Files.delete fails on a directory
        // that is not empty.
        for (Path p : List.of(skins.resolve("steve.png"), skins.resolve("alex.png"), skins)) {
            Files.delete(p);
        }
        Game.click(client, "Import");
        assertTrue(Files.isDirectory(skins));
        // Setting the screen again rereads the recreated, empty folder, which brings up the hint
        // and disables Apply.
        client.gui.setScreen(client.gui.screen());
        assertTrue(client.paint().texts().contains("No .png skins found in the 'skins' folder."));
        assertFalse(Game.widget(client, "Apply").isActive());
    }

    @Test
    void pagingStopsAtBothEnds() throws Exception {
        Minecraft client = Game.start();
        client.joinWorld("Player");
        client.runTick();
        // The 21 copies sa.png to su.png plus alex.png and steve.png make 23 tiles, which span two
        // pages. In name order su.png comes last, so it lands on page 2.
        for (int i = 0; i < 21; i++) {
            Game.copyResource("/assets/zentelor/skins/steve.png", Game.dir(client, "skins/s" + (char) ('a' + i) + ".png"));
        }
        client.pressKey(GLFW.GLFW_KEY_K, 0);
        client.tickUntil(() -> client.gui.screen() != null, 5000);

        assertFalse(Game.widget(client, "Prev").isActive());
        assertTrue(client.paint().texts().contains("Page 1/2"));
        Game.click(client, "Next");
        assertTrue(client.paint().texts().containsAll(List.of("Page 2/2", "su.png")));
        assertFalse(Game.widget(client, "Next").isActive());
        // Selecting a tile on page 2 does not stop Prev from returning to page 1.
        clickTile(client, 0);
        Game.click(client, "Prev");
        assertTrue(client.paint().texts().contains("Page 1/2"));
        assertFalse(Game.widget(client, "Prev").isActive());
    }

    @Test
    void modelDetectionTellsSlimFromWide() throws Exception {
        Game.start();
        try (var alex = Game.class.getResourceAsStream("/assets/zentelor/skins/alex.png");
             var steve = Game.class.getResourceAsStream("/assets/zentelor/skins/steve.png")) {
            assertEquals(PlayerModelType.SLIM, SkinManager.detectSkinModelFromImage(NativeImage.read(alex)));
            assertEquals(PlayerModelType.WIDE, SkinManager.detectSkinModelFromImage(NativeImage.read(steve)));
        }
        // A classic 64x32 skin has no slim arm texels to look at.
        assertEquals(PlayerModelType.WIDE, SkinManager.detectSkinModelFromImage(new NativeImage(64, 32, true)));
    }
}
