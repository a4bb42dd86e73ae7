// Stand-in for Minecraft's GuiGraphicsExtractor (the host, which can't be had here). It paints
// fills, text (as one block a character) and textures into an image that can be saved as PNG, and
// keeps the lines of text drawn. No 3D renderer is rebuilt: entity(...) draws nothing, and
// skin(...) draws a cape's front flat.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    private final NativeImage target;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();
    private final Map<Identifier, NativeImage> resources = new HashMap<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.target = new NativeImage(width, height, true);
    }

    public NativeImage image() {
        return target;
    }

    public List<String> texts() {
        return texts;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f());
        int[] box = {(int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y), (int) Math.max(a.x, b.x), (int) Math.max(a.y, b.y)};
        int[] outer = scissors.peek();
        if (outer != null) {
            box = new int[]{Math.max(box[0], outer[0]), Math.max(box[1], outer[1]), Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
        }
        scissors.push(box);
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f());
        int minX = Math.round(Math.min(a.x, b.x));
        int maxX = Math.round(Math.max(a.x, b.x));
        int minY = Math.round(Math.min(a.y, b.y));
        int maxY = Math.round(Math.max(a.y, b.y));
        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x < maxX; x++) {
                plot(x, y, color);
            }
        }
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color);
    }

    /**
     * Each character is drawn as one filled block 6 px wide (a space is skipped but still moves 4
     * px), and the string is kept for texts(); Minecraft draws font glyphs and keeps no such list.
     */
    public void text(Font font, String text, int x, int y, int color) {
        texts.add(text);
        int cx = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ' ') {
                fill(cx, y + 1, cx + Font.charWidth(c) - 1, y + font.lineHeight - 1, color);
            }
            cx += Font.charWidth(c);
        }
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color);
    }

    /**
     * Draws the texture's (u1..u2, v1..v2) part, UVs from 0 to 1, over (x1, y1)-(x2, y2) under the
     * pose matrix and the scissor. The texture is a registered one, or else the resource
     * assets/NAMESPACE/PATH as the host loads it.
     */
    public void blit(Identifier id, int x1, int y1, int x2, int y2, float u1, float u2, float v1, float v2) {
        int[] texels;
        int tw;
        int th;
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
        if (texture != null) {
            texels = texture.texels();
            tw = texture.texelWidth();
            th = texture.texelHeight();
        } else {
            NativeImage resource = resource(id);
            // A texture that is neither registered nor found under assets draws nothing here,
            // whereas Minecraft substitutes its missing-texture pattern.
            if (resource == null) {
                return;
            }
            texels = resource.getPixelsARGB();
            tw = resource.getWidth();
            th = resource.getHeight();
        }
        if (texels == null || x2 == x1 || y2 == y1) {
            return;
        }
        Matrix3x2f inverse = new Matrix3x2f(pose).invert();
        float[] xs = new float[4];
        float[] ys = new float[4];
        int[][] corners = {{x1, y1}, {x2, y1}, {x2, y2}, {x1, y2}};
        for (int i = 0; i < 4; i++) {
            Vector2f p = pose.transformPosition(corners[i][0], corners[i][1], new Vector2f());
            xs[i] = p.x;
            ys[i] = p.y;
        }
        int minX = (int) Math.floor(Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3])));
        int maxX = (int) Math.ceil(Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3])));
        int minY = (int) Math.floor(Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3])));
        int maxY = (int) Math.ceil(Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3])));
        Vector2f local = new Vector2f();
        for (int py = minY; py < maxY; py++) {
            for (int px = minX; px < maxX; px++) {
                inverse.transformPosition(px + 0.5f, py + 0.5f, local);
                float fx = (local.x - x1) / (x2 - x1);
                float fy = (local.y - y1) / (y2 - y1);
                if (fx < 0 || fx >= 1 || fy < 0 || fy >= 1) {
                    continue;
                }
                int tx = (int) Math.floor((u1 + fx * (u2 - u1)) * tw);
                int ty = (int) Math.floor((v1 + fy * (v2 - v1)) * th);
                if (tx >= 0 && tx < tw && ty >= 0 && ty < th) {
                    plot(px, py, texels[tx + ty * tw]);
                }
            }
        }
    }

    /**
     * Draws a model's texture seen from the front, flat: only the cape is drawn this way, by the
     * front face of its 64x32 sheet.
     */
    public void skin(Model model, Identifier texture, float scale, float rotationX, float rotationY, float pivotY,
                     int x1, int y1, int x2, int y2) {
        // The model, scale, rotations and pivot are ignored; the fixed UVs take texels 1 to 11
        // across and 1 to 17 down of a 64x32 sheet, a 10 by 16 patch stretched over the box.
        blit(texture, x1, y1, x2, y2, 1 / 64f, 11 / 64f, 1 / 32f, 17 / 32f);
    }

    /**
     * Every argument is ignored, so an entity preview leaves its box untouched, where Minecraft
     * renders the entity there.
     */
    public void entity(EntityRenderState state, float size, Vector3f translation, Quaternionf rotation,
                       Quaternionf xRotation, int x1, int y1, int x2, int y2) {
    }

    private NativeImage resource(Identifier id) {
        return resources.computeIfAbsent(id, key -> {
            try (InputStream in = Minecraft.class.getResourceAsStream("/assets/" + key.getNamespace() + "/" + key.getPath())) {
                return in == null ? null : NativeImage.read(in);
            } catch (IOException e) {
                return null;
            }
        });
    }

    private void plot(int x, int y, int color) {
        int[] box = scissors.peek();
        if (box != null && (x < box[0] || x >= box[2] || y < box[1] || y >= box[3])) {
            return;
        }
        if (x < 0 || y < 0 || x >= target.getWidth() || y >= target.getHeight()) {
            return;
        }
        int a = color >>> 24;
        if (a == 0) {
            return;
        }
        if (a < 255) {
            int under = target.getPixel(x, y);
            int r = mix(color >> 16, under >> 16, a);
            int g = mix(color >> 8, under >> 8, a);
            int b = mix(color, under, a);
            color = 0xFF000000 | r << 16 | g << 8 | b;
        }
        target.setPixel(x, y, color | 0xFF000000);
    }

    private static int mix(int top, int bottom, int alpha) {
        return ((top & 0xFF) * alpha + (bottom & 0xFF) * (255 - alpha)) / 255;
    }
}
