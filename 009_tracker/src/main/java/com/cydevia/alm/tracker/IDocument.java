package com.cydevia.alm.tracker;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.List;

/**
 * Document contains other objects based on its type. It is possible to move objects from document into another.
 */
@Deprecated
public interface IDocument {
    
    /**
     * These are the values getDocumentFormat may return.
     */
    final static String WORD_FORMAT = "word";
    final static String EXCEL_FORMAT = "excel";
    final static String XML_FORMAT = "xml";
    
    /**
     * Returns the name of this document.
     * 
     * The document name is the final part of the location of the document. e.g doc1 this is the document name in location "projects:parent:doc1" 
     * 
     */
    public String getDocumentName();
    
    /**
     * Returns the location of this document.
     * 
     */    
    public ILocation getLocation();
    
    /**
     * Returns true if the document was modified from the last saving.
     * 
     */
    public boolean isModified();
    
    /**
     * Returns the document format of this object, it can return XML_FORMAT or WORD_FORMAT or EXCEL_FORMAT 
     * 
     */
    public String getDocumentFormat();

    /**
     * Returns true if the document is constructed in the proper way and as a whole.
     * 
     */
    public boolean isValid();

    /**
     * Returns the list of all object's ids from this document.
     * 
     */
    public List getObjectIds();

    /**
     * Returns the list of object ids in this document which are of the supplied prototype.
     */
    public List getObjectIds(IPrototype prototype);

    /**
     * Returns the object with the supplied localId (it is the sequence number of the object).
     * 
     */
    public IPObject getObject(ILocalId localId);

    /**
     * Returns true if this object with supplied id has already been issued in this document, even if this object was removed.
     * 
     */
    public boolean isIdUsed(ILocalId localId);

    /**
     * Returns true if the document has an object with this id.
     * 
     */
    public boolean containsObject(ILocalId localId);

    /**
     * Returns true if objects of the given type can be contained in this document type. 
     * 
     */
    public boolean canContainObject(IPObject object);

    /**
     * Returns true if the supplied prototype can be contained in this document type. 
     * 
     */
    public boolean canContainPrototype(IPrototype prototype);

    /**
     * Sets the object with supplied id and the object itself to the document (if id is null the method returns false).
     * The id must <b>NOT</b> be already used in this document otherwise the method returns false.
     * 
     */
    public boolean setObject(ILocalId localId, IPObject object);

    /**
     * Removes a particular object with the supplied id and all its children (if withChildren is true) from the document.
     * 
     */
    @Deprecated
    public void removeObject(ILocalId localId, boolean withChildren);

    /**
     * Moves an object from another document to itself.
     * 
     */
    @Deprecated
    public void moveObjectFrom(IDocument source, ILocalId sourceId);

    /**
     * Adds an object to this document, it creates new object's id automatically based on the object (the new id is returned).
     * 
     */
    public ILocalId addObject(IPObject object);

    /**
     * Merges an object with an object stored in document under specified id (if not present nothing is done).
     * 
     */
    public void mergeObject(ILocalId localId, IPObject object);

    /**
     * Returns true if there are temporary local ids of objects used in this document. 
     * 
     */
    public boolean hasTemporaryLocalIds();

    /**
     * Returns the temporary local ids of objects used in this document. 
     * 
     */
    public List getTemporaryLocalIds();
    
}
