/*
 * Holds the inputs of one rich-page request (the page-parameters HTML, scripted parameters, scope,
 * URL parameters, render target and main object reference) and builds rendering contexts from them
 * against a supplied transaction. Each factory method creates a context and fills it from these
 * fields. Page parameters are parsed again from the stored HTML through the given transaction on
 * every call. The plain rich-text context gets the scripted parameters merged with the HTML ones,
 * while the page, dependencies and action contexts get only the HTML-derived ones.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.server.api.model.rp.widget.WidgetResourcesServlet;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageRenderingContextImpl;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageWidgetActionContextImpl;
import com.cydevia.alm.server.rp.RichPageContextHandler;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.HierarchicalUrlParametersResolver;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.HtmlRichPageParameters;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.HtmlRichPageParametersInitializer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RpeRequestContext implements IsSerializable, Serializable {

    /**
     * Raw HTML fragment holding the page-parameter definitions; it is parsed anew by
     * getPageParameters on every use rather than cached.
     */
    private String pageParametersHtml;
    /**
     * Parameters supplied by script rather than by the HTML; only getAllPageParameters reads them,
     * as the base map.
     */
    private ReadOnlyStrictMap<String, RichPageParameter> scriptedPageParameters;
    public Scope scope;
    /**
     * Used both as the contexts' URL parameters and as the input that resolves the HTML parameter
     * values.
     */
    protected StrictMap<String, String> urlParameters;
    public RichTextRenderTarget target;
    public ModelObjectReference reference;

    public RpeRequestContext(@NotNull String pageParametersHtml,
            @NotNull ReadOnlyStrictMap<String, RichPageParameter> scriptedPageParameters, @NotNull Scope scope,
            @NotNull StrictMap<String, String> urlParameters, @NotNull RichTextRenderTarget target,
            @NotNull ModelObjectReference reference) {
        this.pageParametersHtml = pageParametersHtml;
        // Converted with toImmutable so that getAllPageParameters only ever reads this map;
        // urlParameters, by contrast, is stored as passed.
        this.scriptedPageParameters = scriptedPageParameters.toImmutable();
        this.scope = scope;
        this.urlParameters = urlParameters;
        this.target = target;
        this.reference = reference;
    }

    /**
     * No-argument constructor needed for GWT RPC deserialization; it leaves every field null, so
     * the factory methods work only once the fields have been filled in.
     */
    protected RpeRequestContext() {
    }

    /**
     * Builds the plain rich-text context, which unlike the page contexts below gets both the
     * scripted and the HTML-derived page parameters.
     */
    @NotNull
    public RichTextRenderingContext createRenderingContext(@NotNull InternalReadOnlyTransaction transaction) {
        RichTextRenderingContext context = new RichTextRenderingContext(transaction.context(), target);
        context.setUrlParameters(this.urlParameters);
        context.setPageParameters(getAllPageParameters(transaction));
        context.setMainObjectReference(reference);
        context.setTransaction(transaction);
        return context;
    }

    /**
     * Excluded from GWT client compilation; builds a page context bound to the transaction and
     * scope, then fills it through configureRenderingContext.
     */
    @NotNull
    @GwtIncompatible
    public RichPageRenderingContextImpl createPageRenderingContext(@NotNull InternalReadOnlyTransaction transaction) {
        RichPageRenderingContextImpl context = new RichPageRenderingContextImpl(transaction, scope);
        configureRenderingContext(transaction, context);
        return context;
    }

    /**
     * Shared by the page, dependencies and action contexts, so all three get the same target,
     * resolved object, URL parameters and HTML-only page parameters.
     */
    @GwtIncompatible
    private void configureRenderingContext(@NotNull InternalReadOnlyTransaction transaction,
            @NotNull RichPageRenderingContextImpl context) {
        context.setTarget(target);
        // The main object is resolved through the transaction passed in, so it reflects that
        // transaction's view of the data.
        context.setObject(reference.get(transaction));
        context.setUrlParameters(urlParameters);
        context.setPageParameters(getPageParameters(transaction));
    }

    /**
     * Same as createPageRenderingContext, but can first attach a stored page context looked up by
     * key.
     */
    @NotNull
    @GwtIncompatible
    public RichPageRenderingContextImpl createDependenciesContext(@NotNull InternalReadOnlyTransaction transaction,
            @Nullable String pageContextKey) {
        RichPageRenderingContextImpl context = new RichPageRenderingContextImpl(transaction, scope);
        // A null key skips the lookup entirely, whereas a key with no stored context is treated as
        // an error.
        if (pageContextKey != null) {
            Map<Object, Object> pageContext = RichPageContextHandler.get().getContext(pageContextKey);
            if (pageContext != null) {
                context.setPageContext(pageContext);
            } else {
                // The error text is localized through the transaction's context so the user sees a
                // readable message instead of a bare failure.
                String errorString = transaction.context().localization()
                        .getString("richpages.pageContext.notFound");
                throw new UserFriendlyRuntimeException(errorString);
            }
        }
        // Configuration runs after the page context is attached, and only when the lookup
        // succeeded.
        configureRenderingContext(transaction, context);
        return context;
    }

    /**
     * Takes a write transaction, which is passed on to configureRenderingContext as a read-only
     * one; its type must therefore extend InternalReadOnlyTransaction. The nullable actionId is
     * handed to the context unchanged.
     */
    @NotNull
    @GwtIncompatible
    public RichPageWidgetActionContextImpl createActionContext(@NotNull InternalWriteTransaction transaction,
            @Nullable String actionId, @NotNull WidgetResourcesServlet.Builder resourceUrlBuilder) {
        RichPageWidgetActionContextImpl context = new RichPageWidgetActionContextImpl(transaction, scope, actionId,
                resourceUrlBuilder);
        configureRenderingContext(transaction, context);
        return context;
    }

    @NotNull
    private ReadOnlyStrictMap<String, RichPageParameter> getPageParameters(
            @NotNull InternalReadOnlyTransaction transaction) {
        // Parses the stored HTML into nodes, then looks among them for the page-parameters
        // element.
        StrictList<HtmlNode> nodes = transaction.documents().parseHtmlFragment(pageParametersHtml);
        HtmlElement element = HtmlRichPageParameters.findElement(nodes);
        // With no parameters element the result is an empty map; otherwise the parameters are read
        // from the element and resolved against the URL parameters.
        return  element == null
                ? new StrictMapImpl<String, RichPageParameter>()
                : new HtmlRichPageParameters(element, transaction.context(), scope).get(urlParameters);
    }

    @NotNull
    private ReadOnlyStrictMap<String, RichPageParameter> getAllPageParameters(
            @NotNull InternalReadOnlyTransaction transaction) {
        // Starts from the scripted parameters and adds the HTML-derived ones on top, returning an
        // immutable result.
        StrictMap<String, RichPageParameter> result = new StrictMapImpl<String, RichPageParameter>(
                scriptedPageParameters);
        result.putAll(getPageParameters(transaction));
        return result.toImmutable();
    }

    @NotNull
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public HtmlRichPageParametersInitializer createWidgetParametersInitializer(@NotNull String parametersHtml,
            @NotNull InternalReadOnlyTransaction tx) {
        // Wraps the widget parameter HTML in a fresh span so the initializer receives a single
        // root element.
        HtmlElement parametersElement = tx.utils().htmlElementFactory().span();
        parametersElement.setInnerHtml(parametersHtml);
        // The cast goes through the raw type because the generic types differ. Erasure means
        // nothing is checked here: any entry that is not a RichPageParameterInternal fails only
        // when it is used as one.
        ReadOnlyStrictMap<String, RichPageParameterInternal> allPageParameters = (ReadOnlyStrictMap<String, RichPageParameterInternal>) (ReadOnlyStrictMap) getAllPageParameters(tx);
        return new HtmlRichPageParametersInitializer(parametersElement, true, scope, allPageParameters,
                new HierarchicalUrlParametersResolver());
    }

    @NotNull
    public ModelObjectReference getReference() {
        return reference;
    }
}
