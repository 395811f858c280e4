/*
 * Parses an HTML fragment eagerly in the constructor, using SimpleHtmlParser, into an immutable
 * list of XOM nodes. Each node can then be wrapped into the shared HtmlNode model through a
 * ServerHtmlNodeFactory.
 */
package com.cydevia.alm.server.html;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlNode;

import nu.xom.Node;

import org.jetbrains.annotations.NotNull;

public class HtmlFragmentParser {

    @NotNull
    private ImmutableStrictList<Node> nodes;

    public HtmlFragmentParser(@NotNull String html) {
        SimpleHtmlParser parser = new SimpleHtmlParser();
        try {
            this.nodes = parser.parseFragment(html);
        } catch (Exception e) {
            // Any parser failure, checked or unchecked, is wrapped in a RuntimeException, so
            // constructing this object fails and leaves no partial node list.
            throw new RuntimeException(e);
        }
    }

    @NotNull
    public ImmutableStrictList<Node> getNodes() {
        return nodes;
    }

    @NotNull
    public StrictList<HtmlNode> getHtmlNodes(@NotNull ServerHtmlNodeFactory factory) {
        // A new mutable list is built on every call in parsed order, and the factory is asked
        // again for each node.
        StrictList<HtmlNode> htmlNodes = new StrictListImpl<>();
        for (Node node : nodes) {
            htmlNodes.add(factory.createFor(node));
        }
        return htmlNodes;
    }

}
