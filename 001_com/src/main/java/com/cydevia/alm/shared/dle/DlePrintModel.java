/*
 * Prepares a printable rendering of a document's home page. initialize runs only outside client
 * code (GwtIncompatible): it resolves the reference in the transaction, renders the home page HTML
 * for the PRINT target with DocumentRenderer, and records the keys of the rendered wiki content as
 * script element ids. showIn then passes those ids and the HTML to a frame. initialize must run
 * before getHtml or showIn, otherwise the HTML is null and no script ids are set. getUrl points to
 * a fixed print page path that carries the current permutation strong name.
 */
package com.cydevia.alm.shared.dle;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.document.DocumentRenderer;
import com.cydevia.alm.shared.dle.document.DocumentRendererParameters;
import com.cydevia.alm.shared.rt.RichTextPrintableModel;
import com.cydevia.alm.shared.widget.composite.SharedFrame;

import org.jetbrains.annotations.NotNull;

public class DlePrintModel implements RichTextPrintableModel {
    private DocumentReference reference;
    private String html;
    private DocumentRendererParameters documentRendererParameters;
    /**
     * Starts as the empty list, so calling showIn before initialize passes no script ids.
     */
    private ImmutableStrictList<String> scriptElementIds = ImmutableStrictList.EMPTY;

    @SuppressWarnings("unused")
    private DlePrintModel() {
        // Default for serialisation
    }

    public DlePrintModel(final @NotNull DocumentReference reference, @NotNull final DocumentRendererParameters documentRendererParameters) {
        this.reference = reference;
        this.documentRendererParameters = documentRendererParameters;
    }

    @Override
    @NotNull
    public String getUrl() {
        return getPrintUrl();
    }

    @NotNull
    public static String getPrintUrl() {
        // The query parameter carries the permutation strong name from the UI context factory.
        return new StringBuilder("/cydevia/webcontent/dle_print.jsp?permutation=").append(UiContextFactory.getInstance().permutationStrongName())
                .toString();
    }

    @Override
    @NotNull
    public String getHtml() {
        return html;
    }

    @Override
    public void showIn(final @NotNull SharedFrame frame) {
        frame.setScriptIds(scriptElementIds).setContent(html);
    }

    @Override
    @GwtIncompatible
    public void initialize(final @NotNull InternalReadOnlyTransaction transaction) {
        final InternalDocument document = (InternalDocument) reference.getOriginal(transaction);
        final DocumentRenderer documentRenderer = new DocumentRenderer(transaction, document, RichTextRenderTarget.PRINT, documentRendererParameters);
        final String content = document.getHomePageContentHtml();
        // A document without home page content renders the empty string instead of passing null to
        // the renderer.
        html = documentRenderer.render(content != null ? content : "");
        // Takes the keys of the renderer's wiki content map after rendering and copies them into
        // an immutable list.
        scriptElementIds = new StrictListImpl<String>(documentRenderer.getRichTextDocument().getWikiContent().keySet()).toImmutable();
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }
}
