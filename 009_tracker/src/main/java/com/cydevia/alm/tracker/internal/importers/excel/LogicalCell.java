/*
 * Holds one logical spreadsheet cell: the physical cells it was built from, their references, the
 * combined text and the rectangular region it covers. Readers fill the cell and reference lists in
 * step.
 */
package com.cydevia.alm.tracker.internal.importers.excel;

import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlCellRange;
import com.cydevia.ooxml.sml.SmlCellReference;

import java.util.List;

public class LogicalCell {
    private List<SmlCell> cells;
    private List<SmlCellReference> cellRefs;
    private Text text;
    private SmlCellRange region;
    
    public LogicalCell(List<SmlCell> cells, List<SmlCellReference> cellRefs, Text text, SmlCellRange region) {
        super();
        this.cells = cells;
        this.cellRefs = cellRefs;
        this.text = text;
        this.region = region;
    }
    
    /**
     * Returns a cell only when the logical cell maps to exactly one physical cell, and null for
     * multi-cell areas.
     */
    public SmlCell getRepresentantCell() {
        return cells.size() == 1 ? cells.get(0) : null;
    }
    
    public List<SmlCell> getCells() {
        return cells;
    }

    public List<SmlCellReference> getCellReferences() {
        return cellRefs;
    }

    public Text getText() {
        return text;
    }
    
    public SmlCellRange getRegion() {
        return region;
    }

    
}
