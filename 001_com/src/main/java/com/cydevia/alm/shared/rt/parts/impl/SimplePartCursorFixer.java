package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;

import org.jetbrains.annotations.NotNull;

/**
 * Places the cursor at the first or last content position of one element. Middle positions are
 * accepted unchanged.
 */
public class SimplePartCursorFixer implements PartCursorFixer {

    @NotNull
    private final HtmlElement element;

    public SimplePartCursorFixer(@NotNull HtmlElement element) {
        this.element = element;
    }

    @Override
    @NotNull
    public HtmlRangePoint atStart() {
        // TODO RICH_TEXT_LIBRARY if contentEditable doesn't work then we have to move cursor up or down in order to make browser
        // forget and guess the right place to put cursor, perhaps as in BasicEventHandler.eventsToPreventDefault
        // TODO RICH_TEXT_LIBRARY take into account that juggle might have taken cursor into place we don't want to put cursor into,
        // example: <p>cursor |<li>item></li></p><p>item</p>
        return HtmlRange.createForNodeContents(element).shrinkBoundariesToContent(true, true).getStart();
    }

    @Override
    @NotNull
    public HtmlRangePoint inTheMiddle(@NotNull HtmlRangePoint idealPosition) {
        // TODO RICH_TEXT_LIBRARY take into account that juggle might have taken cursor into place we don't want to put cursor into,
        // example: <p>curs|or <li>item></li></p><p>item</p>
        return idealPosition;
    }

    @Override
    @NotNull
    public HtmlRangePoint atEnd() {
        // TODO RICH_TEXT_LIBRARY if contentEditable doesn't work then we have to move cursor up or down in order to make browser
        // forget and guess the right place to put cursor, perhaps as in BasicEventHandler.eventsToPreventDefault
        // TODO RICH_TEXT_LIBRARY take into account that juggle might have taken cursor into place we don't want to put cursor into,
        // example: <p><li>item</li>cursor |</p><p>item</p>
        return HtmlRange.createForNodeContents(element).shrinkBoundariesToContent(true, true).getEnd();
    }

}
