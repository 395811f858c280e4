/*
 * Creates undo snapshots for DLE parts, recording each part's element and the part element before
 * it, together with the project id needed later to decode work item ids. Empty placeholder
 * elements are plain divs created through the body.
 */
package com.cydevia.alm.shared.dle.parts.impl;

import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.PartUndoHandler;

import org.jetbrains.annotations.NotNull;

public class DleUndoHandler extends PartUndoHandler<DlePart, DleParts, DleUndoStateImpl> {
    /**
     * Handed to each undo state so it can decode saved element ids later.
     */
    @NotNull
    private String documentProjectId;

    DleUndoHandler(@NotNull DleParts parts, @NotNull String documentProjectId) {
        super(parts);
        this.documentProjectId = documentProjectId;
    }

    @NotNull
    @Override
    protected HtmlElement createEmptyElement() {
        // Placeholders are plain div elements.
        return parts.body.createNewElement().div();
    }

    @NotNull
    @Override
    public DleUndoStateImpl createPartUndoState(@NotNull DlePart part) {
        part.getId();
        HtmlElement element = parts.getElementForPartAndCheck(part);
        // The previous element may be null, as the state's constructor accepts, which covers a
        // part with no predecessor.
        HtmlElement previousElement = parts.getPreviousPartElement(element);
        return new DleUndoStateImpl(previousElement, element, documentProjectId);
    }
}
