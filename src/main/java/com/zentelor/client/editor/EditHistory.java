package com.zentelor.client.editor;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo/Redo system for the editor.
 * Stores pixel changes so actions can be undone and redone.
 */
public class EditHistory {
    /**
     * Cap on stored undo actions; past it the oldest are dropped. Redo only receives actions
     * popped from undo, so it stays within this cap too.
     */
    private static final int MAX_HISTORY = 100;
    
    /**
     * Represents a single pixel change.
     */
    public record PixelChange(int x, int y, int oldColor, int newColor) {}
    
    /**
     * Represents an action (one or more pixel changes).
     */
    public static class Action {
        private final List<PixelChange> changes = new ArrayList<>();
        
        public void addChange(PixelChange change) {
            changes.add(change);
        }
        
        public List<PixelChange> getChanges() {
            return changes;
        }
        
        public boolean isEmpty() {
            return changes.isEmpty();
        }
    }
    
    private final List<Action> undoStack = new ArrayList<>();
    private final List<Action> redoStack = new ArrayList<>();
    private Action currentAction = null;
    
    /**
     * Starts a new action (groups multiple pixel changes).
     */
    public void beginAction() {
        // Beginning while a non-empty action is open commits that action first, so two strokes
        // never merge. An empty open action is simply replaced.
        if (currentAction != null && !currentAction.isEmpty()) {
            endAction();
        }
        currentAction = new Action();
    }
    
    /**
     * Records a pixel change in the current action.
     */
    public void recordChange(int x, int y, int oldColor, int newColor) {
        // Changes recorded without a prior beginAction still get grouped, into an implicitly
        // opened action.
        if (currentAction == null) {
            beginAction();
        }
        currentAction.addChange(new PixelChange(x, y, oldColor, newColor));
    }
    
    /**
     * Ends the current action and adds it to history.
     */
    public void endAction() {
        if (currentAction != null && !currentAction.isEmpty()) {
            undoStack.add(currentAction);
            // A new action makes redo stale: redoing would write colors over a state those changes
            // were not made against.
            redoStack.clear(); // Clear redo stack on new action
            
            // Limit history size
            while (undoStack.size() > MAX_HISTORY) {
                undoStack.remove(0);
            }
        }
        currentAction = null;
    }
    
    /**
     * Undoes the last action.
     */
    public void undo(NativeImage image) {
        // Commits any in-progress action so undo reverts it, rather than the action before it.
        endAction(); // End any current action
        
        if (undoStack.isEmpty()) {
            return;
        }
        
        Action action = undoStack.remove(undoStack.size() - 1);
        
        // Apply changes in reverse order
        for (int i = action.getChanges().size() - 1; i >= 0; i--) {
            PixelChange change = action.getChanges().get(i);
            image.setPixel(change.x, change.y, change.oldColor);
        }
        
        redoStack.add(action);
    }
    
    /**
     * Redoes the last undone action.
     */
    public void redo(NativeImage image) {
        // Unlike undo, redo leaves an open action open.
        if (redoStack.isEmpty()) {
            return;
        }
        
        Action action = redoStack.remove(redoStack.size() - 1);
        
        // Apply changes in forward order
        for (PixelChange change : action.getChanges()) {
            image.setPixel(change.x, change.y, change.newColor);
        }
        
        undoStack.add(action);
    }
    
    public boolean canUndo() {
        // An open non-empty action counts as undoable because undo commits it first.
        return !undoStack.isEmpty() || (currentAction != null && !currentAction.isEmpty());
    }
    
    public boolean canRedo() {
        return !redoStack.isEmpty();
    }
    
    public void clear() {
        undoStack.clear();
        redoStack.clear();
        currentAction = null;
    }
}
