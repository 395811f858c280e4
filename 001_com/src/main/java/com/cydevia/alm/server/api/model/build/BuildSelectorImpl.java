/*
 * Base for build selectors. ids checks both arguments and wraps them in a BuildReference, then
 * hands it to the subclass's reference method, which decides what object is returned.
 */
package com.cydevia.alm.server.api.model.build;

import com.cydevia.alm.shared.api.model.build.BuildReference;
import com.cydevia.alm.shared.api.model.build.BuildSelector;

import org.jetbrains.annotations.NotNull;

public abstract class BuildSelectorImpl<T> implements BuildSelector<T> {
    @SuppressWarnings("ConstantConditions")
    @Override
    @NotNull
    public final T ids(@NotNull String projectId, @NotNull String id) {
        // @NotNull is not enforced at run time, so nulls are checked by hand; projectId is checked
        // first.
        if (projectId == null) {
            throw new IllegalArgumentException("'projectId' is null");
        }
        if (id == null) {
            throw new IllegalArgumentException("'id' is null");
        }
        return reference(new BuildReference(projectId, id));
    }
}
