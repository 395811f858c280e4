/*
 * Moves the caret to the start or end of one element's content. It asks a SimplePartCursorFixer
 * for the boundary point and sets a range made from that point on the event context.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.PartCursorMover;

import org.jetbrains.annotations.NotNull;

public class SimplePartCursorMover implements PartCursorMover {

    /**
     * Receives each new range; the mover keeps no cursor state of its own.
     */
    private final CommonEventContextWithParts eventContext;
    @NotNull
    private final SimplePartCursorFixer fixer;

    public SimplePartCursorMover(@NotNull HtmlElement element, @NotNull CommonEventContextWithParts eventContext) {
        this.eventContext = eventContext;
        this.fixer = new SimplePartCursorFixer(element);
    }

    @Override
    public void toStart() {
        eventContext.setHtmlRange(fixer.atStart().toRange());
    }

    @Override
    public void toEnd() {
        eventContext.setHtmlRange(fixer.atEnd().toRange());
    }

}
