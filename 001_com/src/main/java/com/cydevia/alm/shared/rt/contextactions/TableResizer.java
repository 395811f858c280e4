/*
 * Starts or stops grid resizing of elements in a parts-based rich text area as events arrive. The
 * constructor wires a table adapter for the model into a grid resizer bound to the widget.
 * handleResizing starts resizing when the event target is an element inside an editable part, and
 * stops it in every other case, including a null or non-element target. Scrolling always stops it.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;

public class TableResizer<C extends CommonEventContextWithParts> {

    @NotNull
    private RichTextElementGridResizer<C> elementResizer;

    public TableResizer(@NotNull CommonModel<C> model, @NotNull SharedRichTextArea widget) {
        final ResizerAdapter resizerAdapter = new TableResizerAdapterImpl<C>(model);
        elementResizer = new RichTextElementGridResizer<>(resizerAdapter, model.getUiContext(), widget);
    }

    public void handleResizing(@NotNull AbstractEvent<C> event) {
        final HtmlNode target = event.getTarget();
        if (target != null) {
            if (target.isElement()) {
                final HtmlElement targetElem = target.asElement();
                if (isEditablePart(event.getEventContext(), targetElem)) {
                    // Returning here skips the stop call below, so resizing stays active for this
                    // element.
                    elementResizer.startResizing(targetElem, event.getEventContext());
                    return;
                }
            }
        }
        elementResizer.stopResizing();
    }

    public void handleScroll() {
        elementResizer.stopResizing();
    }

    /**
     * True only when a part is found for the element and that part is editable; the element's own
     * type is not checked here.
     */
    boolean isEditablePart(@NotNull CommonEventContextWithParts eventContext, @NotNull HtmlElement element) {
        HtmlNodeReference<HtmlElement, CommonEventContextWithParts> reference = eventContext.getNodeReference(element);
        CommonRichTextPart part = eventContext.getParts().getPartFor(reference.get(eventContext));
        if (part != null && part.isEditable()) {
            return true;
        }
        return false;
    }
}
