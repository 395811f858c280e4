/*
 * Provides a read-only transaction's space queries through fluent selectors. getSpaces lists one
 * proxy space per tracker folder of the selected project. getBy builds a proxy space for a given
 * project and path from the folder found for them. exists checks the path against the project's
 * space names from the wiki tree provider. Each entry method checks that the transaction is
 * unfinished before returning its selector, and the selector's final call runs the lookup.
 */
package com.cydevia.alm.server.api.model.space;

import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.space.SpaceSelector;
import com.cydevia.alm.shared.api.model.space.SpacesContextSelector;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpace;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpaces;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.FolderUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ProxySpaces implements InternalSpaces {

    private final ReadOnlyTransactionImpl transaction;

    public ProxySpaces(@NotNull ReadOnlyTransactionImpl transaction) {
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public SpacesContextSelector<IterableWithSize<Space>> getSpaces() {
        transaction.checkNotFinished();
        // The anonymous selector defers the listing until path is called, then passes its context
        // here.
        return new SpacesContextSelectorImpl<IterableWithSize<Space>>() {
            @Override
            @NotNull
            protected IterableWithSize<Space> selected(@NotNull SelectedSpaceContext selectedContext) {
                return getSpacesImpl(selectedContext);
            }
        };
    }

    @NotNull
    protected IterableWithSize<Space> getSpacesImpl(@NotNull final SpacesContextSelectorImpl.SelectedSpaceContext selectedContext) {
        StrictListImpl<Space> spaces = new StrictListImpl<Space>();
        String projectId = selectedContext.getProjectId();
        ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        // Each folder's name becomes the space path, so a folder named Design in project P gives a
        // reference to project P and space Design.
        List<IFolder> folders = trackerService.getFolderManager().getFolders(projectId);
        for (IFolder folder : folders) {
            spaces.add(new ProxySpace(new SpaceReference(projectId, folder.getName()), transaction, folder));
        }
        return spaces.toImmutable();
    }

    @Override
    @NotNull
    public SpaceSelector<InternalSpace> getBy() {
        transaction.checkNotFinished();
        return new SpaceSelectorImpl<InternalSpace>() {
            @Override
            @NotNull
            public InternalSpace reference(@NotNull SpaceReference selectedSpace) {
                String projectId = selectedSpace.projectId();
                String spacePath = selectedSpace.spacePath();

                IFolder folder = FolderUtils.getFolder(projectId, spacePath);

                // The selected reference is reused unchanged as the proxy's reference.
                return new ProxySpace(selectedSpace, transaction, folder);
            }
        };
    }

    @Override
    @NotNull
    public SpaceSelector<Boolean> exists() {
        transaction.checkNotFinished();
        return new SpaceSelectorImpl<Boolean>() {
            @Override
            @NotNull
            public Boolean reference(@NotNull SpaceReference selectedSpace) {
                // Existence is a plain membership test on the project's space names, so the path
                // must match a name exactly.
                ArrayList<String> spaceNames = WikiTreeProvider.getSpaces(selectedSpace.projectId());
                return spaceNames.contains(selectedSpace.spacePath());
            }
        };
    }

}
