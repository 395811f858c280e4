// Stand-in for the host persistence's generator of new object ids within a document storage.
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.data.identification.ILocalId;

public interface IIdGenerator {

    /** The final id of an object that has the (temporary) old id in the document. */
    ILocalId generateObjectId(IStructuredDocument doc, ILocalId oldLocalId);
}
