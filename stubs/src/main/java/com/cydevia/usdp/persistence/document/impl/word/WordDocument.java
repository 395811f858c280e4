// Stand-in for the host's document of objects kept in a Word file; the stand-in holds the objects in its XML form of objects (content in Word markup is not read: such a document is invalid).
package com.cydevia.usdp.persistence.document.impl.word;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.usdp.persistence.document.impl.AbstractXMLStructuredDocument;
import com.cydevia.usdp.persistence.document.impl.ObjectsXMLDocument;

public class WordDocument extends ObjectsXMLDocument {

    public WordDocument(IDocumentStorage documentStorage, ILocation location, String documentFormat) {
        super(documentStorage, location, documentFormat);
    }

    @Override
    protected AbstractXMLStructuredDocument cloneAsEmptyDocument() {
        return new WordDocument(getDocumentStorage(), getLocation(), getDocumentFormat());
    }
}
