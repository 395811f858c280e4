/*
 * Visits parts and keeps only the first table-of-contents container and the first page parameters
 * form it meets. Each later one is queued in a list. Nothing is removed during the visit; the
 * queued parts are removed only when cleanUp is called afterwards.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.parameters.PageParametersFormWidget;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.CommonTocPart;

import org.jetbrains.annotations.NotNull;

/**
 * Collects duplicate TOC and page parameters form parts, which are removed by {@link #cleanUp()}.
 */
class DuplicatePartCleaner implements PartVisitor<RpePart> {

    /**
     * Node of the first TOC part seen, or null until one is met.
     */
    private HtmlNode firstToc = null;
    private HtmlNode firstPpf = null;
    private final StrictList<RpePart> partsForRemove = new StrictListImpl<>();

    @Override
    public boolean visit(@NotNull final RpePart part) {
        HtmlNode node = part.getElement();
        if (CommonTocPart.isTocPartContainer(node)) {
            if (firstToc == null) {
                firstToc = node;
            } else {
                partsForRemove.add(part);
            }
        }
        // This check is independent of the TOC check, so a part matching both, when it is a
        // duplicate under both, is queued twice.
        if (PageParametersFormWidget.isPageParametersFormWidget(node)) {
            if (firstPpf == null) {
                firstPpf = node;
            } else {
                partsForRemove.add(part);
            }
        }
        return true;
    }

    /**
     * Call this after visiting is complete; it removes each queued part.
     */
    public void cleanUp() {
        for (RpePart part: partsForRemove) {
            part.remove();
        }
    }

}
