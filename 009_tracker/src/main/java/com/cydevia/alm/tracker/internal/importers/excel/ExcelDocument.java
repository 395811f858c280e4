/*
 * Reads an uploaded spreadsheet and describes one table in it for an import: which columns it has,
 * what they are called and which values appear in them. getTableInfo picks the sheet and the start
 * cell. readBasicColumnInfo then fills the column list held by a TableInfo from the header row and
 * trims columns past the last filled one. readColumnValues walks the rows below in blocks to
 * gather each column's values. Cell text goes through getCellValueAsString, and the splitValues
 * flag, set before getTableInfo, decides whether cells are also cut into several values at the
 * delimiter characters.
 */
package com.cydevia.alm.tracker.internal.importers.excel;

import com.cydevia.alm.tracker.importer.excel.IExcelImportService.IColumnInfo;
import com.cydevia.alm.tracker.importer.excel.IExcelImportService.IExcelDocument;
import com.cydevia.alm.tracker.importer.excel.IExcelImportService.ITableInfo;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlCellRange;
import com.cydevia.ooxml.sml.SmlCellReference;
import com.cydevia.ooxml.sml.SmlDocument;
import com.cydevia.ooxml.sml.SmlSheet;
import com.cydevia.platform.i18n.Localization;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ExcelDocument implements IExcelDocument {

    /**
     * Each character of the property value is a separate delimiter, because the value is placed
     * inside a regular-expression character class; with the default, both a comma and a semicolon
     * split values.
     */
    public static final String VALUE_DELIMITERS = System.getProperty("com.cydevia.excelImportValueDelimiters", ",;");

    private SmlDocument smlDocument;
    private List<String> sheetNames;
    /**
     * Upper bound on distinct whole-cell values kept per column; one value more makes
     * readColumnValues drop that column's values.
     */
    private int maxValuesCount;
    /**
     * False unless setSplitValues is called; read by readColumnValues on each getTableInfo call.
     */
    private boolean splitValues;

    public ExcelDocument(InputStream input, int maxValuesCount) {
        this.smlDocument = SmlDocument.fromInputStream(input);
        this.maxValuesCount = maxValuesCount;
    }

    public SmlDocument getSmlDocument() {
        return smlDocument;
    }

    public void setSplitValues(boolean splitValues) {
        this.splitValues = splitValues;
    }

    @Override
    public List<String> getSheetNames() {
        // Names are read once and cached in sheet order; later calls return the same mutable list.
        if (sheetNames == null) {
            sheetNames = new ArrayList<String>();
            for (int i = 0; i < (smlDocument.getSheetCount()); i++) {
                SmlSheet sheet = smlDocument.getSheet(i);
                sheetNames.add(sheet.getName());
            }
        }

        return sheetNames;
    }

    @Override
    public ITableInfo getTableInfo(String sheetName, String startCell, boolean tableWithHeader) {
        SmlSheet sheet = getSheet(sheetName);

        SmlCellReference startRef;
        if (startCell != null) {
            try {
                startRef = SmlCellReference.get(startCell);
            } catch (Exception e) {
                throw new UserFriendlyRuntimeException(Localization.getString("core.import.excel.errorInvalidStartCellReference") + Localization.getString("definition.colon") + " " + startCell); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // With a header, the names sit one row above the start cell, so a start in the first
            // row would leave no row for them.
            if (startRef.getRowIndex() == 0 && tableWithHeader) {
                throw new UserFriendlyRuntimeException(Localization.getString("core.import.excel.errorInvalidStartCellWithHeader") + Localization.getString("definition.colon") + " " + startCell); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            // The default start is A2 when a header occupies row 1, otherwise A1.
            startRef = SmlCellReference.get(tableWithHeader ? 1 : 0, 0);
        }

        TableInfo tableInfo = new TableInfo();
        // Both steps work on the same list held by tableInfo, and values are read only for the
        // columns that survive the trimming in readBasicColumnInfo.
        readBasicColumnInfo(sheet, startRef, tableWithHeader, tableInfo);
        readColumnValues(sheet, startRef, maxValuesCount, tableInfo);

        return tableInfo;
    }

    private List<IColumnInfo> readBasicColumnInfo(SmlSheet sheet, SmlCellReference startRef, boolean tableWithHeader, TableInfo tableInfo) {
        List<IColumnInfo> result = tableInfo.getColumnsInfo();
        // In header mode this is the header row above the start; without a header, the start row
        // itself is scanned to find the columns.
        int rowIndex = startRef.getRowIndex() - (tableWithHeader ? 1 : 0);

        int lastFilledColumnIndex = 0;

        if (rowIndex <= sheet.getLastRowIdx()) { // if there are marked column name rows
            // The loop advances by span, not by one, so a merged header counts as one column;
            // without a header an empty cell does not stop the scan, and the column is named by
            // its letter instead.
            for (int columnIndex = startRef.getColumnIndex(); columnIndex <= sheet.getLastColumnIdx(rowIndex);) {
                SmlCellRange mergedRange = sheet.getMergedRegion(rowIndex, columnIndex);
                String value;
                int span;
                if (mergedRange == null) {
                    SmlCell cell = sheet.getCell(rowIndex, columnIndex);

                    value = cell != null ? cell.getString() : null;
                    span = 1;
                } else {
                    SmlCell cell = sheet.getCell(mergedRange.getFirstRowIndex(), mergedRange.getFirstColumnIndex());

                    value = cell != null ? cell.getString() : null;
                    // The span is counted from the current column to the merge's right edge, so a
                    // merge covering C..E found at C gives span 3.
                    span = mergedRange.getLastColumnIndex() - columnIndex + 1;
                }

                value = StringUtils.getEmptyIfNullTrimmed(value);

                boolean emptyValue = ObjectUtils.emptyString(value);
                if (!emptyValue) {
                    lastFilledColumnIndex = Math.max(lastFilledColumnIndex, columnIndex);
                }
                // An empty header name ends the table in header mode, so columns right of the
                // first blank header are ignored.
                if (emptyValue && tableWithHeader) {
                    break;
                }

                String name = tableWithHeader ? value : SmlCellReference.getColumnName(columnIndex);
                result.add(new ColumnInfo(columnIndex, span, name));

                columnIndex += span;
            }
        }

        // Rows below the scanned one are checked from their last cell leftwards; the first
        // non-empty cell found marks how far data reaches in that row.
        rowIndex++;
        for (; rowIndex <= sheet.getLastRowIdx(); rowIndex++) {
            /*
             * we are finding the last column index with value and deleting all the others
             * because there are all kinds of styles applied even to columns without values
             * and it is impossible to differentiate empty columns from used columns in this
             * lib.
             */
            for (int columnIndex = sheet.getLastColumnIdx(rowIndex); columnIndex >= 0; columnIndex--) {
                SmlCell cell = sheet.getCell(rowIndex, columnIndex);
                if (cell != null && !SmlCell.isEmptyCellValue(cell.getValue())) {
                    lastFilledColumnIndex = Math.max(lastFilledColumnIndex, columnIndex);
                    break;
                }
            }
        }

        // Column indexes grow along the list, so everything from the first column past
        // lastFilledColumnIndex onwards is cut. Example: without a header, if styling stretches
        // row cells to column J but values only reach C (index 2), columns D..J are removed. A
        // column at index 0 is never cut, as the mark starts at 0.
        int firstColumnToRemove = result.size();
        for (int i = 0; i < result.size(); i++) {
            IColumnInfo columnInfo = result.get(i);
            if (columnInfo.getIndex() > lastFilledColumnIndex) {
                firstColumnToRemove = i;
                break;
            }
        }
        result.subList(firstColumnToRemove, result.size()).clear();
        // The caller ignores this return value; the list is changed in place.
        return result;
    }

    private void readColumnValues(SmlSheet sheet, SmlCellReference startRef, int maxValuesCount, TableInfo tableInfo) {
        List<IColumnInfo> columnsInfo = tableInfo.getColumnsInfo();
        if (columnsInfo.isEmpty()) {
            return;
        }
        // Rows are handled in blocks whose height is set by the first column: a vertical merge
        // there over rows 5..7 makes one three-row block, and the next block starts at row 8 or
        // the next row found after it.
        int rowIndex = startRef.getRowIndex();
        while (rowIndex <= sheet.getLastRowIdx()) {
            int rowSpan = -1;
            for (IColumnInfo ci : columnsInfo) {
                ColumnInfo columnInfo = (ColumnInfo) ci;
                int columnIndex = columnInfo.getIndex();
                SmlCellRange mergedRegion = sheet.getMergedRegion(rowIndex, columnIndex);
                boolean firstColumn = rowSpan < 0;
                if (firstColumn) {
                    if (mergedRegion != null) {
                        rowSpan = mergedRegion.getLastRowIndex() - rowIndex + 1;
                    } else {
                        rowSpan = 1;
                    }
                }

                // spanning range of this particular column
                SmlCellRange region = new SmlCellRange(rowIndex, rowIndex + rowSpan - 1, columnIndex, columnIndex + columnInfo.getSpan() - 1);

                // the upper left range corner can be merged, or not
                SmlCellRange upperLeftRegion = mergedRegion != null ? mergedRegion : new SmlCellRange(rowIndex, rowIndex, columnIndex, columnIndex);

                // A whole-cell value is taken only when one merged range, or a single cell, covers
                // the column's full block; otherwise the cells do not hold one value per block,
                // and the column's whole-cell values are dropped for good.
                if (upperLeftRegion.containsRange(region) && !columnInfo.isSetNoValues()) {
                    // the value is retrieved from the top left cell of the merged range
                    SmlCell cell = sheet.getCell(upperLeftRegion.getFirstRowIndex(), upperLeftRegion.getFirstColumnIndex());
                    String value = getCellValueAsString(cell);

                    if (!ObjectUtils.emptyString(value)) {
                        columnInfo.addValue(value);
                        // With a limit of 20, the 21st distinct value clears the list, so
                        // getValues then returns null as if nothing had been found.
                        if (columnInfo.getValues().size() > maxValuesCount) {
                            columnInfo.setNoValues();
                        }
                    }
                } else {
                    columnInfo.setNoValues();
                }

                // Every cell of the block adds to the separate split-value list, which has no size
                // limit and keeps collecting even after the whole-cell values were dropped.
                for (int rowI = region.getFirstRowIndex(); rowI <= region.getLastRowIndex(); rowI++) {
                    for (int columnI = region.getFirstColumnIndex(); columnI <= region.getLastColumnIndex(); columnI++) {
                        SmlCell cell = sheet.getCell(rowI, columnI);

                        if (splitValues) {
                            List<String> values = getCellValues(cell);

                            for (String value : values) {
                                if (!ObjectUtils.emptyString(value)) {
                                    columnInfo.addSplittedValue(value);
                                }
                            }
                        } else {
                            String value = getCellValueAsString(cell);

                            if (!ObjectUtils.emptyString(value)) {
                                columnInfo.addSplittedValue(value);
                            }
                        }
                    }
                }
            }

            // A negative result from getRowIndexWithCell pushes rowIndex past the last row and
            // ends the loop.
            rowIndex = rowIndex + rowSpan;
            rowIndex = sheet.getRowIndexWithCell(rowIndex);
            if (rowIndex < 0) {
                rowIndex = sheet.getLastRowIdx() + 1;
            }
        }
    }

    /**
     * Holds one column's position, width and name, plus two deduplicated value lists: values for
     * whole cells, which can be switched off, and splittedValues for the pieces of every cell.
     */
    private static class ColumnInfo implements IColumnInfo {

        private int index;
        private int span;
        private String name;
        private List<String> values;
        private List<String> splittedValues;

        public ColumnInfo(int index, int span, String name) {
            super();
            this.index = index;
            this.span = span;
            this.name = name;
            values = new ArrayList<String>();
            splittedValues = new ArrayList<String>();
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public int getSpan() {
            return span;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<String> getValues() {
            // Returns null both when no value was collected and after setNoValues, so callers
            // cannot tell those two cases apart.
            return values != null && !values.isEmpty() ? Collections.unmodifiableList(values) : null;
        }

        @Override
        public List<String> getSplittedValues() {
            return splittedValues != null && !splittedValues.isEmpty() ? Collections.unmodifiableList(splittedValues) : null;
        }

        public void addValue(String value) {
            // This must not be called after setNoValues, because values is then null;
            // readColumnValues checks isSetNoValues first.
            if (!values.contains(value)) {
                values.add(value);
            }
        }

        public void addSplittedValue(String value) {
            if (!splittedValues.contains(value)) {
                splittedValues.add(value);
            }
        }

        /**
         * This is a one-way switch: nothing sets values back to a list.
         */
        public void setNoValues() {
            values = null;
        }

        public boolean isSetNoValues() {
            if (values == null) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "ColumnInfo [name=" + name + ", index=" + index + ", span=" + span + ", values=" + values + ", splittedValues=" + splittedValues + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        }

    }

    private static class TableInfo implements ITableInfo {

        /**
         * Returned by getColumnsInfo as the live list, which readBasicColumnInfo fills and trims
         * in place.
         */
        private List<IColumnInfo> columnsInfo;

        public TableInfo() {
            columnsInfo = new ArrayList<IColumnInfo>();
        }

        @Override
        public List<IColumnInfo> getColumnsInfo() {
            return columnsInfo;
        }
    }

    /**
     * Format used for cell values that are Date objects and that SmlCell.asString leaves as null.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$

    /**
     * Strings are used as they are, and Text is converted to plain text first; any other object,
     * including null, counts as empty content. Without splitting, the list holds exactly that
     * content, even if it is empty. With splitting, tabs and each delimiter character cut the
     * text, pieces are trimmed and blank ones dropped: "a; b,,c" gives [a, b, c].
     */
    public static List<String> getValuesFromText(Object value, boolean splitValues) {
        List<String> result = new ArrayList<String>();

        String content = ""; //$NON-NLS-1$
        if (value instanceof String) {
            content = (String) value;
        }

        if (value instanceof Text) {
            Text text = (Text) value;
            Text convertToPlainText = text.convertToPlainText();
            content = convertToPlainText.getContent();
        }

        if (!splitValues) {
            result.add(content);
            return result;
        }

        String[] split = content.split("[\t" + VALUE_DELIMITERS + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        for (String stringValue : split) {
            if (stringValue != null && !stringValue.trim().isEmpty()) {
                result.add(stringValue.trim());
            }
        }

        return result;
    }

    /**
     * A null cell or a null value gives null; otherwise SmlCell.asString is tried, then Date
     * formatting, then the cell's own string.
     */
    static String getCellValueAsString(SmlCell cell) {
        if (cell == null) {
            return null;
        }

        Object value = cell.getValue();

        String result = null;
        if (value != null) {
            result = SmlCell.asString(value);
            if (result == null) {
                if (value instanceof Date) {
                    result = DATE_FORMAT.format((Date) value);
                } else {
                    result = cell.getString();
                }
            }
        }

        return result;
    }

    /**
     * Unlike in getValuesFromText, tabs do not split here. A piece is tested for emptiness before
     * trimming, so "a, ,b" yields a, an empty string and b; readColumnValues skips the empty one.
     */
    static List<String> getCellValues(SmlCell cell) {
        String cellValue = getCellValueAsString(cell);

        if (cellValue == null) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<String>();
        String[] values = cellValue.split('[' + VALUE_DELIMITERS + ']');
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                result.add(value.trim());
            }
        }

        return result;
    }

    /**
     * A null or empty name selects the first sheet; an unknown name throws a localized error that
     * names the sheet.
     */
    public SmlSheet getSheet(String sheetName) {
        SmlSheet sheet;
        if (!ObjectUtils.emptyString(sheetName)) {
            sheet = smlDocument.getSheet(sheetName);
            if (sheet == null) {
                throw new UserFriendlyRuntimeException(Localization.getString("core.import.excel.errorSheetDoesNotExist") + Localization.getString("definition.colon") + " " + sheetName); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            sheet = smlDocument.getSheet(0);
        }

        return sheet;
    }
}
