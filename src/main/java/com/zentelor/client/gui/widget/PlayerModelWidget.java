/*
 * Shows a rotatable, zoomable player model built from boxes and maps screen pixels back to skin
 * texels so the user can paint on it. Each frame, extractRenderState first uploads pending skin
 * edits. render3DModel then builds the faces that turn toward the viewer, sorts them far to near
 * and blits each as a textured parallelogram. It also rasterizes each face in software into a
 * per-pixel depth buffer that records the texel left at every pixel. Mouse handlers read those
 * buffers from the latest render: left press and drag report texels through onPixelClicked between
 * the stroke callbacks, right drag rotates, and scroll zooms.
 */
package com.zentelor.client.gui.widget;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.client.skin.SkinUVMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Interactive 3D Player Model Widget for skin editing.
 * Renders a 3D model with accurately mapped skin UVs and allows mouse painting.
 */
public class PlayerModelWidget {
    
    /**
     * Top-left screen pixel of the square model area; the background extends 5 pixels beyond it,
     * the border sits one pixel further out, and the info text is drawn 10 pixels below.
     */
    private final int x, y;
    /**
     * Side length in pixels; the depth and texel buffers hold size*size entries, indexed row-major
     * as (sx - x) + (sy - y) * size.
     */
    private final int size; // Square widget
    
    // Callback for pixel clicks
    private final BiConsumer<Integer, Integer> onPixelClicked;
    /**
     * Optional stroke hooks: start runs on a left press inside the widget before its first pixel
     * report, end on the matching left release; both are null-checked, unlike onPixelClicked.
     */
    private final Runnable onStrokeStart;
    private final Runnable onStrokeEnd;
    
    // Current skin image and texture
    private NativeImage skinImage;
    /**
     * Created lazily by ensureSkinTexture with its own pixel copy; null until the first render or
     * updateTexture call, and again after cleanup.
     */
    private DynamicTexture skinTexture;
    /**
     * Registered under a fresh identifier for each texture; while null, drawFaceTextured skips
     * every face, so nothing is drawn or pickable.
     */
    private Identifier skinTextureId;
    
    // Rotation angles (in degrees)
    private float rotationY = 20; // Horizontal rotation
    /**
     * Pitch in degrees, kept in [-90, 90] by right-drag; yaw above is kept in [-180, 180] by
     * normalizeYaw.
     */
    private float rotationX = -10; // Vertical rotation
    private boolean autoRotate = false;
    /**
     * Auto-rotation speed; tick multiplies it by the elapsed wall-clock time.
     */
    private float rotationSpeedDegPerSecond = 40;
    /**
     * System.nanoTime of the previous auto-rotate tick, with 0 meaning no reference sample yet.
     */
    private long lastAutoRotateNanos = 0L;

    // Zoom
    private float zoom = 1.0f; // 1.0 = default
    /**
     * Scroll zoom is clamped to this range; zoom multiplies the base scale in render3DModel.
     */
    private static final float MIN_ZOOM = 0.5f;
    private static final float MAX_ZOOM = 3.0f;
    
    // Interaction state
    private boolean isDragging = false;
    /**
     * Set by a left press inside the widget; only while it is set do left drags paint.
     */
    private boolean isPainting = false;
    private double lastMouseX, lastMouseY;
    
    // Layer visibility
    private boolean showBaseLayer = true;
    /**
     * A part is drawn only when both its layer flag and its own flag are true; a hidden part also
     * drops out of picking for that frame.
     */
    private boolean showOverlayLayer = true;
    private boolean showBaseHead = true;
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
    /**
     * Selects the rendered geometry only (arm boxes 3 wide instead of 4); UV lookup follows
     * skinIsSlim instead.
     */
    private boolean useSlimModel = false;
    private boolean skinIsSlim = false; // True if the skin's arm layout is Slim (3-px wide) vs Classic (4-px wide); independent of the rendered model
    
    // Preview settings
    private boolean showGrid = true;
    private boolean showInfoText = true;
    /**
     * ARGB fill behind the model, 5 pixels larger than the model area on each side.
     */
    private int previewBackgroundColor = 0xFF1A1A2E;
     
    // Selection state for hover/highlight
    private SkinUVMapper.BodyPart selectedBodyPart = SkinUVMapper.BodyPart.HEAD;
     
    // Clickable faces in 3D space
    private List<ClickableFace> clickableFaces = new ArrayList<>();
    
    // Depth buffer for z-culling
    private float[] cachedDepthBuffer = new float[0];
    /**
     * Texel coordinates last written at each widget pixel, -1 where no face wrote; picking and
     * hover read them after the render that filled them.
     */
    private int[] cachedTexX = new int[0];
    private int[] cachedTexY = new int[0];
    /**
     * Per-pixel depth for the frame in progress; NEGATIVE_INFINITY marks an empty pixel and a
     * larger z is nearer, so a face pixel wins only with a strictly larger value.
     */
    private float[] renderDepthBuffer = new float[0];
    /**
     * Reused list of the faces that won at least one pixel this frame; grid lines are drawn only
     * for these.
     */
    private final List<ClickableFace> visibleGridFaces = new ArrayList<>();
    /**
     * Holds the four corner depths of the face being rasterized, so no new array is needed per
     * face.
     */
    private final float[] zInterpScratch = new float[4];
    
    // Dirty flag to re-upload texture when skin changes
    private boolean textureDirty = false;

    // Texel under the mouse during the last render
    private int hoveredTexX = -1;
    /**
     * Both stay -1 when no face writes the mouse pixel during the render.
     */
    private int hoveredTexY = -1;
    
    // Represents a face of the 3D model that can be clicked
    private static class ClickableFace {
        /**
         * Corner order matters: corner 0 is the UV origin, corner 1 lies along +U, corner 3 along
         * +V, and corner 2 closes the quad.
         */
        Vector4f[] screenCorners; // 4 corners [x, y, z, w] in screen space
        int uvX, uvY, uvW, uvH;
        /**
         * Mean transformed z plus the facing bias from addFace; a larger value is nearer, and the
         * face list is sorted ascending on it.
         */
        double depth; // Average z-depth for sorting
        boolean isOverlay;
        /**
         * Part class: 0 body, 1 head, 2 limb; at equal depth the lower value sorts first and is
         * drawn first.
         */
        int drawPriority; // Tie-breaker for overlay vs base in same pixel
        boolean flipV;  // Vertical UV flip for top/bottom faces
        boolean flipU;  // Horizontal UV flip
        /**
         * Set during rasterization when at least one pixel passed the depth test.
         */
        boolean hasVisiblePixels;
    }
    
    /**
     * Stores the configuration only; the GPU texture is built on the first render or updateTexture
     * call, and a null skinImage leaves nothing drawn.
     */
    public PlayerModelWidget(int x, int y, int size, NativeImage skinImage,
                            BiConsumer<Integer, Integer> onPixelClicked,
                            Runnable onStrokeStart, Runnable onStrokeEnd) {
        this.x = x;
        this.y = y;
        this.size = size;
        this.skinImage = skinImage;
        this.onPixelClicked = onPixelClicked;
        this.onStrokeStart = onStrokeStart;
        this.onStrokeEnd = onStrokeEnd;
    }

    /**
     * Call after changing skinImage pixels: it only marks the texture stale, and the copy into the
     * GPU texture happens at the start of the next extractRenderState.
     */
    public void updateTexture() {
        ensureSkinTexture();
        textureDirty = true;
    }

    /**
     * Releases the current texture first, so the next render builds one sized from the new image;
     * the previous image is not closed here, and the slim flag changes only the UV lookup.
     */
    public void setSkinImage(NativeImage newImage, boolean isSlim) {
        cleanup();
        this.skinImage = newImage;
        this.skinIsSlim = isSlim;
    }

    /**
     * Clearing the timestamp on a change makes the next tick record a fresh start instead of
     * rotating by the whole gap since the last enabled tick.
     */
    public void setAutoRotate(boolean autoRotate) {
        if (this.autoRotate != autoRotate) {
            lastAutoRotateNanos = 0L;
        }
        this.autoRotate = autoRotate;
    }

    /**
     * Advances yaw by speed times elapsed seconds, capped at 0.1 s per tick: 50 ms at 40°/s adds
     * 2°, while a 1 s stall still adds only 4°. The first tick after a reset only records the
     * time.
     */
    public void tick() {
        if (!autoRotate) {
            lastAutoRotateNanos = 0L;
            return;
        }
        long now = System.nanoTime();
        if (lastAutoRotateNanos == 0L) {
            lastAutoRotateNanos = now;
            return;
        }
        float deltaSeconds = (now - lastAutoRotateNanos) / 1_000_000_000f;
        lastAutoRotateNanos = now;
        deltaSeconds = Math.min(deltaSeconds, 0.1f);
        rotationY = normalizeYaw(rotationY + (rotationSpeedDegPerSecond * deltaSeconds));
    }
    
    /**
     * Does nothing when the image is missing or the texture already exists. The texture name and
     * identifier include System.nanoTime, so a texture rebuilt after cleanup is registered under a
     * new identifier.
     */
    private void ensureSkinTexture() {
        if (skinImage == null) return;
        
        if (skinTexture == null) {
            // The texture always owns a copy, so closing it never frees the caller's skinImage;
            // each upload copies skinImage in again. Picking and hover always read skinImage.
            NativeImage imageToUse = new NativeImage(skinImage.format(), skinImage.getWidth(), skinImage.getHeight(), false);
            imageToUse.copyFrom(skinImage);
            
            // Register new DynamicTexture
            String texName = "zentelor_3d_skin_" + System.nanoTime();
            skinTexture = new DynamicTexture(() -> texName, imageToUse);
            skinTexture.upload();
            textureDirty = false;
            skinTextureId = Identifier.fromNamespaceAndPath("zentelor", "3d_editor_skin_" + System.nanoTime());
            Minecraft.getInstance().getTextureManager().register(skinTextureId, skinTexture);
        }
    }
    
    /**
     * Order per frame: push pending edits to the texture, draw the background and border, draw the
     * model inside a scissor, then draw the info text below it.
     */
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Uploading before any drawing makes edits from since the last frame show up in this
        // frame's blits.
        if (textureDirty && skinTexture != null) {
            skinTexture.getPixels().copyFrom(skinImage);
            skinTexture.upload();
            textureDirty = false;
        }

        // Background
        guiGraphics.fill(x - 5, y - 5, x + size + 5, y + size + 5, previewBackgroundColor);
        
        // Border
        int borderColor = 0xFF00_D4FF;
        // Four one-pixel strips outline the background, which itself extends 5 pixels past the
        // model area.
        guiGraphics.fill(x - 6, y - 6, x + size + 6, y - 5, borderColor);
        guiGraphics.fill(x - 6, y + size + 5, x + size + 6, y + size + 6, borderColor);
        guiGraphics.fill(x - 6, y - 5, x - 5, y + size + 5, borderColor);
        guiGraphics.fill(x + size + 5, y - 5, x + size + 6, y + size + 5, borderColor);
        
        // Clip rendering to the widget bounds so 3D faces don't bleed into neighbors
        guiGraphics.enableScissor(x, y, x + size, y + size);

        // Render 3D model
        render3DModel(guiGraphics, mouseX, mouseY);
        
        guiGraphics.disableScissor();
        
        // Info text
        if (showInfoText) {
            // Rotation and zoom readout, drawn after the scissor is disabled so it can sit below
            // the model area.
            String rotInfo = String.format("Rot: %.0f°, %.0f°", rotationY, rotationX);
            guiGraphics.text(mc.font, rotInfo, x, y + size + 10, 0xFFAAAAAA);
            String zoomInfo = String.format("Zoom: %.1fx", zoom);
            guiGraphics.text(mc.font, zoomInfo, x + 100, y + size + 10, 0xFFAAAAAA);
        }
    }
    
 /**
  * Builds the faces, sorts them and draws them; the per-pixel buffers it leaves behind are what
  * picking and hover use until the next call.
  */
 private void render3DModel(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        clickableFaces.clear();
        
        // Model units are skin pixels, with negative y pointing up; at zero pitch the model spans
        // y -12 to 20, so its middle at y 4 sits slightly below the widget centre.
        int centerX = x + size / 2;
        int centerY = y + size / 2;
        // Zoom makes the model appear larger
        float scale = size * 0.018f * zoom;
        
        // Example: size 200 at zoom 1 gives scale 3.6, so the 32-unit-tall model is about 115
        // pixels high. Because JOML post-multiplies, vertices are yawed first, then pitched, then
        // scaled and moved to the centre.
        Matrix4f transform = new Matrix4f();
        transform.identity();
        
        // Apply translation to center
        transform.translate(centerX, centerY, 0);
        
        // Apply scale (zoom)
        transform.scale(scale, scale, scale);
        
        // Apply pitch, then yaw, in model space
        transform.rotateX((float) Math.toRadians(rotationX));
        transform.rotateY((float) Math.toRadians(rotationY));
        
        // Part IDs for priority/z-fighting resolution
        int BODY = 0;
        // These values become drawPriority, the sort tie-breaker.
        int HEAD = 1;
        int LIMB = 2;
        
        // Slim model arms are 3 pixels wide vs Classic 4.
        float armOffset = useSlimModel ? 5f : 6f;
        // Classic arms span x 4 to 8, beside the body's edge at 4; slim arms are 3 wide and
        // centred at ±5.
        int armW = useSlimModel ? 3 : 4;
        
        // Render base layer parts
        if (showBaseLayer) {
            // Boxes are centred on the given offsets: an 8-unit head cube at y -8, an 8x12x4 body
            // at y 2, and 4x12x4 legs at x ±2, y 14.
            if (showBaseHead) renderBodyPart(guiGraphics, transform, 0f, -8f, 0f, 8f, 8f, 8f, SkinUVMapper.BodyPart.HEAD, false, HEAD, mouseX, mouseY);
            if (showBaseBody) renderBodyPart(guiGraphics, transform, 0f, 2f, 0f, 8f, 12f, 4f, SkinUVMapper.BodyPart.BODY, false, BODY, mouseX, mouseY);
            if (showBaseRightArm) renderBodyPart(guiGraphics, transform, -armOffset, 2f, 0f, armW, 12f, 4f, SkinUVMapper.BodyPart.RIGHT_ARM, false, LIMB, mouseX, mouseY);
            if (showBaseLeftArm) renderBodyPart(guiGraphics, transform, armOffset, 2f, 0f, armW, 12f, 4f, SkinUVMapper.BodyPart.LEFT_ARM, false, LIMB, mouseX, mouseY);
            if (showBaseRightLeg) renderBodyPart(guiGraphics, transform, -2f, 14f, 0f, 4f, 12f, 4f, SkinUVMapper.BodyPart.RIGHT_LEG, false, LIMB, mouseX, mouseY);
            if (showBaseLeftLeg) renderBodyPart(guiGraphics, transform, 2f, 14f, 0f, 4f, 12f, 4f, SkinUVMapper.BodyPart.LEFT_LEG, false, LIMB, mouseX, mouseY);
        }
         
        // Render overlay layer parts (slightly larger boxes around the base parts)
        if (showOverlayLayer) {
            // Overlay boxes are one unit larger in each dimension, half a unit per side, so they
            // enclose the base boxes.
            float overlayOffset = 0.25f; 
            // Classic overlay arms are 5 wide; slim ones keep width 3 and are shifted 0.25 outward
            // instead.
            int armOverlayW = useSlimModel ? armW : (armW + 1);
            if (showOverlayHead) renderBodyPart(guiGraphics, transform, 0f, -8f, 0f, 9f, 9f, 9f, SkinUVMapper.BodyPart.HEAD_OVERLAY, true, HEAD, mouseX, mouseY);
            if (showOverlayBody) renderBodyPart(guiGraphics, transform, 0f, 2f, 0f, 9f, 13f, 5f, SkinUVMapper.BodyPart.BODY_OVERLAY, true, BODY, mouseX, mouseY);
            // Offset overlay arms outward to match vanilla slim/classic arm dims
            float rightArmOverlayX = useSlimModel ? (-armOffset - overlayOffset) : (-armOffset);
            float leftArmOverlayX = useSlimModel ? (armOffset + overlayOffset) : (armOffset);
            if (showOverlayRightArm) renderBodyPart(guiGraphics, transform, rightArmOverlayX, 2f, 0f, armOverlayW, 13f, 5f, SkinUVMapper.BodyPart.RIGHT_ARM_OVERLAY, true, LIMB, mouseX, mouseY);
            if (showOverlayLeftArm) renderBodyPart(guiGraphics, transform, leftArmOverlayX, 2f, 0f, armOverlayW, 13f, 5f, SkinUVMapper.BodyPart.LEFT_ARM_OVERLAY, true, LIMB, mouseX, mouseY);
            if (showOverlayRightLeg) renderBodyPart(guiGraphics, transform, -2f, 14f, 0f, 5f, 13f, 5f, SkinUVMapper.BodyPart.RIGHT_LEG_OVERLAY, true, LIMB, mouseX, mouseY);
            if (showOverlayLeftLeg) renderBodyPart(guiGraphics, transform, 2f, 14f, 0f, 5f, 13f, 5f, SkinUVMapper.BodyPart.LEFT_LEG_OVERLAY, true, LIMB, mouseX, mouseY);
        }
        
        // Sort by depth: Farthest first (Painter's Algorithm)
        clickableFaces.sort(Comparator.comparingDouble((ClickableFace f) -> f.depth).thenComparingInt(f -> f.drawPriority));
        
        // After the ascending sort, blits happen far to near, so the visible picture depends on
        // that order; the software depth buffer governs only picking, hover and the grid. The
        // texture and the cleared buffers must exist before the first face is drawn.
        ensureSkinTexture();
        ensureRenderBuffers();

        // Draw faces back to front
        hoveredTexX = -1;
        // The rasterizer recomputes hover from scratch on every frame.
        hoveredTexY = -1;
        visibleGridFaces.clear();
        // Passing null stops drawFaceTextured from collecting grid faces while the grid is off.
        List<ClickableFace> visibleGridFacesRef = showGrid ? visibleGridFaces : null;
        for (ClickableFace face : clickableFaces) {
            drawFaceTextured(guiGraphics, face, renderDepthBuffer, mouseX, mouseY, visibleGridFacesRef);
        }

        // Grid lines are drawn after every face so they stay on top.
        if (showGrid && visibleGridFacesRef != null) {
            for (ClickableFace face : visibleGridFacesRef) {
                drawFaceGrid(guiGraphics, face, 0x66FF_FFFF);
            }
        }

        // The final buffer entry at the mouse pixel must still hold the hovered texel; then every
        // pixel that shows that texel gets the tone.
        if (hoveredTexX >= 0 && hoveredTexY >= 0) {
            int idx = (mouseX - x) + (mouseY - y) * size;
            if (idx >= 0 && idx < cachedTexX.length && cachedTexX[idx] == hoveredTexX && cachedTexY[idx] == hoveredTexY) {
                drawHoveredTexelTone(guiGraphics, getHoverToneForTexel(hoveredTexX, hoveredTexY));
            }
        }
        
        // Picking reads this same array, not a copy, so it reflects the latest finished render
        // until the next render refills it.
        cachedDepthBuffer = renderDepthBuffer;
    }
    
    /**
     * Adds the six faces of a box centred at the offset. The skin is unwrapped as a cross: the
     * caps sit in the top row starting at uvX + uvD, with side, front, side and back in the row
     * below at uvY + uvD. Example with widths 8, 8, 8 at uvX U: the front starts at U + 8, the
     * back at U + 24, and the caps at U + 8 and U + 16.
     */
    private void renderBodyPart(GuiGraphicsExtractor guiGraphics, Matrix4f transform,
                                 float offsetX, float offsetY, float offsetZ,
                                 float width, float height, float depth,
                                 SkinUVMapper.BodyPart part,
                                 boolean isOverlay, int drawPriority, int mouseX, int mouseY) {
        
        float hw = width / 2f;
        float hh = height / 2f;
        float hd = depth / 2f;
        
        // Base + overlay must share the exact same mesh and UV mapping.
        int uvX = SkinUVMapper.getTextureU(part, skinIsSlim);
        int uvY = part.getTextureV();
        int iw = SkinUVMapper.getWidth(part, skinIsSlim);
        int ih = part.getHeight();
        int id = SkinUVMapper.getDepth(part, skinIsSlim);

        // Keep the actual face mesh size in model units. Overlay parts must not stretch their
        // UV footprint to the full unwrapped layer size or they spill into the next quadrant.
        int uvW = Math.min(iw, (int) Math.ceil(width));
        // Example: an overlay head 9 wide with a mapper width of 8 gives min(8, ceil 9) = 8, the
        // same footprint as the base; a slim-skin arm rendered on the 4-wide classic model gets
        // min(3, 4) = 3.
        int uvH = Math.min(ih, (int) Math.ceil(height));
        int uvD = Math.min(id, (int) Math.ceil(depth));
        
        // Front face (+Z)
        addFace(transform, offsetX, offsetY, offsetZ, 
            new float[]{-hw, -hh, hd}, new float[]{hw, -hh, hd}, new float[]{hw, hh, hd}, new float[]{-hw, hh, hd},
            uvX + uvD, uvY + uvD, uvW, uvH, 0, 0, 1, isOverlay, drawPriority);
        
        // Back face (-Z)
        addFace(transform, offsetX, offsetY, offsetZ,
            new float[]{hw, -hh, -hd}, new float[]{-hw, -hh, -hd}, new float[]{-hw, hh, -hd}, new float[]{hw, hh, -hd},
            uvX + uvD + uvW + uvD, uvY + uvD, uvW, uvH, 0, 0, -1, isOverlay, drawPriority);
        
        // Side faces: left (-X) and right (+X)
        // Some elements use a mirrored unwrapped layout in the vanilla skin (e.g. legs left/right).
        // For those parts, swap side UVs so the warp matches Minecraft.
        boolean flipSideUVs =
            part == SkinUVMapper.BodyPart.HEAD || part == SkinUVMapper.BodyPart.HEAD_OVERLAY ||
            part == SkinUVMapper.BodyPart.RIGHT_LEG || part == SkinUVMapper.BodyPart.LEFT_LEG ||
            part == SkinUVMapper.BodyPart.RIGHT_LEG_OVERLAY || part == SkinUVMapper.BodyPart.LEFT_LEG_OVERLAY;

        // Unflipped, the -X face takes the column after the front (uvX + uvD + uvW) and the +X
        // face takes the first column at uvX; the listed head and leg parts swap these.
        int leftU = flipSideUVs ? uvX : (uvX + uvD + uvW);
        int rightU = flipSideUVs ? (uvX + uvD + uvW) : uvX;
        
        // Corners run from the back edge toward the front, so U increases toward +Z on this face.
        addFace(transform, offsetX, offsetY, offsetZ,
            new float[]{-hw, -hh, -hd}, new float[]{-hw, -hh, hd}, new float[]{-hw, hh, hd}, new float[]{-hw, hh, -hd},
            leftU, uvY + uvD, uvD, uvH, -1, 0, 0, isOverlay, drawPriority);
        
        // Here U runs from +Z to -Z, mirroring the opposite side.
        addFace(transform, offsetX, offsetY, offsetZ,
            new float[]{hw, -hh, hd}, new float[]{hw, -hh, -hd}, new float[]{hw, hh, -hd}, new float[]{hw, hh, hd},
            rightU, uvY + uvD, uvD, uvH, 1, 0, 0, isOverlay, drawPriority);
        
        // Top/bottom faces sample different caps from the same UV mapping as the base box.
        // The bottom cap is mirrored in both directions to map correctly to the player model.
        int topCapU = uvX + uvD;
        // The top cap uses the first cap slot and keeps its orientation; the bottom cap uses the
        // next slot and is turned 180 degrees through flipU and flipV.
        int botCapU = uvX + uvD + uvW;
        addFace(transform, offsetX, offsetY, offsetZ,
            new float[]{-hw, -hh, -hd}, new float[]{hw, -hh, -hd}, new float[]{hw, -hh, hd}, new float[]{-hw, -hh, hd},
            topCapU, uvY, uvW, uvD, 0, -1, 0, isOverlay, drawPriority);
        
        addFace(transform, offsetX, offsetY, offsetZ,
            new float[]{-hw, hh, hd}, new float[]{hw, hh, hd}, new float[]{hw, hh, -hd}, new float[]{-hw, hh, -hd},
            botCapU, uvY, uvW, uvD, 0, 1, 0, isOverlay, drawPriority, true, true);
     }
    
    /**
     * Overload for faces without a UV flip.
     */
    private void addFace(Matrix4f transform, float offsetX, float offsetY, float offsetZ,
                         float[] c0, float[] c1, float[] c2, float[] c3,
                         int uvX, int uvY, int uvW, int uvH,
                         float nx, float ny, float nz,
                         boolean isOverlay, int drawPriority) {
        addFace(transform, offsetX, offsetY, offsetZ, c0, c1, c2, c3, uvX, uvY, uvW, uvH, nx, ny, nz, isOverlay, drawPriority, false, false);
    }
    
    /**
     * Projects the four corners, drops faces turned away from the viewer and records the rest with
     * a depth bias.
     */
    private void addFace(Matrix4f transform, float offsetX, float offsetY, float offsetZ,
                         float[] c0, float[] c1, float[] c2, float[] c3,
                         int uvX, int uvY, int uvW, int uvH,
                         float nx, float ny, float nz,
                         boolean isOverlay, int drawPriority, boolean flipV, boolean flipU) {
        Vector4f[] corners = new Vector4f[4];
        float avgZ = 0;
        float[][] rawCorners = {c0, c1, c2, c3};
        
        for (int i = 0; i < 4; i++) {
            float[] corner = rawCorners[i];
            // w = 1 lets the matrix's translation apply to corners; the normal below uses w = 0
            // and gets only rotation and scale.
            Vector4f v = new Vector4f(corner[0] + offsetX, corner[1] + offsetY, corner[2] + offsetZ, 1.0f);
            transform.transform(v);
            corners[i] = v;
            avgZ += v.z;
        }
        avgZ /= 4;
        
        Vector4f normal = new Vector4f(nx, ny, nz, 0.0f);
        transform.transform(normal);
        
        // Back-face culling: a transformed normal with negative z points away from the viewer;
        // edge-on faces with z exactly 0 are kept.
        if (normal.z < 0) return;
        
        // Apply depth bias to avoid z-fighting for nested/coplanar model parts
        float depthBias = normal.z * 0.02f;
        // The normal is scaled along with the model, so at scale 3.6 a face pointing straight at
        // the viewer moves 0.072 nearer; faces seen more directly get a larger push than oblique
        // ones.
        avgZ += depthBias;
        for (int i = 0; i < 4; ++i) {
            corners[i].z += depthBias;
        }
        
        ClickableFace face = new ClickableFace();
        face.screenCorners = corners;
        face.uvX = uvX;
        face.uvY = uvY;
        face.uvW = uvW;
        face.uvH = uvH;
        face.depth = avgZ;
        face.isOverlay = isOverlay;
        face.drawPriority = drawPriority;
        face.flipV = flipV;
        face.flipU = flipU;
        clickableFaces.add(face);
    }
    
    /**
     * Draws one face in two passes: a GPU blit for the picture, and a per-pixel software pass that
     * writes depth, texel coordinates and hover state into the shared buffers.
     */
    private void drawFaceTextured(GuiGraphicsExtractor guiGraphics, ClickableFace face,
                                   float[] depthBuffer, int mouseX, int mouseY, List<ClickableFace> visibleGridFaces) {
        // Faces are skipped entirely until the texture is registered.
        if (face.uvW <= 0 || face.uvH <= 0 || skinTextureId == null) return;

        face.hasVisiblePixels = false;

        float x0 = face.screenCorners[0].x, y0 = face.screenCorners[0].y;
        float x1 = face.screenCorners[1].x, y1 = face.screenCorners[1].y;
        float x2 = face.screenCorners[2].x, y2 = face.screenCorners[2].y;
        float x3 = face.screenCorners[3].x, y3 = face.screenCorners[3].y;
        zInterpScratch[0] = face.screenCorners[0].z;
        zInterpScratch[1] = face.screenCorners[1].z;
        zInterpScratch[2] = face.screenCorners[2].z;
        zInterpScratch[3] = face.screenCorners[3].z;

        {
            float uvW = Math.max(1, face.uvW);
            float uvH = Math.max(1, face.uvH);

            guiGraphics.pose().pushMatrix();

            // The transform has no perspective, so every face lands on screen as a parallelogram
            // and an affine map through corners 0, 1 and 3 suffices. Local x advances along edge
            // 0→1 and local y along edge 0→3, one unit per texel; for example, uvW 8 over a
            // 28.8-pixel edge gives 3.6 pixels per texel.
            Matrix3x2f m = new Matrix3x2f();
            m.set((x1 - x0) / uvW, (y1 - y0) / uvW,
                  (x3 - x0) / uvH, (y3 - y0) / uvH,
                  x0, y0);
            guiGraphics.pose().mul(m);

            // Mirrors about the centre of the uvW×uvH rectangle, so the flipped image still covers
            // the same parallelogram.
            if (face.flipU || face.flipV) {
                float halfU = face.uvW / 2f;
                float halfV = face.uvH / 2f;
                guiGraphics.pose().translate(halfU, halfV);
                guiGraphics.pose().scale(face.flipU ? -1.0f : 1.0f, face.flipV ? -1.0f : 1.0f);
                guiGraphics.pose().translate(-halfU, -halfV);
            }

            // Texture coordinates are divided by 64, matching a 64×64 skin texture.
            float u1 = face.uvX / 64.0f;
            float u2 = (face.uvX + face.uvW) / 64.0f;
            float v1 = face.uvY / 64.0f;
            float v2 = (face.uvY + face.uvH) / 64.0f;

            guiGraphics.blit(skinTextureId, 0, 0, face.uvW, face.uvH, u1, u2, v1, v2);

            guiGraphics.pose().popMatrix();
        }

        // Software pass: scan the face's bounding box, clipped to the widget.
        int minSx = Math.max(x, (int) Math.floor(Math.min(Math.min(x0, x1), Math.min(x2, x3))));
        int maxSx = Math.min(x + size - 1, (int) Math.ceil(Math.max(Math.max(x0, x1), Math.max(x2, x3))));
        int minSy = Math.max(y, (int) Math.floor(Math.min(Math.min(y0, y1), Math.min(y2, y3))));
        int maxSy = Math.min(y + size - 1, (int) Math.ceil(Math.max(Math.max(y0, y1), Math.max(y2, y3))));

        float ax = x1 - x0;
        float ay = y1 - y0;
        float bx = x3 - x0;
        float by = y3 - y0;
        // det is the signed area spanned by edges 0→1 and 0→3; near zero means the face is
        // edge-on, so it was blitted but takes no pixels and cannot be picked.
        float det = ax * by - ay * bx;
        if (Math.abs(det) < 1.0e-6f) {
            return;
        }
        float invDet = 1.0f / det;

        for (int sy = minSy; sy <= maxSy; sy++) {
            for (int sx = minSx; sx <= maxSx; sx++) {
                // Samples are taken at pixel centres.
                float px = sx + 0.5f;
                float py = sy + 0.5f;
                if (!isPointInQuad(px, py, x0, y0, x1, y1, x2, y2, x3, y3)) {
                    continue;
                }

                // Cramer's rule solves p = c0 + u·a + v·b. Example: a = (28.8, 0), b = (0, 43.2)
                // and a point 14.4 right of and 21.6 below corner 0 give u = v = 0.5, so with uvW
                // 8, texX = uvX + 4.
                float dx = px - x0;
                float dy = py - y0;
                float u = (dx * by - dy * bx) * invDet;
                float v = (ax * dy - ay * dx) * invDet;
                // Clamping keeps u and v in [0, 1] for samples that sit on an edge.
                u = Math.max(0.0f, Math.min(1.0f, u));
                v = Math.max(0.0f, Math.min(1.0f, v));

                float depth = interpolateF(zInterpScratch[0], zInterpScratch[1], zInterpScratch[2], zInterpScratch[3], u, v);
                // Overlay pixels get +0.01, so they win over a base pixel at the same depth.
                float depthForBuffer = face.isOverlay ? (depth + 0.01f) : depth;

                int texX = (int) (face.uvX + (face.flipU ? (1.0f - u) : u) * face.uvW);
                int texY = (int) (face.uvY + (face.flipV ? (1.0f - v) : v) * face.uvH);
                if (skinImage == null || texX < 0 || texX >= skinImage.getWidth() || texY < 0 || texY >= skinImage.getHeight()) {
                    continue;
                }

                int color = skinImage.getPixel(texX, texY);
                int alpha = (color >> 24) & 0xFF;

                int idx = (sx - x) + (sy - y) * size;
                // Strict comparison: at equal depth, the face drawn earlier keeps the pixel.
                if (idx < 0 || idx >= depthBuffer.length || depthForBuffer <= depthBuffer[idx]) {
                    continue;
                }
                // A transparent overlay texel lets the base texel already drawn beneath it keep
                // the pixel; with nothing beneath, the overlay texel can still be painted.
                if (face.isOverlay && alpha < 10 && depthBuffer[idx] > Float.NEGATIVE_INFINITY) {
                    continue;
                }

                depthBuffer[idx] = depthForBuffer;
                cachedTexX[idx] = texX;
                cachedTexY[idx] = texY;
                face.hasVisiblePixels = true;

                // The hovered texel comes from whichever face last wrote the mouse pixel, which is
                // the nearest one.
                if (sx == mouseX && sy == mouseY) {
                    hoveredTexX = texX;
                    hoveredTexY = texY;
                }
            }
        }

        if (showGrid && face.hasVisiblePixels && visibleGridFaces != null) {
            visibleGridFaces.add(face);
        }
    }

    /**
     * Accepts a point when it lies on the non-negative side of all four edges taken in corner
     * order, including points exactly on an edge.
     */
    private boolean isPointInQuad(float px, float py, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        float c0 = crossSign(px, py, x0, y0, x1, y1);
        float c1 = crossSign(px, py, x1, y1, x2, y2);
        float c2 = crossSign(px, py, x2, y2, x3, y3);
        float c3 = crossSign(px, py, x3, y3, x0, y0);
        return c0 >= 0.0f && c1 >= 0.0f && c2 >= 0.0f && c3 >= 0.0f;
    }

    /**
     * The z-component of (edge end − start) × (point − start); its sign tells which side of the
     * edge the point lies on.
     */
    private float crossSign(float px, float py, float x0, float y0, float x1, float y1) {
        return (x1 - x0) * (py - y0) - (y1 - y0) * (px - x0);
    }

    /**
     * Draws a plus sign whose arms reach 3 pixels from the centre, 7 pixels across in total.
     */
    private void drawCrosshair(GuiGraphicsExtractor guiGraphics, int cx, int cy, int color) {
        int s = 3;
        guiGraphics.fill(cx - s, cy, cx + s + 1, cy + 1, color);
        guiGraphics.fill(cx, cy - s, cx + 1, cy + s + 1, color);
    }

    /**
     * Highlights all currently visible on-model texels that match the hovered UV texel.
     * Uses the current depth-buffer mapping so only the front-facing pixels are shown.
     */
    private void drawHoveredTexelTone(GuiGraphicsExtractor guiGraphics, int toneColor) {
        // idx advances in step with the scan, so it always equals (sx - x) + (sy - y) * size.
        int idx = 0;
        for (int sy = y; sy < y + size; sy++) {
            int sx = x;
            while (sx < x + size) {
                if (idx >= 0 && idx < cachedTexX.length && cachedTexX[idx] == hoveredTexX && cachedTexY[idx] == hoveredTexY) {
                    guiGraphics.fill(sx, sy, sx + 1, sy + 1, toneColor);
                }
                sx++;
                idx++;
            }
        }
    }

    /**
     * Returns a high-contrast translucent tone for the hovered texel color.
     */
    private int getHoverToneForTexel(int texX, int texY) {
        // A missing image or an out-of-range texel falls back to the dark tone.
        if (skinImage == null) return 0x88000000;
        if (texX < 0 || texY < 0 || texX >= skinImage.getWidth() || texY >= skinImage.getHeight()) {
            return 0x88000000;
        }

        int argb = skinImage.getPixel(texX, texY);
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;

        // Approximate luminance to keep overlay contrast readable on both bright and dark texels.
        int luma = (r * 299 + g * 587 + b * 114) / 1000;
        // Example: white gives luma 255 and the dark tone, while pure red (255, 0, 0) gives 76 and
        // the light tone. The alpha check comes first, so nearly transparent texels always get the
        // blue tint whatever their luma.
        if (a < 20) return 0x8848B5FF; // Distinct tint on transparent texels.

        return (luma >= 160) ? 0x88000000 : 0x66FFFFFF;
    }

    /**
     * Bilinear blend: interpolate along the top edge c0→c1 and the bottom edge c3→c2 by u, then
     * between those two by v. Example: corners 0, 1, 2, 3 as c0, c1, c3, c2 at u = v = 0.5 give
     * 0.5 and 2.5, then 1.5.
     */
    private float interpolateF(float[] corners, float u, float v) {
        float top = corners[0] + (corners[1] - corners[0]) * u;
        float bottom = corners[3] + (corners[2] - corners[3]) * u;
        return top + (bottom - top) * v;
    }

    /**
     * The same blend with the corners passed as separate arguments, as used per pixel for depth.
     */
    private float interpolateF(float c0, float c1, float c2, float c3, float u, float v) {
        float top = c0 + (c1 - c0) * u;
        float bottom = c3 + (c2 - c3) * u;
        return top + (bottom - top) * v;
    }

    /**
     * Draws internal grid lines along the face's internal U/V coordinates.
     */
    private void drawFaceGrid(GuiGraphicsExtractor guiGraphics, ClickableFace face, int color) {
        // Draws uvW + 1 lines of constant U and uvH + 1 lines of constant V, including the face's
        // outer edges; an 8×8 face gets 9 of each.
        if (face.uvW <= 0 || face.uvH <= 0) return;

        float x0 = face.screenCorners[0].x, y0 = face.screenCorners[0].y;
        float x1 = face.screenCorners[1].x, y1 = face.screenCorners[1].y;
        float x2 = face.screenCorners[2].x, y2 = face.screenCorners[2].y;
        float x3 = face.screenCorners[3].x, y3 = face.screenCorners[3].y;

        // Skip faces that lie entirely outside the widget.
        int minX = (int) Math.floor(Math.min(Math.min(x0, x1), Math.min(x2, x3)));
        int maxX = (int) Math.ceil(Math.max(Math.max(x0, x1), Math.max(x2, x3)));
        int minY = (int) Math.floor(Math.min(Math.min(y0, y1), Math.min(y2, y3)));
        int maxY = (int) Math.ceil(Math.max(Math.max(y0, y1), Math.max(y2, y3)));
        // Bounding-box test only; faces partly inside still draw, and drawScreenLine clips per
        // pixel.
        if (maxX < x || minX > x + size - 1 || maxY < y || minY > y + size - 1) return;

        // Draw U lines
        for (int uStep = 0; uStep <= face.uvW; uStep++) {
            float u = (float) uStep / face.uvW;
            // Each line runs at fixed u from the top edge (v = 0) to the bottom edge (v = 1).
            int sx0 = Math.round(interpolateQuadCoord(x0, x1, x2, x3, u, 0f));
            int sy0 = Math.round(interpolateQuadCoord(y0, y1, y2, y3, u, 0f));
            int sx1 = Math.round(interpolateQuadCoord(x0, x1, x2, x3, u, 1f));
            int sy1 = Math.round(interpolateQuadCoord(y0, y1, y2, y3, u, 1f));
            drawScreenLine(guiGraphics, sx0, sy0, sx1, sy1, color);
        }

        // Draw V lines
        for (int vStep = 0; vStep <= face.uvH; vStep++) {
            float v = (float) vStep / face.uvH;
            int sx0 = Math.round(interpolateQuadCoord(x0, x1, x2, x3, 0f, v));
            int sy0 = Math.round(interpolateQuadCoord(y0, y1, y2, y3, 0f, v));
            int sx1 = Math.round(interpolateQuadCoord(x0, x1, x2, x3, 1f, v));
            int sy1 = Math.round(interpolateQuadCoord(y0, y1, y2, y3, 1f, v));
            drawScreenLine(guiGraphics, sx0, sy0, sx1, sy1, color);
        }
    }

    /**
     * Bilinear coordinate interpolation for quad corners.
     */
    private float interpolateQuadCoord(float c0, float c1, float c2, float c3, float u, float v) {
        float top = c0 + (c1 - c0) * u;
        float bottom = c3 + (c2 - c3) * u;
        return top + (bottom - top) * v;
    }

    /**
     * Draws a single straight pixel line bounded by the widget.
     */
    private void drawScreenLine(GuiGraphicsExtractor guiGraphics, int x0, int y0, int x1, int y1, int color) {
        // Rejects the line outright when both endpoints lie beyond the same widget edge.
        if ((x0 < x && x1 < x) || (x0 >= x + size && x1 >= x + size) ||
            (y0 < y && y1 < y) || (y0 >= y + size && y1 >= y + size)) {
            return;
        }

        // Bresenham line
        int dx = Math.abs(x1 - x0);
        // Integer error-term stepping: dy is kept negative, err starts at dx + dy, and each step
        // moves in x, in y or in both depending on 2·err.
        int sx = (x0 < x1) ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = (y0 < y1) ? 1 : -1;
        int err = dx + dy;
        int safety = 0;
        // Caps the loop at 4·size steps, bounding the work for endpoints far outside the widget;
        // past that the line is cut short.
        int maxSteps = (size * 4);

        while (true) {
            // Only pixels inside the widget are filled.
            if (x0 >= x && x0 < x + size && y0 >= y && y0 < y + size) {
                guiGraphics.fill(x0, y0, x0 + 1, y0 + 1, color);
            }

            if (x0 == x1 && y0 == y1) {
                break;
            }

            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }

            if (++safety > maxSteps) {
                break;
            }
        }
    }
    
    /**
     * Helper to draw a quad and return whether it drew any pixels (passed Z-test).
     */
    private boolean drawQuadWithDepth(GuiGraphicsExtractor guiGraphics, int[] xCoords, int[] yCoords, float depth,
                                   int color, float[] depthBuffer) {
        // Fills the clipped bounding box, testing each pixel against the depth buffer.
        int minX = Math.max(x, Math.min(Math.min(xCoords[0], xCoords[1]), Math.min(xCoords[2], xCoords[3])));
        // Fills the whole bounding box, not the quad itself; each pixel is written only when depth
        // is strictly greater than the stored value, and drew reports whether any pixel was.
        int maxX = Math.min(x + size - 1, Math.max(Math.max(xCoords[0], xCoords[1]), Math.max(xCoords[2], xCoords[3])));
        int minY = Math.max(y, Math.min(Math.min(yCoords[0], yCoords[1]), Math.min(yCoords[2], yCoords[3])));
        int maxY = Math.min(y + size - 1, Math.max(Math.max(yCoords[0], yCoords[1]), Math.max(yCoords[2], yCoords[3])));
        
        boolean drew = false;

        
        for (int sy = minY; sy <= maxY; sy++) {
            for (int sx = minX; sx <= maxX; sx++) {
                // Check simple depth buffer
                int idx = (sx - x) + (sy - y) * size;
                if (idx < 0 || idx >= depthBuffer.length) continue;
                
                if (depth > depthBuffer[idx]) {
                    depthBuffer[idx] = depth;
                    guiGraphics.fill(sx, sy, sx + 1, sy + 1, color);
                    drew = true;
                }
            }
        }
        
        return drew;
    }


    
    /**
     * Bilinear blend of integer corners; the int cast truncates the result toward zero.
     */
    private int interpolate(int[] corners, float u, float v) {
        float top = corners[0] + (corners[1] - corners[0]) * u;
        float bottom = corners[3] + (corners[2] - corners[3]) * u;
        return (int) (top + (bottom - top) * v);
    }
    
    /**
     * Fills only the axis-aligned bounding box; fill's end is exclusive, so a zero-width or
     * zero-height box draws nothing.
     */
    private void drawQuad(GuiGraphicsExtractor guiGraphics, int[] xCoords, int[] yCoords, int color) {
        int minX = Math.min(Math.min(xCoords[0], xCoords[1]), Math.min(xCoords[2], xCoords[3]));
        int maxX = Math.max(Math.max(xCoords[0], xCoords[1]), Math.max(xCoords[2], xCoords[3]));
        int minY = Math.min(Math.min(yCoords[0], yCoords[1]), Math.min(yCoords[2], yCoords[3]));
        int maxY = Math.max(Math.max(yCoords[0], yCoords[1]), Math.max(yCoords[2], yCoords[3]));
        
        if (maxX > minX && maxY > minY) {
            guiGraphics.fill(minX, minY, maxX, maxY, color);
        }
    }
    
    /**
     * Outlines the four edges in corner order through drawLine.
     */
    private void drawQuadOutline(GuiGraphicsExtractor guiGraphics, int[] xCoords, int[] yCoords, int color) {
        drawLine(guiGraphics, xCoords[0], yCoords[0], xCoords[1], yCoords[1], color);
        drawLine(guiGraphics, xCoords[1], yCoords[1], xCoords[2], yCoords[2], color);
        drawLine(guiGraphics, xCoords[2], yCoords[2], xCoords[3], yCoords[3], color);
        drawLine(guiGraphics, xCoords[3], yCoords[3], xCoords[0], yCoords[0], color);
    }
    
    private void drawLine(GuiGraphicsExtractor guiGraphics, int x1, int y1, int x2, int y2, int color) {
        // Only horizontal or vertical segments produce pixels; both endpoints are included, hence
        // the +1 on the far side.
        if (y1 == y2) {
            int minX = Math.min(x1, x2);
            int maxX = Math.max(x1, x2);
            guiGraphics.fill(minX, y1, maxX + 1, y1 + 1, color);
        } else if (x1 == x2) {
            int minY = Math.min(y1, y2);
            int maxY = Math.max(y1, y2);
            guiGraphics.fill(x1, minY, x1 + 1, maxY + 1, color);
        }
    }
    
    // Axis-aligned bounding-box hit test
    private boolean isPointInQuad(double px, double py, int[] xCoords, int[] yCoords) {
        // Bounding-box test, inclusive on all sides.
        int minX = Math.min(Math.min(xCoords[0], xCoords[1]), Math.min(xCoords[2], xCoords[3]));
        int maxX = Math.max(Math.max(xCoords[0], xCoords[1]), Math.max(xCoords[2], xCoords[3]));
        int minY = Math.min(Math.min(yCoords[0], yCoords[1]), Math.min(yCoords[2], yCoords[3]));
        int maxY = Math.max(Math.max(yCoords[0], yCoords[1]), Math.max(yCoords[2], yCoords[3]));
        return px >= minX && px <= maxX && py >= minY && py <= maxY;
    }

    @Nullable
    public Integer sampleSkinArgbAtScreen(double mouseX, double mouseY) {
        // Null when no texel was drawn at that position in the last render or the image is
        // missing; otherwise the value getPixel returns for the picked texel.
        int[] coords = getTextureAt(mouseX, mouseY);
        if (coords == null || skinImage == null) return null;
        return skinImage.getPixel(coords[0], coords[1]);
    }
    
    // Looks up the texel last rasterized at the given screen position
    private int[] getTextureAt(double mouseX, double mouseY) {
        // The cast truncates toward zero, which matches floor for on-screen coordinates. Example:
        // a widget at (50, 50) of size 200 with the mouse at (110.7, 95.2) gives pixel (110, 95)
        // and idx 60 + 45·200 = 9060.
        int sx = (int) mouseX;
        int sy = (int) mouseY;
        
        if (sx >= x && sx < x + size && sy >= y && sy < y + size) {
            int idx = (sx - x) + (sy - y) * size;
            
            if (idx >= 0 && idx < cachedDepthBuffer.length && idx < cachedTexX.length) {
                // Check depth
                // Note: -Infinity means empty
                if (cachedDepthBuffer[idx] == Float.NEGATIVE_INFINITY) return null;
                
                // Texel coordinates outside 0..63 are rejected, so only a 64×64 skin area is ever
                // reported.
                int texX = cachedTexX[idx];
                int texY = cachedTexY[idx];
                
                // Basic validation
                if (texX >= 0 && texX < 64 && texY >= 0 && texY < 64) {
                    return new int[]{texX, texY};
                }
            }
        }
        
        return null;
    }
    
    public int getX() { return x; }
    public int getY() { return y; }
    public int getSize() { return size; }

    public void setPreviewBackgroundColor(int argb) {
        this.previewBackgroundColor = argb;
    }

    public void setShowBaseLayer(boolean show) {
        this.showBaseLayer = show;
    }

    public void setShowOverlayLayer(boolean show) {
        this.showOverlayLayer = show;
    }

    public void setUseSlimModel(boolean slim) {
        this.useSlimModel = slim;
    }

    public void setSkinIsSlim(boolean slim) {
        this.skinIsSlim = slim;
    }

    public void setShowGrid(boolean show) {
        this.showGrid = show;
    }

    public void setShowInfoText(boolean show) {
        this.showInfoText = show;
    }

    public void setSelectedBodyPart(SkinUVMapper.BodyPart part) {
        this.selectedBodyPart = part;
    }

    public void setBasePartVisible(SkinUVMapper.BodyPart part, boolean show) {
        switch (part) {
            case HEAD -> showBaseHead = show;
            case BODY -> showBaseBody = show;
            case RIGHT_ARM -> showBaseRightArm = show;
            case LEFT_ARM -> showBaseLeftArm = show;
            case RIGHT_LEG -> showBaseRightLeg = show;
            case LEFT_LEG -> showBaseLeftLeg = show;
            default -> {
            }
        }
    }

    public void setOverlayPartVisible(SkinUVMapper.BodyPart part, boolean show) {
        switch (part) {
            case HEAD_OVERLAY -> showOverlayHead = show;
            case BODY_OVERLAY -> showOverlayBody = show;
            case RIGHT_ARM_OVERLAY -> showOverlayRightArm = show;
            case LEFT_ARM_OVERLAY -> showOverlayLeftArm = show;
            case RIGHT_LEG_OVERLAY -> showOverlayRightLeg = show;
            case LEFT_LEG_OVERLAY -> showOverlayLeftLeg = show;
            default -> {
            }
        }
    }
    
    public void setPresetView(float yawDegrees) {
        // Yaw is normalized, so 270 becomes -90; pitch is reset to the default tilt whatever it
        // was.
        this.rotationY = normalizeYaw(yawDegrees);
        this.rotationX = -10f; // Slight downward tilt
    }

    // Mouse callbacks
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) return false;

        // The left button starts a stroke: onStrokeStart runs before the first pixel report from
        // paintAt.
        if (button == 0) {
            isPainting = true;
            if (onStrokeStart != null) onStrokeStart.run();
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            paintAt(mouseX, mouseY);
            return true;
        } else if (button == 1) {
            // The right button starts a rotation drag; other buttons return false, leaving the
            // event unhandled.
            isDragging = true;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 1 && isDragging) {
            // Example: dragX 10 turns yaw by 8° and dragY 10 lowers pitch by 5°; pitch is then
            // clamped to ±90.
            float deltaX = (float) (dragX * 0.8);
            float deltaY = (float) (dragY * 0.5);
            
            rotationY = normalizeYaw(rotationY + deltaX);
            rotationX -= deltaY;
            rotationX = Math.max(-90, Math.min(90, rotationX));
            return true;
        } 
        
        if (button == 0 && isPainting) {
            // Dragging outside the widget stops painting but keeps the stroke open until release.
            if (isMouseOver(mouseX, mouseY)) {
                paintAt(mouseX, mouseY);
                lastMouseX = mouseX;
                lastMouseY = mouseY;
                return true;
            }
        }
        
        return false;
    }

    public void mouseReleased(double mouseX, double mouseY, int button) {
        // Release is handled even outside the widget; onStrokeEnd runs only when a stroke was
        // active, then the stroke is closed.
        if (button == 1) isDragging = false;
        if (button == 0) {
            if (isPainting && onStrokeEnd != null) onStrokeEnd.run();
            isPainting = false;
        }
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // Scroll to zoom
        zoom += (float) (scrollY * 0.15);
        // One scroll step of 1.0 changes zoom by 0.15, for example from 1.0 to 1.15, always within
        // 0.5 to 3.0.
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        return true;
    }

    private boolean isMouseOver(double mouseX, double mouseY) {
        // Half-open bounds, the same range the pixel buffers cover.
        return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
    }

    private void paintAt(double mouseX, double mouseY) {
        // Uses the texel map from the last render, so it reports what the user last saw; a miss
        // reports nothing.
        int[] texCoords = getTextureAt(mouseX, mouseY);
        if (texCoords != null) onPixelClicked.accept(texCoords[0], texCoords[1]);
    }

    private void ensureRenderBuffers() {
        // size is final, so the arrays are allocated once at the first render and only refilled
        // afterward, with -infinity depth and -1 texels marking empty pixels.
        int pixelCount = size * size;
        if (renderDepthBuffer.length != pixelCount) {
            renderDepthBuffer = new float[pixelCount];
            cachedTexX = new int[pixelCount];
            cachedTexY = new int[pixelCount];
        }
        Arrays.fill(renderDepthBuffer, Float.NEGATIVE_INFINITY);
        Arrays.fill(cachedTexX, -1);
        Arrays.fill(cachedTexY, -1);
    }
    
    private float normalizeYaw(float yaw) {
        // NaN or infinite input resets yaw to 0. Java's % keeps the sign, then one correction
        // folds the result into [-180, 180]: 190 gives -170, -190 gives 170, and 540 gives 180.
        if (!Float.isFinite(yaw)) return 0f;
        float normalized = yaw % 360.0f;
        if (normalized > 180.0f) normalized -= 360.0f;
        if (normalized < -180.0f) normalized += 360.0f;
        return normalized;
    }
    
    /**
     * Cleanup resources to avoid memory leaks
     */
    public void cleanup() {
        // Afterwards both fields are null, so the next ensureSkinTexture builds a new texture
        // under a new identifier, and a second call finds nothing to release.
        Minecraft mc = Minecraft.getInstance();
        if (skinTextureId != null) {
            // Release only the widget's preview texture; the shared skinImage is left untouched.
            mc.getTextureManager().release(skinTextureId);
            skinTextureId = null;
        }
        
        if (skinTexture != null) {
            skinTexture.close();
            skinTexture = null;
        }
    }
}
