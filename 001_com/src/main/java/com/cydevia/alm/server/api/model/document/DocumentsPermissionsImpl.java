/*
 * Gives the current user's general document permissions. use, branch and insertReferencedWorkItems
 * come straight from the tracker policy, which the constructor looks up once. Read and create
 * rights for a single space are reached through inSpace. inSpace returns a space selector whose
 * chosen reference becomes a DocumentsInSpacePermissionsImpl.
 */
package com.cydevia.alm.server.api.model.document;

import com.cydevia.alm.server.api.model.space.SpaceSelectorImpl;
import com.cydevia.alm.shared.api.model.document.DocumentsInSpacePermissions;
import com.cydevia.alm.shared.api.model.document.DocumentsPermissions;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.space.SpaceSelector;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.PlatformContext;

import org.jetbrains.annotations.NotNull;

public class DocumentsPermissionsImpl implements DocumentsPermissions {

    @NotNull
    private final ITrackerPolicy trackerPolicy;

    public DocumentsPermissionsImpl() {
        ITrackerService trackerService = ((ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class));
        // The policy is fetched once per instance, and all three global checks reuse it.
        trackerPolicy = trackerService.getTrackerPolicy();
    }

    @Override
    @NotNull
    public SpaceSelector<DocumentsInSpacePermissions> inSpace() {
        // Whichever way the caller names the space, the selector ends in reference(), which builds
        // the per-space permissions. Each inSpace call returns a fresh selector.
        return new SpaceSelectorImpl<DocumentsInSpacePermissions>() {
            @Override
            @NotNull
            public DocumentsInSpacePermissions reference(@NotNull SpaceReference spaceReference) {
                return new DocumentsInSpacePermissionsImpl(spaceReference);
            }
        };
    }

    @Override
    public boolean use() {
        // Documents are modules in the tracker API, so document use maps to canUseModules.
        return trackerPolicy.canUseModules();
    }

    @Override
    public boolean branch() {
        return trackerPolicy.canBranchDocuments();
    }

    @Override
    public boolean insertReferencedWorkItems() {
        return trackerPolicy.canInsertReferencedWorkItems();
    }
}
