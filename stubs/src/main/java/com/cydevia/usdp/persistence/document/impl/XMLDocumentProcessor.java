// Stand-in for the host's processor of XML documents of objects (<objects><object prototype=".." name="..">…).
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentProcessor;
import com.cydevia.subterra.persistence.document.IDocumentStorage;

import java.io.InputStream;

public class XMLDocumentProcessor implements IDocumentProcessor {

    @Override
    public IDocument createDocument(IDocumentStorage docStor, ILocation location, String format) {
        return new ObjectsXMLDocument(docStor, location, format);
    }

    @Override
    public IDocument parseDocument(IDocumentStorage docStor, ILocation location, InputStream content) throws PersistenceException {
        ObjectsXMLDocument doc = new ObjectsXMLDocument(docStor, location, "xml");
        doc.init(content, false);
        return doc;
    }

    @Override
    public boolean isMyDocument(IDocumentStorage docStor, ILocation location, RestartableInputStream content) {
        return "{}objects".equals(ContentProbe.getRootElement(content));
    }
}
