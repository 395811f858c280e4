// Stand-in for the host's processor of attached files: any content at an attachment's location (a file named "attachment…" or lying in an "attachments" folder) is an attachment document.
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentProcessor;
import com.cydevia.subterra.persistence.document.IDocumentStorage;

import java.io.InputStream;

public class AttachmentDocumentProcessor implements IDocumentProcessor {

    @Override
    public IDocument createDocument(IDocumentStorage docStor, ILocation location, String format) {
        return new AttachmentDocument(docStor, location);
    }

    @Override
    public IDocument parseDocument(IDocumentStorage docStor, ILocation location, InputStream content) throws PersistenceException {
        AttachmentDocument doc = new AttachmentDocument(docStor, location);
        doc.init(content, false);
        return doc;
    }

    @Override
    public boolean isMyDocument(IDocumentStorage docStor, ILocation location, RestartableInputStream content) {
        ILocation parent = location.getParentLocation();
        return location.getLastComponent().startsWith("attachment")
                || (parent != null && "attachments".equals(parent.getLastComponent()));
    }
}
