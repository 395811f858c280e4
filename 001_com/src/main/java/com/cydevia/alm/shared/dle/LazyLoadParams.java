package com.cydevia.alm.shared.dle;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a document is lazy-loaded and which revision is current.
 */
public interface LazyLoadParams {
    /**
     * Returns <code>true</code> if the document is lazy-loaded.
     */
    public boolean isDocumentLazyLoad();        
    /**
     * Returns the current revision of the document.
     */
    @NotNull
    public String getCurrentDocumentRevision();        
}
