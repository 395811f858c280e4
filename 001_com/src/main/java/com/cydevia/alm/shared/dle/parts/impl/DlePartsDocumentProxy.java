/*
 * Serves as the container handed to every DLE part, letting a part remove itself from the layout's
 * map and find its neighbours through DleParts. Adding parts and replacing content are not
 * supported and throw UnsupportedOperationException. Each neighbour lookup maps the part to its
 * element, checked by getElementForPartAndCheck, steps to the adjacent part element, and resolves
 * it back through getPartFor.
 */
package com.cydevia.alm.shared.dle.parts.impl;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.EditablePartContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DlePartsDocumentProxy implements EditablePartContainer<DlePart> {
    @NotNull
    private final DleParts parts;

    DlePartsDocumentProxy(@NotNull DleParts parts) {
        this.parts = parts;
    }

    @Override
    public void remove(@NotNull DlePart part) {
        // Drops this part from the map of parts kept by DleParts.
        parts.getParts().removeValueIfSame(part);
    }

    @Override
    public String add(@NotNull DlePart newPart, @Nullable DlePart after) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void replaceContent(@NotNull StrictList<DlePart> newContent) {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public DlePart getPreviousPart(@NotNull DlePart referencePart) {
        HtmlElement element = parts.getPreviousPartElement(parts.getElementForPartAndCheck(referencePart));
        // getPartFor yields null when there is no previous element, so the first part has no
        // predecessor.
        return parts.getPartFor(element);
    }

    @Nullable
    @Override
    public DlePart getNextPart(@NotNull DlePart referencePart) {
        HtmlElement element = parts.getNextPartElement(parts.getElementForPartAndCheck(referencePart));
        // Null is returned past the last part, because getPartFor accepts a null element.
        return parts.getPartFor(element);
    }
}
