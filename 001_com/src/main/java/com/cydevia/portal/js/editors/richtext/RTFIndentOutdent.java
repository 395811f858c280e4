/*
 * Implements the toolbar's indent and outdent buttons for the rich text editor: list items are
 * moved between nested ul/ol elements in the DOM, and paragraphs are shifted by changing their
 * left margin in 40 px steps. The toolbar first calls startUpdateState, then readStateFrom once
 * per node, then finishUpdateState. These calls record whether the selection is in a list and
 * which li it reached, and executeInternal later reads that state to choose the list path.
 * Paragraph and multi-node edits take an undo snapshot first, and paragraph edits then copy the
 * editor value back to the model.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.List;
import java.util.Map;

public class RTFIndentOutdent extends RichTextFormatter {
    /**
     * Amount added or removed per click, also used as the first margin given to an unindented
     * paragraph.
     */
    private static final int INDENT_STEP = 40;// 40 px
    /**
     * True for the indent button, false for outdent; read by the paragraph path, while the list
     * path compares command instead.
     */
    private boolean indent;
    private boolean enabledInBrowser;
    private boolean insideList;
    /**
     * First li met by readStateFrom since the last startUpdateState; getCurrentListItem falls back
     * to it when no li is found above the selection.
     */
    private Element currentListItem;

    protected RTFIndentOutdent(JSRichTextEditor editor, JSRichTextToolbar rtToolbar, IControlContainer toolbar, boolean indent) {
        super(editor, indent ? "indent" : "outdent", rtToolbar, toolbar, indent ? "/cydevia/ria/images/RTF/UI_indent.gif"
                : "/cydevia/ria/images/RTF/UI_outdent.gif", indent ? "indent" : "outdent");
        this.indent = indent;
    }

    @Override
    protected JSRichTextEditor.ShortcutKey getShortcutKey() {
        // Tab key, with Shift for outdent
        return new JSRichTextEditor.ShortcutKey(9, false, "outdent".equals(command));
    }

    @Override
    public boolean isSupportedByBrowser() {
        // Returns false whenever the editor is in wiki mode, so both buttons are unavailable
        // there.
        return !editor.isWiki();
    }

    @Override
    public void startUpdateState() {
        currentListItem = null;
        insideList = false;
        // Computed once at the start of each state pass so finishUpdateState can combine it with
        // the list and heading checks.
        enabledInBrowser = isCommandEnabled();
    }

    @Override
    public void readStateFrom(Element domNode, String nodeName) {
        // Only the first list-related node of a pass is recorded; once insideList is set, later
        // nodes are ignored. If that node is a ul or ol rather than an li, currentListItem stays
        // null.
        if (!insideList) {
            boolean isListItem = "li".equalsIgnoreCase(nodeName);
            insideList = "ul".equalsIgnoreCase(nodeName) || "ol".equalsIgnoreCase(nodeName)
                    || isListItem;
            if (isListItem) {
                currentListItem = domNode;
            }
        }
    }

    @Override
    public void finishUpdateState() {
        // Outside a list the button state is left as it was. Inside one, it is enabled unless in a
        // heading, and then only if the browser reports the command enabled or the selection is
        // more than a cursor.
        if (insideList) {
            button.setEnabled(!editor.getToolbar().isSelectionInsideHeading()
                    && (enabledInBrowser || !editor.getSelectionHelper().isSelectionOnlyCursor()));
        }
    }

    @Override
    public void update() {
        button.setEnabled(isCommandEnabled());
    }

    private boolean isCommandEnabled() {
        // In Firefox, outdent is judged by the DOM rather than the browser. Each selected
        // top-level paragraph must carry a non-empty inline margin-left, or the result is false.
        // Nodes that are not paragraphs are ignored, so a selection with no paragraphs yields
        // true.
        if (JSUtil.isFF && "outdent".equals(command)) {
            List<Node> nodes = editor.getSelectionHelper().getSelectedTopLevelNodes();
            for (Node node : nodes) {
                if (RichTextDOMUtils.isP(node)) {
                    Style style = Element.as(node).getStyle();
                    if (style != null && !"".equals(style.getMarginLeft())) {
                        continue;
                    }
                    return false;
                }
            }
            return true;
        } else {
            // Any exception from the browser's command query is treated as disabled.
            try {
                return queryCommandEnabled(editor.getDocument(), command);
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    protected boolean canBeExecuted() {
        return true;
    }

    @Override
    protected void executeInternal() {
        // The path depends on the selection. Nothing selected does nothing; several top-level
        // nodes go to the multi-node handler. A single node inside a list is handled by moving li
        // elements, and a single paragraph by adjusting its margin.
        List<Node> selectedTopLevelNodes = editor.getSelectionHelper().getSelectedTopLevelNodes();
        if (selectedTopLevelNodes.size() == 0) {
            return;
        }
        if (selectedTopLevelNodes.size() > 1) {
            executeOnMultipleTopLevelNodes(selectedTopLevelNodes);
            return;
        }
        if (insideList) {
            if (editor.undoRedoHandler != null) {
                editor.undoRedoHandler.snapshot();
            }
            RangyRange range = editor.getRangyRange();
            // Collects every li touched by the selection. The first one can be included only
            // because the selection starts at its very end, which checkIsFirstItemInsideSelection
            // filters out.
            JsArray<Node> liNodes = range.getNodes(new RangyRange.Filter() {
                @Override
                public boolean filter(Node n) {
                    return RichTextDOMUtils.isListItem(n);
                }
            });
            if (liNodes != null && liNodes.length() > 1) {
                for (int i = 0; i < liNodes.length(); i++) {
                    // Do not handle the first item when it lies outside the selected range
                    if (i != 0 || checkIsFirstItemInsideSelection(liNodes.get(i), range)) {
                        handleListIndentOutdent(liNodes.get(i));
                    }
                }
            } else {
                handleListIndentOutdent(getCurrentListItem());
            }
            // Each li move also moves the cursor, so the saved range is put back afterwards when
            // it is still valid.
            editor.getSelectionHelper().restoreRangeIfValid(range);
        } else if (selectedTopLevelNodes.size() > 0 && RichTextDOMUtils.isP(selectedTopLevelNodes.iterator().next())) {
            if (editor.undoRedoHandler != null) {
                editor.undoRedoHandler.snapshot();
            }
            handleIndentOutdentParagraph(selectedTopLevelNodes.iterator().next());
            // update() recomputes enabled state right away, because the new margin can change
            // whether outdent is allowed.
            update();
        } else if (insideList) {
            super.executeInternal();
        } else {
            // no standard is supported
            if (editor.undoRedoHandler != null) {
                editor.undoRedoHandler.snapshot();
            }
            update();
        }
    }

    private boolean checkIsFirstItemInsideSelection(Node node, RangyRange range) {
        // The range is cloned and its end stretched to the end of the li, so that only the
        // selected part of that item is measured. A collapsed result means the selection started
        // at the item's end. Otherwise the cloned fragment must hold non-blank text; a selection
        // starting after trailing whitespace still counts as outside.
        RangyRange clonedRange = range.cloneRange();
        clonedRange.setEnd(node, node.getChildCount());
        if (clonedRange.isCollapsed()) {
            return false;
        }
        Element divElement = node.getOwnerDocument().createDivElement();
        divElement.appendChild(clonedRange.cloneContents());
        return !divElement.getInnerText().trim().isEmpty();
    }

    /**
     * Paragraphs indenting and outdenting - store indent locally using
     * 'style' attribute
     */
    private void handleIndentOutdentParagraph(Node node) {
        Element paragraph = Element.as(node);
        String marginLeft = paragraph.getStyle().getMarginLeft();
        if (marginLeft != null && marginLeft.length() > 0) {
            // The new margin is computed from the current one. For example, 60px with outdent
            // gives 20px, and 40px with outdent gives 0, which removes the property. With no
            // inline margin, indent sets 40px and outdent leaves the element unchanged, though the
            // model is still updated.
            int marginValue = getMarginValue(marginLeft);
            if (indent) {
                marginValue += INDENT_STEP;
            } else {
                marginValue -= INDENT_STEP;
            }
            if (marginValue <= 0) {
                paragraph.getStyle().clearMarginLeft();
            } else {
                paragraph.getStyle().setMarginLeft(marginValue, Style.Unit.PX);
            }
        } else {
            if (indent) {
                paragraph.getStyle().setMarginLeft(INDENT_STEP, Style.Unit.PX);
            }
        }
        updateModel();
    }

    /**
     * Converts an inline margin to whole pixels. Points are divided by 0.75, so "30pt" gives 40,
     * and "40px" parses to 40. Any other unit or unparsable text yields 0, which the caller treats
     * as a margin to step from.
     */
    private int getMarginValue(String marginLeft) {
        int marginValue = 0;
        if (marginLeft.contains("pt")) {
            marginLeft = marginLeft.replaceAll("pt", "");
            try {
                marginValue = (int) (Double.parseDouble(marginLeft) / 0.75);
            } catch (NumberFormatException e) {
                // nothing to do here
            }
        } else {
            marginLeft = marginLeft.replaceAll("px", "");
            try {
                marginValue = Integer.parseInt(marginLeft);
            } catch (NumberFormatException e) {
                // nothing to do here
            }
        }
        return marginValue;
    }

    private void handleListIndentOutdent(Node currentListItem) {
        Node parentList = currentListItem.getParentNode();
        // The new list made for outdent matches the parent list's type and will receive the items
        // that follow the moved one.
        boolean isOrderedList = "ol".equalsIgnoreCase(parentList.getNodeName());
        Document document = currentListItem.getOwnerDocument();

        if ("indent".equalsIgnoreCase(command)) {
            indentListItem(currentListItem, parentList, isOrderedList, document);
        } else {
            outdentListItem(currentListItem, parentList, isOrderedList ? document.createOLElement() : document.createULElement());
        }
        // Moves the cursor to the moved li afterwards; in Firefox the cursor is placed inside it,
        // elsewhere just before it.
        positionCursorToMovedListItem(currentListItem);
    }

    private void positionCursorToMovedListItem(Node movedListItem) {
        if (JSUtil.isFF) {
            // Focus on moved item so that the following key 'UP' moves
            // cursor to correct position
            editor.getSelectionHelper().moveCursorToElement((Element) movedListItem, true);
        } else {
            editor.getSelectionHelper().moveCursorBeforeNode(movedListItem);
        }
    }

    private void indentListItem(Node currentListItem, Node parentList, boolean isOrderedList, Document document) {
        Node nextSibling = currentListItem.getNextSibling();
        Node previousSibling = currentListItem.getPreviousSibling();
        // Indenting nests the item in an adjacent sub-list where one exists. With lists on both
        // sides, the two lists and the item are merged. With only a following list, the item
        // becomes that list's first child, and with only a preceding list, its last child.
        // Otherwise a new list is wrapped around the item.
        if (nextSibling != null
                && ("ol".equalsIgnoreCase(nextSibling.getNodeName()) || "ul"
                        .equalsIgnoreCase(nextSibling.getNodeName()))) {
            if (previousSibling != null
                    && ("ol".equalsIgnoreCase(previousSibling.getNodeName()) || "ul"
                            .equalsIgnoreCase(previousSibling.getNodeName()))) {
                RTFListBase.mergeSurroundingListsAndListItem(currentListItem, previousSibling, nextSibling);
            } else {
                // nextSibling is list - insert currentListItem as first child
                // in that list
                nextSibling.insertBefore(currentListItem, nextSibling.getFirstChild());
            }
        } else if (previousSibling != null
                && ("ol".equalsIgnoreCase(previousSibling.getNodeName()) || "ul"
                        .equalsIgnoreCase(previousSibling.getNodeName()))) {
            // previousSibling is list - insert currentListItem as last child
            // in that list
            previousSibling.insertAfter(currentListItem, previousSibling.getLastChild());
        } else {
            createIndentedListElement(currentListItem, parentList, isOrderedList, document);
        }
    }

    private void outdentListItem(Node listItem, Node parentList, Element listElementAfter) {
        // The list is normalised first, so that nested lists sit directly inside their parent list
        // before sibling positions are examined.
        RTFListBase.fixIndentedListToBrowserLike(parentList);
        String listsParent = parentList.getParentNode().getNodeName();
        // Outdenting only happens when this list sits directly inside another ul or ol; a
        // top-level list item is left where it is.
        if ("ul".equalsIgnoreCase(listsParent) || "ol".equalsIgnoreCase(listsParent)) {
            // following parent is list that can contain li ---> add in front of
            // parent list
            if (listItem.getNextSibling() == null) {
                // last item in list (parentList)
                listItem.removeFromParent();
                if (!parentList.hasChildNodes()) {
                    // item was the only one in list ----> remove the list and
                    // leave only the item
                    parentList.getParentElement().replaceChild(listItem, parentList);
                } else {
                    parentList.getParentElement().insertAfter(listItem, parentList);
                }
            } else {
                if (listItem.getPreviousSibling() != null) {
                    // item in the middle -----> create new list and put all
                    // following items together under new list inside following
                    // list element
                    Node next = listItem.getNextSibling();
                    listElementAfter.insertFirst(next);
                    Node secondNext = listItem.getNextSibling();
                    while (secondNext != null) {
                        listElementAfter.insertAfter(secondNext, next);
                        next = secondNext;
                        secondNext = listItem.getNextSibling();
                    }
                    // add item after indented parent list
                    parentList.getParentElement().insertAfter(listItem, parentList);
                    // add list element containing items following our item as
                    // last child
                    parentList.getParentElement().insertAfter(listElementAfter, listItem);
                } else {
                    // first item ----> remove item from list and add item in
                    // front of parent
                    listItem.removeFromParent();
                    parentList.getParentElement().insertBefore(listItem, parentList);
                }
            }
        }
    }

    private void createIndentedListElement(Node currentListItem, Node parentList, boolean isOrderedList, Document document) {
        // The new list takes the type of the first nested list already in the parent, so that
        // sibling sub-lists match; otherwise it copies the parent list's type.
        Element listElement = null;
        listElement = getCorrectListStyle(parentList, document, isOrderedList);
        // The new list takes the li's place first, and the li is then moved inside it, so its
        // position in the parent is kept.
        parentList.replaceChild(listElement, currentListItem);
        listElement.appendChild(currentListItem);
    }

    private Node getCurrentListItem() {
        // Walks up from the selection to the nearest li. When there is none, it returns the item
        // recorded during the last state pass, which may be null.
        Node currentListItem = editor.getSelectionHelper().getSelectionParentNode();
        while (currentListItem != null && !"li".equalsIgnoreCase(currentListItem.getNodeName())) {
            currentListItem = currentListItem.getParentNode();
        }
        if (currentListItem == null) {
            currentListItem = this.currentListItem;
        }
        return currentListItem;
    }

    private Element getCorrectListStyle(Node parentList, Document document, boolean isOrderedList) {
        // It produces list that will be consize with other indented list items
        // under currentListItem
        for (int i = 0; i < parentList.getChildCount(); i++) {
            Node child = parentList.getChild(i);
            if ("ul".equalsIgnoreCase(child.getNodeName())) {
                return document.createULElement();
            } else if ("ol".equalsIgnoreCase(child.getNodeName())) {
                return document.createOLElement();
            }
        }
        // It produces list that will be either ol or ul depending on the
        // surroundings of currentListItem
        return isOrderedList ? document.createOLElement() : document.createULElement();
    }

    protected void executeOnMultipleTopLevelNodes(List<Node> selectedTopLevelNodes) {
        if (editor.undoRedoHandler != null) {
            editor.undoRedoHandler.snapshot();
        }
        // Only in Internet Explorer are selected paragraphs shifted by margin, each one taking its
        // own model update. If none were handled, the browser's own command runs on the whole
        // selection instead.
        boolean noWIsContained = true;
        for (Node node : selectedTopLevelNodes) {
            if (RichTextDOMUtils.isP(node) && JSUtil.isMSIE) {
                noWIsContained = false;
                handleIndentOutdentParagraph(node);
            }
        }
        // if no support for selected list items, call default action
        if (noWIsContained) {
            super.executeInternal();
        }
    }

    private boolean insideTopLevelItem() {
        Node node = editor.getSelectionHelper().getSelectionParentNode();
        CydeviaGWTUtil.log(node, "insideTopLevelItem");
        boolean listNodeFound = false;
        // Returns false once a second list element is found between the selection and the body,
        // meaning the selection is inside a nested list.
        while (node != null && !RichTextDOMUtils.isBody(node)) {
            if (RichTextDOMUtils.isListElement(node)) {
                if (!listNodeFound) {
                    listNodeFound = true;
                } else {
                    return false;
                }
            }
            node = node.getParentNode();
        }
        return true;
    }

    private void updateModel() {
        try {
            // The model copy and toolbar refresh run together, so a failure in either is logged
            // and not thrown back to the button handler.
            editor.copyValueToModel();
            // update pressed buttons (and states)
            editor.getToolbar().handleSelectionChange();
        } catch (Exception e) {
            Logger.error("Error after executing command: " + command, e);
        }
    }

    @Override
    public WikiNode createWikiNodeFrom(Element domNode, String nodeName, Map<String, String> params) {
        // Indentation is not carried into wiki markup, so this formatter produces no wiki node and
        // claims no DOM node as formatting.
        return null;
    }

    @Override
    public boolean isFormatingNode(Element domNode, String nodeName) {
        return false;
    }

    @Override
    public boolean isNotDefaultFormatingNode(Element domNode, String nodeName, boolean isMSIE) {
        return false;
    }
}
