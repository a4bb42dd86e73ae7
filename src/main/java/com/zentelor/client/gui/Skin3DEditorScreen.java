/*
 * Runs a full-screen skin editor in which tools paint onto one 64x64 skin image while a 3D model
 * widget previews it. The image comes from a constructor argument, a skin file on disk, a bundled
 * template or a blank transparent canvas, tried in that order. Clicks on the model arrive as
 * texture coordinates in onModelClicked, which runs the current tool against the shared image and
 * EditHistory and then has the widget re-upload its texture; undo and redo follow the same
 * image-then-upload order. Per-part visibility, color and model choice live in fields, so each
 * call to init can rebuild the widgets and restore them. Save, Cancel and the 2D switch release
 * the widget, picker and icon textures before leaving.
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
import com.zentelor.client.gui.widget.PlayerModelWidget;
import com.zentelor.client.skin.SkinExporter;
import com.zentelor.client.skin.SkinManager;
import com.zentelor.client.skin.SkinUVMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * 3D skin editor screen with real-time preview
 */
public class Skin3DEditorScreen extends Screen {

	/**
	 * Clamp range for the square preview's side computed in init; the size is forced into 200..520
	 * even when a small window leaves less room, e.g. a 500-wide window gives min(h-120, 170),
	 * which is raised to 200.
	 */
	private static final int MODEL_SIZE_MIN = 200;
	private static final int MODEL_SIZE_MAX = 520;
	/** Vertical gap under the header row before the "Base Visibility" label. */
	private static final int VISIBILITY_LABEL_MARGIN_TOP = 8;
	/** Vertical space between the "Base Visibility" / "Overlay Visibility" label and the first row of toggle buttons. */
	private static final int VISIBILITY_LABEL_TO_BUTTONS_GAP = 4;

	/**
	 * Background colors cycled by left-clicking the preview's toggle icon; editorPreviewBgIndex
	 * picks the entry and wraps modulo the array length, so entries can be added or removed as
	 * long as the starting index stays below the length.
	 */
	private static final int[] EDITOR_PREVIEW_BG_COLORS = {
			0xFFE9F9FD,
			0xFFF5F6F8,
			0xFF1A1A2E,
			0xFFFFFFFF,
			0xFF808080,
			0xFF000000,
			0xFFE8F5E9,
			0xFFF3E5F5};
	/**
	 * Key under which the icon's DynamicTexture is registered with the texture manager; blit draws
	 * by this key and release removes it, so all three must use the same one.
	 */
	private static final Identifier PREVIEW_BG_TOGGLE_ID = Identifier.fromNamespaceAndPath("zentelor", "3d_editor_preview_bg_toggle");
	/**
	 * The icon is a 16-pixel square inset from the preview's top-right corner; extractRenderState
	 * and isOverPreviewBackgroundToggle compute its position separately and must stay in step.
	 */
	private static final int PREVIEW_BG_TOGGLE_SIZE = 16;
	private static final int PREVIEW_BG_TOGGLE_MARGIN = 4;

	/**
	 * Shown again by onClose and passed on to the 2D editor; null is handed straight to setScreen.
	 */
	@Nullable private final Screen parent;
	/**
	 * Read by loadSkinImage when no image was given, and forwarded to the 2D editor; a null or
	 * non-existent path falls back to the bundled template.
	 */
	@Nullable private final Path sourceSkinPath;
	
	/**
	 * The one editable image shared by the model widget and every tool; onClose closes it, while
	 * switchTo2DEditor hands it over open.
	 */
	private NativeImage skinImage;
	private PlayerModelWidget modelWidget;
	private ColorPicker colorPicker;
	
	/**
	 * Created once in the constructor rather than in init, so undo steps survive a re-init of the
	 * screen.
	 */
	private EditHistory history;
	/**
	 * Used by onModelClicked; init recreates all four tool objects and resets this to the pencil,
	 * so a re-init drops an earlier tool choice.
	 */
	private EditorTool currentTool;
	private EditorTool pencilTool;
	private EditorTool eraserTool;
	private EditorTool fillTool;
	private EditorTool autoToneTool;
	
	/**
	 * Kept here rather than read back from the picker so init can seed each newly built picker
	 * with it.
	 */
	private int currentColor = 0xFFFF0000; // Default: opaque red
	/**
	 * Handed to each new model widget in init; selectBodyPart updates this field and the live
	 * widget together.
	 */
	private SkinUVMapper.BodyPart selectedBodyPart = SkinUVMapper.BodyPart.HEAD;
	
	// Part visibility toggles
	private boolean showBaseHead = true;
	/**
	 * These twelve flags outlive the buttons and the widget: init rebuilds both, and
	 * applyPartVisibilityToModel and toggleLabel read the flags back so visibility and labels
	 * carry over.
	 */
	private boolean showBaseBody = true;
	private boolean showBaseRightArm = true;
	private boolean showBaseLeftArm = true;
	private boolean showBaseRightLeg = true;
	private boolean showBaseLeftLeg = true;
	private boolean showOverlayHead = true;
	private boolean showOverlayBody = true;
	private boolean showOverlayRightArm = true;
	private boolean showOverlayLeftArm = true;
	private boolean showOverlayRightLeg = true;
	private boolean showOverlayLeftLeg = true;
	private boolean useSlimModel = false; // Steve by default
	/**
	 * useSlimModel only picks the preview model's shape and is flipped by the Steve/Alex button;
	 * skinIsSlim records the layout detected in the image and no button changes it, so the two can
	 * differ.
	 */
	private boolean skinIsSlim = false; // Track if skin is Alex format (for UV mapping)
	
	// UI Buttons
	private Button pencilButton, eraserButton, fillButton;
	private Button undoButton, redoButton;
	private Button headButton, bodyButton;
	private Button rightArmButton, leftArmButton;
	private Button rightLegButton, leftLegButton;
	private Button baseHeadToggle;
	private Button baseBodyToggle;
	private Button baseLeftArmToggle;
	private Button baseRightArmToggle;
	private Button baseLeftLegToggle;
	private Button baseRightLegToggle;
	private Button overlayHeadToggle;
	private Button overlayBodyToggle;
	private Button overlayLeftArmToggle;
	private Button overlayRightArmToggle;
	private Button overlayLeftLegToggle;
	private Button overlayRightLegToggle;
	
	private boolean showGrid;
	/**
	 * Positions stored by init for extractRenderState; they stay 0 until init runs, and the
	 * renderer treats 0 as unset and uses estimates.
	 */
	private int editorRightPanelX;
	private int editorVisibilityLabelY;
	private int editorOverlayColumnX;
	/** Screen X for the "ZenteLor" label above the 3D preview. */
	private int previewBrandCenterX;
	private int previewBrandY;
	/**
	 * Index into EDITOR_PREVIEW_BG_COLORS; not reset by init, so each new widget gets the color
	 * last chosen.
	 */
	private int editorPreviewBgIndex = 2;
	/**
	 * Icon texture loaded on first render; the attempted flag stops repeated loads when the
	 * resource is missing or unreadable, and releasing clears both.
	 */
	@Nullable private DynamicTexture previewBgToggleTexture;
	private boolean previewBgToggleLoadAttempted;

	/**
	 * Leaves skinImage null, so init loads it from sourceSkinPath or a fallback.
	 */
	public Skin3DEditorScreen(@Nullable Screen parent, @Nullable Path sourceSkinPath) {
		super(Component.literal("3D - Editor"));
		this.parent = parent;
		this.sourceSkinPath = sourceSkinPath;
		this.history = new EditHistory();
		this.showGrid = false; // Hide grid for now
	}

	/** Opens on an image still being edited, such as the 2D editor's canvas; the screen takes it over. */
	Skin3DEditorScreen(@Nullable Screen parent, @Nullable Path sourceSkinPath, NativeImage skinImage) {
		// Detection must happen here because init only loads, and so detects, when skinImage is
		// still null.
		this(parent, sourceSkinPath);
		this.skinImage = skinImage;
		this.skinIsSlim = SkinManager.detectSkinModelFromImage(skinImage) == PlayerModelType.SLIM;
		this.useSlimModel = skinIsSlim;
	}

	@Override
	protected void init() {
		super.init();
		
		// Initialize tools
		this.pencilTool = new PencilTool();
		this.eraserTool = new EraserTool();
		this.fillTool = new FillTool();
		this.autoToneTool = new AutoToneTool();
		this.currentTool = pencilTool;
		
		// Load skin image
		if (skinImage == null) {
			loadSkinImage();
		}
		
		// Clean up old color picker textures
		if (colorPicker != null) {
			colorPicker.cleanup();
		}
		
		int padding = 10;
		
		// Layout: 3D model on left, controls on right
		int modelSize = Math.min(height - 120, width / 2 - 80);
		modelSize = Math.max(MODEL_SIZE_MIN, Math.min(modelSize, MODEL_SIZE_MAX));
		int modelX = padding;
		int modelY = 50;
		
		// Create 3D model widget; a re-init first releases the previous one's texture.
		if (modelWidget != null) {
			modelWidget.cleanup();
		}
		// The callbacks tie the widget to this screen: texture-space clicks go to onModelClicked,
		// and the begin and end hooks open and close history actions.
		modelWidget = new PlayerModelWidget(modelX, modelY, modelSize, skinImage,
		this::onModelClicked, this::beginHistoryAction, this::endHistoryAction);
		// The widget reads skinImage itself, and its texture copies it on every upload. Tool edits
		// on skinImage show in the preview once updateTexture is called.
		modelWidget.setSelectedBodyPart(selectedBodyPart);
		// Whole layers are switched on here; per-part visibility then comes from the saved flags.
		modelWidget.setShowBaseLayer(true);
		modelWidget.setShowOverlayLayer(true);
		modelWidget.setShowGrid(showGrid);
		modelWidget.setSkinIsSlim(skinIsSlim);
		modelWidget.setUseSlimModel(useSlimModel);
		applyPartVisibilityToModel();

		modelWidget.setPreviewBackgroundColor(EDITOR_PREVIEW_BG_COLORS[editorPreviewBgIndex]);

		// The brand label is centered over the preview, 6 pixels below its top edge.
		previewBrandCenterX = modelX + modelSize / 2;
		previewBrandY = modelY + 6;
		
		// Right panel controls
		int rightPanelX = modelX + modelSize + padding * 2;
		int rightPanelWidth = width - rightPanelX - padding;
		
		// Header controls
		int headerY = 10;
		int buttonWidth = 50;
		int buttonSpacing = 5;

		int openButtonWidth = 56;
		// Opens the skins folder through SkinHeaderHelper; nothing is read into this editor by it.
		addRenderableWidget(Button.builder(Component.literal("Import"), b -> SkinHeaderHelper.openSkinsFolder())
				.bounds(padding, headerY, openButtonWidth, 20)
				.build());

		// Header buttons are placed from the right edge: 2D at width-230, 3D at width-175, Save at
		// width-120 and Cancel at width-60, the last two 60 wide.
		int modeButtonsX = width - (buttonWidth * 4) - (buttonSpacing * 4) - padding; // shift toward right edge
		// Mode toggle buttons
		addRenderableWidget(Button.builder(Component.literal("2D"), b -> switchTo2DEditor())
				.bounds(modeButtonsX, headerY, buttonWidth, 20)
				.build());
		// Its action is empty, so pressing it leaves the screen as it is.
		addRenderableWidget(Button.builder(Component.literal("3D"), b -> {})
				.bounds(width - (buttonWidth * 3) - (buttonSpacing * 3) - padding, headerY, buttonWidth, 20)
				.build());

		// Save and Cancel stay at right edge
		addRenderableWidget(Button.builder(Component.literal("Save"), b -> saveAndApply())
				.bounds(width - (buttonWidth * 2) - (buttonSpacing * 2) - padding, headerY, buttonWidth + 10, 20)
				.build());
		addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
				.bounds(width - buttonWidth - padding, headerY, buttonWidth + 10, 20)
				.build());
		
		// Drawing tools
		int toolY = 50;
		int toolButtonWidth = 60;
		int toolButtonHeight = 20;
		int toolSpacing = 5;
		
		pencilButton = addRenderableWidget(Button.builder(Component.literal("Pencil"), b -> selectTool(pencilTool))
		.bounds(rightPanelX, toolY, toolButtonWidth, toolButtonHeight)
		.build());
		
		eraserButton = addRenderableWidget(Button.builder(Component.literal("Eraser"), b -> selectTool(eraserTool))
		.bounds(rightPanelX + toolButtonWidth + toolSpacing, toolY, toolButtonWidth, toolButtonHeight)
		.build());
		
		fillButton = addRenderableWidget(Button.builder(Component.literal("Fill"), b -> selectTool(fillTool))
		.bounds(rightPanelX + (toolButtonWidth + toolSpacing) * 2, toolY, toolButtonWidth, toolButtonHeight)
		.build());
		
		int undoY = toolY + toolButtonHeight + toolSpacing;
		undoButton = addRenderableWidget(Button.builder(Component.literal("Undo"), b -> undo())
		.bounds(rightPanelX, undoY, toolButtonWidth, toolButtonHeight)
		.build());
		
		redoButton = addRenderableWidget(Button.builder(Component.literal("Redo"), b -> redo())
		.bounds(rightPanelX + toolButtonWidth + toolSpacing, undoY, toolButtonWidth, toolButtonHeight)
		.build());
		
		// Auto-tone tool
		addRenderableWidget(Button.builder(Component.literal("A-Tone"), b -> selectTool(autoToneTool))
		.bounds(rightPanelX + (toolButtonWidth + toolSpacing) * 2, undoY, toolButtonWidth, toolButtonHeight)
		.build());

		// Separation:
		// Row pair 1: Base visibility (left column), Overlay visibility (right column)
		int buttonToggleWidth = 62;
		int visibilityLabelY = undoY + toolButtonHeight + VISIBILITY_LABEL_MARGIN_TOP;
		int visibilityFirstRowY = visibilityLabelY + font.lineHeight + VISIBILITY_LABEL_TO_BUTTONS_GAP;
		int sectionY = visibilityFirstRowY;
		int rowY = sectionY;
		int overlayColumnX = rightPanelX + (buttonToggleWidth * 2) + (toolSpacing * 3);
		// Stored so extractRenderState can draw the two section labels at the same places.
		editorRightPanelX = rightPanelX;
		editorVisibilityLabelY = visibilityLabelY;
		editorOverlayColumnX = overlayColumnX;
		// Each toggle flips its field, rewrites its own label through toggleLabel and forwards the
		// new state for its part; base toggles use the plain body parts and overlay toggles the
		// *_OVERLAY parts.
		baseHeadToggle = addRenderableWidget(Button.builder(Component.literal(toggleLabel("Head", showBaseHead)), b -> {
					showBaseHead = !showBaseHead;
					b.setMessage(Component.literal(toggleLabel("Head", showBaseHead)));
			if (modelWidget != null) modelWidget.setBasePartVisible(SkinUVMapper.BodyPart.HEAD, showBaseHead);
		}).bounds(rightPanelX, sectionY, buttonToggleWidth, toolButtonHeight).build());
		baseBodyToggle = addRenderableWidget(Button.builder(Component.literal(toggleLabel("Body", showBaseBody)), b -> {
					showBaseBody = !showBaseBody;
					b.setMessage(Component.literal(toggleLabel("Body", showBaseBody)));
			if (modelWidget != null) modelWidget.setBasePartVisible(SkinUVMapper.BodyPart.BODY, showBaseBody);
		}).bounds(rightPanelX + buttonToggleWidth + toolSpacing, sectionY, buttonToggleWidth, toolButtonHeight).build());
		// Rows step by 25 pixels: a 20-pixel button plus 5 of spacing.
		sectionY += toolButtonHeight + toolSpacing;
		rowY = sectionY;
		baseLeftArmToggle = addRenderableWidget(Button.builder(Component.literal(toggleLabel("L Arm", showBaseLeftArm)), b -> {
					showBaseLeftArm = !showBaseLeftArm;
					b.setMessage(Component.literal(toggleLabel("L Arm", showBaseLeftArm)));
			if (modelWidget != null) modelWidget.setBasePartVisible(SkinUVMapper.BodyPart.LEFT_ARM, showBaseLeftArm);
		}).bounds(rightPanelX, rowY, buttonToggleWidth, toolButtonHeight).build());
		baseRightArmToggle = addRenderableWidget(Button.builder(Component.literal(toggleLabel("R Arm", showBaseRightArm)), b -> {
					showBaseRightArm = !showBaseRightArm;
					b.setMessage(Component.literal(toggleLabel("R Arm", showBaseRightArm)));
			if (modelWidget != null) modelWidget.setBasePartVisible(SkinUVMapper.BodyPart.RIGHT_ARM, showBaseRightArm);
		}).bounds(rightPanelX + buttonToggleWidth + toolSpacing, rowY, buttonToggleWidth, toolButtonHeight).build());
		rowY += toolButtonHeight + toolSpacing;
		baseLeftLegToggle = addRenderableWidget(Button.builder(Component.literal(toggleLabel("L Leg", showBaseLeftLeg)), b -> {
					showBaseLeftLeg = !showBaseLeftLeg;
					b.setMessage(Component.literal(toggleLabel("L Leg", showBaseLeftLeg)));
			if (modelWidget != null) modelWidget.setBasePartVisible(SkinUVMapper.BodyPart.LEFT_LEG, showBaseLeftLeg);
		}).bounds(rightPanelX, rowY, buttonToggleWidth, toolButtonHeight).build());
		baseRightLegToggle = addRenderableWidget(Button.builder(Component.literal(toggleLabel("R Leg", showBaseRightLeg)), b -> {
					showBaseRightLeg = !showBaseRightLeg;
					b.setMessage(Component.literal(toggleLabel("R Leg", showBaseRightLeg)));
			if (modelWidget != null) modelWidget.setBasePartVisible(SkinUVMapper.BodyPart.RIGHT_LEG, showBaseRightLeg);
		}).bounds(rightPanelX + buttonToggleWidth + toolSpacing, rowY, buttonToggleWidth, toolButtonHeight).build());

		// Overlay (second) layer toggles: same rows as the base toggles, column to the right
		rowY = visibilityFirstRowY;
		overlayHeadToggle = addRenderableWidget(Button.builder(Component.literal(toggleLabel("Head", showOverlayHead)), b -> {
					showOverlayHead = !showOverlayHead;
					b.setMessage(Component.literal(toggleLabel("Head", showOverlayHead)));
			if (modelWidget != null) modelWidget.setOverlayPartVisible(SkinUVMapper.BodyPart.HEAD_OVERLAY, showOverlayHead);
		}).bounds(overlayColumnX, rowY, buttonToggleWidth, toolButtonHeight).build());
		overlayBodyToggle = addRenderableWidget(Button.builder(Component.literal(toggleLabel("Body", showOverlayBody)), b -> {
					showOverlayBody = !showOverlayBody;
					b.setMessage(Component.literal(toggleLabel("Body", showOverlayBody)));
			if (modelWidget != null) modelWidget.setOverlayPartVisible(SkinUVMapper.BodyPart.BODY_OVERLAY, showOverlayBody);
		}).bounds(overlayColumnX + buttonToggleWidth + toolSpacing, rowY, buttonToggleWidth, toolButtonHeight).build());
		rowY += toolButtonHeight + toolSpacing;
		overlayLeftArmToggle = addRenderableWidget(Button.builder(Component.literal(toggleLabel("L Arm", showOverlayLeftArm)), b -> {
					showOverlayLeftArm = !showOverlayLeftArm;
					b.setMessage(Component.literal(toggleLabel("L Arm", showOverlayLeftArm)));
			if (modelWidget != null) modelWidget.setOverlayPartVisible(SkinUVMapper.BodyPart.LEFT_ARM_OVERLAY, showOverlayLeftArm);
		}).bounds(overlayColumnX, rowY, buttonToggleWidth, toolButtonHeight).build());
		overlayRightArmToggle = addRenderableWidget(Button.builder(Component.literal(toggleLabel("R Arm", showOverlayRightArm)), b -> {
					showOverlayRightArm = !showOverlayRightArm;
					b.setMessage(Component.literal(toggleLabel("R Arm", showOverlayRightArm)));
			if (modelWidget != null) modelWidget.setOverlayPartVisible(SkinUVMapper.BodyPart.RIGHT_ARM_OVERLAY, showOverlayRightArm);
		}).bounds(overlayColumnX + buttonToggleWidth + toolSpacing, rowY, buttonToggleWidth, toolButtonHeight).build());
		rowY += toolButtonHeight + toolSpacing;
		overlayLeftLegToggle = addRenderableWidget(Button.builder(Component.literal(toggleLabel("L Leg", showOverlayLeftLeg)), b -> {
					showOverlayLeftLeg = !showOverlayLeftLeg;
					b.setMessage(Component.literal(toggleLabel("L Leg", showOverlayLeftLeg)));
			if (modelWidget != null) modelWidget.setOverlayPartVisible(SkinUVMapper.BodyPart.LEFT_LEG_OVERLAY, showOverlayLeftLeg);
		}).bounds(overlayColumnX, rowY, buttonToggleWidth, toolButtonHeight).build());
		overlayRightLegToggle = addRenderableWidget(Button.builder(Component.literal(toggleLabel("R Leg", showOverlayRightLeg)), b -> {
					showOverlayRightLeg = !showOverlayRightLeg;
					b.setMessage(Component.literal(toggleLabel("R Leg", showOverlayRightLeg)));
			if (modelWidget != null) modelWidget.setOverlayPartVisible(SkinUVMapper.BodyPart.RIGHT_LEG_OVERLAY, showOverlayRightLeg);
		}).bounds(overlayColumnX + buttonToggleWidth + toolSpacing, rowY, buttonToggleWidth, toolButtonHeight).build());

		// Sits 38 pixels below the last toggle row; its label is built from useSlimModel so a
		// re-init shows the current choice, and it changes only the preview model, never
		// skinIsSlim.
		int modelToggleY = rowY + toolButtonHeight + padding + 8;
		addRenderableWidget(Button.builder(Component.literal(useSlimModel ? "Alex" : "Steve"), b -> {
			useSlimModel = !useSlimModel;
			b.setMessage(Component.literal(useSlimModel ? "Alex" : "Steve"));
			if (modelWidget != null) {
				modelWidget.setUseSlimModel(useSlimModel);
			}
		}).bounds(rightPanelX, modelToggleY, 60, toolButtonHeight).build());

		// Color picker
		int colorPickerY = modelToggleY + toolButtonHeight + padding * 2;
		int colorPickerHeight = Math.min(220, height - colorPickerY - padding);
		colorPicker = new ColorPicker(rightPanelX, colorPickerY, rightPanelWidth - padding, colorPickerHeight,
		this::onColorSelected);
		// Seeds the new picker with the color kept across re-inits.
		colorPicker.setSelectedColor(currentColor);
	}
	
	/**
	 * Fills skinImage from sourceSkinPath when that file exists, otherwise from the bundled
	 * template, and from a blank canvas if the template fails too; a read error on the file goes
	 * down the same fallback chain.
	 */
	private void loadSkinImage() {
		if (sourceSkinPath != null && Files.exists(sourceSkinPath)) {
			try (InputStream in = Files.newInputStream(sourceSkinPath)) {
				NativeImage original = NativeImage.read(in);
				
				// Convert 64x32 to 64x64 if needed
				if (original.getHeight() == 32) {
					ZenteLorMod.LOGGER.info("Converting classic 64x32 skin to modern 64x64 format.");
					skinImage = new NativeImage(NativeImage.Format.RGBA, 64, 64, false);
					
					// Copy top half
					for (int y = 0; y < 32; ++y) {
						for (int x = 0; x < 64; ++x) {
							skinImage.setPixel(x, y, original.getPixel(x, y));
						}
					}
					
					// Initialize bottom half to transparent
					for (int y = 32; y < 64; ++y) {
						for (int x = 0; x < 64; ++x) {
							skinImage.setPixel(x, y, 0);
						}
					}
					
					original.close();
				} else {
					skinImage = original;
				}
				
				// Detect if skin is slim (Alex) format - sets both skin and default model type
				skinIsSlim = SkinManager.detectSkinModelFromImage(skinImage) == PlayerModelType.SLIM;
				useSlimModel = skinIsSlim; // Initialize UI button to match detected skin type
				ZenteLorMod.LOGGER.info("Loaded skin for 3D editor from {} (skin: {}, model: {})", 
					sourceSkinPath, skinIsSlim ? "Alex" : "Steve", useSlimModel ? "Alex" : "Steve");
			} catch (IOException e) {
				ZenteLorMod.LOGGER.error("Failed to load skin for 3D editor", e);
				if (!loadBundledBaseTemplate()) {
					createBlankSkin();
				}
			}
		} else {
			if (!loadBundledBaseTemplate()) {
				createBlankSkin();
			}
		}
	}

	/**
	 * Same conversion and detection as loadSkinImage, applied to a classpath resource; returns
	 * false when it is absent or unreadable so the caller can create a blank skin instead.
	 */
	private boolean loadBundledBaseTemplate() {
		try (InputStream in = Skin3DEditorScreen.class.getResourceAsStream("/assets/zentelor/base.png")) {
			if (in == null) {
				ZenteLorMod.LOGGER.warn("Bundled base template not found at /assets/zentelor/base.png");
				return false;
			}
			NativeImage original = NativeImage.read(in);
			if (original.getHeight() == 32) {
				skinImage = new NativeImage(NativeImage.Format.RGBA, 64, 64, false);
				for (int y = 0; y < 32; ++y) {
					for (int x = 0; x < 64; ++x) {
						skinImage.setPixel(x, y, original.getPixel(x, y));
					}
				}
				for (int y = 32; y < 64; ++y) {
					for (int x = 0; x < 64; ++x) {
						skinImage.setPixel(x, y, 0);
					}
				}
				original.close();
			} else {
				skinImage = original;
			}
			skinIsSlim = SkinManager.detectSkinModelFromImage(skinImage) == PlayerModelType.SLIM;
			useSlimModel = skinIsSlim;
			ZenteLorMod.LOGGER.info("Loaded bundled base template for new skin.");
			return true;
		} catch (IOException e) {
			ZenteLorMod.LOGGER.error("Failed to load bundled base template.", e);
			return false;
		}
	}
	
	/**
	 * Fully transparent 64x64 canvas; skinIsSlim and useSlimModel are left as they were, which is
	 * false on a fresh screen.
	 */
	private void createBlankSkin() {
		skinImage = new NativeImage(NativeImage.Format.RGBA, 64, 64, true);
		for (int y = 0; y < 64; ++y) {
			for (int x = 0; x < 64; ++x) {
				skinImage.setPixel(x, y, 0x00000000);
			}
		}
	}
	
	private void selectTool(EditorTool tool) {
		this.currentTool = tool;
	}

	/**
	 * While the undo or redo button holds focus the caption names that button instead of the
	 * current tool.
	 */
	private String toolCaptionSuffix() {
		if (undoButton != null && undoButton.isFocused()) {
			return "Undo";
		}
		if (redoButton != null && redoButton.isFocused()) {
			return "Redo";
		}
		return currentTool.getName();
	}
	
	/**
	 * Keeps the field and the live widget in step, so the next init hands the widget the same
	 * part.
	 */
	private void selectBodyPart(SkinUVMapper.BodyPart part) {
		this.selectedBodyPart = part;
		if (modelWidget != null) {
			modelWidget.setSelectedBodyPart(part);
		}
	}

	/**
	 * Unlike onClose, skinImage stays open and the parent is passed to the 2D editor instead of
	 * being shown.
	 */
	private void switchTo2DEditor() {
		// The unsaved image goes to the 2D editor, which takes it over; the textures are released.
		releasePreviewBackgroundToggleTexture();
		modelWidget.cleanup();
		colorPicker.cleanup();
		McCompat.setScreen(Minecraft.getInstance(), new SkinEditorScreen(parent, sourceSkinPath, skinImage));
	}
	
	private void onColorSelected(int color) {
		this.currentColor = color;
	}

	/**
	 * E.g. toggleLabel("Head", true) gives "☑ Head" and toggleLabel("Head", false) gives "☐ Head".
	 */
	private String toggleLabel(String name, boolean enabled) {
		return (enabled ? "☑ " : "☐ ") + name;
	}

	/**
	 * Pushes all twelve saved flags into the freshly built widget; init calls it after creating
	 * each widget.
	 */
	private void applyPartVisibilityToModel() {
		if (modelWidget == null) {
			return;
		}
		modelWidget.setBasePartVisible(SkinUVMapper.BodyPart.HEAD, showBaseHead);
		modelWidget.setBasePartVisible(SkinUVMapper.BodyPart.BODY, showBaseBody);
		modelWidget.setBasePartVisible(SkinUVMapper.BodyPart.RIGHT_ARM, showBaseRightArm);
		modelWidget.setBasePartVisible(SkinUVMapper.BodyPart.LEFT_ARM, showBaseLeftArm);
		modelWidget.setBasePartVisible(SkinUVMapper.BodyPart.RIGHT_LEG, showBaseRightLeg);
		modelWidget.setBasePartVisible(SkinUVMapper.BodyPart.LEFT_LEG, showBaseLeftLeg);
		modelWidget.setOverlayPartVisible(SkinUVMapper.BodyPart.HEAD_OVERLAY, showOverlayHead);
		modelWidget.setOverlayPartVisible(SkinUVMapper.BodyPart.BODY_OVERLAY, showOverlayBody);
		modelWidget.setOverlayPartVisible(SkinUVMapper.BodyPart.RIGHT_ARM_OVERLAY, showOverlayRightArm);
		modelWidget.setOverlayPartVisible(SkinUVMapper.BodyPart.LEFT_ARM_OVERLAY, showOverlayLeftArm);
		modelWidget.setOverlayPartVisible(SkinUVMapper.BodyPart.RIGHT_LEG_OVERLAY, showOverlayRightLeg);
		modelWidget.setOverlayPartVisible(SkinUVMapper.BodyPart.LEFT_LEG_OVERLAY, showOverlayLeftLeg);
	}
	
	/**
	 * Rejects coordinates outside 0..63 on either axis before any tool touches the image, e.g.
	 * (64, 10) is dropped; after a tool runs, the widget re-uploads so the preview shows the new
	 * pixels.
	 */
	private void onModelClicked(int textureX, int textureY) {
		if (skinImage == null || currentTool == null) return;
		if (textureX < 0 || textureX >= 64 || textureY < 0 || textureY >= 64) return;

		currentTool.apply(skinImage, textureX, textureY, currentColor, history);
		if (modelWidget != null) {
			modelWidget.updateTexture();
		}
	}
	
	/**
	 * History restores pixels in skinImage itself, so the preview must be re-uploaded afterwards;
	 * does nothing when no image is loaded.
	 */
	private void undo() {
		if (history == null || skinImage == null) return;
		history.undo(skinImage);
		if (modelWidget != null) {
			modelWidget.updateTexture();
		}
	}

	/**
	 * Begin a history action (call on mouse down)
	 */
	public void beginHistoryAction() {
		if (history != null) {
			history.beginAction();
		}
	}

	/**
	 * End a history action (call on mouse up)
	 */
	public void endHistoryAction() {
		if (history != null) {
			history.endAction();
		}
	}
	
	/**
	 * Mirror of undo: history rewrites skinImage, then the texture is refreshed.
	 */
	private void redo() {
		if (history == null || skinImage == null) return;
		history.redo(skinImage);
		if (modelWidget != null) {
			modelWidget.updateTexture();
		}
	}

	/**
	 * Called on every frame from extractRenderState; after the first attempt, whether or not it
	 * succeeds, it returns at once until releasing resets the flag.
	 */
	private void ensurePreviewBackgroundToggleTexture() {
		if (previewBgToggleTexture != null || previewBgToggleLoadAttempted) return;
		previewBgToggleLoadAttempted = true;
		try (InputStream in = Skin3DEditorScreen.class.getResourceAsStream("/assets/zentelor/textures/gui/preview_bg_toggle.png")) {
			if (in == null) {
				ZenteLorMod.LOGGER.warn("Missing /assets/zentelor/textures/gui/preview_bg_toggle.png");
				return;
			}
			NativeImage image = NativeImage.read(in);
			String name = "zentelor_3d_preview_bg_toggle";
			previewBgToggleTexture = new DynamicTexture(() -> name, image);
			// Uploaded before registering, so the texture already has its pixels when blit first
			// draws it by PREVIEW_BG_TOGGLE_ID.
			previewBgToggleTexture.upload();
			Minecraft.getInstance().getTextureManager().register(PREVIEW_BG_TOGGLE_ID, previewBgToggleTexture);
		} catch (IOException e) {
			ZenteLorMod.LOGGER.error("Failed to load 3D preview background toggle icon", e);
		}
	}

	/**
	 * Unregisters before closing and clears the attempt flag, so the next render of this screen
	 * loads the icon again.
	 */
	private void releasePreviewBackgroundToggleTexture() {
		if (previewBgToggleTexture == null) return;
		Minecraft.getInstance().getTextureManager().release(PREVIEW_BG_TOGGLE_ID);
		previewBgToggleTexture.close();
		previewBgToggleTexture = null;
		previewBgToggleLoadAttempted = false;
	}

	/**
	 * Same corner math as the drawing code: left edge is the preview's right edge + 5 - 4 - 16,
	 * top edge is preview top - 5 + 4; e.g. a preview at x 10, y 50, size 347 gives x 342..357 and
	 * y 49..64.
	 */
	private boolean isOverPreviewBackgroundToggle(double mouseX, double mouseY) {
		if (modelWidget == null) return false;
		int xw = modelWidget.getX() + modelWidget.getSize() + 5 - PREVIEW_BG_TOGGLE_MARGIN - PREVIEW_BG_TOGGLE_SIZE;
		int yw = modelWidget.getY() - 5 + PREVIEW_BG_TOGGLE_MARGIN;
		return mouseX >= xw && mouseX < xw + PREVIEW_BG_TOGGLE_SIZE && mouseY >= yw && mouseY < yw + PREVIEW_BG_TOGGLE_SIZE;
	}

	/** Simple tooltip: a dark box with the text drawn on top. */
	private void renderSimpleTooltip(GuiGraphicsExtractor guiGraphics, String text, int mouseX, int mouseY) {
		// The box sits 12 pixels right of and above the cursor with 2 pixels of padding, sized for
		// one line of text.
		int textWidth = font.width(text);
		int boxX = mouseX + 12;
		int boxY = mouseY - 12;
		guiGraphics.fill(boxX - 2, boxY - 2, boxX + textWidth + 2, boxY + 10, 0xCC000000);
		guiGraphics.text(font, Component.literal(text), boxX, boxY, 0xFFFFFFFF);
	}

	/**
	 * Writes a new PNG named with the millisecond clock, applies it, then leaves through onClose,
	 * which also closes skinImage; if writing fails only an error is logged and the screen stays
	 * open with its edits.
	 */
	private void saveAndApply() {
		if (skinImage == null) return;
		
		// Save to file in the skins folder
		String filename = "edited_3d_" + System.currentTimeMillis() + ".png";
		// Output goes to a "skins" folder inside the game directory.
		Path skinsDir = Minecraft.getInstance().gameDirectory.toPath().resolve("skins");
		Path outputPath = skinsDir.resolve(filename);
		
		if (SkinExporter.saveToFile(skinImage, outputPath)) {
			ZenteLorMod.LOGGER.info("Saved 3D edited skin to {}", outputPath);
			
			// Apply the skin immediately from file
			SkinManager.applySkinFromFile(outputPath);
			
			onClose();
		} else {
			ZenteLorMod.LOGGER.error("Failed to save 3D edited skin");
		}
	}
	
	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Don't render vanilla background
		guiGraphics.fill(0, 0, width, height, 0xFF1A1A2E);
	}
	
	/**
	 * Draw order sets layering: background, panel and labels first, then the preview and its icon,
	 * then picker and buttons, with the tooltip last so it lies over everything; buttons are drawn
	 * by walking children() here.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Custom background
		guiGraphics.fill(0, 0, width, height, 0xFF1A1A2E);

		SkinHeaderHelper.drawHeader(guiGraphics, font, width, getTitle());

		// Before init stores the layout these estimate it: panel 30 pixels right of the preview,
		// labels at y 95, overlay column 139 pixels further right.
		int rightPanelX = editorRightPanelX > 0 ? editorRightPanelX
			: (modelWidget != null ? modelWidget.getX() + modelWidget.getSize() + 30 : width / 2);
		int labelY = editorVisibilityLabelY > 0 ? editorVisibilityLabelY : 95;
		int overlayLabelX = editorOverlayColumnX > 0 ? editorOverlayColumnX : rightPanelX + 124 + 15;

		// Controls panel background
		guiGraphics.fill(rightPanelX - 10, 45, width - 5, height - 10, 0xFF16213E);
		
		// Tool label: static "Tool" + active selection (Pencil, Eraser, Fill, …) or undo/redo when focused
		String toolName = "Tool: " + toolCaptionSuffix();
		guiGraphics.text(font, toolName, rightPanelX, 38, 0xFFE94560);

		// Section label: base layer (left column)
		guiGraphics.text(font, "Base Visibility:", rightPanelX, labelY, 0xFFFFFFFF);
		// Column heading for overlay (second) layer
		guiGraphics.text(font, "Overlay Visibility:", overlayLabelX, labelY, 0xFFFFFFFF);

		// 3D Model - widget handles its own rendering
		if (modelWidget != null) {
			modelWidget.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

			// "ZenteLor" label above the model
			guiGraphics.centeredText(font, Component.literal("ZenteLor"), previewBrandCenterX, previewBrandY, 0xFFFFFFFF);

			// Same corner position that isOverPreviewBackgroundToggle tests against.
			int toggleX = modelWidget.getX() + modelWidget.getSize() + 5 - PREVIEW_BG_TOGGLE_MARGIN - PREVIEW_BG_TOGGLE_SIZE;
			int toggleY = modelWidget.getY() - 5 + PREVIEW_BG_TOGGLE_MARGIN;
			// Loading happens here rather than in init, so the icon is loaded again after a
			// release.
			ensurePreviewBackgroundToggleTexture();
			if (previewBgToggleTexture != null) {
				guiGraphics.blit(PREVIEW_BG_TOGGLE_ID, toggleX, toggleY, toggleX + PREVIEW_BG_TOGGLE_SIZE, toggleY + PREVIEW_BG_TOGGLE_SIZE, 0f, 1f, 0f, 1f);
			}
		}
		
		// Render color picker
		if (colorPicker != null) {
			colorPicker.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		}
		
		// Render widgets (buttons)
		for (GuiEventListener widget : children()) {
			if (widget instanceof Renderable renderable) {
				renderable.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
			}
		}

		// Tooltips on top of everything
		if (isOverPreviewBackgroundToggle(mouseX, mouseY)) {
			renderSimpleTooltip(guiGraphics, "Change background", mouseX, mouseY);
		}
	}
	
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
		// Handlers are tried in order and the first to consume the click wins: picker, eyedropper
		// sample, background icon, model widget, then buttons via super; the icon comes before the
		// model because it lies over the preview's corner.
		if (colorPicker != null && colorPicker.mouseClicked(event.x(), event.y(), event.buttonInfo().button())) {
			return true;
		}
		// An armed eyedropper turns a left click on the preview into a color sample; a null sample
		// lets the click fall through to the later handlers.
		if (colorPicker != null && colorPicker.isEyedropperArmed() && event.buttonInfo().button() == 0 && modelWidget != null) {
			Integer sample = modelWidget.sampleSkinArgbAtScreen(event.x(), event.y());
			if (sample != null) {
				colorPicker.applyPickedColor(sample);
				return true;
			}
		}
		if (event.buttonInfo().button() == 0 && isOverPreviewBackgroundToggle(event.x(), event.y())) {
			// Wraps with the array length, e.g. with eight colors index 7 goes back to 0.
			editorPreviewBgIndex = (editorPreviewBgIndex + 1) % EDITOR_PREVIEW_BG_COLORS.length;
			if (modelWidget != null) {
				modelWidget.setPreviewBackgroundColor(EDITOR_PREVIEW_BG_COLORS[editorPreviewBgIndex]);
			}
			return true;
		}
		if (modelWidget != null && modelWidget.mouseClicked(event.x(), event.y(), event.buttonInfo().button())) {
			return true;
		}
		return super.mouseClicked(event, doubled);
	}
	
	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		if (colorPicker != null && colorPicker.mouseDragged(event.x(), event.y(), event.buttonInfo().button(), dragX, dragY)) {
			return true;
		}
		if (modelWidget != null && modelWidget.mouseDragged(event.x(), event.y(), event.buttonInfo().button(), dragX, dragY)) {
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}
	
	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// Forward release to model widget and color picker
		if (modelWidget != null) {
			modelWidget.mouseReleased(event.x(), event.y(), event.buttonInfo().button());
		}
		if (colorPicker != null) {
			colorPicker.mouseReleased(event.x(), event.y(), event.buttonInfo().button());
		}
		
		return super.mouseReleased(event);
	}
	
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Try model widget first (for zoom)
		if (modelWidget != null && modelWidget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
			return true;
		}
		
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}
	
	@Override
	public boolean keyPressed(KeyEvent event) {
		// Check for Ctrl+Z (undo) and Ctrl+Y (redo)
		if (colorPicker != null && colorPicker.keyPressed(event)) {
			return true;
		}

		// The modifier test is a bit mask, so Ctrl held with Shift or Alt still triggers undo.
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
	
	/**
	 * Escape closes the screen through onClose, which releases textures and the image like Cancel.
	 */
	public boolean shouldCloseOnEsc() {
		return true;
	}
	
	@Override
	public void onClose() {
		// Textures are released before the image is closed and the parent shown; skinImage is
		// closed but not set to null.
		releasePreviewBackgroundToggleTexture();
		if (modelWidget != null) {
			modelWidget.cleanup();
		}
		if (colorPicker != null) {
			colorPicker.cleanup();
		}
		if (skinImage != null) {
			skinImage.close();
		}
		
		McCompat.setScreen(Minecraft.getInstance(), parent);
	}
}
