package com.cydevia.alm.tracker.internal.roundtrip.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Splits text into single-letter tokens, collecting check point elements along the way.<br>
 * Keeps track of the exact place within the XML text where the particular token is located.<br>
 * Usage:<br>
 * <pre>
 * IXmlTokenizer tokenizer = new LetterXmlTokenizer(htmlNode, element -> element.getAttribute("class").equals("separator"));
 * </pre>
 */
public class LetterXmlTokenizer implements IXmlTokenizer {
    private static class Spot {
        int nodeIndex; // index in textAndCheckPoints list

        public Spot(int nodeIndex) {
            this.nodeIndex = nodeIndex;
        }

        public Spot() {
            this(0);
        }

        public Spot clone() {
            return new Spot(nodeIndex);
        }

        @Override
        public String toString() {
            return new StringBuilder("(").append(nodeIndex).append(")").toString();
        }
    }

    /**
     * Maintains position of individual 'cursors' according tokens state.
     */
    private static class State {
        private Spot current;
        private Spot tokenStart;
        private Spot tokenEnd;

        public State() {
            this(new Spot(), new Spot(), new Spot());
        }

        private State(Spot current, Spot tokenStart, Spot tokenEnd) {
            this.current = current;
            this.tokenStart = tokenStart;
            this.tokenEnd = tokenEnd;
        }

        public State clone() {
            return new State(current.clone(), tokenStart.clone(), tokenEnd.clone());
        }

        @Override
        public String toString() {
            return new StringBuilder("State[").append(current).append(" ").append(tokenStart).append(" - ").append(tokenEnd)
                    .append("]").toString();
        }
    }

    /**
     * A word boundary item is recorded before each of these tags.
     */
    private Set<String> WORD_SEPARATING_TAGS = new HashSet<>(Arrays.asList("p", "br", "div", "table", "td", "th", "h1", "h2", "h3",
            "h4", "h5", "h6"));

    private Element root;
    private ICheckPointMarker checkPointMarker;
    private List<Item> textAndCheckPoints = new ArrayList<>();
    private State state = new State();
    private State baseline = null;

    private static class Item {
        private Node node;
        /**
         * The index is -1 for both boundaries and check points; node null tells them apart.
         */
        private int idx = -1; // index in the text node value,
                              // non-negative for char types
                              // -1 for boundary & check point types

        public Item(Node node, int idx) {
            this.node = node;
            this.idx = idx;
        }

        public boolean isWordBoundary() {
            if (node == null) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isCheckPoint() {
            return (node instanceof Element) ? true : false;
        }

        public Element getCheckPoint() {
            return (Element) node;
        }

        public char getChar() {
            String nodeValue = node.getNodeValue();
            return nodeValue.charAt(idx);
        }

        public boolean isChar() {
            if (idx != -1) {
                return true;
            } else {
                return false;
            }
        }

        public int getIndex() {
            return this.idx;
        }

        @Override
        public String toString() {
            if (isWordBoundary()) {
                return "Item[BOUNDARY]";
            } else if (isCheckPoint()) {
                return "Item[CHECKPOINT]";
            } else {
                return new StringBuilder("Item[TEXT:").append(getChar()).append("]").toString();
            }
        }
    }

    /**
     * Creates tokenizer from the provided XML Element.<br>
     * 
     * @param root
     *            {@link Element} to be tokenized
     * @param checkPointMarker
     *            is utilized to identify boundary sensitive {@link Element}s, which should be preserved during insetion of a new
     *            token.
     */
    public LetterXmlTokenizer(Element root, ICheckPointMarker checkPointMarker) {
        this.root = root;
        this.checkPointMarker = checkPointMarker;
        parseTextAndCheckPoints(root);
    }

    public IToken nextToken() {
        StringBuilder tokenBuilder = new StringBuilder();
        List<Element> checkPoints = new ArrayList<>();
        // Loops until readTokenPart reports that a token is complete or the items are used up;
        // check points met on the way are collected into the same token.
        while (!readTokenPart(tokenBuilder, checkPoints))
            ;

        String token = tokenBuilder.toString();
        if (token.isEmpty() && checkPoints.isEmpty()) {
            return null;
        } else {
            return new Token(token, checkPoints);
        }
    }

    private boolean readTokenPart(StringBuilder token, List<Element> checkPoints) {
        // Past the end: whatever has been collected is the final token.
        if (state.current.nodeIndex >= textAndCheckPoints.size()) {
            return true;
        }
        Item item = textAndCheckPoints.get(state.current.nodeIndex);
        if (item.isCheckPoint()) {
            state.current.nodeIndex += 1;
            checkPoints.add(item.getCheckPoint());
            return false;
        }
        // A boundary is only skipped; it ends nothing by itself, since tokens are already single
        // letters.
        if (item.isWordBoundary()) {
            state.current.nodeIndex += 1;
        }
        if (item.isChar()) {
            char text = item.getChar();
            // A letter is already held, so stop without consuming this one; it starts the next
            // token.
            if (token.length() > 0) {
                return true;
            }
            if (token.length() == 0) {
                // Records the token's spot so insert can split the text node around it.
                state.tokenStart = new Spot(state.current.nodeIndex);
            }
            token.append(text);
            state.tokenEnd = new Spot(state.current.nodeIndex);
            state.current.nodeIndex += 1;

            return true;
        }
        return false;
    }

    // Flattens the DOM tree into a list of items (single characters of text nodes,
    // word boundaries and check points) while keeping the source nodes,
    // so the tree can be modified at a given position later.
    //
    // Example:
    // for markup like <p><b>a<span id='...'></span>b</b><i>c</i></p>, where the span is a check point,
    // the list is [boundary, 'a'+0, <span>, 'b'+0, 'c'+0]
    private void parseTextAndCheckPoints(Element parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE) {
                String nodeValue = child.getNodeValue();
                int length = nodeValue.length();
                // One item per character, so a five-letter text node adds five items.
                for (int i = 0; i < length; i++) {
                    textAndCheckPoints.add(new Item(child, i));
                }
            }
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element) child;
                String tag = childElement.getTagName().toLowerCase();
                if (WORD_SEPARATING_TAGS.contains(tag)) {
                    textAndCheckPoints.add(new Item(null, -1)); // word boundary, insert before this tag
                }
                // special case for headings
                boolean isHeading = (tag.length() == 2 && tag.startsWith("h")); // check for H tag
                if (!isHeading) {
                    if (checkPointMarker.isCheckPoint(childElement)) {
                        textAndCheckPoints.add(new Item(child, -1)); // check point, insert before this tag
                    } else {
                        parseTextAndCheckPoints(childElement);
                    }
                }
            }
        }
    }

    @Override
    public void insert(Element element, boolean before) {
        // Inserting changes the DOM, so a saved baseline would point at stale positions and is
        // dropped.
        if (baseline != null) {
            baseline = null;
        }
        // The cursor spots are not shifted after insertion; the replaced text node is removed,
        // and its items are moved over to the new text nodes.
        Spot spot = before ? state.tokenStart : state.tokenEnd;
        Item item = (spot.nodeIndex < textAndCheckPoints.size()) ? textAndCheckPoints.get(spot.nodeIndex) : null;
        // Boundaries and check points have no text offset, so the element goes at the end instead.
        if (item != null && !item.isChar()) {
            item = null; // not a character position, append at the end
        }
        if (item == null) {
            insertAtTheEnd(element);
            return;
        }
        int idx = before ? item.getIndex() : item.getIndex() + 1;
        String data = item.node.getNodeValue();
        Node parent = item.node.getParentNode();
        Document doc = item.node.getOwnerDocument();
        // With idx 2 in "abcd", the text becomes "ab", the span, then "cd"; with before=false the
        // span lands after the token's letter.
        String prefix = data.substring(0, idx);
        String suffix = data.substring(idx);
        Text prefixText = doc.createTextNode(prefix);
        parent.insertBefore(prefixText, item.node);
        Element elementImported = doc.createElement("span");
        // only the id of the element is copied into a new span
        elementImported.setAttribute("id", element.getAttribute("id"));
        parent.insertBefore(elementImported, item.node);
        Text suffixText = doc.createTextNode(suffix);
        parent.insertBefore(suffixText, item.node);
        Node oldNode = item.node;
        parent.removeChild(oldNode);
        for (Item other : textAndCheckPoints) {
            if (other.node == oldNode) {
                if (other.idx < idx) {
                    other.node = prefixText;
                } else {
                    other.node = suffixText;
                    other.idx -= idx;
                }
            }
        }
    }

    private void insertAtTheEnd(Element element) {
        Document doc = root.getOwnerDocument();
        Element elementImported = doc.createElement("span");
        // only the id of the element is copied into a new span
        elementImported.setAttribute("id", element.getAttribute("id"));
        Element parent = root;
        // For a full HTML document the span is appended to the first body, falling back to the
        // root if there is none.
        if (parent.getTagName().equalsIgnoreCase("html")) {
            NodeList bodies = parent.getElementsByTagName("body");
            if (bodies.getLength() > 0) {
                parent = (Element) bodies.item(0);
            }
        }
        parent.appendChild(elementImported);
    }

    @Override
    public void createBaseline() {
        baseline = state.clone();
    }

    @Override
    public void loadBaseline() {
        // Requires createBaseline first; the baseline can be loaded only once.
        state = baseline.clone();
        baseline = null;
    }

    public Element getRoot() {
        return root;
    }
}
