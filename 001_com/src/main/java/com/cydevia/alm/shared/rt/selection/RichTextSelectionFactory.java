/*
 * Turns a browser HtmlRange into a selection bound to the parts of a rich-text page layout. A null
 * range yields an EmptySelection; otherwise a one-shot Factory looks up the parts holding the
 * range's start and end. A collapsed range outside any part is moved onto a nearby part; a range
 * inside one part becomes a selection inside it, or a whole-part SelectionOfParts when all its
 * content is covered; a range over several parts is widened to whole read-only, work-item and
 * heading parts and cut to one column. Factory changes its range and part fields as it works and
 * may re-run create once after moving the cursor.
 */
package com.cydevia.alm.shared.rt.selection;

import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rpe.parts.impl.RpeHeadingPart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.parts.AbstractRichTextPageLayout;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.NormalPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.ReadOnlyPart;
import com.cydevia.alm.shared.rt.selection.impl.EmptySelection;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideHeadingPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideNormalPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideReadOnlyPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextSelectionFactory {
    
    /**
     * Passes false, so cursor correction and promotion to whole-part selections both apply.
     */
    public @NotNull CommonSelectionWithParts createFor(@Nullable HtmlRange range, @Nullable HtmlEvent event, @NotNull AbstractRichTextPageLayout parts) {
        return createFor(range, event, parts, false);
    }
    
    /**
     * With withoutSelectionFix true, cursor correction is skipped and a range inside one part
     * mostly stays a selection inside that part; multi-part ranges are still widened to whole
     * parts.
     */
    public @NotNull CommonSelectionWithParts createFor(@Nullable HtmlRange range, @Nullable HtmlEvent event,
            @NotNull AbstractRichTextPageLayout parts, boolean withoutSelectionFix) {
        if (range == null) {
            return new EmptySelection();
        } else {
            return new Factory(range, event, parts, withoutSelectionFix).create();
        }
    }

    /**
     * Built fresh for each range, because create overwrites range, startPart, endPart and
     * cursorFixed.
     */
    private static class Factory {

        /**
         * Not final: cursor fixing, point normalization, trimming to editable content and
         * whole-part widening each replace it.
         */
        private @NotNull HtmlRange range;
        private final @Nullable HtmlEvent event;
        private final @NotNull AbstractRichTextPageLayout parts;
        private final boolean withoutSelectionFix;

        private CommonRichTextPart startPart;
        private CommonRichTextPart endPart;
        /**
         * Allows at most one cursor fix per Factory, so the re-run of create from createForPart
         * happens at most once.
         */
        private boolean cursorFixed;

        public Factory(@NotNull HtmlRange range, @Nullable HtmlEvent event,
                       @NotNull AbstractRichTextPageLayout parts, boolean withoutSelectionFix) {
            this.range = range;
            this.event = event;
            this.parts = parts;
            this.withoutSelectionFix = withoutSelectionFix;
        }

        public @NotNull CommonSelectionWithParts create() {
            startPart = parts.getPartFor(range.getStart().getContainer());
            endPart = parts.getPartFor(range.getEnd().getContainer());
            // Only a collapsed range outside every part takes this path; a non-collapsed range
            // with both ends outside parts goes on to look up parts among the content container's
            // children.
            if (startPart == null && endPart == null && range.isCollapsed()) {
                return createForPointInBody();
            } else if (startPart != null && startPart == endPart) {
                return createForPart(startPart);
            } else {
                // Start is widened before end; each step keeps the opposite end of the current
                // range, so both widenings end up in the final range.
                findStartPartOrExtendRange();
                findEndPartOrExtendRange();
                if (startPart != null && endPart != null) {
                    if (parts.areTheyFromSameColumn(startPart, endPart)) {
                        return new SelectionOfParts(parts, range, startPart, endPart);
                    } else {
                        CommonRichTextPart lastPartFromSameColumn = parts.getLastFromSameColumn(startPart);
                        HtmlRange rangeInSameColumn = HtmlRange.atPoint(range.getStart()).after(lastPartFromSameColumn.getElement());
                        return new SelectionOfParts(parts, rangeInSameColumn, startPart, lastPartFromSameColumn);
                    }
                } else {
                    // If either end cannot be tied to a part, no part selection is made.
                    return new EmptySelection();
                }
            }
        }
        
        /**
         * Returns true only when it actually moved a collapsed cursor inside an EditablePart,
         * after storing the moved point as the new range; the caller must then run create again.
         */
        private boolean fixCursorPosition(@NotNull CommonRichTextPart part) {
            if (withoutSelectionFix) {
                return false;
            }
            if (!cursorFixed && range.isCollapsed() && part instanceof EditablePart) {
                HtmlRangePoint point = range.getStart();
                HtmlRangePoint fixedPoint = ((EditablePart) part).getSelectionHelper().fixCursorPosition(point, event);
                // An unchanged point leaves cursorFixed false, so a later call may still try a
                // fix.
                if (!point.equals(fixedPoint)) {
                    range = fixedPoint.toRange();
                    cursorFixed = true;
                    return true;
                }
            }
            return false;
        }
    
    
        private @NotNull CommonSelectionWithParts createForPart(@NotNull CommonRichTextPart part) {
            if (fixCursorPosition(part)) {
                // Runs again from the start, because the moved cursor can lie in a different part
                // or outside any part.
                return create();
            }
            // Work-item and heading parts: with fixing enabled, full coverage gives a whole-part
            // selection, otherwise the range is trimmed to the editable content.
            if (part instanceof WorkItemOrHeadingPart) {
                WorkItemOrHeadingPart workItemOrHeadingPart = (WorkItemOrHeadingPart) part;
                // A WorkItemOrHeadingPart that is neither a WorkItemPart nor a HeadingPart falls
                // through to the exception below.
                if (withoutSelectionFix) {
                    if (workItemOrHeadingPart instanceof WorkItemPart) {
                        WorkItemPart workItemPart = (WorkItemPart) workItemOrHeadingPart;
                        return new SelectionInsideWorkItemPart(range, workItemPart);
                    } else if (workItemOrHeadingPart instanceof HeadingPart) {
                        HeadingPart headingPart = (HeadingPart) workItemOrHeadingPart;
                        return new SelectionInsideHeadingPart(range, headingPart);
                    }
                } else {
                    if (workItemOrHeadingPart.getSelectionHelper().isWholeContentInside(range, event)) {
                        return createSigleSelectionOfParts(part);
                    } else {
                        return createForPartialySelectedWIOrHeading(workItemOrHeadingPart);
                    }
                }
            } else {
                // Other parts get an inside selection when fixing is off or their content is not
                // fully covered; otherwise they are selected whole.
                if (withoutSelectionFix || !part.getSelectionHelper().isWholeContentInside(range, event)) {
                    if (part instanceof RpeWidgetPart) {
                        // Checked before ReadOnlyPart; the cast requires the widget part to be a
                        // ReadOnlyPart, and the widget supplies its own adjusted range.
                        return new SelectionInsideReadOnlyPart(((RpeWidgetPart) part).createSelectionRange(range), (ReadOnlyPart) part);
                    } else if (part instanceof ReadOnlyPart) {
                        return new SelectionInsideReadOnlyPart(range, (ReadOnlyPart) part);
                    } else if (part instanceof NormalPart) {
                        return new SelectionInsideNormalPart(range, (NormalPart) part);
                    } else if (part instanceof RpeHeadingPart) { 
                        RpeHeadingPart headingPart = (RpeHeadingPart) part;
                        // Checked again here, so even with fixing off a fully covered RPE heading
                        // becomes a whole-part selection.
                        if (headingPart.getSelectionHelper().isWholeContentInside(range, event)) {
                            return createSigleSelectionOfParts(part);
                        } else {
                            return new SelectionInsideHeadingPart(range, ((RpeHeadingPart) part));
                        }
                    }
                } else {
                    return createSigleSelectionOfParts(part);
                }
            }
            
            // Reached for part types none of the branches above match, and for the
            // WorkItemOrHeadingPart case noted earlier.
            throw new IllegalStateException("Unexpected part: " + part);
        }
    
        private @NotNull SelectionOfParts createSigleSelectionOfParts(@NotNull CommonRichTextPart part) {
            // The range is replaced by one around the part's element node, with the part as both
            // first and last.
            return new SelectionOfParts(parts, HtmlRange.createForNode(part.getElement()), part, part);
        }
    
        private @NotNull CommonSelectionWithParts createForPartialySelectedWIOrHeading(@NotNull WorkItemOrHeadingPart part) {
            // Overwrites the range field, so the selection built below uses the trimmed range.
            range = part.getSelectionHelper().getRangeTrimmedToEditableContent(range);
            if (part instanceof WorkItemPart) {
                return new SelectionInsideWorkItemPart(range, ((WorkItemPart) part));
            } else if (part instanceof HeadingPart) {
                return new SelectionInsideHeadingPart(range, ((HeadingPart) part));
            }
            throw new IllegalStateException(part.toString());
        }

        private void findStartPartOrExtendRange() {
            // A start with no part is resolved only when its container is the content container:
            // the child at the start offset, for example offset 2 meaning the third child, is
            // looked up as a part; otherwise startPart stays null and an EmptySelection follows.
            if (startPart == null) {
                HtmlNode container = range.getStart().getContainer();
                if (parts.isAboveContent(container)) {
                    HtmlNode node = ((HtmlElement) container).getChild(range.getStart().getOffset());
                    startPart = parts.getPartFor(node); 
                }
            } else {
                // Parts that may not be partly selected, or whose content is fully covered, pull
                // the start back to just before their element.
                if (isPartWhichShouldNotBePartiallySelected(startPart) || startPart.getSelectionHelper().isWholeContentInside(range, event)) {
                    range = HtmlRange.before(startPart.getElement()).atPoint(range.getEnd());
                }
            }
        }
    
        private void findEndPartOrExtendRange() {
            if (endPart == null) {
                HtmlNode container = range.getEnd().getContainer();
                int offset = range.getEnd().getOffset();
                // An end offset points just past the last included child, so offset 3 looks up
                // child index 2; offset 0 has no child before it and leaves endPart null.
                if (parts.isAboveContent(container) && offset > 0) {
                    HtmlNode node = ((HtmlElement) container).getChild(offset - 1);
                    endPart = parts.getPartFor(node);
                }
            } else {
                // Pushes the end to just after such a part's element, keeping the possibly widened
                // start.
                if (isPartWhichShouldNotBePartiallySelected(endPart) || endPart.getSelectionHelper().isWholeContentInside(range, event)) {
                    range = HtmlRange.atPoint(range.getStart()).after(endPart.getElement());
                }
            }
        }
    
        /**
         * Work-item, heading and read-only parts are always taken whole when a selection spans
         * several parts.
         */
        private boolean isPartWhichShouldNotBePartiallySelected(@NotNull CommonRichTextPart part) {
            return part instanceof WorkItemOrHeadingPart || part instanceof ReadOnlyPart;
        }
    
        private @NotNull CommonSelectionWithParts createForPointInBody() {
            HtmlRangePoint point = range.getStart();
            HtmlNode container = point.getContainer();
            // Only an element container that is the content container is handled; any other point
            // gives an EmptySelection.
            if (container instanceof HtmlElement) {
                HtmlElement contentContainer = (HtmlElement) container;
                if (parts.isAboveContent(container)) {
            
                    // The content container's last child may not map to a part, so the layout's
                    // last part is the fallback; with neither, there is nothing to select.
                    CommonRichTextPart lastPart = parts.getPartFor(contentContainer.getLastChild());
                    if (lastPart == null) {
                        lastPart = parts.getLastPart();
                    }
                    if (lastPart == null) {
                        return new EmptySelection();
                    }
            
                    int offset = point.getOffset();
                    HtmlRangePoint normalizedPoint = null;
                    
                    int lastPartIndex = contentContainer.getIndexOfChild(lastPart.getElement());
                    // For example, with the last part at child index 4, offset 2 maps to the start
                    // of child 2 and offset 5 maps to the end of the last part's element.
                    if (offset <= lastPartIndex) {
                        normalizedPoint = HtmlRangePoint.createAtStart(contentContainer.getChild(offset));
                    } else {
                        normalizedPoint = HtmlRangePoint.createAtEnd(lastPart.getElement());
                    }
            
                    // The normalized point's container may belong to no part, which gives an
                    // EmptySelection.
                    CommonRichTextPart part = parts.getPartFor(normalizedPoint.getContainer());
                    if (part != null) {
                        // Collapses the range onto the normalized point before createForPart,
                        // which may still apply a cursor fix.
                        range = normalizedPoint.toRange();
                        return createForPart(part);
                    }
                }
            }
            return new EmptySelection();
        }
    }
}
