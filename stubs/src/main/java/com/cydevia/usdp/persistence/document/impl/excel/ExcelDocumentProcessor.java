// Stand-in for the host's processor of Excel workbooks (XML Spreadsheet 2003 or .xlsx): recognises them by content and gives ExcelDocuments.
package com.cydevia.usdp.persistence.document.impl.excel;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentProcessor;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.usdp.persistence.document.impl.ContentProbe;

import java.io.InputStream;

public class ExcelDocumentProcessor implements IDocumentProcessor {

    private static final String ROOT = "{urn:schemas-microsoft-com:office:spreadsheet}Workbook";

    @Override
    public IDocument createDocument(IDocumentStorage docStor, ILocation location, String format) {
        return new ExcelDocument(docStor, location, format);
    }

    @Override
    public IDocument parseDocument(IDocumentStorage docStor, ILocation location, InputStream content) throws PersistenceException {
        ExcelDocument doc = new ExcelDocument(docStor, location, "excel");
        doc.init(content, false);
        return doc;
    }

    @Override
    public boolean isMyDocument(IDocumentStorage docStor, ILocation location, RestartableInputStream content) {
        if (ROOT.equals(ContentProbe.getRootElement(content))) {
            return true;
        }
        content.restart();
        return ContentProbe.hasZipEntry(content, "xl/workbook.xml");
    }
}
