/*
 * Shows a paged grid of local skin PNG files beside a rotating 3D preview of the selected skin,
 * and lets the player apply, edit, share or reset skins. Each init call rebuilds the buttons and
 * calls loadSkinList. That method reads gallery paths from LocalSkinDataSource, decodes each file
 * into a NativeImage thumbnail and bakes a small front-view texture for it, filling skinFiles,
 * thumbnails and tilePreviews in one loop so that one index names the same skin in all three
 * lists. selectedIndex drives the preview and the footer button states, while appliedIndex marks
 * the tile whose path matches SkinManager's active skin. Sharing collects metadata, opens a dialog
 * and uploads on a background thread, then posts status back to the client thread. Decoded images
 * and registered textures are released before each reload, on the Close button and in onClose.
 */
package com.zentelor.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.ZenteLorMod;
import com.zentelor.client.McCompat;
import com.zentelor.client.community.CommunityFileHelper;
import com.zentelor.client.community.CommunityServices;
import com.zentelor.client.community.SkinPaletteExtractor;
import com.zentelor.client.community.datasource.LocalSkinDataSource;
import com.zentelor.client.community.model.SkinGalleryItem;
import com.zentelor.client.community.service.CommunityUploadMetadata;
import com.zentelor.client.cosmetics.gui.CapeSelectScreen;
import com.zentelor.client.gui.widget.PlayerModelWidget;
import com.zentelor.client.skin.SkinManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

import org.jetbrains.annotations.Nullable;

/**
 * Main screen to choose a skin file from the "skins" folder.
 * <p>
 * Layout:
 *  - Left: grid of skin tiles
 *  - Right: player preview and branding
 *  - Bottom: single-row buttoned panel with pagination and actions
 *  - Top-left / top-right: utility buttons (Import / Reset / Capes / Community Skins / About)
 */
public class SkinSelectScreen extends Screen {

    // Layout constants
    private static final int TILE_WIDTH = 72;  // inner tile width (excluding gap)
    /**
     * Height and gap are shared by renderTiles and getClickedTileIndex, so drawn tiles and click
     * boxes line up: one column step is TILE_WIDTH + TILE_GAP = 80 pixels and one row step is
     * TILE_HEIGHT + TILE_GAP = 100.
     */
    private static final int TILE_HEIGHT = 92;
    private static final int TILE_GAP = 8;
    /**
     * getVisibleRows clamps the fitted row count into 1..MAX_TILE_ROWS, so even a tall window
     * shows at most four rows and a short one still shows one.
     */
    private static final int MAX_TILE_ROWS = 4;     // max rows visible before pagination
    /**
     * Also anchors the preview column, whose top is GRID_TOP + 57 = 122.
     */
    private static final int GRID_TOP = 65;         // top Y of grid content (inside left panel)

    // Footer buttons
    private static final int FOOTER_PAGINATION_BUTTON_WIDTH = 56;
    /**
     * Five action buttons of this width with four spacings make a 336-pixel group; init and
     * getFooterPageCounterX both derive its right-anchored start from these constants.
     */
    private static final int FOOTER_ACTION_BUTTON_WIDTH = 64;
    private static final int FOOTER_BUTTON_HEIGHT = 20;
    private static final int FOOTER_BUTTON_SPACING = 4;

    /**
     * The baked front view is 16x32 skin pixels, each drawn as a 2x2 block, giving a 32x64 texture
     * that renderTiles blits at offset (20, 16) inside the 72-pixel-wide tile.
     */
    private static final int TILE_PREVIEW_SCALE = 2;
    private static final int TILE_PREVIEW_WIDTH = 16 * TILE_PREVIEW_SCALE;
    private static final int TILE_PREVIEW_HEIGHT = 32 * TILE_PREVIEW_SCALE;
    /**
     * Passed to setPresetView at init, when the right button is pressed over the preview and when
     * a right-button drag rotation ends.
     */
    private static final float PREVIEW_DEFAULT_FACING_YAW = 20.0F;

    private final @Nullable Screen parent;
    /**
     * Screen that the Close button and the Community Skins screen lead back to; resolveExitTarget
     * unwraps skin screens so that moving between them does not stack up return targets.
     */
    private final @Nullable Screen exitTarget;

    /**
     * Filled together in loadSkinList: thumbnails holds the decoded image for each file, and
     * tilePreviews holds its baked texture or null when baking failed.
     */
    private final List<Path> skinFiles = new ArrayList<>();
    private final List<SkinThumbnail> thumbnails = new ArrayList<>();
    private final List<TilePreviewTexture> tilePreviews = new ArrayList<>();
    /**
     * Index into skinFiles, or -1 for no selection; getSelectedSkin bounds-checks it, so a stale
     * value after a reload reads as no selection.
     */
    private int selectedIndex = -1;
    private int appliedIndex = -1;  // Track which skin is currently applied
    /**
     * Zero-based page, kept across reloads by loadSkinList and clamped by updatePageButtons.
     */
    private int currentPage = 0;

    /**
     * When false, New Skin and Edit are hidden, Edit stays inactive and both click handlers do
     * nothing; when true both buttons lead to Skin3DEditorScreen.
     */
    public static boolean ENABLE_2D_EDITOR = true;
    public static boolean ENABLE_3D_EDITOR = true;

    private Button prevPageButton;
    private Button nextPageButton;
    private Button newSkinButton;
    private Button editButton;
    private Button applyButton;
    private Button uploadButton;

    private PlayerModelWidget previewWidget;
    /**
     * Set only when the preview widget took a right-button press, so mouseReleased restores
     * auto-rotation only for rotations that this screen started.
     */
    private boolean previewRightButtonRotate;
    /**
     * Keeps Share inactive and makes uploadSelectedSkin return early while a background upload
     * runs; the client thread clears it on both success and failure.
     */
    private boolean uploadInFlight = false;
    /**
     * Blank means no status is drawn; otherwise extractRenderState word-wraps it at the bottom of
     * the right panel.
     */
    private String footerStatus = "";

    /**
     * Computed in init from the preview geometry so the branding text stays centered over the
     * preview square.
     */
    private int previewBrandCenterX;
    private int previewBrandY;

    public SkinSelectScreen(@Nullable Screen parent) {
        super(Component.literal("ZenteLor - Skins"));
        this.parent = parent;
        // Resolved once at construction; getExitTarget returns this value to later skin screens.
        this.exitTarget = resolveExitTarget(parent);
    }

    @Nullable
    Screen getExitTarget() {
        return exitTarget;
    }

    @Nullable
    private static Screen resolveExitTarget(@Nullable Screen parent) {
        // For example, when this screen was opened from another SkinSelectScreen whose exit target
        // is a pause menu, Close here also goes to that pause menu and not to the other skin
        // screen.
        if (parent instanceof SkinSelectScreen skinSelectScreen) {
            return skinSelectScreen.getExitTarget();
        }
        if (parent instanceof CommunitySkinSelectScreen communitySkinSelectScreen) {
            return communitySkinSelectScreen.getExitTarget();
        }
        return parent;
    }

    @Override
    protected void init() {
        super.init();
        // Clearing first means a repeated init call starts from an empty widget list instead of
        // adding a second set of buttons.
        this.clearWidgets();

        // Runs before any layout so the page buttons see the fresh file count, and so files added
        // to the skins folder appear each time init runs.
        loadSkinList();

        int padding = 10;
        // Wide left tile area, right preview area.
        int leftPanelX = padding;
        // For example, a width of 854 gives (int) 597.8 = 597 minus 20, so 577 pixels, which fits
        // (577 + 8) / 80 = 7 tiles per row.
        int leftPanelWidth = (int) (this.width * 0.70f) - padding * 2;

        // Footer panel (bottom buttons)
        int buttonHeight = FOOTER_BUTTON_HEIGHT;
        // For example, a height of 480 puts the footer row at y 450.
        int footerY = this.height - buttonHeight - padding;

        // Pagination (left side of footer)
        this.prevPageButton = this.addRenderableWidget(
                Button.builder(Component.literal("Prev"), button -> {
                    // Both page handlers step only within range; updatePageButtons then clamps
                    // again and recomputes which arrows are active.
                    if (currentPage > 0) {
                        currentPage--;
                    }
                    updatePageButtons();
                }).bounds(padding, footerY, FOOTER_PAGINATION_BUTTON_WIDTH, buttonHeight).build()
        );

        this.nextPageButton = this.addRenderableWidget(
                Button.builder(Component.literal("Next"), button -> {
                    if (currentPage < getTotalPages() - 1) {
                        currentPage++;
                    }
                    updatePageButtons();
                }).bounds(padding + FOOTER_PAGINATION_BUTTON_WIDTH + FOOTER_BUTTON_SPACING, footerY, FOOTER_PAGINATION_BUTTON_WIDTH, buttonHeight).build()
        );

        // Action buttons (right side of footer)
        int totalButtons = 5;
        int buttonWidth = FOOTER_ACTION_BUTTON_WIDTH;
        int buttonSpacing = FOOTER_BUTTON_SPACING;
        // At width 854, groupWidth is 5 * 64 + 4 * 4 = 336 and the group starts at 854 - 10 - 336
        // = 508.
        int groupWidth = totalButtons * buttonWidth + (totalButtons - 1) * buttonSpacing;
        int groupStartX = this.width - padding - groupWidth;

        this.newSkinButton = this.addRenderableWidget(
                Button.builder(Component.literal("New Skin"), button -> {
                    if (ENABLE_2D_EDITOR) {
                        openEditor(null);
                    }
                }).bounds(groupStartX, footerY, buttonWidth, buttonHeight).build()
        );
        // Hiding the button keeps it from being drawn or clicked; the handler also checks the
        // flag.
        this.newSkinButton.visible = ENABLE_2D_EDITOR;

        this.editButton = this.addRenderableWidget(
                Button.builder(Component.literal("Edit"), button -> {
                    if (ENABLE_2D_EDITOR) {
                        Path selected = getSelectedSkin();
                        if (selected != null) {
                            openEditor(selected);
                        }
                    }
                }).bounds(groupStartX + (buttonWidth + buttonSpacing), footerY, buttonWidth, buttonHeight).build()
        );
        this.editButton.visible = ENABLE_2D_EDITOR;

        this.applyButton = this.addRenderableWidget(
                Button.builder(Component.literal("Apply"), button -> applySelectedSkin())
                        .bounds(groupStartX + 2 * (buttonWidth + buttonSpacing), footerY, buttonWidth, buttonHeight).build()
        );

        this.uploadButton = this.addRenderableWidget(
                Button.builder(Component.literal("Share"), button -> uploadSelectedSkin())
                        .bounds(groupStartX + 3 * (buttonWidth + buttonSpacing), footerY, buttonWidth, buttonHeight).build()
        );

        // After the release steps it switches to exitTarget instead of calling super.onClose.
        this.addRenderableWidget(
                Button.builder(Component.literal("Close"), button -> {
                    // Releases what onClose releases before leaving.
                    if (previewWidget != null) {
                        previewWidget.cleanup();
                    }
                    closeThumbnails();
                    closeTilePreviews();
                    McCompat.setScreen(Minecraft.getInstance(), this.exitTarget);
                })
                        .bounds(groupStartX + 4 * (buttonWidth + buttonSpacing), footerY, buttonWidth, buttonHeight).build()
        );

        // Both run after every footer button exists; before this point their null checks skip the
        // buttons that are not yet built.
        updatePageButtons();
        updateActionButtons();

        // Right-side column: full player preview panel.
        int rightPanelLeft = leftPanelX + leftPanelWidth + padding * 2;
        int rightPanelRight = this.width - padding;
        int previewX = rightPanelLeft + padding;
        int previewTop = GRID_TOP + 57;
        int previewWidth = rightPanelRight - previewX - padding;
        int previewMaxHeight = Math.max(80, footerY - previewTop - 10);
        int previewSize = Math.max(80, Math.min(previewWidth, previewMaxHeight));
        int previewY = previewTop;

        // Starts with no skin image and with callbacks that do nothing; updatePreview supplies the
        // image later.
        this.previewWidget = new PlayerModelWidget(
                previewX,
                previewY,
                previewSize,
                null,
                (u, v) -> {
                },
                () -> {
                },
                () -> {
                }
        );
        // Starts auto-rotating at the default facing; mouseClicked stops auto-rotation during a
        // right-button drag and mouseReleased starts it again.
        this.previewWidget.setShowOverlayLayer(true);
        this.previewWidget.setAutoRotate(true);
        this.previewWidget.setPresetView(PREVIEW_DEFAULT_FACING_YAW);
        this.previewWidget.setShowGrid(false);
        this.previewWidget.setShowInfoText(false);

        // Centered over the preview square and 6 pixels below its top; drawPreviewBranding reads
        // these fields each frame.
        this.previewBrandCenterX = previewX + previewSize / 2;
        this.previewBrandY = previewY + 6;

        // Top-left quick actions
        int folderButtonWidth = 56;
        int resetButtonWidth = 60;
        int folderButtonHeight = 20;
        int folderX = 8;
        int folderY = 8;
        this.addRenderableWidget(Button.builder(Component.literal("Import"), button -> SkinHeaderHelper.openSkinsFolder())
                .bounds(folderX, folderY, folderButtonWidth, folderButtonHeight).build());
        // Restores the original skin through SkinManager and removes the APPLIED tag while keeping
        // the current selection; extractRenderState may still show an applied file if SkinManager
        // then reports a file-backed active skin.
        this.addRenderableWidget(Button.builder(Component.literal("Reset"), button -> {
            SkinManager.resetToOriginalSkin();
            appliedIndex = -1;
            this.updateActionButtons();
        }).bounds(folderX + folderButtonWidth + 6, folderY, resetButtonWidth, folderButtonHeight).build());

        // Capes (top-left), then top-right utilities: community skins + about
        int capesButtonWidth = 56;
        // Capes gets this screen as its parent, while Community Skins gets this screen's
        // exitTarget, so leaving that screen skips past this one.
        this.addRenderableWidget(Button.builder(Component.literal("Capes"), button -> McCompat.setScreen(Minecraft.getInstance(), new CapeSelectScreen(this)))
            .bounds(folderX + folderButtonWidth + 6 + resetButtonWidth + 6, folderY, capesButtonWidth, folderButtonHeight).build());
        int aboutButtonWidth = 48;
        int communityButtonWidth = 118;
        // Right-aligned: About ends 10 pixels from the right edge, and Community Skins sits 6
        // pixels to its left.
        this.addRenderableWidget(Button.builder(Component.literal("Community Skins"), button -> McCompat.setScreen(Minecraft.getInstance(), new CommunitySkinSelectScreen(this.exitTarget)))
            .bounds(this.width - padding - aboutButtonWidth - 6 - communityButtonWidth, folderY, communityButtonWidth, folderButtonHeight).build());
        this.addRenderableWidget(Button.builder(Component.literal("About"), button -> McCompat.setScreen(Minecraft.getInstance(), new AboutZenteLorScreen(this)))
            .bounds(this.width - padding - aboutButtonWidth, folderY, aboutButtonWidth, folderButtonHeight).build());
        // Runs last because previewWidget was only just created, and loadSkinList may already have
        // chosen a selection for it to show.
        updatePreview();
    }

    private void onSkinSelected(int index) {
        selectedIndex = index;
        updateActionButtons();
        updatePreview();
        // Live preview only — do not call SkinManager.applySkinFromFile here (only Apply does).
    }

    /**
     * With no selection the preview is cleared; if the selected file's thumbnail failed to decode,
     * the widget keeps whatever image it showed before.
     */
    private void updatePreview() {
        if (previewWidget == null) return;
        Path selected = getSelectedSkin();
        if (selected == null) {
            previewWidget.setSkinImage(null, false);
            return;
        }
        SkinThumbnail thumb = (selectedIndex >= 0 && selectedIndex < thumbnails.size())
                ? thumbnails.get(selectedIndex)
                : null;
        if (thumb != null && thumb.image != null) {
            previewWidget.setSkinImage(thumb.image, thumb.slim);
        }
    }

    /**
     * Moves the APPLIED tag to the selected tile right after handing the file to SkinManager;
     * nothing happens without a selection.
     */
    private void applySelectedSkin() {
        Path selected = getSelectedSkin();
        if (selected == null) return;
        SkinManager.applySkinFromFile(selected);
        appliedIndex = selectedIndex;
    }

    /**
     * Checks in this order: a selection and an in-world player, no upload already running, then a
     * profile id that parses as a UUID; the last two checks report problems through footerStatus.
     */
    private void uploadSelectedSkin() {
        Path selected = getSelectedSkin();
        Minecraft mc = Minecraft.getInstance();
        if (selected == null || mc.player == null) {
            return;
        }
        if (uploadInFlight) {
            return;
        }

        // A null profile id becomes an empty string, which the blank check below turns into a
        // status message instead of an upload.
        String minecraftUuid = mc.player.getGameProfile().id() == null ? "" : mc.player.getGameProfile().id().toString();
        if (minecraftUuid.isBlank()) {
            this.footerStatus = "Community upload requires a valid player profile.";
            this.updateActionButtons();
            return;
        }
        try {
            // The parse only validates the id; the metadata receives the untrimmed string.
            UUID.fromString(minecraftUuid.trim());
        } catch (IllegalArgumentException e) {
            this.footerStatus = "Community upload requires a valid player profile UUID.";
            this.updateActionButtons();
            return;
        }

        SkinThumbnail thumb = (selectedIndex >= 0 && selectedIndex < thumbnails.size()) ? thumbnails.get(selectedIndex) : null;
        // Uses the slim flag that loadThumbnail detected; with no thumbnail the model is WIDE and
        // the palette is empty.
        String model = thumb != null && thumb.slim ? "SLIM" : "WIDE";
        String minecraftName = mc.player.getGameProfile().name();
        // The hash, palette and player name are captured when Share is pressed, so the dialog
        // callback uploads those values even if the selection changes later.
        String hash = CommunityFileHelper.sha256Hex(selected);
        List<String> palette = thumb == null ? Collections.emptyList() : SkinPaletteExtractor.extractTopColors(thumb.image, 3);
        String defaultName = stripExtension(selected.getFileName().toString());

        // The dialog gets this screen as its parent; the upload starts only when the callback
        // runs.
        McCompat.setScreen(mc, new CommunityShareDialogScreen(this, defaultName, (name, category, tags, description) -> {
            CommunityUploadMetadata metadata = new CommunityUploadMetadata(
                    minecraftUuid,
                    minecraftName,
                    model,
                    hash,
                    name,
                    category,
                    tags,
                    description,
                    palette
            );
            startShareUpload(selected, metadata);
        }));
    }

    /**
     * Marks the upload as running and disables Share on the calling thread before any background
     * work starts, so a second press cannot start another upload.
     */
    private void startShareUpload(Path selected, CommunityUploadMetadata metadata) {
        Minecraft mc = Minecraft.getInstance();
        this.uploadInFlight = true;
        this.footerStatus = "Sharing to community...";
        this.updateActionButtons();

        // runAsync without an executor runs on the common ForkJoinPool, so uploadSkin blocks
        // neither rendering nor input.
        CompletableFuture.runAsync(() -> {
            try {
                CommunityServices.getSkinService().uploadSkin(selected, metadata);

                // Screen fields and button states are touched only through mc.execute, which runs
                // the update on the client thread.
                mc.execute(() -> {
                    this.uploadInFlight = false;
                    this.footerStatus = "Shared to community.";
                    this.updateActionButtons();
                });
            } catch (Exception e) {
                ZenteLorMod.LOGGER.warn("Community upload failed for {}", selected, e);

                mc.execute(() -> {
                    this.uploadInFlight = false;
                    // The exception message is used as is, so an exception without a message shows
                    // "Share failed: null".
                    this.footerStatus = "Share failed: " + e.getMessage();
                    this.updateActionButtons();
                });
            }
        });
    }

    /**
     * Removes only the last extension: "steve.png" becomes "steve", "a.b.png" becomes "a.b", and
     * ".png" stays unchanged because a dot at index 0 is not treated as an extension.
     */
    private static String stripExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    @Nullable
    private Path getSelectedSkin() {
        if (selectedIndex >= 0 && selectedIndex < skinFiles.size()) {
            return skinFiles.get(selectedIndex);
        }
        return null;
    }

    /**
     * New Skin passes null and uses the template lookup; if that finds no file, the editor is
     * opened with null as its source.
     */
    private void openEditor(@Nullable Path sourceSkin) {
        Path initialSource = sourceSkin;
        if (initialSource == null) {
            initialSource = resolveNewSkinTemplate();
        }
        McCompat.setScreen(Minecraft.getInstance(), new Skin3DEditorScreen(this, initialSource));
    }

    /**
     * Resolves the blank shell PNG used when "New Skin" opens the editor without a source skin.
     *
     * <p>Never use the normal in-game skin here. Lookup order:
     * <ol>
     *   <li>{@code <gameDir>/skins/base.png}</li>
     *   <li>{@code <gameDir>/base.png}</li>
     *   <li>{@code <gameDir parent>/base.png}</li>
     * </ol>
     * If none exist, returns {@code null} and the editor starts blank.
     */
    @Nullable
    private Path resolveNewSkinTemplate() {
        // The first candidate that is a regular file wins; the parent candidate is null when the
        // game directory has no parent, and the loop skips it.
        Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
        Path[] candidates = new Path[]{
                gameDir.resolve("skins").resolve("base.png"),
                gameDir.resolve("base.png"),
                gameDir.getParent() != null ? gameDir.getParent().resolve("base.png") : null,
        };
        for (Path candidate : candidates) {
            if (candidate != null && Files.isRegularFile(candidate)) {
                ZenteLorMod.LOGGER.info("Using new-skin template from {}", candidate);
                return candidate;
            }
        }
        ZenteLorMod.LOGGER.warn(
                "New-skin template base.png not found; falling back to blank canvas."
        );
        return null;
    }

    /**
     * Rebuilds all three lists from disk. Old images and textures are closed first so reloading
     * does not leak native memory. Any exception is logged and leaves whatever was loaded up to
     * that point.
     */
    private void loadSkinList() {
        closeThumbnails();
        closeTilePreviews();
        skinFiles.clear();
        thumbnails.clear();

        LocalSkinDataSource dataSource = new LocalSkinDataSource();
        try {
            // Saved before the lists change so the page can be restored after the reload, clamped
            // to the new page count.
            int pageToKeep = currentPage;
            List<SkinGalleryItem> localItems = dataSource.loadAll();
            // Entries without a local path, or whose path is not a regular file, are dropped, so
            // every kept path could be opened when the list was built.
            List<Path> found = localItems.stream()
                    .map(SkinGalleryItem::getLocalPath)
                    .filter(path -> path != null && Files.isRegularFile(path))
                    .collect(Collectors.toList());
            skinFiles.addAll(found);

            Path activeSkin = SkinManager.getActiveSkinPath();
            if (activeSkin != null) {
                // Returns -1 when the active skin is not a gallery file, which leaves no tile
                // tagged APPLIED.
                appliedIndex = findIndexOfPath(skinFiles, activeSkin);
                // The active skin may not match any gallery file path; log it for diagnosis.
                if (appliedIndex < 0) {
                    ZenteLorMod.LOGGER.debug("Active skin path not in gallery list (normalized mismatch?): {}", activeSkin.toAbsolutePath().normalize());
                }
            } else {
                appliedIndex = -1;
            }

            // Keep any valid pick; if nothing selected but something is applied, anchor on applied.
            if (selectedIndex >= skinFiles.size()) {
                // For example, with selectedIndex 5 and only 3 files left, selection resets to -1
                // and then moves to the applied tile, or to tile 0 if none is applied.
                selectedIndex = -1;
            }
            if (!skinFiles.isEmpty() && selectedIndex < 0 && appliedIndex >= 0) {
                selectedIndex = appliedIndex;
            } else if (!skinFiles.isEmpty() && selectedIndex < 0) {
                selectedIndex = 0;
            }

            // Reopen on the same page as before reload, clamped to the valid range
            if (skinFiles.isEmpty()) {
                currentPage = 0;
            } else {
                // For example, 30 files at 14 tiles per page give (30 + 13) / 14 - 1 = 2 as the
                // last page, so a saved page 4 becomes 2.
                int tpp = Math.max(1, getTilesPerPage());
                int maxPage = Math.max(0, (skinFiles.size() + tpp - 1) / tpp - 1);
                currentPage = Math.max(0, Math.min(pageToKeep, maxPage));
            }

            // Each file adds a thumbnail, whose image may be null, and a preview entry, which may
            // be null, so indexes stay aligned with skinFiles.
            for (Path skinPath : skinFiles) {
                SkinThumbnail thumbnail = loadThumbnail(skinPath);
                thumbnails.add(thumbnail);
                tilePreviews.add(createTilePreviewTexture(thumbnail));
            }
        } catch (Exception e) {
            ZenteLorMod.LOGGER.error("Failed to load local skin list from datasource.", e);
        }
    }

    /**
     * Matches on a normalized path first. If that fails on Windows (string case differences),
     * fall back to a case-insensitive string compare.
     */
    private static int findIndexOfPath(List<Path> files, Path needle) {
        // Each gallery path is made absolute and normalized before comparing, so paths that differ
        // only in relative segments still match. The case-insensitive compare runs only when the
        // os.name property contains "win" after lowercasing.
        if (needle == null) {
            return -1;
        }
        Path normalizedNeedle = needle.toAbsolutePath().normalize();
        String needleStr = normalizedNeedle.toString();
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        for (int i = 0; i < files.size(); i++) {
            Path p = files.get(i).toAbsolutePath().normalize();
            if (p.equals(normalizedNeedle)) {
                return i;
            }
            if (windows && p.toString().equalsIgnoreCase(needleStr)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads and keeps the full skin image for the preview and the palette. An IOException yields
     * an empty thumbnail marked wide so the lists stay aligned; other exceptions reach
     * loadSkinList's catch.
     */
    private SkinThumbnail loadThumbnail(Path skinPath) {
        try (InputStream in = Files.newInputStream(skinPath)) {
            NativeImage image = NativeImage.read(in);
            boolean slim = SkinManager.detectSkinModelFromImage(image) == PlayerModelType.SLIM;
            return new SkinThumbnail(image, slim);
        } catch (IOException e) {
            ZenteLorMod.LOGGER.warn("Failed to load thumbnail for {}", skinPath, e);
            return new SkinThumbnail(null, false);
        }
    }

    /**
     * Closes the images but leaves the list itself, so callers such as loadSkinList clear it
     * separately.
     */
    private void closeThumbnails() {
        for (SkinThumbnail thumbnail : thumbnails) {
            if (thumbnail.image != null) {
                thumbnail.image.close();
            }
        }
    }

    /**
     * Each texture is removed from the texture manager before it is closed, and the list is
     * emptied afterwards.
     */
    private void closeTilePreviews() {
        Minecraft mc = Minecraft.getInstance();
        for (TilePreviewTexture previewTexture : tilePreviews) {
            // Entries are null for skins whose preview could not be baked.
            if (previewTexture == null) {
                continue;
            }
            if (previewTexture.textureId != null) {
                mc.getTextureManager().release(previewTexture.textureId);
            }
            if (previewTexture.texture != null) {
                previewTexture.texture.close();
            }
        }
        tilePreviews.clear();
    }

    /**
     * getTotalPages is at least 1, so the clamp always leaves a valid page; with one page both
     * arrows are inactive.
     */
    private void updatePageButtons() {
        int totalPages = getTotalPages();
        currentPage = Math.max(0, Math.min(currentPage, totalPages - 1));
        if (prevPageButton != null) {
            prevPageButton.active = currentPage > 0;
        }
        if (nextPageButton != null) {
            nextPageButton.active = currentPage < totalPages - 1;
        }
    }

    /**
     * Share also stays inactive while an upload is running, so uploadSelectedSkin is not reentered
     * from the button.
     */
    private void updateActionButtons() {
        boolean hasSelection = getSelectedSkin() != null;
        if (editButton != null) {
            editButton.active = ENABLE_2D_EDITOR && hasSelection;
        }
        if (applyButton != null) {
            applyButton.active = hasSelection;
        }
        if (uploadButton != null) {
            uploadButton.active = hasSelection && !uploadInFlight;
        }
    }

    private int getTilesPerRow() {
        int padding = 10;
        int leftPanelWidth = (int) (this.width * 0.70f) - padding * 2;
        // The extra TILE_GAP allows for the last tile having no gap after it: 577 pixels give (577
        // + 8) / 80 = 7 tiles.
        return Math.max(1, (leftPanelWidth + TILE_GAP) / (TILE_WIDTH + TILE_GAP));
    }

    private int getTilesPerPage() {
        // Both factors are at least 1, so a page always holds at least one tile.
        return getTilesPerRow() * getVisibleRows();
    }

    private int getTotalPages() {
        int perPage = Math.max(1, getTilesPerPage());
        // Ceiling division, for example 30 files at 14 per page give 3 pages; an empty list still
        // reports 1 page so the counter reads "Page 1/1".
        return Math.max(1, (skinFiles.size() + perPage - 1) / perPage);
    }

    private int getVisibleRows() {
        int padding = 10;
        int buttonHeight = FOOTER_BUTTON_HEIGHT;
        int footerY = this.height - buttonHeight - padding;
        // For example, height 480 gives 450 - 65 - 10 = 375 pixels and 375 / 100 = 3 rows; four
        // rows need a window at least 505 pixels tall.
        int availableHeight = Math.max(0, footerY - GRID_TOP - padding);
        int perRowHeight = TILE_HEIGHT + TILE_GAP;
        int rows = availableHeight / perRowHeight;
        rows = Math.max(1, Math.min(MAX_TILE_ROWS, rows));
        return rows;
    }

    @Nullable
    private Integer getClickedTileIndex(double mouseX, double mouseY) {
        int padding = 10;
        int leftPanelX = padding;

        int perRow = getTilesPerRow();
        int start = currentPage * getTilesPerPage();
        int end = Math.min(skinFiles.size(), start + getTilesPerPage());

        for (int i = start; i < end; i++) {
            int local = i - start;
            int row = local / perRow;
            int col = local % perRow;
            int tileX = leftPanelX + col * (TILE_WIDTH + TILE_GAP);
            int tileY = GRID_TOP + row * (TILE_HEIGHT + TILE_GAP);

            if (mouseX >= tileX && mouseX < tileX + TILE_WIDTH &&
                    mouseY >= tileY && mouseY < tileY + TILE_HEIGHT) {
                return i;
            }
        }

        return null;
    }


    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Fills the whole screen with an opaque color before the rest of the frame is drawn.
        guiGraphics.fill(0, 0, this.width, this.height, 0xFF1A1A2E);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        SkinHeaderHelper.drawHeader(guiGraphics, this.font, this.width, this.getTitle());

        int padding = 10;
        int leftPanelX = padding;
        int leftPanelWidth = (int) (this.width * 0.70f) - padding * 2;
        int rightPanelLeft = leftPanelX + leftPanelWidth + padding * 2;
        int rightPanelRight = this.width - padding;

        // Panel backgrounds
        guiGraphics.fill(leftPanelX - 2, 36, leftPanelX + leftPanelWidth + 2, this.height - 36, 0x66222222);
        guiGraphics.fill(rightPanelLeft - 2, 36, rightPanelRight + 2, this.height - 36, 0x66162233);

        // With no files, the left panel shows hints and the right panel shows placeholder text
        // instead of tiles and the preview.
        if (skinFiles.isEmpty()) {
            guiGraphics.text(this.font, Component.literal("No .png skins found in the 'skins' folder."), leftPanelX, 50, 0xFFAAAAAA);
            guiGraphics.text(this.font, Component.literal("Create a folder named 'skins' next to the game directory"), leftPanelX, 65, 0xFFAAAAAA);
            guiGraphics.text(this.font, Component.literal("or click 'New Skin' to create one!"), leftPanelX, 80, 0xFFAAAAAA);

            guiGraphics.text(this.font, Component.literal("Preview"), rightPanelLeft, 50, 0xFFCCCCCC);
            guiGraphics.text(this.font, Component.literal("No skins to show yet."), rightPanelLeft, 64, 0xFFAAAAAA);
            guiGraphics.text(this.font, Component.literal("Add .png files to the skins folder,"), rightPanelLeft, 78, 0xFFAAAAAA);
            guiGraphics.text(this.font, Component.literal("or use Import / New Skin."), rightPanelLeft, 92, 0xFFAAAAAA);
        } else {
            renderTiles(guiGraphics);
            renderPlayerPreview(guiGraphics, mouseX, mouseY);
            Path selected = (selectedIndex >= 0 && selectedIndex < skinFiles.size()) ? skinFiles.get(selectedIndex) : null;
            if (selected != null) {
                guiGraphics.text(this.font, Component.literal("Selected skin:"), rightPanelLeft, 50, 0xFFFFFFFF);
                guiGraphics.text(this.font, Component.literal(selected.getFileName().toString()), rightPanelLeft, 64, 0xFFFFFFAA);
            } else {
                guiGraphics.text(this.font, Component.literal("Select a skin to preview"), rightPanelLeft, 50, 0xFFAAAAAA);
            }
            // Uses the tagged tile's path when appliedIndex is valid; the branch below covers the
            // other cases.
            Path appliedPath = null;
            if (appliedIndex >= 0 && appliedIndex < skinFiles.size()) {
                appliedPath = skinFiles.get(appliedIndex);
            } else {
                // After Reset, or if appliedIndex did not match any file, show what is active in-game when it is a local
                // file-backed skin, so the preview note does not stay stuck on a stale tile.
                Path active = SkinManager.getActiveSkinPath();
                if (active != null && Files.isRegularFile(active)) {
                    appliedPath = active;
                }
            }
            if (appliedPath != null) {
                guiGraphics.text(this.font, Component.literal("Applied skin:"), rightPanelLeft, 88, 0xFFCCCCCC);
                guiGraphics.text(this.font, Component.literal(appliedPath.getFileName().toString()), rightPanelLeft, 102, 0xFF88FF88);
            }
        }

        // Branding at top of preview panel
        drawPreviewBranding(guiGraphics);

        // Footer page counter (shown in footer action panel)
        guiGraphics.text(this.font, Component.literal("Page " + (currentPage + 1) + "/" + getTotalPages()), getFooterPageCounterX(), this.height - 24, 0xFFAAAAAA);

        // A status stays on screen until another action replaces it; nothing clears it to blank.
        if (!footerStatus.isBlank()) {
            drawPanelStatusBottom(guiGraphics, rightPanelLeft, rightPanelRight, padding, footerStatus);
        }
    }

    private void drawPanelStatusBottom(GuiGraphicsExtractor guiGraphics, int rightPanelLeft, int rightPanelRight, int padding, String message) {
        // The width is at least 40 pixels; lines stack upward so the last line ends at height -
        // 46, above the footer.
        int maxWidth = Math.max(40, rightPanelRight - rightPanelLeft - padding * 2);
        List<String> lines = wrapWordsToWidth(message, maxWidth);
        int lineHeight = this.font.lineHeight;
        int bottomY = this.height - 36 - padding;
        int y = bottomY - (lines.size() * lineHeight);
        int x = rightPanelLeft + padding;
        for (String line : lines) {
            guiGraphics.text(this.font, Component.literal(line), x, y, 0xFF88D1FF);
            y += lineHeight;
        }
    }

    /**
     * Greedy wrap on single spaces: empty pieces from repeated spaces are skipped, a word that
     * overflows starts a new line, and a word wider than maxWidth alone is cut into pieces of at
     * most maxWidth.
     */
    private List<String> wrapWordsToWidth(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }

        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (word.isEmpty()) {
                continue;
            }
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (this.font.width(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (!line.isEmpty()) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (this.font.width(word) <= maxWidth) {
                    line.append(word);
                } else {
                    String remainder = word;
                    while (!remainder.isEmpty()) {
                        String part = this.font.plainSubstrByWidth(remainder, maxWidth);
                        lines.add(part);
                        remainder = remainder.substring(part.length());
                    }
                }
            }
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    private int getFooterPageCounterX() {
        int padding = 10;
        // leftEnd is 126, the right edge of the Next button. The text is centered in the gap
        // before the action group, but never closer than 8 pixels to Next, even when the gap is
        // narrower than the text.
        int leftEnd = padding + (FOOTER_PAGINATION_BUTTON_WIDTH * 2) + FOOTER_BUTTON_SPACING;
        int totalButtons = 5;
        int groupWidth = totalButtons * FOOTER_ACTION_BUTTON_WIDTH + (totalButtons - 1) * FOOTER_BUTTON_SPACING;
        int groupStartX = this.width - padding - groupWidth;

        String pageText = "Page " + (currentPage + 1) + "/" + getTotalPages();
        int textWidth = this.font.width(pageText);
        int available = Math.max(0, groupStartX - leftEnd);
        return leftEnd + Math.max(8, (available - textWidth) / 2);
    }

    /**
     * Draws the widget directly with a partial tick of 0, because it is not registered as a child
     * widget of this screen.
     */
    private void renderPlayerPreview(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        if (previewWidget == null) {
            return;
        }
        previewWidget.extractRenderState(guiGraphics, mouseX, mouseY, 0.0F);
    }

    private void drawPreviewBranding(GuiGraphicsExtractor guiGraphics) {
        if (previewWidget == null) {
            return;
        }
        guiGraphics.centeredText(this.font, Component.literal("ZenteLor"), previewBrandCenterX, previewBrandY, 0xFFFFFFFF);
    }

    @Override
    public void tick() {
        super.tick();
        // The widget is not a registered child, so it receives ticks only from this forwarding.
        if (previewWidget != null) {
            previewWidget.tick();
        }
    }

    /**
     * Draws only the tiles of the current page, each with a fill, a one-pixel border just outside
     * its bounds, an optional APPLIED tag, the baked front view and a clipped file name.
     */
    private void renderTiles(GuiGraphicsExtractor guiGraphics) {
        int padding = 10;
        int leftPanelX = padding;

        int perRow = getTilesPerRow();
        int start = currentPage * getTilesPerPage();
        int end = Math.min(skinFiles.size(), start + getTilesPerPage());

        for (int i = start; i < end; i++) {
            int local = i - start;
            int row = local / perRow;
            int col = local % perRow;
            int tileX = leftPanelX + col * (TILE_WIDTH + TILE_GAP);
            int tileY = GRID_TOP + row * (TILE_HEIGHT + TILE_GAP);

            // The selected tile gets both a lighter fill and a cyan border; the others use the
            // default colors.
            int bgColor = (i == selectedIndex) ? 0xFF25405C : 0xFF1E1E2A;
            guiGraphics.fill(tileX, tileY, tileX + TILE_WIDTH, tileY + TILE_HEIGHT, bgColor);

            // Border (highlight when selected)
            int borderColor = (i == selectedIndex) ? 0xFF00D4FF : 0xFF4A4A66;
            guiGraphics.fill(tileX - 1, tileY - 1, tileX + TILE_WIDTH + 1, tileY, borderColor);
            guiGraphics.fill(tileX - 1, tileY + TILE_HEIGHT, tileX + TILE_WIDTH + 1, tileY + TILE_HEIGHT + 1, borderColor);
            guiGraphics.fill(tileX - 1, tileY, tileX, tileY + TILE_HEIGHT, borderColor);
            guiGraphics.fill(tileX + TILE_WIDTH, tileY, tileX + TILE_WIDTH + 1, tileY + TILE_HEIGHT, borderColor);

            // Applied marker
            if (i == appliedIndex) {
                guiGraphics.text(this.font, Component.literal("APPLIED"), tileX + 4, tileY + 4, 0xFF88FF88);
            }

            // Bounds checks guard against lists that are shorter than skinFiles after a load that
            // failed partway.
            SkinThumbnail thumbnail = i < thumbnails.size() ? thumbnails.get(i) : null;
            if (thumbnail != null && thumbnail.image != null) {
                int previewX = tileX + 20;
                int previewY = tileY + 16;
                TilePreviewTexture tilePreview = i < tilePreviews.size() ? tilePreviews.get(i) : null;
                // The UV range 0..1 blits the whole 32x64 baked texture; a tile whose preview
                // failed to bake shows no image.
                if (tilePreview != null && tilePreview.textureId != null) {
                    guiGraphics.blit(
                            tilePreview.textureId,
                            previewX,
                            previewY,
                            previewX + TILE_PREVIEW_WIDTH,
                            previewY + TILE_PREVIEW_HEIGHT,
                            0.0f,
                            1.0f,
                            0.0f,
                            1.0f
                    );
                }
            }

            String fileName = skinFiles.get(i).getFileName().toString();
            // Names are cut to 64 pixels so they fit inside the tile's inner width.
            String clipped = this.font.plainSubstrByWidth(fileName, TILE_WIDTH - 8);
            guiGraphics.centeredText(this.font, Component.literal(clipped), tileX + TILE_WIDTH / 2, tileY + TILE_HEIGHT - 10, 0xFFE0E0E0);
        }
    }

    /**
     * Returns null when the image is missing or baking fails. A random UUID in the path gives each
     * texture its own id, so a new load never overwrites an id that is still registered. On
     * failure the baked image is closed here; after a successful registration, closeTilePreviews
     * releases the texture.
     */
    @Nullable
    private TilePreviewTexture createTilePreviewTexture(SkinThumbnail thumbnail) {
        if (thumbnail.image == null) {
            return null;
        }
        NativeImage baked = null;
        try {
            baked = bakeSkinFrontImage(thumbnail.image, thumbnail.slim, TILE_PREVIEW_SCALE);
            Identifier textureId = Identifier.fromNamespaceAndPath("zentelor", "skin_tile_preview/" + UUID.randomUUID());
            DynamicTexture texture = new DynamicTexture(() -> textureId.getPath(), baked);
            Minecraft.getInstance().getTextureManager().register(textureId, texture);
            return new TilePreviewTexture(textureId, texture);
        } catch (Exception e) {
            if (baked != null) {
                baked.close();
            }
            ZenteLorMod.LOGGER.warn("Failed to bake local tile preview.", e);
            return null;
        }
    }

    /**
     * Builds a 16x32 front view: head at x 4..12 on rows 0..8, body below it on rows 8..20, arms
     * on either side of the body, and legs on rows 20..32, each with its overlay layer. Slim skins
     * use 3-pixel arms, so the left arm starts at x 1 instead of 0. On a 64x32 skin the
     * coordinates at or below row 32 fall outside the image and read as transparent.
     */
    private NativeImage bakeSkinFrontImage(NativeImage source, boolean slim, int scale) {
        NativeImage baked = new NativeImage(source.format(), 16 * scale, 32 * scale, true);
        int armWidth = slim ? 3 : 4;

        // Head + hat
        drawPartFrontToImage(baked, source, 4 * scale, 0, scale, 8, 8, 8, 8, 40, 8);
        // Body + jacket
        drawPartFrontToImage(baked, source, 4 * scale, 8 * scale, scale, 20, 20, 8, 12, 20, 36);
        // Player's left arm (modeled as right arm in skin texture)
        drawPartFrontToImage(baked, source, (4 - armWidth) * scale, 8 * scale, scale, 44, 20, armWidth, 12, 44, 36);
        // Player's right arm (modeled as left arm in skin texture)
        drawPartFrontToImage(baked, source, 12 * scale, 8 * scale, scale, 36, 52, armWidth, 12, 52, 52);
        // Player's left leg (modeled as right leg in skin texture)
        drawPartFrontToImage(baked, source, 4 * scale, 20 * scale, scale, 4, 20, 4, 12, 4, 36);
        // Player's right leg (modeled as left leg in skin texture)
        drawPartFrontToImage(baked, source, 8 * scale, 20 * scale, scale, 20, 52, 4, 12, 4, 52);

        return baked;
    }

    /**
     * Blends each overlay pixel over its base pixel for a w by h region and writes every result as
     * a scale by scale block. Source reads outside the image count as transparent, and results
     * with alpha below 10 are written fully transparent.
     */
    private void drawPartFrontToImage(
            NativeImage destination,
            NativeImage source,
            int dstX,
            int dstY,
            int scale,
            int baseU,
            int baseV,
            int w,
            int h,
            int overlayU,
            int overlayV
    ) {
        int width = source.getWidth();
        int height = source.getHeight();
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int bu = baseU + px;
                int bv = baseV + py;
                int ou = overlayU + px;
                int ov = overlayV + py;

                int baseColor = (bu >= 0 && bu < width && bv >= 0 && bv < height) ? source.getPixel(bu, bv) : 0x00000000;
                int overlayColor = (ou >= 0 && ou < width && ov >= 0 && ov < height) ? source.getPixel(ou, ov) : 0x00000000;
                int color = blend(overlayColor, baseColor);

                int x0 = dstX + px * scale;
                int y0 = dstY + py * scale;
                int out = ((color >>> 24) & 0xFF) < 10 ? 0x00000000 : color;
                for (int sy = 0; sy < scale; sy++) {
                    for (int sx = 0; sx < scale; sx++) {
                        destination.setPixel(x0 + sx, y0 + sy, out);
                    }
                }
            }
        }
    }

    /**
     * Straight-alpha "over" blend of top onto bottom: alpha 0 returns bottom and 255 returns top.
     * For example, top alpha 128 over an opaque bottom gives alpha 128 + 255 * 127 / 255 = 255,
     * with each channel (top * 128 + bottom * 127) / 255.
     */
    private int blend(int top, int bottom) {
        int aTop = (top >>> 24) & 0xFF;
        if (aTop <= 0) {
            return bottom;
        }
        if (aTop >= 255) {
            return top;
        }

        int aBottom = (bottom >>> 24) & 0xFF;
        int rTop = (top >>> 16) & 0xFF;
        int gTop = (top >>> 8) & 0xFF;
        int bTop = top & 0xFF;
        int rBottom = (bottom >>> 16) & 0xFF;
        int gBottom = (bottom >>> 8) & 0xFF;
        int bBottom = bottom & 0xFF;

        int outA = aTop + (aBottom * (255 - aTop) / 255);
        int outR = (rTop * aTop + rBottom * (255 - aTop)) / 255;
        int outG = (gTop * aTop + gBottom * (255 - aTop)) / 255;
        int outB = (bTop * aTop + bBottom * (255 - aTop)) / 255;

        return (outA << 24) | (outR << 16) | (outG << 8) | outB;
    }

    /**
     * Treats the preview as a square of the widget's size at its position.
     */
    private boolean isMouseOverPreview(double mouseX, double mouseY) {
        if (previewWidget == null) {
            return false;
        }
        int px = previewWidget.getX();
        int py = previewWidget.getY();
        int s = previewWidget.getSize();
        return mouseX >= px && mouseX < px + s && mouseY >= py && mouseY < py + s;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Pressing the right button over the preview first snaps back to the default facing; if
        // the widget then takes the press, auto-rotation stops until mouseReleased ends the drag.
        if (event.buttonInfo().button() == 1 && previewWidget != null) {
            double mx = event.x();
            double my = event.y();
            if (isMouseOverPreview(mx, my)) {
                previewWidget.setPresetView(PREVIEW_DEFAULT_FACING_YAW);
            }
            if (previewWidget.mouseClicked(mx, my, 1)) {
                previewRightButtonRotate = true;
                previewWidget.setAutoRotate(false);
                return true;
            }
        }
        // Left clicks on a tile only select it; other clicks fall through to super so the buttons
        // keep working.
        if (event.buttonInfo().button() == 0 && !skinFiles.isEmpty()) {
            Integer index = getClickedTileIndex(event.x(), event.y());
            if (index != null) {
                onSkinSelected(index);
                return true;
            }
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Only right-button drags reach the preview widget; all others go to super.
        if (previewWidget != null && event.buttonInfo().button() == 1) {
            if (previewWidget.mouseDragged(event.x(), event.y(), 1, dragX, dragY)) {
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Runs only for rotations this screen started: it snaps back to the default yaw and
        // resumes auto-rotation.
        if (previewWidget != null && event.buttonInfo().button() == 1 && previewRightButtonRotate) {
            previewWidget.mouseReleased(event.x(), event.y(), 1);
            previewWidget.setPresetView(PREVIEW_DEFAULT_FACING_YAW);
            previewWidget.setAutoRotate(true);
            previewRightButtonRotate = false;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    /**
     * Esc leads here; like the Close button it releases the preview, images and textures, but it
     * ends with super.onClose instead of switching to exitTarget.
     */
    @Override
    public void onClose() {
        if (previewWidget != null) {
            previewWidget.cleanup();
        }
        closeThumbnails();
        closeTilePreviews();
        super.onClose();
    }

    /**
     * Holds a decoded skin, or a null image when reading failed, together with the slim flag; the
     * image stays open until closeThumbnails runs.
     */
    private static class SkinThumbnail {
        final @Nullable NativeImage image;
        final boolean slim;

        private SkinThumbnail(@Nullable NativeImage image, boolean slim) {
            this.image = image;
            this.slim = slim;
        }
    }

    /**
     * Pairs a registered texture id with its texture so that closeTilePreviews can release the
     * registration and close the texture.
     */
    private static final class TilePreviewTexture {
        private final Identifier textureId;
        private final DynamicTexture texture;

        private TilePreviewTexture(Identifier textureId, DynamicTexture texture) {
            this.textureId = textureId;
            this.texture = texture;
        }
    }
}
