package com.cydevia.alm.tracker.internal.activity;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IDocumentCreator;
import com.cydevia.subterra.index.IIndexDocument;
import com.cydevia.subterra.index.IIndexTerm;

/**
 * Only tells the index which activity fields are keywords; building documents and deletion terms
 * is not supported here.
 */
public class ActivityDocumentCreator implements IDocumentCreator {

    public ActivityDocumentCreator() {
    }

    @Override
    public String[] getIndicesForObject(final SubterraURI uri) {
        // Each of these operations throws UnsupportedOperationException on any call.
        throw new UnsupportedOperationException();
    }

    @Override
    public IIndexDocument[] createDocuments(final String projectId, final IDataObject object, final boolean creationIgnored,
                                            final boolean processingAsync) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IIndexTerm[] createDeletionTerms(final String projectId, final SubterraURI uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isKeyword(String projectId, String fieldId) {
        // Every field not listed as tokenized, including unknown ids, counts as a keyword.
        return !ActivityPersistence.TOKENIZED_FIELDS.contains(fieldId);
    }


}
