// Stand-in for the host OOXML library's worksheet: cells by zero-based row and column, merged regions.
package com.cydevia.ooxml.sml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.SpreadsheetML.CommentsPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.relationships.Relationship;
import org.xlsx4j.sml.CTComment;
import org.xlsx4j.sml.CTComments;
import org.xlsx4j.sml.CTMergeCell;
import org.docx4j.openpackaging.parts.SpreadsheetML.TablePart;
import org.xlsx4j.sml.CTDataValidation;
import org.xlsx4j.sml.CTDataValidations;
import org.xlsx4j.sml.CTHeaderFooter;
import org.xlsx4j.sml.CTHyperlink;
import org.xlsx4j.sml.CTHyperlinks;
import org.xlsx4j.sml.CTSheetProtection;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.Col;
import org.xlsx4j.sml.Cols;
import org.xlsx4j.sml.STDataValidationType;
import org.xlsx4j.sml.STSheetState;
import org.xlsx4j.sml.Row;
import org.xlsx4j.sml.Worksheet;

public class SmlSheet {

    private final SmlDocument document;
    private final String name;
    private final WorksheetPart part;
    private final Worksheet worksheet;
    private ImageTable imageTable;

    SmlSheet(SmlDocument document, String name, WorksheetPart part) throws Exception {
        this.document = document;
        this.name = name;
        this.part = part;
        this.worksheet = part.getContents();
    }

    /** The parts this sheet refers to with a relationship whose type ends with the suffix. */
    List<Part> getRelatedParts(String typeSuffix) {
        List<Part> parts = new java.util.ArrayList<Part>();
        if (part.getRelationshipsPart() != null) {
            for (Relationship rel : part.getRelationshipsPart().getRelationships().getRelationship()) {
                if (rel.getType() != null && rel.getType().endsWith(typeSuffix)) {
                    Part related = part.getRelationshipsPart().getPart(rel);
                    if (related != null) {
                        parts.add(related);
                    }
                }
            }
        }
        return parts;
    }

    /** The images drawn on the sheet, by the cells they are anchored to. */
    public ImageTable getImageTable() {
        if (imageTable == null) {
            imageTable = new ImageTable(getRelatedParts("/drawing"));
        }
        return imageTable;
    }

    /** The note (comment) on a cell, null when it has none. */
    public SmlCell.SmlComment getComment(int rowIndex, int columnIndex) {
        String ref = SmlCellReference.get(rowIndex, columnIndex).toString();
        for (Part related : getRelatedParts("/comments")) {
            if (!(related instanceof CommentsPart)) {
                continue;
            }
            CTComments comments;
            try {
                comments = ((CommentsPart) related).getContents();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the comments of sheet " + name, e);
            }
            if (comments == null || comments.getCommentList() == null) {
                continue;
            }
            for (CTComment comment : comments.getCommentList().getComment()) {
                if (ref.equalsIgnoreCase(comment.getRef())) {
                    List<String> authors = comments.getAuthors() != null ? comments.getAuthors().getAuthor() : null;
                    String author = authors != null && comment.getAuthorId() < authors.size() ? authors.get((int) comment.getAuthorId()) : null;
                    return new SmlCell.SmlComment(author, SmlCell.textOf(comment.getText()));
                }
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    private List<Row> rows() {
        return worksheet.getSheetData().getRow();
    }

    private Row getRow(int rowIndex) {
        List<Row> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            long r = row.getR() != null ? row.getR() : i + 1;
            if (r == rowIndex + 1) {
                return row;
            }
        }
        return null;
    }

    private static int columnIndexOf(Cell cell, int position) {
        return cell.getR() != null ? SmlCellReference.get(cell.getR()).getColumnIndex() : position;
    }

    /** Null when the sheet holds no such cell. */
    public SmlCell getCell(int rowIndex, int columnIndex) {
        Row row = getRow(rowIndex);
        if (row == null) {
            return null;
        }
        List<Cell> cells = row.getC();
        for (int i = 0; i < cells.size(); i++) {
            if (columnIndexOf(cells.get(i), i) == columnIndex) {
                return new SmlCell(document, cells.get(i), rowIndex, columnIndex);
            }
        }
        return null;
    }

    /** Index of the last row, -1 for an empty sheet. */
    public int getLastRowIdx() {
        int last = -1;
        List<Row> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            last = Math.max(last, (int) (row.getR() != null ? row.getR() - 1 : i));
        }
        return last;
    }

    /** Index of the last cell in a row, -1 when the row has none. */
    public int getLastColumnIdx(int rowIndex) {
        Row row = getRow(rowIndex);
        int last = -1;
        if (row != null) {
            List<Cell> cells = row.getC();
            for (int i = 0; i < cells.size(); i++) {
                last = Math.max(last, columnIndexOf(cells.get(i), i));
            }
        }
        return last;
    }

    /** The first row at or after rowIndex that holds a cell, -1 when there is none. */
    public int getRowIndexWithCell(int rowIndex) {
        int found = -1;
        List<Row> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int r = (int) (row.getR() != null ? row.getR() - 1 : i);
            if (r >= rowIndex && !row.getC().isEmpty() && (found < 0 || r < found)) {
                found = r;
            }
        }
        return found;
    }

    /** The merged region holding the cell, null when it is not merged. */
    public SmlCellRange getMergedRegion(int rowIndex, int columnIndex) {
        if (worksheet.getMergeCells() == null) {
            return null;
        }
        for (CTMergeCell merge : worksheet.getMergeCells().getMergeCell()) {
            SmlCellRange range = SmlCellRange.parse(merge.getRef());
            if (range.contains(rowIndex, columnIndex)) {
                return range;
            }
        }
        return null;
    }

    /** The three sections of a page header or footer. */
    public enum HeaderFooterPart {
        LEFT("&L"), CENTER("&C"), RIGHT("&R");

        private final String code;

        HeaderFooterPart(String code) {
            this.code = code;
        }
    }

    private List<SmlTable> tables;

    WorksheetPart getPart() {
        return part;
    }

    Worksheet getWorksheet() {
        return worksheet;
    }

    SmlDocument getDocument() {
        return document;
    }

    List<SmlTable> getTables() {
        if (tables == null) {
            tables = new ArrayList<SmlTable>();
            for (Part related : getRelatedParts("/table")) {
                if (related instanceof TablePart) {
                    try {
                        tables.add(new SmlTable(this, ((TablePart) related).getContents()));
                    } catch (Exception e) {
                        throw new IllegalStateException("Cannot read a table of sheet " + name, e);
                    }
                }
            }
        }
        return tables;
    }

    void addTable(SmlTable table) {
        getTables().add(table);
    }

    /** The table of this sheet with that name, null when there is none. */
    public SmlTable getTable(String tableName) {
        for (SmlTable table : getTables()) {
            if (tableName.equals(table.getName())) {
                return table;
            }
        }
        return null;
    }

    private Row getOrCreateRow(int rowIndex) {
        Row row = getRow(rowIndex);
        if (row == null) {
            row = new Row();
            row.setR((long) rowIndex + 1);
            row.setParent(worksheet.getSheetData());
            List<Row> rows = rows();
            int position = 0;
            while (position < rows.size() && rowNumber(rows.get(position), position) < rowIndex + 1) {
                position++;
            }
            rows.add(position, row);
        }
        return row;
    }

    private static long rowNumber(Row row, int position) {
        return row.getR() != null ? row.getR() : position + 1;
    }

    /** The cell, made (empty) when the sheet has none there. */
    public SmlCell getOrCreateCell(int rowIndex, int columnIndex) {
        SmlCell existing = getCell(rowIndex, columnIndex);
        if (existing != null) {
            return existing;
        }
        Row row = getOrCreateRow(rowIndex);
        Cell cell = new Cell();
        cell.setR(SmlCellReference.get(rowIndex, columnIndex).toString());
        List<Cell> cells = row.getC();
        int position = 0;
        while (position < cells.size() && columnIndexOf(cells.get(position), position) < columnIndex) {
            position++;
        }
        cells.add(position, cell);
        cell.setParent(row);
        return new SmlCell(document, cell, rowIndex, columnIndex);
    }

    /** Every cell the sheet holds, row by row. */
    List<SmlCell> getAllCells() {
        List<SmlCell> all = new ArrayList<SmlCell>();
        List<Row> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            int rowIndex = (int) rowNumber(rows.get(i), i) - 1;
            List<Cell> cells = rows.get(i).getC();
            for (int j = 0; j < cells.size(); j++) {
                all.add(new SmlCell(document, cells.get(j), rowIndex, columnIndexOf(cells.get(j), j)));
            }
        }
        return all;
    }

    /** Moves every row at or below rowIndex by delta rows (cell references too); with a negative delta the row at rowIndex + delta .. rowIndex - 1 must be gone. */
    private void shiftRows(int rowIndex, int delta) {
        List<Row> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            long r = rowNumber(row, i);
            if (r >= rowIndex + 1) {
                row.setR(r + delta);
                List<Cell> cells = row.getC();
                for (int j = 0; j < cells.size(); j++) {
                    cells.get(j).setR(SmlCellReference.get((int) r - 1 + delta, columnIndexOf(cells.get(j), j)).toString());
                }
            }
        }
        if (worksheet.getHyperlinks() != null) {
            for (CTHyperlink link : worksheet.getHyperlinks().getHyperlink()) {
                SmlCellReference ref = SmlCellReference.get(link.getRef());
                if (ref.getRowIndex() >= rowIndex) {
                    link.setRef(SmlCellReference.get(ref.getRowIndex() + delta, ref.getColumnIndex()).toString());
                }
            }
        }
    }

    /** A new empty row at rowIndex; the rows from there on move down by one. */
    void insertRow(int rowIndex) {
        shiftRows(rowIndex, 1);
        getOrCreateRow(rowIndex);
    }

    /** Removes the row at rowIndex; the rows below move up by one. */
    void removeRow(int rowIndex) {
        Row row = getRow(rowIndex);
        if (row != null) {
            rows().remove(row);
        }
        if (worksheet.getHyperlinks() != null) {
            for (Iterator<CTHyperlink> it = worksheet.getHyperlinks().getHyperlink().iterator(); it.hasNext();) {
                if (SmlCellReference.get(it.next().getRef()).getRowIndex() == rowIndex) {
                    it.remove();
                }
            }
        }
        shiftRows(rowIndex + 1, -1);
    }

    /** Moves the cell at (rowIndex, fromColumn) to toColumn (replacing what is there); nothing when there is no cell. */
    void moveCell(int rowIndex, int fromColumn, int toColumn) {
        SmlCell cell = getCell(rowIndex, fromColumn);
        removeCell(rowIndex, toColumn);
        if (cell == null) {
            return;
        }
        Row row = getRow(rowIndex);
        row.getC().remove(cell.getXmlCell());
        cell.getXmlCell().setR(SmlCellReference.get(rowIndex, toColumn).toString());
        List<Cell> cells = row.getC();
        int position = 0;
        while (position < cells.size() && columnIndexOf(cells.get(position), position) < toColumn) {
            position++;
        }
        cells.add(position, cell.getXmlCell());
    }

    void removeCell(int rowIndex, int columnIndex) {
        SmlCell cell = getCell(rowIndex, columnIndex);
        if (cell != null) {
            getRow(rowIndex).getC().remove(cell.getXmlCell());
        }
    }

    private Col findCol(int columnIndex) {
        for (Cols cols : worksheet.getCols()) {
            for (Col col : cols.getCol()) {
                if (col.getMin() <= columnIndex + 1 && col.getMax() >= columnIndex + 1) {
                    return col;
                }
            }
        }
        return null;
    }

    /** The column's own entry, split off a range that it shares with other columns. */
    private Col getOrCreateCol(int columnIndex) {
        long number = columnIndex + 1;
        Col found = findCol(columnIndex);
        if (found != null && found.getMin() == number && found.getMax() == number) {
            return found;
        }
        if (worksheet.getCols().isEmpty()) {
            worksheet.getCols().add(new Cols());
        }
        List<Col> list = worksheet.getCols().get(0).getCol();
        Col single = new Col();
        if (found != null) {
            for (Cols cols : worksheet.getCols()) {
                cols.getCol().remove(found);
            }
            if (found.getMin() < number) {
                Col before = copyCol(found);
                before.setMax(number - 1);
                list.add(before);
            }
            if (found.getMax() > number) {
                Col after = copyCol(found);
                after.setMin(number + 1);
                list.add(after);
            }
            single = copyCol(found);
        } else {
            single.setWidth(8.43d);
        }
        single.setMin(number);
        single.setMax(number);
        list.add(single);
        list.sort((a, b) -> Long.compare(a.getMin(), b.getMin()));
        return single;
    }

    private static Col copyCol(Col col) {
        Col copy = new Col();
        copy.setMin(col.getMin());
        copy.setMax(col.getMax());
        copy.setWidth(col.getWidth());
        copy.setStyle(col.getStyle());
        copy.setHidden(col.isHidden());
        copy.setCustomWidth(col.isCustomWidth());
        copy.setOutlineLevel(col.getOutlineLevel());
        return copy;
    }

    /** Width in pixels (7 per character plus 5), 0 when the column has no width of its own. */
    int getColumnWidth(int columnIndex) {
        Col col = findCol(columnIndex);
        if (col == null || col.getWidth() == null) {
            return 0;
        }
        return (int) Math.round(col.getWidth() * 7 + 5);
    }

    void setColumnWidth(int columnIndex, int pixels) {
        Col col = getOrCreateCol(columnIndex);
        col.setWidth(Math.max(0, pixels - 5) / 7d);
        col.setCustomWidth(Boolean.TRUE);
    }

    boolean isColumnHidden(int columnIndex) {
        Col col = findCol(columnIndex);
        return col != null && col.isHidden();
    }

    void setColumnHidden(int columnIndex) {
        getOrCreateCol(columnIndex).setHidden(Boolean.TRUE);
    }

    /** Hides the sheet in the workbook. */
    public void setHidden() {
        document.getSheetEntry(name).setState(STSheetState.HIDDEN);
    }

    /** Takes the sheet out of its workbook. */
    public void remove() {
        document.removeSheet(this);
    }

    /**
     * Protects the sheet with the password: locked cells can't be changed. allowRowChanges lets users insert and delete
     * rows, allowFormatting lets them format cells, columns and rows.
     */
    public void protect(String password, boolean allowRowChanges, boolean allowFormatting) {
        CTSheetProtection protection = new CTSheetProtection();
        int hash = 0;
        for (int i = password.length() - 1; i >= 0; i--) {
            hash = ((hash >> 14) & 0x01) | ((hash << 1) & 0x7fff);
            hash ^= password.charAt(i);
        }
        hash = ((hash >> 14) & 0x01) | ((hash << 1) & 0x7fff);
        hash ^= password.length();
        hash ^= 0xCE4B;
        protection.setPassword(new byte[] {(byte) (hash >> 8), (byte) hash});
        protection.setSheet(Boolean.TRUE);
        protection.setObjects(Boolean.TRUE);
        protection.setScenarios(Boolean.TRUE);
        protection.setInsertRows(!allowRowChanges);
        protection.setDeleteRows(!allowRowChanges);
        protection.setFormatCells(!allowFormatting);
        protection.setFormatColumns(!allowFormatting);
        protection.setFormatRows(!allowFormatting);
        worksheet.setSheetProtection(protection);
    }

    private static String section(String value, HeaderFooterPart part) {
        if (value == null) {
            return null;
        }
        int start = value.indexOf(part.code);
        if (start < 0) {
            // text before any section code is centred
            if (part != HeaderFooterPart.CENTER || value.startsWith("&L") || value.startsWith("&R") || value.isEmpty()) {
                return null;
            }
            int end = nextSection(value, 0);
            return value.substring(0, end);
        }
        start += 2;
        return value.substring(start, nextSection(value, start));
    }

    private static int nextSection(String value, int from) {
        int end = value.length();
        for (HeaderFooterPart other : HeaderFooterPart.values()) {
            int index = value.indexOf(other.code, from);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        return end;
    }

    private static String withSection(String value, HeaderFooterPart part, String text) {
        StringBuilder sb = new StringBuilder();
        for (HeaderFooterPart p : HeaderFooterPart.values()) {
            String content = p == part ? text : section(value, p);
            if (content != null && !content.isEmpty()) {
                sb.append(p.code).append(content);
            }
        }
        return sb.toString();
    }

    private CTHeaderFooter headerFooter() {
        if (worksheet.getHeaderFooter() == null) {
            worksheet.setHeaderFooter(new CTHeaderFooter());
        }
        return worksheet.getHeaderFooter();
    }

    /** The section of the page header, null when it is empty. */
    public String getHeader(HeaderFooterPart part) {
        return worksheet.getHeaderFooter() != null ? section(worksheet.getHeaderFooter().getOddHeader(), part) : null;
    }

    public void setHeader(HeaderFooterPart part, String text) {
        headerFooter().setOddHeader(withSection(headerFooter().getOddHeader(), part, text));
    }

    /** The section of the page footer, null when it is empty. */
    public String getFooter(HeaderFooterPart part) {
        return worksheet.getHeaderFooter() != null ? section(worksheet.getHeaderFooter().getOddFooter(), part) : null;
    }

    public void setFooter(HeaderFooterPart part, String text) {
        headerFooter().setOddFooter(withSection(headerFooter().getOddFooter(), part, text));
    }

    /** The cells of the range take only the values of the list the formula gives (e.g. a named range). */
    public void addListFormulaValidation(SmlCellRange range, String formula) {
        if (worksheet.getDataValidations() == null) {
            worksheet.setDataValidations(new CTDataValidations());
        }
        CTDataValidation validation = new CTDataValidation();
        validation.setType(STDataValidationType.LIST);
        validation.setAllowBlank(Boolean.TRUE);
        validation.setShowErrorMessage(Boolean.TRUE);
        validation.setFormula1(formula);
        validation.getSqref().add(range.toString());
        worksheet.getDataValidations().getDataValidation().add(validation);
        worksheet.getDataValidations().setCount((long) worksheet.getDataValidations().getDataValidation().size());
    }

    /** Makes the cell a link to the URL. */
    void addHyperlink(int rowIndex, int columnIndex, String url) {
        if (worksheet.getHyperlinks() == null) {
            worksheet.setHyperlinks(new CTHyperlinks());
        }
        String ref = SmlCellReference.get(rowIndex, columnIndex).toString();
        worksheet.getHyperlinks().getHyperlink().removeIf(link -> ref.equals(link.getRef()));
        org.docx4j.openpackaging.parts.relationships.RelationshipsPart relationships = part.getRelationshipsPart(true);
        Relationship rel = new org.docx4j.relationships.ObjectFactory().createRelationship();
        rel.setId(relationships.getNextId());
        try {
            relationships.addRelationship(rel);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot add a link to sheet " + name, e);
        }
        rel.setType(org.docx4j.openpackaging.parts.relationships.Namespaces.HYPERLINK);
        rel.setTarget(url);
        rel.setTargetMode("External");
        CTHyperlink link = new CTHyperlink();
        link.setRef(ref);
        link.setId(rel.getId());
        worksheet.getHyperlinks().getHyperlink().add(link);
    }
}
