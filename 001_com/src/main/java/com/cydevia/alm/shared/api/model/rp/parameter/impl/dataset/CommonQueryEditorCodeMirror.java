/*
 * Supplies a query editor backed by a highlighting text area. In the browser it uses a CodeMirror
 * area with the given mode and no line numbers; otherwise it takes the area from the context's
 * widget factory. Every edit reports an unfinished change and every blur a finished one to the
 * single listener set by setChangeListener. Events before a listener is set are dropped. On an
 * edit that changes the line count, the area's style is switched and its layout refreshed.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.codemirror2_gwt.client.CodeMirrorConfig;
import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.client.widget.input.hightligharea.ClientHighlightTextArea;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedHighlightTextArea;

import org.jetbrains.annotations.NotNull;

/**
 * Common ancestor to show a code editor to edit Cydevia Query.
 */
@SuppressWarnings("synthetic-access")
abstract class CommonQueryEditorCodeMirror extends QueryEditor {
    private QueryEditor.Listener listener;
    protected DataSetQuery value;

    @NotNull
    private final SharedHighlightTextArea area;
    /**
     * Starts at 0, so the first edit that yields any lines goes through the restyle path.
     */
    private int previousLineCount;

    /**
     * Creates the code editor area and delegates its changes to the change listener.
     *
     * @param queryType to edit query or data-set query
     * @param context context - see {@link UiContext}
     * @param mode mode of the editor
     */
    public CommonQueryEditorCodeMirror(@NotNull QueryType queryType, @NotNull UiContext context, @NotNull String mode) {
        super(queryType, context);

        // GWT.isClient is true only in compiled browser code, where the CodeMirror-based widget
        // can run.
        if (GWT.isClient()) {
            CodeMirrorConfig codeMirrorConfig = ClientHighlightTextArea.createDefaultConfig();
            codeMirrorConfig.setMode(mode);
            codeMirrorConfig.setShowLineNumbers(false);
            area = new ClientHighlightTextArea(codeMirrorConfig);
        } else {
            area = context.create().input().hightlightTextArea(mode, null);
        }
        initArea();
    }

    private void initArea() {
        area.ensureDebugId("dataSetQueryArea").setStylePrimaryName("cydevia-rpe-scriptQuery-area");
        area.setChangeHandler(new Runnable() {
            @Override
            public void run() {
                // The line count is handled before notifying, so the layout is already updated
                // when the listener runs.
                handleLineCount();
                fireListener(false);
            }
        });
        area.setBlurHandler(new Runnable() {
            @Override
            public void run() {
                fireListener(true);
            }
        });
    }

    private void fireListener(boolean finished) {
        if (listener != null) {
            listener.valueChanged(finished);
        }
    }

    private void handleLineCount() {
        int lineCount = area.getLineCount();
        // Work is done only when the count changes. For example, going from 10 to 11 lines sets
        // the dependent style "moreThan10Lines", while 11 to 12 keeps it but still refreshes and
        // scrolls to the cursor.
        if (lineCount != previousLineCount) {
            area.setStyleDependentName("moreThan10Lines", lineCount > 10);
            area.refresh();
            area.scrollToCursor();
            previousLineCount = lineCount;
        }
    }

    @NotNull
    @Override
    public SharedHighlightTextArea getWidget() {
        return area;
    }

    @Override
    public void setChangeListener(@NotNull Listener listener) {
        this.listener = listener;
    }
}
