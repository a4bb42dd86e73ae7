package com.zentelor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.blaze3d.platform.NativeImage;
import com.zentelor.client.editor.EditHistory;
import com.zentelor.client.editor.FillTool;
import com.zentelor.client.editor.PencilTool;
import com.zentelor.client.skin.SkinUVMapper;
import com.zentelor.client.skin.SkinUVMapper.BodyPart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The rules the editors rest on: the fill region and the grouping of undo and redo. */
@ExtendWith(InGame.class)
class EditRulesTest {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int WALL = 0xFF000000;
    private static final int RED = 0xFFFF0000;

    @Test
    void fillStaysInsideItsFourConnectedRegion() {
        // An 8x8 white image split by a wall at x = 4; walls at (2, 0) and (3, 1) leave (3, 0)
        // touching the left side only diagonally.
        NativeImage image = new NativeImage(8, 8, true);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                image.setPixel(x, y, isWall(x, y) ? WALL : WHITE);
            }
        }
        EditHistory history = new EditHistory();
        history.beginAction();
        new FillTool().apply(image, 0, 7, RED, history);
        history.endAction();
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int expected = isWall(x, y) ? WALL : x < 4 && !(x == 3 && y == 0) ? RED : WHITE;
                assertEquals(expected, image.getPixel(x, y), x + "," + y);
            }
        }
        history.undo(image);
        assertEquals(WHITE, image.getPixel(0, 0));
        assertEquals(WHITE, image.getPixel(1, 7));

        // Filling a region with its own colour records nothing.
        EditHistory none = new EditHistory();
        new FillTool().apply(image, 0, 0, WHITE, none);
        assertFalse(none.canUndo());
    }

    private static boolean isWall(int x, int y) {
        return x == 4 || (x == 2 && y == 0) || (x == 3 && y == 1);
    }

    @Test
    void rayHitsReadTheTexelSeenOnEachSideFace() {
        // Near the -X edge of the body's front, its first column.
        assertArrayEquals(new int[]{20, 26}, SkinUVMapper.hitPointToTexture(BodyPart.BODY, -0.45f, 0f, 0.5f));
        // Seen from behind, the +X edge comes first on the back face.
        assertArrayEquals(new int[]{32, 26}, SkinUVMapper.hitPointToTexture(BodyPart.BODY, 0.45f, 0f, -0.5f));
        // On the +X face the front edge comes first, on the -X face the back edge.
        assertArrayEquals(new int[]{16, 26}, SkinUVMapper.hitPointToTexture(BodyPart.BODY, 0.5f, 0f, 0.45f));
        assertArrayEquals(new int[]{28, 26}, SkinUVMapper.hitPointToTexture(BodyPart.BODY, -0.5f, 0f, -0.45f));
    }

    @Test
    void undoAndRedoStepThroughWholeStrokes() {
        NativeImage image = new NativeImage(4, 1, true);
        EditHistory history = new EditHistory();
        PencilTool pencil = new PencilTool();
        history.beginAction();
        pencil.apply(image, 0, 0, RED, history);
        pencil.apply(image, 1, 0, RED, history);
        history.beginAction();
        pencil.apply(image, 2, 0, WHITE, history);
        history.endAction();

        history.undo(image);
        assertEquals(0, image.getPixel(2, 0));
        assertEquals(RED, image.getPixel(1, 0));
        history.undo(image);
        assertEquals(0, image.getPixel(0, 0));
        history.redo(image);
        assertEquals(RED, image.getPixel(1, 0));
        assertEquals(0, image.getPixel(2, 0));

        // A new stroke drops what could still be redone.
        history.beginAction();
        pencil.apply(image, 3, 0, RED, history);
        history.endAction();
        assertFalse(history.canRedo());
    }
}
