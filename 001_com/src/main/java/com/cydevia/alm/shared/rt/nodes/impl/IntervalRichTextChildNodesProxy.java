/*
 * Presents the children of an HTML element that lie strictly between nodeBefore and nodeAfter as a
 * child list; a null nodeAfter means the range runs to the parent's last child. Indexes are
 * shifted by the position just after nodeBefore. Inserts land in front of nodeAfter so new nodes
 * stay inside the range. Only references are kept, so counts are recomputed from the parent on
 * each call and follow changes to it.
 */
package com.cydevia.alm.shared.rt.nodes.impl;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IntervalRichTextChildNodesProxy implements RichTextChildNodesProxy {

    @NotNull
    private final HtmlElement parentHtmlElement;
    @NotNull
    private final HtmlNode nodeBefore;
    private final HtmlNode nodeAfter;

    /**
     * Both bounds must be direct children of parentHtmlElement, or the constructor throws
     * IllegalStateException after the fields are already assigned.
     */
    public IntervalRichTextChildNodesProxy(
            @NotNull HtmlElement parentHtmlElement,
            // always check relation to parent here
            @NotNull HtmlNode nodeBefore,
            // may be null if last, check relation to parent here
            @Nullable HtmlNode nodeAfter) {
        this.parentHtmlElement = parentHtmlElement;
        this.nodeBefore = nodeBefore;
        this.nodeAfter = nodeAfter;

        if (nodeBefore.getParent() != parentHtmlElement) {
            throw new IllegalStateException("nodeBefore parent is different.");
        }
        if (nodeAfter != null) {
            if (nodeAfter.getParent() != parentHtmlElement) {
                throw new IllegalStateException("nodeAfter parent is different.");
            }
        }
    }

    @Override
    public boolean hasChildNodes() {
        // The range is empty when nodeAfter directly follows nodeBefore, or when nodeAfter is null
        // and nodeBefore's next sibling is null.
        if (nodeBefore.getNextSibling() != nodeAfter) {
            return true;
        }
        return false;
    }

    @Override
    public int getChildCount() {
        int count;
        if (nodeAfter != null) {
            count = parentHtmlElement.getIndexOfChild(nodeAfter);
            if (count < 0) {
                throw new IllegalStateException("parentHtmlElement.getIndexOfChild(nodeAfter) < 0");
            }
        } else {
            count = parentHtmlElement.getChildCount();
        }
        // Example: nodeBefore at index 1 and nodeAfter at index 4 give 4 - 2 = 2 children, the
        // ones at parent indexes 2 and 3.
        return count - getCountBefore();
    }

    private int getCountBefore() {
        int indexBefore = parentHtmlElement.getIndexOfChild(nodeBefore);
        if (indexBefore < 0) {
            throw new IllegalStateException("parentHtmlElement.getIndexOfChild(nodeBefore) < 0");
        }
        // Parent index of the first child in the range, one past nodeBefore.
        return indexBefore + 1;
    }

    @Override
    @NotNull
    public HtmlNode getChild(int index) {
        if (index < 0 || index >= getChildCount()) {
            throw new IndexOutOfBoundsException("Index out of bounds: " + index + " size: " + getChildCount());
        }
        // Range index 0 maps to the parent child just after nodeBefore; in the example above,
        // index 1 maps to parent index 3.
        return parentHtmlElement.getChild(index + getCountBefore());
    }

    @Override
    public void appendChild(@NotNull InternalRichTextNode child) {
        // With no nodeAfter the range ends where the parent ends, so a plain append keeps the
        // child inside it.
        if (nodeAfter == null) {
            parentHtmlElement.appendChild(child.getHtmlNode());
        } else {
            insertBeforeImpl(child, nodeAfter);
        }
    }

    @Override
    public void removeChild(@NotNull InternalRichTextNode child) {
        // Removal goes straight to the parent element.
        parentHtmlElement.removeChild(child.getHtmlNode());
    }

    @Override
    public void insertBefore(@NotNull InternalRichTextNode newChild, @NotNull InternalRichTextNode referenceChild) {
        insertBeforeImpl(newChild, referenceChild.getHtmlNode());
    }

    private void insertBeforeImpl(@NotNull InternalRichTextNode newChild, @NotNull HtmlNode referenceHtmlNode) {
        parentHtmlElement.insertChildBefore(newChild.getHtmlNode(), referenceHtmlNode);
    }

    @Override
    public void replaceChild(@NotNull InternalRichTextNode newChild, @NotNull InternalRichTextNode oldChild) {
        // Inserting before removing keeps oldChild in place as the reference point for the insert.
        insertBefore(newChild, oldChild);
        removeChild(oldChild);
    }

    @Override
    @NotNull
    public HtmlText createNewTextNode(@NotNull String text) {
        return parentHtmlElement.createNewTextNode(text);
    }

}
