/*
 * Selects a plan by path, by project id and plan id, or from an old-API plan object, and turns
 * each choice into a PlanReference passed to reference(). path() and oldApiObject() both end in
 * ids(), which marks the selector finished so it can complete only one selection.
 */
package com.cydevia.alm.server.api.model.plan;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.ModelObjectSelectorImpl;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.PlanSelector;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public abstract class PlanSelectorImpl<T> extends ModelObjectSelectorImpl<T, PlanSelector<T>, PlanReference> implements PlanSelector<T> {

    @Override
    @NotNull
    public T path(@NotNull String path) {
        PlanReference reference = PlanReference.fromPath(path);
        return ids(ObjectUtils.notNull(reference.projectId()), reference.id());
    }

    @NotNull
    @Override
    public T ids(@NotNull String projectId, @NotNull String id) {
        // checkFinished runs before the null checks, and finished is set only after both ids pass,
        // so a call that throws leaves the selector usable.
        checkFinished();

        if (id == null) {
            throw new IllegalArgumentException("'id' is null");
        }
        if (projectId == null) {
            throw new IllegalArgumentException("'projectId' is null");
        }

        finished = true;
        // The reference carries whatever revision was set on the selector before this call.
        return reference(new PlanReference(projectId, id, revision, null));
    }

    @NotNull
    @Override
    @GwtIncompatible
    public T oldApiObject(@NotNull IPObject object) {
        IPlan plan = (IPlan) object;
        // The plan's own revision is applied before ids(), so the reference points at that
        // revision of the plan.
        return revision(plan.getRevision()).ids(plan.getProjectId(), plan.getId());
    }
}
