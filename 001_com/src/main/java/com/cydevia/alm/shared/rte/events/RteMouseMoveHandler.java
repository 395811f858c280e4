/*
 * Reacts to mouse moves over the rich text editor: handle runs handleImpl inside an editor context
 * from executeInContextInternal, wrapping the raw event with its target and that context. Unless
 * the model is read-only, the move goes to the table resizer, then to the last shown popup list,
 * and the context is told not to propagate a changed selection.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.rt.actions.table.RichTextTableResizer;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.shared.widget.input.SharedPopupList;

import org.jetbrains.annotations.NotNull;

public class RteMouseMoveHandler implements HtmlEventHandler {

    
    @NotNull
    private final RichTextEditor editor;
    
    @NotNull
    private final RichTextTableResizer richTextTableResizer;
    
    public RteMouseMoveHandler(@NotNull RichTextEditor editor, @NotNull RichTextTableResizer richTextTableResizer) {
        this.editor = editor;
        this.richTextTableResizer = richTextTableResizer;
    }

    @Override
    public final void handle(@NotNull HtmlEvent event) {
        editor.executeInContextInternal(false, false, new RunnableInContextWithResult<RteEventContext, Void>() {
            @Override
            public Void run(@NotNull RteEventContext context) {
                // The wrapper carries the context, so handleImpl can reach it through
                // getEventContext.
                handleImpl(new RteEvent(event, event.getTarget(), context));
                return null;
            }
        });
    }

    protected void handleImpl(@NotNull RteEvent event) {
        // In read-only mode nothing is forwarded, not even to the resizer or popup, and the
        // selection flag is left unset.
        if (editor.getModel().isReadOnly()) {
            return;
        }
        
        richTextTableResizer.handleResizing(event);
        
        if (SharedPopupList.lastShown != null) {
            SharedPopupList.lastShown.handleMouseMoveInRte();
        }

        event.getEventContext().doNotPropagateChangedSelection();
    }
}
