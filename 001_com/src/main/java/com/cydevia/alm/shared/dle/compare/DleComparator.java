/*
 * Renders two documents to cleaned HTML and passes both renderings to the transaction's HTML
 * comparison, returning the difference markup. The new document is rendered first and the old one
 * second, and the same resolved-comments map instance is handed to both renderers in that order.
 * An optional pre-processor is called on each side's rich text document before it is rendered, and
 * it is told which side it is working on. The target and pre-processor setters must be called
 * before renderDiff to have any effect.
 */
package com.cydevia.alm.shared.dle.compare;

import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.document.DocumentRenderer;
import com.cydevia.alm.shared.dle.document.DocumentRendererParameters;
import com.cydevia.alm.shared.rt.document.ServerRichTextDocumentImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleComparator {
    @NotNull
    private InternalDocument oldDocument;
    @NotNull
    private InternalDocument newDocument;
    @Nullable
    private DlePreProcessor preProcessor;
    @Nullable
    private String oldQuery;
    @Nullable
    private String newQuery;
    /**
     * Defaults to the compare target; setTarget can replace it before rendering.
     */
    @NotNull
    private RichTextRenderTarget target = RichTextRenderTarget.COMPARE;
    @NotNull
    private InternalReadOnlyTransaction transaction;

    public DleComparator(@NotNull InternalDocument oldDocument, @NotNull InternalDocument newDocument, @Nullable String oldQuery, @Nullable String newQuery, @NotNull InternalReadOnlyTransaction transaction) {
        super();
        this.oldDocument = oldDocument;
        this.newDocument = newDocument;
        this.oldQuery = oldQuery;
        this.newQuery = newQuery;
        this.transaction = transaction;
        // Starts with no pre-processor, so the renderer hook in renderDocument does nothing until
        // setPreProcessor is called.
        this.preProcessor = null;
    }

    /**
     * Package-private fluent setter; it returns this so that it can be chained straight after the
     * constructor.
     */
    DleComparator setPreProcessor(@NotNull DlePreProcessor preProcessor) {
        this.preProcessor = preProcessor;
        return this;
    }

    DleComparator setTarget(@NotNull RichTextRenderTarget target) {
        this.target = target;
        return this;
    }

    @NotNull
    public String renderDiff() {
        // Shared by both renderings below, so the order of the two calls matters: the new side
        // runs first with the old-version flag false, then the old side runs with it true.
        StrictMap<String, Boolean> resolvedComments = new StrictMapImpl<String, Boolean>();
        final String newDocHtml = renderDocument(newDocument, newQuery, resolvedComments, false);
        final String oldDocHtml = renderDocument(oldDocument, oldQuery, resolvedComments, true);

        // The comparison receives the old HTML, then the new HTML, then whether the UI is in
        // high-contrast mode.
        return transaction.utils().compareCleanedHtml(oldDocHtml, newDocHtml, transaction.context().uiMode().isHighContrast());
    }

    private String renderDocument(@NotNull InternalDocument document, @Nullable String query, @NotNull StrictMap<String, Boolean> resolvedComments, boolean oldVersionOfDocument) {

        final DocumentRendererParameters params = new DocumentRendererParameters();
        params.query = query;

        // The anonymous subclass sends the renderer's preProcess hook to the configured
        // pre-processor and forwards the oldVersionOfDocument flag, so one pre-processor can treat
        // the two sides differently.
        DocumentRenderer documentRenderer = new DocumentRenderer(transaction, document, target, params, resolvedComments, oldVersionOfDocument) {
            @Override
            protected void preProcess(@NotNull ServerRichTextDocumentImpl richTextDocument) {
                if (preProcessor != null) {
                    preProcessor.preProcess(richTextDocument, oldVersionOfDocument);
                }
            }
        };

        // HTML clean-up is switched on for each side before rendering, and compareCleanedHtml then
        // consumes that output.
        documentRenderer.getRenderingContext().setCleanUpHtml(true);

        // A document with no home page content is rendered from an empty string instead of null.
        final String content = document.getHomePageContentHtml();
        return documentRenderer.render(content != null ? content : "");
    }

    /**
     * Callback run on each side's rich text document before it is rendered; the boolean is true
     * only for the old side.
     */
    public static interface DlePreProcessor {
        void preProcess(@NotNull ServerRichTextDocumentImpl richTextDocument, boolean oldVersionOfDocument);
    }

}
