// Stand-in for the host's processor of Word documents (Word 2003 XML or .docx): recognises them by content and gives WordDocuments.
package com.cydevia.usdp.persistence.document.impl.word;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentProcessor;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.usdp.persistence.document.impl.ContentProbe;

import java.io.InputStream;

public class WordDocumentProcessor implements IDocumentProcessor {

    private static final String ROOT = "{http://schemas.microsoft.com/office/word/2003/wordml}wordDocument";

    @Override
    public IDocument createDocument(IDocumentStorage docStor, ILocation location, String format) {
        return new WordDocument(docStor, location, format);
    }

    @Override
    public IDocument parseDocument(IDocumentStorage docStor, ILocation location, InputStream content) throws PersistenceException {
        WordDocument doc = new WordDocument(docStor, location, "word");
        doc.init(content, false);
        return doc;
    }

    @Override
    public boolean isMyDocument(IDocumentStorage docStor, ILocation location, RestartableInputStream content) {
        if (ROOT.equals(ContentProbe.getRootElement(content))) {
            return true;
        }
        content.restart();
        return ContentProbe.hasZipEntry(content, "word/document.xml");
    }
}
