package com.zentelor.client.skin;

/**
 * Utility class for converting between model coordinates and texture atlas coordinates.
 * 
 * Minecraft's Steve skin is 64x64 and follows a specific layout for each body part.
 * This mapper provides functions to convert hit positions on the 3D model
 * to corresponding pixel coordinates on the texture.
 */
public class SkinUVMapper {

    /**
     * Represents a body part on the Minecraft model.
     */
    public enum BodyPart {
        /**
         * Arguments are name, U, V, width, height, depth, overlay. (U, V) is the top-left of a box
         * template 2*(d+w) wide and d+h tall. HEAD at (0,0) with 8,8,8 fills 32x16 pixels, so
         * HEAD_OVERLAY starts at U 32.
         */
        HEAD("Head", 0, 0, 8, 8, 8, false),
        BODY("Body", 16, 16, 8, 12, 4, false),
        RIGHT_ARM("Right Arm", 40, 16, 4, 12, 4, false),
        LEFT_ARM("Left Arm", 32, 48, 4, 12, 4, false),
        RIGHT_LEG("Right Leg", 0, 16, 4, 12, 4, false),
        LEFT_LEG("Left Leg", 16, 48, 4, 12, 4, false),
        
        // Overlay layers (outer layer)
        HEAD_OVERLAY("Head Overlay", 32, 0, 8, 8, 8, true),
        BODY_OVERLAY("Body Overlay", 16, 32, 8, 12, 4, true),
        RIGHT_ARM_OVERLAY("Right Arm Overlay", 40, 32, 4, 12, 4, true),
        LEFT_ARM_OVERLAY("Left Arm Overlay", 48, 48, 4, 12, 4, true),
        RIGHT_LEG_OVERLAY("Right Leg Overlay", 0, 32, 4, 12, 4, true),
        LEFT_LEG_OVERLAY("Left Leg Overlay", 0, 48, 4, 12, 4, true);

        private final String displayName;
        private final int textureU;
        private final int textureV;
        private final int width;
        private final int height;
        private final int depth;
        private final boolean isOverlay;

        BodyPart(String displayName, int textureU, int textureV, int width, int height, int depth, boolean isOverlay) {
            this.displayName = displayName;
            this.textureU = textureU;
            this.textureV = textureV;
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.isOverlay = isOverlay;
        }

        public String getDisplayName() { return displayName; }
        public int getTextureU() { return textureU; }
        public int getTextureV() { return textureV; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getDepth() { return depth; }
        public boolean isOverlay() { return isOverlay; }
        
        /**
         * Get the main layer equivalent for overlays.
         */
        public BodyPart getBaseLayer() {
            // Base parts return themselves, so this is safe to call on any constant.
            return switch (this) {
                case HEAD_OVERLAY -> HEAD;
                case BODY_OVERLAY -> BODY;
                case RIGHT_ARM_OVERLAY -> RIGHT_ARM;
                case LEFT_ARM_OVERLAY -> LEFT_ARM;
                case RIGHT_LEG_OVERLAY -> RIGHT_LEG;
                case LEFT_LEG_OVERLAY -> LEFT_LEG;
                default -> this;
            };
        }
        
        /**
         * Get the overlay equivalent for base layers.
         */
        public BodyPart getOverlayLayer() {
            // Overlay parts return themselves rather than null.
            return switch (this) {
                case HEAD -> HEAD_OVERLAY;
                case BODY -> BODY_OVERLAY;
                case RIGHT_ARM -> RIGHT_ARM_OVERLAY;
                case LEFT_ARM -> LEFT_ARM_OVERLAY;
                case RIGHT_LEG -> RIGHT_LEG_OVERLAY;
                case LEFT_LEG -> LEFT_LEG_OVERLAY;
                default -> this;
            };
        }
    }

    /**
     * Gets the texture U position for a body part; slim arms share the classic position.
     */
    public static int getTextureU(BodyPart part, boolean slim) {
        return part.getTextureU();
    }

    /**
     * Gets the width for a body part, accounting for slim arms.
     */
    public static int getWidth(BodyPart part, boolean slim) {
        if (slim) {
            return switch (part) {
                case RIGHT_ARM, LEFT_ARM, RIGHT_ARM_OVERLAY, LEFT_ARM_OVERLAY -> 3;
                default -> part.getWidth();
            };
        }
        return part.getWidth();
    }

    /**
     * Gets the depth for a body part; slim arms keep the classic depth.
     */
    public static int getDepth(BodyPart part, boolean slim) {
        return part.getDepth();
    }

    /**
     * Represents which face of a cube was hit.
     */
    public enum CubeFace {
        /**
         * Each index equals the constant's ordinal, 0 to 5 in declaration order.
         */
        FRONT(0),   // +Z
        BACK(1),    // -Z
        LEFT(2),    // -X
        RIGHT(3),   // +X
        TOP(4),     // +Y
        BOTTOM(5);  // -Y

        private final int index;

        CubeFace(int index) {
            this.index = index;
        }

        public int getIndex() { return index; }
    }

    /**
     * Convert a hit position on a cube face to texture UV coordinates.
     * 
     * @param part The body part being hit
     * @param face Which face of the cube was hit
     * @param localX X coordinate within the face (0.0 to 1.0)
     * @param localY Y coordinate within the face (0.0 to 1.0)
     * @return int[2] containing {x, y} pixel coordinates on the 64x64 texture
     */
    public static int[] mapToTexture(BodyPart part, CubeFace face, float localX, float localY) {
        // localX and localY must stay below 1.0. At exactly 1.0 the cast reaches the first pixel
        // of the next face, and the clamp below only keeps results inside 0..63.
        int u = part.getTextureU();
        int v = part.getTextureV();
        int w = part.getWidth();
        int h = part.getHeight();
        int d = part.getDepth();

        int texX, texY;

        // Minecraft's UV unwrapping layout for player models:
        // The template is arranged in a specific pattern on the texture
        switch (face) {
            case FRONT:
                // Front sits right of the right side, below the top. For HEAD with localX = localY
                // = 0.5: texX = 0 + 8 + 4 = 12, texY = 0 + 8 + 4 = 12.
                texX = u + d + (int)(localX * w);
                texY = v + d + (int)(localY * h);
                break;
            case BACK:
                // Back comes after right side, front and left side. For BODY, texX starts at 16 +
                // 4 + 8 + 4 = 32.
                texX = u + d + w + d + (int)(localX * w);
                texY = v + d + (int)(localY * h);
                break;
            case RIGHT:
                // The right side takes the first d columns of the template.
                texX = u + (int)(localX * d);
                texY = v + d + (int)(localY * h);
                break;
            case LEFT:
                // The left side sits between front and back.
                texX = u + d + w + (int)(localX * d);
                texY = v + d + (int)(localY * h);
                break;
            case TOP:
                texX = u + d + (int)(localX * w);
                // Top and bottom share the first d rows of the template.
                texY = v + (int)(localY * d);
                break;
            case BOTTOM:
                // Bottom sits directly right of top. For HEAD it starts at texX 16.
                texX = u + d + w + (int)(localX * w);
                texY = v + (int)(localY * d);
                break;
            // This is reached only if CubeFace gains a constant. A null face throws before the
            // switch.
            default:
                return null;
        }

        // Clamp to texture bounds
        texX = Math.max(0, Math.min(63, texX));
        texY = Math.max(0, Math.min(63, texY));

        return new int[] { texX, texY };
    }

    /**
     * Get all pixels for a face of a body part.
     * Returns array of {x, y} coordinate pairs.
     */
    public static int[][] getFacePixels(BodyPart part, CubeFace face) {
        int u = part.getTextureU();
        int v = part.getTextureV();
        int w = part.getWidth();
        int h = part.getHeight();
        int d = part.getDepth();

        int faceWidth, faceHeight;
        int startX, startY;

        switch (face) {
            case FRONT:
                faceWidth = w;
                faceHeight = h;
                startX = u + d;
                startY = v + d;
                break;
            case BACK:
                faceWidth = w;
                faceHeight = h;
                startX = u + d + w + d;
                startY = v + d;
                break;
            case RIGHT:
                faceWidth = d;
                faceHeight = h;
                startX = u;
                startY = v + d;
                break;
            case LEFT:
                faceWidth = d;
                faceHeight = h;
                startX = u + d + w;
                startY = v + d;
                break;
            case TOP:
                faceWidth = w;
                faceHeight = d;
                startX = u + d;
                startY = v;
                break;
            case BOTTOM:
                faceWidth = w;
                faceHeight = d;
                startX = u + d + w;
                startY = v;
                break;
            default:
                // This is reached only if CubeFace gains a constant, and it returns an empty array
                // rather than null.
                return new int[0][];
        }

        // There are faceWidth * faceHeight pairs in row-major order. HEAD FRONT gives 64 pairs
        // from (8,8) to (15,15).
        int[][] pixels = new int[faceWidth * faceHeight][2];
        int index = 0;
        for (int py = 0; py < faceHeight; py++) {
            for (int px = 0; px < faceWidth; px++) {
                pixels[index][0] = startX + px;
                pixels[index][1] = startY + py;
                index++;
            }
        }
        return pixels;
    }

    /**
     * Convert a ray hit point (in model space) to texture coordinates.
     * This is a convenience method that determines which face was hit based on the
     * hit direction and returns the corresponding texture coordinates.
     * 
     * @param part The body part being hit
     * @param hitX X position of hit relative to cube center (-0.5 to 0.5)
     * @param hitY Y position of hit relative to cube center (-0.5 to 0.5)
     * @param hitZ Z position of hit relative to cube center (-0.5 to 0.5)
     * @return int[2] containing {x, y} pixel coordinates, or null if no valid hit
     */
    public static int[] hitPointToTexture(BodyPart part, float hitX, float hitY, float hitZ) {
        // Determine which face was hit based on the largest component
        float absX = Math.abs(hitX);
        float absY = Math.abs(hitY);
        float absZ = Math.abs(hitZ);

        CubeFace face;
        float localX, localY;

        // The >= tests settle ties: X beats Y and Z, and Y beats Z. Edge and corner hits therefore
        // go to the side faces first. A hit at the exact center picks LEFT, because hitX > 0 is
        // false.
        if (absX >= absY && absX >= absZ) {
            // X-axis face (left/right)
            face = hitX > 0 ? CubeFace.RIGHT : CubeFace.LEFT;
            // Map Z and Y to face coordinates; seen from outside, the +X face runs from front to
            // back and the -X face from back to front.
            localX = hitX > 0 ? 0.5f - hitZ : hitZ + 0.5f;
            localY = 0.5f - hitY;  // Y is inverted (top of body = top of texture)
        } else if (absY >= absX && absY >= absZ) {
            // Y-axis face (top/bottom)
            face = hitY > 0 ? CubeFace.TOP : CubeFace.BOTTOM;
            // On top and bottom, -Z maps to the first texture row.
            localX = hitX + 0.5f;
            localY = hitZ + 0.5f;
        } else {
            // Z-axis face (front/back)
            face = hitZ > 0 ? CubeFace.FRONT : CubeFace.BACK;
            // Seen from behind, the back face runs from +X to -X.
            localX = hitZ > 0 ? hitX + 0.5f : 0.5f - hitX;
            localY = 0.5f - hitY;  // Y is inverted
        }

        // Clamp to valid range (0 to 1)
        localX = Math.max(0, Math.min(0.999f, localX));
        // The 0.999 cap keeps (int)(local * size) at most size - 1. For w = 8, 0.999 * 8 = 7.992
        // gives 7, while 1.0 would give 8 and land in the next face.
        localY = Math.max(0, Math.min(0.999f, localY));

        return mapToTexture(part, face, localX, localY);
    }
}
