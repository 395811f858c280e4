/*
 * Adds to the base layout oracle a top-level check against the editor body, using the event
 * context's selection and body.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.rte.RteEventContext;

import org.jetbrains.annotations.NotNull;

public class RichTextLayoutFormattingOracle extends DleLayoutFormattingOracle {
    @NotNull
    private HtmlElement body;
    public RichTextLayoutFormattingOracle(@NotNull RteEventContext context) {
        super(context.getSelection());
        this.body = context.getBody();
    }

    public boolean isTopLevelCase() {
        // True only when both the start and end containers resolve to the body element itself,
        // compared by identity. The range is not null-checked, so a selection must exist.
        HtmlElement startCell = CellUtils.findParentCell(body, range.getStart().getContainer());
        HtmlElement endCell = CellUtils.findParentCell(body, range.getEnd().getContainer());
        if (startCell == body && body == endCell) {
            return true;
        }
        return false;
    }

}
