/*
 * Builds the JS that opens test-run creation in a project, optionally from a template.
 * buildMethodCall requires a resolvable project and the test-run create permission.
 * buildCreateTestRunCall then checks that any template exists within that project and is flagged
 * as a template. Each failure produces a single localized alert instead of the create call.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.internal.InternalTestRuns;
import com.cydevia.alm.shared.api.utils.html.JsMethodInvocationBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsCreateTestRunBuilder;

import org.jetbrains.annotations.NotNull;

public class JsActionsCreateTestRunBuilderImpl extends JsActionsWithInProjectTemplateBuilderImpl<JsActionsCreateTestRunBuilder>
	implements JsActionsCreateTestRunBuilder {

    public JsActionsCreateTestRunBuilderImpl(
	    @NotNull RichPageRenderingContext context,
	    @NotNull InternalHtmlBuilderTarget target) {
	super(context, target);
    }

    @Override
    protected void buildMethodCall(@NotNull JsMethodInvocationBuilder methodBuilder) {
	final Project configuredProject = getConfiguredProject();
	// A null project is reported as not found, the same as an unresolvable one.
	if (configuredProject != null && !configuredProject.isUnresolvable()) {
	    // The cast assumes the transaction's test-run API is the internal type that exposes
	    // canCreate; any other type would throw ClassCastException.
	    final boolean canCreateTestRun = ((InternalTestRuns) context.transaction().testRuns()).canCreate(projectId);
	    if (canCreateTestRun) {
		buildCreateTestRunCall(methodBuilder);
	    } else {
		methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
			.string(context.localization().getString("js.actions.createTestRun.no.permission"));
	    }
	} else {
	    methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
		    .string(context.localization().getString("js.actions.project.not.found"));
	}
    }

    private void buildCreateTestRunCall(@NotNull JsMethodInvocationBuilder methodBuilder) {
	if (templateId != null) {
	    // Unlike plans, the template is looked up by id within projectId rather than by path.
	    final TestRun testRunTemplate = new TestRunReference(projectId, templateId).get(context.transaction());
	    if (testRunTemplate.isUnresolvable()) {
		methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
			.string(context.localization().getString("js.actions.createTestRun.unresolved.template", templateId));
		return;
	    } else if (!testRunTemplate.fields().isTemplate().get()) {
		methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
			.string(context.localization().getString("js.actions.createTestRun.not.template", templateId));
		return;
	    }
	}
	
	// templateId may be null here, in which case no template is passed to the call.
	methodBuilder.call("createTestRun").escapeForAttribute(escapeForAttribute)
		.string(projectId)
		.string(templateId);
    }
}
