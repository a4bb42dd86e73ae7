/*
 * Runs the 2D skin editor. A 64x64 PixelCanvas paints with the selected EditorTool in the current
 * colour, a ColorPicker sets that colour, and an EditHistory backs undo and redo. init builds or
 * rebuilds the canvas, picker and buttons. It carries over the pixels of an earlier canvas or an
 * image handed in by the 3D editor, and otherwise loads the source file. Mouse and key events go
 * to the picker first, then the canvas, then the Screen. Save writes a new PNG, applies it and
 * leaves, while switching to 3D hands over a copy of the unsaved image.
 */
package com.zentelor.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.ZenteLorMod;
import com.zentelor.client.McCompat;
import com.zentelor.client.editor.AutoToneTool;
import com.zentelor.client.editor.EditHistory;
import com.zentelor.client.editor.EditorTool;
import com.zentelor.client.editor.EraserTool;
import com.zentelor.client.editor.FillTool;
import com.zentelor.client.editor.PencilTool;
import com.zentelor.client.gui.widget.ColorPicker;
import com.zentelor.client.gui.widget.PixelCanvas;
import com.zentelor.client.skin.SkinExporter;
import com.zentelor.client.skin.SkinManager;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Main editor screen with pixel canvas, tools, and color picker.
 */
public class SkinEditorScreen extends Screen {

    private static final int CANVAS_SIZE = 64; // Full 64x64 skin texture
    
    @Nullable
    private final Screen parent;
    @Nullable
    private final Path sourceSkinPath;
    
    /**
     * Created in init and replaced on every later init. It is null until the first init, which is
     * why the event handlers check it.
     */
    private PixelCanvas canvas;
    private ColorPicker colorPicker;
    /**
     * Created once in the constructor and never replaced by init, so undo and redo steps outlive a
     * resize, while the canvas pixels are carried over separately.
     */
    private EditHistory history;
    
    /**
     * Points at one of the four tool instances below. init resets it to the pencil, so a resize
     * also reselects the pencil.
     */
    private EditorTool currentTool;
    private EditorTool pencilTool;
    private EditorTool eraserTool;
    private EditorTool fillTool;
    private EditorTool autoToneTool;
    
    /**
     * Opaque red in ARGB. It is kept here rather than only in the picker so that init can seed a
     * rebuilt picker with it.
     */
    private int currentColor = 0xFFFF0000;
    
    private Button pencilButton;
    private Button eraserButton;
    private Button fillButton;
    private Button undoButton;
    private Button redoButton;
    /** An image still being edited, handed over by the 3D editor; the first init takes it. */
    @Nullable
    private NativeImage startImage;
    
    public SkinEditorScreen(@Nullable Screen parent, @Nullable Path sourceSkinPath) {
        super(Component.literal("2D - Editor"));
        this.parent = parent;
        this.sourceSkinPath = sourceSkinPath;
        this.history = new EditHistory();
    }

    SkinEditorScreen(@Nullable Screen parent, @Nullable Path sourceSkinPath, NativeImage startImage) {
        this(parent, sourceSkinPath);
        this.startImage = startImage;
    }
    
    @Override
    protected void init() {
        super.init();
        this.pencilTool = new PencilTool();
        this.eraserTool = new EraserTool();
        this.fillTool = new FillTool();
        this.autoToneTool = new AutoToneTool();
        this.currentTool = pencilTool;
        int outer = 10;
        // Worked example: at 854x480 the space is min(380, 327) = 327, giving 327 / 64 = 5 screen
        // pixels per texel and a 320-pixel canvas. At 400x300 the space is min(200, 100) = 100,
        // and 100 / 64 = 1 is raised to 3, so the canvas is 192 pixels wide.
        int canvasSize = Math.min(height - 100, width / 2 - 100);
        int pixelSize = Math.max(3, canvasSize / CANVAS_SIZE);
        int actualCanvasSize = pixelSize * CANVAS_SIZE;
        int canvasX = outer;
        int canvasY = 50;
        // The pixels are copied out before the old canvas is cleaned up, so unsaved edits survive
        // a resize, as do those the 3D editor handed over. The copy is closed once it has been
        // transferred.
        NativeImage preservedImage = startImage;
        // Cleared at once so the handed-over image is used by one init only.
        startImage = null;
        // On the first init the canvas is still null, so a start image is used. On later inits the
        // live canvas is copied instead.
        if (canvas != null && canvas.getImage() != null) {
            preservedImage = copyImage(canvas.getImage());
            canvas.cleanup();
        }
        if (colorPicker != null) {
            colorPicker.cleanup();
        }
        // The canvas reports painted texels to onPixelPaint, and the history's beginAction and
        // endAction are handed to it as callbacks.
        canvas = new PixelCanvas(canvasX, canvasY, actualCanvasSize, CANVAS_SIZE, 
            this::onPixelPaint, history::beginAction, history::endAction);
        if (preservedImage != null) {
            // Copying pixel by pixel also works for an image of a different size. The canvas is
            // marked dirty after the pixels are written.
            copyIntoCanvas(preservedImage, canvas.getImage());
            preservedImage.close();
            canvas.markDirty();
        } else if (sourceSkinPath != null) {
            canvas.loadFromFile(sourceSkinPath);
        }
        // The side panel starts two margins right of the canvas and stretches to one margin from
        // the window edge.
        int toolsX = canvasX + actualCanvasSize + outer * 2;
        int sidePanelWidth = width - toolsX - outer;
        // Layout: toolbar at top (50), color picker below
        int toolsY = 50;
        int toolButtonW = 60;
        int toolButtonH = 20;
        int toolButtonGap = 5;
        // The tool buttons are 60x20 with 5-pixel gaps in three columns. The second row holds
        // Undo, Redo and the auto-tone tool in the same columns.
        pencilButton = addRenderableWidget(Button.builder(Component.literal("Pencil"), b -> selectTool(pencilTool))
            .bounds(toolsX, toolsY, toolButtonW, toolButtonH).build());
        eraserButton = addRenderableWidget(Button.builder(Component.literal("Eraser"), b -> selectTool(eraserTool))
            .bounds(toolsX + toolButtonW + toolButtonGap, toolsY, toolButtonW, toolButtonH).build());
        fillButton = addRenderableWidget(Button.builder(Component.literal("Fill"), b -> selectTool(fillTool))
            .bounds(toolsX + (toolButtonW + toolButtonGap) * 2, toolsY, toolButtonW, toolButtonH).build());
        int undoRowY = toolsY + toolButtonH + toolButtonGap;
        undoButton = addRenderableWidget(Button.builder(Component.literal("Undo"), b -> undo())
            .bounds(toolsX, undoRowY, toolButtonW, toolButtonH).build());
        redoButton = addRenderableWidget(Button.builder(Component.literal("Redo"), b -> redo())
            .bounds(toolsX + toolButtonW + toolButtonGap, undoRowY, toolButtonW, toolButtonH).build());

        addRenderableWidget(Button.builder(Component.literal("A-Tone"), b -> selectTool(autoToneTool))
            .bounds(toolsX + (toolButtonW + toolButtonGap) * 2, undoRowY, toolButtonW, toolButtonH).build());

        // The picker starts two margins below the second button row. It is 10 pixels narrower than
        // the side panel and 180 pixels tall.
        int colorY = undoRowY + toolButtonH + outer * 2;
        colorPicker = new ColorPicker(toolsX, colorY, sidePanelWidth - outer, 180, this::onColorSelected);
        colorPicker.setSelectedColor(currentColor);

        int topButtonW = 50;
        int topButtonH = 20;
        int topButtonY = 10;
        int topButtonGap = 5;
        // The top-right buttons are placed from the right edge: Cancel at width - 60, Save at
        // width - 120, 3D at width - 175 and 2D at width - 230. Save is 60 wide, so it ends where
        // Cancel begins.
        addRenderableWidget(Button.builder(Component.literal("Import"), b -> SkinHeaderHelper.openSkinsFolder())
            .bounds(outer, topButtonY, topButtonW + 6, topButtonH).build());

        // Its click action is empty, as this screen is already the 2D editor.
        addRenderableWidget(Button.builder(Component.literal("2D"), b -> {
        })
            .bounds(width - topButtonW * 4 - topButtonGap * 4 - outer, topButtonY, topButtonW, topButtonH).build());

        Button threeDButton = addRenderableWidget(Button.builder(Component.literal("3D"), b -> {
            // The button is hidden and does nothing unless ENABLE_3D_EDITOR is set.
            if (SkinSelectScreen.ENABLE_3D_EDITOR) {
                switchTo3DEditor();
            }
        })
            .bounds(width - topButtonW * 3 - topButtonGap * 3 - outer, topButtonY, topButtonW, topButtonH).build());
        threeDButton.visible = SkinSelectScreen.ENABLE_3D_EDITOR;

        addRenderableWidget(Button.builder(Component.literal("Save"), b -> saveAndApply())
            .bounds(width - topButtonW * 2 - topButtonGap * 2 - outer, topButtonY, topButtonW + 10, topButtonH).build());

        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
            .bounds(width - topButtonW - outer, topButtonY, topButtonW + 10, topButtonH).build());
    }
    
    private void selectTool(EditorTool tool) {
        currentTool = tool;
    }

    /**
     * Shows Undo or Redo in the caption while one of those buttons has focus, and otherwise the
     * selected tool's name.
     */
    private String toolCaptionSuffix() {
        if (undoButton != null && undoButton.isFocused()) return "Undo";
        if (redoButton != null && redoButton.isFocused()) return "Redo";
        return currentTool.getName();
    }
    
    private void switchTo3DEditor() {
        // The 3D editor gets a copy of the unsaved canvas; the canvas and picker are released.
        NativeImage edited = copyImage(canvas.getImage());
        // Copying before cleanup means the handed-over image does not depend on whatever cleanup
        // releases.
        canvas.cleanup();
        colorPicker.cleanup();
        McCompat.setScreen(Minecraft.getInstance(), new Skin3DEditorScreen(parent, sourceSkinPath, edited));
    }

    /**
     * Returns a new image of the same format and size, which the caller owns and must close.
     */
    private NativeImage copyImage(NativeImage source) {
        NativeImage copy = new NativeImage(source.format(), source.getWidth(), source.getHeight(), false);
        copy.copyFrom(source);
        return copy;
    }

    /**
     * Copies only the overlapping region. A 64x32 source fills the top half of a 64x64 target and
     * leaves the rest unchanged, and a larger source is cropped.
     */
    private void copyIntoCanvas(NativeImage source, NativeImage target) {
        int minWidth = Math.min(source.getWidth(), target.getWidth());
        int minHeight = Math.min(source.getHeight(), target.getHeight());
        for (int y = 0; y < minHeight; y++) {
            for (int x = 0; x < minWidth; x++) {
                target.setPixel(x, y, source.getPixel(x, y));
            }
        }
    }
    
    private void onColorSelected(int color) {
        currentColor = color;
    }
    
    /**
     * Called by the canvas with texel coordinates. It does nothing until init has built a canvas
     * with an image. The tool receives the image, position, current colour and history together.
     */
    private void onPixelPaint(int x, int y) {
        if (canvas == null || currentTool == null) return;
        NativeImage image = canvas.getImage();
        if (image == null) return;
        
        currentTool.apply(image, x, y, currentColor, history);
        canvas.markDirty();
    }
    
    /**
     * Gives the history the canvas image to work on, then marks the canvas dirty.
     */
    private void undo() {
        if (history == null || canvas == null) return;
        history.undo(canvas.getImage());
        canvas.markDirty();
    }
    
    private void redo() {
        if (history == null || canvas == null) return;
        history.redo(canvas.getImage());
        canvas.markDirty();
    }
    
    private void saveAndApply() {
        if (canvas == null) return;
        NativeImage image = canvas.getImage();
        if (image == null) return;
        // The millisecond timestamp gives each save a new file name, so earlier saves in the skins
        // folder are not overwritten.
        String filename = "edited_" + System.currentTimeMillis() + ".png";
        Path skinsDir = Minecraft.getInstance().gameDirectory.toPath().resolve("skins");
        Path outputPath = skinsDir.resolve(filename);
        
        // Only a successful save applies the skin and closes the screen. On failure the screen
        // stays open with the edits intact.
        if (SkinExporter.saveToFile(image, outputPath)) {
            ZenteLorMod.LOGGER.info("Saved edited skin to {}", outputPath);
            SkinManager.applySkinFromFile(outputPath);
            onClose();
        } else {
            ZenteLorMod.LOGGER.error("Failed to save edited skin");
        }
    }
    
    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        gui.fill(0, 0, width, height, 0xFF1A1A2E);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        // Draws the background, header, canvas frame, canvas, picker and caption in that order.
        // All renderable children come last, so the buttons appear on top.
        gui.fill(0, 0, width, height, 0xFF1A1A2E);

        SkinHeaderHelper.drawHeader(gui, this.font, this.width, this.getTitle());
        
        // Falls back to half the width when there is no canvas, so the caption still has a
        // position.
        int toolsX = canvas != null ? (canvas.getX() + canvas.getDisplaySize() + 20) : width / 2;
        if (canvas != null) {
            // Draws an 8-pixel frame in a lighter shade behind the canvas.
            int pad = 8;
            gui.fill(
                    canvas.getX() - pad,
                    canvas.getY() - pad,
                    canvas.getX() + canvas.getDisplaySize() + pad,
                    canvas.getY() + canvas.getDisplaySize() + pad,
                    0xFF252542
            );
            canvas.extractRenderState(gui, mouseX, mouseY, partialTick);
        }

        if (colorPicker != null) {
            colorPicker.extractRenderState(gui, mouseX, mouseY, partialTick);
        }
        String toolName = "Tool: " + toolCaptionSuffix();
        // The caption sits at y 38, just above the tool row at y 50.
        gui.text(this.font, toolName, toolsX, 38, 0xFFE94560);

        for (var child : children()) {
            if (child instanceof Renderable r) {
                r.extractRenderState(gui, mouseX, mouseY, partialTick);
            }
        }
    }
    
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean handled) {
        // The picker is asked first, and a click it consumes goes no further.
        if (colorPicker != null && colorPicker.mouseClicked(event.x(), event.y(), event.buttonInfo().button())) {
            return true;
        }
        // With the eyedropper armed, a left click on a canvas texel takes that colour instead of
        // painting. A click off the canvas samples null and falls through to normal handling.
        if (colorPicker != null && colorPicker.isEyedropperArmed() && event.buttonInfo().button() == 0 && canvas != null) {
            Integer sampled = canvas.sampleArgbAtScreen(event.x(), event.y());
            if (sampled != null) {
                colorPicker.applyPickedColor(sampled);
                return true;
            }
        }
        if (canvas != null && canvas.mouseClicked(event.x(), event.y(), event.buttonInfo().button())) {
            return true;
        }
        return super.mouseClicked(event, handled);
    }
    
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (colorPicker != null && colorPicker.mouseDragged(event.x(), event.y(), event.buttonInfo().button(), dragX, dragY)) {
            return true;
        }
        if (canvas != null && canvas.mouseDragged(event.x(), event.y(), event.buttonInfo().button(), dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }
    
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The release goes to both picker and canvas regardless of where the pointer is, so each
        // sees the end of a drag that began on it.
        if (colorPicker != null) {
            colorPicker.mouseReleased(event.x(), event.y(), event.buttonInfo().button());
        }
        if (canvas != null) {
            canvas.mouseReleased(event.x(), event.y(), event.buttonInfo().button());
        }
        return super.mouseReleased(event);
    }
    
    @Override
    public boolean keyPressed(KeyEvent event) {
        // The picker sees keys first, so keys it consumes do not trigger the shortcuts below.
        if (colorPicker != null && colorPicker.keyPressed(event)) {
            return true;
        }
        // Ctrl+Z undoes and Ctrl+Y redoes. The bit test still matches when other modifiers are
        // held at the same time.
        if (event.key() == GLFW.GLFW_KEY_Z && (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0) {
            undo();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_Y && (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0) {
            redo();
            return true;
        }
        return super.keyPressed(event);
    }
    
    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }
    
    @Override
    public void onClose() {
        // Escape, Cancel and Save go through here, back to the parent screen.
        if (canvas != null) {
            // The canvas and picker are released before control returns to the parent screen.
            canvas.cleanup();
        }
        if (colorPicker != null) {
            colorPicker.cleanup();
        }
        McCompat.setScreen(Minecraft.getInstance(), parent);
    }
}
