// Stand-in for the host OOXML library's spreadsheet (xlsx) document; docx4j reads the package.
package com.cydevia.ooxml.sml;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.TablePart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.relationships.Relationship;
import org.xlsx4j.sml.CTCellAlignment;
import org.xlsx4j.sml.CTCellProtection;
import org.xlsx4j.sml.CTColor;
import org.xlsx4j.sml.CTDefinedName;
import org.xlsx4j.sml.CTFont;
import org.xlsx4j.sml.CTNumFmt;
import org.xlsx4j.sml.CTNumFmts;
import org.xlsx4j.sml.CTStylesheet;
import org.xlsx4j.sml.CTTable;
import org.xlsx4j.sml.CTTableColumn;
import org.xlsx4j.sml.CTTableColumns;
import org.xlsx4j.sml.CTTablePart;
import org.xlsx4j.sml.CTTableParts;
import org.xlsx4j.sml.CTTableStyleInfo;
import org.xlsx4j.sml.DefinedNames;
import org.xlsx4j.sml.STHorizontalAlignment;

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

    /** Called for every cell of every sheet. */
    public interface ICellVisitor {

        void visitCell(SmlCell cell);
    }

    private final Map<String, Long> derivedFormats = new HashMap<String, Long>();

    /** The table (of any sheet) with that name, null when there is none. */
    public SmlTable getTable(String name) {
        for (SmlSheet sheet : sheets) {
            SmlTable table = sheet.getTable(name);
            if (table != null) {
                return table;
            }
        }
        return null;
    }

    private long nextTableId() {
        long id = 0;
        for (SmlSheet sheet : sheets) {
            for (SmlTable table : sheet.getTables()) {
                id = Math.max(id, table.getCTTable().getId());
            }
        }
        return id + 1;
    }

    /** A new table over start..end (start row = header row), headers written into the header cells. */
    public SmlTable createTable(SmlSheet sheet, String name, SmlCellReference start, SmlCellReference end, List<String> headers) {
        try {
            long id = nextTableId();
            CTTable ctTable = new CTTable();
            ctTable.setId(id);
            ctTable.setName(name);
            ctTable.setDisplayName(name);
            ctTable.setRef(start + ":" + end);
            ctTable.setTotalsRowShown(Boolean.FALSE);
            CTTableColumns columns = new CTTableColumns();
            for (int i = 0; i < headers.size(); i++) {
                CTTableColumn column = new CTTableColumn();
                column.setId(i + 1);
                column.setName(headers.get(i));
                columns.getTableColumn().add(column);
            }
            columns.setCount((long) headers.size());
            ctTable.setTableColumns(columns);
            CTTableStyleInfo styleInfo = new CTTableStyleInfo();
            styleInfo.setName("TableStyleMedium2");
            styleInfo.setShowRowStripes(Boolean.TRUE);
            ctTable.setTableStyleInfo(styleInfo);
            TablePart tablePart = new TablePart(new PartName("/xl/tables/table" + id + ".xml"));
            tablePart.setContents(ctTable);
            Relationship rel = sheet.getPart().addTargetPart(tablePart);
            CTTableParts tableParts = sheet.getWorksheet().getTableParts();
            if (tableParts == null) {
                tableParts = new CTTableParts();
                sheet.getWorksheet().setTableParts(tableParts);
            }
            CTTablePart tp = new CTTablePart();
            tp.setId(rel.getId());
            tableParts.getTablePart().add(tp);
            tableParts.setCount((long) tableParts.getTablePart().size());
            for (int i = 0; i < headers.size(); i++) {
                sheet.getOrCreateCell(start.getRowIndex(), start.getColumnIndex() + i).setString(headers.get(i));
            }
            SmlTable table = new SmlTable(sheet, ctTable);
            sheet.addTable(table);
            return table;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create table " + name, e);
        }
    }

    private DefinedNames definedNames(boolean create) throws Exception {
        org.xlsx4j.sml.Workbook workbook = pkg.getWorkbookPart().getContents();
        if (workbook.getDefinedNames() == null && create) {
            workbook.setDefinedNames(new DefinedNames());
        }
        return workbook.getDefinedNames();
    }

    /** A workbook-wide name for the formula (replaces one of the same name). */
    public void createNamedRange(String name, String formula) {
        try {
            DefinedNames names = definedNames(true);
            for (Iterator<CTDefinedName> it = names.getDefinedName().iterator(); it.hasNext();) {
                if (name.equals(it.next().getName())) {
                    it.remove();
                }
            }
            CTDefinedName definedName = new CTDefinedName();
            definedName.setName(name);
            definedName.setValue(formula);
            names.getDefinedName().add(definedName);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the name " + name, e);
        }
    }

    public void removeNamedRangesWithPrefix(String prefix) {
        try {
            DefinedNames names = definedNames(false);
            if (names == null) {
                return;
            }
            for (Iterator<CTDefinedName> it = names.getDefinedName().iterator(); it.hasNext();) {
                String name = it.next().getName();
                if (name != null && name.startsWith(prefix)) {
                    it.remove();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the workbook's names", e);
        }
    }

    public void visitCells(ICellVisitor visitor) {
        for (SmlSheet sheet : new ArrayList<SmlSheet>(sheets)) {
            for (SmlCell cell : sheet.getAllCells()) {
                visitor.visitCell(cell);
            }
        }
    }

    /** Drops the cached results of formulas so that Excel computes them anew when it opens the file. */
    public void removeCachedCalculatedValues() {
        for (SmlSheet sheet : sheets) {
            for (SmlCell cell : sheet.getAllCells()) {
                cell.removeCachedFormulaValue();
            }
        }
        try {
            org.xlsx4j.sml.Workbook workbook = pkg.getWorkbookPart().getContents();
            if (workbook.getCalcPr() == null) {
                workbook.setCalcPr(new org.xlsx4j.sml.CTCalcPr());
            }
            workbook.getCalcPr().setFullCalcOnLoad(Boolean.TRUE);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the workbook", e);
        }
    }

    /** Saves the workbook as xlsx into the stream and closes it. */
    public void writeToAndClose(OutputStream out) {
        try {
            pkg.save(out);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the Excel document", e);
        } finally {
            try {
                out.close();
            } catch (java.io.IOException e) {
                // closed already
            }
        }
    }

    /** A new empty sheet at the end of the workbook. */
    public SmlSheet createSheet(String name) {
        try {
            long sheetId = 0;
            for (org.xlsx4j.sml.Sheet sheet : pkg.getWorkbookPart().getContents().getSheets().getSheet()) {
                sheetId = Math.max(sheetId, sheet.getSheetId());
            }
            int number = 1;
            while (pkg.getParts().get(new PartName("/xl/worksheets/sheet" + number + ".xml")) != null) {
                number++;
            }
            WorksheetPart part = pkg.createWorksheetPart(new PartName("/xl/worksheets/sheet" + number + ".xml"), name, sheetId + 1);
            SmlSheet sheet = new SmlSheet(this, name, part);
            sheets.add(sheet);
            return sheet;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create sheet " + name, e);
        }
    }

    /** Takes the sheet out of the workbook (its entry, its relationship and its names). */
    void removeSheet(SmlSheet sheet) {
        try {
            List<org.xlsx4j.sml.Sheet> list = pkg.getWorkbookPart().getContents().getSheets().getSheet();
            for (Iterator<org.xlsx4j.sml.Sheet> it = list.iterator(); it.hasNext();) {
                org.xlsx4j.sml.Sheet entry = it.next();
                if (entry.getName().equals(sheet.getName())) {
                    Relationship rel = pkg.getWorkbookPart().getRelationshipsPart().getRelationshipByID(entry.getId());
                    if (rel != null) {
                        pkg.getWorkbookPart().getRelationshipsPart().removeRelationship(rel);
                    }
                    it.remove();
                }
            }
            DefinedNames names = definedNames(false);
            if (names != null) {
                for (Iterator<CTDefinedName> it = names.getDefinedName().iterator(); it.hasNext();) {
                    String value = it.next().getValue();
                    if (value != null && (value.startsWith(sheet.getName() + "!") || value.startsWith("'" + sheet.getName() + "'!"))) {
                        it.remove();
                    }
                }
            }
            sheets.remove(sheet);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot remove sheet " + sheet.getName(), e);
        }
    }

    /** Sheet entry of the workbook for the sheet name. */
    org.xlsx4j.sml.Sheet getSheetEntry(String name) {
        try {
            for (org.xlsx4j.sml.Sheet entry : pkg.getWorkbookPart().getContents().getSheets().getSheet()) {
                if (entry.getName().equals(name)) {
                    return entry;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the workbook", e);
        }
        return null;
    }

    private CTStylesheet stylesheet() {
        try {
            if (pkg.getWorkbookPart().getStylesPart() == null) {
                throw new IllegalStateException("The workbook has no styles");
            }
            return pkg.getWorkbookPart().getStylesPart().getContents();
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the workbook's styles", e);
        }
    }

    /** Number of the number format with that code, added to the workbook when new. */
    private long numberFormatId(String code) {
        if ("@".equals(code)) {
            return 49;
        }
        if ("0".equals(code)) {
            return 1;
        }
        if ("0.00".equals(code)) {
            return 2;
        }
        CTStylesheet styles = stylesheet();
        if (styles.getNumFmts() == null) {
            styles.setNumFmts(new CTNumFmts());
        }
        long max = 163;
        for (CTNumFmt fmt : styles.getNumFmts().getNumFmt()) {
            if (code.equals(fmt.getFormatCode())) {
                return fmt.getNumFmtId();
            }
            max = Math.max(max, fmt.getNumFmtId());
        }
        CTNumFmt fmt = new CTNumFmt();
        fmt.setNumFmtId(max + 1);
        fmt.setFormatCode(code);
        styles.getNumFmts().getNumFmt().add(fmt);
        styles.getNumFmts().setCount((long) styles.getNumFmts().getNumFmt().size());
        return max + 1;
    }

    /** A copy of the cell format base changed as the change says; the same change of the same base gives the same format. */
    long deriveCellFormat(long base, String changeKey, java.util.function.Consumer<CTXf> change) {
        String key = base + "|" + changeKey;
        Long known = derivedFormats.get(key);
        if (known != null) {
            return known;
        }
        CTStylesheet styles = stylesheet();
        List<CTXf> xfs = styles.getCellXfs().getXf();
        CTXf xf = base < xfs.size() ? XmlUtils.deepCopy(xfs.get((int) base), org.xlsx4j.jaxb.Context.jcSML) : new CTXf();
        change.accept(xf);
        xfs.add(xf);
        styles.getCellXfs().setCount((long) xfs.size());
        long index = xfs.size() - 1;
        derivedFormats.put(key, index);
        return index;
    }

    /** The base style with another number format (null: as it is), indentation (0: as it is) and font colour (ARGB hex, null: as it is). */
    public SmlCellStyle createCellStyle(SmlCellStyle base, String numberFormat, int indentation, String fontColor) {
        final Long numFmtId = numberFormat != null ? numberFormatId(numberFormat) : null;
        final Long fontId = fontColor != null ? colouredFont(base.getIndex(), fontColor) : null;
        long index = deriveCellFormat(base.getIndex(), "style:" + numberFormat + ":" + indentation + ":" + fontColor, xf -> {
            if (numFmtId != null) {
                xf.setNumFmtId(numFmtId);
                xf.setApplyNumberFormat(Boolean.TRUE);
            }
            if (indentation > 0) {
                if (xf.getAlignment() == null) {
                    xf.setAlignment(new CTCellAlignment());
                }
                xf.getAlignment().setIndent((long) indentation);
                if (xf.getAlignment().getHorizontal() == null) {
                    xf.getAlignment().setHorizontal(STHorizontalAlignment.LEFT);
                }
                xf.setApplyAlignment(Boolean.TRUE);
            }
            if (fontId != null) {
                xf.setFontId(fontId);
                xf.setApplyFont(Boolean.TRUE);
            }
        });
        return new SmlCellStyle(index);
    }

    private long colouredFont(long xfIndex, String argb) {
        CTStylesheet styles = stylesheet();
        CTXf xf = getCellFormat(xfIndex);
        List<CTFont> fonts = styles.getFonts().getFont();
        long fontId = xf != null && xf.getFontId() != null ? xf.getFontId() : 0;
        CTFont font = fontId < fonts.size() ? XmlUtils.deepCopy(fonts.get((int) fontId), org.xlsx4j.jaxb.Context.jcSML) : new CTFont();
        for (Iterator<javax.xml.bind.JAXBElement<?>> it = font.getNameOrCharsetOrFamily().iterator(); it.hasNext();) {
            if ("color".equals(it.next().getName().getLocalPart())) {
                it.remove();
            }
        }
        CTColor color = new CTColor();
        byte[] rgb = new byte[argb.length() / 2];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = (byte) Integer.parseInt(argb.substring(2 * i, 2 * i + 2), 16);
        }
        color.setRgb(rgb);
        font.getNameOrCharsetOrFamily().add(new org.xlsx4j.sml.ObjectFactory().createCTFontColor(color));
        fonts.add(font);
        styles.getFonts().setCount((long) fonts.size());
        return fonts.size() - 1;
    }

    /** Cell format base with the cell protection's "locked" set as given. */
    long lockedFormat(long base, boolean locked) {
        return deriveCellFormat(base, "locked:" + locked, xf -> {
            CTCellProtection protection = new CTCellProtection();
            protection.setLocked(locked);
            xf.setProtection(protection);
            xf.setApplyProtection(Boolean.TRUE);
        });
    }

    /** Cell format base aligned to the left. */
    long leftAlignedFormat(long base) {
        return deriveCellFormat(base, "left", xf -> {
            if (xf.getAlignment() == null) {
                xf.setAlignment(new CTCellAlignment());
            }
            xf.getAlignment().setHorizontal(STHorizontalAlignment.LEFT);
            xf.setApplyAlignment(Boolean.TRUE);
        });
    }
}
