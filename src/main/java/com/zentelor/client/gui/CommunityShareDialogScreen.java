/*
 * Form for sharing a skin. It gathers a name, a category cycled through
 * CommunityCategories.UPLOAD_CHOICES, comma-separated tags and an optional description, then
 * returns to the parent screen. Every edit and every category change runs refreshShareState, which
 * sets the error line and enables Share only for valid input. Confirm passes the cleaned values to
 * Callback.onConfirm, while Cancel or closing the screen calls onCancel. callbackInvoked stops
 * confirm and onClose from reporting again once a result has been delivered.
 */
package com.zentelor.client.gui;

import com.zentelor.client.McCompat;
import com.zentelor.client.community.CommunityCategories;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class CommunityShareDialogScreen extends Screen {
    /**
     * The name, description and raw tag-text limits act as typing caps on the edit boxes;
     * MAX_TAG_COUNT is checked separately, after parsing.
     */
    private static final int MAX_NAME_LENGTH = 48;
    private static final int MAX_DESCRIPTION_LENGTH = 140;
    private static final int MAX_TAGS_LENGTH = 80;
    private static final int MAX_TAG_COUNT = 5;
    private static final int CONTENT_WIDTH = 300;
    private static final int FIELD_HEIGHT = 20;
    private static final int ROW_GAP = 8;
    private static final int LABEL_GAP = 14;

    private final Screen parent;
    private final Callback callback;
    private final String defaultName;

    private EditBox nameField;
    private EditBox tagsField;
    private EditBox descriptionField;
    private Button categoryButton;
    private Button shareButton;
    /**
     * Kept across init calls, so a resize keeps the chosen category and the button label is
     * rebuilt from it.
     */
    private int categoryIndex = 0;
    private String errorMessage = "";
    private boolean callbackInvoked = false;

    public interface Callback {
        void onConfirm(String name, String category, List<String> tags, @Nullable String description);

        default void onCancel() {
        }
    }

    public CommunityShareDialogScreen(Screen parent, String defaultName, Callback callback) {
        super(Component.literal("Share to Community"));
        this.parent = parent;
        this.callback = callback;
        this.defaultName = defaultName == null ? "" : defaultName;
    }

    @Override
    protected void init() {
        super.init();
        clearWidgets();

        int contentWidth = Math.min(CONTENT_WIDTH, width - 40);
        int left = (width - contentWidth) / 2;
        // Starts the form so the estimated 246-pixel block is centered, but never above y 60. With
        // height 300, (300 - 246) / 2 = 27 is raised to 60. After each LABEL_GAP, the name box
        // lands at 74, category at 116, tags at 158 and description at 200.
        int y = Math.max(60, (height - estimatedHeight()) / 2);

        // The old values are read before the new boxes replace the fields. Since init runs again
        // on a resize, typed text carries over, and only the first open uses defaultName.
        String priorName = nameField == null ? defaultName : nameField.getValue();
        String priorTags = tagsField == null ? "" : tagsField.getValue();
        String priorDescription = descriptionField == null ? "" : descriptionField.getValue();

        y += LABEL_GAP;
        nameField = new EditBox(this.font, left, y, contentWidth, FIELD_HEIGHT, Component.literal("Name"));
        nameField.setMaxLength(MAX_NAME_LENGTH);
        nameField.setValue(priorName);
        nameField.setResponder(v -> refreshShareState());
        addRenderableWidget(nameField);
        y += FIELD_HEIGHT + ROW_GAP;

        y += LABEL_GAP;
        categoryButton = Button.builder(Component.literal("Category: " + currentCategory()), b -> cycleCategory())
                .bounds(left, y, contentWidth, FIELD_HEIGHT)
                .build();
        addRenderableWidget(categoryButton);
        y += FIELD_HEIGHT + ROW_GAP;

        y += LABEL_GAP;
        tagsField = new EditBox(this.font, left, y, contentWidth, FIELD_HEIGHT, Component.literal("Tags (comma separated)"));
        tagsField.setMaxLength(MAX_TAGS_LENGTH);
        tagsField.setValue(priorTags);
        tagsField.setResponder(v -> refreshShareState());
        addRenderableWidget(tagsField);
        y += FIELD_HEIGHT + ROW_GAP;

        y += LABEL_GAP;
        descriptionField = new EditBox(this.font, left, y, contentWidth, FIELD_HEIGHT, Component.literal("Description"));
        descriptionField.setMaxLength(MAX_DESCRIPTION_LENGTH);
        descriptionField.setValue(priorDescription);
        descriptionField.setResponder(v -> refreshShareState());
        addRenderableWidget(descriptionField);
        y += FIELD_HEIGHT + ROW_GAP;

        // Places the footer below the last row but at most 30 from the bottom; continuing the
        // example, y is 228, so min(270, 228 + 8 + 10 + 28) = 270.
        int footerY = Math.min(height - 30, y + ROW_GAP + 10 + (FIELD_HEIGHT + ROW_GAP));
        int btnWidth = 96;
        // Centers the two buttons with ROW_GAP between them. At width 400 the content is 300 wide
        // from x 50 and padding is (300 - 200) / 2 = 50, so Cancel starts at 100 and Share at 204,
        // 8 pixels after Cancel ends.
        int padding = (contentWidth - (btnWidth * 2 + ROW_GAP)) / 2;
        int cancelX = left + padding;
        int shareX = left + contentWidth - padding - btnWidth;

        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> cancel())
                .bounds(cancelX, footerY, btnWidth, FIELD_HEIGHT)
                .build());
        shareButton = Button.builder(Component.literal("Share"), b -> confirm())
                .bounds(shareX, footerY, btnWidth, FIELD_HEIGHT)
                .build();
        addRenderableWidget(shareButton);

        setInitialFocus(nameField);
        // Runs once every widget exists, so Share starts enabled or disabled to match the restored
        // text.
        refreshShareState();
    }

    private int estimatedHeight() {
        return 246;
    }

    private String currentCategory() {
        return CommunityCategories.UPLOAD_CHOICES.get(categoryIndex);
    }

    private void cycleCategory() {
        categoryIndex = (categoryIndex + 1) % CommunityCategories.UPLOAD_CHOICES.size();
        if (categoryButton != null) {
            categoryButton.setMessage(Component.literal("Category: " + currentCategory()));
        }
        refreshShareState();
    }

    private void refreshShareState() {
        String name = nameField == null ? "" : nameField.getValue().trim();
        String error = "";
        // Only one message shows, and a missing name wins over too many tags. Tags are counted
        // after de-duplication, so "a, b, a" counts as two.
        if (name.isEmpty()) {
            error = "Name is required.";
        } else if (tagsField != null && parseTags(tagsField.getValue()).size() > MAX_TAG_COUNT) {
            error = "Up to 5 tags only.";
        }
        errorMessage = error;
        if (shareButton != null) {
            shareButton.active = error.isEmpty();
        }
    }

    private void confirm() {
        // With no callback, or once a result was already sent, Share just closes.
        if (callback == null || callbackInvoked) {
            closeToParent();
            return;
        }
        String name = nameField.getValue().trim();
        // The checks repeat even though Share is disabled for invalid input; on failure the error
        // line is refreshed and the dialog stays open.
        if (name.isEmpty()) {
            refreshShareState();
            return;
        }
        List<String> tags = parseTags(tagsField.getValue());
        if (tags.size() > MAX_TAG_COUNT) {
            refreshShareState();
            return;
        }
        String description = descriptionField.getValue().trim();
        String cleanDescription = description.isEmpty() ? null : description;
        // The flag is set before the callback runs, so a later onClose does not also report a
        // cancel.
        callbackInvoked = true;
        callback.onConfirm(name, currentCategory(), tags, cleanDescription);
        closeToParent();
    }

    private void cancel() {
        if (callback != null && !callbackInvoked) {
            callback.onCancel();
        }
        closeToParent();
    }

    private void closeToParent() {
        McCompat.setScreen(Minecraft.getInstance(), parent);
    }

    /**
     * Splits on commas, trims each piece, collapses inner whitespace runs to one space and drops
     * empty pieces and exact repeats, keeping first-seen order. Matching is case-sensitive: " red
     * , Red,red,  dark   blue ,," gives [red, Red, dark blue].
     */
    private static List<String> parseTags(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        for (String part : raw.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String normalized = trimmed.replaceAll("\\s+", " ");
            if (!out.contains(normalized)) {
                out.add(normalized);
            }
        }
        return out;
    }

    @Override
    public void onClose() {
        // Closing through the screen's own close path counts as a cancel when no result has been
        // reported yet.
        if (callback != null && !callbackInvoked) {
            callback.onCancel();
            callbackInvoked = true;
        }
        closeToParent();
    }

    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(0, 0, width, height, 0xFF1A1A2E);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        SkinHeaderHelper.drawHeader(guiGraphics, font, width, getTitle());

        int contentWidth = Math.min(CONTENT_WIDTH, width - 40);
        int left = (width - contentWidth) / 2;

        if (nameField != null) {
            // Each label sits 12 pixels above its widget, inside the LABEL_GAP space that init
            // leaves. Because it reads the widget's current y, it follows the layout after a
            // resize.
            int y = nameField.getY() - LABEL_GAP + 2;
            guiGraphics.text(font, Component.literal("Name"), left, y, 0xFFCCCCCC);
        }
        if (categoryButton != null) {
            int y = categoryButton.getY() - LABEL_GAP + 2;
            guiGraphics.text(font, Component.literal("Category (required)"), left, y, 0xFFCCCCCC);
        }
        if (tagsField != null) {
            int y = tagsField.getY() - LABEL_GAP + 2;
            guiGraphics.text(font, Component.literal("Tags (optional, comma separated)"), left, y, 0xFFCCCCCC);
        }
        if (descriptionField != null) {
            int y = descriptionField.getY() - LABEL_GAP + 2;
            guiGraphics.text(font, Component.literal("Description (optional)"), left, y, 0xFFCCCCCC);
        }

        if (!errorMessage.isBlank() && shareButton != null) {
            // The error line sits LABEL_GAP above Share, and the two notice lines sit 36 and 26
            // pixels above it. With Share at y 270 they fall at 256, 234 and 244.
            int y = shareButton.getY() - LABEL_GAP;
            guiGraphics.centeredText(font, Component.literal(errorMessage), width / 2, y, 0xFFFF8888);
        }
        
        if (shareButton != null) {
            int discY = shareButton.getY() - (LABEL_GAP * 2);
            guiGraphics.centeredText(font, Component.literal("This skin will be uploaded to the community"),
                    width / 2, discY - 8, 0xFFAAAAAA);
            guiGraphics.centeredText(font, Component.literal("and other players can download it."),
                    width / 2, discY + 2, 0xFFAAAAAA);
        }
    }
}
