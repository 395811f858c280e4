/*
 * Renders one rich page widget element to an HTML string using server-side APIs. render() reaches
 * impl() only through GwtIncompatibleHelper, keeping the server-only path out of client-compiled
 * code. impl() resolves the widget under the main object reference, and a missing id or widget
 * yields not-found markup. When a page context key is set, that context must exist in
 * RichPageContextHandler, or an error message is rendered instead. Otherwise it builds parameters
 * from the widget's definitions and the page parameters, configures the widget renderer, and
 * renders, inside the requested revision's baseline when there is one.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageWidgetRendererImpl;
import com.cydevia.alm.server.rp.RichPageContextHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterFactoryImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.web.internal.server.PdfExportChartReport;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RpeWidgetRenderer {

    @NotNull
    private final Scope scope;

    @NotNull
    private final RichTextRenderingContext renderingContext;

    @NotNull
    private final InternalReadOnlyTransaction transaction;

    /**
     * Updated only after a full render, so the not-found and error paths leave the value from the
     * previous call; false before any render.
     */
    private boolean isInlineBlockStyle;

    /**
     * Null means no page context is looked up and the rendering context's existing one is used.
     */
    private final String pageContextKey;

    public RpeWidgetRenderer(
            @NotNull final Scope scope,
            @NotNull final RichTextRenderingContext renderingContext,
            @NotNull final InternalReadOnlyTransaction transaction,
            @Nullable final String pageContextKey) {
        this.scope = scope;
        this.renderingContext = renderingContext;
        this.transaction = transaction;
        this.pageContextKey = pageContextKey;
    }

    @NotNull
    public String render(@NotNull final RpeWidgetElementDelegate delegate) {
        return new GwtIncompatibleHelper<Void, String>() {
            @NotNull
            @Override
            @GwtIncompatible
            public String runWithReturnNN() {
                return impl(delegate);
            }
        }.runWithReturnNN();
    }

    @GwtIncompatible
    @NotNull
    private String impl(@NotNull final RpeWidgetElementDelegate delegate) {
        // notNull requires the rendering context to have a main object reference; the widget is
        // looked up relative to it.
        final ModelObjectReference reference = ObjectUtils.notNull(renderingContext.getMainObjectReference());

        final String widgetId = delegate.getWidgetId();
        if (widgetId == null) {
            return handleNotFound(delegate);
        }

        final RichPageWidget widget = getWidget(widgetId, reference);
        if (widget == null) {
            return handleNotFound(delegate);
        }

        if (pageContextKey != null) {
            // A found context is stored into the rendering context, so the pageContext(...) step
            // below forwards it to the widget renderer.
            final Map<Object, Object> pageContext = RichPageContextHandler.get().getContext(pageContextKey);
            if (pageContext == null) {
                return renderPageContextNotFoundError();
            } else {
                renderingContext.setPageContext(pageContext);
            }
        }

        // The definitions come from the widget through a parameter factory bound to this
        // transaction's context and scope. The delegate then builds the concrete parameters from
        // them, the scope and the page parameters.
        final ReadOnlyStrictMap parametersDefinition = widget.getParametersDefinition(new ParameterFactoryImpl(transaction.context(), scope));
        final ReadOnlyStrictMap pageParameters = renderingContext.getPageParameters();

        final StrictMap<String, RichPageParameterInternal> parameters = delegate.getParameters(parametersDefinition, scope, pageParameters);

        final ModelObject object = reference.get(transaction);
        final RichPageWidgetRenderer renderer = transaction.richPages()
                .renderWidget(widgetId, widget)
                .parameters((ReadOnlyStrictMap<String, RichPageParameter>) (ReadOnlyStrictMap) parameters.toImmutable())
                .pageParameters(pageParameters)
                .urlParameters(renderingContext.getUrlParameters())
                .pageContext(renderingContext.getPageContext())
                .target(renderingContext.getRenderTarget())
                .object(object)
                .scope(scope)
                .columnWidth(renderingContext.getCurrentColumnWidth());

        // Only the RichPageWidgetRendererImpl implementation receives the export report, read from
        // the velocity context under "exportReport".
        if (renderer instanceof RichPageWidgetRendererImpl) {
            RichPageWidgetRendererImpl impl = (RichPageWidgetRendererImpl) renderer;
            impl.report((PdfExportChartReport) renderingContext.getVelocityContext().get("exportReport"));
        }

        final String result = renderImpl(object, renderer);
        // Read after renderHtml so it reflects this render.
        isInlineBlockStyle = renderer.isInlineBlockStyle();
        return result;
    }

    @GwtIncompatible
    @NotNull
    private String renderPageContextNotFoundError() {
        final UiContext uiContext = transaction.context();
        final RichTextRenderTarget target = renderingContext.getRenderTarget();
        // The render target chooses the builder form, and the not-found message is rendered at
        // error level.
        final HtmlFragmentBuilder builder = target.selectBuilderTarget(uiContext.createHtmlFragmentBuilderFor());
        RpeMessageRenderer.renderMessage(MessageLevel.ERROR, builder, uiContext.localization().getString("richpages.pageContext.notFound"));
        return builder.toString();
    }

    @GwtIncompatible
    @NotNull
    private String renderImpl(@NotNull final ModelObject object, @NotNull final RichPageWidgetRenderer renderer) {
        String result = null;
        final String requestedRevision = object.getReference().requestedRevision();
        // Without a requested revision the widget renders against current data. Otherwise
        // rendering runs inside that revision's baseline, and notNull requires it to return a
        // result.
        if (requestedRevision == null) {
            result = renderer.renderHtml();
        } else {
            result = ObjectUtils.notNull(transaction.utils().executeInBaseline(requestedRevision, new RunnableWithResult<String>() {
                @Nullable
                @Override
                public String run() {
                    return renderer.renderHtml();
                }
            }));
        }
        return result;
    }

    @GwtIncompatible
    @NotNull
    private String handleNotFound(@NotNull final RpeWidgetElementDelegate delegate) {
        return RichPageWidgetRendererImpl.handleNotFound(renderingContext.getUiContext(), renderingContext.getRenderTarget(), delegate);
    }

    @GwtIncompatible
    @Nullable
    private RichPageWidget getWidget(@NotNull final String widgetId, @NotNull final ModelObjectReference reference) {
        return RichPageWidgetRendererImpl.getWidget(widgetId, reference, transaction);
    }

    public boolean isInlineBlockStyle() {
        return isInlineBlockStyle;
    }
}
