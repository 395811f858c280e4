/*
 * Copies a rebuilt, escaped HTML rendering of a widget element to the clipboard. The static
 * execute runs inside the model's normal event context, resolves the bookmark to a widget delegate
 * there, and builds an instance over that delegate's element and the event's UI context. The
 * instance's execute calls render, which writes the widget tag with a fixed class and its
 * data-widget value. It then walks the children recursively, keeping only a small set of
 * attributes and dropping toolbar and content nodes.
 */
package com.cydevia.alm.shared.rpe.parts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.DelegatingHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.FormattedStringBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.FormattedStringBuilderImpl;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlFragmentBuilderImplStandalone;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.elements.RichTextInlineWidgetElement;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.util.VelocityContextInitializer;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.reina.web.js.util.ClipboardTool;

import org.jetbrains.annotations.NotNull;

public class CopyWidgetSourceAction {
    @NotNull
    private final HtmlElement element;
    @NotNull
    private final UiContext context;

    public CopyWidgetSourceAction(@NotNull HtmlElement widgetElement, @NotNull UiContext context) {
        this.element = widgetElement;
        this.context = context;
    }

    /**
     * The bookmark is resolved only inside run, so the lookup uses the event context the model
     * supplies when it executes the runnable.
     */
    public static void execute(@NotNull final RpeModel model, @NotNull final RpeWidgetBookmark bookmark) {
        model.executeInContext().normal(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                RpeWidgetElementDelegate delegate = ObjectUtils.notNull(bookmark.get(context));
                new CopyWidgetSourceAction(delegate.getElement(), context.getUiContext()).execute();
            }
        });
    }

    public void execute() {
        ClipboardTool.copyTextToClipBoard(this.render());
    }

    @NotNull
    public String render() {
        HtmlFragmentBuilderImplStandalone builder = createBuilder();
        HtmlTagBuilder mainElementBuilder = builder.tag().byName(element.getTagName());
        // The element's own class attribute is never copied; inline widget elements get
        // "cydevia-rp-inline-widget" and all others "cydevia-rp-widget-part".
        String className = RichTextInlineWidgetElement.is(element) ? "cydevia-rp-inline-widget" : "cydevia-rp-widget-part";
        mainElementBuilder.attributes().className(className);
        renderAttribute(mainElementBuilder, element, "data-widget");
        renderChildren(mainElementBuilder.append(), element);
        // The result is escaped before it is returned, so the clipboard receives the escaped
        // markup rather than raw HTML.
        return VelocityContextInitializer.escape(builder.toString());
    }

    @NotNull
    private HtmlFragmentBuilderImplStandalone createBuilder() {
        // Assumes the frame builder's target is an InternalHtmlBuilderTarget; any other target
        // type fails this cast.
        InternalHtmlBuilderTarget target = (InternalHtmlBuilderTarget) context.createHtmlFragmentBuilderFor().forFrame().target();
        // Everything is delegated to the frame target except two things: each call gets a fresh
        // string builder, and only sub and span tags are indented.
        DelegatingHtmlBuilderTarget customTarget = new DelegatingHtmlBuilderTarget(target) {
            @Override
            public @NotNull FormattedStringBuilder createFormattedStringBuilder() {
                return new FormattedStringBuilderImpl();
            }
            @Override
            public boolean shouldBeIndented(@NotNull String tagName) {
                if ("sub".equals(tagName) || "span".equals(tagName)) {
                    return true;
                }
                return false;
            }
        };
        return new HtmlFragmentBuilderImplStandalone(context, customTarget);
    }

    private void renderChildren(@NotNull HtmlContentBuilder builder, @NotNull HtmlElement parent) {
        for (HtmlNode node : parent.getChildNodes()) {
            // A skipped node drops its whole subtree, because renderChildren is never called for
            // it.
            if (RpeWidgetPart.TOOLBAR_SELECTOR.matches(node) || "cydevia-rp-widget-content".equals(node.getId())) {
                continue;
            }
            if (node.isText()) {
                builder.text(node.asText().getData());
            } else {
                // Every node that is not text is treated as an element and cast.
                renderElement(builder, (HtmlElement) node);
            }
        }
    }

    private void renderElement(@NotNull HtmlContentBuilder builder, @NotNull HtmlElement element) {
        HtmlTagBuilder childBuilder = builder.tag().byName(element.getTagName());
        // The class value must equal this name exactly, so an element with extra classes falls to
        // the else branch. A parameters container keeps only its class, and its id and
        // data-inherit are dropped.
        if ("cydevia-rp-widget-parameters".equals(element.getAttribute().className())) {
            childBuilder.attributes().className("cydevia-rp-widget-parameters");
        } else {
            renderAttribute(childBuilder, element, "id");
            renderAttribute(childBuilder, element, "data-inherit");
        }
        renderChildren(childBuilder.append(), element);
    }

    private void renderAttribute(@NotNull HtmlTagBuilder builder, @NotNull HtmlElement element, @NotNull String attributeName) {
        String value = element.getAttribute().byName(attributeName);
        // Missing, empty and whitespace-only values are left out, so the attribute is not written
        // at all.
        if (! StringUtils.isEmptyTrimmed(value)) {
            builder.attributes().byName(attributeName, value);
        }
    }
}
