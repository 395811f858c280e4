/*
 * Selection logic for work item and heading parts: it decides whether a range covers a part's
 * whole content, and moves range ends that fall in the part's non-editable wrapper onto the edges
 * of its editable content. The content range is always fetched from the part on demand, so the
 * helper keeps no range state of its own. Trimming first checks whether a work item part's
 * layouter allows it, then widens ranges whose common ancestor is a caption paragraph, and finally
 * clamps the start and end points independently against the element and content ranges.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.html.selection.CompareResult;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaptionParagraph;
import com.cydevia.alm.shared.rt.parts.EditablePartSelectionHelper;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WorkItemOrHeadingSelectionHelper extends EditablePartSelectionHelper {

    @NotNull
    private final WorkItemOrHeadingPartBase part;

    public WorkItemOrHeadingSelectionHelper(@NotNull final WorkItemOrHeadingPartBase part) {
        super(part);
        this.part = part;
    }

    // ---------------------------------------------------------------------------------------------------

    @Override
    @NotNull
    protected HtmlRange getContentRange() {
        return this.part.getContentRange();
    }

    // ---------------------------------------------------------------------------------------------------

    @Override
    public boolean isWholeContentInside(@NotNull final HtmlRange range, @Nullable final HtmlEvent event) {
        // A collapsed range, or one the superclass reports as a single character on a key event,
        // never counts as covering the whole content.
        if (range.isCollapsed() || this.isSingleCharacterOnKeyEvent(range, event)) {
            return false;
        }
        // The selection must contain the content range after it is shrunk to its content
        // boundaries, not the full wrapper.
        return range.analyze().containsRange(this.getContentRange().shrinkBoundariesToContent(false, false));
    }

    /**
     * If the range boundaries are in non-editable parts, moves them next to the nearest editable part.
     */
    @NotNull
    public HtmlRange getRangeTrimmedToEditableContent(@NotNull final HtmlRange rangeParam) {
        HtmlRange range = rangeParam;
        // A collapsed range is a caret, so there is nothing to trim.
        if (range.isCollapsed()) {
            return range;
        }
        // Spans the whole part element, including non-editable areas; trimPoint uses it as the
        // outer bound.
        final HtmlRange elementRange = HtmlRange.createForNode(this.part.getElement());
        // Only a work item part has a layouter that can veto trimming; heading parts go straight
        // to the paragraph check.
        if (this.part instanceof WorkItemPart) {
            // When the layouter refuses trimming, the selection is left untouched.
            if (!((WorkItemPart) this.part).layouter.canRangeBeTrimmedToEditableContent(range)) {
                return range;
            }
        }
        // If inside p, extend the boundaries to encompass the p
        range = this.fixRangeIfInsideParagraph(range);
        final HtmlRange contentRange = this.getContentRange();
        final HtmlRangePoint start = this.trimPoint(range.getStart(), elementRange, contentRange);
        final HtmlRangePoint end = this.trimPoint(range.getEnd(), elementRange, contentRange);
        // trimPoint returns the very same point object when nothing moved, so this identity check
        // returns the original range instead of building an equal copy.
        if (start == range.getStart() && end == range.getEnd()) {
            return range;
        }
        return new HtmlRange(start, end);
    }

    @NotNull
    private HtmlRange fixRangeIfInsideParagraph(@NotNull final HtmlRange rangeParam) {
        HtmlRange range = rangeParam;
        // Only a caption paragraph as common ancestor triggers widening; the widened range is then
        // clamped like any other.
        if (RichTextCaptionParagraph.is(range.analyze().getCommonAncestorContainer())) {
            range = range.extendBoundaries();
        }
        return range;
    }

    @NotNull
    private HtmlRangePoint trimPoint(@NotNull final HtmlRangePoint point, @NotNull final HtmlRange elementRange, @NotNull final HtmlRange contentRange) {
        // A point strictly between the element start and the content start moves to the content
        // start; one strictly between the content end and the element end moves to the content
        // end. Points inside the content, outside the element, or exactly on a boundary (neither
        // AFTER nor BEFORE) are returned unchanged.
        if (point.compare(elementRange.getStart()) == CompareResult.AFTER && point.compare(contentRange.getStart()) == CompareResult.BEFORE) {
            return contentRange.getStart();
        } else if (point.compare(elementRange.getEnd()) == CompareResult.BEFORE && point.compare(contentRange.getEnd()) == CompareResult.AFTER) {
            return contentRange.getEnd();
        }
        return point;
    }

}
