/*
 * Adds an optional template id to the project-level builder for subclasses whose actions work from
 * a template within a project. Unlike the space and document builders, changing the project leaves
 * the template id untouched.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsWithInProjectTemplateBuilder;
import com.cydevia.alm.shared.api.utils.js.JsActionsWithProjectBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JsActionsWithInProjectTemplateBuilderImpl<T extends JsActionsWithInProjectTemplateBuilder & JsActionsWithProjectBuilder> extends JsActionsWithProjectBuilderImpl<T>
        implements JsActionsWithInProjectTemplateBuilder<T> {

    /**
     * Null until template() is called, because the constructor sets no default.
     */
    @Nullable
    protected String templateId;

    public JsActionsWithInProjectTemplateBuilderImpl(@NotNull RichPageRenderingContext context, @NotNull @SuppressWarnings("rawtypes") InternalHtmlBuilderTarget target) {
        super(context, target);
    }

    @Override
    @NotNull
    public T template(@Nullable String templateId) {
        // A null argument is stored as given and unsets any earlier template; this is returned for
        // chaining.
        this.templateId = templateId;
        @SuppressWarnings("unchecked") T result = (T) this;
        return result;
    }
}
