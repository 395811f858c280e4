/*
 * Stores build records as XML documents through a document storage, on top of the shared XML
 * document base class. Each object's id is built from its "buildStamp" value in the storage's
 * context, not from the document location. On read, "birLocation" is filled in from the document's
 * parent location. On write, "birLocation" and "buildStatus" are stripped first.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.usdp.persistence.document.impl.AbstractXMLStructuredDocument;

public class BuildXMLStructuredDocument extends AbstractXMLStructuredDocument {

    public BuildXMLStructuredDocument(IDocumentStorage docStor, ILocation loc, String docFmt, boolean isMod, String permProto) {
        super(docStor, loc, docFmt, isMod, permProto);
    }

    @Override
    protected AbstractXMLStructuredDocument cloneAsEmptyDocument() {
        // The empty copy carries over all five constructor settings, including the current
        // modified flag.
        return new BuildXMLStructuredDocument(getDocumentStorage(), getLocation(), getDocumentFormat(), isModified(), getPermittedPrototype());
    }

    @Override
    protected boolean isDerivingObjectIdFromContent(String proto) {
        // Returns true whatever the prototype name, so ids come from content for every prototype.
        return true;
    }

    @Override
    protected IObjectId deriveDataObjectId(String protName, ILocation loc, IDataObject dataObject, boolean isRevision) {
        // The value is cast to String, so a non-String stamp throws ClassCastException. The loc
        // and isRevision arguments are ignored, so two objects with the same prototype and stamp
        // in one storage context get equal ids.
        String buildStamp = (String) dataObject.getValue("buildStamp");
        IContextId contextId = getDocumentStorage().getContextId();
        ILocalId lid = LocalId.getLocalId(protName, buildStamp);
        return ObjectId.getCrossContextObjectId(contextId, lid);
    }

    @Override
    protected void fillContainedReferences(ILocalId parentId, IDataObject dataObject) throws PersistenceException {
        // there are no contained objects so there is nothing to do
    }

    @Override
    protected void finishDeserialization(IObjectId oid, IDataPrototype proto, IDataObject dataObject, boolean rev)
            throws PersistenceException {
        // "birLocation" is derived from the location of the document

        dataObject.setValue("birLocation", getLocation().getParentLocation());
    }

    @Override
    protected void prepareForSerialization(IDataPrototype proto, IDataObject dataObject) {

        // "birLocation" and "buildStatus" are not written to the document
        dataObject.removeKey("birLocation");

        // The keys are removed from the passed object itself, so the caller's object loses both
        // values. finishDeserialization restores only birLocation on a later read.
        dataObject.removeKey("buildStatus");
    }

    @Override
    protected void finishAddition(ILocalId parentId, IDataObject dataObject) {

    }
}
