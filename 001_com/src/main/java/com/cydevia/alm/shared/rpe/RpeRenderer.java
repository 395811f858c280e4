/*
 * Renders stored rich page HTML into final HTML for one render target such as editor, print or
 * save. renderImpl parses the HTML under a div root and builds a cleaned-up column layout with
 * part ids. It then resolves page parameters, runs a page script only if the script asks for
 * synchronous execution, renders the layout, and appends the parameter block and the script
 * markup. The RichTextRenderingContext is shared state: the constructor stores the URL parameters
 * in it, and parameter and script handling write page parameters and page context into it before
 * the layout renders.
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageRenderingContextImpl;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameters;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.HtmlRichPageParameters;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterUtil;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.DelegatingHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.internal.Optimizations;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.rpe.layouts.RpeColumnLayout;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.document.PartIdGeneratorImpl;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.server.PdfExportChartReport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeRenderer {

    private final InternalReadOnlyTransaction transaction;
    private final String html;

    @NotNull
    private final RichTextRenderTarget renderTarget;

    @NotNull
    private final Scope scope;
    @NotNull
    private final ReadOnlyStrictMap<String, String> urlParameters;

    @NotNull
    private final UiContext context;

    @NotNull
    private final RichTextRenderingContext renderingContext;

    @NotNull
    private final PartIdGenerator idGenerator = new PartIdGeneratorImpl();

    /**
     * Null until render has run, and stays null when getHeadingElementId finds no heading for the
     * selection parameter.
     */
    @Nullable
    private String initialSelection;

    /**
     * Builds a context for the target and wires in the field renderer, transaction, main object
     * and an RpeWidgetRenderer for the scope. The other constructor relies on this, because it
     * reads the transaction and target back from the context.
     */
    @NotNull
    public static RichTextRenderingContext createRenderingContext(@NotNull InternalReadOnlyTransaction transaction,
                                                                  @NotNull RichTextRenderTarget renderTarget,
                                                                  @NotNull ModelObjectReference reference,
                                                                  @NotNull Scope scope) {
        RichTextRenderingContext renderingContext = new RichTextRenderingContext(transaction.context(), renderTarget);
        renderingContext.dle().setFieldRenderer(transaction.documents().createFieldRichTextRenderer());
        renderingContext.setTransaction(transaction);
        renderingContext.setMainObjectReference(reference);
        renderingContext.setWidgetRenderer(new RpeWidgetRenderer(scope, renderingContext, transaction, null));
        return renderingContext;
    }

    public RpeRenderer(@NotNull InternalReadOnlyTransaction transaction,
                       @Nullable String html,
                       @NotNull RichTextRenderTarget renderTarget,
                       @NotNull ModelObjectReference reference,
                       @NotNull Scope scope,
                       @NotNull ReadOnlyStrictMap<String, String> urlParameters) {
        this(createRenderingContext(transaction, renderTarget, reference, scope), html, scope, urlParameters);
    }

    /**
     * The transaction and render target come from the context, so the context must already carry
     * both. This constructor also overwrites the context's URL parameters with the given map.
     */
    public RpeRenderer(@NotNull RichTextRenderingContext renderingContext,
                       @Nullable String html,
                       @NotNull Scope scope,
                       @NotNull ReadOnlyStrictMap<String, String> urlParameters) {
        this.transaction = renderingContext.getTransaction();
        this.html = html;
        this.renderTarget = renderingContext.getRenderTarget();
        this.scope = scope;
        this.urlParameters = urlParameters;
        this.context = this.transaction.context();
        this.renderingContext = renderingContext;
        renderingContext.setUrlParameters(urlParameters);
    }

    @NotNull
    public String render(@Nullable final String pageParametersHtml) {
        // Runs the whole render with all optimizations enabled on the transaction. The result
        // passes through ObjectUtils.notNull to meet this method's non-null contract.
        return ObjectUtils.notNull(transaction.utils().executeWithOptimizations(Optimizations.ALL, new RunnableWithResult<String>() {
            @Nullable
            @Override
            public String run() {
                return renderImpl(pageParametersHtml);
            }
        }));
    }

    @NotNull
    private String renderImpl(@Nullable String pageParametersHtml) {
        // Null page HTML is rendered as an empty fragment.
        final StrictList<HtmlNode> nodes = transaction.documents().parseHtmlFragment(html != null ? html : "");

        HtmlElement rootElement = transaction.utils().htmlElementFactory().div();
        // The parsed nodes go under a synthetic div so the layout works on a single root, while
        // the same node list is searched below for the parameter and script elements.
        rootElement.getChildNodes().addAll(nodes);

        final RpeColumnLayout layout = createLayout(rootElement);
        final HtmlBuilder builder = createBuilder();

        // Parameters are resolved before the script because script handling reads the context's
        // page parameters. Both finish before layout.render, so widgets render with them.
        HtmlElement pageParametersElement = handlePageParameters(nodes, pageParametersHtml);
        String pageScriptHtml = handlePageScript(nodes);

        layout.render(builder, renderingContext);
        // Maps the selection URL parameter to the id of a heading the layout has rendered.
        initialSelection = layout.getHeadingElementId(urlParameters.get("selection"));

        appendPageParameters(builder, pageParametersElement);

        if (pageScriptHtml != null) {
            builder.appendHtml("\n");
            builder.appendHtml(pageScriptHtml);
        }

        // Saved output ends with one extra newline.
        if (renderingContext.getRenderTarget() == RichTextRenderTarget.SAVE) {
            builder.appendHtml("\n");
        }
        return builder.toString();
    }

    private void appendPageParameters(@NotNull HtmlBuilder builder, @Nullable HtmlElement pageParametersElement) {
        HtmlBuilderTarget target = builder.target();
        // The pretty-printed path needs all three conditions: the SAVE target, a Renderable
        // element, and the RpePrettyPrintTarget that createBuilder installs for SAVE. Otherwise
        // any element found is cleaned up and copied as raw outer HTML.
        if (renderingContext.getRenderTarget() == RichTextRenderTarget.SAVE
            && pageParametersElement instanceof Renderable
            && target instanceof RpePrettyPrintTarget) {
            RpePrettyPrintTarget prettyTarget = (RpePrettyPrintTarget) target;
            // Turns on sub and span indentation only while the parameter block is written. The
            // finally block turns it off again even when cleanup or rendering throws.
            prettyTarget.insideParameters = true;
            try {
                RichPageParameterUtil.cleanUpParameters(pageParametersElement);
                // After cleanup, an element left with no children is dropped from saved output,
                // unlike the raw path, which always appends it.
                if (pageParametersElement.hasChildNodes()) {
                    builder.appendHtml("\n");
                    HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
                    ((Renderable) pageParametersElement).render(fragmentBuilder);
                    fragmentBuilder.finished();
                }
            } finally {
                prettyTarget.insideParameters = false;
            }
        } else if (pageParametersElement != null) {
            RichPageParameterUtil.cleanUpParameters(pageParametersElement);

            builder.appendHtml("\n");
            builder.appendHtml(pageParametersElement.getOuterHtml());
        }
    }

    @NotNull
    private HtmlBuilder createBuilder() {
        // For SAVE, the selected builder's target is wrapped in an RpePrettyPrintTarget and a new
        // builder is created on it, so saved HTML follows that class's indentation rules.
        HtmlBuilder builder = renderTarget.selectBuilderTarget(context.createHtmlBuilderFor());
        if (renderTarget == RichTextRenderTarget.SAVE) {
            DelegatingHtmlBuilderTarget formattedTarget =
                new RpePrettyPrintTarget((InternalHtmlBuilderTarget) builder.target());
            builder = context.createHtmlBuilderFor().target(formattedTarget);
        }
        return builder;
    }

    @Nullable
    private String handlePageScript(@NotNull StrictList<HtmlNode> nodes) {
        final HtmlElement pageScriptElement = RpePageScript.findElement(nodes);
        if (pageScriptElement != null) {
            final String pageScript = new RpePageScript(pageScriptElement).getScript();
            // A script that is empty or only whitespace counts as absent, so its element is not
            // written back to the output.
            if (StringUtils.isEmptyTrimmed(pageScript)) {
                return null;
            }

            // Scripts that run synchronously set up the page context and page parameters before rendering.
            final RpePageScriptExecuter scriptExecuter = new RpePageScriptExecuter(createRichPageRenderingContext(), pageScript);
            // Scripts that do not ask for synchronous execution are not run here, but their
            // element is still returned and appended after the layout.
            if (scriptExecuter.shouldBeExecutedSynchronously()) {
                final RpePageScriptDetails allPageParameters = scriptExecuter.execute();
                renderingContext.setPageContext(scriptExecuter.pageContext());
                renderingContext.setPageParameters(
                    (ReadOnlyStrictMap) allPageParameters.allPageParameters(renderingContext.getPageParameters()));
            }

            return pageScriptElement.getOuterHtml();
        }

        return null;
    }

    /**
     * Builds a page context for script execution from the shared rendering context, so it holds
     * whatever page parameters have been resolved when it is called. The report comes from the
     * velocity context's exportReport entry.
     */
    public RichPageRenderingContextImpl createRichPageRenderingContext() {
        final RichPageRenderingContextImpl result = new RichPageRenderingContextImpl(transaction, scope);
        result.setObject(renderingContext.getMainObjectReference().get(transaction));

        result.setPageParameters(renderingContext.getPageParameters());

        result.setTarget(renderTarget);
        result.setUrlParameters(urlParameters);

        result.setReport((PdfExportChartReport) renderingContext.getVelocityContext().get("exportReport"));
        return result;
    }

    @NotNull
    private RpeColumnLayout createLayout(@NotNull HtmlElement rootElement) {
        // The last argument is true only for the EDITOR target. Cleanup runs before part ids are
        // generated, using the same generator that getIdGenerator exposes.
        RpeColumnLayout layout = RpeColumnLayout.createLayout(rootElement, idGenerator, transaction,
            renderingContext.getRenderTarget() == RichTextRenderTarget.EDITOR);
        layout.cleanUp();
        layout.collectAndGeneratePartIds(idGenerator);
        return layout;
    }

    @Nullable
    private HtmlElement handlePageParameters(@NotNull StrictList<HtmlNode> nodes, @Nullable String pageParametersHtml) {
        // Explicitly supplied parameter markup is trimmed and must then parse to exactly one root
        // node; for example, two sibling divs give a count of 2 and throw
        // IllegalArgumentException. This path returns the element without updating the context's
        // page parameters.
        if (pageParametersHtml != null) {
            StrictList<HtmlNode> pageParametersNodes = transaction.documents().parseHtmlFragment(pageParametersHtml.trim());

            if (pageParametersNodes.size() != 1) {
                throw new IllegalArgumentException("pageParametersHtml contains different count of root nodes than 1: "
                        + pageParametersNodes.size());
            }
            return (HtmlElement) pageParametersNodes.get(0);

        } else {
            // Without explicit markup, the parameter element is looked up among the page nodes.
            // Its values, resolved against the URL parameters, become the context's page
            // parameters.
            HtmlElement pageParametersElement = HtmlRichPageParameters.findElement(nodes);
            if (pageParametersElement != null) {
                RichPageParameters parameters = new HtmlRichPageParameters(pageParametersElement, this.context, scope);
                this.renderingContext.setPageParameters(parameters.get(urlParameters));
                return pageParametersElement;
            }
            return null;
        }
    }

    @NotNull
    public RichTextRenderingContext getRenderingContext() {
        return renderingContext;
    }

    @NotNull
    public PartIdGenerator getIdGenerator() {
        return idGenerator;
    }

    /**
     * @return id of a heading which correspond to "selection" URL parameter or null if such heading does not exists.
     */
    @Nullable
    public String getInitialSelection() {
        return initialSelection;
    }
}
