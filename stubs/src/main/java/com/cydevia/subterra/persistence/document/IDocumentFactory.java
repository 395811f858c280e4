// Stand-in for the host persistence's factory of documents of a document persistence module.
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.location.ILocation;

public interface IDocumentFactory {

    /** A new, empty document of the format at the location. */
    IDocument createDocument(IDocumentStorage docStor, ILocation location, String format);

    /** The document read from the content, by the processor that recognises it. */
    IDocument parseDocument(IDocumentStorage docStor, ILocation location, java.io.InputStream content)
            throws UnknownDocumentFormatException, com.cydevia.subterra.persistence.PersistenceException;

    /** The processor of the format. */
    IDocumentProcessor findDocumentProcessor(String format) throws UnknownDocumentFormatException;

    /** The processor that recognises the content, or null. */
    IDocumentProcessor findDocumentProcessor(IDocumentStorage docStor, ILocation location, com.cydevia.core.util.RestartableInputStream content)
            throws com.cydevia.subterra.persistence.PersistenceException;

    /** Whether some processor recognises the content. */
    boolean isMyDocument(IDocumentStorage docStor, ILocation location, com.cydevia.core.util.RestartableInputStream content)
            throws com.cydevia.subterra.persistence.PersistenceException;
}
