/*
 * Reads a rectangular table from a sheet one logical row at a time. Each column is given by a
 * label and a cell range, and the first column's range fixes the first and last row. The height of
 * each logical row comes from the merged region at the first column, capped at the table's last
 * row. Each row map keeps the columns' insertion order. Unlike LogicalRowReader, blank rows are
 * returned as they are and no rows are skipped.
 */
package com.cydevia.alm.tracker.internal.importers.excel;

import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlCellRange;
import com.cydevia.ooxml.sml.SmlCellReference;
import com.cydevia.ooxml.sml.SmlSheet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableReader {
    private SmlSheet sheet;
    private LinkedHashMap<String, SmlCellRange> columns;
    private int rowIndex;
    private int lastRowIndex;
    
    public TableReader(SmlSheet sheet, LinkedHashMap<String, SmlCellRange> columns) {
        super();
        this.sheet = sheet;
        this.columns = columns;
        // Needs at least one column, since an empty map makes iterator().next() throw
        // NoSuchElementException. The row bounds of the other columns are ignored.
        SmlCellRange firstColumnRegion = columns.entrySet().iterator().next().getValue();
        rowIndex = firstColumnRegion.getFirstRowIndex();
        lastRowIndex = firstColumnRegion.getLastRowIndex();
    }

    public LinkedHashMap<String, LogicalCell> nextRow() {
        if (rowIndex > lastRowIndex) {
            return null;
        }
        LinkedHashMap<String, LogicalCell> row = new LinkedHashMap<>();
        int rowSpan = -1;
        for (Map.Entry<String, SmlCellRange> column : columns.entrySet()) {
            String columnLabel = column.getKey();
            SmlCellRange columnRange = column.getValue();
            int columnIndex = columnRange.getFirstColumnIndex();
            SmlCellRange mergedRegion = sheet.getMergedRegion(rowIndex, columnIndex);
            boolean firstColumn = rowSpan < 0;
            if (firstColumn) {
                if (mergedRegion != null) {
                    // Capped at the table end: a merged region from row 9 to 12 with last row 10
                    // gives a height of 2.
                    rowSpan = Math.min(lastRowIndex, mergedRegion.getLastRowIndex()) - rowIndex + 1;
                } else {
                    rowSpan = 1;
                }
            }
            List<SmlCell> cells = new ArrayList<>();
            List<SmlCellReference> cellRefs = new ArrayList<>(); 
            Text text = null;
            
            // A range over columns 4 to 6 gives a span of 3.
            int columnSpan = columnRange.getLastColumnIndex() - columnRange.getFirstColumnIndex() + 1;
            SmlCellRange region = new SmlCellRange(rowIndex, rowIndex + rowSpan - 1, columnIndex, columnIndex + columnSpan - 1);
            SmlCellRange upperLeftRegion = mergedRegion != null ? mergedRegion : new SmlCellRange(rowIndex, rowIndex, columnIndex, columnIndex);
            if (upperLeftRegion.containsRange(region)) {
                //this assumes that merged region is either one cell entirely in scope of column, or it is several cells intersecting zones of different columns,
                //but in the later case the merged region does not intersect with its own (vertically) part from another rows within the scope of the same column 
                SmlCell cell = sheet.getCell(upperLeftRegion.getFirstRowIndex(), upperLeftRegion.getFirstColumnIndex());
                cells.add(cell);
                cellRefs.add(SmlCellReference.get(upperLeftRegion.getFirstRowIndex(), upperLeftRegion.getFirstColumnIndex()));
                if (cell != null) {
                    text = cell.getValueAsText();
                }
            } else {
                // Shares the HTML rendering with LogicalRowReader, which also fills the cell and
                // reference lists.
                text = LogicalRowReader.getRegionAsHtml(region, cells, cellRefs, sheet);
            }
            row.put(columnLabel, new LogicalCell(cells, cellRefs, text, region));
        }
        // There is no jump to the next row with cells here; the next call starts right below this
        // logical row.
        rowIndex += rowSpan;
        return row;
    }

}
