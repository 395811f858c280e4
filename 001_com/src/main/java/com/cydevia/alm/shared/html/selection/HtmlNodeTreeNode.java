/*
 * A node of a small tree that mirrors selected HTML nodes and records the branches below a common
 * ancestor. Each tree node wraps one HtmlNode and accepts at most two children. These must be
 * direct children of its element and are kept in the element's child order.
 */
package com.cydevia.alm.shared.html.selection;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;

class HtmlNodeTreeNode {
    @NotNull
    private final HtmlNode node;
    
    @NotNull
    private final StrictList<HtmlNodeTreeNode> children;

    public HtmlNodeTreeNode(@NotNull HtmlNode node) {
        super();
        this.node = node;
        this.children = new StrictListImpl<HtmlNodeTreeNode>();
    }

    @NotNull
    public HtmlNode getNode() {
        return node;
    }

    @NotNull
    public Iterable<HtmlNodeTreeNode> getChildren() {
        return children;
    }
    
    @NotNull
    public HtmlNodeTreeNode getFirstChild() {
        return children.get(0);
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    public int getChildrenCount() {
        return children.size();
    }

    /**
     * Rejects, in this order: a third child, a wrapped node that is not an element, a child the
     * element does not contain, and a second child at the same index. Example: with the child at
     * index 2 present, adding the one at index 0 inserts it first, so getFirstChild returns the
     * earlier of the two.
     */
    public void addChild(@NotNull HtmlNodeTreeNode treeNode) {
        if (children.size() >= 2) {
            throw new IllegalStateException("Max num of children is 2");
        }
        
        if (node instanceof HtmlElement) {
            // check we added correct node
            if (((HtmlElement)node).getIndexOfChild(treeNode.getNode()) < 0) {
                throw new IllegalArgumentException("Current element must contain the child node");
            }
            
            if (children.isEmpty()) {
                children.add(treeNode);
            } else {
                HtmlElement parent = (HtmlElement)node;
                int index  = parent.getIndexOfChild(getFirstChild().getNode());
                int index2 = parent.getIndexOfChild(treeNode.getNode());
                if (index == index2) {
                    throw new IllegalArgumentException("Adding same node " + treeNode.getNode() + " to " + getNode());
                } else if (index < index2){
                    children.add(treeNode);
                } else {
                    children.add(0, treeNode);
                }
            }
        } else {
            throw new IllegalStateException("Current node must be element " + node);
        }
    }
}
