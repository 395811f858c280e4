/*
 * Turns the browser's current selection, read from an event context, into a corrected HtmlRange
 * for the rich text editor. getFixed takes either a remembered IE selection or the union of all
 * browser ranges. It returns the whole body when both ends sit on the html element and rejects
 * ranges that are not valid for the body. It then runs four adjustments in order: Chrome boundary
 * hoisting, moving points from table structure into cells, widening over tables and lists, and
 * widening over inline macros. The steps pass the range along in the result field, and a step that
 * changes it sets selectionFixed on the shared event context.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.html.selection.HtmlSelection;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextRangesFixer {
    @NotNull
    private final AbstractCommonEventContextBase eventContext;
    /**
     * May be null. It is read only to see whether a caret inside an inline macro came from a
     * left-arrow key.
     */
    private final SharedEvent event;
    private HtmlRange result;

    /**
     * Lets findAncestor stop at the nearest node that HtmlUtils treats as an inline macro element.
     */
    public static class InlineMacroNodeSelector implements ModelNodeSelector<HtmlNode> {
        @Override
        public boolean matches(@NotNull HtmlNode text) {
            return HtmlUtils.isInlineMacroElement(text);
        }
    }

    public RichTextRangesFixer(@NotNull AbstractCommonEventContextBase eventContext, @Nullable SharedEvent event) {
        this.eventContext = eventContext;
        this.event = event;
    }

    /**
     * Returns null when the browser gives no usable range or gives a range that is not valid for
     * the body. The IE11 single-image check comes last, so it overrides any selectionFixed set by
     * the earlier steps.
     */
    @Nullable
    public HtmlRange getFixed() {
        if (!this.tryUsingRememberedIESelection()) {
            this.unionRanges();
            if (this.result == null) {
                return this.result;
            }
        }

        HtmlElement body = this.eventContext.htmlEventContext.getBody();
        // A selection anchored on the html element at both ends is mapped to the body: a caret at
        // the body's start if collapsed, otherwise all body contents.
        if (this.result.getStart().getContainer().is().html() && this.result.getEnd().getContainer().is().html()) {
            this.eventContext.selectionFixed = true;
            if (!GWT.isProdMode())
                GWT.log("selectionFixed = true in RichTextRangesFixer.getFixed()");
            return this.result.isCollapsed() ? HtmlRange.startOf(body).collapsed() : HtmlRange.createForNodeContents(body);
        }
        if (!this.result.isValid(body)) {
            GWT.log("Range read from browser is not valid: " + this.result);
            return null;
        }
        // Each step reads the previous step's output, so the inline-macro widening runs last and
        // its boundaries are not moved again by the table or list steps.
        this.workaroundRangeBoundariesForChrome();
        this.updateSelectionInInvisibleTableElements();
        this.extendRangeForListAndTable();
        this.fixSelectionForInlineMacros();

        if (this.isIE11() && HtmlUtils.isOnlyOneImageSelected(this.result)) {
            this.eventContext.selectionFixed = false;
            if (!GWT.isProdMode())
                GWT.log("selectionFixed = false in RichTextRangesFixer.getFixed() IE11");
        }

        return this.result;
    }

    /**
     * Used only on IE and IE11, and only when the event was not a focus event. The remembered
     * range is normalized and rememberedIESelectionUsed is set. Returning false sends getFixed to
     * the browser selection instead.
     */
    private boolean tryUsingRememberedIESelection() {
        BrowserType browserType = this.eventContext.getUiContext().browserType();
        if ((browserType.isIE() || browserType.isIE11()) && !this.eventContext.htmlEventContext.wasFocusEvent()) {
            this.result = this.eventContext.htmlEventContext.getRememberedIESelection();
            if (this.result != null) {
                this.result = this.result.getNormalized();
                this.eventContext.rememberedIESelectionUsed = true;
                return true;
            }
        }

        return false;
    }

    /**
     * With no ranges, result is left as it was, which is null on a fresh instance. A single range
     * is used as given, without normalizing or setting selectionFixed. Several ranges are folded
     * left, so three ranges r0, r1, r2 give (r0 union r1) union r2, which is then normalized.
     */
    private void unionRanges() {
        HtmlSelection selection = this.eventContext.htmlEventContext.getSelection();
        if (selection.getRangeCount() == 0) {
            return;
        }
        HtmlRange firstRange = selection.getRangeAt(0);
        int rangeCount = selection.getRangeCount();
        if (rangeCount == 1) {
            this.result = firstRange;
            return;
        }

        StrictList<HtmlRange> ranges = new StrictListImpl<>();

        for (int i = 0; i < rangeCount; ++i) {
            HtmlRange range = selection.getRangeAt(i);
            if (range != null) {
                ranges.add(range);
            }
        }

        // Reached only when every range was null, so firstRange is null too and getFixed returns
        // null.
        if (ranges.isEmpty()) {
            this.result = firstRange;
        } else {
            this.result = ranges.get(0);

            for (int i = 1; i < ranges.size(); ++i) {
                HtmlRange range = ranges.get(i);
                this.result = this.result.union(range);
            }

            this.eventContext.selectionFixed = true;
            if (!GWT.isProdMode())
                GWT.log("selectionFixed = true in RichTextRangesFixer.unionRanges()");
            this.result = this.result.getNormalized();
        }
    }

    /**
     * A start sitting in table structure outside a cell is moved into a cell. If the range is not
     * collapsed and the new start is still before its end, the end is moved backwards into a cell
     * too. Any other changed range collapses at the new start, and a caret that did not move is
     * left alone.
     */
    private void updateSelectionInInvisibleTableElements() {
        if (this.result == null) {
            return;
        }
        HtmlRangePoint newStartPoint = this.movePointToTableCell(this.result.getStart(), true);
        if (!this.result.isCollapsed() || !this.result.getStart().equals(newStartPoint)) {
            if (!this.result.isCollapsed() && newStartPoint.isBefore(this.result.getEnd())) {
                this.result =
                        HtmlRange.atPoint(newStartPoint).atPoint(this.movePointToTableCell(this.result.getEnd(), false));
            } else {
                this.result = HtmlRange.atPoint(newStartPoint).collapsed();
                this.eventContext.selectionFixed = true;
                if (!GWT.isProdMode())
                    GWT.log("selectionFixed = true in RichTextRangesFixer.updateSelectionInInvisibleTableElements()");
            }
        }
    }

    @NotNull
    private HtmlRangePoint movePointToTableCell(@NotNull HtmlRangePoint oldPoint, boolean start) {
        HtmlNode parentTable = oldPoint.getContainer().findAncestor(HtmlUtils.TABLE_SELECTOR);
        if (parentTable == null) {
            return oldPoint;
        } else if (!CellUtils.isTableNotCellElement(oldPoint.getContainer())) {
            return oldPoint;
        }

        this.eventContext.selectionFixed = true;
        if (!GWT.isProdMode())
            GWT.log("selectionFixed = true in RichTextRangesFixer.movePointToTableCell()");
        HtmlRange searchIn = start ? HtmlRange.atPoint(oldPoint).endOf(parentTable) : HtmlRange
                .startOf(parentTable).atPoint(oldPoint);
        HtmlNode firstCell = CellUtils.findFirstTableCellElement(searchIn, start);
        return firstCell != null ? (start ? HtmlRangePoint.createAtStart(firstCell) : HtmlRangePoint.createAtEnd(firstCell))
                : (start ? HtmlRangePoint.createAfter(parentTable) : HtmlRangePoint.createBefore(parentTable));
    }

    /**
     * Applies only to non-collapsed ranges. A start at the end of its container is hoisted after
     * that container, and an end at the start of its container is hoisted before it. If the
     * rebuilt range fails isNormalized, it collapses to the start point, or to the end point when
     * the start is at its container's end.
     */
    private void workaroundRangeBoundariesForChrome() {
        HtmlRange rangeTmp = this.result;
        if (rangeTmp != null && !rangeTmp.isCollapsed()) {
            HtmlRangePoint start = this.moveStartIfAtEnd(rangeTmp.getStart());
            HtmlRangePoint end = this.moveEndIfAtStart(rangeTmp.getEnd());
            this.result = new HtmlRange(start, end);
            if (!this.result.isNormalized()) {
                this.eventContext.selectionFixed = true;
                if (!GWT.isProdMode())
                    GWT.log("selectionFixed = true in RichTextRangesFixer.workaroundRangeBoundariesForChrome() 3");
                if (!start.isAtEnd()) {
                    this.result = start.toRange();
                } else {
                    this.result = end.toRange();
                }

            }
        }
    }

    @NotNull
    private HtmlRangePoint moveStartIfAtEnd(@NotNull HtmlRangePoint start) {
        // Each pass moves one level up. A start at the end of a bold element that ends a paragraph
        // becomes after the bold, then after the paragraph, and climbing stops at body or once the
        // point is no longer at an end.
        while (!start.getContainer().is().body() && start.isAtEnd()) {
            HtmlNode contaner = start.getContainer();
            HtmlElement parent = contaner.getParent();
            if (parent != null) {
                start = HtmlRangePoint.createAfter(contaner);
                this.eventContext.selectionFixed = true;
                if (!GWT.isProdMode())
                    GWT.log("selectionFixed = true in RichTextRangesFixer.workaroundRangeBoundariesForChrome() 2");
            }
        }

        return start;
    }

    @NotNull
    private HtmlRangePoint moveEndIfAtStart(@NotNull HtmlRangePoint end) {
        while (!end.getContainer().is().body() && end.isAtStart()) {
            HtmlNode contaner = end.getContainer();
            HtmlElement parent = contaner.getParent();
            if (parent != null) {
                end = HtmlRangePoint.createBefore(contaner);
                this.eventContext.selectionFixed = true;
                if (!GWT.isProdMode())
                    GWT.log("selectionFixed = true in RichTextRangesFixer.workaroundRangeBoundariesForChrome() 1");
            }
        }

        return end;
    }

    private boolean isIE11() {
        BrowserType browserType = this.eventContext.getUiContext().browserType();
        return browserType.isIE11();
    }

    /**
     * First widens partial table selections. Then, if the trimmed range equals the trimmed
     * contents of the nearest table, ul or ol above its common ancestor, it selects that element
     * as a node so the element itself is included. The final check requires a normalized result
     * and throws IllegalStateException otherwise.
     */
    private void extendRangeForListAndTable() {
        if (this.result != null) {
            HtmlRange partialRange = this.expandPartialSelectionInTable(this.result);
            if (partialRange != null) {
                this.result = partialRange;
                this.eventContext.selectionFixed = true;
                if (!GWT.isProdMode())
                    GWT.log("selectionFixed = true in RichTextRangesFixer.extendRangeForListAndTable() 1");
            }

            HtmlRange normalized = this.result.shrinkBoundariesToContent(false, false);
            if (!this.result.isCollapsed()) {
                HtmlNode commonAncestor = normalized.analyze().getCommonAncestorContainer();
                HtmlNode tableOrList = commonAncestor.findAncestor(new HtmlNodeSelectorTag(new HtmlTag[] {
                        HtmlTag.table, HtmlTag.ul, HtmlTag.ol }));
                if (tableOrList != null) {
                    HtmlRange tableRange = HtmlRange.createForNodeContents(tableOrList);
                    HtmlRange normalizedTable = tableRange.shrinkBoundariesToContent(false, false);
                    if (normalized.equals(normalizedTable)) {
                        this.result = HtmlRange.createForNode(tableOrList);
                        if (!GWT.isProdMode())
                            GWT.log("selectionFixed = true in RichTextRangesFixer.extendRangeForListAndTable() 2");
                        this.eventContext.selectionFixed = true;
                    }
                }
            }

            if (!this.result.isNormalized()) {
                throw new IllegalStateException();
            }
        }

    }

    @Nullable
    private HtmlRange expandPartialSelectionInTable(@NotNull HtmlRange rangeTmp) {
        if (rangeTmp.isCollapsed()) {
            return null;
        } else {
            HtmlNode startTable = rangeTmp.getStart().getContainer().findAncestor(HtmlUtils.TABLE_SELECTOR);
            HtmlNode endTable = rangeTmp.getEnd().getContainer().findAncestor(HtmlUtils.TABLE_SELECTOR);
            if (startTable == null) {
                return endTable == null ? null : HtmlRange.atPoint(rangeTmp.getStart()).after(endTable);
            }

            if (endTable == null) {
                return HtmlRange.before(startTable).atPoint(rangeTmp.getEnd());
            }

            if (startTable == endTable) {
                HtmlNode startCell =
                        rangeTmp.getStart().getContainer().findAncestor(HtmlUtils.TABLE_CELL_SELECTOR);
                HtmlNode endCell =
                        rangeTmp.getEnd().getContainer().findAncestor(HtmlUtils.TABLE_CELL_SELECTOR);
                return startCell != null && endCell != null && startCell != endCell ? HtmlRange
                        .startOf(startCell).endOf(endCell) : null;
            }

            if (startTable.isOrHasDescendant(endTable)) {
                return this.expandOrKeep(HtmlRange.atPoint(rangeTmp.getStart())
                        .after(endTable));
            }

            if (endTable.isOrHasDescendant(startTable)) {
                return this.expandOrKeep(HtmlRange.before(startTable).atPoint(
                        rangeTmp.getEnd()));
            }

            return this.expandOrKeep(HtmlRange.before(startTable).after(endTable));
        }
    }

    @NotNull
    private HtmlRange expandOrKeep(@NotNull HtmlRange widened) {
        HtmlRange expanded = this.expandPartialSelectionInTable(widened);
        return expanded != null ? expanded : widened;
    }

    /**
     * When either end lies inside an inline macro, a caret inside one is replaced by the point
     * HtmlUtils.insert2Zws gives for that macro. Any other range is widened to start before the
     * start macro and end after the end macro, so macros are selected whole.
     */
    private void fixSelectionForInlineMacros() {
        if (this.result == null) {
            return;
        }

        HtmlNode startMacroNode =
                this.result.getStart().getContainer().findAncestor(new InlineMacroNodeSelector());
        HtmlNode endMacroNode = this.result.getEnd().getContainer().findAncestor(new InlineMacroNodeSelector());
        if (startMacroNode != null || endMacroNode != null) {
            this.eventContext.selectionFixed = true;
            if (!GWT.isProdMode())
                GWT.log("selectionFixed = true in RichTextRangesFixer.fixSelectionForInlineMacros()");
            if (startMacroNode != null && this.result.isCollapsed()) {
                // A null event counts as not a left-arrow key.
                boolean insertLeftZwsp = this.event != null && this.event.isKey().left();
                this.result = HtmlUtils.insert2Zws(startMacroNode, insertLeftZwsp).toRange();
            } else {
                HtmlRangePoint startPoint =
                        startMacroNode != null ? HtmlRangePoint.createBefore(startMacroNode) : this.result.getStart();
                HtmlRangePoint endPoint =
                        endMacroNode != null ? HtmlRangePoint.createAfter(endMacroNode) : this.result.getEnd();
                this.result = new HtmlRange(startPoint, endPoint);
            }

        }
    }
}
