// Stand-in for the host's processor of Excel workbooks (XML Spreadsheet 2003 or .xlsx): recognises them by content and gives ExcelDocuments.
package com.cydevia.usdp.persistence.document.impl.excel;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.usdp.persistence.document.impl.ObjectsXMLDocument;
import com.cydevia.usdp.persistence.document.impl.OfficeDocumentProcessor;

public class ExcelDocumentProcessor extends OfficeDocumentProcessor {

    public ExcelDocumentProcessor() {
        super("{urn:schemas-microsoft-com:office:spreadsheet}Workbook", "xl/workbook.xml", "excel");
    }

    @Override
    protected ObjectsXMLDocument newDocument(IDocumentStorage docStor, ILocation location, String format) {
        return new ExcelDocument(docStor, location, format);
    }
}
