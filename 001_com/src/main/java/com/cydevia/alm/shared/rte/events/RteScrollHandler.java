/*
 * On scroll, fires the shared rich page preview event, then lets the context actions manager and
 * the table resizer react, in that order.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.rpe.events.RichPageEventHandler;
import com.cydevia.alm.shared.rt.actions.table.RichTextTableResizer;
import com.cydevia.alm.shared.rte.RichTextEditor;

import org.jetbrains.annotations.NotNull;

public class RteScrollHandler extends RteEventHandler {

    @NotNull
    private RichTextTableResizer richTextTableResizer;
    
    public RteScrollHandler(@NotNull RichTextEditor editor, @NotNull RichTextTableResizer richTextTableResizer) {
        super(editor);
        this.richTextTableResizer = richTextTableResizer;
    }

    @Override
    protected void handleImpl(@NotNull RteEvent event) {
        RichPageEventHandler.firePreviewEvent();

        editor.getContextActionsManager().handleScroll();
        richTextTableResizer.handleScroll();
    }
}
