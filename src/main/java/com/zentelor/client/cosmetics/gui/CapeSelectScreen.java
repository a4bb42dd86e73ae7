/*
 * Shows the mod's bundled capes as a paged grid of tiles, previews the selected one on a model in
 * a right-hand panel, and applies or resets it through CapeManager. init runs loadCapeList, builds
 * the footer and top buttons, sizes the preview square, then loads the preview texture. capeItems
 * and thumbnails are parallel lists, and selectedIndex, appliedIndex and currentPage all index
 * into them. The same 70% left-panel and padding-10 layout arithmetic is repeated in the tile,
 * click and render methods, so clicks land on the tiles that were drawn. Each registered texture
 * is released when the list is rebuilt, when the selection changes, and when the screen closes.
 */
package com.zentelor.client.cosmetics.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.ZenteLorMod;
import com.zentelor.client.McCompat;
import com.zentelor.client.cosmetics.cape.CapeManager;
import com.zentelor.client.cosmetics.cape.CapeTexturePreview;
import com.zentelor.client.gui.AboutZenteLorScreen;
import com.zentelor.client.gui.SkinHeaderHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class CapeSelectScreen extends Screen {
	/**
	 * One tile column or row takes its size plus TILE_GAP: 80 px horizontally and 100 px
	 * vertically.
	 */
	private static final int TILE_WIDTH = 72;
	private static final int TILE_HEIGHT = 92;
	private static final int TILE_GAP = 8;
	private static final int MAX_TILE_ROWS = 4;
	/**
	 * Y coordinate of the first tile row; getVisibleRows, getClickedTileIndex and renderTiles all
	 * start from it.
	 */
	private static final int GRID_TOP = 65;
	private static final int FOOTER_PAGINATION_BUTTON_WIDTH = 56;
	private static final int FOOTER_ACTION_BUTTON_WIDTH = 72;
	private static final int FOOTER_BUTTON_HEIGHT = 20;
	private static final int FOOTER_BUTTON_SPACING = 4;
	/**
	 * The thumbnail is drawn 16 px below the tile top in a 64 px square, which leaves room under
	 * it for the label at TILE_HEIGHT - 14.
	 */
	private static final int CAPE_TILE_PREVIEW_TOP_OFFSET = 16;
	private static final int CAPE_TILE_PREVIEW_SIZE = 64;

	private final Screen parent;
	/**
	 * One slot per bundled cape. Prev/Next move through the gallery in whole pages of
	 * {@link #getTilesPerPage()} tiles.
	 */
	private final List<CapeGalleryItem> capeItems = new ArrayList<>();

	/** Parallel to {@link #capeItems}; the texture id is null when a thumbnail could not be loaded. */
	private final List<CapeThumbnail> thumbnails = new ArrayList<>();
	/**
	 * -1 means no selection. appliedIndex is -1 when the active cape is not one of the listed
	 * items, including after Reset cape.
	 */
	private int selectedIndex = -1;
	private int appliedIndex = -1;
	private int currentPage = 0;
	private Button prevPageButton;
	private Button nextPageButton;
	private Button applyButton;

	/**
	 * Square preview area computed in init; both sides are set to the same previewSize.
	 */
	private int previewX;
	private int previewY;
	private int maxPreviewW;
	private int maxPreviewH;

	/** Decoded width/height of the selected cape image; 0 when no preview is loaded. */
	private int previewTexIw;
	private int previewTexIh;
	/**
	 * A single fixed identifier is reused for every selection, so the previous texture must be
	 * released before the next one is registered.
	 */
	private Identifier previewTextureId;
	private CapeModelPreviewWidget capeModelPreview;

	public CapeSelectScreen(Screen parent) {
		super(Component.literal("ZenteLor - Capes"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		super.init();
		// init runs again when the screen is resized; clearing first means each run starts without
		// the previous layout's widgets.
		this.clearWidgets();
		CapeManager.prepareGalleryFolder();
		this.loadCapeList();

		int padding = 10;
		int leftPanelX = padding;
		// Left panel takes 70% of the width minus padding on both sides: at width 400 it is 280 -
		// 20 = 260 px.
		int leftPanelWidth = (int) (this.width * 0.70F) - padding * 2;
		int buttonHeight = FOOTER_BUTTON_HEIGHT;
		int footerY = this.height - buttonHeight - padding;
		this.prevPageButton = this.addRenderableWidget(Button.builder(Component.literal("Prev"), button -> {
			if (this.currentPage > 0) {
				this.currentPage--;
			}

			this.updatePageButtons();
		}).bounds(padding, footerY, FOOTER_PAGINATION_BUTTON_WIDTH, buttonHeight).build());
		this.nextPageButton = this.addRenderableWidget(Button.builder(Component.literal("Next"), button -> {
			// Next stops on the last page; updatePageButtons then clamps currentPage and greys out
			// whichever button has nowhere to go.
			if (this.currentPage < this.getTotalPages() - 1) {
				this.currentPage++;
			}

			this.updatePageButtons();
		}).bounds(padding + FOOTER_PAGINATION_BUTTON_WIDTH + FOOTER_BUTTON_SPACING, footerY, FOOTER_PAGINATION_BUTTON_WIDTH, buttonHeight).build());
		int totalButtons = 2;
		int buttonWidth = FOOTER_ACTION_BUTTON_WIDTH;
		int buttonSpacing = FOOTER_BUTTON_SPACING;
		// Apply and Close form a right-aligned group of 2 * 72 + 4 = 148 px; at width 400 it
		// starts at x = 400 - 10 - 148 = 242.
		int groupWidth = totalButtons * buttonWidth + (totalButtons - 1) * buttonSpacing;
		int groupStartX = this.width - padding - groupWidth;
		this.applyButton = this.addRenderableWidget(Button.builder(Component.literal("Apply"), button -> this.applySelectedCape()).bounds(groupStartX, footerY, buttonWidth, buttonHeight).build());
		this.addRenderableWidget(Button.builder(Component.literal("Close"), button -> this.leaveToParent()).bounds(groupStartX + buttonWidth + buttonSpacing, footerY, buttonWidth, buttonHeight).build());
		// Button states depend on the list and selection set by loadCapeList above, so they are
		// refreshed only after both buttons exist.
		this.updatePageButtons();
		this.updateActionButtons();

		// At width 400 the right panel starts at 10 + 260 + 20 = 290, so previewX = 300 and
		// previewWidth = 390 - 300 - 10 = 80.
		int rightPanelLeft = leftPanelX + leftPanelWidth + padding * 2;
		int rightPanelRight = this.width - padding;
		this.previewX = rightPanelLeft + padding;
		int previewTop = 122;
		int previewWidth = rightPanelRight - this.previewX - padding;
		// The preview square never goes below 80 px even when the window is too short. At height
		// 240, footerY = 210, 210 - 122 - 10 = 78 becomes 80, and previewSize = max(80, min(80,
		// 80)) = 80.
		int previewMaxHeight = Math.max(80, footerY - previewTop - 10);
		int previewSize = Math.max(80, Math.min(previewWidth, previewMaxHeight));
		this.previewY = previewTop;
		this.maxPreviewW = previewSize;
		this.maxPreviewH = previewSize;
		this.capeModelPreview = new CapeModelPreviewWidget(previewX, previewY, previewX + maxPreviewW, previewY + maxPreviewH);

		int resetButtonWidth = 72;
		int folderY = 8;
		int folderX = 8;
		int rowX = folderX;
		this.addRenderableWidget(Button.builder(Component.literal("Reset cape"), button -> {
			CapeManager.resetToOriginalCape();
			// After a reset no tile shows APPLIED, and the side panel falls back to whatever
			// filename CapeManager still reports as active.
			this.appliedIndex = -1;
			this.updateActionButtons();
		}).bounds(rowX, folderY, resetButtonWidth, 20).build());
		rowX += resetButtonWidth + 6;
		this.addRenderableWidget(Button.builder(Component.literal("Skins"), button -> this.leaveToParent()).bounds(rowX, folderY, 60, 20).build());
		int aboutButtonWidth = 48;
		this.addRenderableWidget(Button.builder(Component.literal("About"), button -> McCompat.setScreen(Minecraft.getInstance(), new AboutZenteLorScreen(this))).bounds(this.width - padding - aboutButtonWidth, folderY, aboutButtonWidth, 20).build());

		// Runs after capeModelPreview exists so the freshly loaded texture id (or null) can be
		// handed to it.
		this.updatePreviewTexture();
		if (this.capeModelPreview != null) {
			this.capeModelPreview.setPreviewCapeTexture(this.previewTextureId);
		}
	}

	private void loadCapeList() {
		// Releases the textures from a previous load before the list is cleared; closeThumbnails
		// itself does not empty the list.
		this.closeThumbnails();
		this.capeItems.clear();
		this.thumbnails.clear();
		// Fixed list of bundled capes only; the gallery folder is not scanned.
		for (String name : CapeManager.BUNDLED_CAPE_FILENAMES) {
			this.capeItems.add(new CapeGalleryItem(null, name));
		}
		String activeBundled = CapeManager.getActiveBundledCapeFilename();
		this.appliedIndex = this.findIndexOfBundledFilename(activeBundled);
		// A selection carried over from an earlier init survives only while it is still in range.
		if (this.selectedIndex >= this.capeItems.size()) {
			this.selectedIndex = -1;
		}
		// With no valid selection, the currently applied cape is preferred; otherwise the first
		// tile is picked.
		if (!this.capeItems.isEmpty() && this.selectedIndex < 0 && this.appliedIndex >= 0) {
			this.selectedIndex = this.appliedIndex;
		} else if (!this.capeItems.isEmpty() && this.selectedIndex < 0) {
			this.selectedIndex = 0;
		}
		// Opens on the page that holds the selection: with 6 tiles per page, selectedIndex 7 gives
		// page 7 / 6 = 1.
		this.currentPage = this.selectedIndex >= 0 ? this.selectedIndex / Math.max(1, this.getTilesPerPage()) : 0;
		// Thumbnails are added in item order so thumbnails.get(i) belongs to capeItems.get(i).
		for (CapeGalleryItem item : this.capeItems) {
			this.thumbnails.add(this.loadBundledThumbnail(item.bundledFilename()));
		}
	}

	/**
	 * Matches on normalized absolute paths. On Windows it also accepts paths whose strings differ
	 * only in letter case. Items without a disk path are skipped, and a null needle returns -1.
	 */
	private int findIndexOfDiskPath(Path needle) {
		if (needle == null) {
			return -1;
		}
		Path normalizedNeedle = needle.toAbsolutePath().normalize();
		String needleStr = normalizedNeedle.toString();
		boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
		for (int i = 0; i < this.capeItems.size(); ++i) {
			Path p = this.capeItems.get(i).diskPath();
			if (p == null) {
				continue;
			}
			Path np = p.toAbsolutePath().normalize();
			if (np.equals(normalizedNeedle)) {
				return i;
			}
			if (windows && np.toString().equalsIgnoreCase(needleStr)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Exact, case-sensitive name comparison; the first matching item wins and null gives -1.
	 */
	private int findIndexOfBundledFilename(@Nullable String filename) {
		if (filename == null) {
			return -1;
		}
		for (int i = 0; i < this.capeItems.size(); ++i) {
			String b = this.capeItems.get(i).bundledFilename();
			if (b != null && b.equals(filename)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A missing resource (null stream) or a read error yields a thumbnail with a null id;
	 * renderTiles then skips the image but still draws the tile and its label.
	 */
	private CapeThumbnail loadBundledThumbnail(String filename) {
		try (InputStream in = CapeManager.openBundledCapeStream(filename)) {
			if (in == null) {
				return new CapeThumbnail(null);
			}
			return readThumbnailFromStream(in, filename.hashCode() + "_" + filename.hashCode());
		} catch (IOException e) {
			ZenteLorMod.LOGGER.warn("Failed to load bundled cape thumbnail {}", filename, e);
			return new CapeThumbnail(null);
		}
	}

	/**
	 * The suffix combines hex hashes of the full normalized path and of the file name, so files
	 * with the same name in different folders get different texture ids.
	 */
	private CapeThumbnail loadThumbnail(Path path) {
		try (InputStream in = Files.newInputStream(path)) {
			String suffix = Integer.toHexString(path.toAbsolutePath().normalize().toString().hashCode())
				+ "_"
				+ Integer.toHexString(path.getFileName().toString().hashCode());
			return readThumbnailFromStream(in, suffix);
		} catch (IOException e) {
			ZenteLorMod.LOGGER.warn("Failed to load cape thumbnail {}", path, e);
			return new CapeThumbnail(null);
		}
	}

	/**
	 * Registers the decoded image under zentelor:cape_thumb/<suffix>; from then on the
	 * DynamicTexture holds the image. An image with a non-positive size is closed here and no
	 * texture is created.
	 */
	private CapeThumbnail readThumbnailFromStream(InputStream in, String suffix) throws IOException {
		NativeImage img = NativeImage.read(in);
		int iw = img.getWidth();
		int ih = img.getHeight();
		if (iw <= 0 || ih <= 0) {
			img.close();
			return new CapeThumbnail(null);
		}
		String uploadName = "zentelor_cape_thumb_" + suffix;
		DynamicTexture dt = new DynamicTexture(() -> uploadName, img);
		Identifier id = Identifier.fromNamespaceAndPath("zentelor", "cape_thumb/" + suffix);
		Minecraft.getInstance().getTextureManager().register(id, dt);
		return new CapeThumbnail(id);
	}

	/**
	 * Only releases the textures in the manager; entries stay in the list until the caller clears
	 * it.
	 */
	private void closeThumbnails() {
		TextureManager textureManager = Minecraft.getInstance().getTextureManager();
		for (CapeThumbnail t : this.thumbnails) {
			if (t.textureId != null) {
				textureManager.release(t.textureId);
			}
		}
	}

	/**
	 * Clearing the field makes a second call a no-op, so leaveToParent and onClose can both call
	 * it.
	 */
	private void releasePreviewTexture() {
		if (this.previewTextureId != null) {
			Minecraft.getInstance().getTextureManager().release(this.previewTextureId);
			this.previewTextureId = null;
		}
	}

	/**
	 * Dimensions are zeroed first, so if any later step bails out the render path sees 0 and skips
	 * the model preview. A disk path takes priority over the bundled filename.
	 */
	private void updatePreviewTexture() {
		this.releasePreviewTexture();
		this.previewTexIw = 0;
		this.previewTexIh = 0;
		CapeGalleryItem item = this.getSelectedGalleryItem();
		if (item == null) {
			return;
		}
		if (item.diskPath() == null && item.bundledFilename() == null) {
			return;
		}
		try (InputStream in = item.diskPath() != null
			? Files.newInputStream(item.diskPath())
			: CapeManager.openBundledCapeStream(item.bundledFilename())) {
			if (in == null) {
				return;
			}
			NativeImage img = NativeImage.read(in);
			int iw = img.getWidth();
			int ih = img.getHeight();
			if (iw <= 0 || ih <= 0) {
				return;
			}
			this.previewTexIw = iw;
			this.previewTexIh = ih;
			// No texture is registered unless CapeTexturePreview reports a non-empty gallery
			// region for this image size.
			CapeTexturePreview.Region r = CapeTexturePreview.galleryUiRegion(iw, ih);
			if (r.rw() <= 0 || r.rh() <= 0) {
				return;
			}
			String name = "zentelor_cape_preview";
			DynamicTexture dt = new DynamicTexture(() -> name, img);
			this.previewTextureId = Identifier.fromNamespaceAndPath("zentelor", "cape_preview_dynamic");
			Minecraft.getInstance().getTextureManager().register(this.previewTextureId, dt);
		} catch (IOException e) {
			ZenteLorMod.LOGGER.error("Failed to build cape preview", e);
		}
	}

	/**
	 * The texture is rebuilt before it is passed on, so the widget gets the new id, or null if
	 * loading failed.
	 */
	private void onCapeSelected(int index) {
		this.selectedIndex = index;
		this.updateActionButtons();
		this.updatePreviewTexture();
		if (this.capeModelPreview != null) {
			this.capeModelPreview.setPreviewCapeTexture(this.previewTextureId);
		}
	}

	/**
	 * A disk path wins over a bundled filename; the applied marker then moves to the current
	 * selection.
	 */
	private void applySelectedCape() {
		CapeGalleryItem item = this.getSelectedGalleryItem();
		if (item == null) {
			return;
		}
		if (item.diskPath() != null) {
			CapeManager.applyCapeFromFile(item.diskPath());
		} else if (item.bundledFilename() != null) {
			CapeManager.applyBundledCape(item.bundledFilename());
		}
		this.appliedIndex = this.selectedIndex;
	}

	@Nullable
	private CapeGalleryItem getSelectedGalleryItem() {
		if (this.selectedIndex >= 0 && this.selectedIndex < this.capeItems.size()) {
			return this.capeItems.get(this.selectedIndex);
		}
		return null;
	}

	/**
	 * getTotalPages is at least 1, so currentPage ends up in 0..totalPages-1, e.g. 0 when the list
	 * is empty.
	 */
	private void updatePageButtons() {
		int totalPages = this.getTotalPages();
		this.currentPage = Math.max(0, Math.min(this.currentPage, totalPages - 1));
		if (this.prevPageButton != null) {
			this.prevPageButton.active = this.currentPage > 0;
		}
		if (this.nextPageButton != null) {
			this.nextPageButton.active = this.currentPage < totalPages - 1;
		}
	}

	/**
	 * Apply is enabled only when selectedIndex points at a real item.
	 */
	private void updateActionButtons() {
		boolean hasSelection = this.getSelectedGalleryItem() != null;
		if (this.applyButton != null) {
			this.applyButton.active = hasSelection;
		}
	}

	private int getTilesPerRow() {
		int padding = 10;
		int leftPanelWidth = (int) (this.width * 0.70F) - padding * 2;
		// One extra gap is added because the last tile needs no trailing gap: a 260 px panel gives
		// (260 + 8) / 80 = 3 tiles. At least one tile per row is kept even on very narrow screens.
		return Math.max(1, (leftPanelWidth + TILE_GAP) / (TILE_WIDTH + TILE_GAP));
	}

	private int getTilesPerPage() {
		return this.getTilesPerRow() * this.getVisibleRows();
	}

	private int getTotalPages() {
		int perPage = Math.max(1, this.getTilesPerPage());
		// Ceiling division: 7 items at 6 per page gives 2 pages, and an empty list still counts as
		// 1 page.
		return Math.max(1, (this.capeItems.size() + perPage - 1) / perPage);
	}

	private int getVisibleRows() {
		int padding = 10;
		int footerY = this.height - FOOTER_BUTTON_HEIGHT - padding;
		// At height 240: footerY = 210, available = 210 - 65 - 10 = 135, and 135 / 100 gives 1
		// row. The result is clamped to 1..4.
		int availableHeight = Math.max(0, footerY - GRID_TOP - padding);
		int perRowHeight = TILE_HEIGHT + TILE_GAP;
		int rows = availableHeight / perRowHeight;
		return Math.max(1, Math.min(MAX_TILE_ROWS, rows));
	}

	@Nullable
	private Integer getClickedTileIndex(double mouseX, double mouseY) {
		int padding = 10;
		int leftPanelX = padding;
		int perRow = this.getTilesPerRow();
		int start = this.currentPage * this.getTilesPerPage();
		int end = Math.min(this.capeItems.size(), start + this.getTilesPerPage());

		for (int i = start; i < end; ++i) {
			int local = i - start;
			int row = local / perRow;
			int col = local % perRow;
			int tileX = leftPanelX + col * (TILE_WIDTH + TILE_GAP);
			int tileY = GRID_TOP + row * (TILE_HEIGHT + TILE_GAP);
			if (mouseX >= tileX && mouseX < tileX + TILE_WIDTH && mouseY >= tileY && mouseY < tileY + TILE_HEIGHT) {
				return i;
			}
		}

		return null;
	}

	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Paints a solid full-screen fill as the background.
		guiGraphics.fill(0, 0, this.width, this.height, 0xFF1A1A2E);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		SkinHeaderHelper.drawHeader(guiGraphics, this.font, this.width, this.getTitle());
		int padding = 10;
		int leftPanelX = padding;
		int leftPanelWidth = (int) (this.width * 0.70F) - padding * 2;
		int rightPanelLeft = leftPanelX + leftPanelWidth + padding * 2;
		int rightPanelRight = this.width - padding;
		guiGraphics.fill(leftPanelX - 2, 36, leftPanelX + leftPanelWidth + 2, this.height - 36, 0x66222222);
		guiGraphics.fill(rightPanelLeft - 2, 36, rightPanelRight + 2, this.height - 36, 0x66162233);
		// An empty list here means CapeManager.BUNDLED_CAPE_FILENAMES had no entries, since
		// loadCapeList adds one item per name.
		if (this.capeItems.isEmpty()) {
			guiGraphics.text(this.font, Component.literal("Bundled cape textures are missing from the mod."), leftPanelX, 50, 0xFFAAAAAA);
			guiGraphics.text(this.font, Component.literal("Preview"), rightPanelLeft, 50, 0xFFCCCCCC);
			guiGraphics.text(this.font, Component.literal("No capes yet."), rightPanelLeft, 64, 0xFFAAAAAA);
		} else {
			this.renderTiles(guiGraphics);
			if (this.capeModelPreview != null) {
				drawCapePreviewChrome(guiGraphics, this.previewX, this.previewY, this.maxPreviewW, this.maxPreviewH);
				// The model is drawn only when updatePreviewTexture registered a texture and
				// recorded a positive size.
				if (this.previewTextureId != null && this.previewTexIw > 0 && this.previewTexIh > 0) {
					this.capeModelPreview.extractRenderState(guiGraphics, partialTick);
				}
			}
			CapeGalleryItem selectedItem = this.selectedIndex >= 0 && this.selectedIndex < this.capeItems.size()
				? this.capeItems.get(this.selectedIndex)
				: null;
			if (selectedItem != null) {
				guiGraphics.text(this.font, Component.literal("Selected cape:"), rightPanelLeft, 50, 0xFFFFFFFF);
				guiGraphics.text(this.font, Component.literal(selectedItem.label()), rightPanelLeft, 64, 0xFFFFFFAA);
			} else {
				guiGraphics.text(this.font, Component.literal("Select a cape to preview"), rightPanelLeft, 50, 0xFFAAAAAA);
			}
			String appliedLabel = null;
			// When the active cape is not in the list, its raw bundled filename is shown instead.
			if (this.appliedIndex >= 0 && this.appliedIndex < this.capeItems.size()) {
				appliedLabel = this.capeItems.get(this.appliedIndex).label();
			} else {
				String b = CapeManager.getActiveBundledCapeFilename();
				if (b != null) {
					appliedLabel = b;
				}
			}
			if (appliedLabel != null) {
				guiGraphics.text(this.font, Component.literal("Applied cape:"), rightPanelLeft, 88, 0xFFCCCCCC);
				guiGraphics.text(this.font, Component.literal(appliedLabel), rightPanelLeft, 102, 0xFF88FF88);
			}
		}
		guiGraphics.text(this.font, Component.literal("Page " + (this.currentPage + 1) + "/" + this.getTotalPages()),
			this.getFooterPageCounterX(),
			this.height - (FOOTER_BUTTON_HEIGHT + 4),
			0xFFAAAAAA);
	}

	/**
	 * Fills a background margin 5 px beyond the preview square, then draws a 1 px border just
	 * outside that margin as four strips.
	 */
	private static void drawCapePreviewChrome(final GuiGraphicsExtractor guiGraphics, final int x, final int y, final int w, final int h) {
		guiGraphics.fill(x - 5, y - 5, x + w + 5, y + h + 5, 0xFF1A1A2E);
		int borderColor = 0xFF00D4FF;
		guiGraphics.fill(x - 6, y - 6, x + w + 6, y - 5, borderColor);
		guiGraphics.fill(x - 6, y + h + 5, x + w + 6, y + h + 6, borderColor);
		guiGraphics.fill(x - 6, y - 5, x - 5, y + h + 5, borderColor);
		guiGraphics.fill(x + w + 5, y - 5, x + w + 6, y + h + 5, borderColor);
	}

	private int getFooterPageCounterX() {
		int padding = 10;
		int leftEnd = padding + FOOTER_PAGINATION_BUTTON_WIDTH + FOOTER_BUTTON_SPACING + FOOTER_PAGINATION_BUTTON_WIDTH;
		int totalButtons = 2;
		int groupWidth = totalButtons * FOOTER_ACTION_BUTTON_WIDTH + (totalButtons - 1) * FOOTER_BUTTON_SPACING;
		int groupStartX = this.width - padding - groupWidth;
		String pageText = "Page " + (this.currentPage + 1) + "/" + this.getTotalPages();
		int textWidth = this.font.width(pageText);
		int available = Math.max(0, groupStartX - leftEnd);
		// Centres the page text in the gap between Next and Apply, and keeps it at least 8 px from
		// Next. leftEnd = 10 + 56 + 4 + 56 = 126; at width 400 the gap is 242 - 126 = 116, so 40
		// px of text starts at 126 + 38 = 164.
		return leftEnd + Math.max(8, (available - textWidth) / 2);
	}

	private void renderTiles(GuiGraphicsExtractor guiGraphics) {
		int padding = 10;
		int leftPanelX = padding;
		int perRow = this.getTilesPerRow();
		int start = this.currentPage * this.getTilesPerPage();
		int end = Math.min(this.capeItems.size(), start + this.getTilesPerPage());

		for (int i = start; i < end; ++i) {
			int local = i - start;
			int row = local / perRow;
			int col = local % perRow;
			int tileX = leftPanelX + col * (TILE_WIDTH + TILE_GAP);
			int tileY = GRID_TOP + row * (TILE_HEIGHT + TILE_GAP);
			// The selected tile gets a different fill and border colour from the rest.
			int bgColor = i == this.selectedIndex ? 0xFF25405C : 0xFF1E1E2A;
			guiGraphics.fill(tileX, tileY, tileX + TILE_WIDTH, tileY + TILE_HEIGHT, bgColor);
			int borderColor = i == this.selectedIndex ? 0xFF00D4FF : 0xFF4A4A66;
			// Four 1 px strips form a border just outside the tile's rectangle.
			guiGraphics.fill(tileX - 1, tileY - 1, tileX + TILE_WIDTH + 1, tileY, borderColor);
			guiGraphics.fill(tileX - 1, tileY + TILE_HEIGHT, tileX + TILE_WIDTH + 1, tileY + TILE_HEIGHT + 1, borderColor);
			guiGraphics.fill(tileX - 1, tileY, tileX, tileY + TILE_HEIGHT, borderColor);
			guiGraphics.fill(tileX + TILE_WIDTH, tileY, tileX + TILE_WIDTH + 1, tileY + TILE_HEIGHT, borderColor);
			if (i == this.appliedIndex) {
				guiGraphics.text(this.font, Component.literal("APPLIED"), tileX + 4, tileY + 4, 0xFF88FF88);
			}
			// Guards the index in case thumbnails is shorter than capeItems.
			CapeThumbnail thumb = i < this.thumbnails.size() ? this.thumbnails.get(i) : null;
			if (thumb != null && thumb.textureId != null) {
				int thumbW = CAPE_TILE_PREVIEW_SIZE;
				int thumbH = CAPE_TILE_PREVIEW_SIZE;
				int thumbX = tileX + (TILE_WIDTH - thumbW) / 2;
				int thumbY = tileY + CAPE_TILE_PREVIEW_TOP_OFFSET;
				// Clips the cape render to a box shifted 4 px left of the thumbnail that extends
				// 10 px below it; the scissor is cleared again right after.
				guiGraphics.enableScissor(thumbX - 4, thumbY, thumbX + thumbW - 4, thumbY + thumbH + 10);
				CapeEntityPreviewRenderer.renderCapeOnlyInRect(guiGraphics, thumb.textureId, thumbX, thumbY, thumbX + thumbW, thumbY + thumbH);
				guiGraphics.disableScissor();
			}
			String fileName = this.capeItems.get(i).label();
			// The label is trimmed to 64 px so it fits inside the 72 px tile.
			String clipped = this.font.plainSubstrByWidth(fileName, 64);
			guiGraphics.centeredText(this.font, Component.literal(clipped), tileX + TILE_WIDTH / 2, tileY + TILE_HEIGHT - 14, 0xFFE0E0E0);
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
		// Only a left click on a tile is consumed; every other click goes to super so the buttons
		// still receive it.
		if (event.buttonInfo().button() == 0 && !this.capeItems.isEmpty()) {
			Integer idx = this.getClickedTileIndex(event.x(), event.y());
			if (idx != null) {
				this.onCapeSelected(idx);
				return true;
			}
		}

		return super.mouseClicked(event, doubled);
	}

	/**
	 * Esc goes through onClose, which releases the same textures as leaveToParent.
	 */
	public boolean shouldCloseOnEsc() {
		return true;
	}

	/** Close and Skins release what onClose releases, then return to the parent. */
	private void leaveToParent() {
		this.releasePreviewTexture();
		this.closeThumbnails();
		McCompat.setScreen(Minecraft.getInstance(), this.parent);
	}

	@Override
	public void onClose() {
		this.releasePreviewTexture();
		this.closeThumbnails();
		super.onClose();
	}

	/**
	 * label prefers the disk file name, then the bundled filename, and gives an empty string when
	 * both are null.
	 */
	private record CapeGalleryItem(@Nullable Path diskPath, @Nullable String bundledFilename) {
		String label() {
			if (this.diskPath != null) {
				return this.diskPath.getFileName().toString();
			}
			return this.bundledFilename != null ? this.bundledFilename : "";
		}
	}

	/**
	 * A null textureId marks a thumbnail that failed to load, and renderTiles skips drawing it.
	 */
	private static final class CapeThumbnail {
		@Nullable
		final Identifier textureId;

		CapeThumbnail(@Nullable Identifier textureId) {
			this.textureId = textureId;
		}
	}
}
