package com.cydevia.alm.tracker.internal.importers.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.alm.tracker.importer.excel.IExcelImportService;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.junit.Test;
import org.xlsx4j.sml.CTRst;
import org.xlsx4j.sml.CTXstringWhitespace;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.Row;
import org.xlsx4j.sml.STCellType;

/**
 * The Excel import's reading of a sheet (behind the import job's licence check): the columns named
 * by the header row with the values below it, and the start cell that leaves no row for a header.
 */
public class ExcelDocumentTest {

    static {
        // As the start sets it: JAXB (docx4j) may not inject classes on Java 17, so it runs reflectively.
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
    }

    /** Sheet "Requirements": a header row (Title, Estimate) and two rows below it. */
    private static ExcelDocument workbook() throws Exception {
        // One sheet, "Requirements", stored as sheet1.xml; the first row is the header row.
        SpreadsheetMLPackage pkg = SpreadsheetMLPackage.createPackage();
        WorksheetPart sheet = pkg.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), "Requirements", 1);
        Object[][] rows = { { "Title", "Estimate" }, { "Login page", 3.0 }, { "Logout", 1.5 } };
        ObjectFactory factory = new ObjectFactory();
        for (int r = 0; r < rows.length; r++) {
            Row row = factory.createRow();
            // SpreadsheetML rows count from 1. Cell references are the column letter plus the row,
            // e.g. "B3", which works only up to column Z.
            row.setR((long) r + 1);
            for (int c = 0; c < rows[r].length; c++) {
                Cell cell = factory.createCell();
                cell.setR((char) ('A' + c) + String.valueOf(r + 1));
                if (rows[r][c] instanceof String) {
                    // Text goes in as inline strings, so the package needs no shared strings
                    // table.
                    cell.setT(STCellType.INLINE_STR);
                    CTRst is = factory.createCTRst();
                    CTXstringWhitespace t = factory.createCTXstringWhitespace();
                    t.setValue((String) rows[r][c]);
                    is.setT(t);
                    cell.setIs(is);
                } else {
                    // Numbers have no cell type and go in as plain values, e.g. "3.0" and "1.5".
                    cell.setV(String.valueOf(rows[r][c]));
                }
                row.getC().add(cell);
            }
            sheet.getContents().getSheetData().getRow().add(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkg.save(out);
        return new ExcelDocument(new ByteArrayInputStream(out.toByteArray()), 20);
    }

    @Test
    public void columnsAreNamedByTheHeaderRowAndHoldTheValuesBelow() throws Exception {
        ExcelDocument document = workbook();
        assertEquals("[Requirements]", document.getSheetNames().toString());

        List<String> columns = new ArrayList<String>();
        // With a header, start cell "A2" takes the header from row 1 and the values from the rows
        // below it.
        for (IExcelImportService.IColumnInfo column : document.getTableInfo("Requirements", "A2", true).getColumnsInfo()) {
            columns.add(column.getName() + "=" + column.getValues());
        }
        // "3.0" as written comes back as 3, and 1.5 stays 1.5.
        assertEquals("[Title=[Login page, Logout], Estimate=[3, 1.5]]", columns.toString());
    }

    @Test
    public void startCellWithoutRoomForTheHeaderRowIsRefused() throws Exception {
        try {
            workbook().getTableInfo("Requirements", "A1", true);
            fail("a table with header must start below its header row");
        } catch (UserFriendlyRuntimeException e) {
            // The message carries the message key first and the refused start cell last.
            assertTrue(e.getMessage(), e.getMessage().startsWith("core.import.excel.errorInvalidStartCellWithHeader"));
            assertTrue(e.getMessage(), e.getMessage().endsWith(" A1"));
        }
    }
}
