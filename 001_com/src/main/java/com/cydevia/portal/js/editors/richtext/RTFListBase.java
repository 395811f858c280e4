/*
 * Toggles an ordered or unordered list in the rich-text editor, doing most of the DOM work itself
 * instead of leaving it to the browser command. executeInternal asks fixListHandling first:
 * several selected top-level paragraphs become one new list, a selection inside a list has its
 * items lifted out as paragraphs with the surrounding lists split around them, and a single
 * top-level element gets its selected line wrapped in a one-item list. Only when none of these
 * applies does the superclass command run, followed by a deferred top-level cleanup. The
 * state-update methods record the last li seen, which the lifting path falls back on, and disable
 * the button inside headings.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.ParagraphElement;
import com.cydevia.alm.shared.html.selection.NodeCompareResult;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.portal.shared.wiki.WikiList;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses fix the list type through the constructor's ordered flag and supply isFormatingNode,
 * which createWikiNodeFrom relies on.
 */
public abstract class RTFListBase extends RichTextFormatter {
    /**
     * Reset by startUpdateState and set by any readStateFrom call made while the selection is
     * inside a heading; once true it stays true until finishUpdateState applies it to the button.
     */
    private boolean stateActionDisabled;
    /**
     * Chooses ol over ul for every list this class builds, and is passed to each WikiList it
     * creates.
     */
    private boolean ordered;
    /**
     * Last li handed to readStateFrom since the latest startUpdateState, or null;
     * processSelectedListItems uses it when the chosen node is not an li, for example when the
     * cursor sits in a p inside an item.
     */
    private Node currentListItem;

    public RTFListBase(JSRichTextEditor editor, String command, JSRichTextToolbar toolbar, IControlContainer controlContainer,
            String icon, boolean ordered) {
        super(editor, command, toolbar, controlContainer, icon, command);
        this.ordered = ordered;
    }

    @Override
    protected void executeInternal() {
        editor.activate();
        // Fix handling custom lists, non-formatted lists, parts of lists, smart editing, etc
        if (fixListHandling()) {
            // The DOM was changed directly, so toolbar state is recomputed from the resulting
            // selection.
            editor.getToolbar().handleSelectionChange();
            // focus gets lost in Firefox
            if (JSUtil.isFF) {
                editor.activate();
            }
        } else {
            // None of the custom cases applied, so the superclass runs the command named in the
            // constructor.
            super.executeInternal();
            // it seems that it sometimes creates a div containing a single li inside li
            if (CydeviaGWTUtil.isIE8()) {
                removeDivFromListInIE();
            }
            // make sure that only allowed elements remain on the top level
            JSContext.setJSTimeout(new IJSCallback() {
                @Override
                public void callBack() {
                    BodyElement body = editor.getDocument().getBody();
                    RichTextDOMUtils.enforceAllowedTopLevelElements(body);
                }
            }, 100);
        }
    }

    private void removeDivFromListInIE() {
        Node selParentNode = editor.getSelectionHelper().getSelectionParentNode();
        // Acts only when the selection's parent is a div whose own parent is an li; any other
        // shape is left untouched.
        if (selParentNode != null && RichTextDOMUtils.isDiv(selParentNode) && RichTextDOMUtils.isListItem(selParentNode.getParentNode())) {
            RichTextDOMUtils.moveChildren(Element.as(selParentNode), selParentNode);
            // The li is read before the div is detached, because a removed node has no parent to
            // report.
            Element parentNode = Element.as(selParentNode.getParentNode());
            selParentNode.removeFromParent();
            editor.getSelectionHelper().moveCursorToElement(parentNode, false);
        }
    }

    /**
     * Turns the selected top level nodes into items of a new list, provided they are all paragraphs.
     */
    protected boolean fixListHandlingWithMultipleTopNodes(List<Node> selectedTopLevelNodes) {
        // On IE8 this path always returns false, so several selected nodes go to the browser
        // command there.
        if (CydeviaGWTUtil.isIE8()) {
            return false;
        }
        if (selectedTopLevelNodes == null || selectedTopLevelNodes.isEmpty()) {
            return false;
        }
        // Checked before any change: a single non-p node, such as a table among paragraphs, leaves
        // the whole selection to the browser command and the DOM untouched.
        Iterator<Node> iterator = selectedTopLevelNodes.iterator();
        while (iterator.hasNext()) {
            Node node = iterator.next();
            if (!RichTextDOMUtils.isP(node)) {
                return false;
            }
        }
        Node firstNode = selectedTopLevelNodes.get(0);
        Document ownerDocument = firstNode.getOwnerDocument();
        Element list = ordered ? ownerDocument.createOLElement() : ownerDocument.createULElement();
        // The list takes the first paragraph's place; for example, three selected paragraphs
        // become one list of three items in the same order.
        firstNode.getParentElement().insertBefore(list, firstNode);
        Element lastLiElement = null;
        // Each paragraph's children move into a fresh li at the end of the list, then the emptied
        // paragraph is removed, so selection order becomes item order.
        for (Node node : selectedTopLevelNodes) {
            Element newLiElement = ownerDocument.createLIElement();
            lastLiElement = newLiElement;
            list.appendChild(newLiElement);
            RichTextDOMUtils.moveChildrenFromTo(Element.as(node), newLiElement);
            node.removeFromParent();
        }
        if (lastLiElement != null) {
            editor.getSelectionHelper().moveCursorToElement(lastLiElement, false);
        }
        return true;
    }

    /**
     * Returns true when it has handled the action itself, false to let the caller run the browser
     * command.
     */
    protected boolean fixListHandling() {

        List<Node> selectedTopLevelNodes = editor.getSelectionHelper().getSelectedTopLevelNodes();
        // Zero nodes also take this path, which then returns false.
        if (selectedTopLevelNodes.size() != 1) {
            return fixListHandlingWithMultipleTopNodes(selectedTopLevelNodes);
        }

        // detect first or any list parent
        Node parent = editor.getSelectionHelper().getSelectionParentNode();
        Node foundParentElement = null;
        // Climbs from the selection towards body and stops at the first list or li; reaching a td
        // or th first hands the action to the browser, while a list found inside a cell is still
        // handled here.
        while (parent != null && !RichTextDOMUtils.isBody(parent)) {
            if (RichTextDOMUtils.isListOrItemElement(parent)) {
                foundParentElement = parent;
                break;
            } else if (RichTextDOMUtils.isTh(parent) || RichTextDOMUtils.isTd(parent)) {
                // ignore table
                return false;
            }
            parent = parent.getParentNode();
        }

        if (foundParentElement != null) {
            final RangyRange range = editor.getRangyRange();
            // The selection is inside a list, so the action removes list formatting from the
            // selected items.
            JsArray<Node> liNodes = range.getNodes(new RangyRange.Filter() {
                @Override
                public boolean filter(Node node) {
                    return RichTextDOMUtils.isListItem(node);
                }
            });
            ArrayList<Node> filtered = new ArrayList<Node>();
            // With two or more li nodes in range, all are lifted, except that the first is kept
            // only if the selection covers visible text in it; this skips an item the selection
            // merely begins at the end of. With none or one, the ancestor found above is lifted,
            // and if that is a ul or ol, processSelectedListItems switches to currentListItem.
            if (liNodes != null && liNodes.length() > 1) {
                for (int i = 0; i < liNodes.length(); i++) {
                    boolean addItem = true;
                    if (i == 0) {
                        addItem = checkIsFirstItemInsideSelection(liNodes.get(i), range);
                    }
                    if (addItem) {
                        filtered.add(liNodes.get(i));
                    }
                }
            } else {
                filtered.add(foundParentElement);
            }
            splitParentListAndRemoveBullets(filtered);
            // After cleanUpNodesAndPlaceTheCursor has placed the cursor, the range captured before
            // the split is reapplied when restoreRangeIfValid accepts it.
            editor.getSelectionHelper().restoreRangeIfValid(range);
            return true;
        }

        Node firstNode = selectedTopLevelNodes.get(0);

        // insert new list
        if (Element.is(firstNode)) {
            fixInsertList(Element.as(firstNode));
            return true;
        }

        return false;
    }

    /**
     * Moves a copy of the selection's end to the end of the li. If that collapses, the selection
     * starts at the item's very end; otherwise the covered part is copied into a detached div and
     * must contain non-whitespace text. The live selection is not changed.
     */
    private boolean checkIsFirstItemInsideSelection(Node node, RangyRange range) {
        RangyRange cloned = range.cloneRange();
        int length = node.getChildCount();
        cloned.setEnd(node, length);
        if (cloned.isCollapsed()) {
            return false;
        }
        Element div = node.getOwnerDocument().createDivElement();
        div.appendChild(cloned.cloneContents());
        return !div.getInnerText().trim().isEmpty();
    }

    private void splitParentListAndRemoveBullets(ArrayList<Node> listItems) {
        if (editor.undoRedoHandler != null) {
            // The snapshot is taken before any node moves, so undo restores the intact list.
            editor.undoRedoHandler.snapshot();
        }

        Node listNode = processSelectedListItems(listItems);
        Node parentList = listNode.getParentNode();
        // If the li's list sits directly in an li, that outer li is replaced by the list before
        // the split.
        fixIndentedListToBrowserLike(parentList);
        Element upperElementAfter = null;

        // Climbs one list level per pass while the parent is ul or ol. Example: lifting B from a
        // top-level list A, B, C moves C into a new list of the same type, detaches B and stops at
        // body; cleanup then yields list A, a paragraph with B's content, then list C.
        while ("ul".equalsIgnoreCase(parentList.getNodeName()) || "ol".equalsIgnoreCase(parentList.getNodeName())) {

            //  split sublist to be included after this node

            Node nextElement = listNode.getNextSibling();

            Element elementAfter = null;
            // A new list is needed when items follow listNode at this level, or when a list was
            // split off one level down.
            if (nextElement != null || upperElementAfter != null) {
                // The type comes from the list being split, not from this action, so both halves
                // keep their original list type.
                boolean ordered = "ol".equalsIgnoreCase(parentList.getNodeName());
                elementAfter = ordered ? listNode.getOwnerDocument().createOLElement() : listNode.getOwnerDocument().createULElement();
                // The piece carried up from the deeper level comes first, followed by this level's
                // trailing items in their order.
                if (upperElementAfter != null) {
                    elementAfter.insertFirst(upperElementAfter);
                }
                if (nextElement != null) {
                    if (elementAfter.getChildCount() == 0) {
                        elementAfter.insertFirst(nextElement);
                    } else {
                        elementAfter.insertAfter(nextElement, upperElementAfter);
                    }
                    // Each move takes a node out from behind listNode, so getNextSibling keeps
                    // yielding the next one until none remain; inserting after the previously
                    // moved node keeps their order.
                    Node computedNext = listNode.getNextSibling();
                    while (computedNext != null) {
                        elementAfter.insertAfter(computedNext, nextElement);
                        nextElement = computedNext;
                        computedNext = listNode.getNextSibling();
                    }
                }
            }

            // An li is detached here and later rebuilt as a paragraph; a nested list is removed
            // only once it has no children left.
            if ("li".equalsIgnoreCase(listNode.getNodeName())) {
                listNode.removeFromParent();
            } else {
                if (listNode.getChildCount() == 0) {
                    listNode.removeFromParent();
                }
            }
            // The new list is carried up and attached at the next level, or after the outermost
            // list by cleanup.
            upperElementAfter = elementAfter;
            listNode = parentList;
            parentList = parentList.getParentNode();
        }

        cleanUpNodesAndPlaceTheCursor(listItems, upperElementAfter, listNode);
    }

    private void cleanUpNodesAndPlaceTheCursor(ArrayList<Node> listItems, Element upperElementAfter, Node listNode) {

        if (upperElementAfter != null) {
            // Placed before the paragraphs are inserted, because they go directly after listNode
            // and so end up between the two halves of the split list.
            Node stage = listNode.getParentNode();
            stage.insertAfter(upperElementAfter, listNode);
        }

        // With isInsideWI false each lifted item becomes a p, and the returned p holds the first
        // item's content.
        Element p = appendListItemContent(listItems, listNode, false);
        if (p == null) {
            editor.getSelectionHelper().moveCursorAfterNode(listNode);
        } else {
            // Firefox puts the cursor inside the paragraph or item; other browsers place it just
            // before p.
            if (JSUtil.isFF) {
                if (RichTextDOMUtils.isP(p) || RichTextDOMUtils.isListItem(p)) {
                    editor.getSelectionHelper().moveCursorToElement(p, true);
                } else {
                    editor.getSelectionHelper().moveCursorBeforeNode(p);
                }
            } else {
                editor.getSelectionHelper().moveCursorBeforeNode(p);
            }
        }

        // final cleanup
        if (isEmptyList(listNode)) {
            listNode.removeFromParent();
        }
    }

    private Node processSelectedListItems(ArrayList<Node> listItems) {
        Node listNode;
        // All but the last item are detached but keep their children for appendListItemContent;
        // the last stays in place because its position decides where the lists are split.
        if (listItems.size() > 1) {
            for (int i = 0; i < listItems.size() - 1; i++) {
                listItems.get(i).removeFromParent();
            }
            listNode = listItems.get(listItems.size() - 1);
        } else {
            listNode = listItems.get(0);
        }
        // A chosen node that is not an li, such as a found ul or ol, is replaced in slot 0 by
        // currentListItem from the latest state update.
        if (listNode == null || !"li".equalsIgnoreCase(listNode.getNodeName())) {
            listNode = currentListItem;  // can be <p> inside list
            listItems.set(0, listNode);
        }
        return listNode;
    }

    /**
     * Counts a node as empty when no li appears in it or in any nested child. An li is never
     * empty, a node without children always is, and otherwise every child must be empty; for
     * example, a ul holding only an empty ol, or only whitespace text, is empty.
     */
    private boolean isEmptyList(Node listNode) {
        if ("li".equalsIgnoreCase(listNode.getNodeName())) {
            return false;
        }

        if (listNode.getChildCount() == 0) {
            return true;
        }

        boolean moreLists = true;
        for (int i = 0; i < listNode.getChildNodes().getLength(); i++) {
            Node child = listNode.getChild(i);
            if ("li".equalsIgnoreCase(child.getNodeName())) {
                return false;
            }
            moreLists = moreLists && isEmptyList(child);
            if (!moreLists) {
                return false;
            }
        }
        return moreLists;
    }

    /**
     * Each result is inserted directly after listNode, which is why the items are walked
     * backwards. For items A and B, B's paragraph goes in first and A's then lands before it,
     * giving A, B.
     */
    private Element appendListItemContent(ArrayList<Node> listItems, Node listNode, boolean isInsideWI) {
        Element p = null;
        // be careful with order of content
        for (int i = listItems.size() - 1; i >= 0; i--) {
            Element listItem = (Element) listItems.get(i);
            // Here the item's children are moved out directly, and a br goes after listNode for
            // every item but the first, giving content0, br, content1.
            if (isInsideWI) {
                if (JSUtil.isFF) {
                    // An item holding only a br placeholder is emptied first, so no stray break is
                    // moved out.
                    if ("<br>".equalsIgnoreCase(listItem.getInnerHTML())) {
                        listItem.setInnerHTML("");
                    }
                }
                p = (Element) RichTextDOMUtils.moveChildrenAfter(listItem, listNode);
                if (i > 0) {
                    // add br between
                    Element brElement = editor.getDocument().createBRElement();
                    listNode.getParentNode().insertAfter(brElement, listNode);
                }
            } else {
                // in case p subelement of li we need to move to the list
                p = editor.getDocument().createPElement();
                RichTextDOMUtils.moveChildrenFromTo(listItem, p);
                listNode.getParentNode().insertAfter(p, listNode);
                if (JSUtil.isFF) {
                    if (p.getInnerText().isEmpty() && "<span></span>".equalsIgnoreCase(p.getInnerHTML())) {
                        // FF need this
                        p.setInnerHTML("<br>");
                    }
                }
            }
        }
        return p;
    }

    private void fixInsertList(Element firstNode) {
        if (editor.undoRedoHandler != null) {
            // The snapshot continues the previous undo step when the selection is only a cursor.
            editor.undoRedoHandler.snapshot(shouldForceUndoSnapshotContinuation());
        }

        // The selection before any change, reused by the IE8 branch below to restore the cursor.
        RangyRange rangeForCursor = editor.getRangyRange();

        RangyRange range = adjustRangeForInsertList(firstNode);
        // Extraction removes the selected line from firstNode; the list is later inserted at the
        // range's collapsed position there.
        Node contents = range.extractContents();

        Document ownerDocument = firstNode.getOwnerDocument();
        Element list = ordered ? ownerDocument.createOLElement() : ownerDocument.createULElement();

        Element listItem = ownerDocument.createLIElement();
        listItem.appendChild(contents);

        // An empty item gets a placeholder: an empty span in MSIE, a br elsewhere.
        if (listItem.getInnerHTML().trim().isEmpty()) {
            if (JSUtil.isMSIE) {
                listItem.setInnerHTML("<span></span>");
            } else {
                listItem.setInnerHTML("<br>");
            }
        }

        list.appendChild(listItem);
        range.insertNode(list);

        removeBRsBeforeAndAfter(list);
        // Example: in a paragraph one<br>two<br>three with the cursor in two, the range holds only
        // two. After insertion and br removal, fixListPosition yields a paragraph one, a list with
        // item two, and a new paragraph three.
        fixListPosition(firstNode, list);

        // On IE8, with text in the item and a still valid range, the original selection is
        // restored; otherwise the cursor goes after the item.
        if (CydeviaGWTUtil.isIE8() && !listItem.getInnerText().trim().isEmpty() && editor.getSelectionHelper().isValidRange(range)) {
            editor.getRangySelection().setSingleRange(rangeForCursor);
        } else {
            editor.getSelectionHelper().moveCursorAfterNode(listItem);
        }
        // Browsers other than IE8 then move the cursor into the item.
        if (!CydeviaGWTUtil.isIE8()) {
            editor.getSelectionHelper().moveCursorToElement(listItem, true);
        }
    }

    /**
     * The content from just after the list to the end of wiNode moves into a new paragraph after
     * wiNode. The list is then put between wiNode and that paragraph, and wiNode is removed if
     * nothing is left in it.
     */
    private void fixListPosition(Element wiNode, Element list) {
        RangyRange afterRange = editor.createRangyRange();
        afterRange.selectNodeContents(wiNode);
        afterRange.setStartAfter(list);
        if (!afterRange.isCollapsed()) {
            ParagraphElement pe = wiNode.getOwnerDocument().createPElement();
            wiNode.getParentElement().insertAfter(pe, wiNode);
            pe.appendChild(afterRange.extractContents());
        }
        wiNode.getParentElement().insertAfter(list, wiNode);
        if (!wiNode.hasChildNodes()) {
            wiNode.removeFromParent();
        }
    }

    protected void removeBRsBeforeAndAfter(Element list) {
        // At most one br is removed on each side: the breaks that separated the extracted line
        // from its neighbours.
        if (RichTextDOMUtils.isBR(list.getPreviousSibling())) {
            list.getPreviousSibling().removeFromParent();
        }

        if (RichTextDOMUtils.isBR(list.getNextSibling())) {
            list.getNextSibling().removeFromParent();
        }
    }

    protected RangyRange adjustRangeForInsertList(Element wiNode) {
        // Reads range 0, so a selection must exist.
        final RangyRange currentRange = editor.getRangySelection().getRangeAt(0);
        final RangyRange range = editor.createRangyRange();
        // Starts from the whole content of wiNode and narrows it around the current selection.
        range.selectNodeContents(wiNode);
        CydeviaGWTUtil.visitDOMElements(wiNode, new CydeviaGWTUtil.DefaultDOMVisitor() {
            @Override
            public boolean visit(Node node) {
                // reduce range to minimum length aroud br, table and list and replace their parent
                if (RichTextDOMUtils.isBR(node) || RichTextDOMUtils.isTable(node) || RichTextDOMUtils.isListElement(node)) {
                    // Only nodes still inside the narrowing range count. One lying before the
                    // selection moves the start past it, and one after it moves the end before it,
                    // so the range shrinks to the line between the nearest br, table or list. A
                    // node compared as neither stays in range.
                    if (range.compareNode(node) == NodeCompareResult.NODE_INSIDE) {
                        NodeCompareResult compareResult = currentRange.compareNode(node);
                        if (compareResult == NodeCompareResult.NODE_BEFORE) {
                            range.setStartAfter(node);
                        } else if (compareResult == NodeCompareResult.NODE_AFTER) {
                            range.setEndBefore(node);
                        }
                    }
                }
                return true;
            }
        });

        return range;
    }

    @Override
    public boolean isSupportedByBrowser() {
        return true;
    }

    @Override
    public void startUpdateState() {
        // Clears the per-update state before the readStateFrom calls accumulate it.
        super.startUpdateState();
        currentListItem = null;
        stateActionDisabled = false;
    }

    @Override
    public void readStateFrom(Element domNode, String nodeName) {
        super.readStateFrom(domNode, nodeName);
        JSRichTextToolbar toolbar = editor.getToolbar();
        stateActionDisabled = stateActionDisabled || toolbar.isSelectionInsideHeading();
        // Later li nodes overwrite earlier ones.
        if ("li".equalsIgnoreCase(nodeName)) {
            currentListItem = domNode;
        }
    }

    @Override
    public void finishUpdateState() {
        super.finishUpdateState();
        button.setDisabled(stateActionDisabled);
    }

    @Override
    public boolean isNotDefaultFormatingNode(Element domNode, String nodeName, boolean isMSIE) {
        // No list markup is reported as non-default.
        return false;
    }

    @Override
    public WikiNode createWikiNodeFrom(Element domNode, String nodeName, Map<String, String> params) {
        // Returns a WikiList of this action's type only for nodes the subclass accepts, otherwise
        // null.
        WikiNode result = null;
        if (isFormatingNode(domNode, nodeName)) {
            result = new WikiList(ordered);
        }
        return result;
    }

    @Override
    protected boolean canBeExecuted() {
        return RichTextAction.isSimpleFormattingEnabled(editor);
    }

    @Override
    protected boolean shouldForceUndoSnapshotContinuation() {
        // Passed to the undo snapshot in fixInsertList: true when the selection is just a cursor.
        return editor.getSelectionHelper().isSelectionOnlyCursor();
    }

    /**
     * Appends the current list item and all items of the following list to the previous list,
     * then removes the following list.
     */
    protected static void mergeSurroundingListsAndListItem(Node currentListItem, Node previousList, Node followingList) {
        // The item is appended at the end of previousList, before the following list's items.
        previousList.insertAfter(currentListItem, previousList.getLastChild());
        // Each pass moves the current first child, so reading the first child again gives the next
        // one until followingList is empty.
        for (Node next = followingList.getFirstChild(); next != null; next = followingList.getFirstChild()) {
            previousList.insertAfter(next, previousList.getLastChild());
        }
        followingList.removeFromParent();
    }

    /**
     * Inspect parent node of list node. If it is a list item, the list replaces that list item.
     *
     * @param parentList list node
     */
    protected static void fixIndentedListToBrowserLike(Node parentList) {
        Node listParent = parentList.getParentNode();
        if (listParent == null) {
            return;
        }
        String listParentNode = listParent.getNodeName();
        if ("li".equalsIgnoreCase(listParentNode)) {
            Node currentItem = listParent;
            // The list is detached first and then takes the li's place; any other children of that
            // li leave the document with it.
            parentList.removeFromParent();
            currentItem.getParentNode().replaceChild(parentList, currentItem);
        }

    }
}
