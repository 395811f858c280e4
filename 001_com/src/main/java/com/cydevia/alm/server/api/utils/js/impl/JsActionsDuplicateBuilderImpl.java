/*
 * Builds the JS call that duplicates the configured document, passing its name, space and project,
 * or a page-not-found alert when that document cannot be found.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.utils.html.JsMethodInvocationBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsDuplicateBuilder;

import org.jetbrains.annotations.NotNull;

 public class JsActionsDuplicateBuilderImpl extends JsActionsWithDocumentBuilderImpl<JsActionsDuplicateBuilder>
	     implements JsActionsDuplicateBuilder {

     public JsActionsDuplicateBuilderImpl(
     	    @NotNull RichPageRenderingContext context,
     	    @NotNull InternalHtmlBuilderTarget target) {
     	super(context, target);
     }

     @Override
     protected void buildMethodCall(@NotNull JsMethodInvocationBuilder methodBuilder) {

 	// The document name check runs before the document is looked up.
 	checkDocumentName();
 	final Document configuredDocument = getConfiguredDocument();

 	// A null document and an unresolvable one both lead to the page-not-found alert.
 	if (configuredDocument != null && !configuredDocument.isUnresolvable()) {
 	    // Arguments are ordered name, then space, then project.
 	    methodBuilder.call("duplicateDocument")
		    .escapeForAttribute(escapeForAttribute)
 		    .string(documentName)
 		    .string(spaceId)
 		    .string(projectId);
 	} else {
 	    methodBuilder.call("alert")
 		    .escapeForAttribute(escapeForAttribute)
 		    .string(context.localization().getString("js.actions.page.not.found"));
 	}
     }
}
