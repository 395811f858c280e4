/*
 * Contract for what a sidebar panel reads from its host: URI sets, query, revision and document
 * reference, plus an initialized callback and change notification. The is/as pairs choose the
 * concrete context kind, and the old-document pair is deprecated.
 */
package com.cydevia.alm.shared.tracker.sidebar;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Set;

public interface SidebarPanelContext {
    
    /**
     * AbstractSidebarPanelContext invokes the callback immediately when it is already initialized.
     */
    void setInitializedCallbackAndCallback(ICallback<Void> initializedCallback);
    
    void setInitializedCallback(ICallback<Void> initializedCallback);
    
    Set<String> getAllUris();
    
    Set<String> getSelectedUris();
    
    Set<String> getVisibleUris();
    
    String getQuery();
    
    String getRevision();
    
    DocumentReference getDocumentReference();
    
    void fireChanged();

    boolean isDocument();

    DocumentSidebarPanelContext asDocument();
    
    boolean isTracker();

    TrackerSidebarPanelContext asTracker();
    
    @Deprecated
    boolean isOldDocument();

    @Deprecated
    OldDocumentSidebarPanelContext asOldDocument();
}
