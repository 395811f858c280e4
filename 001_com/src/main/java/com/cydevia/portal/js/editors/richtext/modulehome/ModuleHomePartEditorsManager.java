/*
 * Fans calls out to the registered module-home part editors, in registration order. It keeps the
 * last loaded data and the modified-change callback, so editors added later receive both. It
 * combines the editors' answers for modification, validation, saving and undo/redo state. On save,
 * every editor prepares before any editor fills the shared save data.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.portal.js.editors.richtext.RichTextUndoRedoHandler;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class ModuleHomePartEditorsManager implements RichTextUndoRedoHandler.StateContributor {
    private List<IModuleHomePartEditor> editors = new ArrayList<IModuleHomePartEditor>();
    private IJSCallback modifiedChangeCallback;

    /**
     * Null until dataLoaded first runs; addPartEditor reads it to decide whether a new editor
     * needs data delivered late.
     */
    JSModuleHomeData data;

    public void addPartEditor(IModuleHomePartEditor editor) {
        editors.add(editor);
        // Passes the current callback, possibly null, and setModifiedChangeCallback later updates
        // it on every registered editor.
        editor.setModifiedChangeCallback(modifiedChangeCallback);
        if (data != null) {
            // The data is delivered on a 10 ms timer rather than inside this call, so the new
            // editor gets it after addPartEditor returns.
            new CydeviaTimer() {
                @Override
                public void run() {
                    // Reads the data field when the timer fires, not when it was scheduled, so
                    // data loaded in between is the data delivered.
                    editor.dataLoaded(data);
                }
            }.schedule(10);
        }
    }

    public void dataLoaded(JSModuleHomeData data) {
        this.data = data;
        for (IModuleHomePartEditor editor : editors) {
            editor.dataLoaded(data);
        }
        // Runs once after all editors have the new data, so the listener sees their combined
        // modified state.
        if (modifiedChangeCallback != null) {
            modifiedChangeCallback.callBack();
        }
    }

    public void setModifiedChangeCallback(IJSCallback modifiedChangeCallback) {
        this.modifiedChangeCallback = modifiedChangeCallback;
        for (IModuleHomePartEditor editor : editors) {
            editor.setModifiedChangeCallback(modifiedChangeCallback);
        }
    }

    public boolean isModified() {
        // Returns true at the first modified editor and skips the rest. With no editors the result
        // is false.
        for (IModuleHomePartEditor editor : editors) {
            if (editor.isModified()) {
                return true;
            }
        }
        return false;
    }

    private void prepareDataForSave() {
        for (IModuleHomePartEditor editor : editors) {
            editor.prepareDataForSave();
        }
    }

    private void fillDataForSave(JSModuleHomeSaveData data) {
        for (IModuleHomePartEditor editor : editors) {
            editor.fillDataForSave(data);
        }
    }

    /**
     * Returns null when every editor returns null. Otherwise the messages are joined with newlines
     * after a localized heading. For example, editors returning "A", null and "B" give the
     * heading, a newline, then "A\nB".
     */
    public String validate() {
        String ret = Localization.getString("richtext.validation.message.saveFailed") +
                Localization.getString("definition.colon") + "\n";
        String r = null;
        for (IModuleHomePartEditor editor : editors) {
            String m = editor.validate();
            if (m != null) {
                r = r != null
                        ? r + "\n" + m
                        : m;
            }
        }
        return r != null ? ret + r : null;
    }

    public void handleSave(JSModuleHomeSaveData data) {
        // Every editor prepares before any editor fills, so an editor's fill step can rely on all
        // preparation being finished.
        prepareDataForSave();
        fillDataForSave(data);
    }

    @Override
    public RichTextUndoRedoHandler.State currentState() {
        // Each editor's state is taken now. Editors returning null are skipped, and the combined
        // state replays the others in registration order.
        final List<RichTextUndoRedoHandler.State> states = new ArrayList<RichTextUndoRedoHandler.State>();
        for (IModuleHomePartEditor editor : editors) {
            final RichTextUndoRedoHandler.State state = editor.currentState();
            if (state != null) {
                states.add(state);
            }
        }
        return new RichTextUndoRedoHandler.State() {
            @Override
            public void prepareBeforeApply(boolean firstTimeRendered) {
                for (RichTextUndoRedoHandler.State state : states) {
                    state.prepareBeforeApply(firstTimeRendered);
                }
            }

            @Override
            public void apply(boolean firstTimeRendered) {
                for (RichTextUndoRedoHandler.State state : states) {
                    state.apply(firstTimeRendered);
                }
            }
        };
    }

    public void removePartEditor(IModuleHomePartEditor editor) {
        // Removes the first entry equal to the editor. The null check lets a null argument pass
        // without error, and the callback is cleared so the removed editor stops reporting
        // changes.
        editors.remove(editor);
        if (editor != null) {
            editor.setModifiedChangeCallback(null);
        }
    }
}
