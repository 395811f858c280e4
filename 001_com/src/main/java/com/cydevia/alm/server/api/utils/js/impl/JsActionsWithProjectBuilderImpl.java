/*
 * Root of the chained builder hierarchy, holding a project id that defaults to the project of the
 * rendering context's current object. The id can be resolved to a Project through the context
 * transaction. Each setter returns this cast to T, so subclasses keep their own fluent type
 * through the chain.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.project.ProjectReference;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsWithProjectBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JsActionsWithProjectBuilderImpl<T extends JsActionsWithProjectBuilder> extends JsActionsBuilderImplBase<T>
        implements JsActionsWithProjectBuilder<T> {

    @Nullable
    protected String projectId;

    public JsActionsWithProjectBuilderImpl(@NotNull RichPageRenderingContext context, @NotNull @SuppressWarnings("rawtypes") InternalHtmlBuilderTarget target) {
        super(context, target);
        // The constructor assumes the context has a current object, and takes the project id from
        // the reference to that object's current version.
        projectId = ObjectUtils.notNull(context.object()).getReferenceToCurrent().projectId();
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    @NotNull
    public T project(@Nullable String projectId) {
        // Null is accepted here; later lookups then yield no project.
        this.projectId = projectId;
        return (T) this;
    }

    @Nullable
    protected Project getConfiguredProject() {
        // A null project id gives null without building a reference or touching the transaction.
        if (projectId != null) {
            ProjectReference projectReference = new ProjectReference(projectId);
            return projectReference.get(context.transaction());
        }

        return null;
    }
}
