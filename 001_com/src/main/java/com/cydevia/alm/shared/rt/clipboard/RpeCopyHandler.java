/*
 * Copy handling for the RPE editor: it reuses the common copy handler and processor, and after the
 * common processBefore it sizes the clipboard container to the column holding the selection. The
 * static width helper is also called by the RPE cut and paste processors.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.layouts.RpeColumnLayoutColumn;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;

public class RpeCopyHandler extends CommonCopyHandler<RpeEventContext> {

    public RpeCopyHandler(@NotNull RpeModel model, 
            @NotNull RichTextClipboardHandlerHelper helper,
            @NotNull SharedRichTextArea area) {
        super(model, helper, area);
    }

    @Override
    @NotNull
    protected ClipboardEventProcessor createProcessor(@NotNull RpeEventContext eventContext) {
        return new CommonCopyEventProcessor<RpeEventContext>(area, eventContext) {
            @Override
            public boolean processBefore() {
                // The common setup runs first so that clipboardContainer exists; its result is
                // returned unchanged even when no width is set.
                boolean result = super.processBefore();
                setClipboardContainerWidth(clipboardContainer, eventContext);
                return result;
            }
        };
    }
    
    /*
     * Sets the width of the clipboard container to the client width of the column
     * containing the selection, reduced by 20 pixels.
     */
    static void setClipboardContainerWidth(@NotNull HtmlElement clipboardContainer, 
            @NotNull RpeEventContext eventContext) {
        try {
            final HtmlRange range = eventContext.getSelection().getRange();
            if (range != null) {
                final RpeColumnLayoutColumn column = eventContext.getParts().getColumnFor(range.getStart().getContainer());
                if (column != null) {
                    final InternalHtmlElement columnElement = (InternalHtmlElement) column.getColumnElement();
                    // A column with a client width of 600 gives the style "width:580px;"; with no
                    // selection range or no column, no style is set.
                    final int width = columnElement.getClientWidth() - 20;
                    clipboardContainer.setStyle("width:" + width + "px;");
                }
            }
        } catch (Exception e) {
            //never throw
        }
    }

}
