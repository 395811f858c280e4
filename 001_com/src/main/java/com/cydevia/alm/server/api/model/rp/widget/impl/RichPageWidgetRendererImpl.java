/*
 * Renders one rich-page widget to an HTML string, with any widgets embedded in its output rendered
 * in place. Builder-style setters store the target, object, scope, parameters, URL parameters,
 * page context and column width, mostly straight into one shared rendering context. renderHtml
 * then applies the stored parameter maps, renders the widget into a detached div, and walks that
 * div for widget elements, rendering each one and recursing into its output up to a configurable
 * depth. Afterwards head elements are removed and html/body wrappers are unwrapped. Any exception
 * becomes a warning or error message in the returned HTML instead of propagating.
 */
package com.cydevia.alm.server.api.model.rp.widget.impl;

import com.cydevia.alm.server.api.model.rp.widget.WidgetResourcesServlet;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.internal.RendererBase;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterFactoryImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictMap;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeTreeIterator;
import com.cydevia.alm.shared.html.style.LengthProperty;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.rpe.MessageLevel;
import com.cydevia.alm.shared.rpe.RpeMessageRenderer;
import com.cydevia.alm.shared.rpe.elements.RichTextInlineWidgetElement;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.tracker.web.internal.server.PdfExportChartReport;
import com.cydevia.core.util.exceptions.ExceptionUtils;

import java.util.EnumSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RichPageWidgetRendererImpl implements com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderer {
    @NotNull
    private static final EnumSet<HtmlTag> forbiddenTags = EnumSet.of(HtmlTag.head);

    /**
     * Elements with these tags are removed by cleanUp, but their children stay at the element's
     * former position.
     */
    @NotNull
    private static final EnumSet<HtmlTag> forbiddenTagsKeepingContent = EnumSet.of(HtmlTag.html, HtmlTag.body);
    @NotNull
    private static final Logger logger = Logger.getLogger(RichPageWidgetRendererImpl.class);

    /**
     * Deepest nesting level at which referenced widgets are still rendered, read from a system
     * property when the instance is built, default 10. Widgets found directly in the main widget's
     * output are at depth 1, so with the default a widget at depth 11 gets a warning instead of
     * content.
     */
    public int reuseMaxDepth = Integer.getInteger("com.cydevia.richPages.widgetReuseMaxDepth", 10);

    @NotNull
    private final RichPageWidget widget;

    @NotNull
    private final RichPageWidgetRenderingContextImpl renderingContext;

    /**
     * Scope used to build parameter definitions for nested widgets; it starts as the global scope
     * and is replaced by object() or scope().
     */
    @NotNull
    private Scope scope = new ScopeFactoryImpl().global();

    /**
     * Held here until renderHtml; null means the setter was never called, and the context's own
     * value is then left as it is.
     */
    @Nullable
    private ImmutableStrictMap<String, RichPageParameter> pageParameters;
    @Nullable
    private ImmutableStrictMap<String, RichPageParameter> parameters;

    public RichPageWidgetRendererImpl(@NotNull String widgetId,
                                      @NotNull RichPageWidget widget,
                                      @NotNull InternalReadOnlyTransaction transaction) {
        this.renderingContext = new RichPageWidgetRenderingContextImpl(transaction, createResourceBuilder(widgetId, widget));
        this.widget = widget;
    }

    public static @NotNull WidgetResourcesServlet.Builder createResourceBuilder(@NotNull String widgetId,
                                                                                @NotNull RichPageWidget widget) {
        // A SvnScriptWidget supplies its own resource URL builder, replacing the default one made
        // from widgetId.
        WidgetResourcesServlet.Builder resourceUrlBuilder = WidgetResourcesServlet.createResourceUrl(widgetId);
        if (widget instanceof com.cydevia.alm.server.api.model.rp.widget.script.SvnScriptWidget) {
            com.cydevia.alm.server.api.model.rp.widget.script.SvnScriptWidget scriptWidget = (com.cydevia.alm.server.api.model.rp.widget.script.SvnScriptWidget)widget;
            resourceUrlBuilder = scriptWidget.createResourceUrlBuilder();
        }
        return resourceUrlBuilder;
    }

    @Override
    public @NotNull RichPageWidgetRendererImpl target(@NotNull RichTextRenderTarget target) {
        renderingContext.setTarget(target);
        return this;
    }

    @Override
    public @NotNull RichPageWidgetRendererImpl page(@Nullable RichPage page) {
        object(page);
        return this;
    }

    @Override
    public @NotNull RichPageWidgetRenderer object(@Nullable ModelObject object) {
        renderingContext.setObject(object);
        // A null object clears the context object but keeps the previous scope, so when object()
        // and scope() are both called, the last call decides the scope.
        if (object != null) {
            scope = object.getReference().scope();
        }
        return this;
    }

    @Override
    public @NotNull RichPageWidgetRenderer scope(@Nullable Scope scope) {
        renderingContext.setDisplayedScope(scope);
        // The context receives the raw value, possibly null, while this renderer falls back to the
        // global scope.
        this.scope = scope != null ? scope : new ScopeFactoryImpl().global();
        return this;
    }

    @Override
    public @NotNull RichPageWidgetRendererImpl parameters(@NotNull ReadOnlyStrictMap<String, RichPageParameter> parameters) {
        // Not passed to the context until finilizeInitilization runs at the start of renderHtml.
        this.parameters = parameters.toImmutable();
        return this;
    }

    @Override
    public @NotNull RichPageWidgetRenderer pageParameters(@NotNull ReadOnlyStrictMap<String, RichPageParameter> pageParameters) {
        this.pageParameters = pageParameters.toImmutable();
        return this;
    }

    @Override
    public @NotNull RichPageWidgetRenderer urlParameters(@NotNull ReadOnlyStrictMap<String, String> urlParameters) {
        renderingContext.setUrlParameters(urlParameters.toImmutable());
        return this;
    }

    @Override
    public @NotNull RichPageWidgetRenderer pageContext(@NotNull Map<Object, Object> pageContext) {
        renderingContext.setPageContext(pageContext);
        return this;
    }

    @Override
    public @NotNull RichPageWidgetRenderer columnWidth(int columnWidth) {
        renderingContext.setColumnWidth(columnWidth);
        return this;
    }

    public @NotNull RichPageWidgetRendererImpl report(@NotNull PdfExportChartReport report) {
        renderingContext.setReport(report);
        return this;
    }

    @Override
    public @NotNull String renderHtml() {
        // Must run first so that the dependency processing below sees the parameters set on this
        // renderer.
        finilizeInitilization();
        try {
            final HtmlElement div = this.renderingContext.transaction().utils().htmlElementFactory().div();
            // The whole render runs with the target of a fresh fragment builder as the implicit
            // builder target, for the duration of the runnable.
            RendererBase.executeWithImplicitBuilderTarget(renderingContext.createHtmlFragmentBuilder()
                                                                          .target(), new RunnableWithResult() {
                @Override
                @Nullable
                public Object run() {
                    // Replaces the context's parameters with updated clones before the widget
                    // renders with them.
                    renderingContext.processParameterDependencies(widget);
                    div.setInnerHtml(widget.renderHtml(renderingContext));
                    // Widgets found in the top-level output count as depth 1.
                    recursivelyRenderReferencedWidgets(div, 1);
                    return null;
                }
            });
            // Runs after all nested rendering, so html, body and head elements produced by nested
            // widgets are handled as well.
            cleanUp(div);
            return div.getInnerHtml();
        } catch (Exception e) {
            // A failure in rendering or clean-up discards any partial output and returns only the
            // message HTML.
            return handleException(e);
        }
    }

    private void finilizeInitilization() {
        if (pageParameters != null) {
            renderingContext.setPageParameters(pageParameters);
        }
        if (parameters != null) {
            renderingContext.setParameters(parameters);
        }
    }

    protected void recursivelyRenderReferencedWidgets(@NotNull HtmlElement parentElement, int depth) {
        // Only the outermost widget elements under parentElement are returned, in document order;
        // widgets inside them are reached by the recursion below.
        for (HtmlElement widgetElement : findWidgetElements(parentElement)) {
            RpeWidgetElementDelegate delegate = new RpeWidgetElementDelegate(widgetElement,
                                                                             RichTextInlineWidgetElement.is(widgetElement));

            // Past the limit the element gets a warning as content and is neither rendered nor
            // searched further.
            if (depth > reuseMaxDepth) {
                delegate.setContentHtmlImpl(handleTooDeepReuse(delegate));
                continue;
            }

            // Saved so that siblings and later elements see the parent's width again after this
            // element and its descendants are done.
            int previousColumnWidth = renderingContext.columnWidth();
            if (!delegate.isInline()) {
                LengthProperty width = delegate.getElement().getStyle().getWidth();
                Double length = width.getLength();
                // Only block widgets with a pixel width narrow the column, e.g. width 240.6px
                // gives 241; percent or unset widths keep the current value.
                if (length != null && width.getUnit() == Unit.PX) {
                    renderingContext.setColumnWidth((int) Math.round(length));
                }
            }
            delegate.setContentHtmlImpl(renderWidget(delegate));

            // Searches the element's freshly rendered content, so widgets produced by this nested
            // widget are found one level deeper.
            recursivelyRenderReferencedWidgets(widgetElement, depth + 1);
            renderingContext.setColumnWidth(previousColumnWidth);
        }
    }

    private @NotNull StrictList<HtmlElement> findWidgetElements(final HtmlElement parentElement) {
        final StrictList<HtmlElement> foundWidgets = new StrictListImpl<HtmlElement>();

        new HtmlRangeTreeIterator(HtmlRange.createForNodeContents(parentElement)).visit(new HtmlRangeTreeIterator.Visitor() {

            @Override
            public boolean visit(@NotNull HtmlNode node) {
                return false;
            }

            @Override
            public boolean shouldGoDeep(@NotNull HtmlNode node) {
                // The root itself must be entered, even when it is a widget element, as it is on
                // recursive calls.
                if (parentElement == node) {
                    return true;
                }
                // Collect widget elements without descending into them
                if (RpeWidgetPart.is(node) || RichTextInlineWidgetElement.is(node)) {
                    foundWidgets.add((HtmlElement)node);
                    return false;
                }
                return true;
            }
        });
        return foundWidgets;
    }

    private @NotNull String renderWidget(@NotNull RpeWidgetElementDelegate delegate) {
        String widgetId = delegate.getWidgetId();
        // An element without a widget id is treated like an unknown widget.
        if (widgetId == null) {
            return handleNotFound(delegate);
        }

        // The page parameters form widget renders as empty content here.
        if ("com.cydevia.pageParametersForm".equals(widgetId)) {
            return "";
        }

        // Looked up in the project and revision of the context object, so a page or object must
        // have been set; otherwise the failure ends in handleException.
        RichPageWidget widget = getWidget(widgetId, renderingContext.object().getReference(), renderingContext.transaction());
        if (widget == null) {
            return handleNotFound(delegate);
        }

        ReadOnlyStrictMap parametersDefinition = widget.getParametersDefinition(new ParameterFactoryImpl(renderingContext.sharedContext(), scope));
        // Parameter values come from the element's stored parameters, matched against the widget's
        // definitions for the current scope, with the page parameters passed in as well.
        StrictMap parameters = delegate.getParameters(parametersDefinition, scope, (ReadOnlyStrictMap<String, RichPageParameterInternal>) (ReadOnlyStrictMap) renderingContext.pageParameters());
        // Overwrites the shared context's parameters; each nested widget sets its own before
        // rendering, and the last set stays in place afterwards.
        renderingContext.setParameters(parameters);
        renderingContext.processParameterDependencies(widget);

        return widget.renderHtml(this.renderingContext);
    }

    private @NotNull String handleTooDeepReuse(@NotNull RpeWidgetElementDelegate delegate) {
        UiContext uiContext = this.renderingContext.sharedContext();
        // The localized warning includes the widget id, which may be null.
        return this.renderingContext.renderWarning(uiContext.localization().getString("richpages.widget.tooDeepReuse", delegate.getWidgetId()));
    }

    private @NotNull String handleNotFound(@NotNull RpeWidgetElementDelegate delegate) {
        return handleNotFound(renderingContext.sharedContext(), renderingContext.target(), delegate);
    }

    public static @NotNull String handleNotFound(@NotNull UiContext uiContext,
                                                 @NotNull RichTextRenderTarget target,
                                                 @NotNull RpeWidgetElementDelegate delegate) {
        // Static so the not-found message can be produced without a renderer instance; the target
        // decides which builder writes it.
        HtmlFragmentBuilder builder = target.selectBuilderTarget(uiContext.createHtmlFragmentBuilderFor());
        RpeMessageRenderer.renderMessage(MessageLevel.WARNING,
                                         builder,
                                         uiContext.localization().getString("richpages.widget.notFound", delegate.getWidgetId()));
        return builder.toString();
    }

    public static @Nullable RichPageWidget getWidget(@NotNull String widgetId,
                                                     @NotNull ModelObjectReference reference,
                                                     @NotNull InternalReadOnlyTransaction transaction) {
        String projectId = reference.scope().projectId();
        String revision = reference.requestedRevision();
        // With no requested revision on the reference, the transaction's baseline revision is
        // used.
        if (revision == null) {
            revision = transaction.context().baselineRevision();
        }
        return transaction.richPages().widgetRegistry().getWidget().projectId(projectId).revision(revision).id(widgetId);
    }

    private void cleanUp(@NotNull HtmlElement parent) {
        // Iterates over a snapshot list because cleanUpImpl removes and inserts children of parent
        // during the loop.
        for (HtmlNode child : parent.getChildNodes().toArrayList()) {
            if (child instanceof HtmlElement) {
                cleanUpImpl(parent, (HtmlElement)child);
            }
        }
    }

    private void cleanUpImpl(@NotNull HtmlElement parent, @NotNull HtmlElement childElement) {
        // Children are cleaned first, so the children moved up out of an html or body element are
        // already clean and are not visited again.
        cleanUp(childElement);
        HtmlTag tag = childElement.getTag();
        if (forbiddenTags.contains(tag)) {
            childElement.removeFromParent();
        } else if (forbiddenTagsKeepingContent.contains(tag)) {
            // Replace the element by its children at the same position
            int index = parent.getIndexOfChild(childElement);
            childElement.removeFromParent();
            parent.getChildNodes().addAll(index, childElement.getChildNodes().toArrayList());
        }
    }

    private @NotNull String handleException(@NotNull Exception e) {
        // A user-friendly message is logged as a warning without a stack trace and shown as a
        // warning; anything else is logged with its stack trace and shown as a localized error
        // with the cause message.
        String message = ExceptionUtils.handleUserFriendlyExceptions(e);
        if (message != null) {
            logger.warn(message);
            return renderingContext.renderWarning(message);
        }

        logger.error("Exception while rendering the widget: " + widget.getLabel(renderingContext.sharedContext()), e);
        return renderingContext.renderError(renderingContext.transaction()
                .context()
                .localization()
                .getString("richpages.widget.scriptWidget.exception", ExceptionUtils.getCauseMessage(e)));
    }

    @Override
    public boolean isInlineBlockStyle() {
        // True once any widget rendered through this context called setInlineBlockStyle.
        return renderingContext.isInlineBlockStyle;
    }


}
