// Stand-in for the host OOXML library's spreadsheet cell: typed value (String, Double, Boolean, Date) and text.
package com.cydevia.ooxml.sml;

import com.cydevia.core.util.types.Text;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.xlsx4j.sml.CTRElt;
import org.xlsx4j.sml.CTRst;
import org.xlsx4j.sml.CTXf;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.STCellType;

public class SmlCell {

    /** A note on a cell: author (may be null) and plain text. */
    public static class SmlComment {

        private final String author;
        private final String text;

        SmlComment(String author, String text) {
            this.author = author;
            this.text = text;
        }

        public String getAuthor() {
            return author;
        }

        public Text getText() {
            return new Text("text/plain", text != null ? text : "");
        }
    }

    private final SmlDocument document;
    private final Cell cell;
    private final int row;
    private final int column;

    SmlCell(SmlDocument document, Cell cell, int row, int column) {
        this.document = document;
        this.cell = cell;
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    static String textOf(CTRst rst) {
        if (rst == null) {
            return null;
        }
        if (rst.getT() != null) {
            return rst.getT().getValue();
        }
        StringBuilder sb = new StringBuilder();
        for (CTRElt run : rst.getR()) {
            if (run.getT() != null) {
                sb.append(run.getT().getValue());
            }
        }
        return sb.toString();
    }

    /** String, Double, Boolean or Date (a number in a date format); null for an empty cell. */
    public Object getValue() {
        STCellType type = cell.getT();
        if (type == STCellType.INLINE_STR) {
            return textOf(cell.getIs());
        }
        String v = cell.getV();
        if (v == null) {
            return null;
        }
        if (type == STCellType.S) {
            return document.getSharedString(Integer.parseInt(v.trim()));
        }
        if (type == STCellType.STR || type == STCellType.E) {
            return v;
        }
        if (type == STCellType.B) {
            return "1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim());
        }
        double number = Double.parseDouble(v);
        if (isDateFormatted()) {
            return toDate(number);
        }
        return number;
    }

    private boolean isDateFormatted() {
        CTXf xf = document.getCellFormat(cell.getS());
        if (xf == null || xf.getNumFmtId() == null) {
            return false;
        }
        long id = xf.getNumFmtId();
        if ((id >= 14 && id <= 22) || (id >= 45 && id <= 47)) {
            return true;
        }
        String code = document.getNumberFormatCode(id);
        if (code == null) {
            return false;
        }
        String bare = code.replaceAll("\"[^\"]*\"", "").replaceAll("\\[[^\\]]*\\]", "").toLowerCase();
        return bare.contains("y") || bare.contains("d") || bare.contains("h");
    }

    private static Date toDate(double serial) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(1899, Calendar.DECEMBER, 30);
        int days = (int) Math.floor(serial);
        calendar.add(Calendar.DATE, days);
        calendar.add(Calendar.MILLISECOND, (int) Math.round((serial - days) * 86400000d));
        return calendar.getTime();
    }

    /** The value's text; a number without fraction has no ".0". */
    public String getString() {
        Object value = getValue();
        if (value instanceof Date) {
            return value.toString();
        }
        return asString(value);
    }

    /** The cell's content as plain text; null for an empty cell. */
    public Text getValueAsText() {
        String s = getString();
        return s != null ? new Text("text/plain", s) : null;
    }

    /** The indent level set in the cell's alignment, 0 when none. */
    public long getIndent() {
        CTXf xf = document.getCellFormat(cell.getS());
        if (xf == null || xf.getAlignment() == null || xf.getAlignment().getIndent() == null) {
            return 0;
        }
        return xf.getAlignment().getIndent();
    }

    /** Text of a String, Number or Boolean value; null for null and for other types (e.g. Date). */
    public static String asString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return BigDecimal.valueOf(d).toBigInteger().toString();
            }
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return null;
    }

    /** Null, blank text, or a Text whose plain content is blank. */
    public static boolean isEmptyCellValue(Object value) {
        if (value instanceof Text) {
            String content = ((Text) value).convertToPlainText().getContent();
            return content == null || content.trim().isEmpty();
        }
        return value == null || (value instanceof String && ((String) value).trim().isEmpty());
    }

    public static boolean isEmptyCell(SmlCell cell) {
        return cell == null || isEmptyCellValue(cell.getValue());
    }

    /** What an HTML text becomes after it went into a cell and back: cells keep plain text, which is read back as HTML. */
    public static Text roundTrip(Text text) {
        return new Text("text/html", com.cydevia.core.util.xml.HTMLHelper.convertPlainToHTML(text.convertToPlainText().getContent()));
    }

    /** Most characters a cell holds. */
    private static final int MAX_CELL_LENGTH = 32767;

    Cell getXmlCell() {
        return cell;
    }

    /** The sheet that holds the cell. */
    private SmlSheet getSheet() {
        Object row = cell.getParent();
        Object sheetData = row instanceof org.xlsx4j.sml.Row ? ((org.xlsx4j.sml.Row) row).getParent() : null;
        Object worksheet = sheetData instanceof org.xlsx4j.sml.SheetData ? ((org.xlsx4j.sml.SheetData) sheetData).getParent() : null;
        for (int i = 0; i < document.getSheetCount(); i++) {
            if (document.getSheet(i).getWorksheet() == worksheet) {
                return document.getSheet(i);
            }
        }
        throw new IllegalStateException("The cell " + SmlCellReference.get(row(), column) + " is in no sheet");
    }

    private int row() {
        return row;
    }

    /** Empties the cell; its style stays. */
    public void clear() {
        cell.setT(null);
        cell.setV(null);
        cell.setIs(null);
        cell.setF(null);
    }

    /** A text value (inline string); null empties the cell. */
    public void setString(String value) {
        clear();
        if (value == null) {
            return;
        }
        org.xlsx4j.sml.CTXstringWhitespace t = new org.xlsx4j.sml.CTXstringWhitespace();
        t.setValue(value);
        t.setSpace("preserve");
        CTRst rst = new CTRst();
        rst.setT(t);
        cell.setT(STCellType.INLINE_STR);
        cell.setIs(rst);
    }

    /**
     * A text value that may be longer than a cell holds: then it is cut (with a warning in the log) when trim is set,
     * else it fails naming the object and field.
     */
    public void setString(String value, boolean trim, String objectLabel, String field, com.cydevia.platform.jobs.ILogger log) {
        if (value != null && value.length() > MAX_CELL_LENGTH) {
            if (!trim) {
                throw new IllegalArgumentException("The value of field " + field + " of " + objectLabel + " is longer than the "
                        + MAX_CELL_LENGTH + " characters an Excel cell holds");
            }
            if (log != null) {
                log.warn("The value of field " + field + " of " + objectLabel + " was cut to " + MAX_CELL_LENGTH + " characters");
            }
            value = value.substring(0, MAX_CELL_LENGTH);
        }
        setString(value);
    }

    /** The text's plain content; null empties the cell. */
    public void setText(Text text) {
        setString(text != null ? text.convertToPlainText().getContent() : null);
    }

    public void setText(Text text, boolean trim, String objectLabel, String field, com.cydevia.platform.jobs.ILogger log) {
        setString(text != null ? text.convertToPlainText().getContent() : null, trim, objectLabel, field, log);
    }

    /** Null empties the cell. */
    public void setInteger(Integer value) {
        setNumber(value != null ? value.toString() : null);
    }

    /** Null empties the cell. */
    public void setDouble(Double value) {
        setNumber(value != null ? BigDecimal.valueOf(value).toPlainString() : null);
    }

    private void setNumber(String v) {
        clear();
        if (v != null) {
            cell.setT(STCellType.N);
            cell.setV(v);
        }
    }

    /** The date as a serial day number (days since 1899-12-30, time as fraction); null empties the cell. */
    public void setDate(Date date) {
        if (date == null) {
            clear();
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Calendar epoch = Calendar.getInstance();
        epoch.clear();
        epoch.set(1899, Calendar.DECEMBER, 30);
        long offset = calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)
                - (epoch.getTimeInMillis() + epoch.get(Calendar.ZONE_OFFSET) + epoch.get(Calendar.DST_OFFSET));
        setNumber(BigDecimal.valueOf(offset / 86400000d).toPlainString());
    }

    /** Whether the cell's format locks it when the sheet is protected (Excel's default: locked). */
    public boolean isLocked() {
        CTXf xf = document.getCellFormat(cell.getS());
        if (xf == null || xf.getProtection() == null || xf.getProtection().isLocked() == null) {
            return true;
        }
        return xf.getProtection().isLocked();
    }

    public void setLocked(boolean locked) {
        cell.setS(document.lockedFormat(cell.getS(), locked));
    }

    public void setHorizontalAlignLeft() {
        cell.setS(document.leftAlignedFormat(cell.getS()));
    }

    /** Makes the cell a link to the URL. */
    public void setHyperlink(String url) {
        getSheet().addHyperlink(row, column, url);
    }

    public SmlCellStyle getStyle() {
        return new SmlCellStyle(cell.getS());
    }

    public void setCellStyle(SmlCellStyle style) {
        cell.setS(style.getIndex());
    }

    /** Replaces the variables in a text cell. */
    public void expandVariables(com.cydevia.core.util.variables.VariableExpander expander) {
        Object value = getValue();
        if (value instanceof String) {
            String expanded = expander.expandVariables((String) value);
            if (expander.expanded()) {
                setString(expanded);
            }
        }
    }

    /** Drops the cached result of a formula cell. */
    void removeCachedFormulaValue() {
        if (cell.getF() != null) {
            cell.setV(null);
        }
    }
}
