/*
 * Connects the rich text editor's events to table cell resizing. The constructor builds a grid
 * resizer around a table-specific adapter. Editor events on an element start a resize, and a
 * scroll stops whatever resize is running.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.contextactions.ResizerAdapter;
import com.cydevia.alm.shared.rt.contextactions.RichTextElementGridResizer;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.events.RteEvent;

import org.jetbrains.annotations.NotNull;

public class RichTextTableResizer {

    private RichTextElementGridResizer elementResizer;

    public RichTextTableResizer(@NotNull RichTextEditor editor) {
        ResizerAdapter resizerAdapter = new RichTextTableResizerAdapter<>(editor);
        // The adapter, the editor's UI context and its area are bound once here, so every later
        // call reuses this one resizer.
        this.elementResizer = new RichTextElementGridResizer<>(resizerAdapter, editor.getUiContext(), editor.getArea());
    }

    public void handleResizing(@NotNull RteEvent event) {
        HtmlNode target = event.getTarget();
        // Events with no target, or with a target that is not an element, are ignored.
        if (target != null && target.isElement()) {
            this.elementResizer.startResizing(target.asElement(), event.getEventContext());
        }
    }

    public void handleScroll() {
        // Runs on scroll, so a resize in progress ends instead of continuing.
        this.elementResizer.stopResizing();
    }

}
