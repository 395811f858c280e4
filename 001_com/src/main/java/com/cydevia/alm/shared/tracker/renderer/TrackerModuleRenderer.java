/*
 * Renders module content to a string for the tracker. renderFromModule reads the module's home
 * page HTML through a read-only ProxyDocument and hands it to render. render maps the target key
 * to a RichTextRenderTarget and runs a DocumentRenderer with the query, language and two flags
 * from the params. renderForSave takes a separate path and converts HTML for a work item through
 * its JS object transformer with the SAVE target. Each call opens its own ReadOnlyTransactionImpl,
 * and no state is kept between calls.
 */
package com.cydevia.alm.shared.tracker.renderer;

import com.cydevia.alm.server.api.model.document.ProxyDocument;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.document.DocumentRenderer;
import com.cydevia.alm.shared.dle.document.DocumentRendererParameters;
import com.cydevia.alm.tracker.internal.INewRendererForTracker;
import com.cydevia.alm.tracker.internal.model.ModuleRenderParams;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.reina.web.shared.JSText;

import org.jetbrains.annotations.NotNull;

public class TrackerModuleRenderer implements INewRendererForTracker {

    @NotNull
    public String renderFromModule(@NotNull IModule module, @NotNull ModuleRenderParams params) {
        String source;
        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
        ProxyDocument dm = new ProxyDocument(module, transaction);
        source = dm.getHomePageContentHtml();
        // Missing home page content becomes an empty string, because render's content parameter is
        // @NotNull.
        if (source == null) {
            source = "";
        }
        return render(module, params, source);
    }

    @NotNull
    private RichTextRenderTarget getRenderTarget(@NotNull String key) {
        if (key.equals("preview")) {
            return RichTextRenderTarget.PREVIEW;
        } else if (key.equals("html")) {
            return RichTextRenderTarget.EDITOR;
        } else if (key.equals("wml")) {
            return RichTextRenderTarget.ROUNDTRIP;
        } else if (key.equals("compare")) {
            return RichTextRenderTarget.COMPARE;
        } else if (key.equals("pdf")) {
            return RichTextRenderTarget.PDF_EXPORT;
        } else if (key.equals("comparepdf")) {
            return RichTextRenderTarget.COMPARE_PDF_EXPORT;
        } else if (key.equals("print")) {
            return RichTextRenderTarget.PRINT;
        } else if (key.equals("save")) {
            return RichTextRenderTarget.SAVE;
        }
        return RichTextRenderTarget.EDITOR;
    }

    @NotNull
    public String render(@NotNull final IModule module, @NotNull final ModuleRenderParams renderParams, @NotNull final String content) {
        RichTextRenderTarget renderTarget = getRenderTarget(renderParams.getTarget());
        DocumentRendererParameters params = new DocumentRendererParameters(renderParams.getQuery(), renderParams.getLanguage());
        params.renderWikiAsSources = renderParams.renderWikiAsSources();
        params.skipResolvableContent = renderParams.skipResolvableContent();
        // A new transaction and proxy are made here even when called from renderFromModule, so
        // rendering does not share the proxy that read the content.
        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
        ProxyDocument module2 = new ProxyDocument(module, transaction);
        DocumentRenderer renderer = new DocumentRenderer(transaction, module2, renderTarget, params);
        return renderer.render(content);
    }

    @NotNull
    public String renderForSave(@NotNull IWorkItem workItem, @NotNull String content) {
       // The cast requires the adapter for IJSObjectTransformer to be an AbstractTransformer; any
       // other type throws ClassCastException.
       AbstractTransformer transformer =  (AbstractTransformer) workItem.adapt(IJSObjectTransformer.class);
       JSText jsText = transformer.transformRichTextValue(Text.html(content), RichTextRenderTarget.SAVE);
       return jsText.getText();
    }

}
