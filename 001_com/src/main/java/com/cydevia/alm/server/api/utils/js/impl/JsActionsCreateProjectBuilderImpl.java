/*
 * Builds the JS call that opens project creation, with a fixed false first argument and a
 * configurable flag for selecting the new project afterwards. Unlike the other action builders, it
 * performs no permission or existence checks.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.utils.html.JsMethodInvocationBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsCreateProjectBuilder;

import org.jetbrains.annotations.NotNull;

public class JsActionsCreateProjectBuilderImpl extends JsActionsBuilderImplBase<JsActionsCreateProjectBuilder>
	implements JsActionsCreateProjectBuilder {

    /**
     * Stays false unless selectAfterCreation is called.
     */
    private boolean selectAfterCreation;

    public JsActionsCreateProjectBuilderImpl(RichPageRenderingContext context, InternalHtmlBuilderTarget target) {
	super(context, target);
    }

    @Override
    @NotNull
    public JsActionsCreateProjectBuilderImpl selectAfterCreation(final boolean selectAfterCreation) {
	this.selectAfterCreation = selectAfterCreation;
	return this;
    }

    @Override
    protected void buildMethodCall(@NotNull JsMethodInvocationBuilder methodBuilder) {
	// The first boolean argument is false on every call this builder produces.
	methodBuilder.call("createProject")
		.escapeForAttribute(escapeForAttribute)
		.bool(false)
		.bool(selectAfterCreation);
    }
}
