/*
 * Holds the Cydevia-side target of a ReqIF configuration: a space, a document with its title, an
 * optional document type id and whether the document already exists. It can be sent over GWT RPC
 * and through Java serialization. Its equals and hashCode compare all five fields, so two
 * instances with the same values are interchangeable as map keys or list entries.
 */
package com.cydevia.alm.shared.reqif;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CydeviaConfigurationData implements IsSerializable, Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private String space;
    
    private String document;
    
    private String documentTitle;
    
    @Nullable
    private String documentTypeId;
    
    /**
     * This class has no setter for this flag, so it keeps the value given to the constructor, or
     * false after the no-argument constructor.
     */
    private boolean documentExists;
    
    /**
     * Leaves every String field null and documentExists false; equals and hashCode tolerate those
     * nulls even though the getters are marked NotNull.
     */
    @Deprecated
    public CydeviaConfigurationData() {
        // nothing to do
    }
    
    /**
     * Delegates with no document type and documentExists set to true, so objects built here count
     * as pointing at an existing document.
     */
    public CydeviaConfigurationData(@NotNull String space, @NotNull String document, @NotNull String documentTitle) {
        this(space, document, documentTitle, null, true);
    }
    
    public CydeviaConfigurationData(@NotNull String space, @NotNull String document, @NotNull String documentTitle, @Nullable String documentTypeId, boolean documentExists) {
        this.space = space;
        this.document = document;
        this.documentTitle = documentTitle;
        this.documentTypeId = documentTypeId;
        this.documentExists = documentExists;
    }
    
    @NotNull
    public String getSpace() {
        return this.space;
    }
    
    @NotNull
    public String getDocument() {
        return this.document;
    }
    
    public void setSpace(@NotNull String space) {
        this.space = space;
    }
    
    public void setDocument(@NotNull String document) {
        this.document = document;
    }
    
    @NotNull
    public String getDocumentTitle() {
        return this.documentTitle;
    }
    
    public void setDocumentTitle(@NotNull String documentTitle) {
        this.documentTitle = documentTitle;
    }
    
    @Nullable
    public String getDocumentTypeId() {
        return this.documentTypeId;
    }
    
    public void setDocumentTypeId(@Nullable String documentTypeId) {
        this.documentTypeId = documentTypeId;
    }
    
    public boolean isDocumentExists() {
        return this.documentExists;
    }
    
    /**
     * Mixes the five fields with the usual multiply-by-31 scheme and maps the boolean to 1231 or
     * 1237, as Boolean.hashCode does. The setters change hashed fields, so an instance must not be
     * changed while it sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.document == null) ? 0 : this.document.hashCode());
        result = prime * result + (this.documentExists ? 1231 : 1237);
        result = prime * result + ((this.documentTitle == null) ? 0 : this.documentTitle.hashCode());
        result = prime * result + ((this.documentTypeId == null) ? 0 : ObjectUtils.notNull(this.documentTypeId).hashCode());
        result = prime * result + ((this.space == null) ? 0 : this.space.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means a subclass instance never equals a plain one, which keeps
        // equals symmetric.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        CydeviaConfigurationData other = (CydeviaConfigurationData) obj;
        if (this.document == null) {
            if (other.document != null) {
                return false;
            }
        } else if (!this.document.equals(other.document)) {
            return false;
        }
        if (this.documentExists != other.documentExists) {
            return false;
        }
        if (this.documentTitle == null) {
            if (other.documentTitle != null) {
                return false;
            }
        } else if (!this.documentTitle.equals(other.documentTitle)) {
            return false;
        }
        // A null type id matches only another null; otherwise both ids must be equal strings.
        if (this.documentTypeId == null) {
            if (other.documentTypeId != null) {
                return false;
            }
        } else if (!ObjectUtils.notNull(this.documentTypeId).equals(other.documentTypeId)) {
            return false;
        }
        if (this.space == null) {
            if (other.space != null) {
                return false;
            }
        } else if (!this.space.equals(other.space)) {
            return false;
        }
        return true;
    }
    
}
