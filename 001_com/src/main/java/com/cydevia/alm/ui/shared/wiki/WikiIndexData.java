/*
 * Data for a wiki index: the node list, flags for what may be done with the space and its
 * documents, and the configuration for the new artifact dialog.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.tracker.create.NewArtifactDialogConfiguration;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class WikiIndexData implements IsSerializable {
    public ArrayList<WikiIndexDataNode> nodes;
    public boolean canDeleteSpace;
    public boolean canChangeSpaceTitle;
    public boolean canReadDocuments;
    public boolean canImportModule;

    /**
     * Either of the two reason fields may be null.
     */
    @Nullable
    public String cannotUseReqIfExportReason;

    @Nullable
    public String cannotUseReqIfImportReason;
    
    public NewArtifactDialogConfiguration newArtifactDialogConfiguration;
}
