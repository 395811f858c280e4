/*
 * Models an inline widget as a span in rich text. The static is() test and SELECTOR recognise such
 * spans by their exact class attribute. create() builds a fresh span carrying a widget id, and
 * render() writes the span out with content and parameters supplied by an RpeWidgetElementDelegate
 * built over the same element. The decorate and clear methods rewrite the live element's class and
 * title, and clipboard processing is handed to the delegate.
 */
package com.cydevia.alm.shared.rpe.elements;

import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetDecorator;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextElementImpl;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextInlineWidgetElement extends RichTextElementImpl implements RpeWidgetDecorator {
    public static final String CLASS_NAME = "cydevia-rp-inline-widget";
    /**
     * The selected and dirty values keep the base class as their first token, so rules on the base
     * class still apply to them; both strings must stay in step with the checks in is().
     */
    public static final String CLASS_NAME_SELECTED = CLASS_NAME + " " + CLASS_NAME + "-selected";
    public static final String CLASS_NAME_DIRTY = CLASS_NAME + " " + CLASS_NAME + "-dirty";

    public static final String CONTENT_SPAN_ID = "cydevia-rp-inline-widget-content";
    /**
     * Lets node searches pick out inline widget spans by passing each candidate to is().
     */
    public static final ModelNodeSelector<HtmlNode> SELECTOR = new ModelNodeSelector<HtmlNode>() {
        @Override
        public boolean matches(@NotNull HtmlNode node) {
            return RichTextInlineWidgetElement.is(node);
        }
    };

    /**
     * Returns true only for a span whose whole class attribute equals one of the three constants.
     * A span with class "cydevia-rp-inline-widget extra", or with the two tokens reordered, fails,
     * and so does a null node or any non-span node.
     */
    public static boolean is(@Nullable HtmlNode node) {
        if (node == null || !node.is().span()) {
            return false;
        } else {
            String className = node.getAttribute().className();
            if (!CLASS_NAME.equals(className) && !CLASS_NAME_SELECTED.equals(className)
                    && !CLASS_NAME_DIRTY.equals(className)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @NotNull
    private RpeWidgetElementDelegate delegate;

    public RichTextInlineWidgetElement(@NotNull HtmlElement element,
            @NotNull RichTextNodeFactory factory) {
        super(element, factory, null);
        // The delegate wraps the same element as this node, so the widget id, content and
        // parameters come from that span.
        delegate = new RpeWidgetElementDelegate(element, true);
    }

    @Override
    public void cleanUp() {

    }

    /**
     * Builds a span with the base class and a data-widget attribute holding widgetId, then wraps
     * it with a new node factory; this method does not insert the span anywhere.
     */
    @NotNull
    public static RichTextInlineWidgetElement create(@NotNull HtmlTagSelector<HtmlElement> elementFactory, @NotNull String widgetId) {
        HtmlElement span = elementFactory.span();
        span.setAttribute("class", CLASS_NAME);
        span.setAttribute("data-widget", widgetId);
        return new RichTextInlineWidgetElement(span, new RichTextNodeFactory(null));
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        RichTextRenderTarget target = context.getRenderTarget();

        // Only for the editor target, two zero-width spaces are written on each side of the span,
        // adding characters around it that are not visible.
        if (target == RichTextRenderTarget.EDITOR) {
            builder.text("\u200b\u200b");
        }

        HtmlTagBuilder span = builder.tag().span();
        // The output always uses the plain base class, so selected or dirty decoration on the live
        // element is never written out.
        span.attributes().className(CLASS_NAME).byName("data-widget", delegate.getWidgetId());

        // The content container is rendered for every target except SAVE, so saved markup keeps
        // only the widget id and its parameters.
        if (target != RichTextRenderTarget.SAVE) {
            delegate.renderContentContainer(context, span);
        }

        delegate.renderParameters(context, span.append());

        if (target == RichTextRenderTarget.EDITOR) {
            // The click tooltip is set only for the editor target, matching the title that
            // clearDecorations restores.
            span.attributes().title(context.getUiContext().localization().getString("richpages.inlineWidget.clickTooltip"));
            builder.text("\u200b\u200b");
        }
    }

    @NotNull
    public RpeWidgetElementDelegate getDelegate() {
        return delegate;
    }

    /**
     * The whole class attribute is replaced rather than a token being added, which keeps it equal
     * to a string that is() accepts; the tooltip is removed while the widget is selected.
     */
    @Override
    public void decorateAsSelected(@NotNull SharedLocalization localization) {
        element.setAttribute("class", CLASS_NAME_SELECTED);
        element.setAttribute("title", null);
    }

    @Override
    public void decorateAsDirty(@NotNull SharedLocalization localization) {
        element.setAttribute("class", CLASS_NAME_DIRTY);
        element.setAttribute("title", localization.getString("richpages.widget.dirty"));
    }

    @Override
    public void clearDecorations(@NotNull SharedLocalization localization) {
        element.setAttribute("class", CLASS_NAME);
        element.setAttribute("title", localization.getString("richpages.inlineWidget.clickTooltip"));
    }

    /**
     * Both clipboard hooks hand off to the delegate's clipboard processor, which works on the same
     * span.
     */
    @Override
    public void processBeforeCutCopy(boolean cut, @NotNull CommonEventContextWithParts eventContext) {
        delegate.clipboardProcessor().processBeforeCutCopy(cut, eventContext);
    }

    @Override
    public void processForPasting(@NotNull RichTextPasteContext pasteContext) {
        delegate.clipboardProcessor().processForPasting(pasteContext);
    }
}
