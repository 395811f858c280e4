/*
 * Adapts a GWT Element's DOM children to the ModelChildNodesProxy interface, so the shared
 * child-list model can read and change the real DOM. Queries pass straight through. Changes unwrap
 * ClientHtmlNode wrappers to their DOM nodes, and removing or replacing a body node is refused
 * with IllegalArgumentException.
 */
package com.cydevia.alm.client.html;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.shared.html.impl.ModelChildNodesProxy;

import org.jetbrains.annotations.NotNull;

public class ClientHtmlChildNodesProxy implements ModelChildNodesProxy<Node, ClientHtmlNode> {

    @NotNull
    private final Element element;

    public ClientHtmlChildNodesProxy(@NotNull Element element) {
	this.element = element;
    }

    @Override
    public boolean hasChildNodes() {
	return element.hasChildNodes();
    }

    @Override
    public int getChildCount() {
	return element.getChildCount();
    }

    @Override
    @NotNull
    public Node getChild(int index) {
	return element.getChild(index);
    }

    @Override
    public void appendChild(@NotNull ClientHtmlNode child) {
	element.appendChild(child.getNode());
    }

    @Override
    public void removeChild(@NotNull ClientHtmlNode child) {
	if (child.is().body()) {
	    throw new IllegalArgumentException("Do not delete body!");
	}
	Node chidlNode = child.getNode();
	// Removal happens only when the DOM node really is a child of this element, so removing a
	// detached node or one that belongs elsewhere does nothing instead of raising a DOM error.
	if (chidlNode.getParentNode() == element) {
	    element.removeChild(chidlNode);
	}
    }

    @Override
    public void insertBefore(@NotNull ClientHtmlNode newChild, @NotNull ClientHtmlNode referenceChild) {
	element.insertBefore(newChild.getNode(), referenceChild.getNode());
    }

    @Override
    public void replaceChild(@NotNull ClientHtmlNode newChild, @NotNull ClientHtmlNode oldChild) {
	if (oldChild.is().body()) {
	    throw new IllegalArgumentException("Do not replace body!");
	}
	element.replaceChild(newChild.getNode(), oldChild.getNode());
    }

}
