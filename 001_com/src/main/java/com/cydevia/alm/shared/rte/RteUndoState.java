/*
 * Snapshot of the editor body's inner HTML and its selection. It is captured in the constructor
 * and written back by restore, both run inside the editor's event context.
 */
package com.cydevia.alm.shared.rte;

import com.cydevia.alm.shared.rt.selection.impl.HtmlSelectionStateImpl;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public class RteUndoState {

    @NotNull
    private final RichTextEditor editor;

    private String bodyInnerHtml;
    private HtmlSelectionStateImpl selectionState;

    public RteUndoState(@NotNull RichTextEditor editor) {
        super();
        this.editor = editor;
        editor.executeInContext(new RunnableInContext<RteEventContext>() {

            @Override
            public void run(@NotNull RteEventContext context) {
                bodyInnerHtml = context.getBody().getInnerHtml();
                selectionState = new HtmlSelectionStateImpl(context.getBody(), context.getSelection(), false);
            }
        });
    }

    public void restore() {
        editor.executeInContext(new RunnableInContext<RteEventContext>() {

            @Override
            public void run(@NotNull RteEventContext context) {
                // The selection is restored after the HTML, so it is applied to the newly set
                // content.
                context.getBody().setInnerHtml(bodyInnerHtml);
                selectionState.restore(context);
            }
        });
    }
}
