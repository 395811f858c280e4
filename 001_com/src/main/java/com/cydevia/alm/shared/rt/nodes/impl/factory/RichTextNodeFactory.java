/*
 * Turns HTML DOM nodes into rich-text nodes and remembers those at the top of a fragment.
 * createFor sends text nodes to RichTextText, elements to the configured RichTextNodeCreator
 * (passing this factory along), and any other node to RichTextUnknown. When the node is a root,
 * the result is recorded in rootNodes. The overridden hooks describe the HTML tree to
 * ModelNodeFactoryBase: the parent, the child index, the root test, and findOrCreateForRoot, which
 * returns the cached root node or builds one.
 */
package com.cydevia.alm.shared.rt.nodes.impl.factory;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.impl.ModelNodeFactory;
import com.cydevia.alm.shared.html.impl.ModelNodeFactoryBase;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.InternalRichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextText;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextUnknown;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RichTextNodeFactory extends ModelNodeFactoryBase<HtmlNode, InternalRichTextNode> implements ModelNodeFactory<HtmlNode, InternalRichTextNode> {
    /**
     * Creator used by every factory built with the one-argument constructor.
     */
    private static final RichTextNodeCreator PRIORITIZED_CREATOR = new RichTextNodeCreator();

    /**
     * Wrappers for root HTML nodes, keyed by the HTML node. createFor fills it and
     * findOrCreateForRoot reads it, so that lookup reuses an existing wrapper instead of building
     * another.
     */
    private final StrictMap<HtmlNode, InternalRichTextNode> rootNodes = new StrictMapImpl<>();
    private final RichTextNodeCreator nodeCreator;
    /**
     * Element whose direct children count as roots. It may be null, in which case only parentless
     * nodes are roots.
     */
    private final HtmlElement fragmentContainer;

    public RichTextNodeFactory(@Nullable HtmlElement fragmentContainer) {
        this(PRIORITIZED_CREATOR, fragmentContainer);
    }

    public RichTextNodeFactory(@NotNull RichTextNodeCreator nodeCreator, @Nullable HtmlElement fragmentContainer) {
        this.nodeCreator = nodeCreator;
        this.fragmentContainer = fragmentContainer;
    }

    @NotNull
    public HtmlElement getFragmentContainer() {
        return fragmentContainer;
    }

    @NotNull
    public StrictListImpl<RichTextNode> createForNodes(@NotNull Iterable<HtmlNode> htmlNodes) {
        StrictListImpl<RichTextNode> result = new StrictListImpl<>();
        for (HtmlNode htmlNode : htmlNodes) {
            result.add(createFor(htmlNode));
        }
        return result;
    }

    @Override
    @NotNull
    public InternalRichTextNode createFor(@NotNull HtmlNode node) {
        // Stays null only when the node is neither text nor element, because createNode is
        // declared never to return null.
        InternalRichTextNode richTextNode = null;
        if (node.isText()) {
            richTextNode = new RichTextText((HtmlText) node);
        } else if (node.isElement()) {
            richTextNode = nodeCreator.createNode((HtmlElement) node, this);
        }
        if (richTextNode == null) {
            richTextNode = new RichTextUnknown(node);
        }
        // Only roots are cached; nested nodes are built anew on every call.
        if (isRootNode(node)) {
            rootNodes.put(node, richTextNode);
        }
        return richTextNode;
    }

    @Override
    protected boolean isRootNode(@NotNull HtmlNode node) {
        HtmlElement parent = node.getParent();
        // This is an identity comparison, so a child counts as a root only if its parent is this
        // exact container instance; an equal but distinct element does not count.
        if (parent == null || parent == fragmentContainer) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    protected InternalRichTextNode findOrCreateForRoot(@NotNull HtmlNode node) {
        // On a miss the call falls through to createFor, which also stores the new node when
        // isRootNode holds for it.
        InternalRichTextNode richTextNode = rootNodes.get(node);
        if (richTextNode == null) {
            richTextNode = createFor(node);
        }
        return richTextNode;
    }

    @Override
    @Nullable
    protected HtmlNode getParent(@NotNull HtmlNode node) {
        return node.getParent();
    }

    @Override
    protected int getIndexOfChild(@NotNull HtmlNode parent, @NotNull HtmlNode child) {
        // Assumes the parent is an HtmlElement; passing a text node as parent would throw a
        // ClassCastException.
        return ((HtmlElement) parent).getIndexOfChild(child);
    }
}
