/*
 * Base class for server wrappers around XOM nodes, giving them leaf defaults: no children, no tag,
 * empty id and tag name, an invalid detector and attribute reader, and casts that throw. Each
 * wrapper keeps its factory, a parent link and the last index its parent recorded, and it finds
 * siblings through the parent's HtmlChildNodesImpl. Tree navigation and search are handed to
 * HtmlUtils. New elements and text nodes are created here; new elements take their absolute top
 * and bottom from static values that all nodes share.
 */
package com.cydevia.alm.server.html;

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

import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ServerHtmlNode implements InternalHtmlNode {

    @NotNull
    protected final Node node;

    @NotNull
    protected final ServerHtmlNodeFactory factory;

    /**
     * Stays null until setParent gives it a value; sibling lookups and removeFromParent do nothing
     * without it.
     */
    private ServerHtmlElement parent;

    /**
     * -1 means no index has been recorded yet through setIndexInParent.
     */
    private int lastKnownIndexInParent = -1;

    /**
     * Static, so a change through setNewElementAbsoluteTopAndBottom affects every later
     * createNewElement call from any node.
     */
    private static int newElementAbsoluteTop;

    private static int newElementAbsoluteBottom;

    public ServerHtmlNode(@NotNull final Node node, @NotNull final ServerHtmlNodeFactory factory) {
        this.node = node;
        this.factory = factory;
    }

    /**
     * Sets the absolute top and bottom given to elements created by {@link #createNewElement()}. The values are shared
     * by all nodes.
     */
    public static void setNewElementAbsoluteTopAndBottom(final int top, final int bottom) {
        newElementAbsoluteTop = top;
        newElementAbsoluteBottom = bottom;
    }

    @Override
    public boolean isElement() {
        return false;
    }

    @Override
    public boolean isText() {
        return false;
    }

    @Override
    @NotNull
    public HtmlElement asElement() {
        // Element subclasses such as ServerHtmlElement override this; on any other node it throws
        // with the class name.
        throw new ClassCastException(getClass().getName());
    }

    @Override
    @NotNull
    public HtmlText asText() {
        throw new ClassCastException(getClass().getName());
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
    public HtmlNode getChild(final int index) {
        // A node without children rejects every index, and the message reports size 0.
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
    public int getIndexOfChild(@NotNull final HtmlNode child) {
        return -1;
    }

    @Override
    @Nullable
    public ServerHtmlElement getParent() {
        return parent;
    }

    @Override
    public final void setParent(@Nullable final HtmlElement parent) {
        // The cast means the parent must be a ServerHtmlElement.
        this.parent = (ServerHtmlElement) parent;
    }

    @Override
    public void setIndexInParent(final int indexInParent) {
        this.lastKnownIndexInParent = indexInParent;
    }

    @Override
    public int getLastKnownIndexInParent() {
        return lastKnownIndexInParent;
    }

    @Override
    @Nullable
    public final HtmlNode getNextSibling() {
        if (parent != null) {
            // Sibling lookup depends on the parent's getChildNodes returning its
            // HtmlChildNodesImpl, as ServerHtmlElement does.
            final HtmlChildNodesImpl<?, ServerHtmlNode> parentChildNodes = (HtmlChildNodesImpl) parent
                    .getChildNodes();
            return parentChildNodes.getNextSibblingOf(this);
        }
        return null;
    }

    @Override
    @Nullable
    public final HtmlNode getPreviousSibling() {
        if (parent != null) {
            final HtmlChildNodesImpl<?, ServerHtmlNode> parentChildNodes = (HtmlChildNodesImpl) parent
                    .getChildNodes();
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
    public HtmlNode getNextInTree(@NotNull final ModelNodeSelector<HtmlNode> leafSelector) {
        return HtmlUtils.getNextInTree(this, leafSelector);
    }

    @Override
    @Nullable
    public final HtmlNode getPreviousInTree() {
        return getPreviousInTree(HtmlUtils.getDefaultLeafSelector());
    }

    @Override
    @Nullable
    public HtmlNode getPreviousInTree(@NotNull final ModelNodeSelector<HtmlNode> leafSelector) {
        return HtmlUtils.getPreviousInTree(this, leafSelector);
    }

    @Override
    public void removeFromParent() {
        // A node without a parent is left unchanged.
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    @Override
    public String toString() {
        return "ServerHtmlNode [node=" + node + "]";
    }

    @Override
    @NotNull
    public HtmlNode cloneNode(final boolean deep) {
        // XOM's copy is deep and parentless, so the factory records the new wrapper as a root.
        final Node copy = node.copy();
        return factory.createFor(copy);
    }

    @Override
    @NotNull
    public HtmlTagSelector<HtmlElement> createNewElement() {
        // The element is created only when a tag is chosen on the returned selector, and it is not
        // attached to any parent.
        return new HtmlTagSelectorImpl<HtmlElement>() {

            @Override
            @NotNull
            protected HtmlElement handle(@NotNull final String tagName) {
                final Element element = new Element(tagName);
                final ServerHtmlElement newElement = new ServerHtmlElement(element, ServerHtmlNode.this.factory);
                // Copies the shared static top and bottom into the new element's layout fields.
                newElement.setAbsoluteTopAndBottom(newElementAbsoluteTop, newElementAbsoluteBottom);
                return newElement;
            }
        };
    }

    @Override
    @NotNull
    public HtmlText createNewTextNode(@NotNull final String text) {
        // Wrapped directly instead of through the factory's createFor, so this parentless text
        // node is not recorded as a root.
        return new ServerHtmlText(new Text(text), factory);
    }

    @Override
    @Nullable
    public HtmlNode findDescendant(@NotNull final ModelNodeSelector<HtmlNode> selector) {
        return HtmlUtils.findDescendantImpl(this, selector);
    }

    @Override
    @Nullable
    public HtmlNode findAncestor(@NotNull final ModelNodeSelector<HtmlNode> selector) {
        return HtmlUtils.findAncestor(this, selector);
    }

    @Override
    public void accept(@NotNull final ModelTreeTraversal.ModelVisitor<HtmlNode> visitor) {
        new ModelTreeTraversal<HtmlNode>(this).visit(visitor);
    }
}
