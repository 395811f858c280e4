/*
 * Backs a rich-text child list with a StrictList of HtmlNodes rather than a live parent element,
 * so each edit changes only that list. Each operation unwraps the rich-text node to its HtmlNode
 * first. The class is abstract, and subclasses must supply createNewTextNode.
 */
package com.cydevia.alm.shared.rt.nodes.impl;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;

public abstract class ListRichTextChildNodesProxy implements RichTextChildNodesProxy {

    @NotNull
    private final StrictList<HtmlNode> nodes;

    public ListRichTextChildNodesProxy(@NotNull StrictList<HtmlNode> nodes) {
        this.nodes = nodes;
    }

    @Override
    public boolean hasChildNodes() {
        return !nodes.isEmpty();
    }

    @Override
    public int getChildCount() {
        return nodes.size();
    }

    @Override
    @NotNull
    public HtmlNode getChild(int index) {
        return nodes.get(index);
    }

    @Override
    public void appendChild(@NotNull InternalRichTextNode child) {
        nodes.add(child.getHtmlNode());
    }

    @Override
    public void removeChild(@NotNull InternalRichTextNode child) {
        nodes.remove(child.getHtmlNode());
    }

    @Override
    public void insertBefore(@NotNull InternalRichTextNode newChild, @NotNull InternalRichTextNode referenceChild) {
        int index = nodes.indexOf(referenceChild.getHtmlNode());
        // Adding at the reference index shifts the reference node and all later nodes one place to
        // the right.
        nodes.add(index, newChild.getHtmlNode());
    }

    @Override
    public void replaceChild(@NotNull InternalRichTextNode newChild, @NotNull InternalRichTextNode oldChild) {
        int index = nodes.indexOf(oldChild.getHtmlNode());
        // set puts the new node at the old node's position without changing the list size.
        nodes.set(index, newChild.getHtmlNode());
    }

}
