/*
 * Renders a module's home page for preview. The module is wrapped in a ProxyDocument read through
 * the given transaction, and a DocumentRenderer with the PREVIEW target and empty parameters
 * renders that document's home page HTML. The renderer is returned after rendering.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.server.api.model.document.ProxyDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.document.DocumentRenderer;
import com.cydevia.alm.shared.dle.document.DocumentRendererParameters;
import com.cydevia.alm.tracker.model.IModule;

import org.jetbrains.annotations.NotNull;

public class DleDocumentUtils {
    private DleDocumentUtils() {
        // intentionally empty
    }

    @NotNull
    public static DocumentRenderer renderDocument(@NotNull IModule sourceModule, @NotNull InternalReadOnlyTransaction transaction) {
        ProxyDocument document = new ProxyDocument(sourceModule, transaction);
        final DocumentRenderer documentRenderer = new DocumentRenderer(transaction, document, RichTextRenderTarget.PREVIEW, DocumentRendererParameters.empty);
        String content = document.getHomePageContentHtml();
        // A module with no home page content passes an empty string instead of null, so render
        // always receives a non-null string.
        documentRenderer.render(content != null ? content : "");
        return documentRenderer;
    }
}
