/*
 * Loads metadata through callbacks: one method delivers only the Cydevia Metadata, the other a
 * full MetadataResult, both asynchronously through GWT AsyncCallback.
 */
package com.cydevia.alm.shared.reqif;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.reqif.metadata.Metadata;
import com.cydevia.alm.shared.reqif.metadata.MetadataResult;

import org.jetbrains.annotations.NotNull;

public interface MetadataLoader {
    void loadCydeviaMetadata(@NotNull AsyncCallback<Metadata> callback);
    
    void loadMetadata(@NotNull AsyncCallback<MetadataResult> callback);
    
}
