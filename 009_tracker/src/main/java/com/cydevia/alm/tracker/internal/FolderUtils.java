/*
 * Static pass-throughs to the tracker service's folder manager. That manager is looked up once,
 * when the class is initialized, so the service must be registered before the class is first used.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.projects.model.IFolderManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IFolderItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FolderUtils {
    private static final IFolderManager folderManager =
            ((ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class)).getFolderManager();

    private FolderUtils() {
    }

    @NotNull
    public static IFolder getFolder(@Nullable String projectId, @NotNull String name) {
        return folderManager.getFolder(projectId, name);
    }

    @NotNull
    public static List<IFolder> getFolders(@Nullable String projectId) {
        return folderManager.getFolders(projectId);
    }

    /**
     * Returns the object's folder only for folder items; any other object yields null.
     */
    @Nullable
    public IFolder getFolderForPObject(@NotNull IPObject pObject) {
        if (pObject instanceof IFolderItem) {
            return ((IFolderItem)pObject).getFolder();
        }
        return null;
    }
}
