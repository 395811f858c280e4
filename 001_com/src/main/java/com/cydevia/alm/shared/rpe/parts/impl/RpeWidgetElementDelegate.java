package com.cydevia.alm.shared.rpe.parts.impl;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.HierarchicalUrlParametersResolver;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterUtil;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.HtmlRichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.HtmlRichPageParametersPersistor;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.InlineWidgetIdGenerator;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.RpeWidgetRenderer;
import com.cydevia.alm.shared.rpe.elements.RichTextInlineWidgetElement;
import com.cydevia.alm.shared.rpe.layouts.RpeColumnLayoutColumn;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.document.PartIdGeneratorImpl;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What block widget parts and inline widget elements share: the widget id in data-widget, the
 * parameters kept in a child span of class PARAMETERS_CLASS_NAME, and the content container
 * child that receives the rendered widget HTML.
 */
public final class RpeWidgetElementDelegate {

    public static final String ATTR_WIDGET = "data-widget";
    public static final String PARAMETERS_CLASS_NAME = "cydevia-rp-widget-parameters";
    /**
     * Every block widget's container carries this same id. Lookups search only the widget
     * element's direct children, so containers of other widgets are not picked up.
     */
    public static final String CONTENT_ID = "cydevia-rp-widget-content";
    /** Set on inline widgets whose content shows as an inline block, "true" or "false". */
    public static final String ATTR_INLINE_BLOCK = "cydevia-inline-block-widget";
    private static final String INLINE_BLOCK_STYLE = "display:inline-block;";
    private static final String LOADING_HTML = "<img src=\"/cydevia/ria/images/progress.gif\">";

    @NotNull
    private final HtmlElement element;

    private final boolean inline;

    public RpeWidgetElementDelegate(@NotNull HtmlElement element, boolean inline) {
        this.element = element;
        this.inline = inline;
    }

    @NotNull
    public HtmlElement getElement() {
        return element;
    }

    public boolean isInline() {
        return inline;
    }

    /**
     * Null when the element carries no widget id or a blank one.
     */
    @Nullable
    public String getWidgetId() {
        // A blank attribute such as data-widget="  " also gives null.
        return StringUtils.getNullOrNotEmptyTrimmed(element.getAttribute().byName(ATTR_WIDGET));
    }

    public void setWidgetId(@NotNull String widgetId) {
        element.setAttribute(ATTR_WIDGET, widgetId);
    }

    @NotNull
    public RpeWidgetBookmark getBookmark() {
        return new RpeWidgetBookmark(this);
    }

    /**
     * Snapshot of the element's current HTML, which can be sent to the server and parsed there.
     */
    @NotNull
    public RpeWidgetState getState() {
        return new RpeWidgetState(this);
    }

    /**
     * The widget's values for each parameter of the definition, read from the parameters span;
     * a parameter the span does not hold keeps the definition's defaults.
     */
    @NotNull
    public StrictMap<String, RichPageParameterInternal> getParameters(@NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> parametersDefinition,
            @NotNull Scope scope, @NotNull ReadOnlyStrictMap<String, RichPageParameterInternal> pageParameters) {
        HtmlRichPageParametersInitializer initializer = new HtmlRichPageParametersInitializer(findParametersElement(), true, scope, pageParameters,
                new HierarchicalUrlParametersResolver());
        return RichPageParameterUtil.initializePageParametersFromMap(initializer, parametersDefinition);
    }

    /**
     * Replaces what the parameters span holds; the span is created when missing.
     */
    public void setParameters(@NotNull ReadOnlyStrictMap<String, ? extends RichPageParameterInternal> parameters) {
        HtmlElement parametersElement = findParametersElement();
        if (parametersElement == null) {
            // A new span goes last among the children.
            parametersElement = element.createNewElement().span();
            parametersElement.setAttribute("class", PARAMETERS_CLASS_NAME);
            element.appendChild(parametersElement);
        }
        // Cleared first, so a parameter that is not in the map does not linger from before.
        parametersElement.setInnerHtml("");
        RichPageParameterUtil.persistPageParametersFromMap(parameters, new HtmlRichPageParametersPersistor(parametersElement, true));
    }

    public void renderParameters(@NotNull RichTextRenderingContext context, @NotNull HtmlContentBuilder builder) {
        // The span is always written, even when the element has none, so the output has a
        // parameters span to read back.
        HtmlTagBuilder span = builder.tag().span();
        span.attributes().className(PARAMETERS_CLASS_NAME);
        HtmlElement parametersElement = findParametersElement();
        if (parametersElement != null) {
            // Copied as raw inner HTML, not persisted again.
            span.append().html(parametersElement.getInnerHtml());
        }
    }

    /**
     * Writes the content container into the widget's tag. For print and PDF, rendered on the
     * server with a widget renderer, the widget is rendered now; other targets keep the content
     * last loaded, and the page loads its widgets later. Inline widgets shown as inline blocks are
     * not written into the container: their HTML goes to the context under a generated container
     * id.
     */
    public void renderContentContainer(@NotNull RichTextRenderingContext context, @NotNull HtmlTagBuilder tag) {
        String containerId = inline ? RichTextInlineWidgetElement.CONTENT_SPAN_ID : CONTENT_ID;
        String html;
        // Starts from the element's attribute. For print and PDF it is replaced by what the
        // renderer reports.
        boolean inlineBlock = isInlineBlock();
        RpeWidgetRenderer renderer = context.getWidgetRender();
        RichTextRenderTarget target = context.getRenderTarget();
        // Needs both a renderer and a print or PDF target. Otherwise the last loaded content is
        // reused.
        if (renderer != null && (target.isPrint() || target.isPdf())) {
            html = renderer.render(this);
            if (inline) {
                inlineBlock = renderer.isInlineBlockStyle();
                InlineWidgetIdGenerator idGenerator = context.getInlineWidgetIdGenerator();
                // Without an id generator, an inline-block widget's HTML stays inside its own
                // container.
                if (inlineBlock && idGenerator != null) {
                    containerId = idGenerator.generateNextId();
                    context.getRenderedInlineBlockWidgets().put(containerId, html);
                    // The container is written empty and its HTML is handed over under
                    // containerId.
                    html = null;
                }
            }
        } else {
            HtmlElement contentElement = findContentElement();
            html = contentElement != null ? contentElement.getInnerHtml() : null;
        }

        // Only written when the element already carries the attribute. The value may come from the
        // renderer: an element marked "false" can be output as "true".
        if (inline && element.getAttribute().byName(ATTR_INLINE_BLOCK) != null) {
            tag.attributes().byName(ATTR_INLINE_BLOCK, Boolean.toString(inlineBlock));
        }
        HtmlTagBuilder container = inline ? tag.append().tag().span() : tag.append().tag().div();
        container.attributes().id(containerId).contentNotEditable();
        if (inline && inlineBlock) {
            container.attributes().style(INLINE_BLOCK_STYLE);
        }
        // Before any content has loaded the container stays empty.
        if (html != null) {
            container.append().html(html);
        }
    }

    /**
     * Sets the rendered widget HTML and runs the scripts it brings.
     */
    public void setContentHtml(@NotNull String html, @NotNull RpeModel model) {
        setContentHtmlImpl(html);
        String id = element.getId();
        // Scripts are run only for an element that has an id, since that id is what is passed to
        // executeScripts.
        if (!StringUtils.isEmptyTrimmed(id)) {
            model.getContentModel().executeScripts(new StrictListImpl<String>(id).toImmutable());
        }
    }

    public void setContentHtmlImpl(@NotNull String html) {
        getOrCreateContentElement().setInnerHtml(html);
    }

    public void showLoadingIndicator() {
        setContentHtmlImpl(LOADING_HTML);
    }

    public void setInlineBlockStyle(boolean inlineBlock) {
        // Block widgets ignore this call and leave the attribute and style unset.
        if (!inline) {
            return;
        }
        element.setAttribute(ATTR_INLINE_BLOCK, Boolean.toString(inlineBlock));
        getOrCreateContentElement().setStyle(inlineBlock ? INLINE_BLOCK_STYLE : null);
    }

    /**
     * Width in pixels of the column holding the widget, or -1 when it is in no column.
     */
    public int getColumnWidth(@NotNull RpeEventContext context, @NotNull RichTextRenderTarget target) {
        RpeColumnLayoutColumn column = context.getLayout().getColumnFor(element);
        // Callers must check for -1 before using the result as a width.
        return column != null ? column.getWidthInPixels(target) : -1;
    }

    /**
     * The part or inline element that shows the widget's selected and dirty states.
     */
    @NotNull
    public RpeWidgetDecorator getDecorator(@NotNull RpeEventContext context) {
        if (inline) {
            // Each call wraps the element in a new inline element object.
            return new RichTextInlineWidgetElement(element, new RichTextNodeFactory(null));
        }
        Object found = context.getParts().getPartFor(element);
        if (found instanceof RpeWidgetPart) {
            return (RpeWidgetPart) found;
        }
        // When no RpeWidgetPart is registered for the element, a new one wraps it, so the caller
        // always gets a decorator.
        return new RpeWidgetPart(element, new PartIdGeneratorImpl());
    }

    @NotNull
    public ClipboardProcessor clipboardProcessor() {
        return new ClipboardProcessor();
    }

    private boolean isInlineBlock() {
        // Only "true", ignoring case, counts. A missing attribute or any other value gives false.
        return inline && Boolean.parseBoolean(element.getAttribute().byName(ATTR_INLINE_BLOCK));
    }

    @Nullable
    private HtmlElement findParametersElement() {
        for (HtmlNode child : element.getChildNodes()) {
            // Only direct children are searched, and the first match wins. The class must equal
            // PARAMETERS_CLASS_NAME exactly, so a span with extra classes is not found.
            if (child.isElement() && child.is().span() && PARAMETERS_CLASS_NAME.equals(child.getAttribute().className())) {
                return child.asElement();
            }
        }
        return null;
    }

    @Nullable
    private HtmlElement findContentElement() {
        String id = inline ? RichTextInlineWidgetElement.CONTENT_SPAN_ID : CONTENT_ID;
        for (HtmlNode child : element.getChildNodes()) {
            // Only direct children are searched, and the first element with the id wins.
            if (child.isElement() && id.equals(child.getId())) {
                return child.asElement();
            }
        }
        return null;
    }

    /**
     * The content container goes before the parameters span, as render writes it.
     */
    @NotNull
    private HtmlElement getOrCreateContentElement() {
        HtmlElement content = findContentElement();
        if (content == null) {
            content = inline ? element.createNewElement().span() : element.createNewElement().div();
            content.setId(inline ? RichTextInlineWidgetElement.CONTENT_SPAN_ID : CONTENT_ID);
            // Not editable, matching what renderContentContainer writes.
            content.setAttribute("contentEditable", "false");
            HtmlElement parameters = findParametersElement();
            if (parameters != null) {
                element.insertChildBefore(content, parameters);
            } else {
                // With no parameters span yet, the container goes last.
                element.appendChild(content);
            }
        }
        return content;
    }

    /**
     * Keeps the widget's parameters usable where it is cut, copied or pasted.
     */
    public final class ClipboardProcessor {

        /**
         * Parameters inherited from page parameters are made standalone, so the copy does not
         * depend on the page it comes from.
         */
        public void processBeforeCutCopy(boolean cut, @NotNull CommonEventContextWithParts eventContext) {
            // In other contexts the parameters are left as they are.
            if (eventContext instanceof RpeEventContext) {
                RpeEventContext context = (RpeEventContext) eventContext;
                StrictMap<String, RichPageParameterInternal> parameters = readParameters(context);
                if (parameters != null) {
                    for (RichPageParameterInternal parameter : parameters.values()) {
                        parameter.prepareForCutCopyToDifferentPage();
                    }
                    // Written back into the element, so the copied HTML carries the changed
                    // values.
                    setParameters(parameters);
                }
            }
        }

        /**
         * A pasted inline widget loses its id, so it does not share one with the widget it was
         * copied from; parameters coming from another page are adapted to this one.
         */
        public void processForPasting(@NotNull RichTextPasteContext<?> pasteContext) {
            if (inline) {
                // Cleared for inline widgets only. Block widgets keep their id.
                element.setId(null);
            }
            // Within the same document the parameters are kept as copied.
            if (!pasteContext.isFromSameDocument() && pasteContext.getEventContext() instanceof RpeEventContext) {
                StrictMap<String, RichPageParameterInternal> parameters = readParameters((RpeEventContext) pasteContext.getEventContext());
                if (parameters != null) {
                    for (RichPageParameterInternal parameter : parameters.values()) {
                        parameter.processAfterPastingFromDifferentPage();
                    }
                    setParameters(parameters);
                }
            }
        }

        /**
         * Outside a rich page a block widget has no meaning: its rendered content and parameters
         * are dropped.
         */
        public void cleanUpBlockWidgetForPastingOutsideRpe() {
            HtmlElement content = findContentElement();
            if (content != null) {
                content.removeFromParent();
            }
            HtmlElement parameters = findParametersElement();
            if (parameters != null) {
                parameters.removeFromParent();
            }
        }

        @Nullable
        private StrictMap<String, RichPageParameterInternal> readParameters(@NotNull RpeEventContext context) {
            RpeModel model = context.getCommonModel();
            ReadOnlyStrictMap<String, RichPageParameterInternal> definition = model.getSidebarModel().getWidgetsSidebar().getParametersDefinition(getWidgetId());
            // Null when the sidebar has no definition for the widget id, which also covers a
            // widget without an id. Callers then leave the parameters untouched.
            if (definition == null) {
                return null;
            }
            return getParameters(definition, model.getDisplayedScope(), context.getAllPageParameters(null));
        }
    }
}
