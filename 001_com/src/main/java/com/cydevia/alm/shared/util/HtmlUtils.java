/*
 * Static helpers over the HtmlNode/HtmlElement model. They cover whitespace tests that treat NBSP
 * and zero-width spaces (ZWS) specially, cursor helpers that insert ZWS, tree walks, turning a
 * range into its leaves, structural edits and string-level HTML checks. Most tree walks take a
 * ModelNodeSelector that decides where descent stops or what is collected. The default leaf
 * selector stops at any node that is not a parent node. Cursor helpers change text nodes or their
 * parents and return an HtmlRangePoint for the caller to put the cursor at. The class keeps no
 * mutable fields of its own.
 */
package com.cydevia.alm.shared.util;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.HtmlTagDetector;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.ModelNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.ModelParentNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeIterator;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.html.selection.HtmlRangeTreeIterator;
import com.cydevia.alm.shared.rpe.elements.RichTextInlineWidgetElement;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextAnchor;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaption;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCydeviaLink;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextTestParameter;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextWikiLink;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextWorkItemLink;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holder of constants and static helpers; the private constructor below prevents instances.
 */
public class HtmlUtils {
    /**
     * The no-break space as a one-char string and as a char. NBSP below is the same space written
     * as an HTML entity, for use where markup text rather than node data is handled.
     */
    public static final String NBSPu = "\u00A0";
    public static final char NBSPuc = '\u00A0';
    public static final String NBSP = "&nbsp;";

    /**
     * Zero-width space: invisible text that gives the caret a place to sit. The doubled form lets
     * insert2Zws put the cursor at offset 1, between two of them.
     */
    public static final char ZWSc = '\u200B';
    public static final String ZWS = "\u200B";
    public static final String ZWS_2X = ZWS + ZWS;
    /**
     * The four-fold form is one of the sibling texts that insert2Zws rewrites back to ZWS_2X.
     */
    public static final String ZWS_4X = ZWS_2X + ZWS_2X;

    /**
     * Returns the single shared selector through an unchecked cast. The cast works for any N
     * because its matches method only tests for ModelParentNode.
     */
    @NotNull
    public static <N extends ModelNode> ModelNodeSelector<N> getDefaultLeafSelector() {
        return (ModelNodeSelector<N>) DEFAULT_LEAF_SELECTOR;
    }

    /**
     * Matches every node that is not a ModelParentNode, so walks using it stop at text and other
     * childless nodes. An empty parent is still not matched; the descent helpers return it only
     * because it has no child to follow.
     */
    private static final ModelNodeSelector DEFAULT_LEAF_SELECTOR = new ModelNodeSelector() {
        @Override
        public boolean matches(@NotNull ModelNode node) {
            if (node instanceof ModelParentNode) {
                return false;
            }
            return true;
        }
    };

    /**
     * Each selector matches elements by tag through HtmlNodeSelectorTag.
     */
    public static final ModelNodeSelector<HtmlNode> TABLE_SELECTOR = new HtmlNodeSelectorTag(HtmlTag.table);
    public static final ModelNodeSelector<HtmlNode> TABLE_DATA_CELL_SELECTOR = new HtmlNodeSelectorTag(HtmlTag.td);
    public static final ModelNodeSelector<HtmlNode> TABLE_ROW_SELECTOR = new HtmlNodeSelectorTag(HtmlTag.tr);
    /**
     * Matches both data and header cells, unlike TABLE_DATA_CELL_SELECTOR (td only) and
     * TABLE_TH_SELECTOR (th only).
     */
    public static final ModelNodeSelector<HtmlNode> TABLE_CELL_SELECTOR = new HtmlNodeSelectorTag(HtmlTag.td, HtmlTag.th);
    public static final ModelNodeSelector<HtmlNode> LIST_ITEM_SELECTOR = new HtmlNodeSelectorTag(HtmlTag.li);
    public static final ModelNodeSelector<HtmlNode> SPAN_SELECTOR = new HtmlNodeSelectorTag(HtmlTag.span);
    public static final ModelNodeSelector<HtmlNode> DIV_SELECTOR = new HtmlNodeSelectorTag(HtmlTag.div);
    public static final ModelNodeSelector<HtmlNode> PARAGRAPH_SELECTOR = new HtmlNodeSelectorTag(HtmlTag.p);
    public static final ModelNodeSelector<HtmlNode> TABLE_TH_SELECTOR = new HtmlNodeSelectorTag(HtmlTag.th);

    /**
     * Ready-made markup for a red asterisk span.
     */
    public static final String MANDATORY_FIELD_MARKER = "<span style='color:red'>*</span>";

    private HtmlUtils() {}

    /**
     * Every char up to and including the ASCII space counts as whitespace: tabs, line breaks and
     * other control characters. NBSP and ZWS count too. isHtmlEmpty's character scan relies on
     * this.
     */
    public static boolean isWhiteSpaceCharacter(char c) {
        if (c <= ' ' || (c == NBSPuc) || (c == ZWSc)) {
            return true;
        }
        return false;
    }

    /**
     * NBSP and ZWS are stripped first because String.trim only drops chars up to ' '. So NBSP plus
     * ZWS plus a space is whitespace-only, and null also counts as whitespace-only.
     */
    public static boolean isOnlyWhiteSpace(@Nullable String value) {
        return (value == null) || removeCharacters(value, NBSPuc, ZWSc).trim().isEmpty();
    }

    /**
     * Only line feeds and ZWS are ignored here. A line feed plus a ZWS is zero length, but a
     * single space or NBSP is not.
     */
    public static boolean isZeroLength(@Nullable String value) {
        return (value == null) || removeCharacters(value, '\n', ZWSc).isEmpty();
    }

    /**
     * True for null, for the empty string and for strings made only of ZWS, such as ZWS_2X.
     */
    public static boolean isZeroWidthSpacesOnly(@Nullable String value) {
        return (value == null) || removeCharacters(value, ZWSc).isEmpty();
    }

    /**
     * Strips each listed char in turn through StringUtils.removeCharacter. Strings are immutable,
     * so the parameter is reassigned rather than changed in place.
     */
    private static String removeCharacters(@NotNull String value, char... chars) {
        for (char c : chars) {
            value = StringUtils.removeCharacter(value, c);
        }
        return value;
    }

    /**
     * Unlike isOnlyWhiteSpace, NBSP and ZWS are kept as content here, so a text made of one NBSP
     * gives false.
     */
    public static boolean isOnlyIgnoredWhiteSpace(@Nullable String value) {
        return (value == null) || value.trim().isEmpty();
    }

    /**
     * Only text nodes are tested; elements always give false, even empty ones.
     */
    public static boolean isOnlyWhiteSpaceNode(@NotNull HtmlNode node) {
        if (node.isText()) {
            HtmlText text = (HtmlText) node;
            return isOnlyWhiteSpace(text.getData());
        }
        return false;
    }

    public static boolean isOnlyIgnoredWhiteSpaceNode(@NotNull HtmlNode node) {
        if (node.isText()) {
            HtmlText text = (HtmlText) node;
            return isOnlyIgnoredWhiteSpace(text.getData());
        }
        return false;
    }

    /**
     * True for an element with no children. Any child element, even an empty span, makes it false
     * because isOnlyWhiteSpaceNode rejects elements.
     */
    public static boolean isEmptyOrContainsOnlyWhiteSpaceNodes(@NotNull HtmlElement element) {
        StrictList<HtmlNode> childNodes = element.getChildNodes();
        for (HtmlNode childNode : childNodes) {
            if (!isOnlyWhiteSpaceNode(childNode)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Like isEmptyOrContainsOnlyWhiteSpaceNodes, but it recurses into span children. A span
     * wrapping blank text still counts as whitespace, while any other child element gives false.
     */
    public static boolean containsOnlyWhiteSpace(@NotNull HtmlElement element) {
        for (HtmlNode node : element.getChildNodes()) {
            if (node.is().span()) {
                if (!containsOnlyWhiteSpace(node.asElement())) {
                    return false;
                }
            } else {
                if (!isOnlyWhiteSpaceNode(node)) {
                    return false;
                }
            }
        }
        return true;
    }

    @NotNull
    public static String convertSpecialSpaces(@NotNull String text) {
        // NBSP becomes a plain space and keeps the length, while ZWS is dropped. So a, NBSP, ZWS,
        // b becomes "a b".
        text = text.replace(NBSPuc, ' ');
        text = text.replace(ZWS, "");

        return text;
    }

    @NotNull
    public static String convertSpecialSpacesAndNewLines(@NotNull String text) {
        text = convertSpecialSpaces(text);
        // CR and LF each become one space, so a CRLF pair yields two spaces.
        text = text.replace('\n', ' ');
        text = text.replace('\r', ' ');

        return text;
    }

    /**
     * Inserts ZWS symbols near the given node so that the cursor can be placed there.
     */
    @NotNull
    public static HtmlRangePoint fixCursorPosition(@NotNull HtmlNode referenceNode, boolean before) {
        // Descends to the first or last leaf, stopping at any node that
        // CellUtils.CELL_CONTAINER_SELECTOR matches.
        if (before) {
            referenceNode = getFirstChildInSubtree(referenceNode, CellUtils.CELL_CONTAINER_SELECTOR);
        } else {
            referenceNode = getLastChildInSubtree(referenceNode, CellUtils.CELL_CONTAINER_SELECTOR);
        }
        // Non-blank text can host the cursor itself, so one ZWS is added at its edge. Blank text,
        // elements and empty parents instead get a separate double-ZWS text sibling.
        if (referenceNode.isText() && !referenceNode.asText().getData().trim().isEmpty()) {
            HtmlText text = referenceNode.asText();
            return before ? insertZwsAtStart(text) : insertZwsAtEnd(text);
        }
        return insert2Zws(referenceNode, before);
    }

    /**
     * The result always points at offset 1 of a text node holding exactly ZWS_2X, that is, between
     * the two zero-width spaces.
     */
    @NotNull
    public static HtmlRangePoint insert2Zws(@NotNull HtmlNode referenceNode, boolean before) {
        // reuse existing ZWS
        HtmlNode sibling = before ? referenceNode.getPreviousSibling() : referenceNode.getNextSibling();
        // An adjacent text sibling of one, two or four ZWS is reused and set to exactly two, so
        // repeated calls do not pile up new text nodes. Any other sibling text is left alone and a
        // new node is created.
        if (sibling != null && sibling.isText()) {
            String text = sibling.asText().getData();
            if (ZWS_2X.equals(text)) {
                return new HtmlRangePoint(sibling, 1);
            } else if (ZWS.equals(text) || ZWS_4X.equals(text)) {
                sibling.asText().setData(ZWS_2X);
                return new HtmlRangePoint(sibling, 1);
            }
        }
        HtmlText zeroWidthSpaces = referenceNode.createNewTextNode(ZWS_2X);
        if (before) {
            // The reference node must have a parent, since the new text is inserted as its
            // sibling.
            referenceNode.getParent().insertChildBefore(zeroWidthSpaces, referenceNode);
        } else {
            referenceNode.getParent().insertChildAfter(zeroWidthSpaces, referenceNode);
        }
        return new HtmlRangePoint(zeroWidthSpaces, 1);
    }

    @NotNull
    public static HtmlRangePoint insertZwsAtStart(@NotNull HtmlText text) {
        String data = text.getData();
        if (!data.startsWith(ZWS)) {
            text.setData(ZWS + data);
        }
        return new HtmlRangePoint(text, 1);
    }

    @NotNull
    public static HtmlRangePoint insertZwsAtEnd(@NotNull HtmlText text) {
        String data = text.getData();
        if (data.endsWith(ZWS)) {
            // When the text already ends with ZWS: "a ", ZWS (length 3) becomes "a", NBSP, ZWS.
            // The length is unchanged, so length - 1 = 2 still lands before the ZWS.
            if (data.length() >= 2) {
                if (data.charAt(data.length() - 2) == ' ') {
                    text.setData(data.substring(0, data.length() - 2) + NBSPu + ZWS);
                }
            }
            return new HtmlRangePoint(text, data.length() - 1);
        } else {
            if (data.endsWith(" ")) {
                // data is reassigned before setData, so the returned data.length() is the index of
                // the appended ZWS.
                data = data.substring(0, data.length() - 1) + NBSPu;
            }
            text.setData(data + ZWS);
            return new HtmlRangePoint(text, data.length());
        }
    }

    @NotNull
    public static String formatForLogging(@Nullable String data) {
        if (data == null) {
            return "'null'";
        }
        return data.replace(ZWS, "&#8203;").replace(NBSPu, "&nbsp;");
    }

    @Nullable
    public static HtmlElement findElementById(@NotNull Iterable<? extends HtmlNode> nodes, @NotNull String id) {
        // An id that StringUtils.isEmptyTrimmed reports as empty throws IllegalArgumentException
        // instead of being searched for.
        if (StringUtils.isEmptyTrimmed(id)) {
            throw new IllegalArgumentException("id is empty.");
        }
        // Only the given nodes are checked, not their descendants. The first match wins and is
        // cast to HtmlElement, so a matching non-element node would throw ClassCastException.
        for (HtmlNode node : nodes) {
            if (id.equals(node.getId())) {
                return (HtmlElement) node;
            }
        }
        return null;
    }

    @NotNull
    public static ImmutableStrictList<HtmlElement> findChildElementsByTag(HtmlElement parent, HtmlTag tag) {
        StrictList<HtmlElement> result = new StrictListImpl<HtmlElement>();
        for (HtmlNode childNode : parent.getChildNodes()) {
            if (childNode.isElement()) {
                HtmlElement childElement = (HtmlElement) childNode;
                if (childElement.getTag() == tag) {
                    result.add(childElement);
                }
            }
        }
        return new ImmutableStrictList<HtmlElement>(result);
    }

    @Nullable
    public static <N extends ModelNode> N findDescendantImpl(@NotNull N node, @NotNull ModelNodeSelector<N> selector) {
        if (selector.matches(node)) {
            return node;
        } else {
            return null;
        }
    }

    @Nullable
    public static <N extends ModelNode> N findDescendantInParent(@NotNull ModelParentNode<N, ?> parent, @NotNull ModelNodeSelector<N> selector) {
        if (((ModelNodeSelector) selector).matches(parent)) {
            return (N) parent;
        } else {
            for (N node : parent.getChildNodes()) {
                ModelNode childResult = node.findDescendant(selector);
                if (childResult != null) {
                    return (N) childResult;
                }
            }
            return null;
        }
    }

    @Nullable
    public static <N extends ModelNode> N findAncestor(@Nullable N node, @NotNull ModelNodeSelector<N> selector) {
        while (node != null) {
            if (selector.matches(node)) {
                return node;
            }

            node = (N) node.getParent();
        }

        return null;
    }
 
    /**
     * Returns true for null, for whitespace-only text and for markup whose text outside tags is
     * only whitespace. Example: "<p>&nbsp; </p>" is empty, "<p>a</p>" is not.
     */
    public static boolean isHtmlEmpty(@Nullable String html, boolean canContainOnlyImages) {
        // This works on raw markup without parsing. Entities other than &nbsp;, such as &amp;,
        // therefore count as content.
        if (html == null || HtmlUtils.isOnlyWhiteSpace(html)) {
            return true;
        }
        
        // "&nbsp;" entities are removed before scanning, because the scan below works on raw
        // characters and would see '&' as content.
        html = ObjectUtils.notNull(html.replace("&nbsp;", "")); 
        // With canContainOnlyImages set, markup such as <p><img src="a.png"></p> is non-empty even
        // though it has no text.
        if (canContainOnlyImages && htmlContainsImg(html)) {
            return false;
        }
      
        // Characters between '<' and the next '>' are skipped. Example: "<p> x</p>" reaches 'x'
        // outside a tag and returns false, while "<br/> " ends with true.
        boolean insideTag = false;
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            if (insideTag) {
                if (c == '>') {
                    insideTag = false;
                }
            } else if (c == '<') {
                insideTag = true;
            } else if (!isWhiteSpaceCharacter(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches case-insensitively for an <img whose ` src="` comes before the next '>'. It returns
     * whether that src value starts with something other than a blank or a closing quote. Example:
     * <img src="a.png"> gives true and <img src=""> gives false. Img tags without a usable src are
     * skipped and the search goes on after them.
     */
    private static boolean htmlContainsImg(String html) {
        final String imgString = "<img"; //$NON-NLS-1$
        final String srcString = " src=\""; //$NON-NLS-1$
       
        html = html.toLowerCase();    
        while (true) {
            int index = html.indexOf(imgString);
            if (index < 0) {
                return false;
            }
            index += imgString.length();
            html = html.substring(index);
            int src = html.indexOf(srcString);
            int close = html.indexOf('>');
            // close < src also holds when no '>' follows (close is -1), so an unterminated tag is
            // skipped.
            if (src < 0 || close < src) {
                continue; // search next img tag
            }
            // The search ends at the first img that has a src before '>'; the first character of
            // that value decides the result.
            src += srcString.length();
            html = html.substring(src);
            // If the string ends right after src=", the loop runs again on the empty rest, where
            // indexOf fails and false is returned.
            if (html.length() > 0) {
                char c = html.charAt(0);
                if (StringUtils.isEmptyTrimmed(c + "")) {
                    return false; // img with empty link
                } else {
                    return c != '"';
                }
            }
        }   
    }

    @NotNull
    public static <P extends ModelParentNode, N extends ModelNode> N getFirstChildInSubtree(@NotNull N element, @NotNull ModelNodeSelector<N> leafSelector) {
        N current = element;
        while (current instanceof ModelParentNode && !leafSelector.matches(current)) {
            N child = (N) getFirstChild((ModelParentNode) current);
            if (child != null) {
                current = child;
            } else {
                break;
            }
        }
        return current;
    }

    @NotNull
    public static <P extends ModelParentNode, N extends ModelNode> N getLastChildInSubtree(@NotNull N element, @NotNull ModelNodeSelector<N> leafSelector) {
        N current = element;
        while (current instanceof ModelParentNode && !leafSelector.matches(current)) {
            N child = (N) getLastChild((ModelParentNode) current);
            if (child != null) {
                current = child;
            } else {
                break;
            }
        }
        return current;
    }

    @Nullable
    private static <P extends ModelParentNode, N extends ModelNode> N getFirstChild(@NotNull ModelParentNode<N, P> element) {
        // Null for an empty parent; the descent loops stop on that null.
        return element.getChildCount() > 0 ? element.getChild(0) : null;
    }

    @Nullable
    private static <N extends ModelNode> N getLastChild(@NotNull ModelParentNode<N, ?> element) {
        return element.getChildCount() > 0 ? element.getChild(element.getChildCount() - 1) : null;
    }

    @Nullable
    public static <P extends ModelParentNode<N, P>, N extends ModelNode<N, P>> N getNextInTree(@NotNull N node,
                                                                                               @NotNull ModelNodeSelector<N> leafSelector) {
        N next = (N) node.getNextSibling();
        P parent = node.getParent();
        // Each pass tests the current ancestor's sibling and then moves one level up. The loop
        // ends at the root, whose getParent is null.
        while (next == null && parent != null) {
            next = parent.getNextSibling();
            parent = parent.getParent();
        }

        if (next != null) {
            if (next instanceof ModelParentNode && !leafSelector.matches(next)) {
                P currentElement = (P) next;
                while (true) {
                    N firstChild = getFirstChild(currentElement);
                    if (firstChild != null) {
                        if (firstChild instanceof ModelParentNode && !leafSelector.matches(firstChild)) {
                            currentElement = (P) firstChild;
                        } else {
                            return firstChild;
                        }
                    } else {
                        // An empty element is itself treated as the next leaf, so callers may get
                        // a parent node back.
                        return (N) currentElement;
                    }
                }
            } else {
                return next;
            }
        } else {
            return null;
        }
    }

    @Nullable
    public static <P extends ModelParentNode<N, P>, N extends ModelNode<N, P>> N getPreviousInTree(@NotNull N node,
                                                                                                   @NotNull ModelNodeSelector<N> leafSelector) {
        N next = (N) node.getPreviousSibling();
        P parent = node.getParent();
        while (next == null && parent != null) {
            next = parent.getPreviousSibling();
            parent = parent.getParent();
        }

        if (next != null) {
            if (next instanceof ModelParentNode && !leafSelector.matches(next)) {
                P currentElement = (P) next;
                while (true) {
                    N lastChild = getLastChild(currentElement);
                    if (lastChild != null) {
                        if (lastChild instanceof ModelParentNode && !leafSelector.matches(lastChild)) {
                            currentElement = (P) lastChild;
                        } else {
                            return lastChild;
                        }
                    } else {
                        return (N) currentElement;
                    }
                }
            } else {
                return next;
            }
        } else {
            return null;
        }
    }

    @NotNull
    public static StrictList<HtmlNode> getAllLeafs(@NotNull HtmlRange range) {
        return getAllLeafs(range, getDefaultLeafSelector());
    }

    @NotNull
    public static StrictList<HtmlNode> getAllLeafs(@NotNull HtmlRange range, @NotNull ModelNodeSelector<HtmlNode> leafSelector) {
        StrictListImpl<HtmlNode> result = new StrictListImpl<HtmlNode>();
        try {
            if (range.isCollapsed()) {
                result.add(range.getStart().getContainer());
                return result;
            }

            HtmlNode startNode = range.getStart().getContainer();
            if (startNode.isElement()) {
                // A start at the end of an element covers none of its children, so the walk begins
                // with the next leaf after it.
                if (range.getStart().isAtEnd()) {
                    startNode = startNode.getNextInTree(leafSelector);
                } else {
                    HtmlElement startElement = (HtmlElement) startNode;
                    startNode = getFirstChildInSubtree(startElement.getChild(range.getStart().getOffset()), leafSelector);
                }

            }
            HtmlNode endNode = range.getEnd().getContainer();
            if (endNode.isElement()) {
                if (range.getEnd().isAtStart()) {
                    endNode = endNode.getPreviousInTree(leafSelector);
                } else {
                    HtmlElement endElement = (HtmlElement) endNode;
                    // End offsets are exclusive: an end at (element, 3) ends inside child 2. Hence
                    // offset - 1 before descending to that child's last leaf.
                    endNode = getLastChildInSubtree(endElement.getChild(range.getEnd().getOffset() - 1), leafSelector);
                }

            }
            if (startNode != null && endNode != null
                    && (startNode == endNode || HtmlRange.after(startNode).before(endNode).isNormalized())) {
                HtmlNode current = startNode;
                // The null check stops the walk at the end of the tree. endNode is added after the
                // loop, so it appears exactly once.
                while (current != null && current != endNode) {
                    result.add(current);
                    current = current.getNextInTree(leafSelector);
                }
                result.add(endNode);
            } else if (range.isNormalized()) {
                StrictList<HtmlNode> nodes = HtmlRangeIterator.collectAllNodes(range, true);
                if (!nodes.isEmpty()) {
                    result.add(nodes.getLast());
                } else {
                    nodes = HtmlRangeIterator.collectAllNodes(range, false);
                    if (!nodes.isEmpty()) {
                        result.add(nodes.getLast());
                    }
                }
            } else {
                GWT.log("Range is not normalized (in getAllLeafs): " + range);
            }
        } finally {
            if (result.isEmpty()) {
                GWT.log("We expect at least one leaf in the list for range: " + range);
            }
        }
        return result;
    }

    @NotNull
    public static StrictListImpl<HtmlNode> getParents(@Nullable HtmlNode node) {
        StrictListImpl<HtmlNode> parents = new StrictListImpl<HtmlNode>();
        while (node != null) {
            parents.add(0, node);
            node = node.getParent();
        }
        return parents;
    }

    @NotNull
    public static HtmlRange replaceByContent(@NotNull HtmlElement element) {
        HtmlElement parent = element.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("Argument is a root element.");
        }

        int index = parent.getIndexOfChild(element);
        HtmlRangePoint start = new HtmlRangePoint(parent, index);
        // The loop runs over a separate list of the children, so reinserting them into parent
        // cannot disturb the iteration.
        for (HtmlNode htmlNode : new StrictListImpl<HtmlNode>(element.getChildNodes())) {
            parent.insertChild(index, htmlNode);
            index++;
        }
        element.removeFromParent();
        HtmlRangePoint end = new HtmlRangePoint(parent, index);
        return new HtmlRange(start, end);
    }

    /**
     * newNode takes oldNode's place. When both are elements, oldNode's children are added after
     * any children newNode already had. A root oldNode throws IllegalArgumentException.
     */
    public static void replaceByAnother(@NotNull HtmlNode newNode, @NotNull HtmlNode oldNode) {
        HtmlElement parent = oldNode.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("Old node is a root node.");
        }
        parent.replaceChild(newNode, oldNode);
        if (oldNode.isElement() && newNode.isElement()) {
            // The children are gathered into a new list before addAll, so the source list stays
            // fixed while they are added to newNode.
            newNode.asElement().getChildNodes().addAll(new StrictListImpl<HtmlNode>(oldNode.asElement().getChildNodes()));
        }
    }

    /**
     * Insert nodes into current cursor position of the range and
     * return range which span all inserted nodes.
     */
    @NotNull
    public static HtmlRange insertNodesAtCursor(@NotNull HtmlRange range, @NotNull ReadOnlyStrictList<HtmlNode> nodesToInsert) {
        if (nodesToInsert.isEmpty()) {
            return range;
        }

        ImmutableStrictList<HtmlNode> nodes = new ImmutableStrictList<HtmlNode>(nodesToInsert);
        HtmlNode previous = nodes.get(0);
        // Only the first node is inserted through the range, so the range decides where it lands.
        // The rest are chained after it in the same parent, keeping the input order.
        range.execute().insertNode(previous);

        HtmlElement parent = previous.getParent();

        for (int i = 1; i < nodes.size(); i++) { // skip first node
            HtmlNode node = nodes.get(i);
            parent.insertChildAfter(node, previous);
            previous = node;
        }

        return HtmlRange.before(nodes.get(0)).after(nodes.getLast()).shrinkBoundariesToContent(true, true).collapse(false);
    }

    @NotNull
    public static <N extends ModelNode> StrictList<N> findAllDescendant(@NotNull N node, @NotNull final ModelNodeSelector<N> selector) {
        final StrictListImpl<N> result = new StrictListImpl<N>();
        node.findDescendant(new ModelNodeSelector<N>() {
            @Override
            public boolean matches(@NotNull N node) {
                if (selector.matches(node)) {
                    result.add(node);
                }
                return false;
            }
        });
        return result;
    }

    /**
     * True exactly for the two prefixes that fixDamagedUrlString rewrites; null is not damaged.
     */
    public static boolean isDamagedUrlString(@Nullable String url) {

        if (url != null && (url.startsWith("../../") || url.startsWith("javascript:/cydevia/"))) {
            return true;
        }

        return false;
    }

    @Nullable
    public static String fixDamagedUrlString(@Nullable String url) {
        if (url == null) {
            return null;
        }

        if (url.startsWith("../../")) {
            return "/cydevia/" + url.substring("../../".length());
        } else if (url.startsWith("javascript:/cydevia/")) {
            return "/cydevia/" + url.substring("javascript:/cydevia/".length());
        } else {
            return url;
        }
    }

    @NotNull
    public static String convertHtmlToPlain(@NotNull HtmlNode node) {
        StringBuilder builder = new StringBuilder();
        appendNodePlainText(builder, node);
        return builder.toString();
    }

    private static void appendNodePlainText(@NotNull StringBuilder builder, @NotNull HtmlNode node) {
        // Nodes that are neither text nor element add nothing.
        if (node.isText()) {
            builder.append(getNormalizedText(node.asText()));
        } else if (node.isElement()) {
            appendNewLineBeforeElement(builder, node);
            for (HtmlNode chidlNode : node.asElement().getChildNodes()) {
                appendNodePlainText(builder, chidlNode);
            }
            appendNewLineOrTabAfterElement(builder, node);
        }
    }

    private static void appendNewLineBeforeElement(@NotNull StringBuilder builder, @NotNull HtmlNode node) {
        HtmlTagDetector is = node.is();
        // br, li, tr and cells get nothing before them; only their trailing separator is written.
        if (is.p() || is.div() || is.xl() || is.table() || is.hx()) {
            builder.append("\n");
        }
    }

    private static void appendNewLineOrTabAfterElement(@NotNull StringBuilder builder, @NotNull HtmlNode node) {
        HtmlTagDetector is = node.is();
        // Cells end with a tab and rows with a line break, so a table row reads as tab-separated
        // values. The table element itself adds no trailing break.
        if (is.br() || is.p() || is.div() || is.li() || is.xl() || is.tr() || is.hx()) {
            builder.append("\n");
        } else if (is.th() || is.td()) {
            builder.append("\t");
        }
    }

    @NotNull
    private static String getNormalizedText(@NotNull HtmlText node) {
        String text = node.getData();
        // Whitespace-only text is collapsed to a single new line or space.
        if (text.trim().length() == 0) {
            // A blank run that contains a line feed keeps one line feed. Non-blank text is
            // returned as is, including any NBSP and ZWS.
            if (text.indexOf("\n") >= 0) {
                text = "\n";
            } else {
                text = " ";
            }
        }
        return text;
    }

    /**
     * The selector matches the first content-bearing descendant, and the node is empty when none
     * is found. Non-blank text and img count as content. div, span, br and node itself are passed
     * through, while any other element, such as a nested p or table, counts as content.
     */
    public static boolean isEmptyNode(@NotNull final HtmlNode node) {
        HtmlNode nonEmptyNode = node.findDescendant(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode currentNode) {
                if (currentNode.isText()) {
                    return !StringUtils.isEmptyTrimmed(currentNode.asText().getData());
                } else if (currentNode.is().img()) {
                    return true;
                } else if (currentNode == node) {
                    return false;
                } else if ((currentNode.is().div() || currentNode.is().span() || currentNode.is().br())) {
                  return false;
                }
                return true;
            }
        });
        return nonEmptyNode == null;
    }

    /**
     * Same search as isEmptyNode, but more lenient. Text is judged by isOnlyWhiteSpaceNode, so
     * NBSP and ZWS are blank. Style containers (div, span, sup and sub that are not inline macros)
     * and br are passed through.
     */
    public static boolean isEmptyOrOnlyWhitespaceNode(@NotNull final HtmlNode node) {
        HtmlNode nonEmptyNode = node.findDescendant(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode currentNode) {
                if (currentNode.isText()) {
                    return !isOnlyWhiteSpaceNode(currentNode);
                } else if (currentNode.is().img()) {
                    return true;
                } else if (currentNode == node) {
                    return false;
                } else if (isStyleContainer(currentNode) || currentNode.is().br()) {
                    return false;
                }
                return true;
            }
        });
        return nonEmptyNode == null;
    }

    /**
     * Inline macro elements are excluded first, so a div or span recognised as a link, widget,
     * anchor, test parameter or caption is not treated as a style wrapper.
     */
    public static boolean isStyleContainer(@NotNull final HtmlNode node) {
        if (isInlineMacroElement(node)) {
            return false;
        }
        if (node.is().div() || node.is().span()
            || node.is().sup() || node.is().sub()) {
            return true;
        }
        return false;
    }

    public static boolean isInlineMacroElement(@Nullable HtmlNode node) {
        if (RichTextWikiLink.is(node)
                || RichTextWorkItemLink.is(node)
                || RichTextInlineWidgetElement.is(node)
                || RichTextCydeviaLink.is(node)
                || RichTextAnchor.is(node)
                || RichTextTestParameter.is(node)
                || RichTextCaption.is(node)
                ) {
            return true;
        }
        return false;
    }

    @NotNull
    public static StrictList<HtmlElement> splitElement(@NotNull HtmlElement element, StrictList<Integer> splitPoints) {
        StrictList<HtmlElement> result = new StrictListImpl<HtmlElement>();
        for (int i = 0; i < splitPoints.size(); i++) {
            int point = splitPoints.get(i);
            element = splitElementImpl(element, point);
            result.add(element);
            for (int j = i + 1; j < splitPoints.size(); j++) {
                splitPoints.set(j, splitPoints.get(j) - point); // remaining points become relative to the new element
            }
        }
        return result;
    }

    @NotNull
    private static HtmlElement splitElementImpl(@NotNull HtmlElement element, int splitPoint) {
        HtmlElement parent = element.getParent();
        HtmlElement newElement = element.cloneNode(false).asElement();
        if (splitPoint >= 0 && splitPoint < element.getChildNodes().size()) {
            newElement.getChildNodes().addAll(element.getChildNodes().toArrayList().subList(splitPoint, element.getChildNodes().size()));
        }
        if (parent != null) {
            parent.insertChildAfter(newElement, element);
        }
        return newElement;
    }

    @NotNull
    public static String escapeForAttributeFast(String text) {
        if (text == null || text.length() <= 0) {
            return "";
        }

        String out = JSSharedUtil.replaceAllSimple(text, "&", "&amp;");

        out = JSSharedUtil.replaceAllSimple(out, "<", "&lt;");

        out = JSSharedUtil.replaceAllSimple(out, ">", "&gt;");

        out = JSSharedUtil.replaceAllSimple(out, "\"", "&#34;");

        return out;
    }

    /**
     * Adds the trimmed class name at the end of the class attribute unless it is already there, so
     * a second call changes nothing. With no current classes, the attribute is simply set to the
     * name.
     */
    public static void addClass(@NotNull HtmlElement element, @NotNull String className) {
        className = className.trim();
        ImmutableStrictList<String> classes = element.getClasses();
        if (classes.size() == 0) {
            element.setAttribute("class", className);
        } else if (!classes.contains(className)) {
            StrictList<String> newClassNames = new StrictListImpl<String>(classes);
            newClassNames.add(className);
            element.setAttribute("class", renderClassNames(newClassNames));
        }
    }

    /**
     * Removes the trimmed class name if present. When it was the last class, the attribute is set
     * to null rather than left as an empty string.
     */
    public static void removeClass(@NotNull HtmlElement element, @NotNull String className) {
        className = className.trim();
        ImmutableStrictList<String> classes = element.getClasses();
        if (classes.contains(className)) {
            StrictList<String> newClassNames = new StrictListImpl<String>(classes);
            newClassNames.remove(className);
            if (newClassNames.size() == 0) {
                element.setAttribute("class", null);
            } else {
                element.setAttribute("class", renderClassNames(newClassNames));
            }
        }
    }

    @Nullable
    private static String renderClassNames(@NotNull StrictList<String> classNames) {
        String result = "";
        Iterator<String> iterator = classNames.iterator();
        while (iterator.hasNext()) {
            final String className = iterator.next();
            result += className;
            if (iterator.hasNext()) {
                result += " ";
            }
        }
        return result;
    }

    @NotNull
    public static StrictList<HtmlElement> findNonRecursiveDescendant(@NotNull final HtmlElement element, @NotNull final ModelNodeSelector<HtmlNode> selector) {
        final StrictList<HtmlElement> result = new StrictListImpl<HtmlElement>();
        new HtmlRangeTreeIterator(HtmlRange.createForNodeContents(element)).visit(new HtmlRangeTreeIterator.Visitor() {
            @Override
            public boolean visit(@NotNull HtmlNode node) {
                // visit repeats the shouldGoDeep test, so exactly the nodes where descent stops
                // are recorded.
                if (!shouldGoDeep(node)) {
                    result.add(node.asElement());
                }
                return false;
            }

            @Override
            public boolean shouldGoDeep(@NotNull HtmlNode node) {
                if (node != element && selector.matches(node)) {
                    return false;
                }
                return true;
            }
        });
        return result;
    }

    /**
     * Removes every outermost node under parent that selector matches; nested matches go with
     * their enclosing match.
     */
    public static void removeAll(@NotNull HtmlElement parent, @NotNull final ModelNodeSelector<HtmlNode> selector) {
        final StrictList<HtmlNode> forDelete = new StrictListImpl<HtmlNode>();
        new HtmlRangeTreeIterator(HtmlRange.createForNodeContents(parent)).visit(new HtmlRangeTreeIterator.Visitor() {
            @Override
            public boolean visit(@NotNull HtmlNode node) {
                return false;
            }

            @Override
            public boolean shouldGoDeep(@NotNull HtmlNode node) {
                if (selector.matches(node)) {
                    forDelete.add(node);
                    return false;
                } else {
                    return true;
                }
            }
        });
        // Removal waits until the traversal is finished, so the tree is not changed while it is
        // being walked.
        for (HtmlNode htmlNode : forDelete) {
            htmlNode.removeFromParent();
        }
    }

    /**
     * @return true if only one image selected in range
     */
    public static boolean isOnlyOneImageSelected(@NotNull HtmlRange range) {
        // The iterator is given a normalized range, so getNormalized is used when the input is not
        // normalized.
        range = range.isNormalized() ? range : range.getNormalized();

        HtmlRangeIterator iterator = new HtmlRangeIterator(range, true);
        boolean imageSelected = false;
        HtmlNode firstNode = null;
        // Text nodes must hold only ZWS. Elements are accepted only as a chain in which each next
        // element is a child of the last non-image element recorded, so a wrapper such as
        // <span><img></span> passes. A second image, or any element outside that chain, gives
        // false.
        while (iterator.hasNext()) {
            HtmlNode node = iterator.next();
            if (!node.isElement()) {
                if (isZeroWidthSpacesOnly(node.asText().getData())) {
                    // ignore zero width space
                } else {
                    return false;
                }
            } else {
                boolean isImage = node.is().img();
                // firstNode tracks the innermost wrapper seen so far. An image is accepted once,
                // when it is the first element or a child of that wrapper.
                if (!isImage && (firstNode == null || (node.getParent() != null && firstNode == node.getParent()))) {
                    firstNode = node;
                } else if (isImage && !imageSelected && (firstNode == null || (node.getParent() != null && firstNode == node.getParent()))) {
                    imageSelected = true;
                } else {
                    return false;
                }
            }
        }
        // A range with only wrappers or only ZWS text gives false, since no image was seen.
        return imageSelected;
    }
}
