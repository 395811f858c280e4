/*
 * Reads the spaces of one project through a read-only transaction. Each space becomes a JSSpace
 * holding its label and its space path, in the order the query yields them. The work runs inside
 * doOutsideBaseline.
 */
package com.cydevia.alm.tracker.web.js.internal.rmw;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.portal.shared.JSSpace;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@GwtIncompatible
class ProjectSpacesLoader {
    private static final IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);

    /**
     * Kept so the runWEx callback can use it; the callback runs only when getProjectSpaces is
     * called.
     */
    private InternalReadOnlyTransaction transaction;
    private String projectId;

    public ProjectSpacesLoader(InternalReadOnlyTransaction transaction, String projectId) {
        this.transaction = transaction;
        this.projectId = projectId;
    }

    @NotNull
    public List<JSSpace> getProjectSpaces() {
        return dataService.doOutsideBaseline(new RunnableWEx<List<JSSpace>>() {
            @Override
            public List<JSSpace> runWEx() throws Exception {
                // A project with no matching spaces yields an empty list, never null.
                List<JSSpace> jsSpaces = new LinkedList<JSSpace>();
                // Spaces are selected by project id and by path(null); each match produces exactly
                // one JSSpace.
                IterableWithSize<Space> spaces = transaction.spaces().getSpaces().project(projectId).path(null);
                for (Space space : spaces) {
                    String label = space.label();
                    String path = space.getReference().spacePath();
                    JSSpace jsSpace = new JSSpace(label, path);
                    jsSpaces.add(jsSpace);
                }
                return jsSpaces;
            }
        });
    }

}
