// Stand-in for the host OOXML library's view of a table's layout: header row, rows, merged cells.
package com.cydevia.ooxml.wml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.docx4j.XmlUtils;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Tr;

public class TableStyle {

    private final List<Tr> rows = new ArrayList<Tr>();

    public TableStyle(Tbl table, WmlDocument document) {
        for (Object o : table.getContent()) {
            Object row = XmlUtils.unwrap(o);
            if (row instanceof Tr) {
                rows.add((Tr) row);
            }
        }
    }

    public int getRowsCount() {
        return rows.size();
    }

    /** True when the first row repeats as header (w:tblHeader). */
    public boolean hasHeaderRow() {
        if (rows.isEmpty() || rows.get(0).getTrPr() == null) {
            return false;
        }
        for (JAXBElement<?> el : rows.get(0).getTrPr().getCnfStyleOrDivIdOrGridBefore()) {
            if ("tblHeader".equals(el.getName().getLocalPart())) {
                Object value = el.getValue();
                return !(value instanceof org.docx4j.wml.BooleanDefaultTrue) || ((org.docx4j.wml.BooleanDefaultTrue) value).isVal();
            }
        }
        return false;
    }

    /** True when some cell spans columns (gridSpan) or rows (vMerge). */
    public boolean hasAnyMergedCells() {
        for (Tr row : rows) {
            for (Object o : row.getContent()) {
                Object cell = XmlUtils.unwrap(o);
                if (cell instanceof Tc) {
                    TcPr pr = ((Tc) cell).getTcPr();
                    if (pr != null && (pr.getVMerge() != null
                            || (pr.getGridSpan() != null && pr.getGridSpan().getVal() != null && pr.getGridSpan().getVal().intValue() > 1))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
