// Stand-in for the host's XML document of objects as the xml document processor reads and writes it: ids are the objects' names in the document, nothing is derived.
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocumentStorage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class ObjectsXMLDocument extends AbstractXMLStructuredDocument {

    public ObjectsXMLDocument(IDocumentStorage documentStorage, ILocation location, String documentFormat) {
        super(documentStorage, location, documentFormat, false, null);
    }

    private boolean checkDuplicates;
    private boolean hasDuplicates;

    /** From now on, content that holds two objects of the same prototype and name makes the document invalid. */
    public void markInvalidIfHasDuplicates() {
        checkDuplicates = true;
    }

    @Override
    public void init(InputStream in, boolean isRevision) throws PersistenceException {
        if (!checkDuplicates) {
            hasDuplicates = false;
            super.init(in, isRevision);
            return;
        }
        byte[] bytes;
        try {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new PersistenceException("Cannot read " + getLocation(), e);
        }
        hasDuplicates = holdsDuplicates(bytes);
        super.init(new ByteArrayInputStream(bytes), isRevision);
    }

    @Override
    public boolean isInvalid() {
        return hasDuplicates || super.isInvalid();
    }

    private static boolean holdsDuplicates(byte[] content) {
        Set<String> seen = new HashSet<String>();
        try {
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(content));
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamConstants.START_ELEMENT && "object".equals(reader.getLocalName())
                        && !seen.add(reader.getAttributeValue(null, "prototype") + "/" + reader.getAttributeValue(null, "name"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            // unreadable content: init marks the document invalid
        }
        return false;
    }

    @Override
    protected AbstractXMLStructuredDocument cloneAsEmptyDocument() {
        return new ObjectsXMLDocument(getDocumentStorage(), getLocation(), getDocumentFormat());
    }

    @Override
    protected boolean isDerivingObjectIdFromContent(String prototypeName) {
        return false;
    }

    @Override
    protected IObjectId deriveDataObjectId(String prototypeName, ILocation location, IDataObject dataObject, boolean isRevision) {
        throw new IllegalStateException("ids of " + prototypeName + " are not derived from content");
    }

    @Override
    protected void fillContainedReferences(ILocalId parentId, IDataObject dataObject) {
    }

    @Override
    protected void finishDeserialization(IObjectId objectId, IDataPrototype prototype, IDataObject dataObject, boolean isRevision) {
    }

    @Override
    protected void prepareForSerialization(IDataPrototype prototype, IDataObject dataObject) {
    }

    @Override
    protected void finishAddition(ILocalId parentId, IDataObject dataObject) {
    }
}
