/*
 * Selects a test run by path, by project and id, or from an old API object, turning the choice
 * into a TestRunReference that carries the selector's current revision. Each route ends in ids,
 * which validates its arguments, marks the selector finished and passes the reference to the
 * inherited reference method. The revision must therefore be set before ids is called.
 */
package com.cydevia.alm.server.api.model.tr;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.ModelObjectSelectorImpl;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.TestRunSelector;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public abstract class TestRunSelectorImpl<T> extends ModelObjectSelectorImpl<T, TestRunSelector<T>, TestRunReference> implements TestRunSelector<T> {

    @Override
    public @NotNull T path(@NotNull String path) {
        // The path must contain a project id; notNull is applied to it before delegating.
        TestRunReference reference = TestRunReference.fromPath(path);
        return ids(ObjectUtils.notNull(reference.projectId()), reference.id());
    }

    @Override
    public @NotNull T ids(@NotNull String projectId, @NotNull String id) {
        // Runs before validation, so a selector that is already finished is rejected before its
        // arguments are looked at.
        checkFinished();
        if (id == null) {
            throw new IllegalArgumentException("'id' is null");
        }
        if (projectId == null) {
            throw new IllegalArgumentException("'projectId' is null");
        }
        // Set only after both ids pass; the reference captures the revision current at this point.
        finished = true;
        return reference(new TestRunReference(projectId, id, revision, null));
    }

    @Override
    @GwtIncompatible
    public @NotNull T oldApiObject(@NotNull IPObject object) {
        ITestRun testRun = (ITestRun) object;
        // The revision is taken from the old object first, so the reference built by ids uses it.
        TestRunSelector<T> selector = revision(testRun.getRevision());
        return selector.ids(testRun.getProjectId(), testRun.getId());
    }
}
