/*
 * Drives the 3D and 2D skin editors through the client as a player would, by clicking, dragging,
 * scrolling, typing and pressing keys at fixed screen coordinates, then checks either a pixel of a
 * freshly painted frame or the PNG that Save writes into the skins folder. Most tests open the
 * Skins screen, select a tile and press Edit through the edit helper. Saved files are found by
 * name prefix with saved, decoded with read and tallied per colour with count. Tile positions, the
 * model centre and the swatch position all assume the 854x480 layout, so a layout change moves
 * every coordinate here.
 */
package com.zentelor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.client.skin.SkinManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.lwjgl.glfw.GLFW;

/** Jobs 6 and 7: the 3D and 2D editors, at 854x480. */
@ExtendWith(InGame.class)
class EditorTest {
    /**
     * The colour at the body front of the steve skin, read at MX, MY; model pixels and the picker
     * swatch are compared against it.
     */
    private static final int STEVE = 0xFF3A6EA5;
    private static final int RED = 0xFFFF0000;
    /** The middle of the 3D model: the front of the body. */
    private static final int MX = 183;
    private static final int MY = 223;
    /** The colour picker's swatch of the selected colour. */
    private static final int SWATCH_X = 390;
    private static final int SWATCH_Y = 297;

    /** Opens the editor on the skin of tile i (0 alex, 1 steve, then later files). */
    private static Minecraft edit(int tile) {
        // Tile centres lie 80 px apart from x = 10 + 36 on the row whose centre is y = 65 + 46;
        // for tile 1 that is (126, 111). A frame is painted after Edit, the same step the other
        // tests take after opening an editor.
        Minecraft client = Game.openSkins();
        client.click(10 + tile * 80 + 36, 65 + 46, 0);
        Game.click(client, "Edit");
        client.paint();
        return client;
    }

    private static NativeImage read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return NativeImage.read(in);
        }
    }

    /**
     * Returns a file in the skins folder whose name starts with the prefix, or throws
     * NoSuchElementException when none matches. When several match, the choice follows the listing
     * order, so tests delete earlier saves before saving again.
     */
    private static Path saved(Minecraft client, String prefix) throws IOException {
        try (Stream<Path> files = Files.list(Game.dir(client, "skins"))) {
            return files.filter(p -> p.getFileName().toString().startsWith(prefix)).findFirst().orElseThrow();
        }
    }

    /**
     * Counts pixels exactly equal to the colour; passing 0 counts fully transparent black texels,
     * such as those left by the eraser or by widening.
     */
    private static long count(NativeImage image, int color) {
        long n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                n += image.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void toolsAndUndoRedoPaintTheModelAndSaveApplies() throws Exception {
        Minecraft client = edit(1);
        assertEquals(STEVE, Game.pixel(client, MX, MY));
        // A single click paints one texel red, and the Undo and Redo buttons and Ctrl+Z and Ctrl+Y
        // each flip that one texel between STEVE and RED.
        client.click(MX, MY, 0);
        assertEquals(RED, Game.pixel(client, MX, MY));
        Game.click(client, "Undo");
        assertEquals(STEVE, Game.pixel(client, MX, MY));
        Game.click(client, "Redo");
        assertEquals(RED, Game.pixel(client, MX, MY));
        client.pressKey(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        assertEquals(STEVE, Game.pixel(client, MX, MY));
        client.pressKey(GLFW.GLFW_KEY_Y, GLFW.GLFW_MOD_CONTROL);
        assertEquals(RED, Game.pixel(client, MX, MY));

        // A stroke is undone as a whole.
        client.mouseDown(MX, MY + 10, 0);

        // The down, two moves and the up form one stroke, so the single Ctrl+Z below restores both
        // ends of the drag while the earlier click at MY stays red.
        client.mouseMove(MX, MY + 20);
        client.mouseMove(MX, MY + 30);
        client.mouseUp(MX, MY + 30);
        assertEquals(RED, Game.pixel(client, MX, MY + 30));
        client.pressKey(GLFW.GLFW_KEY_Z, GLFW.GLFW_MOD_CONTROL);
        assertEquals(STEVE, Game.pixel(client, MX, MY + 10));
        assertEquals(STEVE, Game.pixel(client, MX, MY + 30));
        assertEquals(RED, Game.pixel(client, MX, MY));

        Game.click(client, "A-Tone");
        client.click(MX, MY + 20, 0);
        int toned = Game.pixel(client, MX, MY + 20);
        assertNotEquals(RED, toned);
        // A-Tone paints a colour close to, but not equal to, the selected red. The red channel
        // must lie within 12 of 0xFF, and the low 16 bits at most 0x0C0C, which keeps green at or
        // below 0x0C. For example, 0xFFF40305 passes: red 0xF4 is 11 below 0xFF and 0x0305 is at
        // most 0x0C0C.
        assertTrue(Math.abs(((toned >> 16) & 0xFF) - 0xFF) <= 12 && (toned & 0xFFFF) <= 0x0C0C, Integer.toHexString(toned));

        Game.click(client, "Eraser");
        // Erasing the one red texel left after the undone stroke means the saved file holds no RED
        // and exactly one transparent texel. The A-toned texel is not RED, so it does not count.
        client.click(MX, MY, 0);
        Game.click(client, "Save");
        // Save writes an edited_3d_ file, makes it the active skin and returns to the Skins
        // screen.
        Path file = saved(client, "edited_3d_");
        assertEquals(file, SkinManager.getActiveSkinPath());
        assertEquals("ZenteLor - Skins", Game.title(client));
        NativeImage image = read(file);
        assertEquals(0, count(image, RED));
        assertEquals(1, count(image, 0));

        // Fill paints the whole connected region of the clicked colour.
        client.click(10 + 2 * 80 + 36, 65 + 46, 0);
        Game.click(client, "Edit");
        client.paint();
        Game.click(client, "Fill");
        client.click(MX, MY, 0);
        Game.click(client, "Cancel");
        // Opening another tile, filling and then cancelling must neither rewrite the saved file
        // nor add a second edited_3d_ file.
        assertEquals(1, count(read(file), 0), "Cancel leaves the file as it was");
        try (Stream<Path> files = Files.list(Game.dir(client, "skins"))) {
            assertEquals(1, files.filter(p -> p.getFileName().toString().startsWith("edited_3d_")).count());
        }
    }

    @Test
    void fillCoversTheConnectedRegion() throws Exception {
        Minecraft client = edit(1);
        Game.click(client, "Fill");
        client.click(MX, MY, 0);
        Game.click(client, "Save");
        NativeImage image = read(saved(client, "edited_3d_"));
        // 64 * 64 = 4096 red texels means the fill, started at the body front, reached every texel
        // of the 64x64 image.
        assertEquals(64 * 64, count(image, RED));
    }

    @Test
    void colourPickerSetsTheColourAndKeepsCustomSlots() throws Exception {
        Minecraft client = edit(1);
        client.click(526, 445, 0);
        // A click at the bottom left of the saturation square gives opaque black, and the hex
        // field is rewritten to match.
        assertEquals(0xFF000000, Game.pixel(client, SWATCH_X, SWATCH_Y), "square: bottom left is black");
        assertTrue(client.paint().texts().contains("#000000"), "the hex field follows the square");
        client.click(714, 257, 0);
        client.click(725, 351, 0);
        int hue = Game.pixel(client, SWATCH_X, SWATCH_Y);
        // The two clicks must leave a cyan swatch: red below 0x20, and green and blue above 0xE0.
        assertTrue((hue >> 16 & 0xFF) < 0x20 && (hue >> 8 & 0xFF) > 0xE0 && (hue & 0xFF) > 0xE0, "hue bar middle is cyan");

        client.click(450, 297, 0);
        // Clicking the hex field and pressing seven backspaces empties text as long as "#000000".
        for (int i = 0; i < 7; i++) {
            client.pressKey(GLFW.GLFW_KEY_BACKSPACE, 0);
        }
        for (int key : new int[]{GLFW.GLFW_KEY_0, GLFW.GLFW_KEY_0, GLFW.GLFW_KEY_F, GLFW.GLFW_KEY_F, GLFW.GLFW_KEY_0, GLFW.GLFW_KEY_0}) {
            client.pressKey(key, 0);
        }
        // Six hex digits typed without '#' give an opaque colour, so 00FF00 becomes 0xFF00FF00.
        assertEquals(0xFF00FF00, Game.pixel(client, SWATCH_X, SWATCH_Y));
        client.keyboardHandler.setClipboard(" 0x0000ff ");
        client.click(450, 297, 0);
        client.pressKey(GLFW.GLFW_KEY_V, GLFW.GLFW_MOD_CONTROL);
        // Pasted text with surrounding spaces, a 0x prefix and lowercase digits is still read,
        // giving opaque blue.
        assertEquals(0xFF0000FF, Game.pixel(client, SWATCH_X, SWATCH_Y));

        client.click(505, 297, 0);
        client.click(MX, MY, 0);
        // The click at (505, 297) arms the eyedropper, as these checks show; the next model click
        // copies STEVE into the swatch and leaves the model unchanged.
        assertEquals(STEVE, Game.pixel(client, SWATCH_X, SWATCH_Y), "the eyedropper picks the model's colour");
        assertEquals(STEVE, Game.pixel(client, MX, MY), "and does not paint");

        // An empty custom slot takes the next colour chosen, and keeps it in a new editor.
        client.click(382, 317, 0);
        client.click(481, 262, 0);
        // The palette file stores the slot as a decimal int, and String.valueOf(0xFFFFFF00) is
        // "-256" because Java ints are signed.
        assertTrue(Files.readString(Game.dir(client, "config/zentelor-editor-palette.json")).contains(String.valueOf(0xFFFFFF00)));
        Game.click(client, "Cancel");
        // The tile stays selected after Cancel, so Edit reopens the same skin in a new editor,
        // which must reload the slot from the palette file.
        Game.click(client, "Edit");
        client.paint();
        client.click(382, 317, 0);
        assertEquals(0xFFFFFF00, Game.pixel(client, SWATCH_X, SWATCH_Y));
    }

    @Test
    void partTogglesModelBackgroundAndZoomChangeThePreview() {
        Minecraft client = edit(1);
        assertEquals(0xFF1A1A2E, Game.pixel(client, 15, 55));
        client.click(349, 56, 0);
        // The preview starts at 0xFF1A1A2E at (15, 55), and one click on the toggle at (349, 56)
        // turns it white.
        assertEquals(0xFFFFFFFF, Game.pixel(client, 15, 55), "the background toggle cycles the preview colour");

        int[] before = client.paint().image().getPixelsARGB();
        Game.click(client, "Steve");
        // Game.widget fails unless the model button now reads "Alex", so the label is checked as
        // well as the changed frame.
        Game.widget(client, "Alex");
        assertTrue(!java.util.Arrays.equals(before, client.paint().image().getPixelsARGB()), "Alex has slimmer arms");

        // Four scroll steps over the model zoom in far enough that the head covers y = 100 above
        // MX.
        client.scroll(MX, MY, 4);
        assertEquals(STEVE, Game.pixel(client, MX, 100), "zoomed in, the head reaches higher");

        // Hiding the body's base and overlay shows the background through it.
        List<String> bodies = List.of("☑ Body", "☑ Body");
        // Both checkboxes carry the same label, and Game.widget returns the first visible match.
        // Each click therefore unchecks the first box still checked, and afterwards a "☐ Body" box
        // must exist.
        for (String label : bodies) {
            Game.click(client, label);
        }
        Game.widget(client, "☐ Body");
        // With both body layers hidden, the white background set earlier shows at the body front.
        assertEquals(0xFFFFFFFF, Game.pixel(client, MX, MY));
    }

    @Test
    void paintSkipsTransparentOverlayTexelsOverAVisibleBase() throws Exception {
        Minecraft client = Game.openSkins();
        // base.png has an empty overlay.
        Game.click(client, "New Skin");
        client.paint();
        // On base.png the overlay texel under the cursor is transparent while the base is visible,
        // so the first click lands on the base. Unchecking the first "☑ Body" hides the base, and
        // the second click then reaches the overlay.
        client.click(MX, MY, 0);
        Game.click(client, "☑ Body");
        client.paint();
        client.click(MX, MY, 0);
        Game.click(client, "Save");
        NativeImage image = read(saved(client, "edited_3d_"));
        int base = 0;
        int overlay = 0;
        // The loop scans x 16 to 39 over two bands: rows 16 to 31 count as base and rows 32 to 47
        // as overlay, one red texel expected in each.
        for (int y = 16; y < 48; y++) {
            for (int x = 16; x < 40; x++) {
                base += y < 32 && image.getPixel(x, y) == RED ? 1 : 0;
                overlay += y >= 32 && image.getPixel(x, y) == RED ? 1 : 0;
            }
        }
        assertEquals(1, base, "the visible base texel is painted");
        assertEquals(1, overlay, "with the base hidden, the overlay texel is painted");
    }

    @Test
    void escapeLeavesEitherEditorForTheSkinsScreen() {
        Minecraft client = edit(1);
        client.pressKey(GLFW.GLFW_KEY_ESCAPE, 0);
        assertEquals("ZenteLor - Skins", Game.title(client));
        Game.click(client, "Edit");
        client.paint();
        Game.click(client, "2D");
        client.pressKey(GLFW.GLFW_KEY_ESCAPE, 0);
        assertEquals("ZenteLor - Skins", Game.title(client));
    }

    @Test
    void newSkinStartsFromBaseAndOldSkinsAreWidened() throws Exception {
        Minecraft client = Game.openSkins();
        Game.click(client, "New Skin");
        Game.click(client, "Save");
        Path first = saved(client, "edited_3d_");
        NativeImage bundled;
        try (InputStream in = Game.class.getResourceAsStream("/assets/zentelor/base.png")) {
            bundled = NativeImage.read(in);
        }
        // With no base.png in the skins folder, New Skin saves a copy identical to the bundled
        // base.png, compared pixel by pixel.
        assertArrayEquals(bundled.getPixelsARGB(), read(first).getPixelsARGB());
        Files.delete(first);

        // A base.png inside the skins folder takes over as the starting image, here a copy of
        // alex.png.
        Files.copy(Game.dir(client, "skins/alex.png"), Game.dir(client, "skins/base.png"));
        NativeImage old = new NativeImage(64, 32, true);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                old.setPixel(x, y, 0xFF00AA00);
            }
        }
        old.writeToFile(Game.dir(client, "skins/old.png"));
        // Setting the current screen again makes it reread the folder, so base.png and old.png
        // show up as tiles.
        client.gui.setScreen(client.gui.screen());
        Game.click(client, "New Skin");
        Game.click(client, "Save");
        Path fromBase = saved(client, "edited_3d_");
        assertArrayEquals(read(Game.dir(client, "skins/alex.png")).getPixelsARGB(), read(fromBase).getPixelsARGB());
        Files.delete(fromBase);
        client.gui.setScreen(client.gui.screen());

        // Tiles: alex, base, old, steve.
        client.click(10 + 2 * 80 + 36, 65 + 46, 0);
        Game.click(client, "Edit");
        Game.click(client, "Save");
        NativeImage widened = read(saved(client, "edited_3d_"));
        assertEquals(64, widened.getHeight());
        assertEquals(64 * 32, count(widened, 0xFF00AA00));
        // A 64x32 skin is widened to 64 high: its 64 * 32 = 2048 green texels are kept, and the
        // added 2048 texels are transparent 0.
        assertEquals(64 * 32, count(widened, 0));
    }

    @Test
    void flatEditorPaintsKeepsEditsOnResizeAndSaves() throws Exception {
        Minecraft client = edit(1);
        // A 3D edit survives a resize and goes over to the 2D editor.
        client.click(MX, MY, 0);
        client.resizeWindow(1000, 600);
        client.resizeWindow(854, 480);
        assertEquals(RED, Game.pixel(client, MX, MY));
        Game.click(client, "2D");
        assertEquals("2D - Editor", Game.title(client));
        // Skin pixel (8, 8) at 5 px a pixel from (10, 50).
        client.click(52, 92, 0);
        client.resizeWindow(1000, 600);
        assertEquals(RED, Game.pixel(client, 10 + 6 * 8 + 3, 50 + 6 * 8 + 3));
        Game.click(client, "3D");
        assertEquals("3D - Editor", Game.title(client));
        Game.click(client, "2D");
        // 10 + 6 * 9 + 3 = 67 lands on skin pixel (9, 8) at the 1000x600 scale.
        client.click(10 + 6 * 9 + 3, 50 + 6 * 8 + 3, 0);
        Game.click(client, "Save");
        // A save from the 2D editor also becomes the active skin. Its name is matched only by the
        // shorter prefix "edited_".
        Path file = saved(client, "edited_");
        assertEquals(file, SkinManager.getActiveSkinPath());
        NativeImage image = read(file);
        assertEquals(RED, image.getPixel(9, 8));
        assertEquals(RED, image.getPixel(8, 8), "the 2D edit went to 3D and back");
        // The three red texels are the 3D click, (8, 8) and (9, 8).
        assertEquals(3, count(image, RED), "with the 3D edit");
    }
}
