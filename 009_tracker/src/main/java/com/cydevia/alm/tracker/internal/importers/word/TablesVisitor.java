/*
 * Collects column descriptions for work item tables while walking WML with a HeadingsVisitor
 * delegate, so each table knows the last heading above it. For every outermost table it records
 * whether a header row exists. Unless the table is only a header row or has merged cells, it runs
 * a nested visitor to read the first-row cell texts and builds one column entry per first-row
 * cell. Nested tables are tracked by a depth counter and add no entries of their own.
 */
package com.cydevia.alm.tracker.internal.importers.word;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentParser;
import com.cydevia.core.util.StringUtils;
import com.cydevia.ooxml.wml.AbstractWmlVisitor;
import com.cydevia.ooxml.wml.DelegatingWmlVisitor;
import com.cydevia.ooxml.wml.ListItemNumber;
import com.cydevia.ooxml.wml.TableStyle;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.WmlNode;
import com.cydevia.platform.i18n.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TablesVisitor extends DelegatingWmlVisitor<HeadingsVisitor> {

    @NotNull
    private WmlDocument wmlDocument;

    /**
     * Reads the first-row cell texts of the outermost table it is given; the table stack keeps
     * cells and rows of nested tables from starting a new header or ending the first row.
     */
    static class ColumnHeaderNamesVisitor extends AbstractWmlVisitor {
        private boolean firstRow = true;
        @NotNull
        List<String> tableColumnHeaders = new ArrayList<String>();
        private StringBuilder value;
        private boolean inCell = false;
        @NotNull
        Stack<WmlNode<Tbl>> tables = new Stack<WmlNode<Tbl>>();

        @Override
        public boolean startTableRow(WmlNode<Tr> row) {
            if (!firstRow) {
                return false;
            }
            return true;
        }

        @Override
        public boolean startTable(WmlNode<Tbl> table) {
            tables.push(table);
            return true;
        }

        @Override
        public void endTable(WmlNode<Tbl> table) {
            tables.pop();
        }

        @Override
        public void endTableRow(WmlNode<Tr> row) {
            // Only the outer table's row end counts, so a nested table inside a first-row cell
            // leaves the first row open.
            if (tables.size() == 1) {
                firstRow = false;
            }
        }

        @Override
        public boolean startTableCell(WmlNode<Tc> cell) {
            if (!firstRow) {
                return false;
            }
            // A nested cell opens no new buffer; inCell stays true, so its text is appended to the
            // enclosing header cell.
            if (tables.size() == 1) {
                value = new StringBuilder();
                inCell = true;
            }
            return true;
        }

        @Override
        public void visitText(WmlNode<Text> text) {
            if (inCell) {
                value.append(StringUtils.getEmptyIfNull(text.getNode().getValue()));
            }
        }

        @Override
        public void endTableCell(WmlNode<Tc> cell) {
            if (firstRow && tables.size() == 1) {
                tableColumnHeaders.add(value.toString());
                value = null;
                inCell = false;
            }
        }
    }

    @NotNull
    private List<IDocumentParser.ColumnData> result = new ArrayList<>();
    /**
     * One flag per outermost table, in the order they are met.
     */
    @NotNull
    private List<Boolean> tablesHeader = new ArrayList<>();
    private int tableLevel = 0;

    public TablesVisitor(@NotNull WmlDocument wmlDocument) {
        super(new HeadingsVisitor(wmlDocument));
        this.wmlDocument = wmlDocument;
    }

    @NotNull
    public List<IDocumentParser.ColumnData> getResults() {
        return new ArrayList<>(result);
    }

    @NotNull
    public List<Boolean> getTablesHeader() {
        return Collections.unmodifiableList(tablesHeader);
    }

    @Override
    public boolean startTable(WmlNode<Tbl> table) {
        boolean startTableDelegate = delegate.startTable(table);
        tableLevel++;

        if (tableLevel == 1) {
            TableStyle tableGridVisitor = new TableStyle((Tbl) table.getNode(), wmlDocument);
            tablesHeader.add(tableGridVisitor.hasHeaderRow());
            // A table that is only a header row yields no columns and returns false whatever the
            // delegate answered.
            if (tableGridVisitor.hasHeaderRow() && tableGridVisitor.getRowsCount() == 1) {
                return false;
            }
            // Tables with merged cells are left out of the column list, though their header flag
            // is kept.
            if (!tableGridVisitor.hasAnyMergedCells()) {
                ColumnHeaderNamesVisitor headingCellsVisitor = new ColumnHeaderNamesVisitor();
                wmlDocument.acceptVisitor(table, headingCellsVisitor);

                ListItemNumber lastHeadingNumber = delegate.getLastHeadingNumber();
                String lastHeading = lastHeadingNumber == null ? null : lastHeadingNumber.toString();

                List<String> tableColumnHeaders = headingCellsVisitor.tableColumnHeaders;
                HashMap<String, Integer> columnNamesCount = new HashMap<>();
                for (int i = 0; i < tableColumnHeaders.size(); i++) {
                    // Without a header row the first-row text is ignored and every column falls
                    // back to its default label.
                    String headerName = tableGridVisitor.hasHeaderRow() ? headingCellsVisitor.tableColumnHeaders.get(i) : null;
                    String header = extractHeaderName(headerName, columnNamesCount, i);
                    IDocumentParser.ColumnData data = new IDocumentParser.ColumnData(header, lastHeading);
                    // An entry equal to one from an earlier table (per ColumnData equality) is
                    // merged into it rather than added again.
                    int indexOf = result.indexOf(data);
                    if (indexOf != -1) {
                        result.get(indexOf).merge(data);
                    } else {
                        result.add(data);
                    }
                }
                return startTableDelegate;
            }
        }
        return startTableDelegate;
    }

    @NotNull
    private String extractHeaderName(@Nullable String headerName, @NotNull HashMap<String, Integer> columnNamesCount, int columnIndex) {
        String header;

        // See if there is a header text in the column's first row cell
        header = StringUtils.getNullIfEmptyTrimmed(headerName);
        if (header == null) {
            header = getDefaultColumnName(columnIndex);
        } else {
            header = header.trim();

            // Keep track of each column's name usage count to avoid duplicate names
            Integer headerCount = columnNamesCount.get(header);
            if (headerCount == null) {
                headerCount = Integer.valueOf(1);
            } else {
                headerCount = Integer.valueOf(headerCount.intValue() + 1);
            }
            columnNamesCount.put(header, headerCount);
            if (headerCount.intValue() > 1) {
                header = header + " (" + headerCount + ")";
            }
        }
        return header;
    }

    @NotNull
    private String getDefaultColumnName(int columnIndex) {
        // Labels count from one, so column index 0 gets the label with 1.
        return Localization.getString("dialog.import.markTables.columnLabel", new String[] {Integer.toString(columnIndex + 1)});
    }

    @Override
    public void endTable(WmlNode<Tbl> table) {
        delegate.endTable(table);
        // Matches the increment in startTable so the next outer table is again seen at depth 1.
        tableLevel--;
    }
}
