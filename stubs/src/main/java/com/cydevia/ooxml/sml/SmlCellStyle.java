// Stand-in for the host OOXML library's spreadsheet cell style: one cell format (xf) of the workbook's styles.
package com.cydevia.ooxml.sml;

public class SmlCellStyle {

    private final long index;

    SmlCellStyle(long index) {
        this.index = index;
    }

    /** Position in the workbook's cell formats, the number a cell's "s" attribute holds. */
    long getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SmlCellStyle && ((SmlCellStyle) obj).index == index;
    }

    @Override
    public int hashCode() {
        return (int) index;
    }
}
