/*
 * Builds a spreadsheet XML workbook as a DOM. createDocument sets up the Workbook root with the
 * office namespaces, a fixed set of named styles and one Worksheet, and returns its Table element.
 * Callers add Row elements to that table and fill them through appendCell, fillCells and addCells.
 * Column and Style are small builders whose setters return this so they can be chained, and whose
 * append writes the collected values as attributes of a new child element.
 */
package com.cydevia.alm.tracker.internal.workreport.excel;

import com.cydevia.core.util.types.ThreadSafeNumberFormatWrapper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.XMLSchemaTypeHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExcelHelper {

    // excel xml format knows following data types:
    // Boolean, DateTime, Error, Number, String.
    public static final String STRING_TYPE = "String";

    public static final String DATE_TIME_TYPE = "DateTime";

    /**
     * Style IDs that cells name through ss:StyleID; each of these constants is registered in
     * createStyles, so a cell can reference it without further setup.
     */
    public static final String DATE_TIME_STYLE = "sCydeviaDateTime";

    public static final String DATE_STYLE = "sCydeviaDate";

    public static final String NUMBER_TYPE = "Number";

    public static final String NUMBER_STYLE_0 = "sPolarionNumber0";

    public static final String NUMBER_STYLE_1 = "sPolarionNumber1";

    public static final String NUMBER_STYLE_2 = "sPolarionNumber2";

    /**
     * Pair with NUMBER_STYLE_0 to NUMBER_STYLE_2 using the same patterns (0, 0.0, 0.00);
     * DecimalFormat is not synchronized, so these shared statics go through the wrapper.
     */
    public static final NumberFormat NUMBER_FORMAT_0 = new ThreadSafeNumberFormatWrapper(new DecimalFormat("0"));

    public static final NumberFormat NUMBER_FORMAT_1 = new ThreadSafeNumberFormatWrapper(new DecimalFormat("0.0"));

    public static final NumberFormat NUMBER_FORMAT_2 = new ThreadSafeNumberFormatWrapper(new DecimalFormat("0.00"));

    public static final String HYPERLINK_STYLE = "sCydeviaHyperlink";

    public static final String GRAY_NUMBER_STYLE_1 = "sPolarionGrayNumber1";

    public static final DateFormat DATE_FORMAT = XMLSchemaTypeHelper.DATE_TIME_FORMAT;

    public static final String EL_ROW = "Row";

    /**
     * Returns the Table element rather than the Document; callers reach the document through
     * getOwnerDocument. The Styles block is appended before the Worksheet, so every built-in style
     * ID is declared ahead of the cells that use it. Exceptions from DOMHelper.createDocument
     * propagate unchanged.
     */
    public static Element createDocument(final String worksheetName) throws Exception {
        Document doc = DOMHelper.createDocument();
        Element workbook = doc.createElement("Workbook");
        doc.appendChild(workbook);
        // Namespaces are written as plain xmlns attributes, and the ss: prefixed attributes set
        // throughout this class depend on the xmlns:ss declaration made here.
        workbook.setAttribute("xmlns", "urn:schemas-microsoft-com:office:spreadsheet");
        workbook.setAttribute("xmlns:o", "urn:schemas-microsoft-com:office:office");
        workbook.setAttribute("xmlns:x", "urn:schemas-microsoft-com:office:excel");
        workbook.setAttribute("xmlns:ss", "urn:schemas-microsoft-com:office:spreadsheet");
        workbook.setAttribute("xmlns:html", "http://www.w3.org/TR/REC-html40");

        Element excelWorkbook = doc.createElement("ExcelWorkbook");
        workbook.appendChild(excelWorkbook);
        excelWorkbook.setAttribute("xmlns", "urn:schemas-microsoft-com:office:excel");

        createStyles(doc, workbook);

        Element worksheet = doc.createElement("Worksheet");
        worksheet.setAttribute("ss:Name", worksheetName);
        workbook.appendChild(worksheet);
        Element table = DOMHelper.createChildElement(worksheet, "Table");

        return table;
    }

    /**
     * Registers the seven predefined styles whose IDs are the public constants, appending each
     * Style to the one Styles element in turn. The gray style sets only an interior color of
     * #C0C0C0, and Style.append fills in the Solid pattern.
     */
    private static void createStyles(Document doc, Element workbook) {
        Element styles = doc.createElement("Styles");
        workbook.appendChild(styles);
        Style style = new Style(ExcelHelper.NUMBER_STYLE_0);
        style.setNumberFormat("0");
        style.append(styles);

        style = new Style(ExcelHelper.NUMBER_STYLE_1);
        style.setNumberFormat("0.0");
        style.append(styles);

        style = new Style(ExcelHelper.NUMBER_STYLE_2);
        style.setNumberFormat("0.00");
        style.append(styles);

        style = new Style(ExcelHelper.DATE_TIME_STYLE);
        style.setNumberFormat("General Date");
        style.append(styles);

        style = new Style(ExcelHelper.DATE_STYLE);
        style.setNumberFormat("Short Date");
        style.append(styles);

        style = new Style(ExcelHelper.HYPERLINK_STYLE);
        style.setFont("#0000FF", "Single");
        style.append(styles);

        style = new Style(ExcelHelper.GRAY_NUMBER_STYLE_1);
        style.setNumberFormat("0.0");
        style.setInterior("#C0C0C0", null);
        style.append(styles);
    }

    /**
     * Adds an extra style after the workbook exists. A Styles element is created under the root
     * only when none is found, so the built-in styles and later ones share one block.
     */
    public static void addStyle(Document doc, Style style) {
        Element stylesEl = DOMHelper.getContainedElement(doc.getDocumentElement(), "Styles");
        if (null == stylesEl) {
            stylesEl = DOMHelper.createChildElement(doc.getDocumentElement(), "Styles");
        }
        style.append(stylesEl);
    }

    public static void addColumn(Element tableEl, Column column) {
        column.append(tableEl);
    }

    /**
     * Appends one Cell at the end of the row. A null style or hyperlink, or a merge of 0 or less,
     * leaves that attribute out. Merge counts the extra columns spanned, so merge 2 covers three
     * columns. A null value writes no Data child and ignores dataType; this is how the empty
     * filler cells are made.
     */
    public static Element appendCell(Element row, String cellStyleId, String dataType, String value, String hyperlink,
            int merge) {
        Document doc = row.getOwnerDocument();
        Element cell = doc.createElement("Cell");
        if (cellStyleId != null) {
            cell.setAttribute("ss:StyleID", cellStyleId);
        }

        if (hyperlink != null) {
            cell.setAttribute("ss:HRef", hyperlink);
        }

        if (merge > 0) {
            cell.setAttribute("ss:MergeAcross", String.valueOf(merge));
        }

        row.appendChild(cell);
        if (value != null) {
            Element data = doc.createElement("Data");
            cell.appendChild(data);
            data.setAttribute("ss:Type", dataType);
            data.appendChild(createSafeTextNode(doc, value));
        }
        return cell;
    }

    // Using CDATA section to preserve line breaks.
    private static Node createSafeTextNode(Document doc, String valueStr) {
        if (valueStr == null) {
            return null;
        }
        Node content;

        // Each indexOf gives -1 when its character is absent, so the sum is exactly -3 only when
        // none of CR, LF or tab occurs. For example, "a\nb" gives -1 + 1 + -1 = -1, which exceeds
        // -3 and selects the CDATA branch.
        if (valueStr.indexOf('\r') + valueStr.indexOf('\n') + valueStr.indexOf('\t') > -3) {
            // \r\n must be converted to just \n
            valueStr = valueStr.replaceAll("\r", "");
            content = doc.createCDATASection(valueStr);
        } else {
            content = doc.createTextNode(valueStr);
        }
        return content;
    }

    /**
     * Pads the row with empty cells until it holds count Cell elements. A row of 1 cell with count
     * 3 gets 2 more, and a row already at or above count is left alone. addCells, by contrast,
     * appends count cells whatever the row already holds.
     */
    public static void fillCells(int count, Element row) {
        List cellEls = DOMHelper.getContainedElements(row, "Cell");
        int diff = count - cellEls.size();
        if (diff > 0) {
            for (int i = 0; i < diff; i++) {
                appendCell(row, null, null, null, null, 0);
            }
        }
        return;
    }

    public static void addCells(int count, Element row) {
        for (int i = 0; i < count; i++) {
            appendCell(row, null, null, null, null, 0);
        }
    }

    /**
     * Builder for a Column element; ss:Index is always written, while width and autoFitWidth are
     * written only when they were set.
     */
    public static class Column {
        private String index;

        private String width;

        private String autoFitWidth;

        public Column(String index) {
            this.index = index;
        }

        public Column setWidth(String width) {
            this.width = width;
            return this;
        }

        public Column setAutoFitWidth(String autoFitWidth) {
            this.autoFitWidth = autoFitWidth;
            return this;
        }

        public void append(Element parent) {
            Element columnEl = DOMHelper.createChildElement(parent, "Column");
            columnEl.setAttribute("ss:Index", index);
            if (width != null) {
                columnEl.setAttribute("ss:Width", width);
            }
            if (autoFitWidth != null) {
                columnEl.setAttribute("ss:AutoFitWidth", autoFitWidth);
            }
        }
    }

    /**
     * Builder for one named style. The id is required because cells refer to the style by it;
     * every other property is optional and is emitted only when set.
     */
    public static class Style {
        private final String id;

        private String numberFormat = null;

        private String interiorColor = null;

        private String interiorPattern = null;

        private String fontColor = null;

        private String fontUnderline = null;

        private String alignmentHorizontal;

        private String alignmentVertical;

        private String alignmentRotate;

        private String alignmentWrapText;

        public Style(final String id) {
            if (id == null) {
                throw new IllegalArgumentException("id is null");
            }
            this.id = id;
        }

        public Style setNumberFormat(final String numberFormat) {
            this.numberFormat = numberFormat;
            return this;
        }

        public Style setInterior(final String color, final String pattern) {
            this.interiorColor = color;
            this.interiorPattern = pattern;
            return this;
        }

        public Style setAlignment(final String horizontal, final String vertical, final String rotate, final String wrapText) {
            this.alignmentHorizontal = horizontal;
            this.alignmentVertical = vertical;
            this.alignmentRotate = rotate;
            this.alignmentWrapText = wrapText;
            return this;
        }

        public Style setFont(final String color, final String underline) {
            this.fontColor = color;
            this.fontUnderline = underline;
            return this;
        }

        /**
         * Writes child elements in the order Alignment, NumberFormat, Interior, Font, and each one
         * only when at least one of its values is non-null.
         */
        public void append(Element parent) {
            Element styleEl = DOMHelper.createChildElement(parent, "Style");
            styleEl.setAttribute("ss:ID", id);
            if (alignmentHorizontal != null || alignmentVertical != null || alignmentRotate != null
                    || alignmentWrapText != null) {
                Element alignEl = DOMHelper.createChildElement(styleEl, "Alignment");
                if (alignmentHorizontal != null) {
                    alignEl.setAttribute("ss:Horizontal", alignmentHorizontal);
                }
                if (alignmentVertical != null) {
                    alignEl.setAttribute("ss:Vertical", alignmentVertical);
                }
                if (alignmentRotate != null) {
                    alignEl.setAttribute("ss:Rotate", alignmentRotate);
                }
                if (alignmentWrapText != null) {
                    alignEl.setAttribute("ss:WrapText", alignmentWrapText);
                }
            }
            if (numberFormat != null) {
                Element nfEl = DOMHelper.createChildElement(styleEl, "NumberFormat");
                nfEl.setAttribute("ss:Format", numberFormat);
            }
            if (interiorColor != null || interiorPattern != null) {
                Element interiorEl = DOMHelper.createChildElement(styleEl, "Interior");
                // A color without a pattern gets Solid, and a pattern without a color gets
                // #FFFFFF, so Interior always carries both attributes.
                String color = (interiorColor != null) ? interiorColor : "#FFFFFF";
                interiorEl.setAttribute("ss:Color", color);
                String pattern = (interiorPattern != null) ? interiorPattern : "Solid";
                interiorEl.setAttribute("ss:Pattern", pattern);
            }
            if (fontColor != null || fontUnderline != null) {
                Element interiorEl = DOMHelper.createChildElement(styleEl, "Font");
                if (fontColor != null) {
                    interiorEl.setAttribute("ss:Color", fontColor);
                }
                if (fontUnderline != null) {
                    interiorEl.setAttribute("ss:Underline", fontUnderline);
                }
            }
        }
    }
}
