// Stand-in for the host OOXML library's worksheet: cells by zero-based row and column, merged regions.
package com.cydevia.ooxml.sml;

import java.util.List;

import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.SpreadsheetML.CommentsPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.relationships.Relationship;
import org.xlsx4j.sml.CTComment;
import org.xlsx4j.sml.CTComments;
import org.xlsx4j.sml.CTMergeCell;
import org.xlsx4j.sml.Cell;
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
}
