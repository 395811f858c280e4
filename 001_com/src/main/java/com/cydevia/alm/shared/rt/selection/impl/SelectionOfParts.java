/*
 * Represents a selection that runs from a start part to an end part of a page layout. The parts in
 * between are reached through the layout's visitParts, which both visitSelectedParts and
 * getFormatterFactory use. Formatting merges one factory per covered part into a composite that is
 * built once and cached, and it stays empty when the span is too large. Editability is decided by
 * the two boundary parts and then by the page itself.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.CompositeFormatterFactory;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.AbstractRichTextPageLayout;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public final class SelectionOfParts extends RichTextSelectionBase {

    /**
     * Part limit shared by the sibling-index pre-check and the per-visit check in
     * getFormatterFactory.
     */
    private static final int maximumNumberOfPartsFormatting = 100;

    @NotNull
    private final CommonRichTextPart startPart;
    @NotNull
    private final CommonRichTextPart endPart;
    @NotNull
    private final AbstractRichTextPageLayout parts;

    /**
     * Built on the first getFormatterFactory call and cached after that.
     */
    private CompositeFormatterFactory formatterFactory;

    public SelectionOfParts(@NotNull AbstractRichTextPageLayout parts, @NotNull HtmlRange range, @NotNull CommonRichTextPart startPart, @NotNull CommonRichTextPart endPart) {
        super(range);
        this.parts = parts;
        this.startPart = startPart;
        this.endPart = endPart;
    }

    /**
     * A selection that spans several parts does no change detection for browser events; the
     * detector is left untouched.
     */
    @Override
    public void detectChangeFromBrowserEvent(@NotNull AbstractEvent event, @NotNull PartsChangeDetector changesDetector) {
    }

    @NotNull
    public CommonRichTextPart getStartPart() {
        return startPart;
    }

    @NotNull
    public CommonRichTextPart getEndPart() {
        return endPart;
    }

    public boolean isOnlyOne() {
        // This is an identity comparison, so it is true only when both ends are the same part
        // object.
        if (startPart == endPart) {
            return true;
        } else {
            return false;
        }
    }

    public void visitSelectedParts(@NotNull final PartVisitor visitor) {
        parts.visitParts(startPart, endPart, visitor);
    }

    @NotNull
    @Override
    public FormatterFactory getFormatterFactory() {
        if (null == formatterFactory) {
            final StrictListImpl<FormatterFactory> factories = new StrictListImpl<FormatterFactory>();
            // Pre-check based on sibling positions. For example, a start at index 3 and an end at
            // 150 give 147, which is not below 100, so no part is visited and the composite is
            // built from an empty array. A detached start part gives -1 and passes the check.
            if (getAproximatePartCount() < maximumNumberOfPartsFormatting) {
                parts.visitParts(startPart, endPart, new PartVisitor<CommonRichTextPart>() {

                    @Override
                    public boolean visit(@NotNull CommonRichTextPart part) {
                        factories.add(part.getFormatterFactory(range));
                        // When the 101st factory is added, the visitor clears the list and returns
                        // false to the layout's visit.
                        boolean result = factories.size() <= maximumNumberOfPartsFormatting;
                        if (!result) {
                            factories.clear();
                        }
                        return result;
                    }

                });
            }
            formatterFactory = new CompositeFormatterFactory(factories.toArray(new FormatterFactory[factories.size()]));
        }
        return formatterFactory;
    }

    @Override
    public boolean isEditable() {
        // A boundary part can block editing only when the range end actually sits inside its
        // element. If both checks pass or do not apply, the page-level flag decides.
        if (startPart.getElement().isOrHasDescendant(range.getStart().getContainer())) {
            if (!startPart.isEditable()) {
                return false;
            }
        }
        if (endPart.getElement().isOrHasDescendant(range.getEnd().getContainer())) {
            if (!endPart.isEditable()) {
                return false;
            }
        }
        return parts.isPageEditable();
    }

    public int getAproximatePartCount() {
        HtmlElement startElement = startPart.getElement();
        HtmlElement parent = startElement.getParent();
        if (null == parent) { // 'startPart' is not attached, the count can't be calculated
            return -1;
        }
        // The difference is meaningful only when both elements share this parent, which
        // isSingleColumn tests. For example, index 2 to index 5 gives 3.
        int startIndex = parent.getIndexOfChild(startElement);
        int endIndex = parent.getIndexOfChild(endPart.getElement());
        return endIndex - startIndex;
    }

    public boolean isSingleColumn() {
        // True when both part elements have the same parent element.
        return ObjectUtils.areEqual(startPart.getElement().getParent(), endPart.getElement().getParent());
    }

}
