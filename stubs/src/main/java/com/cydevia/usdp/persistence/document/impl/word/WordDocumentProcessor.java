// Stand-in for the host's processor of Word documents (Word 2003 XML or .docx): recognises them by content and gives WordDocuments.
package com.cydevia.usdp.persistence.document.impl.word;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.usdp.persistence.document.impl.ObjectsXMLDocument;
import com.cydevia.usdp.persistence.document.impl.OfficeDocumentProcessor;

public class WordDocumentProcessor extends OfficeDocumentProcessor {

    public WordDocumentProcessor() {
        super("{http://schemas.microsoft.com/office/word/2003/wordml}wordDocument", "word/document.xml", "word");
    }

    @Override
    protected ObjectsXMLDocument newDocument(IDocumentStorage docStor, ILocation location, String format) {
        return new WordDocument(docStor, location, format);
    }
}
