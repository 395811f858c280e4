/*
 * Adapts a NormalPart to the find-and-replace proxy interface. The part range and the content
 * range are both the full contents of the part's element, so a search covers the whole part.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplacePartProxy;

import org.jetbrains.annotations.NotNull;

class NormalPartFindAndReplaceProxy implements FindAndReplacePartProxy {
    @NotNull
    private NormalPart normalPart;

    public NormalPartFindAndReplaceProxy(@NotNull final NormalPart normalPart) {
        this.normalPart = normalPart;
    }

    @NotNull
    @Override
    public CommonRichTextPart getPart() {
        return normalPart;
    }

    @NotNull
    @Override
    public HtmlRange getPartRange() {
        // Recomputed on each call, so it follows later changes to the element.
        return normalPart.getContentRange();
    }

    @NotNull
    @Override
    public HtmlRange getContentRange() {
        return normalPart.getContentRange();
    }
}
