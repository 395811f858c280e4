// Stand-in for the host persistence's layouter that places new documents of a document persistence module.
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.data.object.IDataObject;

public interface IDocumentLayouter {

    /** The storage a new object goes to. */
    IDocumentStorage getDocumentStorageForNewObject(IDataObject obj);

    /** The location of the document a new object goes to. */
    ILocation getLocationForNewObject(IDocumentStorage ds, IDataObject obj);

    /** The format of the document at the location. */
    String getDocumentFormatForLocation(IDocumentStorage ds, ILocation location);
}
