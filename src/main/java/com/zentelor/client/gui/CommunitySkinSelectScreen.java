package com.zentelor.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.ZenteLorMod;
import com.zentelor.client.McCompat;
import com.zentelor.client.community.CommunityCategories;
import com.zentelor.client.community.CommunityFileHelper;
import com.zentelor.client.community.CommunityServices;
import com.zentelor.client.community.datasource.CommunitySkinDataSource;
import com.zentelor.client.community.model.SkinGalleryItem;
import com.zentelor.client.community.model.SkinImportResult;
import com.zentelor.client.community.model.SkinPage;
import com.zentelor.client.community.model.SkinSourceType;
import com.zentelor.client.community.service.CommunityServiceException;
import com.zentelor.client.community.service.CommunitySkinFilter;
import com.zentelor.client.community.service.CommunitySortOrder;
import com.zentelor.client.community.service.MinecraftSkinImporter;
import com.zentelor.client.gui.widget.PlayerModelWidget;
import com.zentelor.client.skin.SkinManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class CommunitySkinSelectScreen extends Screen {
	/** Layout geometry for community tile cells and grid stepping. */
	private static final int TILE_WIDTH = 72;
	private static final int TILE_HEIGHT = 92;
	private static final int TILE_GAP = 8;
	/**
	 * Hard caps on grid dimensions, folded into {@link #getTilesPerRow()} and
	 * {@link #getVisibleRows()} after the per-pixel-width / per-pixel-height
	 * computation runs.
	 */
	private static final int MAX_TILE_ROWS = 4;
	private static final int MAX_TILE_COLUMNS = 8;
	private static final int GRID_TOP = 90;
	private static final int FOOTER_PAGINATION_BUTTON_WIDTH = 56;
	private static final int FOOTER_ACTION_BUTTON_WIDTH = 64;
	private static final int FOOTER_BUTTON_HEIGHT = 20;
	private static final int FOOTER_BUTTON_SPACING = 4;
	/** Filter bar geometry (search box + cycling Category/Sort buttons). */
	private static final int FILTER_ROW_Y = GRID_TOP - 48;
	private static final int FILTER_ROW_HEIGHT = 18;
	private static final int TILE_PREVIEW_SCALE = 2;
	private static final int TILE_PREVIEW_WIDTH = 16 * TILE_PREVIEW_SCALE;
	/**
	 * 8 head rows plus 24 body and leg rows, times the scale: 16 × 2 = 32 wide and (8 + 24) × 2 =
	 * 64 high. Must stay equal to the size bakeSkinFrontImage produces.
	 */
	private static final int TILE_PREVIEW_HEIGHT = 8 * TILE_PREVIEW_SCALE + 24 * TILE_PREVIEW_SCALE;
	/**
	 * Yaw for {@link com.zentelor.client.gui.widget.PlayerModelWidget#setPresetView(float)} on the Community right-hand model,
	 * chosen so the model faces the viewer.
	 */
	private static final float PREVIEW_DEFAULT_FACING_YAW = 20.0f;

	/**
	 * Community filter category buckets, derived from
	 * {@link CommunityCategories#UPLOAD_CHOICES} so a category added to that
	 * list automatically appears in the filter bar in the same position.
	 * <p>
	 * "All" is prepended for the no-op browse case and "Uncategorized" is
	 * appended for rows without a matching category.
	 */
	private static final List<String> FILTER_CATEGORY_CHOICES = buildFilterChoices();
	/** Virtual threads keep Next/Prev cheap while long-running community downloads are in flight. */
	private static final ExecutorService TILE_DOWNLOAD_EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();

	private static List<String> buildFilterChoices() {
		List<String> choices = new ArrayList<>();
		choices.add("All");
		choices.addAll(CommunityCategories.UPLOAD_CHOICES);
		choices.add("Uncategorized");
		// Immutable copy; filterCategoryIndex stores positions in this list.
		return List.copyOf(choices);
	}

	private final @Nullable Screen parent;
	private final @Nullable Screen exitTarget;
	private final List<CommunityTile> tiles = new ArrayList<>();
	private final CommunitySkinDataSource dataSource;
	private int currentPage = 0;
	private int selectedIndex = -1;
	private boolean hasNextPage = false;
	/** Number of pages in the result set, or -1 when the total is unknown. */
	private int totalPages = -1;
	private boolean loading = false;
	/**
	 * Incremented every time a fresh page load is kicked off. Load tasks snapshot
	 * this at launch; when their completion callback runs on the main thread,
	 * a mismatch means a newer load was started (e.g. the user clicked Next
	 * twice quickly), so the stale results are discarded — their decoded
	 * NativeImages closed — instead of clobbering the grid.
	 */
	private int loadGeneration = 0;
	private String gridStatusMessage = "";
	private String panelStatusMessage = "";
	/**
	 * Tile-per-page count at the last layout pass. Used to detect window
	 * resizes that change {@link #getTilesPerPage()}: when this differs from
	 * {@code getTilesPerPage()} the grid is reloaded from the first page.
	 */
	private int lastLayoutPageSize = -1;

	/** Index into {@link #FILTER_CATEGORY_CHOICES}; 0 = "All" (no filter). */
	private int filterCategoryIndex = 0;
	/** Index into {@link CommunitySortOrder#values()}. Defaults to NEWEST. */
	private int sortOrderIndex = 0;
	/** Current search query; empty string means no name filter. */
	private String searchText = "";
	/** Tracks which skin ids the user has already credited with a download this session, so re-applies don't keep bumping the count. */
	private final Set<String> countedSkinIds = new HashSet<>();

	private Button prevPageButton;
	private Button nextPageButton;
	private Button saveButton;
	private Button applyButton;
	private Button deleteButton;
	private Button categoryButton;
	private Button sortButton;
	private EditBox searchBox;

	private PlayerModelWidget previewWidget;
	/** True while the right mouse button is dragging rotation from within the preview rect. */
	private boolean previewRightButtonRotate;
	/** Top branding for the right-hand preview (same layout idea as SkinSelectScreen). */
	private int previewBrandCenterX;
	private int previewBrandY;
	/** Current viewer's community user id, captured off-thread on each page load. */
	private volatile String currentUserId = "";
	/** When non-zero, the next Delete click inside this window confirms the removal. */
	private long deleteConfirmTimeMs = 0L;

	public CommunitySkinSelectScreen(@Nullable final Screen parent) {
		super(Component.literal("ZenteLor - Community"));
		this.parent = parent;
		// Resolved once here; both the Local button and Close use it.
		this.exitTarget = resolveExitTarget(parent);
		this.dataSource = new CommunitySkinDataSource(CommunityServices.getSkinService());
	}

	@Nullable
	Screen getExitTarget() {
		return this.exitTarget;
	}

	/**
	 * Unwraps a parent that is itself a SkinSelectScreen or CommunitySkinSelectScreen, so Close
	 * goes to that screen's exit target rather than back to it. The result may be null.
	 */
	@Nullable
	private static Screen resolveExitTarget(@Nullable final Screen parent) {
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
		this.clearWidgets();

		int padding = 10;
		int buttonHeight = FOOTER_BUTTON_HEIGHT;
		int footerY = this.height - buttonHeight - padding;

		// Pagination on the left; action group right-aligned.
		this.prevPageButton = this.addRenderableWidget(
			Button.builder(Component.literal("Prev"), button -> {
				if (this.currentPage > 0 && !this.loading) {
					this.currentPage--;
					this.reloadCommunityPage();
				}
			}).bounds(padding, footerY, FOOTER_PAGINATION_BUTTON_WIDTH, buttonHeight).build()
		);

		this.nextPageButton = this.addRenderableWidget(
			Button.builder(Component.literal("Next"), button -> {
				if (this.hasNextPage && !this.loading) {
					this.currentPage++;
					this.reloadCommunityPage();
				}
			}).bounds(padding + FOOTER_PAGINATION_BUTTON_WIDTH + FOOTER_BUTTON_SPACING, footerY, FOOTER_PAGINATION_BUTTON_WIDTH, buttonHeight).build()
		);

		// Right-aligned action group; Delete is only shown for the current user's own uploads.
		int totalButtons = 4;
		int buttonWidth = FOOTER_ACTION_BUTTON_WIDTH;
		// Four 64 px buttons and three 4 px gaps make 268 px, right-aligned against the padding.
		// getFooterPageCounterX() repeats this sum.
		int groupWidth = (totalButtons * buttonWidth) + ((totalButtons - 1) * FOOTER_BUTTON_SPACING);
		int groupStartX = this.width - padding - groupWidth;

		this.saveButton = this.addRenderableWidget(
			Button.builder(Component.literal("Save"), button -> this.saveSelectedToLocal())
				.bounds(groupStartX, footerY, buttonWidth, buttonHeight).build()
		);
		this.applyButton = this.addRenderableWidget(
			Button.builder(Component.literal("Apply"), button -> this.applySelectedSkin())
				.bounds(groupStartX + buttonWidth + FOOTER_BUTTON_SPACING, footerY, buttonWidth, buttonHeight).build()
		);
		this.deleteButton = this.addRenderableWidget(
			Button.builder(Component.literal("Delete"), button -> this.handleDeleteClick())
				.bounds(groupStartX + (buttonWidth + FOOTER_BUTTON_SPACING) * 2, footerY, buttonWidth, buttonHeight).build()
		);
		this.addRenderableWidget(
			Button.builder(Component.literal("Close"), button -> {
				// Releases what onClose releases before leaving.
				if (this.previewWidget != null) {
					this.previewWidget.cleanup();
				}
				closeTiles();
				McCompat.setScreen(Minecraft.getInstance(), this.exitTarget);
			})
				.bounds(groupStartX + (buttonWidth + FOOTER_BUTTON_SPACING) * 3, footerY, buttonWidth, buttonHeight).build()
		);

		// Initialize player model preview widget on the right side
		int leftPanelWidth = (int) (this.width * 0.70f) - (padding * 2);
		int rightPanelLeft = padding + leftPanelWidth + padding * 2;
		int rightPanelRight = this.width - padding;
		int previewX = rightPanelLeft + padding;
		// Leave room for preview branding text above the model.
		int previewY = 122;
		int previewWidth = rightPanelRight - previewX - padding;
		int previewMaxHeight = Math.max(80, footerY - previewY - 10);
		// The model widget is square: the smaller of panel width and the space above the footer,
		// never under 80. Example at 854×480: min(217, 318) = 217.
		int previewSize = Math.max(80, Math.min(previewWidth, previewMaxHeight));

		this.previewWidget = new PlayerModelWidget(
			previewX,
			previewY,
			previewSize,
			null,
			(u, v) -> {},
			() -> {},
			() -> {}
		);
		this.previewWidget.setShowOverlayLayer(true);
		this.previewWidget.setAutoRotate(true);
		this.previewWidget.setPresetView(PREVIEW_DEFAULT_FACING_YAW);
		this.previewWidget.setShowGrid(false);
		this.previewWidget.setShowInfoText(false);
		this.previewBrandCenterX = previewX + previewSize / 2;
		this.previewBrandY = previewY + 6;

		// Right-corner utility buttons for switching screens.
		int folderButtonHeight = FOOTER_BUTTON_HEIGHT;
		int aboutButtonWidth = 48;
		int localButtonWidth = 84;
		int headerY = 8;
		this.addRenderableWidget(
			Button.builder(Component.literal("Local"), button -> McCompat.setScreen(Minecraft.getInstance(), new SkinSelectScreen(this.exitTarget)))
				.bounds(this.width - padding - aboutButtonWidth - 6 - localButtonWidth, headerY, localButtonWidth, folderButtonHeight).build()
		);
		this.addRenderableWidget(
			Button.builder(Component.literal("About"), button -> McCompat.setScreen(Minecraft.getInstance(), new AboutZenteLorScreen(this)))
				.bounds(this.width - padding - aboutButtonWidth, headerY, aboutButtonWidth, folderButtonHeight).build()
		);

		// Filter bar above the grid: name search + cycling buttons for category/sort.
		int filterLeft = padding;
		int searchWidth = 120;
		int goWidth = 50;
		int categoryWidth = 140;
		int gap = 6;

		// Preserve the in-progress query across screen rebuilds so it isn't
		// wiped when init() runs again (e.g. window resize).
		String priorSearch = this.searchBox == null ? this.searchText : this.searchBox.getValue();
		this.searchBox = new EditBox(
			this.font,
			filterLeft,
			FILTER_ROW_Y,
			searchWidth,
			FILTER_ROW_HEIGHT,
			Component.literal("Search")
		);
		this.searchBox.setMaxLength(256);
		this.searchBox.setHint(Component.literal("Name, IGN or skin URL..."));
		// On the first init() searchBox is still null, so the box starts from searchText. On later
		// inits, e.g. a resize, the box's own text is carried over, even if it was never submitted
		// and so differs from searchText.
		this.searchBox.setValue(priorSearch);
		this.addRenderableWidget(this.searchBox);

		this.addRenderableWidget(Button.builder(Component.literal("Search"), b -> this.applySearch())
			.bounds(filterLeft + searchWidth + gap, FILTER_ROW_Y, goWidth, FILTER_ROW_HEIGHT)
			.build());

		String categoryLabel = "Category: " + this.currentFilterCategoryLabel();
		this.categoryButton = this.addRenderableWidget(
			Button.builder(Component.literal(categoryLabel), b -> this.cycleFilterCategory())
				.bounds(filterLeft + searchWidth + gap + goWidth + gap, FILTER_ROW_Y, categoryWidth, FILTER_ROW_HEIGHT)
				.tooltip(Tooltip.create(Component.literal("Click to cycle: " + String.join(", ", FILTER_CATEGORY_CHOICES))))
				.build()
		);

		int sortWidth = 130;
		String sortLabel = "Sort: " + this.currentSortOrder().getLabel();
		this.sortButton = this.addRenderableWidget(
			Button.builder(Component.literal(sortLabel), b -> this.cycleSortOrder())
				.bounds(filterLeft + searchWidth + gap + goWidth + gap + categoryWidth + gap, FILTER_ROW_Y, sortWidth, FILTER_ROW_HEIGHT)
				.tooltip(Tooltip.create(Component.literal("Click to cycle: " + sortOrderChoicesLabel())))
				.build()
		);

		// Capture the tile-per-page count so tick() can react when a resize
		// changes the number of columns/rows that fit.
		this.lastLayoutPageSize = Math.max(1, this.getTilesPerPage());

		// A URL search shows only the looked-up skin; otherwise load a community page.
		if (isUrl(this.searchText)) {
			// init() runs again on each resize, so this repeats the lookup or page load for the
			// current state; a URL search shows only its single looked-up tile.
			reloadLookupSkin();
		} else {
			this.reloadCommunityPage();
		}
	}

	/**
	 * Display label for the currently active category filter, taken from
	 * {@link #FILTER_CATEGORY_CHOICES}; falls back to the first choice ("All")
	 * when the index is out of range.
	 */
	private String currentFilterCategoryLabel() {
		if (this.filterCategoryIndex < 0 || this.filterCategoryIndex >= FILTER_CATEGORY_CHOICES.size()) {
			return FILTER_CATEGORY_CHOICES.get(0);
		}
		return FILTER_CATEGORY_CHOICES.get(this.filterCategoryIndex);
	}

	/** Comma-separated list of sort options for the tooltip on the sort button. */
	private static String sortOrderChoicesLabel() {
		StringBuilder sb = new StringBuilder();
		for (CommunitySortOrder order : CommunitySortOrder.values()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(order.getLabel());
		}
		return sb.toString();
	}

	private CommunitySortOrder currentSortOrder() {
		CommunitySortOrder[] values = CommunitySortOrder.values();
		if (this.sortOrderIndex < 0 || this.sortOrderIndex >= values.length) {
			return CommunitySortOrder.NEWEST;
		}
		return values[this.sortOrderIndex];
	}

	/**
	 * Builds a {@link CommunitySkinFilter} from the current filter bar state.
	 * The Category row's "All" choice is mapped to {@code null} so no category
	 * filtering is applied.
	 */
	private CommunitySkinFilter buildActiveFilter() {
		String category = this.currentFilterCategoryLabel();
		// "All" becomes null so no category filter is sent; "Uncategorized" and the other choices
		// go out as their label. A blank search sends null, anything else is trimmed.
		String effectiveCategory = "All".equalsIgnoreCase(category) ? null : category;
		String effectiveSearch = this.searchText == null || this.searchText.isBlank()
			? null : this.searchText.trim();
		return new CommunitySkinFilter(effectiveCategory, effectiveSearch, this.currentSortOrder());
	}

	private void cycleFilterCategory() {
		// Wraps past the last choice back to "All"; every change clears the cache and starts again
		// at page 0.
		this.filterCategoryIndex = (this.filterCategoryIndex + 1) % FILTER_CATEGORY_CHOICES.size();
		if (this.categoryButton != null) {
			this.categoryButton.setMessage(Component.literal("Category: " + this.currentFilterCategoryLabel()));
		}
		this.onFilterChanged();
	}

	private void cycleSortOrder() {
		this.sortOrderIndex = (this.sortOrderIndex + 1) % CommunitySortOrder.values().length;
		if (this.sortButton != null) {
			this.sortButton.setMessage(Component.literal("Sort: " + this.currentSortOrder().getLabel()));
		}
		this.onFilterChanged();
	}

	private void applySearch() {
		String newText = this.searchBox == null ? "" : this.searchBox.getValue().trim();
		// Compared after trimming, so re-submitting the same query, or adding only spaces, does
		// not reload.
		if (newText.equals(this.searchText)) {
			return; // nothing to do
		}
		this.searchText = newText;

		if (newText.isBlank()) {
			// User cleared the search – go back to browsing
			onFilterChanged();
			return;
		}

		if (isUrl(newText)) {
			// Direct URL input – lookup the skin and display only that one
			this.dataSource.clearCache();
			this.currentPage = 0;
			reloadLookupSkin();
			return;
		}

		// General search goes through the community filter.
		onFilterChanged();
	}

	private static boolean isUrl(final String text) {
		return text.toLowerCase(Locale.ROOT).startsWith("http://")
			|| text.toLowerCase(Locale.ROOT).startsWith("https://");
	}

	/** A string is likely a Minecraft IGN if it matches the official pattern. */
	private static boolean isLikelyIGN(final String text) {
		// String.matches needs the whole text to fit: 3 to 16 letters, digits or underscores. "ab"
		// and "my name" are not treated as player names.
		return text != null && text.matches("[a-zA-Z0-9_]{3,16}");
	}

	private void onFilterChanged() {
		this.dataSource.clearCache();
		this.currentPage = 0;
		this.reloadCommunityPage();
	}

	/** Looks up a single skin by IGN or URL and displays it as the only tile. */
	private void reloadLookupSkin() {
		final String input = this.searchText;
		if (input == null || input.isBlank()) {
			return;
		}
		this.loadGeneration++;
		final int gen = this.loadGeneration;
		this.loading = true;
		this.gridStatusMessage = "Looking up skin...";
		this.selectedIndex = -1;
		if (this.previewWidget != null) {
			this.previewWidget.setSkinImage(null, false);
		}
		closeTiles();
		updateActionButtons();
		updatePageButtons();
		// Starting a lookup also disarms any pending delete.
		this.deleteConfirmTimeMs = 0L;

		final boolean isUrl = input.toLowerCase(Locale.ROOT).startsWith("http://")
			|| input.toLowerCase(Locale.ROOT).startsWith("https://");

		CompletableFuture.runAsync(() -> {
			try {
				SkinImportResult result = isUrl
					? MinecraftSkinImporter.lookupByUrl(input)
					: MinecraftSkinImporter.lookupByUsername(input);

				try (ByteArrayInputStream in = new ByteArrayInputStream(result.getPngBytes())) {
					NativeImage image = NativeImage.read(in);
					// Any reported model other than "SLIM" is shown with 4-pixel arms.
					boolean slim = "SLIM".equals(result.getSkinModel());
					SkinGalleryItem item = SkinGalleryItem.local("import:" + UUID.randomUUID(), result.getDisplayName(), null);
					CommunityTile tile = new CommunityTile(item, image, result.getPngBytes(), slim);

					Minecraft.getInstance().execute(() -> {
						// A later lookup or page load has bumped loadGeneration, so this tile will
						// never reach the grid. Its NativeImage is closed here because nothing
						// else holds it.
						if (gen != this.loadGeneration) {
							if (tile.image != null) {
								tile.image.close();
							}
							return;
						}
						closeTiles();
						tile.preview = createTilePreviewTexture(tile.image, tile.slim);
						this.tiles.add(tile);
						this.loading = false;
						this.hasNextPage = false;
						this.totalPages = -1;
						this.gridStatusMessage = "";
						this.selectedIndex = 0;
						this.panelStatusMessage = "Imported: " + result.getSourceLabel();
						this.updatePreview();
						this.updateActionButtons();
						this.updatePageButtons();
					});
				}
			} catch (CommunityServiceException | IOException e) {
				ZenteLorMod.LOGGER.warn("Skin lookup failed for '{}'", input, e);
				Minecraft.getInstance().execute(() -> {
					if (gen != this.loadGeneration) {
						return;
					}
					this.loading = false;
					this.hasNextPage = false;
					this.totalPages = -1;
					this.gridStatusMessage = "Lookup failed: " + e.getMessage();
					this.updatePreview();
					this.updateActionButtons();
					this.updatePageButtons();
				});
			}
		});
	}

	/** Loads one page of community skins. */
	private void reloadCommunityPage() {
		// The generation is bumped before anything else so that every callback still pending from
		// an earlier page, lookup or prepend sees a mismatch and drops its result. The preview is
		// cleared before closeTiles() so it stops pointing at images that are about to be closed.
		this.loadGeneration++;
		final int gen = this.loadGeneration;
		this.loading = true;
		this.gridStatusMessage = "Loading community skins...";
		this.selectedIndex = -1;
		if (this.previewWidget != null) {
			this.previewWidget.setSkinImage(null, false);
		}
		closeTiles();
		updateActionButtons();
		updatePageButtons();

		// Page size, filter and page index are captured here on the client thread, so clicks made
		// while the worker runs cannot change what it requests. The same pageSize later divides
		// the total count, keeping totalPages consistent with the request.
		final int pageSize = Math.max(1, getTilesPerPage());
		final CommunitySkinFilter filter = this.buildActiveFilter();
		final int page = this.currentPage;

		CompletableFuture.runAsync(() -> {
			try {
				// Refresh the current-user id off-thread so we can decide per
				// tile whether the Delete button applies.
				try {
					// Written on the worker and read by updateActionButtons() on the client
					// thread, hence the volatile field. Any failure leaves it empty, which hides
					// Delete for every tile.
					this.currentUserId = CommunityServices.getSkinService().getCurrentUserId();
				} catch (Exception e) {
					this.currentUserId = "";
				}

				SkinPage skinPage = this.dataSource.loadPage(page, pageSize, filter);
				// Kick off every tile download in parallel on a dedicated
				// virtual-thread executor so slow HTTP fetches do not occupy
				// shared work-stealing pool workers.
				List<CompletableFuture<CommunityTile>> futures = new ArrayList<>();
				for (SkinGalleryItem item : skinPage.getItems()) {
					futures.add(CompletableFuture
						.supplyAsync(() -> downloadCommunityTile(item), TILE_DOWNLOAD_EXECUTOR));
				}
				// Waits until every tile download has finished, failed ones included, before
				// anything reaches the grid, so a page appears all at once.
				CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).exceptionally(e -> null).join();

				// Any tile that failed to download surfaces as an exception from join().
				// Collect partial results (so their NativeImages get closed on failure)
				// and raise a single error for the grid.
				List<CommunityTile> loaded = new ArrayList<>();
				Throwable firstError = null;
				for (CompletableFuture<CommunityTile> future : futures) {
					try {
						loaded.add(future.join());
					} catch (CompletionException ce) {
						if (firstError == null) {
							firstError = ce.getCause() != null ? ce.getCause() : ce;
						}
					}
				}

				if (firstError != null) {
					for (CommunityTile tile : loaded) {
						if (tile.image != null) {
							tile.image.close();
						}
					}
					if (firstError instanceof CommunityServiceException cse) {
						throw cse;
					} else if (firstError instanceof IOException ioe) {
						throw ioe;
					} else {
						throw new IOException("Failed to load a community skin tile", firstError);
					}
				}

				Minecraft.getInstance().execute(() -> {
					// Stale page: every decoded image of this batch is closed, since the grid
					// never took ownership. No preview textures were created for them yet, so only
					// the NativeImages need freeing.
					if (gen != this.loadGeneration) {
						for (CommunityTile t : loaded) {
							if (t.image != null) {
								t.image.close();
							}
						}
						return;
					}
					closeTiles();
					for (CommunityTile tile : loaded) {
						// Decoding happened on the worker; creating and registering each preview
						// texture is left to this client-thread callback.
						tile.preview = createTilePreviewTexture(tile.image, tile.slim);
					}
					this.tiles.addAll(loaded);
					this.hasNextPage = skinPage.hasNextPage();
					// A negative total means the count is unknown and yields -1. Example: 45 skins
					// at 21 per page gives ceil(2.14) = 3 pages; a total of 0 still reports 1
					// page.
					this.totalPages = skinPage.getTotalCount() >= 0
						? Math.max(1, (int) Math.ceil((double) skinPage.getTotalCount() / pageSize))
						: -1;
					this.loading = false;
					String lookupText = this.searchText;
					// Only a query matching the player-name pattern, and only on page 0, also gets
					// an official player lookup after the community results. "Searching for
					// skin..." stands in for the empty-grid message until that lookup answers.
					boolean willLookup = lookupText != null && isLikelyIGN(lookupText) && this.currentPage == 0;
					if (this.tiles.isEmpty() && willLookup) {
						this.gridStatusMessage = "Searching for skin...";
					} else {
						this.gridStatusMessage = this.tiles.isEmpty()
							? "No community skins found."
							: "";
					}
					if (!this.tiles.isEmpty()) {
						this.selectedIndex = 0;
					}
					this.updatePreview();
					this.updateActionButtons();
					this.updatePageButtons();
					if (willLookup) {
						// The lookup carries this load's generation, so its tile is thrown away if
						// the user pages, filters or resizes before it returns.
						tryLookupAndPrepend(gen, lookupText.trim());
					}
				});
			} catch (CommunityServiceException | IOException e) {
				ZenteLorMod.LOGGER.warn("Failed to load community skins", e);
				Minecraft.getInstance().execute(() -> {
					if (gen != this.loadGeneration) {
						return;
					}
					this.loading = false;
					this.hasNextPage = false;
					this.totalPages = -1;
					this.gridStatusMessage = "Community unavailable: " + e.getMessage();
					this.updatePreview();
					this.updateActionButtons();
					this.updatePageButtons();
				});
			}
		});
	}

	/**
	 * Called after the first page of an IGN-like search has loaded.
	 * Looks the name up as a Minecraft player and prepends the result tile
	 * to the community results.
	 */
	private void tryLookupAndPrepend(final int gen, final String username) {
		CompletableFuture.runAsync(() -> {
			// Build the tile locally, then hand it off to the main-thread lambda below.
			CommunityTile lookupTile = null;
			try {
				SkinImportResult result = MinecraftSkinImporter.lookupByUsername(username);
				try (ByteArrayInputStream in = new ByteArrayInputStream(result.getPngBytes())) {
					NativeImage image = NativeImage.read(in);
					boolean slim = "SLIM".equals(result.getSkinModel());
					SkinGalleryItem item = SkinGalleryItem.local("import:" + UUID.randomUUID(),
						result.getDisplayName(), null);
					lookupTile = new CommunityTile(item, image, result.getPngBytes(), slim);
				}
			} catch (Exception e) {
				// Lookup failed (user doesn't exist, network error, etc.) — that's expected.
				// Only replace the grid status when there are no community tiles to show.
				ZenteLorMod.LOGGER.debug("IGN lookup failed for '{}': {}", username, e.getMessage());
				Minecraft.getInstance().execute(() -> {
					if (gen != this.loadGeneration) return;
					// A failed player lookup only replaces the message when no community tiles
					// were found; otherwise the grid stays as loaded.
					if (this.tiles.isEmpty()) {
						this.gridStatusMessage = "No skins found.";
						this.updateActionButtons();
						this.updatePageButtons();
					}
				});
				return;
			}

			final CommunityTile tile = lookupTile;
			Minecraft.getInstance().execute(() -> {
				if (gen != this.loadGeneration) {
					if (tile.image != null) tile.image.close();
					return;
				}
				tile.preview = createTilePreviewTexture(tile.image, tile.slim);
				if (tile.preview != null) {
					// Drop the last community tile to make room so we don't
					// exceed the grid capacity.
					if (this.tiles.size() >= getTilesPerPage()) {
						CommunityTile last = this.tiles.remove(this.tiles.size() - 1);
						if (last.preview != null) {
							Minecraft.getInstance().getTextureManager().release(last.preview.textureId);
							last.preview.texture.close();
						}
						if (last.image != null) {
							last.image.close();
						}
					}
					// The looked-up player always goes first. When the grid was already full, the
					// last community tile was released above, so the count stays at
					// getTilesPerPage().
					this.tiles.add(0, tile);
					// Shifts the selection by one so the tile the user had selected stays selected
					// after the insert; with no selection the new tile becomes the selection.
					if (this.selectedIndex >= 0) {
						this.selectedIndex++;
					} else {
						this.selectedIndex = 0;
					}
				} else {
					tile.image.close(); // preview failed, release the native image
				}

				this.gridStatusMessage = this.tiles.isEmpty()
					? "No skins found." : "";
				this.updatePreview();
				this.updateActionButtons();
			});
		});
	}

	/**
	 * Downloads a community tile's PNG and decodes it into a
	 * {@link NativeImage}. Called on a background thread — must not touch any
	 * GPU state. Failures are wrapped in a {@link CompletionException} so
	 * {@link CompletableFuture} can propagate both service-layer and I/O
	 * failures through {@code join()}.
	 */
	private static CommunityTile downloadCommunityTile(SkinGalleryItem item) {
		try {
			byte[] bytes = CommunityServices.getSkinService().downloadSkin(item);
			try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
				NativeImage image = NativeImage.read(in);
				// Community downloads decide slim from the image pixels, while player and URL
				// lookups use the model the importer reports.
				boolean slim = SkinManager.detectSkinModelFromImage(image) == PlayerModelType.SLIM;
				return new CommunityTile(item, image, bytes, slim);
			}
		} catch (CommunityServiceException | IOException e) {
			// Wrapped unchecked so this method can serve as a supplyAsync supplier; the original
			// exception is kept as the cause.
			throw new CompletionException(e);
		}
	}

	private void saveSelectedToLocal() {
		CommunityTile selected = getSelectedTile();
		if (selected == null) {
			return;
		}
		try {
			Path saved = CommunityFileHelper.saveToLocalSkins(selected.pngBytes, selected.item.getDisplayName());
			this.panelStatusMessage = "Saved to local: " + saved.getFileName();
			creditDownloadOnce(selected.item.getId());
		} catch (IOException e) {
			this.panelStatusMessage = "Save failed: " + e.getMessage();
		}
	}

	private void applySelectedSkin() {
		CommunityTile selected = getSelectedTile();
		if (selected == null) {
			return;
		}

		NativeImage.Format format = selected.image.format();
		if (format == null) {
			format = NativeImage.Format.RGBA;
		}
		// closeTiles() closes selected.image on the next page change, so the skin manager receives
		// its own copy of the pixels instead of the tile's image. A null format falls back to
		// RGBA.
		NativeImage copy = new NativeImage(format, selected.image.getWidth(), selected.image.getHeight(), false);
		copy.copyFrom(selected.image);
		SkinManager.applySkinFromImage(copy, selected.item.getDisplayName());
		this.panelStatusMessage = "Applied community skin.";
		creditDownloadOnce(selected.item.getId());
	}

	/**
	 * Credits a community skin with one download, at most once per skin id
	 * per screen. Imported skins ("import:" ids) are never credited.
	 */
	private void creditDownloadOnce(final String skinId) {
		// Tiles made by a player or URL lookup get an "import:"-prefixed random id and are not
		// community rows, so they are never credited. The increment runs on a background future
		// and a failure is only logged at debug level.
		if (skinId == null || skinId.isBlank() || skinId.startsWith("import:")) {
			return;
		}
		// Set.add returns false for an id already credited, so Save followed by Apply, or repeated
		// Applies, send one increment per skin for this screen instance.
		if (!this.countedSkinIds.add(skinId)) {
			return;
		}
		CompletableFuture.runAsync(() -> {
			try {
				CommunityServices.getSkinService().incrementDownloadCount(skinId);
			} catch (Exception e) {
				ZenteLorMod.LOGGER.debug("Download count increment failed for {}: {}", skinId, e.getMessage());
			}
		});
	}

	/**
	 * Two-click destructive action: the first click arms a 3-second window,
	 * the second click within that window performs the actual delete.
	 */
	private void handleDeleteClick() {
		CommunityTile selected = getSelectedTile();
		// Ignored while any load or delete is running, so a delete cannot target a tile the
		// pending load is about to replace.
		if (selected == null || this.loading) {
			return;
		}
		long now = System.currentTimeMillis();
		// A second click within 3000 ms of arming deletes; an armed time of 0 means not armed. Any
		// later click re-arms instead.
		if (this.deleteConfirmTimeMs > 0L && (now - this.deleteConfirmTimeMs) < 3000L) {
			executeDelete(selected);
			return;
		}
		this.deleteConfirmTimeMs = now;
		if (this.deleteButton != null) {
			this.deleteButton.setMessage(Component.literal("Confirm"));
		}
		this.panelStatusMessage = "Click Delete again to confirm removal.";
	}

	private void executeDelete(CommunityTile selected) {
		final String skinId = selected.item.getId();
		// Outside a world there is no local player, and an empty string is sent as the Minecraft
		// UUID.
		final String minecraftUuid = Minecraft.getInstance().player != null
			&& Minecraft.getInstance().player.getGameProfile().id() != null
				? Minecraft.getInstance().player.getGameProfile().id().toString()
				: "";
		this.loading = true;
		this.gridStatusMessage = "Deleting skin...";
		this.updateActionButtons();
		this.updatePageButtons();
		this.deleteConfirmTimeMs = 0L;

		CompletableFuture.runAsync(() -> {
			try {
				CommunityServices.getSkinService().deleteSkin(skinId, minecraftUuid);
				// After a successful delete the grid is emptied and reloaded from page 0 with a
				// cleared cache.
				Minecraft.getInstance().execute(() -> {
					this.loading = false;
					this.panelStatusMessage = "Skin removed from community.";
					this.selectedIndex = -1;
					if (this.previewWidget != null) {
						this.previewWidget.setSkinImage(null, false);
					}
					closeTiles();
					this.updatePreview();
					this.updateActionButtons();
					this.updatePageButtons();
					// Force a fresh page load so the deleted row disappears from the grid.
					this.dataSource.clearCache();
					this.currentPage = 0;
					this.reloadCommunityPage();
				});
			} catch (Exception e) {
				ZenteLorMod.LOGGER.warn("Failed to delete skin {}", skinId, e);
				Minecraft.getInstance().execute(() -> {
					this.loading = false;
					this.panelStatusMessage = "Delete failed: " + e.getMessage();
					this.updateActionButtons();
					this.updatePageButtons();
				});
			}
		});
	}

	private @Nullable CommunityTile getSelectedTile() {
		// Returns null for -1 and for any index past the current list, e.g. while a load has
		// emptied the grid.
		if (this.selectedIndex < 0 || this.selectedIndex >= this.tiles.size()) {
			return null;
		}
		return this.tiles.get(this.selectedIndex);
	}

	private void updatePreview() {
		if (this.previewWidget == null) {
			return;
		}
		CommunityTile tile = getSelectedTile();
		if (tile != null) {
			this.previewWidget.setSkinImage(tile.image, tile.slim);
		} else {
			this.previewWidget.setSkinImage(null, false);
		}
	}

	private void updatePageButtons() {
		if (this.prevPageButton != null) {
			this.prevPageButton.active = !this.loading && this.currentPage > 0;
		}
		if (this.nextPageButton != null) {
			this.nextPageButton.active = !this.loading && this.hasNextPage;
		}
	}

	private void updateActionButtons() {
		boolean hasSelection = getSelectedTile() != null;
		if (this.saveButton != null) {
			this.saveButton.active = hasSelection && !this.loading;
		}
		if (this.applyButton != null) {
			this.applyButton.active = hasSelection && !this.loading;
		}
		if (this.deleteButton != null) {
			CommunityTile selected = getSelectedTile();
			boolean isOwner = false;
			if (selected != null) {
				String ownerId = selected.item.getUploaderUserId();
				isOwner = ownerId != null && !ownerId.isBlank()
					&& !this.currentUserId.isBlank()
					&& ownerId.equals(this.currentUserId);
			}
			// Delete is shown only when the tile's uploader id equals the current user id and
			// neither is blank.
			this.deleteButton.visible = isOwner;
			// Reset the armed state once the 3-second confirm window has expired.
			if (isOwner && this.deleteConfirmTimeMs > 0L
				&& System.currentTimeMillis() - this.deleteConfirmTimeMs > 3000L) {
				this.deleteConfirmTimeMs = 0L;
				this.deleteButton.setMessage(Component.literal("Delete"));
			}
			this.deleteButton.active = hasSelection && !this.loading && isOwner;
		}
	}

	/**
	 * Each tile owns its preview texture and its NativeImage: the texture is released from the
	 * texture manager and closed, then the image is closed. Callers are UI handlers or callbacks
	 * posted with Minecraft.execute, so this runs on the client thread.
	 */
	private void closeTiles() {
		Minecraft mc = Minecraft.getInstance();
		for (CommunityTile tile : this.tiles) {
			if (tile.preview != null) {
				mc.getTextureManager().release(tile.preview.textureId);
				tile.preview.texture.close();
			}
			if (tile.image != null) {
				tile.image.close();
			}
		}
		this.tiles.clear();
	}

	/**
	 * Padding 10 and the 70 % split repeat init() and extractRenderState(); all copies must change
	 * together or the grid and panels drift apart.
	 */
	private int getTilesPerRow() {
		int padding = 10;
		int leftPanelWidth = (int) (this.width * 0.70f) - (padding * 2);
		// A row of n tiles has only n - 1 gaps, hence the added TILE_GAP. Example: width 854 gives
		// (int) 597.8 - 20 = 577 px, and (577 + 8) / 80 = 7 columns.
		int columns = (leftPanelWidth + TILE_GAP) / (TILE_WIDTH + TILE_GAP);
		// Cap the number of columns on very wide windows.
		return Math.max(1, Math.min(MAX_TILE_COLUMNS, columns));
	}

	private int getTilesPerPage() {
		return getTilesPerRow() * getVisibleRows();
	}

	private int getVisibleRows() {
		// Use the full tile height and consider the footer row when computing
		// how much vertical space the grid has. Adjacent rows are separated by TILE_GAP.
		int padding = 10;
		int buttonHeight = FOOTER_BUTTON_HEIGHT;
		int footerY = this.height - buttonHeight - padding;
		int availableHeight = Math.max(0, footerY - GRID_TOP - padding);
		int perRowHeight = TILE_HEIGHT + TILE_GAP;
		// Example: height 480 gives footerY 450, 450 - 90 - 10 = 350 px, and 350 / 100 = 3 rows;
		// with 7 columns that is 21 tiles per page. At least one row is always reported, even when
		// the window is too short to show it.
		int rows = availableHeight / perRowHeight;
		// Hard cap on rows, even on tall monitors.
		return Math.max(1, Math.min(MAX_TILE_ROWS, rows));
	}

	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Opaque dark backdrop.
		guiGraphics.fill(0, 0, this.width, this.height, 0xFF1A1A2E);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

		SkinHeaderHelper.drawHeader(guiGraphics, this.font, this.width, this.getTitle());

		// Left panel border.
		int padding = 10;
		int leftPanelX = padding;
		int leftPanelWidth = (int) (this.width * 0.70f) - (padding * 2);
		// Right panel border and labels
		int rightPanelLeft = leftPanelX + leftPanelWidth + padding * 2;
		int rightPanelRight = this.width - padding;
		guiGraphics.fill(leftPanelX - 2, 36, leftPanelX + leftPanelWidth + 2, this.height - 36, 0x66222222);
		guiGraphics.fill(rightPanelLeft - 2, 36, rightPanelRight + 2, this.height - 36, 0x66162233);

		guiGraphics.text(
			this.font,
			Component.literal("Search community skins or enter a player IGN / skin URL"),
			padding,
			40 + 24,
			0xFF667788
		);

		renderTiles(guiGraphics, mouseX, mouseY);
		this.renderPlayerPreview(guiGraphics, mouseX, mouseY);

		// Right panel info (selected skin)
		CommunityTile selected = getSelectedTile();
		if (selected != null) {
			boolean isImported = selected.item.getSourceType() != SkinSourceType.COMMUNITY;

			guiGraphics.text(
				this.font,
				Component.literal("Selected skin:"),
				rightPanelLeft,
				44 + 6,
				0xFFFFFFFF
			);
			guiGraphics.text(
				this.font,
				Component.literal(selected.item.getDisplayName()),
				rightPanelLeft,
				44 + 20,
				0xFFFFFFAA
			);
			if (isImported) {
				guiGraphics.text(
					this.font,
					Component.literal("Source: Official (Mojang)"),
					rightPanelLeft,
					44 + 34,
					0xFFFFD700
				);
			} else {
				String category = selected.item.getCategory();
				if (category == null || category.isBlank()) {
					category = "Uncategorized";
				}
				guiGraphics.text(
					this.font,
					Component.literal("Category: " + category),
					rightPanelLeft,
					44 + 34,
					0xFFCCCCCC
				);
			}

			// Uploader/attribution line directly under the model preview
			int uploaderY = this.previewWidget.getY() + this.previewWidget.getSize() + 10;
			if (isImported) {
				// Tell the user this tile didn't come from the community;
				// they need to Save it to keep it locally.
				guiGraphics.text(
					this.font,
					Component.literal("Not from community — Save to keep it locally"),
					rightPanelLeft,
					uploaderY,
					0xFF88D1FF
				);
			} else {
				String uploader = selected.item.getUploaderName();
				if (uploader == null || uploader.isBlank()) {
					uploader = "unknown";
				}
				guiGraphics.text(
					this.font,
					Component.literal("Uploaded by: " + uploader),
					rightPanelLeft,
					uploaderY,
					0xFF88D1FF
				);
			}

			String description = selected.item.getDescription();
			if (description != null && !description.isBlank()) {
				// At least 40 px wide, so a very narrow panel still has room to wrap into.
				int descMaxWidth = Math.max(40, rightPanelRight - rightPanelLeft - padding);
				int descLineHeight = this.font.lineHeight;
				int descY = uploaderY + this.font.lineHeight + 4;
				int descBottom = this.height - 36 - padding;
				// Reserves two lines and 4 px when a panel status is shown, so the description
				// stops above drawPanelStatusBottom().
				if (!this.panelStatusMessage.isBlank()) {
					descBottom -= this.font.lineHeight * 2 + 4;
				}
				List<String> descLines = wrapWordsToWidth(description, descMaxWidth);
				for (String line : descLines) {
					// Lines that would cross the bottom limit are dropped rather than drawn over
					// the status area.
					if (descY + descLineHeight > descBottom) {
						break;
					}
					guiGraphics.text(this.font, Component.literal(line), rightPanelLeft, descY, 0xFFCCCCCC);
					descY += descLineHeight;
				}
			}
		} else {
			guiGraphics.text(this.font, Component.literal("Select a community skin"), rightPanelLeft, 44 + 6, 0xFFAAAAAA);
		}

		guiGraphics.text(this.font, Component.literal(this.pageCounterLabel()), this.getFooterPageCounterX(), this.height - 24, 0xFFAAAAAA);
		if (!this.gridStatusMessage.isBlank()) {
			drawGridStatusCentered(guiGraphics, leftPanelX, leftPanelWidth, padding);
		}
		if (!this.panelStatusMessage.isBlank()) {
			drawPanelStatusBottom(guiGraphics, rightPanelLeft, rightPanelRight, padding);
		}
		drawPreviewBranding(guiGraphics);
	}

	private void drawPreviewBranding(GuiGraphicsExtractor guiGraphics) {
		if (this.previewWidget == null) {
			return;
		}
		guiGraphics.centeredText(
			this.font,
			Component.literal("ZenteLor"),
			this.previewBrandCenterX,
			this.previewBrandY,
			0xFFFFFFFF
		);
	}

	private void drawGridStatusCentered(GuiGraphicsExtractor guiGraphics, int leftPanelX, int leftPanelWidth, int padding) {
		int footerY = this.height - FOOTER_BUTTON_HEIGHT - padding;
		int gridBottom = footerY - padding;
		int gridCenterX = leftPanelX + leftPanelWidth / 2;
		int gridCenterY = (GRID_TOP + gridBottom) / 2;
		int maxTextWidth = Math.max(40, leftPanelWidth - 24);
		List<String> lines = wrapWordsToWidth(this.gridStatusMessage, maxTextWidth);
		int lineHeight = this.font.lineHeight;
		int totalHeight = lines.size() * lineHeight;
		int y = gridCenterY - totalHeight / 2;
		for (String line : lines) {
			guiGraphics.centeredText(this.font, Component.literal(line), gridCenterX, y, 0xFF88D1FF);
			y += lineHeight;
		}
	}

	private void drawPanelStatusBottom(GuiGraphicsExtractor guiGraphics, int rightPanelLeft, int rightPanelRight, int padding) {
		int maxWidth = Math.max(40, rightPanelRight - rightPanelLeft - padding * 2);
		List<String> lines = wrapWordsToWidth(this.panelStatusMessage, maxWidth);
		int lineHeight = this.font.lineHeight;
		int bottomY = this.height - 36 - padding;
		// Lines are stacked upward from the panel bottom, so a longer message grows toward the
		// preview, not off screen.
		int y = bottomY - lines.size() * lineHeight;
		int x = rightPanelLeft + padding;
		for (String line : lines) {
			guiGraphics.text(this.font, Component.literal(line), x, y, 0xFF88D1FF);
			y += lineHeight;
		}
	}

	private List<String> wrapWordsToWidth(final String text, final int maxWidth) {
		List<String> lines = new ArrayList<>();
		if (text == null || text.isEmpty()) {
			return lines;
		}

		StringBuilder line = new StringBuilder();
		// Splits on single spaces; runs of spaces give empty words that are skipped, so they
		// collapse to one.
		for (String word : text.split(" ")) {
			if (word.isEmpty()) {
				continue;
			}

			String candidate = line.isEmpty() ? word : line + " " + word;
			if (this.font.width(candidate) <= maxWidth) {
				line.setLength(0);
				line.append(candidate);
				continue;
			}

			if (!line.isEmpty()) {
				lines.add(line.toString());
				line.setLength(0);
			}

			if (this.font.width(word) <= maxWidth) {
				line.append(word);
				continue;
			}

			String remainder = word;
			while (!remainder.isEmpty()) {
				// A single word wider than the line is cut into width-sized pieces, each on its
				// own line.
				String part = this.font.plainSubstrByWidth(remainder, maxWidth);
				lines.add(part);
				remainder = remainder.substring(part.length());
			}
		}

		if (!line.isEmpty()) {
			lines.add(line.toString());
		}
		return lines;
	}

	/**
	 * Known total: "Page 2/3". Unknown total: "Page 2+" while a next page exists, plain "Page 2"
	 * otherwise.
	 */
	private String pageCounterLabel() {
		if (this.totalPages > 0) {
			return "Page " + (this.currentPage + 1) + "/" + this.totalPages;
		}
		return "Page " + (this.currentPage + 1) + (this.hasNextPage ? "+" : "");
	}

	private int getFooterPageCounterX() {
		int padding = 10;
		int leftEnd = padding + FOOTER_PAGINATION_BUTTON_WIDTH + FOOTER_BUTTON_SPACING + FOOTER_PAGINATION_BUTTON_WIDTH;
		int totalButtons = 4;
		int groupWidth = (totalButtons * FOOTER_ACTION_BUTTON_WIDTH) + ((totalButtons - 1) * FOOTER_BUTTON_SPACING);
		int groupStartX = this.width - padding - groupWidth;
		String pageText = this.pageCounterLabel();
		int textWidth = this.font.width(pageText);
		int available = Math.max(0, groupStartX - leftEnd);
		// Centres the label between the Next button and the action group, never closer than 8 px
		// to Next. Example at width 854: leftEnd 126, the group starts at 576, leaving 450 px.
		return leftEnd + Math.max(8, (available - textWidth) / 2);
	}

	private void renderPlayerPreview(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
		// Use the interactive PlayerModelWidget for 3D preview
		if (this.previewWidget != null) {
			this.previewWidget.extractRenderState(guiGraphics, mouseX, mouseY, 0f);
		}
	}

	private void renderTiles(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
		// Use padding = 10 to match init() computations
		int padding = 10;
		int leftPanelX = padding;
		int perRow = getTilesPerRow();
		// Deferred tooltip so the popup isn't drawn beneath a later tile.
		String hoveredCountTooltip = null;
		int hoveredTooltipX = 0;
		int hoveredTooltipY = 0;
		for (int i = 0; i < this.tiles.size(); i++) {
			int row = i / perRow;
			int col = i % perRow;
			int tileX = leftPanelX + col * (TILE_WIDTH + TILE_GAP);
			int tileY = GRID_TOP + row * (TILE_HEIGHT + TILE_GAP);
			CommunityTile tile = this.tiles.get(i);

			boolean isImported = tile.item.getSourceType() != SkinSourceType.COMMUNITY;

			// Selection/origin indication: background and border shift per
			// selected state and per source (community vs imported).
			int bgColor;
			int borderColor;
			if (i == this.selectedIndex) {
				bgColor = isImported ? 0xFF2E4A20 : 0xFF25405C;
				borderColor = isImported ? 0xFFFFD700 : 0xFF00D4FF;
			} else {
				bgColor = isImported ? 0xFF1E2A1E : 0xFF1E1E2A;
				borderColor = isImported ? 0xFF886600 : 0xFF4A4A66;
			}
			guiGraphics.fill(tileX, tileY, tileX + TILE_WIDTH, tileY + TILE_HEIGHT, bgColor);
			guiGraphics.fill(tileX - 1, tileY - 1, tileX + TILE_WIDTH + 1, tileY, borderColor);
			guiGraphics.fill(tileX - 1, tileY + TILE_HEIGHT, tileX + TILE_WIDTH + 1, tileY + TILE_HEIGHT + 1, borderColor);
			guiGraphics.fill(tileX - 1, tileY, tileX, tileY + TILE_HEIGHT, borderColor);
			guiGraphics.fill(tileX + TILE_WIDTH, tileY, tileX + TILE_WIDTH + 1, tileY + TILE_HEIGHT, borderColor);

			int previewX = tileX + (TILE_WIDTH - TILE_PREVIEW_WIDTH) / 2;
			int previewY = tileY + 16;
			if (tile.preview != null) {
				guiGraphics.blit(
					tile.preview.textureId,
					previewX,
					previewY,
					previewX + TILE_PREVIEW_WIDTH,
					previewY + TILE_PREVIEW_HEIGHT,
					0f,
					1f,
					0f,
					1f
				);
			}

			// Community tiles show the download count bottom-right; imported tiles
			// show their display name top-right.
			if (tile.item.getSourceType() == SkinSourceType.COMMUNITY) {
				String countLabel = "↓ " + formatDownloadCount(tile.item.getDownloadCount());
				int labelWidth = this.font.width(countLabel);
				int labelX = tileX + TILE_WIDTH - labelWidth - 3;
				int labelY = tileY + TILE_HEIGHT - this.font.lineHeight;
				guiGraphics.text(this.font, Component.literal(countLabel), labelX, labelY, 0xFF88D1FF);

				// Defer the hover tooltip until the main tile loop finishes
				// so it isn't covered by a later tile's opaque render.
				if (mouseX >= labelX && mouseX < labelX + labelWidth && mouseY >= labelY && mouseY < labelY + this.font.lineHeight) {
					// %,d inserts the default locale's grouping separators, e.g. "12,345
					// downloads".
					hoveredCountTooltip = String.format("%,d downloads", tile.item.getDownloadCount());
					hoveredTooltipX = mouseX;
					hoveredTooltipY = mouseY;
				}
			} else {
				String name = tile.item.getDisplayName();
				int labelWidth = this.font.width(name);
				int labelX = tileX + TILE_WIDTH - labelWidth - 3;
				int labelY = tileY + 4;
				guiGraphics.text(this.font, Component.literal(name), labelX, labelY, 0xFFFFD700);
			}
		}

		// Draw the tooltip after the whole tile loop so it's not covered by any tile.
		if (hoveredCountTooltip != null) {
			renderSimpleTooltip(guiGraphics, hoveredCountTooltip, hoveredTooltipX, hoveredTooltipY);
		}
	}

	/**
	 * Minimal single-line tooltip renderer for the community grid, drawn on
	 * top of the already-drawn tile grid.
	 */
	private void renderSimpleTooltip(final GuiGraphicsExtractor guiGraphics, final String text, final int mouseX, final int mouseY) {
		int textWidth = this.font.width(text);
		int boxX = mouseX + 12;
		int boxY = mouseY - 12;
		guiGraphics.fill(boxX - 2, boxY - 2, boxX + textWidth + 2, boxY + 10, 0xCC000000);
		guiGraphics.text(this.font, Component.literal(text), boxX, boxY, 0xFFFFFFFF);
	}

	/** Compact download-count formatter: 1234 -> "1.2k", 999 -> "999". */
	private static String formatDownloadCount(int count) {
		// Example: 1234 becomes "1.2k" and 999999 becomes "1000.0k". String.format uses the
		// default locale, so the decimal separator can be a comma.
		if (count >= 1000) {
			return String.format("%.1fk", count / 1000.0);
		}
		return String.valueOf(count);
	}

	private @Nullable TilePreviewTexture createTilePreviewTexture(final NativeImage image, boolean slim) {
		NativeImage baked = null;
		try {
			baked = bakeSkinFrontImage(image, slim, TILE_PREVIEW_SCALE);
			// A random path gives every tile its own texture id, so tiles from different pages
			// never share a registration.
			Identifier textureId = Identifier.fromNamespaceAndPath(
				"zentelor",
				"community_tile_preview/" + UUID.randomUUID()
			);
			// On success the baked image belongs to the DynamicTexture and is freed through
			// closeTiles(); only the failure path closes it here. The source image stays with the
			// tile.
			DynamicTexture texture = new DynamicTexture(textureId::getPath, baked);
			Minecraft.getInstance().getTextureManager().register(textureId, texture);
			return new TilePreviewTexture(textureId, texture);
		} catch (Exception e) {
			if (baked != null) {
				baked.close();
			}
			ZenteLorMod.LOGGER.warn("Failed to bake community tile preview.", e);
			return null;
		}
	}

	/**
	 * Scaled flat front-view composite (16×32 pixels per scale unit: head,
	 * body, arms and legs with their overlay layers blended on top).
	 */
	private NativeImage bakeSkinFrontImage(final NativeImage image, final boolean slim, final int scale) {
		// 16×32 source pixels times the scale; at scale 2 this is 32×64, the same as
		// TILE_PREVIEW_WIDTH × TILE_PREVIEW_HEIGHT, so the blit with UVs 0..1 draws it without
		// stretching. Slim skins take 3-pixel-wide arms, classic ones 4.
		NativeImage baked = new NativeImage(image.format(), 16 * scale, 32 * scale, true);
		int armWidth = slim ? 3 : 4;
		drawPartFrontToImage(baked, image, 4 * scale, 0, scale, 8, 8, 8, 8, 40, 8);
		drawPartFrontToImage(baked, image, 4 * scale, 8 * scale, scale, 20, 20, 8, 12, 20, 36);
		drawPartFrontToImage(baked, image, (4 - armWidth) * scale, 8 * scale, scale, 44, 20, armWidth, 12, 44, 36);
		drawPartFrontToImage(baked, image, 12 * scale, 8 * scale, scale, 36, 52, armWidth, 12, 52, 52);
		drawPartFrontToImage(baked, image, 4 * scale, 20 * scale, scale, 4, 20, 4, 12, 4, 36);
		drawPartFrontToImage(baked, image, 8 * scale, 20 * scale, scale, 20, 52, 4, 12, 4, 52);
		return baked;
	}

	private void drawPartFrontToImage(
		final NativeImage destination,
		final NativeImage image,
		final int dstX,
		final int dstY,
		final int scale,
		final int baseU,
		final int baseV,
		final int w,
		final int h,
		final int overlayU,
		final int overlayV
	) {
		int width = image.getWidth();
		int height = image.getHeight();
		for (int py = 0; py < h; py++) {
			for (int px = 0; px < w; px++) {
				int bu = baseU + px;
				int bv = baseV + py;
				int ou = overlayU + px;
				int ov = overlayV + py;
				// Coordinates outside the source image read as 0, i.e. fully transparent. On a
				// 64×32 image every v of 32 or more is out of range, so those faces and overlays
				// come out empty instead of being read out of bounds.
				int baseColor = (bu >= 0 && bu < width && bv >= 0 && bv < height) ? image.getPixel(bu, bv) : 0;
				int overlayColor = (ou >= 0 && ou < width && ov >= 0 && ov < height) ? image.getPixel(ou, ov) : 0;
				int color = blend(overlayColor, baseColor);
				int x0 = dstX + px * scale;
				int y0 = dstY + py * scale;
				// Pixels with alpha below 10 are written as fully transparent 0 rather than as a
				// faint colour, so a near-transparent pixel ends up with no colour at all.
				int out = (color >>> 24 & 0xFF) < 10 ? 0 : color;
				for (int sy = 0; sy < scale; sy++) {
					for (int sx = 0; sx < scale; sx++) {
						destination.setPixel(x0 + sx, y0 + sy, out);
					}
				}
			}
		}
	}

	private int blend(final int top, final int bottom) {
		int aTop = (top >>> 24) & 0xFF;
		// A fully transparent top returns the bottom unchanged and an opaque top replaces it; only
		// partial alpha needs the arithmetic below.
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
		// Example: top 0x80FF0000 over opaque black gives alpha 128 + 255*127/255 = 255 and red
		// (255*128)/255 = 128, so 0xFF800000.
		int outA = aTop + (aBottom * (255 - aTop) / 255);
		int outR = (rTop * aTop + rBottom * (255 - aTop)) / 255;
		int outG = (gTop * aTop + gBottom * (255 - aTop)) / 255;
		int outB = (bTop * aTop + bBottom * (255 - aTop)) / 255;
		return (outA << 24) | (outR << 16) | (outG << 8) | outB;
	}

	private boolean isMouseOverPreview(final double mouseX, final double mouseY) {
		if (this.previewWidget == null) {
			return false;
		}
		int px = this.previewWidget.getX();
		int py = this.previewWidget.getY();
		int s = this.previewWidget.getSize();
		return mouseX >= px && mouseX < px + s && mouseY >= py && mouseY < py + s;
	}

	@Override
	public boolean mouseClicked(final MouseButtonEvent event, final boolean doubled) {
		if (event.buttonInfo().button() == 1 && this.previewWidget != null) {
			double mx = event.x();
			double my = event.y();
			// A right-click inside the preview always turns the model back to face the viewer,
			// even if the widget then declines the press.
			if (isMouseOverPreview(mx, my)) {
				this.previewWidget.setPresetView(PREVIEW_DEFAULT_FACING_YAW);
			}
			// If the widget takes the right press, auto-rotation pauses until release and the flag
			// records that this screen started the drag.
			if (this.previewWidget.mouseClicked(mx, my, 1)) {
				this.previewRightButtonRotate = true;
				this.previewWidget.setAutoRotate(false);
				return true;
			}
		}
		if (event.buttonInfo().button() == 0 && !this.tiles.isEmpty()) {
			Integer index = getClickedTileIndex(event.x(), event.y());
			if (index != null) {
				this.selectedIndex = index;
				// Choosing a tile disarms a pending delete, so the confirm click cannot hit a
				// different skin than the one armed.
				this.deleteConfirmTimeMs = 0L;
				if (this.deleteButton != null) {
					this.deleteButton.setMessage(Component.literal("Delete"));
				}
				updatePreview();
				updateActionButtons();
				return true;
			}
		}

		return super.mouseClicked(event, doubled);
	}

	@Override
	public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
		if (this.previewWidget != null && event.buttonInfo().button() == 1
			&& this.previewWidget.mouseDragged(event.x(), event.y(), 1, dragX, dragY)) {
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(final MouseButtonEvent event) {
		// Only a drag this screen started is finished here, restoring the facing yaw and
		// auto-rotation; other right-button releases pass straight through.
		if (this.previewWidget != null && event.buttonInfo().button() == 1 && this.previewRightButtonRotate) {
			this.previewWidget.mouseReleased(event.x(), event.y(), 1);
			this.previewWidget.setPresetView(PREVIEW_DEFAULT_FACING_YAW);
			this.previewWidget.setAutoRotate(true);
			this.previewRightButtonRotate = false;
		}
		return super.mouseReleased(event);
	}

	/**
	 * Must use the same grid geometry as renderTiles() (left edge 10, GRID_TOP, tile size plus
	 * TILE_GAP), otherwise clicks select a different tile than the one drawn. The gaps between
	 * tiles select nothing.
	 */
	private @Nullable Integer getClickedTileIndex(final double mouseX, final double mouseY) {
		int leftPanelX = 10;
		int perRow = getTilesPerRow();
		for (int i = 0; i < this.tiles.size(); i++) {
			int row = i / perRow;
			int col = i % perRow;
			int tileX = leftPanelX + col * (TILE_WIDTH + TILE_GAP);
			int tileY = GRID_TOP + row * (TILE_HEIGHT + TILE_GAP);

			if (mouseX >= tileX && mouseX < tileX + TILE_WIDTH && mouseY >= tileY && mouseY < tileY + TILE_HEIGHT) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Tick for auto-rotation of the 3D preview.
	 */
	@Override
	public void tick() {
		super.tick();
		if (this.previewWidget != null) {
			this.previewWidget.tick();
		}
		// If the window was resized such that the per-page capacity changed,
		// reload from the first page so the grid re-layouts cleanly.
		int tpp = Math.max(1, getTilesPerPage());
		// lastLayoutPageSize is -1 until init() has run, so no reload happens before the layout
		// exists. The page index is reset because it was counted in pages of the old size.
		if (this.lastLayoutPageSize >= 0 && tpp != this.lastLayoutPageSize) {
			this.lastLayoutPageSize = tpp;
			this.dataSource.clearCache();
			this.currentPage = 0;
			this.reloadCommunityPage();
		}
	}

	@Override
	public void onClose() {
		if (this.previewWidget != null) {
			this.previewWidget.cleanup();
		}
		// Frees every tile texture and image this screen still holds.
		closeTiles();
		super.onClose();
	}

	@Override
	public boolean keyPressed(final KeyEvent event) {
		// Enter in the search box triggers the search without clicking the "Search" button.
		if (this.searchBox != null && this.searchBox.isFocused() && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)) {
			// Enter and keypad Enter both search; the press is consumed so it goes no further.
			applySearch();
			return true;
		}
		return super.keyPressed(event);
	}

	/**
	 * Holds the decoded image used by the 3D preview, Apply and the tile texture, plus the
	 * original PNG bytes that Save passes to the local store. Once the tile is in the grid,
	 * closeTiles() frees its image and preview; before that, the stale-result paths do.
	 */
	private static final class CommunityTile {
		private final SkinGalleryItem item;
		private final NativeImage image;
		private final byte[] pngBytes;
		private final boolean slim;
		private @Nullable TilePreviewTexture preview;

		private CommunityTile(final SkinGalleryItem item, final NativeImage image, final byte[] pngBytes, final boolean slim) {
			this.item = item;
			this.image = image;
			this.pngBytes = pngBytes;
			this.slim = slim;
		}
	}

	/**
	 * Pairs a registered texture id with its texture so the texture-manager entry and the texture
	 * can be released together.
	 */
	private static final class TilePreviewTexture {
		private final Identifier textureId;
		private final DynamicTexture texture;

		private TilePreviewTexture(final Identifier textureId, final DynamicTexture texture) {
			this.textureId = textureId;
			this.texture = texture;
		}
	}
}
