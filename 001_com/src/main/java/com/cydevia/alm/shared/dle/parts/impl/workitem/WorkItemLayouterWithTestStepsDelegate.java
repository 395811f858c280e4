/*
 * Finds, creates and queries the test-steps area inside the layouter's element. That area is a
 * separator div followed by a table, and both are found by fixed tag-and-id selectors. Each lookup
 * searches the container again, so the DOM is the source of truth. The one piece of cached state
 * is the rich-text wrapper of the table: cleanUp rebuilds it and reset clears it. Pasting,
 * overwrite and rendered HTML for merge and persistence all go through that wrapper, so rendered
 * HTML is "" until cleanUp has run while a table exists. The cursor helpers keep the caret inside
 * data cells, and the range helpers decide what may be formatted, trimmed or commented.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorId;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTagAndId;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.selection.CompareResult;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextTable;
import com.cydevia.alm.shared.rt.parts.EditablePartSelectionHelper;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.rt.parts.impl.RichTextUtil;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.util.HtmlUtils;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a helper class used by WorkItem parts having testsSteps.
 */
public class WorkItemLayouterWithTestStepsDelegate {

    /**
     * Id of the separator div: getSeparator searches for it and assigns it when it creates a new
     * separator.
     */
    public static final String CYDEVIA_TESTSTEPS_SEPARATOR = "cydevia_teststeps_separator";
    public static final String CYDEVIA_TESTSTEPS_TABLE_ID = "cydevia_teststeps_table";
    public static final String CYDEVIA_TESTSTEPS_CELL_ID_PREFIX = "testStepKey:";
    /**
     * CSS class set only on a separator that getSeparator creates; an existing separator is
     * returned as it is.
     */
    public static final String TESTSTEPS_SEPARATOR_CLASS = "cydevia-dle-teststeps-separator";
    /**
     * Both selectors match a descendant of the layouter's element by tag and id, so a div or table
     * with another tag but the same id is not found.
     */
    public static final HtmlNodeSelectorTagAndId TESTSTEPS_SEPARATOR_SELECTOR = new HtmlNodeSelectorTagAndId(HtmlTag.div,
            CYDEVIA_TESTSTEPS_SEPARATOR);
    public static final HtmlNodeSelectorTagAndId TESTSTEPS_TABLE_SELECTOR = new HtmlNodeSelectorTagAndId(HtmlTag.table,
            CYDEVIA_TESTSTEPS_TABLE_ID);

    @NotNull
    private final WorkItemLayouterWithTestSteps layouter;
    /**
     * Rebuilt by initContent from the table present at that moment, and null when there was no
     * table or after reset.
     */
    private RichTextTable testStepsContent; // real content

    public WorkItemLayouterWithTestStepsDelegate(@NotNull WorkItemLayouterWithTestSteps layouter) {
        this.layouter = layouter;
    }

    /**
     * Rebuilds the wrapper from the current DOM before cleaning up, so the cleanup acts on the
     * table that is there now and not on one seen earlier.
     */
    public void cleanUp() {
        initContent();
        if (testStepsContent != null) {
            testStepsContent.cleanUp();
        }
    }

    /**
     * The old wrapper is dropped first, so a table that has been removed leaves the wrapper null
     * rather than bound to a detached element.
     */
    private void initContent() {
        HtmlElement container = layouter.getElement();
        testStepsContent = null;
        HtmlElement table = getTestStepsTable();
        if (table != null) {
            testStepsContent = new RichTextTable(table, new RichTextNodeFactory(container));
        }
    }

    @Nullable
    public HtmlElement getTestStepsTable() {
        HtmlElement container = layouter.getElement();
        return (HtmlElement) container.findDescendant(TESTSTEPS_TABLE_SELECTOR);
    }

    /**
     * Created on demand, so callers that only query, such as getTestStepsRange or
     * isCursorInTestSteps, may insert a separator into the DOM. A new separator goes directly
     * before the table when one exists, otherwise before the fields-end marker element, and
     * otherwise it is appended as the container's last child.
     */
    @NotNull
    public HtmlElement getSeparator() {
        HtmlElement container = layouter.getElement();
        HtmlElement separator = (HtmlElement) container.findDescendant(TESTSTEPS_SEPARATOR_SELECTOR);
        if (separator != null) {
            return separator;
        }
        separator = container.createNewElement().div();
        separator.setId(CYDEVIA_TESTSTEPS_SEPARATOR);
        separator.setAttribute("class", TESTSTEPS_SEPARATOR_CLASS);
        HtmlElement table = getTestStepsTable();
        if (table != null) {
            // preceding teststeps table
            table.getParent().insertChildBefore(separator, table);
        } else {
            // in fixed position before fields at end.
            HtmlElement fields = (HtmlElement) container.findDescendant(new HtmlNodeSelectorId("cydevia_editor_fields_container_end"));
            if (fields != null) {
                fields.getParent().insertChildBefore(separator, fields);
            } else {
                // just at end.
                container.appendChild(separator);
            }
        }

        return separator;
    }

    @Nullable
    private HtmlElement getFirstCellInTestStepsTable() {
        HtmlElement table = getTestStepsTable();
        // Null when there is no table; otherwise the first node matching the data-cell selector in
        // document order.
        return table != null ? (HtmlElement) table.findDescendant(HtmlUtils.TABLE_DATA_CELL_SELECTOR) : null;
    }

    @Nullable
    private HtmlElement getLastCellInTestStepsTable() {
        HtmlNode table = getTestStepsTable();
        return table != null ? (HtmlElement) HtmlUtils.getLastChildInSubtree(table, HtmlUtils.TABLE_DATA_CELL_SELECTOR) : null;
    }

    /**
     * True only when the cursor lies within the first data cell and is not after the start of that
     * cell's content once the cell range is shrunk to its content, that is, at or before its first
     * character.
     */
    public boolean isCursorAtStartOfTestSteps(@NotNull HtmlRangePoint cursor) {
        HtmlElement firstCell = getFirstCellInTestStepsTable();
        if (firstCell == null) {
            return false;
        }

        HtmlRange firstCellRange = HtmlRange.createForNode(firstCell);
        if (isCursorInside(firstCellRange, cursor)
                && cursor.compare(firstCellRange.shrinkBoundariesToContent(false, false).getStart()) != CompareResult.AFTER) {
            return true;
        }
        return false;
    }

    private boolean isCursorInside(@NotNull HtmlRange range, @NotNull HtmlRangePoint cursor) {
        // A comparePoint result of SAME is what counts as the point lying inside the range; BEFORE
        // or AFTER mean outside.
        if (range.analyze().comparePoint(cursor) == CompareResult.SAME) {
            return true;
        }

        return false;
    }

    /**
     * Only td cells qualify, and only when their row is child index 1 of its parent: index 0 is
     * expected to hold the header row, so this is the first data row. The top-of-cell test is then
     * left to EditablePartSelectionHelper, with the cell as the boundary.
     */
    public boolean isCursorAtTopOfTestSteps(@NotNull HtmlElement cursorSpan) {
        HtmlElement table = getTestStepsTable();
        if (table != null) {
            InternalHtmlElement cell = (InternalHtmlElement) CellUtils.findParentCell(table, cursorSpan);
            if (cell.is().td()) {
                HtmlElement rowCont = cell.getParent();
                if (rowCont != null) {
                    HtmlElement tableCont = rowCont.getParent();
                    if (tableCont != null) {
                        if (tableCont.getIndexOfChild(rowCont) == 1) {
                            return EditablePartSelectionHelper.isCursorAtTop(cursorSpan, cell);
                        }
                    }
                }

            }
        }

        return false;
    }

    public void reset() {
        testStepsContent = null;
    }

    public void processForPasting(@NotNull DlePasteContext context) {
        if (testStepsContent != null) {
            testStepsContent.processForPasting(context);
        }
    }

    /**
     * Starts right after the separator, creating it if needed, and ends just before the
     * fields-at-end element, or at the end of the layouter's element when there is none.
     */
    @NotNull
    public HtmlRange getTestStepsRange() {
        HtmlRange.Builder builder = HtmlRange.after(getSeparator());
        HtmlElement fieldsAtEnd = layouter.getFieldsAtEndElement();
        if (fieldsAtEnd != null) {
            return builder.before(fieldsAtEnd);
        } else {
            return builder.endOf(layouter.getElement());
        }
    }

    /**
     * Only the first tbody is inspected. For example, a header row plus one row whose td cells
     * hold only whitespace gives true, and the same with text in any td gives false. A missing
     * table or tbody, three rows, or a first row without th all fall through to true.
     */
    public boolean areTestStepsEmpty() {
        HtmlElement table = getTestStepsTable();
        if (table != null) {
            ImmutableStrictList<HtmlElement> bodys = table.findChildElementsByTag(HtmlTag.tbody);
            HtmlElement body = bodys.isEmpty() ? null : bodys.get(0);
            if (body != null) {
                ImmutableStrictList<HtmlElement> rows = body.findChildElementsByTag(HtmlTag.tr);
                if ((rows.size() == 1) && (!rows.get(0).findChildElementsByTag(HtmlTag.th).isEmpty())
                        && (rows.get(0).findChildElementsByTag(HtmlTag.td).isEmpty())) { // header only
                    return true;
                }
                if (rows.size() == 2 && !rows.get(0).findChildElementsByTag(HtmlTag.th).isEmpty()) { // header + data
                    ImmutableStrictList<HtmlElement> tds = rows.get(1).findChildElementsByTag(HtmlTag.td);
                    for (HtmlElement td : tds) {
                        if (!HtmlUtils.isEmptyOrOnlyWhitespaceNode(td)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }

        // an unknown situation
        return true;
    }

    public boolean isMergeable(@NotNull RichTextMergeContext richTextMergeContext, @NotNull WorkItemLayouterWithTestStepsDelegate original, @NotNull WorkItemLayouterWithTestStepsDelegate theirs) {
        // Three-way comparison of rendered HTML against the original. There is a conflict only
        // when both sides changed and ended up different. For example, original A, this B, theirs
        // B is mergeable, while this B and theirs C is not.
        String server = this.getTestStepsHtml(richTextMergeContext.client);
        String originalHtml = original.getTestStepsHtml(richTextMergeContext.original);
        String dbHtml = theirs.getTestStepsHtml(richTextMergeContext.current);

        boolean serverChanged = !server.equals(originalHtml);
        boolean dbChanged = !dbHtml.equals(originalHtml);
        if (serverChanged && dbChanged && !server.equals(dbHtml)) {
            return false;
        }
        return true;
    }

    // client saves server
    public void merge(@NotNull RichTextMergeContext richTextMergeContext, @NotNull WorkItemLayouterWithTestStepsDelegate original, @NotNull WorkItemLayouterWithTestStepsDelegate client) {
        // Only the client's change is applied: this table's inner HTML is replaced with the
        // client's table, or this table is removed when the client has none. When this side has no
        // table, nothing is added.
        String clientHtml = client.getTestStepsHtml(richTextMergeContext.client);
        String orignalHtml = original.getTestStepsHtml(richTextMergeContext.original);
        boolean clientChanged = !clientHtml.equals(orignalHtml);
        if (clientChanged) {
            HtmlElement table = this.getTestStepsTable();
            if (table != null) {
                HtmlElement clientTable = client.getTestStepsTable();
                if (clientTable != null) {
                    table.setInnerHtml(clientTable.getInnerHtml());
                } else {
                    table.removeFromParent();
                }
            }
        }
    }

    public void persistTestSteps(@NotNull InternalUpdatableWorkItem workItem, @NotNull RichTextRenderingContext context) {
        // Writes "" when the wrapper is null, for instance when cleanUp has not run since the
        // table appeared.
        workItem.setTestStepsHtml(getTestStepsHtml(context));
    }

    @NotNull
    private String getTestStepsHtml(RichTextRenderingContext context) {
        return testStepsContent != null ? RichTextUtil.renderFragment(context, testStepsContent) : "";
    }

    @NotNull
    public HtmlRange getTemplateInsertRange() {
        // Collapsed point just after the separator, which is where a template is inserted ahead of
        // any existing table.
        return HtmlRange.after(getSeparator()).collapsed();
    }

    public void showTestStepsSeparator(@NotNull UiContext context, boolean isShowing) {
        HtmlElement separator = getSeparator();
        // When showing a separator that already has non-whitespace text, nothing is changed, so
        // its current text and style stay as they are.
        if (isShowing && !HtmlUtils.isEmptyOrOnlyWhitespaceNode(separator)) {
            return;
        }

        // visibility:hidden keeps the separator's layout space while hiding it, and !important
        // overrides any background image a stylesheet gives it.
        separator.setStyle(isShowing ? "" : "visibility:hidden;background-image:none !important;");
        separator.setInnerText(isShowing ? context.localization().getString("administration.testing.customFields.type.testSteps") : "");
    }

    @Nullable
    public HtmlRangePoint fixCursorAtStart() {
        HtmlElement firstCell = getFirstCellInTestStepsTable();
        if (firstCell == null) {
            return null;
        }

        HtmlNode child = HtmlUtils.getFirstChildInSubtree(firstCell, CellUtils.CELL_CONTAINER_SELECTOR);

        if (child != firstCell) {
            return HtmlUtils.fixCursorPosition(child, true);
        } else {
            HtmlText zeroWidthSpaces = firstCell.createNewTextNode("\u200b\u200b");
            firstCell.appendChild(zeroWidthSpaces);
            return new HtmlRangePoint(zeroWidthSpaces, 1);
        }
    }

    @Nullable
    public HtmlRangePoint fixCursorAtEnd() {
        HtmlElement lastCell = getLastCellInTestStepsTable();
        if (lastCell == null) {
            return null;
        }

        HtmlNode child = HtmlUtils.getLastChildInSubtree(lastCell, CellUtils.CELL_CONTAINER_SELECTOR);

        if (child != lastCell) {
            return HtmlUtils.fixCursorPosition(child, false);
        } else {
            HtmlText zeroWidthSpaces = lastCell.createNewTextNode("\u200b\u200b");
            lastCell.appendChild(zeroWidthSpaces);
            return new HtmlRangePoint(zeroWidthSpaces, 1);
        }
    }

    /**
     * Empty here means no table at all, which differs from areTestStepsEmpty, where a table
     * holding only blank rows also counts as empty.
     */
    public boolean isEmpty() {
        return getTestStepsTable() == null;
    }

    public boolean isCursorInTestSteps(@NotNull HtmlRangePoint cursor) {
        // Compared only against the point just before the separator, so the separator and every
        // point after it return true, with no upper bound.
        if (cursor.compare(HtmlRangePoint.createBefore(getSeparator())) == CompareResult.AFTER) {
            return true;
        }

        return false;
    }

    @NotNull
    public HtmlRangePoint fixCursorInTheMiddle(@NotNull HtmlRangePoint cursor) {
        CompareResult c = cursor.compare(HtmlRangePoint.createBefore(getSeparator()));
        HtmlElement cell = getFirstCellInTestStepsTable();
        if (c == CompareResult.AFTER && cell != null) {
            HtmlRangePoint start = HtmlRangePoint.createAtStart(cell);
            if (cursor.compare(start) == CompareResult.BEFORE) {
                return start;
            }
        }

        return cursor;
    }

    @NotNull
    public ReadOnlyStrictList<HtmlRange> getRangesForSimpleFormatting() {
        return getDataCellsRanges();
    }

    @NotNull
    public ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
        return getDataCellsRanges();
    }

    @NotNull
    private ReadOnlyStrictList<HtmlRange> getDataCellsRanges() {
        StrictListImpl<HtmlRange> ranges = new StrictListImpl<HtmlRange>();

        HtmlElement table = getTestStepsTable();
        if (table != null) {
            ImmutableStrictList<HtmlElement> bodys = table.findChildElementsByTag(HtmlTag.tbody);
            HtmlElement body = bodys.isEmpty() ? null : bodys.get(0);
            if (body != null) {
                ImmutableStrictList<HtmlElement> rows = body.findChildElementsByTag(HtmlTag.tr);
                for (HtmlElement row : rows) {
                    ImmutableStrictList<HtmlElement> tds = row.findChildElementsByTag(HtmlTag.td);
                    for (HtmlElement td : tds) {
                        ranges.add(HtmlRange.createForNodeContents(td));
                    }
                }
            }
        }
        return new ImmutableStrictList<HtmlRange>(ranges);
    }

    public boolean isCommentable(@NotNull CommonSelectionWithParts selection) {
        // A null range, or one wholly inside the test-steps range, cannot be commented; a range
        // that only partly overlaps it can.
        HtmlRange range = selection.getRange();
        if (range == null || getTestStepsRange().contains(range)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean canRangeBeTrimmedToEditableContent(@NotNull HtmlRange range) {
        // Ranges that do not touch test steps are always trimmable. Inside test steps, trimming is
        // refused when the range touches the separator or the header row.
        if (!range.intersects(getTestStepsRange())) {
            return true;
        }

        if (intersectsSeparator(range) || intersectsHeader(range)) {
            return false;
        }

        return true;
    }

    private boolean intersectsSeparator(@NotNull HtmlRange range) {
        HtmlRange separatorRange = HtmlRange.createForNode(getSeparator());
        return range.intersects(separatorRange);
    }

    private boolean intersectsHeader(@NotNull HtmlRange range) {
        // A missing table or row is treated as touching the header, so trimming is refused. The
        // first tr found in the table is taken to be the header.
        HtmlElement table = getTestStepsTable();
        if (table == null) {
            return true;
        }

        HtmlNode headerRow = table.findDescendant(HtmlUtils.TABLE_ROW_SELECTOR);
        if (headerRow == null) {
            return true;
        }

        HtmlRange headerRowRange = HtmlRange.createForNode(headerRow);
        return range.intersects(headerRowRange);
    }

    public void processForWorkItemOverwrite(@NotNull DleWorkItemOverwriteContext overwriteContext) {
        // Delegates to the wrapper built by the most recent cleanUp.
        testStepsContent.processForWorkItemOverwrite(overwriteContext);
    }

}
