// Stand-in for the host's builder of an index's documents; the index asks it which fields are keywords.
package com.cydevia.subterra.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public interface IDocumentCreator {

    String[] getIndicesForObject(SubterraURI uri);

    IIndexDocument[] createDocuments(String projectId, IDataObject object, boolean creationIgnored, boolean processingAsync);

    IIndexTerm[] createDeletionTerms(String projectId, SubterraURI uri);

    /** Whether the field is searched by its whole value rather than by its words. */
    boolean isKeyword(String projectId, String fieldId);
}
