/*
 * Models an inline link span in rich text. is() recognises it by tag and class. render() rebuilds
 * its markup from the data-type attribute through a SmartHyperlink obtained from LinkTypeEnum. The
 * paste and work-item overwrite hooks write the source scope's path into data-scope when content
 * arrives from another scope. InsertCommand renders a new link span, inserts it at a range and
 * returns a caret position just after it.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.parts.impl.workitem.DleWorkItemOverwriteContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.actions.links.parser.LinkTypeEnum;
import com.cydevia.alm.shared.rt.actions.links.parser.SmartHyperlink;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextElementImpl;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rich-text node for an inline link span marked by the class cydevia-rte-link; its content is
 * rendered from the data-type attribute, not from stored children.
 */
public class RichTextCydeviaLink extends RichTextElementImpl {

    public static final String CYDEVIA_LINK_CLASSNAME = "cydevia-rte-link";
    public static final String ATTR_TYPE = "data-type";

    public RichTextCydeviaLink(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, null);
    }

    /**
     * The whole class attribute must equal the link class exactly, so a span whose class reads
     * "cydevia-rte-link bold" is not recognised. Null and non-span nodes give false.
     */
    public static boolean is(@Nullable HtmlNode node) {
        if (node == null || !node.is().span()) {
            return false;
        }
        if (!CYDEVIA_LINK_CLASSNAME.equals(node.getAttribute().className())) {
            return false;
        }
        return true;
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        // Only the class and data-type attributes are copied to the output span, and the stored
        // children are never rendered.
        HtmlTagBuilder span = builder.tag().span();
        span.attributes().className(element.getAttribute().className());
        String type = element.getAttribute().byName(ATTR_TYPE);
        if (type != null) {
            span.attributes().byName(ATTR_TYPE, type);
            ReadOnlyTransaction transaction = context.getTransaction();
            LinkTypeEnum linkType = LinkTypeEnum.byType(type);
            // With no transaction, or with a type that LinkTypeEnum does not know, the span is
            // emitted with its attributes but no content.
            if (transaction != null && linkType != null) {
                SmartHyperlink link = linkType.createInstance(transaction, context.getCurrentProjectId());
                // Passes the stored element, whereas InsertCommand passes null because no element
                // exists yet.
                link.render(context, element, span);
            }
        }
    }

    @Override
    public void processForPasting(@NotNull RichTextPasteContext pasteContext) {
        // The base paste processing runs first. Then a link pasted from a different scope is
        // pinned to the source scope.
        super.processForPasting(pasteContext);
        if (!pasteContext.isFromSameScope()) {
            absolutizeLink(pasteContext.getSourceProvider().getSourceScope());
        }
    }

    @Override
    public void processForWorkItemOverwrite(@NotNull DleWorkItemOverwriteContext overwriteContext) {
        // Unlike pasting, no base processing runs here; only the scope is pinned.
        if (!overwriteContext.isFromSameScope()) {
            absolutizeLink(overwriteContext.getOriginalScope());
        }
    }

    /**
     * A link counts as relative when data-scope is missing, empty or only whitespace. Only then is
     * it set to the scope path, so an explicit scope is never overwritten. A null scope leaves the
     * element unchanged.
     */
    private void absolutizeLink(@Nullable Scope scope) {
        boolean relativeLink = StringUtils.isEmptyTrimmed(element.getAttribute().byName("data-scope"));
        if (relativeLink && scope != null) {
            element.setAttribute("data-scope", scope.path());
        }
    }

    /**
     * Empty override: the base cleanup is not called, so the span and its attributes are kept as
     * they are.
     */
    @Override
    public void cleanUp() {
    }

    /**
     * Holds the link, the target range and the UI context needed to render a new link span and
     * insert it.
     */
    public static class InsertCommand {
        @NotNull
        private final SmartHyperlink link;
        @NotNull
        private final HtmlRange range;
        @NotNull
        private final UiContext context;

        public InsertCommand(@NotNull SmartHyperlink link, @NotNull HtmlRange range, @NotNull UiContext context) {
            this.link = link;
            this.range = range;
            this.context = context;
        }

        @Nullable
        public HtmlRange execute() {
            // A detached div serves as a parse target. The built HTML is set as its inner HTML,
            // and its first child becomes the real span node.
            HtmlElement container = range.getStart().getContainer().createNewElement().div();
            RichTextRenderingContext renderingContext = new RichTextRenderingContext(context, RichTextRenderTarget.EDITOR);
            HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().dleEditor();
            HtmlTagBuilder span = builder.tag().span();
            span.attributes().className(CYDEVIA_LINK_CLASSNAME);
            span.attributes().byName(ATTR_TYPE, link.type().id());
            link.render(renderingContext, null, span);
            container.setInnerHtml(builder.toString());
            // The span was the first and only tag built, so it is the container's first child.
            // notNull asserts that parsing produced it.
            HtmlNode spanNode = ObjectUtils.notNull(container.getFirstChild());
            range.execute().insertNode(spanNode);
            // The non-breaking space gives the returned range a text node outside the link. An
            // ordinary space could collapse in HTML.
            HtmlText nbsp = spanNode.createNewTextNode("\u00a0");
            ObjectUtils.notNull(spanNode.getParent()).insertChildAfter(nbsp, spanNode);
            // A collapsed range at the end of the space, that is, just after the inserted link and
            // its trailing space.
            return HtmlRange.endOf(nbsp).collapsed();
        }
    }
}
