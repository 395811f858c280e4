// Stand-in for the host OOXML library's rectangular cell range (zero-based, bounds included).
package com.cydevia.ooxml.sml;

public class SmlCellRange {

    private final int firstRowIndex;
    private final int lastRowIndex;
    private final int firstColumnIndex;
    private final int lastColumnIndex;

    public SmlCellRange(int firstRowIndex, int lastRowIndex, int firstColumnIndex, int lastColumnIndex) {
        this.firstRowIndex = firstRowIndex;
        this.lastRowIndex = lastRowIndex;
        this.firstColumnIndex = firstColumnIndex;
        this.lastColumnIndex = lastColumnIndex;
    }

    /** A range such as "A1:B2" (or a single cell "A1"). */
    static SmlCellRange parse(String ref) {
        String[] ends = ref.split(":");
        SmlCellReference first = SmlCellReference.get(ends[0]);
        SmlCellReference last = ends.length > 1 ? SmlCellReference.get(ends[1]) : first;
        return new SmlCellRange(first.getRowIndex(), last.getRowIndex(), first.getColumnIndex(), last.getColumnIndex());
    }

    public int getFirstRowIndex() {
        return firstRowIndex;
    }

    public int getLastRowIndex() {
        return lastRowIndex;
    }

    public int getFirstColumnIndex() {
        return firstColumnIndex;
    }

    public int getLastColumnIndex() {
        return lastColumnIndex;
    }

    public boolean contains(int rowIndex, int columnIndex) {
        return rowIndex >= firstRowIndex && rowIndex <= lastRowIndex && columnIndex >= firstColumnIndex && columnIndex <= lastColumnIndex;
    }

    public boolean containsRange(SmlCellRange other) {
        return contains(other.firstRowIndex, other.firstColumnIndex) && contains(other.lastRowIndex, other.lastColumnIndex);
    }

    @Override
    public String toString() {
        return SmlCellReference.get(firstRowIndex, firstColumnIndex) + ":" + SmlCellReference.get(lastRowIndex, lastColumnIndex);
    }
}
