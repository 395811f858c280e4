/*
 * Adapts a read-only part to find-and-replace. It reports the part itself, and uses the
 * node-contents range of its element as both the part range and the content range.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly;

import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplacePartProxy;

import org.jetbrains.annotations.NotNull;

class ReadOnlyPartFindAndReplaceProxy implements FindAndReplacePartProxy {

    private @NotNull ReadOnlyPart readOnlyPart;

    public ReadOnlyPartFindAndReplaceProxy(@NotNull ReadOnlyPart readOnlyPart) {
        this.readOnlyPart = readOnlyPart;
    }

    @Override
    public @NotNull DlePart getPart() {
        return readOnlyPart;
    }

    @Override
    public @NotNull HtmlRange getPartRange() {
        // Each call builds a fresh range from the element through getContentRange.
        return readOnlyPart.getContentRange();
    }

    @Override
    public @NotNull HtmlRange getContentRange() {
        return readOnlyPart.getContentRange();
    }

}
