/*
 * Represents one row of a column layout as an ordered list of column objects, each wrapping an
 * existing container element, and renders that row for three kinds of output. For editing and
 * viewing, render writes each column and then a separator div. For PDF and print, renderForPdf and
 * renderForPrint write a one-row table and first drop the columns not marked for that target.
 * Structural edits (insert, remove, merge) are delegated to the layout editor obtained from an
 * event context. Widths are read and written as a list parallel to the columns.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class RpeColumnLayoutRow {
    public static final String ROW_SEPARATOR_CLASS_NAME = "cydevia-rp-row-separator";
    static final String PDF_TABLE_CLASS_NAME = "cydevia-rp-column-layout";
    static final String PDF_CELL_CLASS_NAME = "cydevia-rp-column-layout-cell";

    /**
     * Matches only a div whose class attribute is exactly the separator class name; because of the
     * equals check, a div carrying that class together with other classes does not count as a
     * separator.
     */
    public static boolean isRowSeparatorElement(@NotNull HtmlNode node) {
        if (node.is().div() && "cydevia-rp-row-separator".equals(node.getAttribute().className())) {
            return true;
        }
        return false;
    }

    @NotNull
    final StrictList<RpeColumnLayoutColumn> columns;
    @NotNull
    final RpeColumnLayout layout;

    HtmlElement separator;

    /**
     * Starts with no columns; the row is filled afterwards by addExistingColumn calls.
     */
    RpeColumnLayoutRow(@NotNull RpeColumnLayout layout) {
        this.columns = new StrictListImpl<RpeColumnLayoutColumn>();
        this.layout = layout;
    }

    public void addExistingColumn(@NotNull HtmlElement container) {
        this.columns.add(new RpeColumnLayoutColumn(container, this));
    }

    /**
     * Columns come first and the separator div last, so in the output every row ends with its own
     * separator.
     */
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        // Render row columns
        for (RpeColumnLayoutColumn column : this.columns) {
            column.render(builder, context);
        }

        // Render row separator
        HtmlTagBuilder rowSeparator = builder.tag().div();
        rowSeparator.attributes().className(ROW_SEPARATOR_CLASS_NAME);

        RichTextRenderTarget target = context.getRenderTarget();
        // The identity check means only the layout's first row carries the page minimum width and
        // outline numbering flag, so these layout-wide settings are written once, and only for the
        // RP_VIEW, EDITOR and SAVE targets.
        if (this.layout.rows.get(0) == this && (target == RichTextRenderTarget.RP_VIEW || target == RichTextRenderTarget.EDITOR || target == RichTextRenderTarget.SAVE)) {
            rowSeparator.attributes().byName("page_min_width", "" + this.layout.getPageMinWidth());
            if (this.layout.isOutlineNumberingEnabled()) {
                rowSeparator.attributes().byName("data-outline-numbering", "1");
            }
        }
    }

    /**
     * The table is built before filtering, so a row whose columns are all hidden for PDF still
     * produces an empty table row; each remaining column renders into its own builder appended to
     * the tr.
     */
    public void renderForPdf(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        // Render row table
        HtmlTagBuilder row = this.renderTable(builder);
        //Remove columns that should not be rendered for PDF target
        this.filterNotExportableColumns(RpeColumnLayoutColumn.ColumnRenderTarget.PDF);
        // Render row columns

        for (RpeColumnLayoutColumn column : columns) {
            column.renderForPdf(row.append(), context);
        }
    }

    /**
     * Same sequence as renderForPdf, but keeps only columns that have the PRINT render target.
     */
    public void renderForPrint(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        // Render row table
        HtmlTagBuilder row = this.renderTable(builder);
        //Remove columns that should not be rendered for print target
        this.filterNotExportableColumns(RpeColumnLayoutColumn.ColumnRenderTarget.PRINT);
        // Render row columns
        for (RpeColumnLayoutColumn column : columns) {
            column.renderForPrint(row.append(), context);
        }

    }

    @NotNull
    private HtmlTagBuilder renderTable(@NotNull HtmlContentBuilder builder) {
        HtmlTagBuilder table = builder.tag().table();
        // The table width follows the layout's page minimum width in pixels, for example 800 gives
        // "width: 800px;".
        table.attributes()
                .className(PDF_TABLE_CLASS_NAME)
                .style("width: " + this.layout.getPageMinWidth() + "px;");
        HtmlTagBuilder tbody = table.append().tag().tbody();
        HtmlTagBuilder row = tbody.append().tag().tr();
        return row;
    }

    /**
     * Filters out columns that should not be exported to PDF / PRINT. This concerns only in-memory representation of each of the columns.
     * Afterwards the column widths are cleaned up.
     */
    private void filterNotExportableColumns(@NotNull RpeColumnLayoutColumn.ColumnRenderTarget target) {
        // Iterates over a copy so that removing from this.columns inside the loop does not disturb
        // the iteration.
        for (RpeColumnLayoutColumn column : new StrictListImpl<RpeColumnLayoutColumn>(this.columns)) {

            if (!column.hasRenderTarget(target)) {
                this.columns.remove(column);

            }
        }
        // Runs after all removals, so the width cleanup only sees the columns that are left.
        this.cleanUp();

    }

    public void cleanUp() {
        new ColumnWidthCleanup(this.columns).execute();

    }

    @NotNull
    public RpeColumnLayoutRow insertRowBefore(@NotNull RpeEventContext context) {
        return this.layout.getLayoutEditor(context).insertRow(this, true);
    }

    @NotNull
    public RpeColumnLayoutRow insertRowAfter(@NotNull RpeEventContext context) {
        return this.layout.getLayoutEditor(context).insertRow(this, false);
    }

    public void remove(@NotNull RpeEventContext context) {
        this.layout.getLayoutEditor(context).removeRow(this);
    }

    @NotNull
    public RpeColumnLayoutRow merge(@NotNull RpeEventContext context, @NotNull RpeColumnLayoutRow row) {
        return this.layout.getLayoutEditor(context).mergeRow(this, row);
    }

    @NotNull
    public StrictList<Double> getColumnWidths() {
        // Each width goes through ObjectUtils.notNull, so every column is expected to have a width
        // when this is called.
        StrictList<Double> result = new StrictListImpl<Double>();
        for (RpeColumnLayoutColumn column : this.columns) {
            result.add(
                    ObjectUtils.notNull(column.getWidth()));
        }
        return result;
    }

    public void setColumnWidths(@NotNull StrictList<Double> widths, @NotNull RpeEventContext context) {
        // Rejects the call before changing any width, so a mismatched list never leaves the row
        // half updated; for example 3 widths for 2 columns gives "Wrong count: 3 columns count:
        // 2".
        if (widths.size() != this.columns.size()) {
            throw new IllegalArgumentException("Wrong count: " + widths.size() + " columns count: " + this.columns.size());
        }

        for (int i = 0; i < this.columns.size(); i++) {
            this.columns.get(i).setWidth(widths.get(i), context);
        }
    }

    @NotNull
    public RpeColumnLayoutColumn getFirstColumn() {
        // Assumes the row has at least one column.
        return this.columns.get(0);
    }

}
