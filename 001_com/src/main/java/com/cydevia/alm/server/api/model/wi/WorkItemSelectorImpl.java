/*
 * Selects a work item by turning project and id, a path or an old-API object into a
 * WorkItemReference and passing it to reference(). The revision is taken from state set earlier on
 * the selector, so revision() must be called before ids() for the reference to carry it.
 */
package com.cydevia.alm.server.api.model.wi;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.ModelObjectSelectorImpl;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemSelector;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

/**
 * ModelObjectSelector implementation.
 */
public abstract class WorkItemSelectorImpl<T> extends ModelObjectSelectorImpl<T, WorkItemSelector<T>, WorkItemReference> implements WorkItemSelector<T> {

    
    @Override
    @NotNull
    public T ids(@NotNull String projectId, @NotNull String id) {
        // Marks the selector as finished before the reference is built from the stored revision.
        finished = true;
        return reference(new WorkItemReference(projectId, id, revision, null));
    }
    
    @Override
    @NotNull
    public T path(@NotNull String path) {
        return reference(WorkItemReference.fromPath(path));
    }
    
    @Override
    @GwtIncompatible
    @NotNull
    public T oldApiObject(@NotNull IPObject object) {
        IWorkItem wi = (IWorkItem)object;
        // Sets the revision first so the following ids() call puts it into the reference; any
        // object that is not an IWorkItem fails the cast above.
        return revision(wi.getRevision()).ids(wi.getProjectId(), wi.getId());
    }

}
