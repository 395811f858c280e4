/*
 * Extends the project builder with a space id, which defaults to the space of the page being
 * rendered. For subclasses, it combines project and space into a SpaceReference used for lookups.
 * Setting a project clears the space, because the reference is built from both ids together. For
 * that reason, space() must follow project() in a chain.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsWithProjectBuilder;
import com.cydevia.alm.shared.api.utils.js.JsActionsWithSpaceBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JsActionsWithSpaceBuilderImpl<T extends JsActionsWithSpaceBuilder & JsActionsWithProjectBuilder> extends JsActionsWithProjectBuilderImpl<T>
        implements JsActionsWithSpaceBuilder<T> {

    /**
     * Null when the context has no page, or after project() until space() is called again.
     */
    @Nullable
    protected String spaceId;

    public JsActionsWithSpaceBuilderImpl(@NotNull RichPageRenderingContext context, @NotNull @SuppressWarnings("rawtypes") InternalHtmlBuilderTarget target) {
        super(context, target);
        RichPage richPage = context.page();
        spaceId = richPage == null ? null : richPage.fields().spaceId().get();
    }

    @Override
    @NotNull
    public T space(@Nullable String spaceId) {
        this.spaceId = spaceId;
        @SuppressWarnings("unchecked") T result = (T) this;
        return result;
    }

    @Override
    @NotNull
    public T project(@Nullable String projectId) {
        super.project(projectId);
        // For example, project("a").space("s") keeps the space "s", while space("s").project("a")
        // ends with a null space id.
        this.spaceId = null;
        @SuppressWarnings("unchecked") T result = (T) this;
        return result;
    }

    @NotNull
    protected SpaceReference getConfiguredSpaceReference() {
        // Either id may be null here; the reference is built from them as they stand, with no
        // check.
        return new SpaceReference(projectId, spaceId);
    }

    @NotNull
    protected Space getConfiguredSpace() {
        SpaceReference spaceReference = getConfiguredSpaceReference();
        return spaceReference.get(context.transaction());
    }
}
