/*
 * Adapts rich-text child-list operations onto the wrapped HtmlElement's own children by passing
 * each rich-text node's underlying HtmlNode. Reads return the raw HtmlNode children, not rich-text
 * wrappers, and only the element's child list is modified.
 */
package com.cydevia.alm.shared.rt.nodes.impl;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;

import org.jetbrains.annotations.NotNull;

public final class SimpleRichTextChildNodesProxy implements RichTextChildNodesProxy {
    
    @NotNull
    private final HtmlElement parentHtmlElement;
    
    public SimpleRichTextChildNodesProxy(@NotNull HtmlElement parentHtmlElement) {
        this.parentHtmlElement = parentHtmlElement;
    }

    @Override
    public boolean hasChildNodes() {
        return parentHtmlElement.hasChildNodes();
    }

    @Override
    public int getChildCount() {
        return parentHtmlElement.getChildCount();
    }

    @Override
    @NotNull
    public HtmlNode getChild(int index) {
        return parentHtmlElement.getChild(index);
    }

    @Override
    public void appendChild(@NotNull InternalRichTextNode child) {
        parentHtmlElement.appendChild(child.getHtmlNode());
    }

    @Override
    public void removeChild(@NotNull InternalRichTextNode child) {
        parentHtmlElement.removeChild(child.getHtmlNode());
    }

    @Override
    public void insertBefore(@NotNull InternalRichTextNode newChild, @NotNull InternalRichTextNode referenceChild) {
        parentHtmlElement.insertChildBefore(newChild.getHtmlNode(), referenceChild.getHtmlNode());
    }

    @Override
    public void replaceChild(@NotNull InternalRichTextNode newChild, @NotNull InternalRichTextNode oldChild) {
        // Inserting before removing puts the new child at the old child's position, and the old
        // child is removed only after that.
        insertBefore(newChild, oldChild);
        removeChild(oldChild);
    }

    @Override
    @NotNull
    public HtmlText createNewTextNode(@NotNull String text) {
        return parentHtmlElement.createNewTextNode(text);
    }

}
