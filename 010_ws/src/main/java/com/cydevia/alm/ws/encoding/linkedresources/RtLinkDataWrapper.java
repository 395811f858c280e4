/*
 * Exposes the public fields of a link data record as getters, each returning the record's field as
 * it is at the time of the call. The file name and the message are each reachable through two
 * methods that read the same field.
 */
package com.cydevia.alm.ws.encoding.linkedresources;

import com.cydevia.rt.communication.connection.links.RtLinkData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtLinkDataWrapper {

    /**
     * The wrapped record; every getter reads one of its public fields directly, so changes made to
     * the record after wrapping show through.
     */
    @NotNull
    private RtLinkData delegate;
    
    public RtLinkDataWrapper(@NotNull RtLinkData delegate) {
        this.delegate = delegate;
    }
    
    @NotNull
    public String getElement() {
        return delegate.element;
    }
    
    @Nullable
    public String getProjectId() {
        return delegate.projectId;
    }

    @Nullable
    public String getRole() {
        return delegate.role;
    }
    
    /**
     * Reads the same field as getFileName below.
     */
    @NotNull
    public String fileName() {
        return delegate.fileName;
    }
    
    @NotNull
    public String getLocation() {
        return delegate.location;
    }
    
    @NotNull
    public String getBranch() {
        return delegate.branch;
    }
    
    /**
     * Reads the same field as getMessage below.
     */
    @Nullable
    public String message() {
        return delegate.message;
    }
    
    @NotNull
    public String getElementPosition() {
        return delegate.elementPosition;
    }
    
    @NotNull
    public String getLinkPosition() {
        return delegate.linkPosition;
    }
    
    @NotNull
    public String getRepositoryId() {
        return delegate.repositoryId;
    }
    
    @NotNull
    public String getCategory() {
        return delegate.category;
    }
    
    @Nullable
    public String getObjectRevision() {
        return delegate.objectRevision;
    }
    
    @Nullable
    public String getFileName() {
        return delegate.fileName;
    }
    
    @Nullable
    public String getMessage() {
        return delegate.message;
    }
    
}
