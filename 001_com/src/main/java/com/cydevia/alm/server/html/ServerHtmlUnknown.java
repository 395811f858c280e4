/*
 * Wraps a XOM node with no readable content: it always reports itself empty, spans zero offsets
 * and contains no node except itself.
 */
package com.cydevia.alm.server.html;

import com.cydevia.alm.shared.html.HtmlNode;

import nu.xom.Node;

import org.jetbrains.annotations.NotNull;

public class ServerHtmlUnknown extends ServerHtmlNode {

    public ServerHtmlUnknown(Node node, ServerHtmlNodeFactory factory) {
        super(node, factory);
    }

    @Override
    public int getMaxOffset() {
        return 0;
    }

    @Override
    public boolean isOrHasDescendant(@NotNull HtmlNode node) {
        return this == node;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}
