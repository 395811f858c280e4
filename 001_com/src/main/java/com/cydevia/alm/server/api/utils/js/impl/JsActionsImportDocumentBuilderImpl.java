/*
 * Builds the JS that opens document import into a space, or a localized alert. A configured
 * project that is unresolvable is rejected first. Otherwise the space is resolved and the document
 * create permission for that project and space is checked, and when the space is missing that
 * alert takes precedence over the permission one.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.utils.html.JsMethodInvocationBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsImportDocumentBuilder;

import org.jetbrains.annotations.NotNull;

public class JsActionsImportDocumentBuilderImpl extends JsActionsWithSpaceBuilderImpl<JsActionsImportDocumentBuilder>
	implements JsActionsImportDocumentBuilder {

    public JsActionsImportDocumentBuilderImpl(@NotNull RichPageRenderingContext context,
	    @NotNull InternalHtmlBuilderTarget target) {
	super(context, target);
    }

    @Override
    protected void buildMethodCall(@NotNull final JsMethodInvocationBuilder methodBuilder) {

	final Project configuredProject = getConfiguredProject();

	// A null project is not rejected here; the checks below then use projectId and spaceId as
	// given.
	if (configuredProject != null && configuredProject.isUnresolvable()) {
	    methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
		    .string(context.localization().getString("js.actions.project.not.found"));
	} else {
	    // Both checks run before branching, so the permission query runs even when the space is
	    // missing.
	    boolean isResolvableSpace = !(new SpaceReference(projectId, spaceId).get(context.transaction())).isUnresolvable();
	    boolean canCreateDocument = context.transaction().documents().can().inSpace().project(projectId).space(spaceId).create();
	    if (isResolvableSpace && canCreateDocument) {
		methodBuilder.call("importDocument")
			.escapeForAttribute(escapeForAttribute)
			.string(spaceId)
			.string(projectId);
	    } else if (!isResolvableSpace) {
		// Reached when the space is missing, whether or not permission was granted.
		methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
			.string(context.localization().getString("js.actions.importDocument.unresolved.space", spaceId));
	    } else {
		// The space resolves but document create permission is not granted.
		methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
			.string(context.localization().getString("js.actions.createDocument.no.permission"));
	    }
	}
    }
}
