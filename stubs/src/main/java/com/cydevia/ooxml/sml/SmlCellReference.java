// Stand-in for the host OOXML library's spreadsheet cell reference ("B3" = row index 2, column index 1).
package com.cydevia.ooxml.sml;

public class SmlCellReference {

    private final int rowIndex;
    private final int columnIndex;

    private SmlCellReference(int rowIndex, int columnIndex) {
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
    }

    /** Zero-based row and column. */
    public static SmlCellReference get(int rowIndex, int columnIndex) {
        return new SmlCellReference(rowIndex, columnIndex);
    }

    /** An A1-style reference such as "B3" or "$B$3". */
    public static SmlCellReference get(String reference) {
        String ref = reference.trim().replace("$", "").toUpperCase();
        int i = 0;
        int column = 0;
        while (i < ref.length() && Character.isLetter(ref.charAt(i))) {
            column = column * 26 + (ref.charAt(i) - 'A' + 1);
            i++;
        }
        if (i == 0 || i == ref.length()) {
            throw new IllegalArgumentException("Invalid cell reference: " + reference);
        }
        int row = Integer.parseInt(ref.substring(i));
        return new SmlCellReference(row - 1, column - 1);
    }

    /** The letters of a zero-based column index: 0 gives "A", 27 gives "AB". */
    public static String getColumnName(int columnIndex) {
        StringBuilder sb = new StringBuilder();
        int n = columnIndex + 1;
        while (n > 0) {
            int rem = (n - 1) % 26;
            sb.insert(0, (char) ('A' + rem));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SmlCellReference && ((SmlCellReference) obj).rowIndex == rowIndex
                && ((SmlCellReference) obj).columnIndex == columnIndex;
    }

    @Override
    public int hashCode() {
        return rowIndex * 16384 + columnIndex;
    }

    @Override
    public String toString() {
        return getColumnName(columnIndex) + (rowIndex + 1);
    }
}
