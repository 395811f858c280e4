// Stand-in for the host's processors of Office documents (an Office 2003 XML format or its zipped OOXML form): they
// recognise their documents by content (the XML root element or a zip entry) and read them as documents of objects.
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentProcessor;
import com.cydevia.subterra.persistence.document.IDocumentStorage;

import java.io.InputStream;

public abstract class OfficeDocumentProcessor implements IDocumentProcessor {

    private final String rootElement;
    private final String zipEntry;
    private final String format;

    /** rootElement as "{namespace}name" of the XML format, zipEntry the part the zipped form holds, format the parsed document's. */
    protected OfficeDocumentProcessor(String rootElement, String zipEntry, String format) {
        this.rootElement = rootElement;
        this.zipEntry = zipEntry;
        this.format = format;
    }

    protected abstract ObjectsXMLDocument newDocument(IDocumentStorage docStor, ILocation location, String format);

    @Override
    public IDocument createDocument(IDocumentStorage docStor, ILocation location, String format) {
        return newDocument(docStor, location, format);
    }

    @Override
    public IDocument parseDocument(IDocumentStorage docStor, ILocation location, InputStream content) throws PersistenceException {
        ObjectsXMLDocument doc = newDocument(docStor, location, format);
        doc.init(content, false);
        return doc;
    }

    @Override
    public boolean isMyDocument(IDocumentStorage docStor, ILocation location, RestartableInputStream content) {
        if (rootElement.equals(ContentProbe.getRootElement(content))) {
            return true;
        }
        content.restart();
        return ContentProbe.hasZipEntry(content, zipEntry);
    }
}
