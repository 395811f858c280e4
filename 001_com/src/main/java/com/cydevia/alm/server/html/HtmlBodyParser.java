/*
 * Parses an HTML string that must yield exactly one top-level node. The result is exposed either
 * as a XOM Element or, through a node factory, as the shared HtmlElement model.
 */
package com.cydevia.alm.server.html;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.html.HtmlElement;

import nu.xom.Element;
import nu.xom.Node;

import org.jetbrains.annotations.NotNull;

public class HtmlBodyParser {

    @NotNull
    private Element body;

    public HtmlBodyParser(@NotNull String html) {
        ImmutableStrictList<Node> nodes = new HtmlFragmentParser(html).getNodes();
        // Rejects zero or several top-level nodes; for example, two sibling divs fail with
        // "nodes.size(): 2".
        if (nodes.size() != 1) {
            throw new IllegalStateException("nodes.size(): " + nodes.size());
        }
        // If the single node is text or a comment rather than an element, this cast throws
        // ClassCastException.
        body = (Element) nodes.get(0);
    }

    @NotNull
    public Element getBody() {
        return body;
    }

    public HtmlElement getHtmlBody(@NotNull ServerHtmlNodeFactory factory) {
        return (HtmlElement) factory.createFor(body);
    }
}
