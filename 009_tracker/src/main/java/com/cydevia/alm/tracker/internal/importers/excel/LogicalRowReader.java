/*
 * Reads a sheet as logical rows from a start row, giving for each listed column a LogicalCell
 * keyed by column name. The first listed column fixes a row's height from the merged region found
 * there. Each column then covers that many rows and its own span of columns. A column area inside
 * one merged region or one cell takes that cell's text, and any other area is rendered as an HTML
 * table. readNextRow hides rows with no filled cell, and getPreviousRowIndex reports where the
 * last row read started.
 */
package com.cydevia.alm.tracker.internal.importers.excel;

import com.cydevia.alm.tracker.importer.excel.IExcelImportService.IColumnInfo;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlCellRange;
import com.cydevia.ooxml.sml.SmlCellReference;
import com.cydevia.ooxml.sml.SmlSheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogicalRowReader {

    private SmlSheet sheet;
    private List<IColumnInfo> columnsInfo;

    //Index of the next row to read: a row containing cells, or one past the last row of the sheet.
    private int rowIndex;
    //Index of the last row read. -1 if no row has been read yet.
    private int previousRowIndex = -1;

    public LogicalRowReader(SmlSheet sheet, SmlCellReference start, List<IColumnInfo> columnsInfo) {
        this.sheet = sheet;
        this.columnsInfo = columnsInfo;
        this.rowIndex = start.getRowIndex();
    }
    
    //it is assumed that the method can be called in a loop until it returns null. After than it has no sense to call it.
    public Map<String, LogicalCell> readNextRow() {
        // An empty map marks a row whose cells were all blank and is skipped; null means the sheet
        // is exhausted.
        while (true) {
            Map<String, LogicalCell> row = readNextRowInternal();
            if (row == null || !row.isEmpty()) {
                return row;
            }
        }
    }

    private Map<String, LogicalCell> readNextRowInternal() {
        if (rowIndex > sheet.getLastRowIdx()) {
            return null;
        }
        Map<String, LogicalCell> row = new HashMap<>();
        // -1 means the height is still unknown; the first column sets it for all others.
        int rowSpan = -1;
        boolean filledCellFound = false;
        for (IColumnInfo columnInfo : columnsInfo) {
            int columnIndex = columnInfo.getIndex();
            SmlCellRange mergedRegion = sheet.getMergedRegion(rowIndex, columnIndex);
            boolean firstColumn = rowSpan < 0;
            if (firstColumn) {
                if (mergedRegion != null) {
                    // A merged region spanning rows 5 to 7, seen at row 5, gives a height of 3.
                    rowSpan = mergedRegion.getLastRowIndex() - rowIndex + 1;
                } else {
                    rowSpan = 1;
                }
            }
            List<SmlCell> cells = new ArrayList<>();
            List<SmlCellReference> cellRefs = new ArrayList<>(); 
            Text text = null;
            
            // With height 3 from row 5, a column at index 3 with span 2 covers rows 5 to 7 and
            // columns 3 to 4.
            SmlCellRange region = new SmlCellRange(rowIndex, rowIndex + rowSpan - 1, columnIndex, columnIndex + columnInfo.getSpan() - 1);
            SmlCellRange upperLeftRegion = mergedRegion != null ? mergedRegion : new SmlCellRange(rowIndex, rowIndex, columnIndex, columnIndex);
            // When one merged region or the single cell covers the whole area, only its upper left
            // cell is read.
            if (upperLeftRegion.containsRange(region)) {
                //this assumes that merged region is either one cell entirely in scope of column, or it is several cells intersecting zones of different columns,
                //but in the later case the merged region does not intersect with its own (vertically) part from another rows within the scope of the same column 
                SmlCell cell = sheet.getCell(upperLeftRegion.getFirstRowIndex(), upperLeftRegion.getFirstColumnIndex());
                cells.add(cell);
                cellRefs.add(SmlCellReference.get(upperLeftRegion.getFirstRowIndex(), upperLeftRegion.getFirstColumnIndex()));
                if (cell != null) {
                    Object cellValue = cell.getValue();
                    // Only a non-empty value marks the row as filled, yet the text is kept for
                    // empty values too.
                    if (!SmlCell.isEmptyCellValue(cellValue)) {
                        filledCellFound = true;
                    }
                    text = cell.getValueAsText();
                }
            } else {
                text = getRegionAsHtml(region, cells, cellRefs, sheet);
                if (text != null) {
                    filledCellFound = true;
                }
            }
            row.put(columnInfo.getName(), new LogicalCell(cells, cellRefs, text, region));
        }
        // Set before the blank check, so rows skipped as blank also update it.
        previousRowIndex = rowIndex;
        rowIndex += rowSpan;
        // Skips ahead to a row that has cells; a negative result becomes one past the last row, so
        // the next call returns null.
        rowIndex = sheet.getRowIndexWithCell(rowIndex);
        if (rowIndex < 0) {
            rowIndex = sheet.getLastRowIdx() + 1;
        }
        // Cleared instead of returning null so readNextRow can tell a blank row from the end of
        // the sheet.
        if (!filledCellFound) {
            row.clear();
        }
        return row;
    }

    /**
     * Emits one table row per sheet row and appends each cell used, with its reference, to the
     * given lists. Returns null when no cell had content, which callers treat as a blank area.
     */
    protected static Text getRegionAsHtml(SmlCellRange region, List<SmlCell> cells, List<SmlCellReference> cellRefs, SmlSheet sheet) {
        boolean filledCellFound = false;
        StringBuilder builder = new StringBuilder();
        builder.append("<table>");
        for (int row = region.getFirstRowIndex(); row <= region.getLastRowIndex(); row++) {
            builder.append("<tr>");
            for (int column = region.getFirstColumnIndex(); column <= region.getLastColumnIndex(); column++) {
                SmlCellRange mergedRegion = sheet.getMergedRegion(row, column);
                if (mergedRegion == null) {
                    builder.append("<td>");
                    SmlCellReference cellRef = SmlCellReference.get(row, column);
                    SmlCell cell = sheet.getCell(cellRef.getRowIndex(), cellRef.getColumnIndex()); 
                    cells.add(cell);
                    cellRefs.add(cellRef);
                    String cellHtml = getCellHtml(cell);
                    if (!ObjectUtils.emptyString(cellHtml)) {
                        filledCellFound = true;
                        builder.append(cellHtml);
                    }
                    builder.append("</td>");
                } else {
                    // A merged region yields one td at the upper left of its part inside the
                    // region. For a merged region over rows 1 to 3 and a region from row 2 to 3,
                    // that td sits at row 2 with rowspan 2.
                    boolean columnOnLeftBorder = column == Math.max(mergedRegion.getFirstColumnIndex(), region.getFirstColumnIndex());
                    boolean rowOnUpperBorder = row == Math.max(mergedRegion.getFirstRowIndex(), region.getFirstRowIndex());
                    // only the upper left cell of the merged part inside the region produces a table cell
                    if (columnOnLeftBorder && rowOnUpperBorder) {
                        builder.append("<td");
                        int colspan = Math.min(mergedRegion.getLastColumnIndex(), region.getLastColumnIndex()) - column + 1;
                        if (colspan > 1) {
                            builder.append(" colspan=\"").append(colspan).append("\"");
                        }
                        int rowspan = Math.min(mergedRegion.getLastRowIndex(), region.getLastRowIndex()) - row + 1;
                        if (rowspan > 1) {
                            builder.append(" rowspan=\"").append(rowspan).append("\"");
                        }
                        builder.append(">");
                        // Content comes from the upper left cell of the whole merged region, even
                        // when that cell lies outside the region.
                        SmlCellReference cellRef = SmlCellReference.get(mergedRegion.getFirstRowIndex(), mergedRegion.getFirstColumnIndex());
                        SmlCell cell = sheet.getCell(cellRef.getRowIndex(), cellRef.getColumnIndex()); 
                        cells.add(cell);
                        cellRefs.add(cellRef);
                        String cellHtml = getCellHtml(cell);
                        if (!ObjectUtils.emptyString(cellHtml)) {
                            filledCellFound = true;
                            builder.append(cellHtml);
                        }
                        builder.append("</td>");
                    }
                }
            }
            builder.append("</tr>");
        }
        builder.append("</table>");
        return filledCellFound ? Text.html(builder.toString()) : null;
    }

    /**
     * HTML Text keeps its markup, while plain Text and other values are escaped, the latter
     * formatted by ExcelDocument first. A null cell or an empty value gives an empty string.
     */
    private static String getCellHtml(SmlCell cell) {
        StringBuilder builder = new StringBuilder();
        if (cell != null) {
            Object value = cell.getValue();
            boolean html = false;
            String strValue = null;
            if (value instanceof Text) {
                Text text = (Text) value;
                html = text.isHtml();
                strValue = text.getContent();
            } else {
                strValue = ExcelDocument.getCellValueAsString(cell);
            }
            if (!ObjectUtils.emptyString(strValue)) {
                if (html) {
                    builder.append(strValue);
                } else {
                    builder.append(EscapeChars.forHTMLTag(strValue));
                }
            }
        }
        return builder.toString();
    }

    public int getPreviousRowIndex() {
        return previousRowIndex;
    }

}
