// Stand-in for the host persistence's processor of one document format: recognises, creates and reads documents of it.
package com.cydevia.subterra.persistence.document;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;

import java.io.InputStream;

public interface IDocumentProcessor {

    /** A new, empty document of the format at the location. */
    IDocument createDocument(IDocumentStorage docStor, ILocation location, String format);

    /** The document read from the content. */
    IDocument parseDocument(IDocumentStorage docStor, ILocation location, InputStream content) throws PersistenceException;

    /** Whether the content (read from its start) is a document of this processor's format. */
    boolean isMyDocument(IDocumentStorage docStor, ILocation location, RestartableInputStream content) throws PersistenceException;
}
