/*
 * Maps XOM nodes to ServerHtmlNode wrappers: Text becomes ServerHtmlText, Element becomes
 * ServerHtmlElement, and any other node becomes ServerHtmlUnknown. Wrappers for parentless nodes
 * are remembered, so findOrCreateForRoot gives back the same wrapper for the same root node.
 */
package com.cydevia.alm.server.html;

import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.html.impl.ModelNodeFactory;
import com.cydevia.alm.shared.html.impl.ModelNodeFactoryBase;

import nu.xom.Element;
import nu.xom.Node;
import nu.xom.ParentNode;
import nu.xom.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ServerHtmlNodeFactory extends ModelNodeFactoryBase<Node, ServerHtmlNode> implements
        ModelNodeFactory<Node, ServerHtmlNode> {

    /**
     * Root wrappers keyed by their XOM node; this class never removes entries.
     */
    private final StrictMap<Node, ServerHtmlNode> rootNodes;

    public ServerHtmlNodeFactory() {
        rootNodes = new StrictMapImpl<Node, ServerHtmlNode>();
    }

    @Override
    @NotNull
    public ServerHtmlNode createFor(@NotNull final Node node) {
        ServerHtmlNode htmlNode;
        if (node instanceof Text) {
            htmlNode = new ServerHtmlText((Text) node, this);
        } else if (node instanceof Element) {
            htmlNode = new ServerHtmlElement((Element) node, this);
        } else {
            htmlNode = new ServerHtmlUnknown(node, this);
        }
        // Each createFor call on a root replaces any earlier entry, so the newest wrapper is the
        // one found later.
        if (isRootNode(node)) {
            rootNodes.put(node, htmlNode);
        }
        return htmlNode;
    }

    @Override
    @NotNull
    protected ServerHtmlNode findOrCreateForRoot(@NotNull final Node node) {
        // A miss falls back to createFor, which also stores the new wrapper because the node is a
        // root.
        ServerHtmlNode htmlNode = rootNodes.get(node);
        if (htmlNode == null) {
            htmlNode = createFor(node);
        }
        return htmlNode;
    }

    @Override
    protected boolean isRootNode(@NotNull final Node node) {
        if (node.getParent() == null) {
            return true;
        }
        return false;
    }

    @Override
    @Nullable
    protected Node getParent(@NotNull final Node node) {
        return node.getParent();
    }

    @Override
    protected int getIndexOfChild(@NotNull final Node parent, @NotNull final Node child) {
        // The parent must be a ParentNode, otherwise the cast throws.
        return ((ParentNode) parent).indexOf(child);
    }
}
