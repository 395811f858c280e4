/*
 * Provides the base for rich-text nodes that wrap a single HtmlNode, and by default they behave as
 * leaves: the child queries report no children. Parent, sibling and tree navigation come from the
 * parent element's child list or are delegated to HtmlUtils. The owning element sets the mutable
 * parent reference and last known index through setParent and setIndexInParent. setParent calls
 * the parentSet hook after storing the parent. A tag passed at construction can override the
 * wrapped node's tag, and the paste, cut/copy, overwrite and unmark hooks do nothing here, so
 * subclasses override only what they need.
 */
package com.cydevia.alm.shared.rt.nodes.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.parts.impl.workitem.DleWorkItemOverwriteContext;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.HtmlTagDetector;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.ModelTreeTraversal;
import com.cydevia.alm.shared.html.impl.HtmlChildNodesImpl;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RichTextNodeImpl implements InternalRichTextNode {
    
    @NotNull
    private final HtmlNode node;
    
    /**
     * Null while the node is detached; it is assigned through setParent and cleared by
     * removeFromParent.
     */
    private RichTextElement parent;

    /**
     * When non-null, getTag returns this instead of the wrapped node's own tag.
     */
    @Nullable
    private final HtmlTag newTag;
    
    /**
     * This is only a hint, stored by whoever calls setIndexInParent; nothing in this class
     * recomputes it when siblings are inserted or removed.
     */
    private int lastKnownIndexInParent;
    
    public RichTextNodeImpl(@NotNull HtmlNode node, @Nullable HtmlTag newTag) {
        this.node = node;
        this.newTag = newTag;
    }
    
    @Override
    @NotNull
    public RichTextNode getChild(int index) {
        // A leaf has no children, so every index is out of range and the message reports size 0.
        throw new ArrayIndexOutOfBoundsException("index: " + index + " size: 0");
    }

    @Override
    @Nullable
    public RichTextNode getFirstChild() {
        return null;
    }

    @Override
    @Nullable
    public RichTextNode getLastChild() {
        return null;
    }

    @Override
    public boolean hasChildNodes() {
        return false;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getIndexOfChild(@NotNull RichTextNode child) {
        // -1 means not found, because a leaf contains no child.
        return -1;
    }
    
    @Override
    public final RichTextElement getParent() {
        return parent;
    }
    
    @Override
    public final void setParent(@Nullable RichTextElement parent) {
        this.parent = parent;
        // The hook runs after the field is assigned, so overrides see the new parent, which may be
        // null.
        parentSet();
    }
    
    protected void parentSet() {
    }
    
    @Override
    public void setIndexInParent(int indexInParent) {
        lastKnownIndexInParent = indexInParent;
    }
    
    @Override
    public int getLastKnownIndexInParent() {
        return lastKnownIndexInParent;
    }
    
    @Override
    @Nullable
    public final RichTextNode getNextSibling() {
        if (parent != null) {
            // The raw cast assumes that the parent's child list is an HtmlChildNodesImpl; any
            // other implementation fails here with ClassCastException.
            HtmlChildNodesImpl<?, InternalRichTextNode> parentChildNodes = 
                (HtmlChildNodesImpl) parent.getChildNodes();
            return parentChildNodes.getNextSibblingOf(this);
        } else {
            return null;
        }
    }
    
    @Override
    @Nullable
    public final RichTextNode getPreviousSibling() {
        if (parent != null) {
            HtmlChildNodesImpl<?, InternalRichTextNode> parentChildNodes = 
                (HtmlChildNodesImpl) parent.getChildNodes();
            return parentChildNodes.getPreviousSibblingOf(this);
        } else {
            return null;
        }
    }
    
    @Override
    @Nullable
    public final RichTextNode getNextInTree() {
        // Uses the default leaf selector from HtmlUtils; the overridable overload decides which
        // nodes count as steps in the walk.
        return getNextInTree(HtmlUtils.getDefaultLeafSelector());
    }
    
    @Override
    @Nullable
    public RichTextNode getNextInTree(@NotNull ModelNodeSelector<RichTextNode> leafSelector) {
        return HtmlUtils.getNextInTree(this, leafSelector);
    }
    
    @Override
    @Nullable
    public final RichTextNode getPreviousInTree() {
        return getPreviousInTree(HtmlUtils.getDefaultLeafSelector());
    }
    
    @Override
    @Nullable
    public RichTextNode getPreviousInTree(@NotNull ModelNodeSelector<RichTextNode> leafSelector) {
        return HtmlUtils.getPreviousInTree(this, leafSelector);
    }
    
    @Override
    public final void removeFromParent() {
        if (parent == null) {
            // Detaching a node that has no parent fails fast instead of doing nothing silently.
            throw new IllegalStateException("Node has no parent " + this);
        }
        parent.removeChild(this);
        // The field is cleared here too, so afterwards the node reports no parent and a second
        // call throws.
        parent = null;
    }
    
    @Override
    @NotNull
    public final HtmlNode getHtmlNode() {
        return node;
    }

    /**
     * Return element tag. 
     */
    @Override
    @Nullable
    public HtmlTag getTag() {
        // If a node wraps an element whose tag is one value but was built with a different newTag,
        // it reports newTag; with a null newTag it falls back to the wrapped node's tag.
        return newTag != null ? newTag : node.getTag();
    }

    /**
     * Decides whether the queried node is this node or one of it's descendant.
     */
    @Override
    public boolean isOrHasDescendant(@NotNull RichTextNode child) {
        // The comparison is by identity, and a leaf has no descendants, so only the node itself
        // matches.
        if (this == child) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public HtmlTagDetector is() {
        return node.is();
    }
    
    @Override
    public String toString() {
        return getTag() + "-" + getHtmlNode();
    }

    @Override
    @Nullable
    public RichTextNode findDescendant(@NotNull ModelNodeSelector<RichTextNode> selector) {
        return HtmlUtils.findDescendantImpl(this, selector);
    }

    @Override
    @Nullable
    public RichTextNode findAncestor(@NotNull ModelNodeSelector<RichTextNode> selector) {
        return HtmlUtils.findAncestor(this, selector);
    }

    @Override
    public void processBeforeCutCopy(boolean cut, @NotNull CommonEventContextWithParts eventContext) {
    }

    @Override
    public void processForPasting(@NotNull RichTextPasteContext pasteContext) {
    }

    @Override
    public void processForWorkItemOverwrite(@NotNull DleWorkItemOverwriteContext overwriteContext) {
    }

    @Override
    public void processForWorkItemUnmark(@NotNull UiContext context) {
    }

    @Override
    public void accept(@NotNull ModelTreeTraversal.ModelVisitor<RichTextNode> visitor) {
        // Each call builds a fresh traversal rooted at this node, so no traversal state is shared
        // between visits.
        new ModelTreeTraversal<RichTextNode>(this).visit(visitor);
    }

}
