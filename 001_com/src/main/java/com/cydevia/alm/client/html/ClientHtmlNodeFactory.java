/*
 * Wraps GWT DOM nodes in ClientHtmlNode objects and works out child positions for the shared model
 * node base class. createFor picks the wrapper type from the node type. It turns a document into
 * the wrapper of its document element, and it records parentless nodes in rootNodes so that
 * findOrCreateForRoot can return the same wrapper on later lookups. A factory accepts one
 * document: once it has seen one, a different document node is rejected. getIndexOfChild first
 * tries a position cached in a last_known_index attribute on children of BODY, then falls back to
 * walking the siblings.
 */
package com.cydevia.alm.client.html;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Text;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.impl.ModelNodeFactory;
import com.cydevia.alm.shared.html.impl.ModelNodeFactoryBase;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;

import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClientHtmlNodeFactory extends ModelNodeFactoryBase<Node, ClientHtmlNode> implements ModelNodeFactory<Node, ClientHtmlNode> {
    /**
     * The document node seen by createFor; it stays null until a document node has been wrapped.
     */
    @Nullable
    private Node document;
    /**
     * Wrapper of the document element, returned whenever the remembered document is looked up
     * again.
     */
    private ClientHtmlNode documentHtmlNode;

    @NotNull
    private StrictList<ClientHtmlNode> rootNodes = new StrictListImpl<ClientHtmlNode>();

    @Override
    @NotNull
    public ClientHtmlNode createFor(@NotNull Node node) {
        // A null or JavaScript-undefined node makes getParentElement throw, so it gets an unknown
        // wrapper and is never recorded as a root.
        if (isNodeNullOrUndefined(node)) {
            return new ClientHtmlUnknown(node, this);
        }
        ClientHtmlNode htmlNode;
        // A node whose type cannot be read yields -1, which falls through to the unknown wrapper
        // below.
        short nodeType = getNodeType(node);
        switch (nodeType) {
            case Node.ELEMENT_NODE:
                htmlNode = new ClientHtmlElement(Element.as(node), this);
                break;
            case Node.DOCUMENT_NODE:
                // A document is represented by the wrapper of its document element, and it returns
                // before the root check, so the document itself is never added to rootNodes.
                documentHtmlNode = findOrCreateFor(((Document) node).getDocumentElement());
                document = node;
                return documentHtmlNode;
            case Node.TEXT_NODE:
                htmlNode = new ClientHtmlText(Text.as(node), this);
                break;
            default:
                htmlNode = new ClientHtmlUnknown(node, this);
                break;
        }
        if (isRootNode(node)) {
            rootNodes.add(htmlNode);
        }
        return htmlNode;
    }

    private short getNodeType(@NotNull Node node) {
        try {
            return node.getNodeType();
        } catch (Exception e) {
            return -1;
        }
    }

    private boolean isNodeNullOrUndefined(@NotNull Node node) {
        try {
            node.getParentElement();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    protected boolean isRootNode(@NotNull Node node) {
        try {
            if (node.getParentElement() != null && node.getNodeType() != Node.DOCUMENT_NODE) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    @NotNull
    protected ClientHtmlNode findOrCreateForRoot(@NotNull Node node) {
        if (node == document) {
            return documentHtmlNode;
        }
        // A document node other than the remembered one is refused once any document has been
        // wrapped.
        if (node.getNodeType() == Node.DOCUMENT_NODE && document != null) {
            throw new IllegalStateException("Wrong document: " + node.getNodeValue());
        }
        // Looks for an existing wrapper by node identity; with no match a new wrapper is built,
        // and createFor adds it to rootNodes when it is still a root.
        try {
            for (ClientHtmlNode item : rootNodes) {
                if (item.getNode() == node) {
                    return item;
                }
            }
        } catch (NoSuchElementException e) {
            // fall back to creating a new node
        }
        return createFor(node);
    }

    @Override
    @Nullable
    protected Node getParent(@NotNull Node node) {
        // A parent lookup that fails in JavaScript is treated as having no parent.
        try {
            return node.getParentNode();
        } catch (JavaScriptException e) {
            return null;
        }
    }

    @Override
    protected int getIndexOfChild(@NotNull Node parent, @NotNull Node child) {
        // Returns -1 at once when child is not a direct child of parent. A result of -2 from the
        // fast path means it could not answer, so the plain count from the first child runs
        // instead; for example, the third child gives 2.
        if (child.getParentNode() != parent) {
            return -1;
        }
        int index = getIndexOfChildByLastKnownIndex(parent, child);
        if (index > -2) {
            return index;
        }
        index = 0;
        Node node = parent.getFirstChild();
        while (node != null && node != child) {
            node = node.getNextSibling();
            ++index;
        }
        return node == child ? index : -1;
    }

    private int getIndexOfChildByLastKnownIndex(@NotNull Node parent, @NotNull Node child) {
        // The fast path is used only for children of BODY. Without a stored index it runs the
        // native scan, which is skipped on IE 8, and marks that result to be stored. Any failure
        // returns -2 so that the caller scans.
        if (Element.is(parent) && "BODY".equals(Element.as(parent).getTagName())) {
            int lastKnownIndex = getLastKnownIndex(child);
            boolean forceUpdate = false;
            if (lastKnownIndex < 0) {
                if (CydeviaGWTUtil.isIE() && CydeviaGWTUtil.isIE8()) {
                    // the native index lookup is skipped on IE 8
                    return -2;
                }
                try {
                    lastKnownIndex = getIndexOfImpl(parent, child);
                    forceUpdate = true;
                } catch (Exception e) {
                    return -2;
                }
            }
            return getIndexOfChildByLastKnownIndex(parent, child, lastKnownIndex, forceUpdate);
        }
        return -2;
    }

    /**
     * Scans parent.childNodes in order and compares by identity, returning -1 when the child is
     * not there.
     */
    private native int getIndexOfImpl(@NotNull Node parent, @NotNull Node child) /*-{
		var array = parent.childNodes;
		var length = array.length;
		for ( var i = 0; i < length; i++) {
			if (array[i] == child) {
				return i;
			}
		}
		return -1;
    }-*/;

    private int getIndexOfChildByLastKnownIndex(@NotNull Node parent, @NotNull Node child, int lastKnownIndex, boolean forceUpdate) {
        int childCount = parent.getChildCount();
        // Clamps a stale index that is past the end to the last child; for example, a stored 9
        // with 4 children checks child 3 first.
        lastKnownIndex = Math.min(lastKnownIndex, childCount - 1);
        Node candidate = parent.getChild(lastKnownIndex);
        if (candidate == child) {
            // Stores the index only when it came from the native scan; a stored index that is
            // confirmed is left as it is.
            if (forceUpdate) {
                return updateLastKnownIndex(child, lastKnownIndex);
            } else {
                return lastKnownIndex;
            }
        }
        if (candidate == null) {
            return -2;
        }
        Node nodeDown = candidate.getPreviousSibling();
        Node nodeUp = candidate.getNextSibling();
        // Walks outward from the candidate, one step in each direction per round. Example: stored
        // 5 and the child now at 3; round 1 checks children 4 and 6, round 2 finds child 3 and
        // stores 5-2=3.
        for (int i = 1; i < childCount; ++i) {
            if (nodeDown == child) {
                return updateLastKnownIndex(child, lastKnownIndex - i);
            }
            if (nodeUp == child) {
                return updateLastKnownIndex(child, lastKnownIndex + i);
            }
            if (nodeDown != null) {
                nodeDown = nodeDown.getPreviousSibling();
            }
            if (nodeUp != null) {
                nodeUp = nodeUp.getNextSibling();
            } else if (nodeDown == null) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Element children read the stored index from their attribute. Text nodes and elements without
     * the attribute give -2, which the caller treats as unknown.
     */
    private int getLastKnownIndex(@NotNull Node node) {
        if (Element.is(node)) {
            String attribute = Element.as(node).getAttribute("last_known_index");
            if (attribute != null && !attribute.isEmpty()) {
                return Integer.parseInt(attribute);
            }
        }
        return -2;
    }

    /**
     * Writes the index back as an attribute on elements. For other nodes it only returns the
     * index, so the next lookup scans again.
     */
    private int updateLastKnownIndex(@NotNull Node node, int index) {
        if (Element.is(node)) {
            Element.as(node).setAttribute("last_known_index", "" + index);
        }
        return index;
    }
}
