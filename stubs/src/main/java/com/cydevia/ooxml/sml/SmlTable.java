// Stand-in for the host OOXML library's spreadsheet table (a named list object): header row, data rows, columns.
package com.cydevia.ooxml.sml;

import java.util.ArrayList;
import java.util.List;

import org.xlsx4j.sml.CTTable;
import org.xlsx4j.sml.CTTableColumn;

/**
 * Table row index 0 is the header row, 1 the first data row; table column index 0 the first column of the table.
 * Row and column changes move the sheet's cells along.
 */
public class SmlTable {

    /** One data row. */
    public interface IRowData {

        int getRowTableIndex();

        /** Null when the sheet holds no cell there. */
        SmlCell getCell(int tableColumnIdx);

        SmlCell getOrCreateCell(int tableColumnIdx);

        Object getCellValue(int tableColumnIdx);

        String getStringCellValue(int tableColumnIdx);
    }

    /** Fills the cells of a new row, one call per column, then finishRow. */
    public interface IRowDataProvider {

        void setCell(SmlCell cell, int tableRowIdx, int tableColumnIdx, String header);

        void finishRow();
    }

    private final SmlSheet sheet;
    private final CTTable table;

    SmlTable(SmlSheet sheet, CTTable table) {
        this.sheet = sheet;
        this.table = table;
    }

    CTTable getCTTable() {
        return table;
    }

    String getName() {
        return table.getName() != null ? table.getName() : table.getDisplayName();
    }

    public SmlSheet getSheet() {
        return sheet;
    }

    private SmlCellRange range() {
        return SmlCellRange.parse(table.getRef());
    }

    private void setRange(int firstRow, int lastRow, int firstColumn, int lastColumn) {
        String ref = SmlCellReference.get(firstRow, firstColumn) + ":" + SmlCellReference.get(lastRow, lastColumn);
        table.setRef(ref);
        if (table.getAutoFilter() != null) {
            table.getAutoFilter().setRef(ref);
        }
    }

    private List<CTTableColumn> columns() {
        return table.getTableColumns().getTableColumn();
    }

    /** Sheet row index of a table row index. */
    public int getRowIndex(int tableRowIdx) {
        return range().getFirstRowIndex() + tableRowIdx;
    }

    /** Sheet column index of a table column index. */
    public int getColumnIndex(int tableColumnIdx) {
        return range().getFirstColumnIndex() + tableColumnIdx;
    }

    public int getColumnCount() {
        return columns().size();
    }

    public String getColumnHeader(int tableColumnIdx) {
        return columns().get(tableColumnIdx).getName();
    }

    public List<String> getColumnHeaders() {
        List<String> headers = new ArrayList<String>();
        for (CTTableColumn column : columns()) {
            headers.add(column.getName());
        }
        return headers;
    }

    /** The name, or the name with " 2", " 3" … when a column has it already. */
    public String getUniqueHeader(String name) {
        List<String> headers = getColumnHeaders();
        String unique = name;
        for (int i = 2; headers.contains(unique); i++) {
            unique = name + " " + i;
        }
        return unique;
    }

    public int getDataRowsCount() {
        SmlCellRange range = range();
        long totals = table.getTotalsRowCount();
        return range.getLastRowIndex() - range.getFirstRowIndex() - (int) totals;
    }

    private IRowData rowData(final int tableRowIdx) {
        return new IRowData() {

            @Override
            public int getRowTableIndex() {
                return tableRowIdx;
            }

            @Override
            public SmlCell getCell(int tableColumnIdx) {
                return sheet.getCell(getRowIndex(tableRowIdx), getColumnIndex(tableColumnIdx));
            }

            @Override
            public SmlCell getOrCreateCell(int tableColumnIdx) {
                return sheet.getOrCreateCell(getRowIndex(tableRowIdx), getColumnIndex(tableColumnIdx));
            }

            @Override
            public Object getCellValue(int tableColumnIdx) {
                SmlCell cell = getCell(tableColumnIdx);
                return cell != null ? cell.getValue() : null;
            }

            @Override
            public String getStringCellValue(int tableColumnIdx) {
                return SmlCell.asString(getCellValue(tableColumnIdx));
            }
        };
    }

    public List<IRowData> getDataRows() {
        List<IRowData> rows = new ArrayList<IRowData>();
        for (int i = 1; i <= getDataRowsCount(); i++) {
            rows.add(rowData(i));
        }
        return rows;
    }

    private boolean isRowEmpty(int tableRowIdx) {
        for (int i = 0; i < getColumnCount(); i++) {
            if (!SmlCell.isEmptyCell(sheet.getCell(getRowIndex(tableRowIdx), getColumnIndex(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Removes the data rows but one, which is emptied (a table keeps one data row). */
    public void clear() {
        while (getDataRowsCount() > 1) {
            removeLastRow();
        }
        for (int i = 0; i < getColumnCount(); i++) {
            SmlCell cell = sheet.getCell(getRowIndex(1), getColumnIndex(i));
            if (cell != null) {
                cell.clear();
            }
        }
    }

    private void fillRow(int tableRowIdx, IRowDataProvider provider) {
        for (int i = 0; i < getColumnCount(); i++) {
            provider.setCell(sheet.getOrCreateCell(getRowIndex(tableRowIdx), getColumnIndex(i)), tableRowIdx, i, getColumnHeader(i));
        }
        provider.finishRow();
    }

    /** A new row at the end filled by the provider; the single empty data row of a new or cleared table is filled first. */
    public void addRow(IRowDataProvider provider) {
        if (getDataRowsCount() == 1 && isRowEmpty(1)) {
            fillRow(1, provider);
            return;
        }
        SmlCellRange range = range();
        int rowIndex = range.getLastRowIndex() + 1;
        sheet.insertRow(rowIndex);
        setRange(range.getFirstRowIndex(), rowIndex, range.getFirstColumnIndex(), range.getLastColumnIndex());
        fillRow(rowIndex - range.getFirstRowIndex(), provider);
    }

    /**
     * A new row before the last templateRowsCount data rows (the template rows), styled as template row templateIndex
     * (0 = first template row), filled by the provider.
     */
    public void addRowUsingTemplate(IRowDataProvider provider, int templateRowsCount, int templateIndex) {
        SmlCellRange range = range();
        int tableRowIdx = getDataRowsCount() - templateRowsCount + 1;
        int rowIndex = getRowIndex(tableRowIdx);
        sheet.insertRow(rowIndex);
        setRange(range.getFirstRowIndex(), range.getLastRowIndex() + 1, range.getFirstColumnIndex(), range.getLastColumnIndex());
        int templateRow = getRowIndex(tableRowIdx + 1 + templateIndex);
        for (int i = 0; i < getColumnCount(); i++) {
            SmlCell template = sheet.getCell(templateRow, getColumnIndex(i));
            if (template != null) {
                sheet.getOrCreateCell(rowIndex, getColumnIndex(i)).setCellStyle(template.getStyle());
            }
        }
        fillRow(tableRowIdx, provider);
    }

    /** Removes the last data row from the sheet; the rows below move up. */
    public void removeLastRow() {
        SmlCellRange range = range();
        sheet.removeRow(range.getLastRowIndex());
        setRange(range.getFirstRowIndex(), range.getLastRowIndex() - 1, range.getFirstColumnIndex(), range.getLastColumnIndex());
    }

    /** One more (empty) data row at the end, styled as the last one, for users to add to. */
    public void extendTableByRow() {
        SmlCellRange range = range();
        int rowIndex = range.getLastRowIndex() + 1;
        sheet.insertRow(rowIndex);
        for (int i = 0; i < getColumnCount(); i++) {
            SmlCell above = sheet.getCell(range.getLastRowIndex(), getColumnIndex(i));
            if (above != null && range.getLastRowIndex() > range.getFirstRowIndex()) {
                sheet.getOrCreateCell(rowIndex, getColumnIndex(i)).setCellStyle(above.getStyle());
            }
        }
        setRange(range.getFirstRowIndex(), rowIndex, range.getFirstColumnIndex(), range.getLastColumnIndex());
    }

    private long nextColumnId() {
        long id = 0;
        for (CTTableColumn column : columns()) {
            id = Math.max(id, column.getId());
        }
        return id + 1;
    }

    /** A new column at tableColumnIdx named header; the columns from there on move right. */
    public void addColumn(int tableColumnIdx, String header) {
        addColumn(tableColumnIdx, header, -1);
    }

    /** As addColumn, the new cells styled as those of column templateColumnIdx (as it was before the insert; -1: none). */
    public void addColumn(int tableColumnIdx, String header, int templateColumnIdx) {
        SmlCellRange range = range();
        int columnIndex = getColumnIndex(tableColumnIdx);
        for (int row = range.getFirstRowIndex(); row <= range.getLastRowIndex(); row++) {
            for (int column = range.getLastColumnIndex(); column >= columnIndex; column--) {
                sheet.moveCell(row, column, column + 1);
            }
        }
        CTTableColumn ctColumn = new CTTableColumn();
        ctColumn.setId(nextColumnId());
        ctColumn.setName(header);
        columns().add(tableColumnIdx, ctColumn);
        table.getTableColumns().setCount((long) columns().size());
        setRange(range.getFirstRowIndex(), range.getLastRowIndex(), range.getFirstColumnIndex(), range.getLastColumnIndex() + 1);
        int templateColumn = templateColumnIdx < 0 ? -1
                : getColumnIndex(templateColumnIdx >= tableColumnIdx ? templateColumnIdx + 1 : templateColumnIdx);
        for (int row = range.getFirstRowIndex(); row <= range.getLastRowIndex(); row++) {
            SmlCell cell = sheet.getOrCreateCell(row, columnIndex);
            SmlCell template = templateColumn >= 0 ? sheet.getCell(row, templateColumn) : null;
            if (template != null) {
                cell.setCellStyle(template.getStyle());
            }
        }
        sheet.getOrCreateCell(range.getFirstRowIndex(), columnIndex).setString(header);
    }

    /** Removes the column; the columns right of it move left. */
    public void removeColumn(int tableColumnIdx) {
        SmlCellRange range = range();
        int columnIndex = getColumnIndex(tableColumnIdx);
        for (int row = range.getFirstRowIndex(); row <= range.getLastRowIndex(); row++) {
            sheet.removeCell(row, columnIndex);
            for (int column = columnIndex + 1; column <= range.getLastColumnIndex(); column++) {
                sheet.moveCell(row, column, column - 1);
            }
        }
        columns().remove(tableColumnIdx);
        table.getTableColumns().setCount((long) columns().size());
        setRange(range.getFirstRowIndex(), range.getLastRowIndex(), range.getFirstColumnIndex(), range.getLastColumnIndex() - 1);
    }

    /** Swaps two columns with their cells and widths. */
    public void swapColumns(int tableColumnIdx1, int tableColumnIdx2) {
        if (tableColumnIdx1 == tableColumnIdx2) {
            return;
        }
        SmlCellRange range = range();
        int c1 = getColumnIndex(tableColumnIdx1);
        int c2 = getColumnIndex(tableColumnIdx2);
        int spare = range.getLastColumnIndex() + 1;
        for (int row = range.getFirstRowIndex(); row <= range.getLastRowIndex(); row++) {
            sheet.moveCell(row, c1, spare);
            sheet.moveCell(row, c2, c1);
            sheet.moveCell(row, spare, c2);
        }
        CTTableColumn first = columns().get(tableColumnIdx1);
        columns().set(tableColumnIdx1, columns().get(tableColumnIdx2));
        columns().set(tableColumnIdx2, first);
        int width1 = sheet.getColumnWidth(c1);
        int width2 = sheet.getColumnWidth(c2);
        if (width2 > 0) {
            sheet.setColumnWidth(c1, width2);
        }
        if (width1 > 0) {
            sheet.setColumnWidth(c2, width1);
        }
    }

    public boolean isColumnHidden(int tableColumnIdx) {
        return sheet.isColumnHidden(getColumnIndex(tableColumnIdx));
    }

    public void setColumnHidden(int tableColumnIdx) {
        sheet.setColumnHidden(getColumnIndex(tableColumnIdx));
    }

    /** Width in pixels, 0 when the column has none of its own. */
    public int getColumnWidth(int tableColumnIdx) {
        return sheet.getColumnWidth(getColumnIndex(tableColumnIdx));
    }

    public void setColumnWidth(int tableColumnIdx, int pixels) {
        sheet.setColumnWidth(getColumnIndex(tableColumnIdx), pixels);
    }

    /** The data cells of the column. */
    public SmlCellRange getColumnRange(int tableColumnIdx) {
        SmlCellRange range = range();
        int column = getColumnIndex(tableColumnIdx);
        return new SmlCellRange(range.getFirstRowIndex() + 1, range.getLastRowIndex(), column, column);
    }

    /** Locked when the sheet is protected; a missing cell counts as locked (Excel's default). */
    public boolean isCellLocked(int tableRowIdx, int tableColumnIdx) {
        SmlCell cell = sheet.getCell(getRowIndex(tableRowIdx), getColumnIndex(tableColumnIdx));
        return cell == null || cell.isLocked();
    }

    public SmlCell.SmlComment getCellComment(int tableRowIdx, int tableColumnIdx) {
        return sheet.getComment(getRowIndex(tableRowIdx), getColumnIndex(tableColumnIdx));
    }
}
