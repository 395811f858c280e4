// Stand-in for the host's document of objects kept in a Excel file; the stand-in holds the objects in its XML form of objects (content in Excel markup is not read: such a document is invalid).
package com.cydevia.usdp.persistence.document.impl.excel;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.usdp.persistence.document.impl.AbstractXMLStructuredDocument;
import com.cydevia.usdp.persistence.document.impl.ObjectsXMLDocument;

public class ExcelDocument extends ObjectsXMLDocument {

    public ExcelDocument(IDocumentStorage documentStorage, ILocation location, String documentFormat) {
        super(documentStorage, location, documentFormat);
    }

    @Override
    protected AbstractXMLStructuredDocument cloneAsEmptyDocument() {
        return new ExcelDocument(getDocumentStorage(), getLocation(), getDocumentFormat());
    }
}
