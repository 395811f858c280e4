/*
 * Answers whether the current user may read or create documents in one space. The constructor
 * resolves the tracker project once through the platform's tracker service and keeps the space
 * path. Each check then asks that project's permissions about the space path.
 */
package com.cydevia.alm.server.api.model.document;

import com.cydevia.alm.shared.api.model.document.DocumentsInSpacePermissions;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.platform.core.PlatformContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentsInSpacePermissionsImpl implements DocumentsInSpacePermissions {

    @Nullable
    private final ITrackerProject project;

    @NotNull
    private final String spacePath;

    public DocumentsInSpacePermissionsImpl(@NotNull SpaceReference spaceReference) {
        String projectId = spaceReference.projectId();
        // A space reference without a project id leaves project null, so both checks return false.
        if (projectId == null) {
            project = null;
        }
        else {
            ITrackerService trackerService = ((ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class));
            project = trackerService.getTrackerProject(projectId);
        }
        spacePath = spaceReference.spacePath();
    }

    @Override
    public boolean read() {
        // The check short-circuits on a null project, so can() is never called on a missing
        // project.
        if (project != null && project.can().readDocument(spacePath)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean create() {
        // Same rule as read: no project means no permission.
        if (project != null && project.can().createDocument(spacePath)) {
            return true;
        }
        return false;
    }
}
