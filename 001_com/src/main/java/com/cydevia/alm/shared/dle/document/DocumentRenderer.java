package com.cydevia.alm.shared.dle.document;

import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.LazyLoadParams;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.document.ServerRichTextDocumentImpl;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders the content of a document (its home page HTML with the work items it refers to) for
 * one target, e.g. the editor, a preview, printing or a comparison.
 */
public class DocumentRenderer {

    @NotNull
    private final InternalReadOnlyTransaction transaction;
    @NotNull
    private final InternalDocument document;
    @NotNull
    private final DocumentRendererParameters parameters;
    @NotNull
    private final RichTextRenderingContext renderingContext;
    @NotNull
    private final FieldRichTextRenderer fieldRenderer;
    @Nullable
    private ServerRichTextDocumentImpl richTextDocument;

    /**
     * Renders for the editor in the document's own transaction.
     */
    public DocumentRenderer(@NotNull InternalDocument document) {
        // The cast throws ClassCastException if the document's transaction is not an
        // InternalReadOnlyTransaction.
        this((InternalReadOnlyTransaction) document.transaction(), document, RichTextRenderTarget.EDITOR, DocumentRendererParameters.empty);
    }

    public DocumentRenderer(@NotNull InternalReadOnlyTransaction transaction, @NotNull InternalDocument document,
            @NotNull RichTextRenderTarget target, @NotNull DocumentRendererParameters parameters) {
        this(transaction, document, target, parameters, null, null, false);
    }

    /**
     * With lazy loading, work items out of view are rendered as placeholders loaded later.
     */
    public DocumentRenderer(@NotNull InternalReadOnlyTransaction transaction, @NotNull InternalDocument document,
            @NotNull RichTextRenderTarget target, @NotNull DocumentRendererParameters parameters, @Nullable LazyLoadParams lazyLoadParams) {
        this(transaction, document, target, parameters, lazyLoadParams, null, false);
    }

    /**
     * For comparisons: the resolved state of comments by id, and whether this is the older of the
     * compared versions.
     */
    public DocumentRenderer(@NotNull InternalReadOnlyTransaction transaction, @NotNull InternalDocument document,
            @NotNull RichTextRenderTarget target, @NotNull DocumentRendererParameters parameters,
            @Nullable StrictMap<String, Boolean> resolvedComments, boolean oldVersionOfDocument) {
        this(transaction, document, target, parameters, null, resolvedComments, oldVersionOfDocument);
    }

    private DocumentRenderer(@NotNull InternalReadOnlyTransaction transaction, @NotNull InternalDocument document,
            @NotNull RichTextRenderTarget target, @NotNull DocumentRendererParameters parameters, @Nullable LazyLoadParams lazyLoadParams,
            @Nullable StrictMap<String, Boolean> resolvedComments, boolean oldVersionOfDocument) {
        this.transaction = transaction;
        this.document = document;
        this.parameters = parameters;
        // The same field renderer goes to the parsed document and to the DLE part of the context,
        // so both render fields alike.
        this.fieldRenderer = transaction.documents().createFieldRichTextRenderer();
        this.renderingContext = new RichTextRenderingContext(transaction.context(), target);
        renderingContext.setTransaction(transaction);
        renderingContext.setMainObjectReference(document.getReference());
        renderingContext.setDocumentRender(true);
        renderingContext.setExportId(parameters.exportId);
        renderingContext.setRenderWikiAsSources(parameters.renderWikiAsSources);
        renderingContext.setSkipResolvableContent(parameters.skipResolvableContent);
        // Without lazy load parameters the context keeps its own defaults for lazy loading and the
        // current revision.
        if (lazyLoadParams != null) {
            renderingContext.setDocumentLazyLoad(lazyLoadParams.isDocumentLazyLoad());
            renderingContext.setCurrentDocumentRevision(lazyLoadParams.getCurrentDocumentRevision());
        }
        renderingContext.dle().setFieldRenderer(fieldRenderer);
        renderingContext.dle().setQuery(parameters.query);
        renderingContext.dle().setLanguage(parameters.language);
        renderingContext.dle().setResolvedCommentMarksExcluded(parameters.resolvedCommentMarksExcluded);
        // Null and false unless the renderer was built for a comparison.
        renderingContext.dle().setResolvedComments(resolvedComments);
        renderingContext.dle().setOldVersionOfDocument(oldVersionOfDocument);
    }

    /**
     * Parses the document HTML, lets {@link #preProcess} adjust it, and renders it for the target.
     */
    @NotNull
    public String render(@NotNull String html) {
        // Every call reuses the same rendering context, so settings made through
        // getRenderingContext carry over between renders.
        StrictList<HtmlNode> nodes = transaction.documents().parseHtmlFragment(html);
        ServerRichTextDocumentImpl parsed = new ServerRichTextDocumentImpl(document, nodes, fieldRenderer, parameters.query);
        // Stored before preProcess so that a subclass can already reach it through
        // getRichTextDocument there.
        this.richTextDocument = parsed;
        preProcess(parsed);
        // The target chooses the builder to use from the one the context creates.
        HtmlBuilder builder = renderingContext.getRenderTarget().selectBuilderTarget(transaction.context().createHtmlBuilderFor());
        parsed.render(builder, renderingContext);
        return builder.toString();
    }

    /**
     * Hook to change the parsed document before it is rendered; does nothing here.
     */
    protected void preProcess(@NotNull ServerRichTextDocumentImpl richTextDocument) {
    }

    /**
     * The document parsed by the last {@link #render(String)}.
     */
    @NotNull
    public ServerRichTextDocumentImpl getRichTextDocument() {
        // Set only by render; asking before any render throws IllegalStateException.
        if (richTextDocument == null) {
            throw new IllegalStateException("Nothing was rendered yet");
        }
        return richTextDocument;
    }

    @NotNull
    public RichTextRenderingContext getRenderingContext() {
        return renderingContext;
    }
}
