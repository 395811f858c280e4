/*
 * Common base for client wrappers around GWT DOM nodes. It supplies leaf defaults (no children, no
 * tag, empty id, invalid tag detector and attribute reader), which ClientHtmlElement overrides. It
 * also keeps the model-side parent link and last known index, both set from outside through
 * setParent and setIndexInParent. Sibling navigation reads the parent's HtmlChildNodesImpl and
 * returns null while no parent is set. Equality is identity, paired with a per-instance counter
 * hash.
 */
package com.cydevia.alm.client.html;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Text;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlTagSelectorImpl;
import com.cydevia.alm.shared.html.HtmlAttributesReader;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.HtmlTagDetector;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.ModelTreeTraversal;
import com.cydevia.alm.shared.html.impl.HtmlChildNodesImpl;
import com.cydevia.alm.shared.html.impl.InternalHtmlNode;
import com.cydevia.alm.shared.html.impl.InvalidHtmlAttributesReader;
import com.cydevia.alm.shared.html.impl.InvalidHtmlTagDetector;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ClientHtmlNode implements InternalHtmlNode {

    @NotNull
    private final Node node;

    @NotNull
    protected final ClientHtmlNodeFactory factory;

    private ClientHtmlElement parent;

    /**
     * Shared by all instances; each constructor call takes the next value, which keeps hashCode
     * consistent with identity equals.
     */
    private static int hashCodeCounter = 0;

    private final int hashCode;

    /**
     * Stays -1 until setIndexInParent is first called.
     */
    private int lastKnownIndexInParent = -1;

    protected ClientHtmlNode(@NotNull Node node, @NotNull ClientHtmlNodeFactory factory) {
	this.node = node;
	this.factory = factory;
	hashCode = hashCodeCounter;
	hashCodeCounter++;
    }

    @Override
    public boolean isText() {
	return false;
    }

    @Override
    public boolean isElement() {
	return false;
    }

    @Override
    @NotNull
    public HtmlText asText() {
	// Subclasses of the matching kind override this; the default throws ClassCastException naming
	// the runtime class.
	throw new ClassCastException(getClass().getName());
    }

    @Override
    @NotNull
    public HtmlElement asElement() {
	throw new ClassCastException(getClass().getName());
    }

    @Override
    public boolean isOrHasDescendant(@NotNull HtmlNode node) {
	// With no children, a node contains only itself.
	if (this == node) {
	    return true;
	}
	return false;
    }

    @Override
    @NotNull
    public HtmlTagDetector is() {
	return InvalidHtmlTagDetector.INSTANCE;
    }

    @Override
    @Nullable
    public HtmlTag getTag() {
	return null;
    }

    @Override
    @NotNull
    public String getTagName() {
	return "";
    }

    @Override
    @NotNull
    public String getId() {
	return "";
    }

    @Override
    @NotNull
    public HtmlAttributesReader getAttribute() {
	return InvalidHtmlAttributesReader.INSTANCE;
    }

    @NotNull
    public Node getNode() {
	return node;
    }

    @Override
    @NotNull
    public HtmlNode getChild(int index) {
	// A leaf has no children, so every index is out of range and the message reports size 0.
	throw new ArrayIndexOutOfBoundsException("index: " + index + " size: " + 0);
    }

    @Override
    @Nullable
    public HtmlNode getFirstChild() {
	return null;
    }

    @Override
    @Nullable
    public HtmlNode getLastChild() {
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
    public int getIndexOfChild(@NotNull HtmlNode child) {
	return -1;
    }

    @Override
    @Nullable
    public final HtmlElement getParent() {
	return parent;
    }

    @Override
    public final void setParent(@Nullable HtmlElement parent) {
	// The cast requires any non-null parent to be a ClientHtmlElement.
	this.parent = (ClientHtmlElement) parent;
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
    public final HtmlNode getNextSibling() {
	if (parent != null) {
	    // The cast relies on ClientHtmlElement.getChildNodes returning its HtmlChildNodesImpl
	    // instance.
	    HtmlChildNodesImpl<?, ClientHtmlNode> parentChildNodes = (HtmlChildNodesImpl) parent.getChildNodes();
	    return parentChildNodes.getNextSibblingOf(this);
	}
	return null;
    }

    @Override
    @Nullable
    public final HtmlNode getPreviousSibling() {
	if (parent != null) {
	    HtmlChildNodesImpl<?, ClientHtmlNode> parentChildNodes = (HtmlChildNodesImpl) parent.getChildNodes();
	    return parentChildNodes.getPreviousSibblingOf(this);
	}
	return null;
    }

    @Override
    @Nullable
    public final HtmlNode getNextInTree() {
	return getNextInTree(HtmlUtils.getDefaultLeafSelector());
    }

    @Override
    @Nullable
    public HtmlNode getNextInTree(@NotNull ModelNodeSelector<HtmlNode> leafSelector) {
	return HtmlUtils.getNextInTree(this, leafSelector);
    }

    @Override
    @Nullable
    public final HtmlNode getPreviousInTree() {
	return getPreviousInTree(HtmlUtils.getDefaultLeafSelector());
    }

    @Override
    @Nullable
    public HtmlNode getPreviousInTree(@NotNull ModelNodeSelector<HtmlNode> leafSelector) {
	return HtmlUtils.getPreviousInTree(this, leafSelector);
    }

    @Override
    public final void removeFromParent() {
	// Removal goes through the parent's child list rather than the DOM directly; a node without a
	// parent is left as it is.
	if (parent != null) {
	    parent.removeChild(this);
	}
    }

    @Override
    public String toString() {
	return "ClientHtmlNode{" + "node=" + node + " node.getNodeType()=" + node.getNodeType() + " node.getNodeValue()='"
		+ node.getNodeValue() + '\'' + '}';
    }

    @Override
    public final boolean equals(Object obj) {
	// Identity only: two wrappers around the same DOM node are not equal.
	if (this == obj) {
	    return true;
	}
	return false;
    }

    @Override
    public final int hashCode() {
	return hashCode;
    }

    @Override
    @NotNull
    public HtmlNode cloneNode(boolean deep) {
	// Clones the DOM node, including its children when deep is true, and wraps the copy through
	// the factory.
	Node clone = node.cloneNode(deep);
	return factory.createFor(clone);
    }

    @Override
    @NotNull
    public HtmlTagSelector<HtmlElement> createNewElement() {
	// Creates elements in this node's owner document and wraps them with new ClientHtmlElement,
	// not through the factory; the element stays detached until inserted.
	return new HtmlTagSelectorImpl<HtmlElement>() {

	    @Override
	    @NotNull
	    protected HtmlElement handle(@NotNull String tagName) {
		Element element = node.getOwnerDocument().createElement(tagName);
		return new ClientHtmlElement(element, factory);
	    }
	};
    }

    @Override
    @NotNull
    public HtmlText createNewTextNode(@NotNull String text) {
	// Creates a detached text node in the owner document and wraps it directly in a
	// ClientHtmlText.
	Text textNode = node.getOwnerDocument().createTextNode(text);
	return new ClientHtmlText(textNode, factory);
    }

    @Override
    @Nullable
    public HtmlNode findDescendant(@NotNull ModelNodeSelector<HtmlNode> selector) {
	return HtmlUtils.findDescendantImpl(this, selector);
    }

    @Override
    @Nullable
    public HtmlNode findAncestor(@NotNull ModelNodeSelector<HtmlNode> selector) {
	return HtmlUtils.findAncestor(this, selector);
    }

    @Override
    public void accept(@NotNull ModelTreeTraversal.ModelVisitor<HtmlNode> visitor) {
	// Each call builds a new ModelTreeTraversal rooted at this node and runs the visitor over it.
	new ModelTreeTraversal<HtmlNode>(this).visit(visitor);
    }
}
