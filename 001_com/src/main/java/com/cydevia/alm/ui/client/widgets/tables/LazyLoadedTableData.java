/*
 * Holds a table as HTML fragments and renders it with placeholder rows filling the gaps. The
 * fragments are start and end markup around the rows, one rendered row string per loaded data
 * index (null where a row is not loaded), and the total row count. Instances travel through GWT
 * RPC between the loader and LazyLoadedTable. The setter methods grow the row list and the count
 * as rows arrive, and getNotLoadedInterval works out which rows to request next, at least ten at a
 * time.
 */
package com.cydevia.alm.ui.client.widgets.tables;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LazyLoadedTableData implements IsSerializable, Serializable {

    /**
     * Range of data indexes given as an offset and a count; value equality lets loadAll detect a
     * repeated request.
     */
    public static class Interval implements IsSerializable {
        public int offset;
        public int count;

        /**
         * No-argument constructor needed for GWT RPC deserialization.
         */
        public Interval() {
        }

        public Interval(int offset, int count) {
            this.offset = offset;
            this.count = count;
        }

        @Override
        public int hashCode() {
            int result = 1;
            result = 31 * result + this.offset;
            result = 31 * result + this.count;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Interval) {
                Interval other = (Interval) obj;
                if (this.offset == other.offset && this.count == other.count) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    private String start;
    private int count;
    /**
     * Index i holds the HTML of data row i, or null while that row is not loaded; the list may be
     * shorter than count, and the missing tail rows render as placeholders.
     */
    private ArrayList<String> rows = new ArrayList<String>();
    /**
     * Placeholder HTML is split around the data index: loadingRowStart, then the index, then
     * loadingRowEnd. Both are set only by configureLoadingRow, which must run before any
     * placeholder is rendered.
     */
    private String loadingRowStart;
    private String loadingRowEnd;
    private String end;
    @Nullable
    private String noItemsMessageHtml;

    public static final String LOADING_ROWS_ID_PREFIX = "cydevia_lazy_load_";
    public static final String IE_DIV_CLASS = "cydevia-lazy-loaded-table-div";
    public static final String PADDING_DIV_CLASS = "cydevia-lazy-loaded-table-padding-div";

    private LazyLoadedTableData() {
    }

    public LazyLoadedTableData(int count, String start, String end) {
        this.count = count;
        this.start = start;
        this.end = end;
    }

    /**
     * 
     * @param columnCount
     *            colspan of the loading cell
     * @param loadingCellContentHtml
     *            by default the localized loading message is used
     */
    @NotNull
    public LazyLoadedTableData configureLoadingRow(int columnCount, @Nullable String loadingRowClass, @Nullable String loadingCellStyle, @Nullable String loadingCellContentHtml) {
        // For columnCount 3 and row class loading, row 7 becomes a tr with the id
        // LOADING_ROWS_ID_PREFIX plus 7 and class loading, holding one td that spans 3 columns and
        // contains the message.
        loadingRowStart = "<tr id=\"" + LOADING_ROWS_ID_PREFIX;
        loadingRowEnd = "\"";
        if (!StringUtils.isEmpty(loadingRowClass)) {
            loadingRowEnd += " class=\"" + loadingRowClass + "\"";
        }
        loadingRowEnd += "><td colspan=\"" + columnCount + "\"";
        if (!StringUtils.isEmpty(loadingCellStyle)) {
            loadingRowEnd += " style=\"" + loadingCellStyle + "\"";
        }
        loadingRowEnd += ">";

        if (!StringUtils.isEmpty(loadingCellContentHtml)) {
            loadingRowEnd += loadingCellContentHtml;
        } else {
            // Without custom content the localized loading text is HTML-escaped; custom content is
            // inserted as HTML unchanged.
            loadingRowEnd += HTMLBuilder.escape2(Localization.getString("definition.loadingBig"));
        }

        loadingRowEnd += "</td></tr>";
        return this;
    }

    /**
     * Default is {@link Localization#getString(String) Localization.getString("definition.noItems")}.
     */
    @NotNull
    public LazyLoadedTableData configureNoItemsMessage(@Nullable String messageHtml) {
        this.noItemsMessageHtml = messageHtml;
        return this;
    }

    public void render(IHTMLBuilder builder) {
        // An empty table renders only the no-items message, without the start or end markup.
        if (count == 0) {
            builder.appendHTML(getNoItemsMessageHtml());
            return;
        }
        // MSIE builders wrap the table in a div whose class findTable knows to skip.
        if (builder.isMSIE()) {
            builder.appendElementStart("div", IE_DIV_CLASS, "width:98%;height:100%;", null);
        }
        builder.appendHTML(start);
        for (int i = 0; i < rows.size(); i++) {
            String row = rows.get(i);
            if (row != null) {
                builder.appendHTML(row);
            } else {
                appendLoadingRow(builder, i);
            }
        }
        // Rows past the end of the list but within count have not been fetched yet, so they render
        // as placeholders.
        for (int i = rows.size(); i < count; i++) {
            appendLoadingRow(builder, i);
        }
        builder.appendHTML(end);
        if (builder.isMSIE()) {
            builder.appendElementEnd("div");
        }
    }

    private String getNoItemsMessageHtml() {
        return noItemsMessageHtml == null ? Localization.getString("definition.noItems") : noItemsMessageHtml;
    }

    private void appendLoadingRow(IHTMLBuilder builder, int i) {
        builder.appendHTML(loadingRowStart + i + loadingRowEnd);
    }

    public void addRow(@Nullable String newRow) {
        rows.add(newRow);
    }

    /**
     * Sets the total to the number of rows added so far, so no trailing placeholders render.
     */
    public void updateCountFromRows() {
        count = rows.size();
    }

    public void setRenderedRow(int offset, @Nullable String newRow) {
        ensureCapacity(offset, 1);
        setRenderedRowImpl(offset, newRow);
    }

    private void ensureCapacity(int offset, int size) {
        // Example: with count 4 and 3 rows, ensureCapacity(5, 2) raises count to 7 and pads
        // indexes 3 and 4 with null, so the rows written next land at 5 and 6.
        if (offset + size > count) {
            count = offset + size;
        }
        for (int i = rows.size(); i < offset; i++) {
            rows.add(null);
        }
    }

    public void setRenderedRows(int offset, @NotNull List<String> newRows) {
        ensureCapacity(offset, newRows.size());
        for (int i = 0; i < newRows.size(); i++) {
            String newRow = newRows.get(i);
            int index = offset + i;
            setRenderedRowImpl(index, newRow);
        }
    }

    private void setRenderedRowImpl(int index, @Nullable String newRow) {
        // After ensureCapacity the index is never beyond the list size, so appending puts the row
        // at exactly that index.
        if (index < rows.size()) {
            rows.set(index, newRow);
        } else {
            rows.add(newRow);
        }
    }

    @Nullable
    public Interval getNotLoadedInterval(int offset, int count) {
        // A negative offset or a non-positive count, as handleScroll passes when no placeholder is
        // visible, yields null.
        if (offset < 0 || count <= 0) {
            return null;
        }
        int size = rows.size();
        // end is clamped to the total row count, and the loops below then skip loaded rows at the
        // start and end of the window.
        int end = Math.min(offset + count, this.count);
        while (offset < size && rows.get(offset) != null && offset < end) {
            offset++;
        }
        // Trailing rows are trimmed only when end-1 lies inside the list, because every row past
        // the list is missing.
        if (end - 1 < size) {
            while (offset < end && rows.get(end - 1) != null) {
                end--;
            }
        }
        if (offset >= end) {
            return null;
        }
        // The window is widened to at least ten rows and clamped again. Example: with count 100
        // and rows 0 to 19 loaded, a call with (15, 10) skips ahead to offset 20, keeps end 25,
        // then widens to Interval(20, 10).
        count = Math.max(end - offset, 10);
        end = Math.min(offset + count, this.count);
        if (offset >= end) {
            return null;
        }
        return new Interval(offset, end - offset);
    }

    public int getCount() {
        return count;
    }

    public int getLoadedCount() {
        // Counts non-null entries only; placeholders beyond the end of the list are not counted.
        int result = 0;
        for (String row : rows) {
            if (row != null) {
                result++;
            }
        }
        return result;
    }

}
