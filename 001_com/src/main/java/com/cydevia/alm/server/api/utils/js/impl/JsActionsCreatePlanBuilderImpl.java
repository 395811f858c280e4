/*
 * Builds the JS that opens plan creation, optionally under a parent plan and from a template,
 * after validating each of them. buildMethodCall requires a resolvable project and the plan create
 * permission in that project's scope. buildCreatePlanCall then checks the template and the parent
 * by path. Any failure emits a single localized alert instead of the create call.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.PlansInScopePermissions;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.utils.html.JsMethodInvocationBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsCreatePlanBuilder;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsActionsCreatePlanBuilderImpl extends JsActionsWithInProjectTemplateBuilderImpl<JsActionsCreatePlanBuilder>
	implements JsActionsCreatePlanBuilder {

    /**
     * Path of the plan under which the new plan is created; null means no parent is checked and
     * null is sent.
     */
    @Nullable
    private String parentPath;

    public JsActionsCreatePlanBuilderImpl(
	    @NotNull RichPageRenderingContext context,
	    @NotNull InternalHtmlBuilderTarget target) {
	super(context, target);
    }

    @Override
    @NotNull
    public JsActionsCreatePlanBuilder parentPath(@Nullable String parentPath) {
	this.parentPath = parentPath;
	return this;
    }

    @Override
    protected void buildMethodCall(@NotNull JsMethodInvocationBuilder methodBuilder) {
	final Project configuredProject = getConfiguredProject();

	// Unlike the artifact and import builders, a null project is reported as not found here, the
	// same as an unresolvable one.
	if (configuredProject != null
	    && !configuredProject.isUnresolvable()) {

	    final ScopeSelector<PlansInScopePermissions> scopeSelector = 
		  context.transaction().plans().can().inScope();
	    // ObjectUtils.notNull guards the nullable projectId before it is used in the scope
	    // permission query.
	    final boolean canCreatePlan = scopeSelector.forProject(ObjectUtils.notNull(projectId)).create();

	    if (canCreatePlan) {
		buildCreatePlanCall(methodBuilder);
	    } else {
		methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
			.string(context.localization().getString("js.actions.createPlan.no.permission"));
	    }
	} else {
	    methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
		    .string(context.localization().getString("js.actions.project.not.found"));
	}
    }

    private void buildCreatePlanCall(@NotNull JsMethodInvocationBuilder methodBuilder) {
	// The template is validated before the parent, so when both are bad the alert reports the
	// template.
	if (templateId != null) {
	    // The template is looked up by path, not as an id within projectId.
	    final Plan planTemplate = PlanReference.fromPath(templateId).get(context.transaction());
	    if (planTemplate.isUnresolvable()) {
		methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
			.string(context.localization().getString("js.actions.createPlan.unresolved.template", templateId));
		return;
	    } else if (!planTemplate.fields().isTemplate().get()) {
		methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
			.string(context.localization().getString("js.actions.createPlan.not.template", templateId));
		return;
	    }
	}
	if (parentPath != null) {
	    Plan parentPlan = PlanReference.fromPath(parentPath).get(context.transaction());
	    if (parentPlan.isUnresolvable()) {
		methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
			.string(context.localization().getString("js.actions.createPlan.unresolved.parentPlan", parentPath));
		return;
	    } else if (parentPlan.fields().isTemplate().get()) {
		methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
			.string(context.localization().getString("js.actions.createPlan.parentPlanCanNotBeTemplate"));
		return;
	    }
	}

	// parentPath and templateId may still be null here and are passed as they stand.
	methodBuilder.call("createChildPlan").escapeForAttribute(escapeForAttribute)
		.string(projectId)
		.string(parentPath)
		.string(templateId);
    }
}
