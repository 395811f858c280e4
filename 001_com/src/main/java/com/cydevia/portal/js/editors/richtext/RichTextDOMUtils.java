/*
 * Static DOM helpers for the rich text editor: tag and heading predicates, tree moves, and
 * normalizations of the edited body. A heading is either an h1 to h6 element or a div whose class
 * starts with "heading-" followed by the level. enforceAllowedTopLevelElements first collects
 * stray content into index-keyed groups through newList, then enforceAllowedTopLevelElements2 and
 * moveToParagraph wrap each group in a new paragraph. fixListStructure lifts lists nested directly
 * in list items, and convertHTMLToPlain flattens a subtree to text with line breaks and tabs. All
 * state is local to each call.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.ParagraphElement;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DOM manipulation helpers for the rich text editor.
 */
public class RichTextDOMUtils {

	/**
	 * True only for a two-character name that equals, ignoring case, h1 through h6.
	 */
	private static boolean isHeadingTag(String nodeName) {
		if (nodeName == null || nodeName.length() != 2) {
			return false;
		}
		nodeName = nodeName.toLowerCase();
		return !(!"h1".equals(nodeName)
			&& !"h2".equals(nodeName)
			&& !"h3".equals(nodeName)
			&& !"h4".equals(nodeName)
			&& !"h5".equals(nodeName)
			&& !"h6".equals(nodeName));
	}
	
	public static boolean isHeadingOne(Element element) {
		return "h1".equalsIgnoreCase(element.getTagName());
	}
	
	public static boolean isHeading(Node node) {
		if (!Element.is(node)){
			return false;
		}
		Element headingElement = (Element) node;
		String tagName = headingElement.getTagName().toLowerCase();
		boolean isRealHeading = isHeadingTag(tagName);
		boolean isUnlimitedHeading = isUnlimitedHeading(headingElement);
		if (!isRealHeading && ! isUnlimitedHeading){
			return false;
		}
		return true;
	}
	
	public static final String UNLIMITED_HEADING_PREFIX = "heading-";
	
	/**
	 * Matches a div, in any case, whose class attribute string starts with the prefix, for example
	 * class "heading-7".
	 */
	public static boolean isUnlimitedHeading(Node headingNode) {
		if (!Element.is(headingNode)){
			return false;
		}
		Element headingElement = (Element) headingNode;
		boolean isUnlimitedHeading = false;
		if ("div".equals(headingElement.getTagName().toLowerCase())) {
			String className = headingElement.getClassName();
			isUnlimitedHeading = className != null && className.startsWith(UNLIMITED_HEADING_PREFIX);
		}
		return isUnlimitedHeading;
	}
	
	/**
	 * Returns the digits after the tag's "h" or after the class prefix, or 0 when the node is not
	 * a heading or the rest does not parse. Example: h3 gives 3 and class "heading-12" gives 12,
	 * but class "heading-2 wide" gives 0 because the whole remainder must be a number.
	 */
	public static int getHeadingLevel(Node node) {
		if (isHeading(node)) {
			String nodeName = node.getNodeName().toLowerCase();
			if (!"div".equals(nodeName)) {
				try {
					return Integer.parseInt(nodeName.substring(1));
				} catch (Exception e) {}
			} else {
				Element headingElement = (Element) node;
				String className = headingElement.getClassName();
				if (className.startsWith(UNLIMITED_HEADING_PREFIX)) {
					try {
						return Integer.parseInt(className.substring(UNLIMITED_HEADING_PREFIX.length()));
					} catch (Exception e) {}
				}
			}
		}
		return 0;
	}
	
	public static boolean isListItem(Node node) {
		return isTagName(node, "li");
	}
	
	public static boolean isListElement(Node node) {
		if (isTagName(node, "ul") || isTagName(node, "ol")) {
			return true;
		}
		return false;
	}
	
	public static boolean isListOrItemElement(Node node) {
		if (isListElement(node) || isTagName(node, "li")) {
			return true;
		}
		return false;
	}
	
	public static boolean isListTag(String nodeName) {
		if ("ul".equalsIgnoreCase(nodeName) || "ol".equalsIgnoreCase(nodeName) || "li".equalsIgnoreCase(nodeName)) {
			return true;
		}
		return false;
	}
	
	public static boolean isTableTag(String nodeName) {
		if ("td".equalsIgnoreCase(nodeName) || "th".equalsIgnoreCase(nodeName) || "tr".equalsIgnoreCase(nodeName) || "table".equalsIgnoreCase(nodeName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Lifts element until its parent is body, splitting each ancestor around it. The ancestor is
	 * shallow-cloned right after itself, element's following siblings move into the clone, and
	 * element is placed between the two. Example: body>div>[a, E, b] becomes body>[div>[a], E,
	 * div>[b]]. element must lie inside body, because the walk follows parent links upward until
	 * it meets body.
	 */
	public static void makeElementTopLevel(Element element, BodyElement body){
		while (element.getParentElement() != body) {
			Element parent = element.getParentElement();
			Element grandParent = parent.getParentElement();
			Node parentClone = parent.cloneNode(false);
			grandParent.insertAfter(parentClone, parent);
			for (Node nextSibling = element.getNextSibling(); nextSibling != null; nextSibling = element.getNextSibling()) {
				parentClone.appendChild(nextSibling);
			}
			grandParent.insertAfter(element, parent);
		}
	}

	/**
	 * Puts each non-empty text node, BR, span with children and other element outside
	 * ALLOWED_TOP_LEVEL_TAGS that the visitor reaches into a new paragraph. Empty text nodes and
	 * childless spans are removed during the visit, while allowed elements and temporary elements
	 * stay where they are.
	 */
	public static void enforceAllowedTopLevelElements(Element parent) {
		if (parent == null) {
			return;
		}
		parent.getChildNodes();
		final List<List<Node>> lists = new ArrayList<List<Node>>();
		// Holds the group index for the next collected node; it is an array so the anonymous
		// visitor can change it.
		final int[] ix = new int[1];
		CydeviaGWTUtil.visitChildrenFast(parent, new CydeviaGWTUtil.DefaultDOMVisitor(){
			@Override public boolean visit(Node node) {
				if (ModuleHomeMacroUtil.isTemporaryElement(node)) {
					return false;
				}
				if (node.getNodeType() == 3) {
					String val = node.getNodeValue();
					if (val == null || val.isEmpty()) {
						node.removeFromParent();
					} else {
						// The post-increment gives each collected node its own group index, so
						// each node ends up in its own paragraph.
						newList(lists, ix[0]++).add(node);
					}
				} else if (node.getNodeType() == 1) {
					if (isBR(node)) {
						List<Node> nodes = newList(lists, ix[0]++);
						nodes.add(node);
						// The node just added is a BR, so this test holds and one more index is
						// skipped, leaving a null slot that the second pass ignores. The BR's
						// paragraph then drops it as a trailing BR and, left empty, is itself
						// removed, so stray BRs disappear.
						if (nodes.size() > 0 && isBR(nodes.get(nodes.size() - 1))) {
							ix[0]++;
						}
					} else if (!isAllowedTopLevelNode(node)) {
						if (isSpan(node)) {
							if (node.getFirstChild() == null) {
								node.removeFromParent();
							} else {
								newList(lists, ix[0]++).add(node);
							}
						} else {
							newList(lists, ix[0]++).add(node);
						}
					} else {
						// Allowed elements stay in place but still advance the index.
						ix[0]++;
					}
				}
				return false;
			}
		});
		enforceAllowedTopLevelElements2(lists, parent);
	}
	
	/**
	 * Names are lower case because isAllowedTopLevelNode lowercases the tag before the lookup.
	 */
	private static final List<String> ALLOWED_TOP_LEVEL_TAGS = new ArrayList<String>() {{
		add("h1");
		add("h2");
		add("h3");
		add("h4");
		add("h5");
		add("h6");
		add("div");
		add("p");
		add("table");
		add("ul");
		add("ol");
	}};
	
	public static boolean isAllowedTopLevelNode(Node node) {
		if (Element.is(node)) {
			Element element = Element.as(node);
			String tagName = element.getTagName();
			if (tagName == null) {
				return false;
			}
			tagName = tagName.toLowerCase();
			return ALLOWED_TOP_LEVEL_TAGS.contains(tagName);
		}
		return false;
	}
	
	/**
	 * Returns the list at index ix, creating it if needed, and fills any gap before ix with nulls.
	 * Example: with two lists and ix 4, nulls go in at 2 and 3 and a new list at 4.
	 */
	private static List<Node> newList(List<List<Node>> lists, int ix) {
		List<Node> nodes = null;
		if (ix < lists.size()) {
			nodes = lists.get(ix);
			if (nodes == null) {
				lists.set(ix, nodes = new ArrayList<Node>());
			}
		} else {
			lists.addAll(Collections.<List<Node>>nCopies(ix - lists.size(), null));
			lists.add(nodes = new ArrayList<Node>());
		}
		return nodes;
	}
	
	private static void enforceAllowedTopLevelElements2(List<List<Node>> lists, Element  parent) {
		for (List<Node> list : lists) {
			if (list != null && !list.isEmpty()) {
				moveToParagraph(list, parent);
				list.clear();
			}
		}
	}
	
	/**
	 * Inserts a paragraph before the group's first node and moves the nodes into it in list order.
	 * It then removes trailing BRs, then trailing whitespace-only text nodes, and removes the
	 * paragraph again if it is left empty. nodes must be non-empty, and its first node must be a
	 * child of parent.
	 */
	private static void moveToParagraph(List<Node> nodes, Element  parent) {
		Node first = nodes.get(0);
		ParagraphElement paragraph = parent.getOwnerDocument().createPElement();
		parent.insertBefore(paragraph, first);
		for (Node child : nodes) {
			paragraph.appendChild(child);
		}
		while (RichTextDOMUtils.isBR(paragraph.getLastChild())) {
			paragraph.getLastChild().removeFromParent();
		}
		while (isWhiteSpaceNode(paragraph.getLastChild())) {
			paragraph.getLastChild().removeFromParent();
		}
		if (paragraph.getChildCount() == 0) {
			paragraph.removeFromParent();
		}
	}
	
	/**
	 * Returns null for a null node. The placeholder child is a span on MSIE and a BR elsewhere,
	 * and the paragraph goes right before or after node inside node's parent element.
	 */
	public static ParagraphElement insertNewParagraph(Node node, boolean before){
		if (node == null) {
			return null;
		}
		Document document = node.getOwnerDocument();
		ParagraphElement paragraph = document.createPElement();
		Element child = JSUtil.isMSIE ? document.createSpanElement() : document.createBRElement();
		paragraph.appendChild(child);
		Element parent = node.getParentElement();
		if (before) {
			parent.insertBefore(paragraph, node);
		} else {
			parent.insertAfter(paragraph, node);
		}
		return paragraph;
	}

	/**
	 * Elements have no node value and so never count as whitespace; an empty or all-whitespace
	 * text value does.
	 */
	private static boolean isWhiteSpaceNode(Node node) {
		if (node == null || node.getNodeValue() == null) {
			return false;
		} else if (node.getNodeValue().trim().length() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isBody(Node node) {
		return isTagName(node, "body");
	}
	
	public static boolean isBR(Node node) {
		return isTagName(node, "br");
	}
	
	public static boolean isHR(Node node) {
		return isTagName(node, "hr");
	}
	
	public static boolean isP(Node node) {
		return isTagName(node, "p");
	}
	
	public static boolean isSpan(Node node) {
		return isTagName(node, "span");
	}
	
	public static boolean isDiv(Node node) {
		return isTagName(node, "div");
	}
	
	public static boolean isTable(Node node) {
		return isTagName(node, "table");
	}
	
	public static boolean isTr(Node node) {
		return isTagName(node, "tr");
	}
	
	public static boolean isTd(Node node) {
		return isTagName(node, "td");
	}
	
	public static boolean isTh(Node node) {
		return isTagName(node, "th");
	}
	
	public static boolean isImg(Node node) {
		return isTagName(node, "img");
	}
	
	public static boolean isA(Node node) {
		return isTagName(node, "a");
	}

	public static boolean isTagName(Node node, String tagName) {
		if (Element.is(node)) {
			Element element = (Element)node;
			return tagName.equalsIgnoreCase(element.getTagName());
		} else {
			return false;
		}
	}
	
	/**
	 * A span counts only if it has the _moz_dirty attribute, whatever its value.
	 */
	public static boolean isMozDirtySpan(Node node) {
		if (isSpan(node)) {
			Element element = Element.as(node); 
			if (element.hasAttribute("_moz_dirty")) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Removes spans whose inner HTML is empty and shrinks spans holding two or more whitespace
	 * characters down to a single space. A span holding one whitespace character is left as it is.
	 * The visitor returns false for the spans it changed and true for every other node.
	 */
	public static void removeEmptySpans(Element parentElement) {
		CydeviaGWTUtil.visitDOMElements(parentElement, new CydeviaGWTUtil.DefaultDOMVisitor() {
			@Override
			public boolean visit(Node node) {
				if (isSpan(node)) {
					Element span = (Element) node;
					String innerHTML = span.getInnerHTML();
					int length = innerHTML.length();
					if (length == 0) {
						span.removeFromParent();
						return false;
					}
					if (length > 1 && innerHTML.trim().length() == 0) {
						span.setInnerHTML(" ");
						return false;
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * Moves all of parent's children, in order, to just before moveBefore inside its parent.
	 * Always returns null, since the loop runs until parent has no first child.
	 */
	public static Node moveChildren(Element parent, final Node moveBefore) {
		Element newParent = moveBefore.getParentElement();
		Node child = parent.getFirstChild();
		while (child != null) {
			newParent.insertBefore(child, moveBefore);
			child = parent.getFirstChild();
		}
		return child;
	}
	
	/**
	 * Moves children from last to first, each placed right after moveAfter, which keeps their
	 * order. For [a, b, c] the result is moveAfter, a, b, c. Always returns null.
	 */
	public static Node moveChildrenAfter(Element parent, final Node moveAfter) {
		Element newParent = moveAfter.getParentElement();
		Node child = parent.getLastChild();
		while (child != null) {
			newParent.insertAfter(child, moveAfter);
			child = parent.getLastChild();
		}
		return child;
	}
	
	/**
	 * Appends all of from's children to to, in order; always returns null.
	 */
	public static Node moveChildrenFromTo(Element from, Element to) {
		Node child = from.getFirstChild();
		while (child != null) {
			to.appendChild(child);
			child = from.getFirstChild();
		}
		return child;
	}
	
	public static boolean isBodyElement(Node node) {
		if (Element.is(node) && Element.as(node).getTagName().equalsIgnoreCase("body")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Climbs to the ancestor whose parent element is body and returns it; a node directly in body
	 * returns itself. If the walk never meets body, it returns the first node on the way up that
	 * has no parent element.
	 */
	public static Node getTopLevelParentNode(Node node) {
		while(node != null && node.getParentElement() != null && !isBodyElement(node.getParentElement())) {
			node = node.getParentNode();
		}
		return node;
	}
	
	/**
	 * The one-element flag array lets the anonymous visitor report a match. The visitor returns
	 * false once it finds a match and true otherwise.
	 */
	public static boolean containsTagName(Node node, final String tagName) {
		final boolean[] result = new boolean[1];
		CydeviaGWTUtil.visitDOMElements(node, new CydeviaGWTUtil.DefaultDOMVisitor() {
			@Override
			public boolean visit(Node node) {
				if (isTagName(node, tagName)) {
					result[0] = true;
					return false;
				}
				return true;
			}
		});
		return result[0];
	}
	
	/**
	 * Checks element itself first, then its following sibling elements. A null elementId or no
	 * match gives null.
	 */
	public static Element getNextSiblingElementById(Element element, String elementId) {
		if (element != null) {
			do {
				String id = element.getId();
				if (elementId != null && elementId.equals(id)) {
					return element;
				}
			} while ((element = element.getNextSiblingElement()) != null);
		}
		return null;		
	}
	
	public static void fixListStructure(Document document) {
		fixListStructure(document.getElementsByTagName("UL"));
		fixListStructure(document.getElementsByTagName("OL"));
	}
	
	/**
	 * Handles each list whose parent is an li. If the list has a previous sibling, it moves to
	 * just after that li. If it is the li's first child, it moves after the li and the li is
	 * removed along with any children still in it.
	 */
	private static void fixListStructure(NodeList<Element> list) {
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.getItem(i);
			if ("li".equalsIgnoreCase(node.getParentElement().getTagName())) {
				if (node.getPreviousSibling() != null) {
					node.getParentNode().getParentNode().insertAfter(node, node.getParentNode());
				} else {
					Node parentNode = node.getParentNode();
					parentNode.getParentNode().insertAfter(node, parentNode);
					parentNode.removeFromParent();
				}
			}
		}
	}
	
	/**
	 * Wraps each text node and each span directly in body in a paragraph of its own, in place, and
	 * removes BRs directly in body. Wrapping leaves the child count unchanged because the
	 * paragraph takes the node's index.
	 */
	public static void collapseBodyTextToParagraps(JSRichTextEditor editor) {
		Document document = editor.getDocument();
		NodeList<Node> childNodes = document.getBody().getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.getItem(i);
			if (node.getNodeType() == 3 || "span".equalsIgnoreCase(node.getNodeName())) {
				ParagraphElement createPElement = document.createPElement();
				document.getBody().insertBefore(createPElement, node);
				createPElement.appendChild(node);
			} 
			if ("br".equalsIgnoreCase(node.getNodeName())) {
				node.removeFromParent();
				// the child list is live, so the next node now sits at index i
				i--;
			}
		}		
	}
	
	public static Node findDeepestChild(Node node, boolean first) {
		if (node == null) {
			return null;
		}
		// On MSIE, a node whose parent cannot be read raises a script error, and such a node
		// yields null.
		if (JSUtil.isMSIE) {
			try {
				node.getParentNode();
			} catch (JavaScriptException e) {
				return null;
			}
		}
		// Follows first children, or last ones when first is false, down to a node with no
		// children and returns that node.
		Node child = first ? node.getFirstChild() : node.getLastChild();
		if (child == null) {
			return node;
		}
		return findDeepestChild(child, first);
	}
	
	/**
	 * Returns node's sibling on the given side as ModuleHomeMacroUtil.getSiblingElementOrTextNode
	 * finds it, or else the nearest such sibling of an ancestor. Returns null once the ancestors
	 * run out.
	 */
	public static Node findParentSibbling(Node node, boolean left) {
		Node sibbling = ModuleHomeMacroUtil.getSiblingElementOrTextNode(node, left);
		while (sibbling == null) {
			node = node.getParentNode();
			if (node == null) {
				return null;
			}
			sibbling = ModuleHomeMacroUtil.getSiblingElementOrTextNode(node, left);
		}
		return sibbling;
	}
	
	/**
	 * True when parent is a strict ancestor of child, found before the walk reaches body. child
	 * equal to parent gives false, and ancestors above body are never found.
	 */
	public static boolean isInside(Node child, Node parent) {
		while (child != null && child != parent && !isBody(child)) {
			if (child.getParentNode() == parent ) {
				return true;
			}
			child = child.getParentNode();
		}
		return false;
	}
	
	/**
	 * Collects text node values in visit order and adds a separator after each element's children.
	 * br, p, div, li, ul, ol, tr and any two-letter tag starting with h (h1 to h6, and also hr)
	 * get a newline, while td and th get a tab. Whitespace-only text becomes a single newline if
	 * it contains one, otherwise a single space. Example: two paragraphs holding a and b give a,
	 * newline, b, newline.
	 */
	public static String convertHTMLToPlain(Node node) {
		final StringBuilder sb = new StringBuilder();
		CydeviaGWTUtil.visitDOMElements(node, new CydeviaGWTUtil.DefaultDOMVisitor() {
			@Override public boolean visit(Node node) {
				if (node.getNodeType() == 3) {
					String nodeValue = node.getNodeValue();
					if (nodeValue != null) {
						if (nodeValue.trim().length() == 0) {
							if (nodeValue.indexOf("\n") >= 0) {
								nodeValue  = "\n";
							} else {
								nodeValue  = " ";
							}
						}
						sb.append(nodeValue);
					}
				}
				return true;
			}
			@Override public void childrenVisited(Node node) {
				if (Element.is(node)) {
					Element element = Element.as(node);
					String tag = element.getTagName().toLowerCase();
					if ("br".equals(tag) 
						|| "p".equals(tag) 
						|| "div".equals(tag) 
						|| "li".equals(tag) 
						|| "ul".equals(tag) 
						|| "ol".equals(tag) 
						|| "tr".equals(tag) 
						|| (tag.startsWith("h") && tag.length() == 2)) {
						sb.append("\n");
					}
					if ("td".equals(tag) || "th".equals(tag)) {
						sb.append("\t");
					}
				}
			}
		});
		return sb.toString();
	}
	
	/**
	 * True only when the contenteditable attribute is exactly the lower-case string false.
	 */
	public static boolean hasContentEditableFalse(Node node) {
		if (Element.is(node)) {
			Element element = Element.as(node);
			String value = element.getAttribute("contenteditable");
			return "false".equals(value);
		}
		return false;
	}
}
