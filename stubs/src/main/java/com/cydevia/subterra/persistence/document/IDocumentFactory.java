// Stand-in for the host persistence's factory of documents of a document persistence module.
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.location.ILocation;

public interface IDocumentFactory {

    /** A new, empty document of the format at the location. */
    IDocument createDocument(IDocumentStorage docStor, ILocation location, String format);
}
