/*
 * Decides where the cursor of one editable rich-text part should go, and moves it across part
 * boundaries. fixCursorPosition first lets arrow-key handling act: at the part's content start or
 * end, or on its top or bottom visual line, the cursor jumps to the end of the previous
 * EditablePart or the start of the next one, and the key's default action is prevented. Otherwise
 * the point is clamped through the subclass's PartCursorFixer. Start and end are judged against
 * getContentRange shrunk to its content; top and bottom are judged by measuring a temporary span
 * inserted at the cursor. Subclasses supply the fixer, the mover and the content range.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.selection.CompareResult;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.parts.CommonPartKeyDownHandler;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EditablePartSelectionHelper implements SelectionHelper
{
    /**
     * The part whose element is measured for top and bottom, and from which neighbouring parts are
     * walked.
     */
    @NotNull
    private final CommonRichTextPart part;

    protected EditablePartSelectionHelper(@NotNull final CommonRichTextPart part)
    {
        this.part = part;
    }

    /**
     * Supplies the positions fixCursorPosition falls back to; getPointForNearestEditablePart also
     * calls it on the neighbouring part's helper to pick that part's start or end.
     */
    @NotNull
    public abstract PartCursorFixer fixCursor();

    @NotNull
    public abstract PartCursorMover moveCursor(@NotNull final CommonEventContextWithParts eventContext);

    /**
     * Both answers are false unless the selection has a range that is collapsed; the range's start
     * point is then checked through isCursor(HtmlRangePoint), which builds a fresh checker on each
     * call.
     */
    public PartCursorPositionAnalyzer isCursor(@NotNull final CommonEventContextWithParts eventContext)
    {
        return new PartCursorPositionAnalyzer()
        {

            @Override
            public boolean atStart()
            {
                final HtmlRange range = eventContext.getSelection().getRange();
                if (range != null && range.isCollapsed() && isCursor(range.getStart()).atStart())
                {
                    return true;
                }
                return false;
            }

            @Override
            public boolean atEnd()
            {
                final HtmlRange range = eventContext.getSelection().getRange();
                if (range != null && range.isCollapsed() && isCursor(range.getStart()).atEnd())
                {
                    return true;
                }
                return false;
            }

        };
    }

    /**
     * Both methods of the returned analyzer share one StartOrEndChecker, so the shrunk content
     * range is computed at most once for that analyzer.
     */
    public PartCursorPositionAnalyzer isCursor(@NotNull final HtmlRangePoint cursorPoint)
    {
        return new PartCursorPositionAnalyzer()
        {

            private final StartOrEndChecker checker = new StartOrEndChecker();

            @Override
            public boolean atStart()
            {
                return checker.isCursorAtStart(cursorPoint);
            }

            @Override
            public boolean atEnd()
            {
                return checker.isCursorAtEnd(cursorPoint);
            }

        };
    }

    /**
     * Range covering the part's editable content; the start and end checks shrink it to content,
     * and getImageIfLastAndAfterCursor shrinks it to text.
     */
    @NotNull
    protected abstract HtmlRange getContentRange();

    /**
     * Any compare result other than AFTER against the shrunk content start counts as at the start,
     * and any result other than BEFORE against its end counts as at the end. So a point lying
     * before the first content, not only one exactly on it, qualifies.
     */
    protected class StartOrEndChecker
    {

        /**
         * Filled lazily on first use and kept for the checker's lifetime, so a checker made before
         * the content changes compares against the old range.
         */
        private HtmlRange cachedContentRangeShrinked;

        @NotNull
        private HtmlRange getCachedContentRangeShrinked()
        {
            if (cachedContentRangeShrinked == null)
            {
                cachedContentRangeShrinked = getContentRange().shrinkBoundariesToContent(true, true);
            }
            return cachedContentRangeShrinked;
        }

        public boolean isCursorAtStart(@NotNull final HtmlRangePoint cursorPoint)
        {
            final HtmlRangePoint contentStart = getCachedContentRangeShrinked().getStart();
            if (cursorPoint.compare(contentStart) != CompareResult.AFTER)
            {
                return true;
            }
            return false;
        }

        public boolean isCursorAtEnd(@NotNull final HtmlRangePoint cursorPoint)
        {
            final HtmlRangePoint contentEnd = getCachedContentRangeShrinked().getEnd();
            if (cursorPoint.compare(contentEnd) != CompareResult.BEFORE)
            {
                return true;
            }
            return false;
        }

    }

    /**
     * The area top is the element's absolute top moved down by 10, and the bottom in the next
     * method is its absolute bottom moved up by 10. For example, an element spanning 200 to 400
     * gives an area from 210 to 390.
     */
    protected int getEditableAreaAbsoluteTop()
    {
        return ((InternalHtmlElement) part.getElement()).getAbsoluteTop() + 10;
    }

    protected int getEditableAreaAbsoluteBottom()
    {
        return ((InternalHtmlElement) part.getElement()).getAbsoluteBottom() - 10;
    }

    /**
     * Inserts a span holding a zero-width space at the cursor so its rendered box can be measured,
     * then removes it in finally so the span goes away even if measuring throws. Top uses
     * isCursorAtTop with the area top; bottom holds when the span's bottom lies below the area
     * bottom, e.g. span bottom 395 against area bottom 390.
     */
    protected boolean isCursorAtTopOrBottom(@NotNull final HtmlRangePoint cursorPoint, boolean top)
    {
        final HtmlElement element = part.getElement();
        final InternalHtmlElement cursorSpan = (InternalHtmlElement) element.createNewElement().span();
        cursorSpan.setInnerText("\u200b");
        try
        {
            cursorPoint.toRange().execute().insertNode(cursorSpan);
            if (top)
            {
                return isCursorAtTop(cursorSpan, getEditableAreaAbsoluteTop(), part.getElement());
            }
            else
            {
                return cursorSpan.getAbsoluteBottom() > getEditableAreaAbsoluteBottom();
            }
        }
        finally
        {
            cursorSpan.removeFromParent();
        }
    }

    /**
     * True when the span's own top, or the top of its row from findRowTop, lies above
     * editableAreaTop. The row check matters when a taller element shares the line: with area top
     * 90, span top 100 and a row element topped at 80, the span alone would not count but the row
     * does.
     */
    public static boolean isCursorAtTop(@NotNull final InternalHtmlElement cursorSpan, final int editableAreaTop,
            @NotNull final HtmlElement containerElement)
    {
        if (cursorSpan.getAbsoluteTop() < editableAreaTop)
        {
            return true;
        }
        if (findRowTop(cursorSpan, containerElement) < editableAreaTop)
        {
            return true;
        }
        return false;
    }

    /**
     * Both arguments must be InternalHtmlElement instances; the container's absolute top plus 10
     * is used, the same inset as getEditableAreaAbsoluteTop, before the row check.
     */
    public static boolean isCursorAtTop(@NotNull final HtmlElement cursorSpan, @NotNull final HtmlElement container)
    {
        final InternalHtmlElement cursorSpanInternal = (InternalHtmlElement) cursorSpan;
        final InternalHtmlElement containerInternal = (InternalHtmlElement) container;

        return isCursorAtTop(cursorSpanInternal, containerInternal.getAbsoluteTop() + 10, container);
    }

    /**
     * Starts from the span's own top and lowers it to the smallest top among elements of the
     * cursor's table cell, found through CellUtils.findParentCell, whose bottom is within 4 of the
     * span's bottom. For span top 100 and bottom 118, an element with bottom 120 and top 80 gives
     * 80, while one with bottom 125 is ignored.
     */
    private static int findRowTop(@NotNull final InternalHtmlElement cursorSpan,
            @NotNull final HtmlElement containerElement)
    {
        // A one-element array lets the anonymous selector update the result, since it cannot
        // assign a captured local.
        final int[] result = new int[] { cursorSpan.getAbsoluteTop() };

        final int bottom = cursorSpan.getAbsoluteBottom();
        CellUtils.findParentCell(containerElement, cursorSpan).findDescendant(new ModelNodeSelector<HtmlNode>()
        {

            @Override
            public boolean matches(@NotNull final HtmlNode node)
            {
                if (node.isElement())
                {
                    final InternalHtmlElement element = (InternalHtmlElement) node;
                    if (Math.abs(element.getAbsoluteBottom() - bottom) < 4)
                    {
                        final int top = element.getAbsoluteTop();
                        if (top < result[0])
                        {
                            result[0] = top;
                        }
                    }
                }
                // The selector never reports a match; it is used only for the side effect of
                // lowering result[0] as descendants are tested.
                return false;
            }

        });

        return result[0];
    }

    /**
     * A key-down event may replace the point with one from fixCursorMoving, and the browser
     * default is then prevented so the key does not move the cursor again. No event, another
     * event, or a null from fixCursorMoving falls through to the fixer; start is tested first, so
     * a point that is both at start and at end, as in empty content, gets atStart.
     */
    @NotNull
    public HtmlRangePoint fixCursorPosition(
            @NotNull final HtmlRangePoint cursorPoint, @Nullable final HtmlEvent event)
    {
        if (event != null)
        {
            if (event.isKeyDownEvent())
            {
                HtmlRangePoint point = fixCursorMoving(cursorPoint, event);
                if (point != null)
                {
                    event.preventDefault();
                    return point;
                }
            }
        }

        final StartOrEndChecker checker = new StartOrEndChecker();
        if (checker.isCursorAtStart(cursorPoint))
        {
            return fixCursor().atStart();
        }
        if (checker.isCursorAtEnd(cursorPoint))
        {
            return fixCursor().atEnd();
        }
        return fixCursor().inTheMiddle(cursorPoint);
    }

    /**
     * Returns null to leave the key to the browser; only the four arrow keys are handled, each by
     * its own fixMoving method.
     */
    @Nullable
    protected HtmlRangePoint fixCursorMoving(@NotNull final HtmlRangePoint cursorPoint, @NotNull final HtmlEvent event)
    {
        if (event.metaKeys().isShift() && event.metaKeys().isAlt())
        {
            // Shift+Alt movement is left to the browser.
            return null;
        }
        else if (event.isKey().down())
        {
            return fixMovingDown(cursorPoint);
        }
        else if (event.isKey().left())
        {
            return fixMovingLeft(cursorPoint, event);
        }
        else if (event.isKey().right())
        {
            return fixMovingRight(cursorPoint, event);
        }
        else if (event.isKey().up())
        {
            return fixMovingUp(cursorPoint);
        }
        return null;
    }

    /**
     * Up jumps to the previous editable part when the cursor is on the top visual line or at the
     * content start; the result is still null when no previous editable part exists.
     */
    @Nullable
    private HtmlRangePoint fixMovingUp(@NotNull final HtmlRangePoint cursorPoint)
    {
        if (isCursorAtTopOrBottom(cursorPoint, true)
                || new StartOrEndChecker().isCursorAtStart(cursorPoint))
        {
            return getPointForNearestEditablePart(true);
        }
        return null;
    }

    /**
     * Down mirrors fixMovingUp, using the bottom visual line or the content end and the next
     * editable part.
     */
    @Nullable
    private HtmlRangePoint fixMovingDown(@NotNull final HtmlRangePoint cursorPoint)
    {
        if (isCursorAtTopOrBottom(cursorPoint, false)
                || new StartOrEndChecker().isCursorAtEnd(cursorPoint))
        {
            return getPointForNearestEditablePart(false);
        }
        return null;
    }

    /**
     * When the cursor sits in a table cell that is empty or holds only white space, picks the
     * nearest cell to the right or left in the same table. The search range runs from after the
     * cell to the table's end, or from the table's start to before the cell. Returns null outside
     * such a cell, without an enclosing table, or with no neighbouring cell.
     */
    @Nullable
    public static HtmlRangePoint fixMovingInEmptyTableCell(@NotNull final HtmlRangePoint cursorPoint,
            final boolean right)
    {
        final HtmlNode cell = cursorPoint.getContainer().findAncestor(HtmlUtils.TABLE_CELL_SELECTOR);
        if (cell != null && HtmlUtils.isEmptyOrContainsOnlyWhiteSpaceNodes(cell.asElement()))
        {
            final HtmlNode table = cell.findAncestor(HtmlUtils.TABLE_SELECTOR);
            if (table == null)
            {
                return null;
            }

            HtmlRange tableRange = right ? //
                    HtmlRange.after(cell).endOf(table) : HtmlRange.startOf(table).before(cell);
            HtmlNode sibblingCell = CellUtils.findFirstTableCellElement(tableRange, right);
            if (sibblingCell != null)
            {
                // An empty target cell gets a zero-width space text node so it has a text position
                // to hold the cursor; this changes the document.
                if (sibblingCell.isEmpty())
                {
                    sibblingCell.asElement().appendChild(sibblingCell.createNewTextNode("\u200b"));
                }
                final HtmlRange sibblingRange = //
                        HtmlRange.createForNodeContents(sibblingCell).shrinkBoundariesToContent(true, true);
                // Moving right lands at the start of the next cell's content, and moving left at
                // the end of the previous cell's content.
                return right ? sibblingRange.getStart() : sibblingRange.getEnd();
            }
            return null;
        }

        return null;
    }

    /**
     * Checks in order: the content start, which jumps to the previous editable part; then an empty
     * table cell; then, when browserType reports IE or IE11, a white-space-only container right
     * after a br, where the point is placed before that br.
     */
    @Nullable
    private HtmlRangePoint fixMovingLeft(
            @NotNull final HtmlRangePoint cursorPoint,
            @NotNull final HtmlEvent event)
    {
        if (new StartOrEndChecker().isCursorAtStart(cursorPoint))
        {
            return getPointForNearestEditablePart(true);
        }

        final HtmlRangePoint point = fixMovingInEmptyTableCell(cursorPoint, false);
        if (point != null)
        {
            return point;
        }

        final BrowserType browserType = event.getEventContext().getUiContext().browserType();
        if (browserType.isIE() || browserType.isIE11())
        {
            final HtmlNode container = cursorPoint.getContainer();
            if (HtmlUtils.isOnlyWhiteSpaceNode(container))
            {
                HtmlNode previous = container.getPreviousInTree();
                if (previous != null && previous.is().br())
                {
                    return HtmlRangePoint.createBefore(previous);
                }
            }
        }

        return null;
    }

    /**
     * Mirror of fixMovingLeft with one extra step under IE8: when an image is the last content
     * right after the cursor and has a parent, the point comes from HtmlUtils.fixCursorPosition
     * for that image.
     */
    @Nullable
    private HtmlRangePoint fixMovingRight(
            @NotNull final HtmlRangePoint cursorPoint,
            @NotNull final HtmlEvent event)
    {
        if (new StartOrEndChecker().isCursorAtEnd(cursorPoint))
        {
            return getPointForNearestEditablePart(false);
        }

        final HtmlRangePoint point = fixMovingInEmptyTableCell(cursorPoint, true);
        if (point != null)
        {
            return point;
        }

        if (event.getEventContext().getUiContext().browserType().isIE8())
        {
            final HtmlNode image = getImageIfLastAndAfterCursor(cursorPoint);
            if (image != null)
            {
                final HtmlElement parent = image.getParent();
                if (parent != null)
                {
                    return HtmlUtils.fixCursorPosition(image, false);
                }
            }
        }

        final BrowserType browserType = event.getEventContext().getUiContext().browserType();
        if (browserType.isIE() || browserType.isIE11())
        {
            final HtmlNode container = cursorPoint.getContainer();
            if (HtmlUtils.isOnlyWhiteSpaceNode(container))
            {
                HtmlNode next = container.getNextInTree();
                if (next != null && next.is().br())
                {
                    return HtmlRangePoint.createAfter(next);
                }
            }
        }

        return null;
    }

    /**
     * The img right after the cursor qualifies only when it is also the node right after the end
     * of the content range shrunk to text, so no text follows it. The content range, shrunk at its
     * start only, must also contain it.
     */
    @Nullable
    private HtmlNode getImageIfLastAndAfterCursor(@NotNull final HtmlRangePoint cursorPoint)
    {
        final HtmlNode nextNodeInTree = cursorPoint.getNextNodeInTree();
        if (nextNodeInTree != null && nextNodeInTree.is().img())
        {
            final HtmlRange contentRange = getContentRange();
            final HtmlRange shrinkedToText = contentRange.shrinkBoundariesToText();
            if (nextNodeInTree == shrinkedToText.getEnd().getNextNodeInTree())
            {
                if (contentRange //
                        .shrinkBoundariesToContent(true, false) //
                        .analyze().containsNode(nextNodeInTree, false))
                {
                    return nextNodeInTree;
                }
            }
        }
        return null;
    }

    /**
     * A previous part gives its end position and a next part gives its start, so the cursor lands
     * beside the boundary it crossed; null when no editable part exists in that direction.
     */
    @Nullable
    private HtmlRangePoint getPointForNearestEditablePart(final boolean previous)
    {
        final EditablePart nearestPart = getNearestEditablePart(previous);
        if (nearestPart != null)
        {
            final EditablePartSelectionHelper helper = nearestPart.getSelectionHelper();
            return previous ? helper.fixCursor().atEnd() : helper.fixCursor().atStart();
        }
        return null;
    }

    /**
     * Steps at least once away from this part, skipping parts that are not EditablePart until one
     * is found or the chain ends in null.
     */
    @Nullable
    private EditablePart getNearestEditablePart(final boolean previous)
    {
        CommonRichTextPart sibbling = part;
        do
        {
            sibbling = previous ? sibbling.getPreviousPart() : sibbling.getNextPart();
        }
        while (sibbling != null && !(sibbling instanceof EditablePart));
        if (sibbling instanceof EditablePart)
        {
            return (EditablePart) sibbling;
        }
        return null;
    }

    /**
     * True only for key-down, key-up or changing-key events when the range covers exactly one
     * character inside one text node, e.g. offsets 3 and 4 in the same text node. A null event or
     * any other event gives false.
     */
    protected boolean isSingleCharacterOnKeyEvent(@NotNull final HtmlRange range, @Nullable final HtmlEvent event)
    {
        if (event != null && //
                (event.isKeyDownEvent() || event.isKeyUpEvent() || CommonPartKeyDownHandler.isChangingKey(event)))
        {
            if (range.getStart().getContainer().isText()
                    && range.getStart().getContainer() == range.getEnd().getContainer()
                    && range.getStart().getOffset() + 1 == range.getEnd().getOffset())
            {
                return true;
            }
            return false;
        }

        return false;
    }
}
