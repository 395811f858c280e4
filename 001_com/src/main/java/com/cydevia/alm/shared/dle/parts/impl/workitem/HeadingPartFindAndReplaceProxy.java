/*
 * Adapts a `HeadingPart` for find-and-replace by exposing the part itself, a part range that spans
 * all contents of the heading element, and the heading's own content range.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplacePartProxy;

import org.jetbrains.annotations.NotNull;

class HeadingPartFindAndReplaceProxy implements FindAndReplacePartProxy {

    @NotNull
    private HeadingPart headingPart;

    public HeadingPartFindAndReplaceProxy(@NotNull HeadingPart headingPart) {
        this.headingPart = headingPart;
    }

    @Override
    @NotNull
    public DlePart getPart() {
        return headingPart;
    }

    @Override
    @NotNull
    public HtmlRange getPartRange() {
        // A new range is built from the element's current contents on every call.
        return HtmlRange.createForNodeContents(headingPart.getElement());
    }

    @Override
    @NotNull
    public HtmlRange getContentRange() {
        return headingPart.getContentRange();
    }

}
