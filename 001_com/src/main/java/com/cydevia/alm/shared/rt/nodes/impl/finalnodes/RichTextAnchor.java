/*
 * Models a link anchor in rich text: an a element with exactly the descriptionLink class, which
 * must have href and may keep target and class. When rendering it writes back those three
 * attributes if they are non-blank. During cleanup it lifts nested anchors and RichTextCydeviaLink
 * nodes out so they sit before itself. InsertCommand builds such an anchor from a URL and label at
 * a selection, and leaves a collapsed range after a trailing non-breaking space.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.ModelTreeTraversal;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextAnchor extends RichTextNotEmpty {
    public static final String DESCRIPTION_LINK_CLASSNAME = "descriptionLink";

    public RichTextAnchor(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory);
        setRequiredAttributes(new String[] {"href"});
        allowedAttributes.add("target");
        allowedAttributes.add("class");
    }

    public static boolean is(@Nullable HtmlNode node) {
        // The class attribute must equal the constant exactly, so an anchor whose class is
        // "descriptionLink other" does not match.
        if (node == null || !node.is().a() || !DESCRIPTION_LINK_CLASSNAME.equals(node.getAttribute().className())) {
            return false;
        }
        return true;
    }

    @Override
    protected void cleanUpChildren() {
        // Nested anchors and Cydevia links are moved out to become siblings before this anchor,
        // then cleaned up, before the children themselves are cleaned.
        Iterable<RichTextNode> aProducers = findAnchorProducers();
        // Nodes are found in traversal order and each is inserted just before this anchor, so they
        // keep that order as siblings. All are moved before any is cleaned, so each one's cleanup
        // runs in its new position.
        for (RichTextNode aProducer: aProducers) {
            getParent().insertChildBefore(aProducer, this);
        }
        for (RichTextNode aProducer : aProducers) {
            aProducer.cleanUp();
        }
        super.cleanUpChildren();
    }

    /**
     * Collects every descendant, other than this anchor, that is a RichTextAnchor or
     * RichTextCydeviaLink. Traversal descends into nested anchors, so an anchor inside a nested
     * anchor is collected too.
     */
    private @NotNull Iterable<RichTextNode> findAnchorProducers() {
        final StrictList<RichTextNode> aProducers = new StrictListImpl<RichTextNode>();
        this.accept(new ModelTreeTraversal.ModelVisitor<RichTextNode>(){

            @Override
            public boolean visit(@NotNull RichTextNode node) {
                if (node != RichTextAnchor.this && (node instanceof RichTextAnchor || node instanceof RichTextCydeviaLink)) {
                    aProducers.add(node);
                }
                return false;
            }

            @Override
            public boolean shouldGoDeep(@NotNull RichTextNode node) {
                // Cydevia links are collected but not descended into, so anchors inside them stay
                // where they are.
                if (node instanceof RichTextCydeviaLink) {
                    return false;
                }
                return true;
            }
            
        });
        return aProducers;
    }
    
    @Override
    protected void renderContent(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, @NotNull HtmlTagBuilder tagBuilder) {
        // The href is parsed again through HtmlLinkFactory rather than copied as raw text.
        String href = element.getAttribute().href();
        if (!StringUtils.isEmptyTrimmed(href)) {
            tagBuilder.attributes().href(HtmlLinkFactory.fromEncodedUrl(href));
        }
        String target = element.getAttribute().target();
        if (!StringUtils.isEmptyTrimmed(target)) {
            tagBuilder.attributes().target(target);
        }
        String className = element.getAttribute().className();
        if (!StringUtils.isEmptyTrimmed(className)) {
            tagBuilder.attributes().className(className);
        }
        super.renderContent(builder, context, tagBuilder); 
    }

    
    /**
     * Builds and inserts a new description link anchor at a selection range.
     */
    public static class InsertCommand {

        @NotNull
        private final String link;
        @Nullable
        private final String label;
        @NotNull
        private final HtmlRange range;

        public InsertCommand(@NotNull String link, @Nullable String label, @NotNull HtmlRange range, @NotNull UiContext context) {
            // The link is normalized once, at construction, and serves both as href and as the
            // fallback label.
            this.link = normalize(link, context);
            this.label = label;
            this.range = range;
        }

        @Nullable
        public HtmlRange execute() {
            // The new anchor is created from the range start's container, so it belongs to the
            // same document as the insertion point.
            HtmlElement anchor = range.getStart().getContainer().createNewElement().a();
            anchor.setAttribute("href", link);
            anchor.setAttribute("target", "_top");
            anchor.setAttribute("class", DESCRIPTION_LINK_CLASSNAME);
            // A null or blank label falls back to the link text with its scheme removed.
            if (StringUtils.isEmptyTrimmed(label)) {
                anchor.setInnerText(getLabelFromLink());
            } else {
                anchor.setInnerText(label);
            }
            range.execute().insertNode(anchor);
            // The non-breaking space after the anchor is where the returned collapsed range ends,
            // so the caret lands after the link and outside it.
            HtmlText nbsp = anchor.createNewTextNode("\u00A0");
            ObjectUtils.notNull(anchor.getParent()).insertChildAfter(nbsp, anchor);
            return HtmlRange.endOf(nbsp).collapsed();      
        }

        @NotNull
        private String normalize(@NotNull String url, @NotNull UiContext context) {
            url = url.trim();
            if (!url.startsWith("/")) {
                if (!url.contains(":")) {
                    url = new StringBuilder("http://").append(url).toString();
                }
            }
            HtmlLink link = HtmlLinkFactory.fromEncodedUrl(url);
            if (link == null) {
                return "";
            }
            return link.toEncodedRelativeUrl(context.baseUrl());
        }

        @NotNull
        private String getLabelFromLink() {
            String lowerCaseLink = link.toLowerCase();
            if (lowerCaseLink.startsWith("http://")) {
                return link.substring("http://".length());                
            } else if (lowerCaseLink.startsWith("https://")) {
                return link.substring("https://".length());
            } else {
                return link;
            }
        }        
    }
    
}
