/*
 * Builds the JS that opens the new-artifact dialog for a configured project and space, or an alert
 * when that is not possible. It first rejects a project that is set but unresolvable. Otherwise it
 * asks the dialog provider for a configuration computed from the project id, space id and
 * read-only transaction, and passes that configuration's license and permission flags as booleans.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.JsMethodInvocationBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsCreateArtifactBuilder;
import com.cydevia.alm.shared.rpe.RpePermissions;
import com.cydevia.alm.shared.tracker.create.NewArtifactDialogConfiguration;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class JsActionsCreateArtifactBuilderImpl extends JsActionsWithSpaceBuilderImpl<JsActionsCreateArtifactBuilder>
    implements JsActionsCreateArtifactBuilder {

    public JsActionsCreateArtifactBuilderImpl(
	    @NotNull RichPageRenderingContext context,
	    @NotNull InternalHtmlBuilderTarget target) {
	super(context, target);
    }

    @Override
    protected void buildMethodCall(@NotNull JsMethodInvocationBuilder methodBuilder) {
	final Project configuredProject = getConfiguredProject();
	// A null project is not treated as missing here; that case falls through to the dialog
	// configuration with whatever projectId and spaceId hold.
	if (configuredProject != null && configuredProject.isUnresolvable()) {
	    methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
		    .string(context.localization().getString("js.actions.project.not.found"));
	} else {
	    // The cast assumes the context's transaction is the internal read-only kind; any other
	    // type would throw ClassCastException.
	    final NewArtifactDialogConfiguration configuration = 
		    new RpePermissions.NewArtifactDialogProviderImpl().getConfiguration(
			    projectId, 
			    spaceId, 
			    (InternalReadOnlyTransaction)context.transaction());
	    if (configuration.shouldBeShown()) {
		// Arguments are positional in the generated call: two ids, then four license flags, then
		// three permission flags, and last a flag that is true when cannotUseReqIfReason is empty.
		methodBuilder.call("createNewArtifact").escapeForAttribute(escapeForAttribute)
			.string(projectId)
			.string(spaceId)
			.bool(configuration.hasLicenseCreateDocument)
			.bool(configuration.hasLicenseCreateLivePage)
			.bool(configuration.hasLicenseCreateInfoPage)
			.bool(configuration.hasLicenseCreateWiki)
			.bool(configuration.hasPermitionCreateDocument)
			.bool(configuration.hasPermitionCreatePage)
			.bool(configuration.hasPermitionCreateWiki)
			.bool(StringUtils.isEmpty(configuration.cannotUseReqIfReason));
	    } else {
		// Shown when the configuration says the dialog should not appear.
		methodBuilder.call("alert").escapeForAttribute(escapeForAttribute)
			.string(context.localization().getString("js.actions.createArtifact.no.permission"));
	    }
	}
    }

}
