/*
 * Emits a client-side print call for a page or document chosen by project, space and name, taking
 * those settings from the document-aware builder chain it extends. When the call is built, a
 * document name is required first. A resolvable rich page is then preferred, and a resolvable
 * document is the fallback. Otherwise the builder emits an alert carrying a localized not-found
 * message.
 */
package com.cydevia.alm.server.api.utils.js.impl;

import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.utils.html.JsMethodInvocationBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsPrintBuilder;

import org.jetbrains.annotations.NotNull;

public class JsActionsPrintBuilderImpl extends JsActionsWithDocumentBuilderImpl<JsActionsPrintBuilder> implements JsActionsPrintBuilder {

    public JsActionsPrintBuilderImpl(@NotNull RichPageRenderingContext context, @NotNull @SuppressWarnings("rawtypes") InternalHtmlBuilderTarget target) {
        super(context, target);
    }

    @Override
    protected void buildMethodCall(@NotNull @SuppressWarnings("rawtypes") JsMethodInvocationBuilder methodBuilder) {
        // Throws a user-friendly exception before any lookup when neither the constructor nor
        // name() left a document name set.
        checkDocumentName();
        Document configuredDocument = getConfiguredDocument();
        RichPage configuredRichPage = getConfiguredRichPage();
        if (!configuredRichPage.isUnresolvable()) {
            // A revision is passed only when the rendering context's current object is this same
            // page; otherwise the last argument is null.
            methodBuilder.call("printRichPage").escapeForAttribute(escapeForAttribute).string(projectId).string(spaceId).string(documentName).string(getConfiguredRevision(configuredRichPage));
        } else if (configuredDocument != null && !configuredDocument.isUnresolvable()) {
            // The document branch never passes a revision, so its last argument is null.
            methodBuilder.call("printDocument").escapeForAttribute(escapeForAttribute).string(projectId).string(spaceId).string(documentName).string(null);
        } else {
            // Reached when neither lookup resolves, including when getConfiguredDocument returns
            // null because no project id is set.
            methodBuilder.call("alert").escapeForAttribute(escapeForAttribute).string(context.localization().getString("js.actions.page.not.found"));
        }
    }

}
