/*
 * Provides an in-GUI color chooser that combines a fixed 20-color palette, a saturation/value
 * square with a vertical hue bar, a six-digit hex field, an eyedropper toggle and a row of stored
 * custom slots. The host screen forwards rendering, mouse and key events to it. Color changes go
 * through setSelectedColor or updateColorFromHsv, which keep selectedColor, the HSV floats and
 * hexBuffer in step; the callers or updateColorFromHsv then notify the IntConsumer. An empty
 * custom slot can be armed so that later selections fill it, and the slot array is written back
 * through EditorColorPaletteStorage. The gradient textures are built during rendering and cached
 * until their size or hue changes, and cleanup saves the slots and frees them.
 */
package com.zentelor.client.gui.widget;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.client.editor.EditorColorPaletteStorage;

import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * Simple color picker widget with predefined colors
 */
public class ColorPicker {
    /**
     * Origin for every layout computation; width and height are used only by containsPointer and
     * getSvSize.
     */
    private final int x, y;
    private final int width, height;
    /**
     * Receives the full ARGB value on every selection, including each step of an SV or hue drag.
     */
    private final IntConsumer onColorSelected;
    /**
     * Compared by exact int, alpha included, against palette and slot colors to decide which
     * swatch gets the white highlight.
     */
    private int selectedColor = 0xFFFF0000; // Default red

    /**
     * With COLORS_PER_ROW at 10, these 20 entries form two rows, and getInfoRowY derives the rows
     * below from this length.
     */
    private static final int[] PALETTE = {
            // Grays
            0xFFFFFFFF, 0xFFC0C0C0, 0xFF808080, 0xFF404040, 0xFF000000,
            // Reds to greens
            0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF80FF00, 0xFF00FF00,
            // Cyans to magentas
            0xFF00FFFF, 0xFF0080FF, 0xFF0000FF, 0xFF8000FF, 0xFFFF00FF,
            // Additional
            0xFFFF0080, 0xFFFFDBC4, 0xFFC68642, 0xFF8B4513, 0xFF2F4F4F
    };

    private static final int COLORS_PER_ROW = 10;
    private static final int SWATCH_SIZE = 12;
    private static final int SWATCH_PADDING = 2;
    private static final int HUE_BAR_WIDTH = 10;
    private static final int CUSTOM_PALETTE_SLOTS = EditorColorPaletteStorage.SLOT_COUNT;
    private static final int HEX_FIELD_WIDTH = 100;
    private static final int INFO_ROW_HEIGHT = 14;
    private static final int PREVIEW_SWATCH_WIDTH = 26;
    private static final int INFO_ROW_GAP = 6;
    private static final Identifier EYEDROPPER_TEXTURE =
            Identifier.fromNamespaceAndPath("zentelor", "textures/gui/color_eyedropper.png");
    /**
     * Either Control or Super counts as the shortcut modifier, so both Ctrl+V and Cmd+V paste into
     * the hex field.
     */
    private static final int MOD_CONTROL = GLFW.GLFW_MOD_CONTROL;
    private static final int MOD_SUPER = GLFW.GLFW_MOD_SUPER;

    /**
     * A null entry is an empty slot; the length equals the storage slot count so loadInto and save
     * see matching arrays.
     */
    private final Integer[] customPalette = new Integer[CUSTOM_PALETTE_SLOTS];
    /**
     * Index of the empty slot that later selections will fill, or -1 when none is armed.
     */
    private int armedCustomSlotIndex = -1;

    /**
     * Text shown in the hex field; while focused it may hold a partial entry, with or without a
     * leading '#'.
     */
    private String hexBuffer = "#FF0000";
    private boolean hexFocused;

    /**
     * Hue is kept in degrees within [0, 360), while saturation and value stay within [0, 1].
     */
    private float hue = 0.0f;
    private float saturation = 1.0f;
    private float value = 1.0f;
    /**
     * Set when a left press lands in the square or the hue bar, so mouseDragged keeps updating
     * even after the pointer leaves that area.
     */
    private boolean draggingSv = false;
    private boolean draggingHue = false;
    private boolean eyedropperArmed = false;

    private DynamicTexture svTexture;
    private Identifier svTextureId;
    private NativeImage svImage;
    private int cachedSvSize = -1;
    /**
     * NaN never compares as approximately equal to any hue, so this value forces the SV texture to
     * be rebuilt on the next render.
     */
    private float cachedHueForSv = Float.NaN;
    private DynamicTexture hueTexture;
    private Identifier hueTextureId;
    private NativeImage hueImage;
    private int cachedHueBarHeight = -1;

    public ColorPicker(int x, int y, int width, int height, IntConsumer onColorSelected) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.onColorSelected = onColorSelected;
        // Fills the slots from storage before the first render, so saved colors appear
        // immediately.
        EditorColorPaletteStorage.loadInto(customPalette);
    }

    /**
     * Does not notify the callback; each caller that commits a color calls onColorSelected itself.
     * The hex text is left alone while focused so the user's typing is not overwritten.
     */
    public void setSelectedColor(int color) {
        this.selectedColor = color;
        updateHsvFromColor(color);
        if (!hexFocused) {
            hexBuffer = toHex(color);
        }
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public boolean isEyedropperArmed() {
        return eyedropperArmed;
    }

    /** Applies a sampled ARGB color, forcing it fully opaque. */
    public void applyPickedColor(int argb) {
        // Disarms first, then replaces the sampled alpha with 0xFF, for example 0x80336699 becomes
        // 0xFF336699, before selecting, filling any armed slot and saving.
        eyedropperArmed = false;
        int rgb = argb & 0xFFFFFF;
        int opaque = 0xFF000000 | rgb;
        setSelectedColor(opaque);
        onColorSelected.accept(selectedColor);
        applyArmedCustomSlot();
        persistCustomPalette();
    }

    /**
     * Half-open bounds: a pointer exactly at x + width or y + height is outside.
     */
    private boolean containsPointer(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private int getEyedropperX() {
        // The eyedropper button is a square of INFO_ROW_HEIGHT sitting INFO_ROW_GAP pixels right
        // of the hex field.
        return getHexFieldX() + getHexFieldWidth() + INFO_ROW_GAP;
    }

    private int getEyedropperY() {
        return getHexFieldY();
    }

    private boolean isInEyedropperButton(double mouseX, double mouseY) {
        int ex = getEyedropperX();
        int ey = getEyedropperY();
        return mouseX >= ex && mouseX < ex + INFO_ROW_HEIGHT && mouseY >= ey && mouseY < ey + INFO_ROW_HEIGHT;
    }

    private int getPaletteStripWidth() {
        // 10 * (12 + 2) = 140 pixels, which also sets where the SV square begins.
        return COLORS_PER_ROW * (SWATCH_SIZE + SWATCH_PADDING);
    }

    private int getSvSize() {
        // With width 300 and height 120, available is 300-140-10-20 = 130 and maxByHeight is 90,
        // so the square is 90; it is never smaller than 36 whatever the width.
        int available = width - getPaletteStripWidth() - HUE_BAR_WIDTH - 20;
        int maxByHeight = Math.max(50, height - 30);
        return Math.max(36, Math.min(available, maxByHeight));
    }

    private int getSvX() {
        // The square starts 8 pixels right of the palette strip, at x + 148.
        return x + getPaletteStripWidth() + 8;
    }

    private int getSvY() {
        return y + 12;
    }

    private int getInfoRowY() {
        int paletteY = y + 12;
        // Ceiling division: 20 colors over 10 per row gives 2 rows, so the info row sits at y + 12
        // + 2*14 + 6 = y + 46.
        int paletteRows = (PALETTE.length + COLORS_PER_ROW - 1) / COLORS_PER_ROW;
        return paletteY + paletteRows * (SWATCH_SIZE + SWATCH_PADDING) + INFO_ROW_GAP;
    }

    private int getPreviewSwatchX() {
        return x;
    }

    private int getHexFieldX() {
        return x + PREVIEW_SWATCH_WIDTH + INFO_ROW_GAP;
    }

    private int getHexFieldY() {
        return getInfoRowY();
    }

    private int getHexFieldWidth() {
        int strip = getPaletteStripWidth();
        // The 140-pixel strip minus 56 gives 84, so the field is 84 wide, and 26 + 6 + 84 + 6 + 14
        // = 136 keeps preview, field and eyedropper inside the strip.
        int reserved = 56;
        int maxHex = Math.max(40, strip - reserved);
        return Math.min(HEX_FIELD_WIDTH, maxHex);
    }

    private int getHexFieldHeight() {
        return INFO_ROW_HEIGHT;
    }

    private int getCustomSlotsY() {
        // The custom slot row sits 8 pixels below the bottom of the info row.
        return getInfoRowY() + INFO_ROW_HEIGHT + 8;
    }

    private boolean isInHexField(double mouseX, double mouseY) {
        int hx = getHexFieldX();
        int hy = getHexFieldY();
        int hw = getHexFieldWidth();
        int hh = getHexFieldHeight();
        return mouseX >= hx && mouseX < hx + hw && mouseY >= hy && mouseY < hy + hh;
    }

    private int hexDigitCount() {
        // Counts only the characters after an optional '#', so "#" alone counts 0 and "#1A2"
        // counts 3.
        if (hexBuffer.startsWith("#")) {
            return Math.max(0, hexBuffer.length() - 1);
        }
        return hexBuffer.length();
    }

    private boolean canAppendHexDigit() {
        return hexDigitCount() < 6;
    }

    private int getCustomSlotAt(double mouseX, double mouseY) {
        int sy = getCustomSlotsY();
        for (int i = 0; i < CUSTOM_PALETTE_SLOTS; i++) {
            // Slots form a single row with the palette's pitch and never wrap; a miss on every
            // slot returns -1.
            int sx = x + i * (SWATCH_SIZE + SWATCH_PADDING);
            if (mouseX >= sx && mouseX < sx + SWATCH_SIZE && mouseY >= sy && mouseY < sy + SWATCH_SIZE) {
                return i;
            }
        }
        return -1;
    }

    public boolean keyPressed(KeyEvent event) {
        int k = event.key();
        // Escape cancels an armed eyedropper only when the hex field is unfocused; a focused field
        // takes Escape for itself further down.
        if (k == GLFW.GLFW_KEY_ESCAPE && eyedropperArmed && !hexFocused) {
            eyedropperArmed = false;
            return true;
        }
        if (!hexFocused) {
            return false;
        }

        int mods = event.modifiers();
        // Any other modified key returns false so the host screen can still handle its own
        // shortcuts.
        if ((mods & MOD_CONTROL) != 0 || (mods & MOD_SUPER) != 0) {
            if (k == GLFW.GLFW_KEY_V) {
                pasteHexFromClipboard();
                return true;
            }
            return false;
        }

        if (k == GLFW.GLFW_KEY_BACKSPACE) {
            // Backspace can also remove the leading '#', leaving an empty buffer.
            if (!hexBuffer.isEmpty()) {
                hexBuffer = hexBuffer.substring(0, hexBuffer.length() - 1);
            }
            return true;
        }
        if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter applies only when exactly six digits are present; a shorter entry stays in the
            // field.
            applyHexFromBuffer();
            return true;
        }
        if (k == GLFW.GLFW_KEY_ESCAPE) {
            // Cancels the edit and restores the text of the current color.
            hexFocused = false;
            hexBuffer = toHex(selectedColor);
            return true;
        }
        // Shift+3 is taken as '#', inserted only into an empty buffer; otherwise the key is
        // consumed with no change.
        if (k == GLFW.GLFW_KEY_3 && (mods & GLFW.GLFW_MOD_SHIFT) != 0) {
            if (hexBuffer.isEmpty()) {
                hexBuffer = "#";
            }
            return true;
        }

        char typed = 0;
        // Key codes, not characters, are mapped: digit rows and keypad give '0'-'9', and the
        // contiguous A-F key codes give uppercase 'A'-'F'.
        if (k >= GLFW.GLFW_KEY_0 && k <= GLFW.GLFW_KEY_9) {
            typed = (char) ('0' + (k - GLFW.GLFW_KEY_0));
        } else if (k >= GLFW.GLFW_KEY_KP_0 && k <= GLFW.GLFW_KEY_KP_9) {
            typed = (char) ('0' + (k - GLFW.GLFW_KEY_KP_0));
        } else if (k >= GLFW.GLFW_KEY_A && k <= GLFW.GLFW_KEY_F) {
            typed = (char) ('A' + (k - GLFW.GLFW_KEY_A));
        }
        // Typing the sixth digit applies the color at once; a digit typed into a full buffer falls
        // through and returns false.
        if (typed != 0 && canAppendHexDigit()) {
            hexBuffer = hexBuffer + typed;
            if (hexDigitCount() == 6) {
                applyHexFromBuffer();
            }
            return true;
        }
        return false;
    }

    private void pasteHexFromClipboard() {
        String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
        if (clip == null || clip.isEmpty()) {
            return;
        }
        String t = clip.trim();
        // The prefix is removed first because its '0' would otherwise be kept as a digit:
        // "0x112233" would yield "011223".
        if (t.startsWith("#")) {
            t = t.substring(1);
        } else if (t.length() >= 2 && t.regionMatches(true, 0, "0x", 0, 2)) {
            t = t.substring(2);
        }
        String extracted = extractUpToSixHexDigits(t);
        if (extracted.isEmpty()) {
            return;
        }
        // Six digits apply immediately, e.g. " 0xab12cd " becomes "#AB12CD"; fewer, such as "12z3"
        // giving "123", stay in the field as "#123" for further typing.
        if (extracted.length() >= 6) {
            hexBuffer = "#" + extracted.substring(0, 6).toUpperCase(Locale.ROOT);
            applyHexFromBuffer();
        } else {
            hexBuffer = "#" + extracted.toUpperCase(Locale.ROOT);
        }
    }

    private static String extractUpToSixHexDigits(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Non-hex characters are skipped rather than ending the scan, and collection stops at
            // six digits.
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
                sb.append(c);
                if (sb.length() >= 6) {
                    break;
                }
            }
        }
        return sb.toString();
    }

    private void applyArmedCustomSlot() {
        // Leaves the slot armed, so it keeps following later selections until disarmed.
        if (armedCustomSlotIndex >= 0 && armedCustomSlotIndex < CUSTOM_PALETTE_SLOTS) {
            customPalette[armedCustomSlotIndex] = selectedColor;
        }
    }

    private void persistCustomPalette() {
        EditorColorPaletteStorage.save(customPalette);
    }

    private void applyHexFromBuffer() {
        try {
            // Focus is dropped before setSelectedColor so that it rewrites the buffer in
            // normalized form, for example "#1A2B3C" becomes 0xFF1A2B3C and the text "#1A2B3C".
            String raw = hexBuffer.startsWith("#") ? hexBuffer.substring(1) : hexBuffer;
            if (raw.length() != 6) {
                return;
            }
            int rgb = Integer.parseInt(raw, 16);
            int argb = 0xFF000000 | rgb;
            hexFocused = false;
            setSelectedColor(argb);
            onColorSelected.accept(selectedColor);
            applyArmedCustomSlot();
            persistCustomPalette();
        } catch (NumberFormatException ignored) {
        }
    }

    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        guiGraphics.text(font, "Colors:", x, y, 0xFFFFFFFF);

        int paletteY = y + 12;
        for (int i = 0; i < PALETTE.length; i++) {
            int row = i / COLORS_PER_ROW;
            int col = i % COLORS_PER_ROW;
            int swatchX = x + col * (SWATCH_SIZE + SWATCH_PADDING);
            int swatchY = paletteY + row * (SWATCH_SIZE + SWATCH_PADDING);
            guiGraphics.fill(swatchX, swatchY, swatchX + SWATCH_SIZE, swatchY + SWATCH_SIZE, PALETTE[i]);
            // Only an exact ARGB match gets the four-sided white outline drawn one pixel outside
            // the swatch.
            if (PALETTE[i] == selectedColor) {
                guiGraphics.fill(swatchX - 1, swatchY - 1, swatchX + SWATCH_SIZE + 1, swatchY, 0xFFFFFFFF);
                guiGraphics.fill(swatchX - 1, swatchY + SWATCH_SIZE, swatchX + SWATCH_SIZE + 1, swatchY + SWATCH_SIZE + 1, 0xFFFFFFFF);
                guiGraphics.fill(swatchX - 1, swatchY, swatchX, swatchY + SWATCH_SIZE, 0xFFFFFFFF);
                guiGraphics.fill(swatchX + SWATCH_SIZE, swatchY, swatchX + SWATCH_SIZE + 1, swatchY + SWATCH_SIZE, 0xFFFFFFFF);
            }
        }

        int rowY = getInfoRowY();
        int ph = INFO_ROW_HEIGHT;
        int pw = PREVIEW_SWATCH_WIDTH;
        int pwx = getPreviewSwatchX();
        // Preview swatch of the current color inside a one-pixel gray frame.
        guiGraphics.fill(pwx - 1, rowY - 1, pwx + pw + 1, rowY + ph + 1, 0xFF444444);
        guiGraphics.fill(pwx, rowY, pwx + pw, rowY + ph, selectedColor);

        int hx = getHexFieldX();
        int hy = getHexFieldY();
        int hw = getHexFieldWidth();
        int hh = getHexFieldHeight();
        int hexBorder = hexFocused ? 0xFF00D4FF : 0xFF555555;
        guiGraphics.fill(hx - 1, hy - 1, hx + hw + 1, hy + hh + 1, hexBorder);
        guiGraphics.fill(hx, hy, hx + hw, hy + hh, 0xFF1A1A2E);
        String hexDraw = hexBuffer;
        // An empty unfocused buffer still shows the current color's hex text.
        if (hexDraw.isEmpty() && !hexFocused) {
            hexDraw = toHex(selectedColor);
        }
        // The trailing underscore blinks as a cursor, toggling every 530 ms.
        if (hexFocused && (System.currentTimeMillis() / 530) % 2 == 0) {
            hexDraw = hexDraw + "_";
        }
        // Vertically centers the text inside the hex field, clamped to the box interior.
        final int HEX_BASELINE_BIAS = 7;
        // For a 9-pixel line height and a 14-pixel field, (14+9)/2 - 7 = 4, inside the clamp range
        // hy+4 to hy+9, so text starts 4 pixels down.
        int hexTextY = Mth.clamp(
                hy + (hh + font.lineHeight) / 2 - HEX_BASELINE_BIAS,
                hy + font.lineHeight - 5,
                hy + hh - 5
        );
        guiGraphics.text(font, hexDraw, hx + 2, hexTextY, 0xFFDDDDDD);

        int ex = getEyedropperX();
        int ey = getEyedropperY();
        int eyeSize = INFO_ROW_HEIGHT;
        boolean overEye = isInEyedropperButton(mouseX, mouseY);
        // Armed state (green) takes priority over hover (cyan) for the button border.
        int eyeBorder = eyedropperArmed ? 0xFF00FF88 : (overEye ? 0xFF00D4FF : 0xFF555555);
        guiGraphics.fill(ex - 1, ey - 1, ex + eyeSize + 1, ey + eyeSize + 1, eyeBorder);
        guiGraphics.blit(EYEDROPPER_TEXTURE, ex, ey, ex + eyeSize, ey + eyeSize, 0f, 1f, 0f, 1f);

        int slotY = getCustomSlotsY();
        for (int i = 0; i < CUSTOM_PALETTE_SLOTS; i++) {
            int sx = x + i * (SWATCH_SIZE + SWATCH_PADDING);
            Integer slotColor = customPalette[i];
            if (slotColor != null) {
                guiGraphics.fill(sx, slotY, sx + SWATCH_SIZE, slotY + SWATCH_SIZE, slotColor);
                // The boxed Integer is unboxed against the int field, so this compares color
                // values, not references.
                if (slotColor == selectedColor) {
                    guiGraphics.fill(sx - 1, slotY - 1, sx + SWATCH_SIZE + 1, slotY, 0xFFFFFFFF);
                    guiGraphics.fill(sx - 1, slotY + SWATCH_SIZE, sx + SWATCH_SIZE + 1, slotY + SWATCH_SIZE + 1, 0xFFFFFFFF);
                    guiGraphics.fill(sx - 1, slotY, sx, slotY + SWATCH_SIZE, 0xFFFFFFFF);
                    guiGraphics.fill(sx + SWATCH_SIZE, slotY, sx + SWATCH_SIZE + 1, slotY + SWATCH_SIZE, 0xFFFFFFFF);
                }
            } else {
                guiGraphics.fill(sx, slotY, sx + SWATCH_SIZE, slotY + SWATCH_SIZE, 0xFF252538);
                // Only empty slots show the armed cyan border.
                int emptyBorder = i == armedCustomSlotIndex ? 0xFF00D4FF : 0xFF4A4A66;
                guiGraphics.fill(sx - 1, slotY - 1, sx + SWATCH_SIZE + 1, slotY, emptyBorder);
                guiGraphics.fill(sx - 1, slotY + SWATCH_SIZE, sx + SWATCH_SIZE + 1, slotY + SWATCH_SIZE + 1, emptyBorder);
                guiGraphics.fill(sx - 1, slotY, sx, slotY + SWATCH_SIZE, emptyBorder);
                guiGraphics.fill(sx + SWATCH_SIZE, slotY, sx + SWATCH_SIZE + 1, slotY + SWATCH_SIZE, emptyBorder);
            }
        }

        int svX = getSvX();
        int svY = getSvY();
        int svSize = getSvSize();
        // The hue bar sits 6 pixels right of the square and shares its height.
        int hueX = svX + svSize + 6;

        // Called every frame, but each method rebuilds its image only when its cached size or hue
        // no longer matches.
        ensureSvTexture(svSize);
        ensureHueTexture(svSize);

        if (svTextureId != null) {
            guiGraphics.blit(svTextureId, svX, svY, svX + svSize, svY + svSize, 0f, 1f, 0f, 1f);
        }
        guiGraphics.fill(svX - 1, svY - 1, svX + svSize + 1, svY, 0xFF666666);
        guiGraphics.fill(svX - 1, svY + svSize, svX + svSize + 1, svY + svSize + 1, 0xFF666666);
        guiGraphics.fill(svX - 1, svY, svX, svY + svSize, 0xFF666666);
        guiGraphics.fill(svX + svSize, svY, svX + svSize + 1, svY + svSize, 0xFF666666);
        // Saturation maps left to right and value top to bottom; with a 90-pixel square, s = 0.5
        // gives 0.5*89 = 44.5, rounded to 45.
        int pickerX = svX + Math.round(saturation * (svSize - 1));
        int pickerY = svY + Math.round((1.0f - value) * (svSize - 1));
        guiGraphics.fill(pickerX - 2, pickerY - 2, pickerX + 3, pickerY + 3, 0xFF000000);
        guiGraphics.fill(pickerX - 1, pickerY - 1, pickerX + 2, pickerY + 2, 0xFFFFFFFF);

        if (hueTextureId != null) {
            guiGraphics.blit(hueTextureId, hueX, svY, hueX + HUE_BAR_WIDTH, svY + svSize, 0f, 1f, 0f, 1f);
        }
        guiGraphics.fill(hueX - 1, svY - 1, hueX + HUE_BAR_WIDTH + 1, svY, 0xFF666666);
        guiGraphics.fill(hueX - 1, svY + svSize, hueX + HUE_BAR_WIDTH + 1, svY + svSize + 1, 0xFF666666);
        guiGraphics.fill(hueX - 1, svY, hueX, svY + svSize, 0xFF666666);
        guiGraphics.fill(hueX + HUE_BAR_WIDTH, svY, hueX + HUE_BAR_WIDTH + 1, svY + svSize, 0xFF666666);
        // Hue 0 sits at the bottom and 360 at the top; hue 120 in a 90-pixel bar gives (1-1/3)*89
        // ≈ 59.
        int hueMarkerY = svY + Math.round((1.0f - (hue / 360.0f)) * (svSize - 1));
        guiGraphics.fill(hueX - 2, hueMarkerY, hueX + HUE_BAR_WIDTH + 2, hueMarkerY + 1, 0xFFFFFFFF);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!containsPointer(mouseX, mouseY)) {
            return false;
        }
        // Checks run in order: eyedropper, hex field, then a left click anywhere else unfocuses
        // the field and discards partial text, then slots, then the square, hue bar and palette.
        if (button == 0 && isInEyedropperButton(mouseX, mouseY)) {
            eyedropperArmed = !eyedropperArmed;
            if (eyedropperArmed) {
                hexFocused = false;
                hexBuffer = toHex(selectedColor);
            }
            return true;
        }
        if (button == 0 && isInHexField(mouseX, mouseY)) {
            eyedropperArmed = false;
            hexFocused = true;
            return true;
        }
        if (button == 0) {
            hexFocused = false;
            hexBuffer = toHex(selectedColor);
            eyedropperArmed = false;
        }
        int slot = getCustomSlotAt(mouseX, mouseY);
        if (slot >= 0) {
            if (button == 1) {
                // Right-click empties the slot, disarms it if armed, and saves at once.
                customPalette[slot] = null;
                if (armedCustomSlotIndex == slot) {
                    armedCustomSlotIndex = -1;
                }
                persistCustomPalette();
                return true;
            }
            if (button == 0) {
                // Picking a filled slot selects its color and disarms any armed slot.
                if (customPalette[slot] != null) {
                    armedCustomSlotIndex = -1;
                    setSelectedColor(customPalette[slot]);
                    onColorSelected.accept(selectedColor);
                } else {
                    // Clicking an empty slot arms it so the next selection fills it.
                    armedCustomSlotIndex = slot;
                }
                return true;
            }
        }

        if (button != 0) {
            return false;
        }
        int svX = getSvX();
        int svY = getSvY();
        int svSize = getSvSize();
        int hueX = svX + svSize + 6;
        // A press starts a drag and applies the pointer position immediately.
        if (mouseX >= svX && mouseX < svX + svSize && mouseY >= svY && mouseY < svY + svSize) {
            draggingSv = true;
            updateSv(mouseX, mouseY);
            return true;
        }
        if (mouseX >= hueX && mouseX < hueX + HUE_BAR_WIDTH && mouseY >= svY && mouseY < svY + svSize) {
            draggingHue = true;
            updateHue(mouseY);
            return true;
        }
        int paletteY = y + 12;
        // Hit-testing mirrors the palette layout drawn in extractRenderState.
        for (int i = 0; i < PALETTE.length; i++) {
            int row = i / COLORS_PER_ROW;
            int col = i % COLORS_PER_ROW;
            int swatchX = x + col * (SWATCH_SIZE + SWATCH_PADDING);
            int swatchY = paletteY + row * (SWATCH_SIZE + SWATCH_PADDING);
            if (mouseX >= swatchX && mouseX < swatchX + SWATCH_SIZE && mouseY >= swatchY && mouseY < swatchY + SWATCH_SIZE) {
                setSelectedColor(PALETTE[i]);
                onColorSelected.accept(selectedColor);
                applyArmedCustomSlot();
                persistCustomPalette();
                return true;
            }
        }
        return false;
    }
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0) {
            return false;
        }
        // Continues whichever drag started on press; updateSv and updateHue clamp positions
        // outside the square or bar.
        if (draggingSv) {
            updateSv(mouseX, mouseY);
            return true;
        }
        if (draggingHue) {
            updateHue(mouseY);
            return true;
        }
        return false;
    }

    public void mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            boolean hadPickerInteraction = draggingSv || draggingHue;
            draggingSv = false;
            draggingHue = false;
            // Drag steps may fill an armed slot without saving, so the palette is written once
            // when the drag ends.
            if (hadPickerInteraction) {
                persistCustomPalette();
            }
        }
    }

    private void updateSv(double mouseX, double mouseY) {
        int svX = getSvX();
        int svY = getSvY();
        int svSize = getSvSize();
        // Dividing by size-1 maps the last pixel to 1.0, and Math.max(1, ...) prevents a division
        // by zero. Value is inverted so the top row is brightest.
        saturation = clamp01((float) ((mouseX - svX) / Math.max(1, svSize - 1)));
        value = 1.0f - clamp01((float) ((mouseY - svY) / Math.max(1, svSize - 1)));
        updateColorFromHsv();
    }

    private void updateHue(double mouseY) {
        int svY = getSvY();
        int svSize = getSvSize();
        float t = clamp01((float) ((mouseY - svY) / Math.max(1, svSize - 1)));
        // Dragging to the top gives 360, which wraps to 0, so both ends of the bar select red.
        hue = (1.0f - t) * 360.0f;
        if (hue >= 360.0f) {
            hue = 0.0f;
        }
        updateColorFromHsv();
    }

    private void updateColorFromHsv() {
        // Builds the color from the current HSV floats without reconverting them, so dragging does
        // not round-trip through RGB.
        selectedColor = hsvToArgb(hue, saturation, value);
        // As in setSelectedColor, the hex field follows unless the user is typing in it.
        if (!hexFocused) {
            hexBuffer = toHex(selectedColor);
        }
        // A hue change resets the cache marker so the SV gradient is regenerated for the new hue.
        if (!approximatelyEqual(cachedHueForSv, hue)) {
            cachedHueForSv = Float.NaN;
        }
        onColorSelected.accept(selectedColor);
        applyArmedCustomSlot();
    }

    private void ensureSvTexture(int svSize) {
        if (svSize <= 0) {
            return;
        }
        // A new image is built when the size differs or the hue moved by at least 0.0001 degrees;
        // the old texture is released first.
        if (svTexture == null || svImage == null || svTextureId == null || cachedSvSize != svSize
                || !approximatelyEqual(cachedHueForSv, hue)) {
            releaseSvTexture();
            cachedSvSize = svSize;
            cachedHueForSv = hue;

            svImage = new NativeImage(NativeImage.Format.RGBA, svSize, svSize, false);
            for (int py = 0; py < svSize; py++) {
                // Row 0 has value 1 and column 0 has saturation 0, matching the marker math in
                // extractRenderState.
                float v = 1.0f - (py / (float) Math.max(1, svSize - 1));
                for (int px = 0; px < svSize; px++) {
                    float s = px / (float) Math.max(1, svSize - 1);
                    svImage.setPixel(px, py, hsvToArgb(hue, s, v));
                }
            }

            // nanoTime makes each rebuild register under a fresh identifier instead of reusing the
            // one just released.
            String texName = "zentelor_colorpicker_sv_" + System.nanoTime();
            svTexture = new DynamicTexture(() -> texName, svImage);
            svTexture.upload();
            svTextureId = Identifier.fromNamespaceAndPath("zentelor", "colorpicker_sv_" + System.nanoTime());
            Minecraft.getInstance().getTextureManager().register(svTextureId, svTexture);
        }
    }

    private void ensureHueTexture(int svSize) {
        if (svSize <= 0) {
            return;
        }
        // The hue bar does not depend on the selected hue, so only a height change rebuilds it.
        if (hueTexture == null || hueImage == null || hueTextureId == null || cachedHueBarHeight != svSize) {
            releaseHueTexture();
            cachedHueBarHeight = svSize;

            hueImage = new NativeImage(NativeImage.Format.RGBA, HUE_BAR_WIDTH, svSize, false);
            for (int py = 0; py < svSize; py++) {
                // Each row holds one fully saturated color, from 360 at the top, wrapped to 0 by
                // hsvToArgb, down to 0 at the bottom.
                float barHue = (1.0f - (py / (float) Math.max(1, svSize - 1))) * 360.0f;
                int color = hsvToArgb(barHue, 1.0f, 1.0f);
                for (int px = 0; px < HUE_BAR_WIDTH; px++) {
                    hueImage.setPixel(px, py, color);
                }
            }

            String texName = "zentelor_colorpicker_hue_" + System.nanoTime();
            hueTexture = new DynamicTexture(() -> texName, hueImage);
            hueTexture.upload();
            hueTextureId = Identifier.fromNamespaceAndPath("zentelor", "colorpicker_hue_" + System.nanoTime());
            Minecraft.getInstance().getTextureManager().register(hueTextureId, hueTexture);
        }
    }

    private boolean approximatelyEqual(float a, float b) {
        // Returns false whenever either argument is NaN.
        return Math.abs(a - b) < 0.0001f;
    }

    private void releaseSvTexture() {
        Minecraft mc = Minecraft.getInstance();
        // Unregisters from the texture manager before closing the texture and image, and nulls
        // each field so the ensure methods rebuild.
        if (svTextureId != null) {
            mc.getTextureManager().release(svTextureId);
            svTextureId = null;
        }
        if (svTexture != null) {
            svTexture.close();
            svTexture = null;
        }
        if (svImage != null) {
            svImage.close();
            svImage = null;
        }
    }

    private void releaseHueTexture() {
        Minecraft mc = Minecraft.getInstance();
        if (hueTextureId != null) {
            mc.getTextureManager().release(hueTextureId);
            hueTextureId = null;
        }
        if (hueTexture != null) {
            hueTexture.close();
            hueTexture = null;
        }
        if (hueImage != null) {
            hueImage.close();
            hueImage = null;
        }
    }

    /** Saves the custom palette and releases the texture handles. */
    public void cleanup() {
        // Because the release methods null the fields, a later render would build fresh textures.
        persistCustomPalette();
        releaseSvTexture();
        releaseHueTexture();
    }

    private void updateHsvFromColor(int color) {
        // Alpha is ignored. For 0xFF336699: r, g, b = 0.2, 0.4, 0.6; value 0.6, saturation 0.4/0.6
        // ≈ 0.667, and the blue branch gives hue 60*(-0.5+4) = 210.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        float rf = r / 255.0f;
        float gf = g / 255.0f;
        float bf = b / 255.0f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float delta = max - min;
        value = max;
        saturation = max == 0.0f ? 0.0f : delta / max;
        // Grays have no hue, so hue and saturation both become 0.
        if (delta == 0.0f) {
            hue = 0.0f;
        } else if (max == rf) {
            // The remainder can be negative, e.g. 0xFFFF0080 gives about -30.1, which the
            // correction below turns into 329.9.
            hue = 60.0f * (((gf - bf) / delta) % 6.0f);
        } else if (max == gf) {
            hue = 60.0f * (((bf - rf) / delta) + 2.0f);
        } else {
            hue = 60.0f * (((rf - gf) / delta) + 4.0f);
        }
        if (hue < 0.0f) {
            hue += 360.0f;
        }
    }

    private int hsvToArgb(float h, float s, float v) {
        // Normalizes any hue into [0, 360): -30 becomes 330 and 360 becomes 0.
        h = ((h % 360.0f) + 360.0f) % 360.0f;
        s = clamp01(s);
        v = clamp01(v);
        float c = v * s;
        // For h=210, s≈0.667, v=0.6: c=0.4, (210/60)%2 = 1.5, so xv = 0.4*0.5 = 0.2 and m = 0.2.
        float xv = c * (1.0f - Math.abs(((h / 60.0f) % 2.0f) - 1.0f));
        float m = v - c;
        float rf;
        float gf;
        float bf;
        if (h < 60.0f) {
            rf = c;
            gf = xv;
            bf = 0.0f;
        } else if (h < 120.0f) {
            rf = xv;
            gf = c;
            bf = 0.0f;
        } else if (h < 180.0f) {
            rf = 0.0f;
            gf = c;
            bf = xv;
        } else if (h < 240.0f) {
            // Continuing the example: 0, 0.2, 0.4 plus m gives 0.2, 0.4, 0.6, rounding to 51, 102,
            // 153, which is 0x336699 again.
            rf = 0.0f;
            gf = xv;
            bf = c;
        } else if (h < 300.0f) {
            rf = xv;
            gf = 0.0f;
            bf = c;
        } else {
            rf = c;
            gf = 0.0f;
            bf = xv;
        }
        int r = Math.round((rf + m) * 255.0f);
        int g = Math.round((gf + m) * 255.0f);
        int b = Math.round((bf + m) * 255.0f);
        // Always returns a fully opaque color.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    private String toHex(int color) {
        // Drops alpha and always yields seven uppercase characters such as "#FF0000".
        return String.format("#%02X%02X%02X", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }
}
