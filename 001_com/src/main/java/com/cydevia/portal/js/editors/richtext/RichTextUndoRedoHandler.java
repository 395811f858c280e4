/*
 * Keeps a bounded history of editor snapshots for undo and redo. Each snapshot bundles a TextState
 * of the document body, then states from the registered contributors, then any states passed by
 * the caller. snapshot() pushes onto the undo stack, drops the oldest entry beyond ten and clears
 * redo; a non-forced call can instead be absorbed by a continuable last snapshot at the same
 * reference node and key. undo() and redo() save the present state onto the opposite stack before
 * applying the popped one, with a flag set so no snapshot is recorded meanwhile. Two listener
 * slots are notified after each change.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class RichTextUndoRedoHandler {
    /**
     * Maximum depth of the undo stack; the eleventh push removes index 0, the oldest snapshot at
     * the bottom.
     */
    private static final int UNDO_LEVELS_LIMIT = 10;
    
    /**
     * allowsContinuation lets a later non-forced snapshot call merge into this one,
     * forcedContinuation makes that merge unconditional, and refNode/refKey identify the edit
     * position that isLastSnapshotContinuation compares.
     */
    private static final class Snapshot {
        public boolean allowsContinuation;
        public boolean forcedContinuation;
        public Node refNode;
        public int refKey;
        public List<State> states;

        public void addState(State state) {
            if (states == null) {
                states = new ArrayList<State>();
            }
            states.add(state);
        }
        
        /**
         * Every state is prepared before any is applied, so preparation still sees the document
         * before this snapshot starts changing it.
         */
        public void apply(boolean redo) {
            if (states != null) {
                for (State state : states) {
                    state.prepareBeforeApply(redo);
                }
                for (State state : states) {
                    state.apply(redo);
                }
            }
        }
    }
    
    public interface State {
        void prepareBeforeApply(boolean redo);
        void apply(boolean redo);
    }
    
    public interface StateContributor {
        State currentState();
    }
    
    private final JSRichTextEditor editor;
    private final Stack<Snapshot> undoBuffer = new Stack<Snapshot>();
    private final Stack<Snapshot> redoBuffer = new Stack<Snapshot>();
    private final StateContributor[] stateContributors;
    /**
     * fireStateChanged runs whichever of the two slots is set.
     */
    private final Runnable[] undoRedoActionListeners = new Runnable[2]; 
    private boolean insideUndoOrRedo = false;
    
    public RichTextUndoRedoHandler(JSRichTextEditor editor, StateContributor... stateContributors) {
        this.editor = editor;
        this.stateContributors = stateContributors;
    }
    
    public void snapshot(){
        // Not continuable and forced, so it is recorded whenever no undo or redo is running.
        snapshot(false, false, null, -1, true, new State[0]);
    }
    
    public void snapshot(boolean forcedContinuation) {
        // Continuable; with forcedContinuation true, the next non-forced call of the full overload
        // is absorbed regardless of node or key.
        snapshot(true, forcedContinuation, null, -1, true, new State[0]);
    }
    
    public void snapshot(State... states) {
        snapshot(false, false, null, -1, true, states);
    }
    
    public void snapshot(boolean allowsContinuation, boolean forcedContinuation, Node refNode, int refKey, boolean forced, State... states) {
        // Example: after a continuable snapshot with refKey 5 on node N, a non-forced call with
        // refKey 5 on N records nothing, while refKey 6 records a new step.
        if(!insideUndoOrRedo && (forced || !this.isLastSnapshotContinuation(refNode, refKey))){
            Snapshot snapshot = this.takeSnapshot(allowsContinuation, forcedContinuation, refNode, refKey, states);
            undoBuffer.push(snapshot);
            if(undoBuffer.size()>UNDO_LEVELS_LIMIT){
                undoBuffer.remove(0);
            }
            // Any newly recorded edit invalidates the redo history.
            redoBuffer.removeAllElements();
            fireStateChanged();
        }
    }
    
    /**
     * The checks run in a fixed order: empty stack, non-continuable, or forced continuation decide
     * first, then the key must match, then the node.
     */
    private boolean isLastSnapshotContinuation(Node refNode, int refKey){
        if(undoBuffer.empty()){
            return false;
        }
        Snapshot last = undoBuffer.peek();
        if(!last.allowsContinuation){
            return false;
        }
        if(last.forcedContinuation){
            return true;
        }
        
        if(refKey!=last.refKey){
            return false;
        }
        
        // A text node whose parent is the recorded node also continues; any exception, such as a
        // null parent, counts as no continuation.
        if(refNode!=null){
            if(refNode.equals(last.refNode)){
                return true;
            }
            try{
                if(refNode.getNodeType()!=Node.TEXT_NODE){
                    return false;
                }
                return refNode.getParentNode().equals(last.refNode);
            } catch (Exception e) {
                return false;
            }
        } else if(last.refNode==null){
            return true;
        }
        return false;
    }

    private Snapshot takeSnapshot(boolean allowsContinuation, boolean forcedContinuation, Node refNode, int refKey,  State... states) {
        Snapshot snapshot = new Snapshot();
        snapshot.allowsContinuation = allowsContinuation;
        snapshot.forcedContinuation = forcedContinuation;
        snapshot.refNode = refNode;
        snapshot.refKey = refKey;
        snapshot.addState(new TextState(editor)); // Taking care about this state first
        for (StateContributor stateContributor : stateContributors) {
            State contributedState = stateContributor.currentState();
            if (contributedState != null) {
                snapshot.addState(contributedState);
            }
        }
        for (State state : states) {
            snapshot.addState(state);
        }
        return snapshot;
    }
    
    public void undo() {
        if (undoBuffer.empty()) {
            return;
        }
        
        // The present state goes onto redo before the older one is restored, so redo can return
        // here; it carries no caller states and allows no continuation.
        Snapshot current = this.takeSnapshot(false, false, null, -1);
        redoBuffer.push(current);

        Snapshot snapshot = undoBuffer.pop();
        try{
            insideUndoOrRedo = true;
            snapshot.apply(false);
        } finally {
            // Runs even if applying throws, so the flag is cleared and both buttons are refreshed.
            insideUndoOrRedo = false;
            this.fireStateChanged();
        }
    }

    public void redo() {
        if (redoBuffer.empty()) {
            return;
        }
        Snapshot current = this.takeSnapshot(false, false, null, -1);
        undoBuffer.push(current);
    
        Snapshot snapshot = redoBuffer.pop();
        try{
            insideUndoOrRedo = true;
            snapshot.apply(true);
        } finally {
            insideUndoOrRedo = false;
            this.fireStateChanged();
        }
    }
    
    public void fireStateChanged() {
        if (undoRedoActionListeners[0] != null) {
            undoRedoActionListeners[0].run();
        }
        if (undoRedoActionListeners[1] != null) {
            undoRedoActionListeners[1].run();
        }
    }

    public boolean isUndoAvailable() {
        return !undoBuffer.empty();
    }
    
    public boolean isRedoAvailable() {
        return !redoBuffer.empty();
    }  

    /**
     * Reads indexes 0 and 1, so the array passed must have at least two elements.
     */
    public void setActionListeners(Runnable[] undoRedoActionListeners) {
        this.undoRedoActionListeners[0] = undoRedoActionListeners[0];
        this.undoRedoActionListeners[1] = undoRedoActionListeners[1];
    }

    public boolean isInsideUndoOrRedo() {
        return insideUndoOrRedo;
    }

    /**
     * Set by the undo/redo action around its post-change sync so that snapshot() ignores requests
     * made meanwhile.
     */
    public void setInsideUndoOrRedo(boolean insideUndoOrRedo) {
        this.insideUndoOrRedo = insideUndoOrRedo;
    }
    
}
