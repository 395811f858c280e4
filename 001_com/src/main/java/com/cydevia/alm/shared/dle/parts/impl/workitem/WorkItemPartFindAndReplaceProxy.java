/*
 * Exposes one work item part to find and replace: the part itself, a range over all the contents
 * of its element, and the content range the part reports, which getContentRange passes on
 * unchanged.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplacePartProxy;

import org.jetbrains.annotations.NotNull;

class WorkItemPartFindAndReplaceProxy implements FindAndReplacePartProxy {

    @NotNull
    private WorkItemPart workItemPart;

    public WorkItemPartFindAndReplaceProxy(@NotNull WorkItemPart workItemPart) {
        this.workItemPart = workItemPart;
    }

    @Override
    @NotNull
    public DlePart getPart() {
        return this.workItemPart;
    }

    @Override
    @NotNull
    public HtmlRange getPartRange() {
        return HtmlRange.createForNodeContents(workItemPart.getElement());
    }

    @Override
    @NotNull
    public HtmlRange getContentRange() {
        return workItemPart.getContentRange();
    }

}
