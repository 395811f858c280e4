/*
 * Lets shared HTML model code manage the children of a XOM element through ServerHtmlNode
 * wrappers, unwrapping each wrapper to its XOM node before calling the element. Appending,
 * inserting and replacing detach the new node first, because XOM rejects a node that already has a
 * parent. Detaching first also lets these methods move a node within the same element.
 */
package com.cydevia.alm.server.html;

import com.cydevia.alm.shared.html.impl.ModelChildNodesProxy;

import nu.xom.Element;
import nu.xom.Node;

import org.jetbrains.annotations.NotNull;

public class ServerHtmlChildNodesProxy implements ModelChildNodesProxy<Node, ServerHtmlNode> {

    @NotNull
    private final Element element;

    public ServerHtmlChildNodesProxy(@NotNull Element element) {
        this.element = element;
    }

    @Override
    public boolean hasChildNodes() {
        // True exactly when the element has at least one child node of any kind.
        if (element.getChildCount() > 0) {
            return true;
        } else {
            return false;
        }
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
    public void appendChild(@NotNull ServerHtmlNode child) {
        Node node = child.getNode();
        // detach does nothing for a parentless node and otherwise removes the node from its
        // parent, so appending an existing child moves it to the end.
        node.detach();
        element.appendChild(node);
    }

    @Override
    public void removeChild(@NotNull ServerHtmlNode child) {
        Node childNode = child.getNode();
        // A node belonging to another parent, or to none, is silently ignored rather than raising
        // an error.
        if (childNode.getParent() == element) {
            element.removeChild(childNode);
        }
    }

    @Override
    public void insertBefore(@NotNull ServerHtmlNode newChild, @NotNull ServerHtmlNode referenceChild) {
        // XOM's indexOf gives -1 when the reference node is not a child of this element, and the
        // later insertChild then throws.
        int index = element.indexOf(referenceChild.getNode());
        Node node = newChild.getNode();
        // detaching an earlier sibling shifts the reference child one position left
        if (node.getParent() == element && element.indexOf(node) < index) {
            // Example: with children [a, b, c], moving a before c gives index 2, but after a is
            // detached c sits at 1, so inserting at 1 yields [b, a, c].
            index--;
        }
        node.detach();
        element.insertChild(node, index);
    }

    @Override
    public void replaceChild(@NotNull ServerHtmlNode newChild, @NotNull ServerHtmlNode oldChild) {
        Node node = newChild.getNode();
        // Detaching first lets a node from elsewhere in the tree, or from this element, take the
        // old child's place.
        node.detach();
        element.replaceChild(oldChild.getNode(), node);
    }

}
