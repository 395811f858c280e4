/*
 * Keeps one undo snapshot and relocates the part's element in body when the undo is applied. It
 * first searches body with the inherited findElement using the saved id and index. If that fails
 * and the saved id decodes as a work item or heading id, it falls back to DlePartFinder by part
 * id. The parent is always body.
 */
package com.cydevia.alm.shared.dle.parts.impl;

import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.PartUndoState;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DleUndoStateImpl extends PartUndoState<DleParts> {

    @NotNull
    private final String documentProjectId;

    DleUndoStateImpl(@Nullable HtmlElement previousElement, @NotNull HtmlElement currentElement, @NotNull String documentProjectId) {
        super(previousElement, currentElement);
        this.documentProjectId = documentProjectId;
    }

    @Override
    @Nullable
    public HtmlElement findCurrentElement(@NotNull DleParts parts) {
        // An empty body cannot contain the element, so null is returned without searching.
        if (parts.body.getChildCount() == 0) {
            return null;
        }
        // endElementId and currentElementIndex come from the inherited snapshot state.
        HtmlElement result = findElement(parts.body, endElementId, currentElementIndex);
        if (result == null) {
            /*
             * Fall back to looking up the work item or heading by its part id.
             */
            DocumentWorkItemElementIdHandler idHandler = new DocumentWorkItemElementIdHandler(endElementId, documentProjectId);
            // When the saved id is not a valid work item or heading id, the null search result is
            // returned.
            if (idHandler.isValidWorkItemOrHeading()) {
                WorkItemOrHeadingPart wiPart = parts.find().workItemPartByPartId(idHandler.getPartId());
                if (wiPart != null) {
                    // Returns the element of the part found by the part id lookup.
                    return wiPart.getElement();
                }
            }
        }
        return result;
    }

    @NotNull
    @Override
    public HtmlElement getParent(@NotNull DleParts parts) {
        return parts.body;
    }
}
