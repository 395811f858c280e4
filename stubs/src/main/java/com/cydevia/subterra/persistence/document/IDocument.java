// Stand-in for the host persistence's document: a file of a document storage that holds objects.
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.location.ILocation;

public interface IDocument {

    ILocation getLocation();

    IDocumentStorage getDocumentStorage();
}
