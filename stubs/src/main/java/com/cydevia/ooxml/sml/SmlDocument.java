// Stand-in for the host OOXML library's spreadsheet (xlsx) document; docx4j reads the package.
package com.cydevia.ooxml.sml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.xlsx4j.sml.CTRst;
import org.xlsx4j.sml.CTXf;
import org.xlsx4j.sml.Sheet;

public class SmlDocument {

    static {
        // JAXB's class injection is refused on Java 9+; docx4j then needs the reflective mode.
        if (System.getProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize") == null) {
            System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        }
    }

    private final SpreadsheetMLPackage pkg;
    private final List<SmlSheet> sheets = new ArrayList<SmlSheet>();

    private SmlDocument(SpreadsheetMLPackage pkg) throws Exception {
        this.pkg = pkg;
        WorkbookPart workbook = pkg.getWorkbookPart();
        List<Sheet> sheetList = workbook.getContents().getSheets().getSheet();
        for (int i = 0; i < sheetList.size(); i++) {
            sheets.add(new SmlSheet(this, sheetList.get(i).getName(), workbook.getWorksheet(i)));
        }
    }

    /** Reads an xlsx file; a stream that is not one fails with an IllegalArgumentException. */
    public static SmlDocument fromInputStream(InputStream in) {
        try {
            return new SmlDocument(SpreadsheetMLPackage.load(in));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a readable Excel (xlsx) document: " + e.getMessage(), e);
        }
    }

    SpreadsheetMLPackage getPackage() {
        return pkg;
    }

    public int getSheetCount() {
        return sheets.size();
    }

    public SmlSheet getSheet(int index) {
        return sheets.get(index);
    }

    /** Null when no sheet has that name. */
    public SmlSheet getSheet(String name) {
        for (SmlSheet sheet : sheets) {
            if (sheet.getName().equals(name)) {
                return sheet;
            }
        }
        return null;
    }

    /** Text of shared string number index, runs joined. */
    String getSharedString(int index) {
        try {
            CTRst si = pkg.getWorkbookPart().getSharedStrings().getContents().getSi().get(index);
            return SmlCell.textOf(si);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read shared string " + index, e);
        }
    }

    /** The cell format (xf) number index, or null when the workbook has no styles. */
    CTXf getCellFormat(long index) {
        try {
            if (pkg.getWorkbookPart().getStylesPart() == null) {
                return null;
            }
            List<CTXf> xfs = pkg.getWorkbookPart().getStylesPart().getContents().getCellXfs().getXf();
            return index < xfs.size() ? xfs.get((int) index) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The format code of a custom number format, or null. */
    String getNumberFormatCode(long numFmtId) {
        try {
            if (pkg.getWorkbookPart().getStylesPart() == null || pkg.getWorkbookPart().getStylesPart().getContents().getNumFmts() == null) {
                return null;
            }
            for (org.xlsx4j.sml.CTNumFmt fmt : pkg.getWorkbookPart().getStylesPart().getContents().getNumFmts().getNumFmt()) {
                if (fmt.getNumFmtId() == numFmtId) {
                    return fmt.getFormatCode();
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
