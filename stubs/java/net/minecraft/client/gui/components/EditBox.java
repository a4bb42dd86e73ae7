// Stand-in for Minecraft's EditBox, a one-line text field (the host, which can't be had here):
// typing while focused appends, Backspace removes the last character.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value.substring(0, maxLength));
        }
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) {
            responder.accept(value);
        }
    }

    public String getValue() {
        return value;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /**
     * A character always goes at the end, since this stub has no cursor or selection; Minecraft
     * inserts at the cursor and replaces any selection.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !isActive() || Character.isISOControl(event.codepoint())) {
            return false;
        }
        if (value.length() < maxLength) {
            setValue(value + Character.toString(event.codepoint()));
        }
        return true;
    }

    /**
     * Only Backspace is handled, and it removes the last character; Minecraft also handles arrows,
     * Delete, Home, End, and copy, cut and paste.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (isFocused() && event.key() == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        guiGraphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        if (value.isEmpty() && hint != null) {
            guiGraphics.text(font, font.plainSubstrByWidth(hint.getString(), width - 8), x + 4, y + (height - 8) / 2, 0xFF707070);
        } else {
            guiGraphics.text(font, font.plainSubstrByWidth(value, width - 8), x + 4, y + (height - 8) / 2, 0xFFE0E0E0);
        }
    }
}
