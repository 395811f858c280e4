/*
 * Builds the JS that opens a PDF export URL in the top window, for either a rich page or a
 * document. Setters store the paper size, orientation and two flags, which getExportPageParameters
 * turns into a string map. buildMethodCall prefers the rich page when it resolves, falls back to
 * the document, and otherwise emits an alert.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.JsMethodInvocationBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsExportToPdfBuilder;
import com.cydevia.alm.shared.dle.export.DlePdfExportUrlGenerator;
import com.cydevia.alm.shared.rpe.export.RpePdfExportUrlGenerator;

import org.jetbrains.annotations.NotNull;

public class JsActionsExportToPdfBuilderImpl extends JsActionsWithDocumentBuilderImpl<JsActionsExportToPdfBuilder>
	implements JsActionsExportToPdfBuilder {

    /**
     * Holds "Portrait", the value used for orientation unless the caller sets another.
     */
    private final String orientationLandscape = "Portrait";
    private final String paperSizeA4 = "A4";

    /**
     * A4 unless paperSize is called.
     */
    @NotNull
    private String paperSize = paperSizeA4;

    @NotNull
    private String orientation = orientationLandscape;

    /**
     * Both flags default to true and are sent as the strings "true" or "false".
     */
    private boolean adjustWidth = true;
    private boolean includeHeaderFooter = true;

    public JsActionsExportToPdfBuilderImpl(
	    @NotNull final RichPageRenderingContext context,
	    @NotNull final InternalHtmlBuilderTarget target) {
	super(context, target);
    }

    @Override
    @NotNull
    public JsActionsExportToPdfBuilderImpl paperSize(@NotNull String paperSize) {
	this.paperSize = paperSize;
	return this;
    }

    @Override
    @NotNull
    public JsActionsExportToPdfBuilderImpl orientation(@NotNull String orientation) {
	this.orientation = orientation;
	return this;
    }

    @Override
    @NotNull
    public JsActionsExportToPdfBuilderImpl adjustWidth(boolean adjustWidth) {
	this.adjustWidth = adjustWidth;
	return this;
    }

    @Override
    @NotNull
    public JsActionsExportToPdfBuilderImpl includeHeaderFooter(boolean includeHeaderFooter) {
	this.includeHeaderFooter = includeHeaderFooter;
	return this;
    }

    @Override
    protected void buildMethodCall(@NotNull JsMethodInvocationBuilder methodBuilder) {
	// The document name check runs before the parameters are built and any page or document is
	// looked up.
	checkDocumentName();
	final StrictMapImpl<String, String> parameters = getExportPageParameters();

	RichPage configuredRichPage = getConfiguredRichPage();

	final Document configuredDocument = getConfiguredDocument();
	// A resolvable rich page wins even when a document is also configured.
	if (!configuredRichPage.isUnresolvable()) {
	    // The page reference is pinned to the configured revision before the URL is generated, and
	    // the URL is encoded before it goes into the JS string argument.
	    final String url = new RpePdfExportUrlGenerator(
		    context.sharedContext(),
		    configuredRichPage.getReference().getWithRevision(getConfiguredRevision(configuredRichPage)),
		    parameters)
		    .generate().toEncodedURL();
	    methodBuilder.call("top.open")
		    .escapeForAttribute(escapeForAttribute)
		    .string(url);
	} else if (configuredDocument != null && !configuredDocument.isUnresolvable()) {
	    // For documents, the document export generator is given the reference without any
	    // revision.
	    final String url = new DlePdfExportUrlGenerator(
		    context.sharedContext(),
		    configuredDocument.getReference(),
		    parameters)
		    .generate().toEncodedURL();
	    methodBuilder.call("top.open")
		    .escapeForAttribute(escapeForAttribute)
		    .string(url);
	} else {
	    // Reached when the rich page is unresolvable and the document is null or unresolvable.
	    methodBuilder.call("alert")
		    .escapeForAttribute(escapeForAttribute)
		    .string(context.localization().getString("js.actions.page.not.found"));
	}
    }

    @NotNull
    private StrictMapImpl<String, String> getExportPageParameters() {
	// With the defaults, the map holds pdf=true, paperSize=A4, orientation=Portrait,
	// adjustWidth=true and includeHeaderFooter=true.
	final StrictMapImpl<String, String> parameters = new StrictMapImpl<>();
	parameters.put("pdf", "true");
	parameters.put("paperSize", paperSize);
	parameters.put("orientation", orientation);
	parameters.put("adjustWidth", String.valueOf(adjustWidth));
	parameters.put("includeHeaderFooter", String.valueOf(includeHeaderFooter));
	return parameters;
    }
}
