/*
 * Debug helpers that print a rich-text node's HTML tree through HtmlNodePrinter, optionally
 * climbing to the root first.
 */
package com.cydevia.alm.shared.rt.nodes.impl;

import com.cydevia.alm.shared.html.HtmlNodePrinter;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;

public class RichNodePrinter {

    public static String toStringWholeTree(RichTextNode node) {
        while (node.getParent() != null) {
            node = node.getParent();
        }
        return toStringTree(node);
    }

    public static String toStringTree(RichTextNode node) {
        // The cast expects a RichTextNodeImpl.
        return HtmlNodePrinter.toStringTree(((RichTextNodeImpl) node).getHtmlNode(), true);
    }

}
