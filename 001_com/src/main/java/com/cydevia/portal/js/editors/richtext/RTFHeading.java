/*
 * Drives a toolbar combo box that switches the block at the cursor between a normal paragraph
 * (level 0) and heading levels, and turns heading nodes into wiki headings. During the update
 * cycle, startUpdateState clears the state, readStateFrom keeps the first heading level found
 * together with its DOM node in lastFoundDomNode, and finishUpdateState shows that level in the
 * combo. When the user picks a level, execute either rebuilds lastFoundDomNode as the new element
 * type or wraps the current selection, with separate IE and non-IE DOM paths, then copies the DOM
 * to the model and places the cursor. The selectByMe flag keeps selections made by the code itself
 * from running execute.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.BRElement;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.ParagraphElement;
import com.google.gwt.dom.client.Style;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.gwt.TextRange;
import com.cydevia.alm.ui.shared.CollectionUtils;
import com.cydevia.portal.shared.wiki.WikiHeading;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.ComponentComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTFHeading extends RichTextFormatter {
    
    /**
     * Each item's data is its level and its value is that level as a decimal string, so
     * selectInternal can find an item with selectByValue(String.valueOf(level)).
     */
    private JComboBox<Integer> combo;
    
    /**
     * Level read during the last update cycle, where 0 means normal paragraph; execute compares
     * the requested level against it and skips changes that would do nothing.
     */
    private int level;
    
    /**
     * True only while selectInternal changes the combo, so that the selectionChanged event fired
     * by that change returns early in execute.
     */
    private boolean selectByMe;
    
    public RTFHeading(JSRichTextEditor editor, JSRichTextToolbar toolbar, IControlContainer controlContainer) {
        super(editor, "heading", toolbar);
        
        // Levels 0 to 6 are built in, each with value equal to its level; selectInternal appends a
        // deeper level only when the document shows one.
        List<ComboBoxItem<Integer>> items = new ArrayList<ComboBoxItem<Integer>>();
        items.add(new ComboBoxItem<Integer>(Localization.getString("richtext.toolbar.paragraph.normal"), "0", null, null, 0, null));
        items.add(new ComboBoxItem<Integer>(Localization.getString("richtext.toolbar.paragraph.heading1"), "1", null, null, 1, null));
        items.add(new ComboBoxItem<Integer>(Localization.getString("richtext.toolbar.paragraph.heading2"), "2", null, null, 2, null));
        items.add(new ComboBoxItem<Integer>(Localization.getString("richtext.toolbar.paragraph.heading3"), "3", null, null, 3, null));
        items.add(new ComboBoxItem<Integer>(Localization.getString("richtext.toolbar.paragraph.heading4"), "4", null, null, 4, null));
        items.add(new ComboBoxItem<Integer>(Localization.getString("richtext.toolbar.paragraph.heading5"), "5", null, null, 5, null));
        items.add(new ComboBoxItem<Integer>(Localization.getString("richtext.toolbar.paragraph.heading6"), "6", null, null, 6, null));
        combo = new ComponentComboBox<Integer>("heading", items, 100, false, false);
        controlContainer.addControl(combo);
        combo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                ComboBoxItem<Integer> selectedItem = combo.getSelectedItem();
                // A null selection is treated as a request for a normal paragraph.
                int level = (selectedItem != null) ? selectedItem.getData() : 0;
                execute(level);
            }
            
            @Override
            public void openChanged() {
                // On opening, the editor is focused and its selection restored, so the execute
                // that follows acts on what the user had selected before clicking the combo.
                if (combo.isOpened()) {
                    editor.focus();
                    editor.restoreIESelection();
                }
            }
        });
    }
    
    /**
     * Builds an item for level i + 1: the label is formatted with i, while the value and data are
     * i + 1. For example, selectInternal(7) calls this with 6 and gets value "7" and data 7.
     */
    private ComboBoxItem<Integer> createHeadingComboItem(int i) {
        return new ComboBoxItem<Integer>(Localization.getString("richtext.toolbar.paragraph.heading", String.valueOf(i)), String.valueOf(i + 1), null, null, i + 1, null);
    }
    
    /**
     * Tests the level read in the last update cycle (the field), not the requested level. It also
     * refuses a selection that spans several top-level nodes when any of them is a heading; a
     * single heading, or several non-heading blocks, pass.
     */
    private boolean canBeExecutedInternal() {
        // can not be set inside list or table
        if (insideForbiddenElement() && (level > 0)) {
            return false;
        }
        // a heading can not be combined with other selected top level nodes
        List<Node> selectedTopLevelNodes = editor.getSelectionHelper().getSelectedTopLevelNodes();
        Set<EditorNodeKind> selectedTopLevelNodeKinds = EditorNodeKind.getKinds(selectedTopLevelNodes);
        if (CollectionUtils.containsOneOf(selectedTopLevelNodeKinds, EditorNodeKind.HEADING) && selectedTopLevelNodes.size() > 1) {
            return false;
        }
        return true;
    }
    
    /**
     * Applies newLevel, where 0 means paragraph and any higher value a heading. The selection is
     * restored and the toolbar state refreshed before canBeExecutedInternal and the DOM change
     * run. A denied change resets the combo to normal and shows an alert.
     */
    protected void execute(int newLevel) {
        if (selectByMe || combo.isDisabled() || (newLevel == this.level)) {
            return;
        }
        editor.restoreIESelection();
        rtToolbar.handleSelectionChange();
        editor.activate();
        if (canBeExecutedInternal()) {
            // The snapshot is taken before any DOM change, so an undo returns to the state before
            // the conversion.
            if (editor.undoRedoHandler != null) {
                editor.undoRedoHandler.snapshot();
            }
            Node nodeForCursor = null;
            if (CydeviaGWTUtil.isIE()) {
                nodeForCursor = executeIE(newLevel);
            } else {
                nodeForCursor = executeFF(newLevel);
            }
            // Only headings are lifted to the body; when no heading node was found, a new
            // paragraph is created and nodeForCursor stays null, so nothing is moved.
            if ((newLevel > 0) && (nodeForCursor != null)) {
                // If the heading was created inside another element,
                // move it to the top level of the body
                if (nodeForCursor.getParentElement() != editor.getDocument().getBody()) {
                    RichTextDOMUtils.makeElementTopLevel(Element.as(nodeForCursor), editor.getDocument().getBody());
                }
            }
            // Errors raised after the DOM change are logged and not rethrown, so the conversion
            // stays in place even if moving the cursor or updating the toolbar fails.
            try {
                // Use the DOM active in current editing mode as a model for loaded and saved data.
                editor.copyValueToModel();
                if (nodeForCursor != null) {
                    // Chrome: insert a line break into an empty heading node
                    if (JSUtil.isChrome && (!nodeForCursor.hasChildNodes())) {
                        final BRElement brInHeading = nodeForCursor.getOwnerDocument().createBRElement();
                        nodeForCursor.insertFirst(brInHeading);
                    }
                    editor.getCursorMover().moveToWIOrHeading(Element.as(nodeForCursor), false);
                    // On IE the caret is moved one character forward when the detector reports it
                    // is not at the end of the new heading.
                    if (CydeviaGWTUtil.isIE() && !editor.getCursorPositionDetector().isCursorAtEndOfHeading()) {
                        TextRange textRange = this.editor.createTextRange();
                        textRange.move(TextRange.MoveUnit.character, 1);
                        textRange.select();
                    }
                }
                editor.updateToolbar();
            } catch (Exception e) {
                Logger.error("Error after executing command: " + command, e);
            }
        } else {
            // Reverts the combo display to normal paragraph; selectInternal sets selectByMe, so
            // this does not call execute again.
            selectInternal(0);
            JSRichTextToolbar.alertActionDenied();
        }
    }
    
    /**
     * Non-IE path. When a heading was found, a replacement element gets its children and takes its
     * place, and headings keep its id. Otherwise the selection is wrapped in a new paragraph or
     * heading. Returns the element for the cursor, or null for a newly wrapped paragraph.
     */
    private Node executeFF(int newLevel) {
        Node nodeForCursor = null;
        if (lastFoundDomNode != null) {
            Element newNode = null;
            if (newLevel <= 0) {
                newNode = editor.getDocument().createPElement();
                newNode.setClassName("paragraph");
                // Margins are set as a style attribute string here, while the IE path sets the
                // same 8px/0px margins through Style.
                newNode.setAttribute("style", "margin: 8px 0px 8px 0px;");
            } else {
                newNode = createHeadingElement(newLevel);
                // Only headings inherit the old node's id; a paragraph made from a heading gets
                // none.
                newNode.setId(lastFoundDomNode.getId());
            }
            // in selection from existing heading, replace it
            RichTextDOMUtils.moveChildrenFromTo(lastFoundDomNode, newNode);
            if (newLevel <= 1) { // when converting into paragraph or first level heading remove title and icon
                removeOutlineContainers(newNode);  
            }
            // Inserting the new node after the old one before removing it keeps the block at the
            // same position in its parent.
            lastFoundDomNode.getParentElement().insertAfter(newNode, lastFoundDomNode);
            lastFoundDomNode.removeFromParent();
            nodeForCursor = newNode;
        } else {
            if (newLevel <= 0) {
                createNewParagaphFF();
            } else {
                nodeForCursor = createNewHeadingFF(newLevel);
            }
        }
        return nodeForCursor;
    }
    
    /**
     * IE path with the same replacement logic as executeFF; it differs only in setting paragraph
     * margins through Style and in using the IE creation helpers.
     */
    private Node executeIE(int newLevel) {
        Node nodeForCursor = null;
        if (lastFoundDomNode != null) {
            Element newNode = null;
            if (newLevel <= 0) {
                newNode = editor.getDocument().createPElement();
                newNode.setClassName("paragraph");
                Style newNodeStyle = newNode.getStyle();
                newNodeStyle.setMarginTop(8.0, Style.Unit.PX);
                newNodeStyle.setMarginBottom(8.0, Style.Unit.PX);
                newNodeStyle.setMarginRight(0.0, Style.Unit.PX);
                newNodeStyle.setMarginLeft(0.0, Style.Unit.PX);
            } else {
                newNode = createHeadingElement(newLevel);
                newNode.setId(lastFoundDomNode.getId());
            }
            // in selection from existing heading, replace it
            RichTextDOMUtils.moveChildrenFromTo(lastFoundDomNode, newNode);
            if (newLevel <= 1) { // when converting into paragraph or first level heading remove title and icon
                removeOutlineContainers(newNode);  
            }
            lastFoundDomNode.getParentElement().insertAfter(newNode, lastFoundDomNode);
            lastFoundDomNode.removeFromParent();
            nodeForCursor = newNode;
        } else {
            if (newLevel <= 0) {
                createNewParagaphIE();
            } else {
                nodeForCursor = createNewHeadingIE(newLevel);
            }
        }
        return nodeForCursor;
    }
    
    /**
     * With a collapsed cursor, the first selected top-level block is replaced by a heading that
     * holds only that block's plain text. A bare text node is first wrapped in a new paragraph so
     * there is an element to replace. If there is no top-level node, an empty heading is inserted
     * at the range. A non-empty selection goes to surroundContentsHeading.
     */
    private Node createNewHeadingFF(int newLevel) {
        Element headingElement = createHeadingElement(newLevel);
        if (editor.getSelectionHelper().isSelectionOnlyCursor()) {
            List<Node> selectedTopLevelNodes = editor.getSelectionHelper().getSelectedTopLevelNodes();
            Element parentElement = null;
            if (!selectedTopLevelNodes.isEmpty()) {
                if (selectedTopLevelNodes.get(0).getNodeType() == Node.TEXT_NODE) {
                    Node selectedNode = selectedTopLevelNodes.get(0);
                    Node parentNode = selectedNode.getParentNode();
                    ParagraphElement paragraph = parentNode.getOwnerDocument().createPElement();
                    parentNode.insertBefore(paragraph, selectedNode);
                    paragraph.appendChild(selectedNode);
                    parentElement = paragraph;
                } else {
                    parentElement = Element.as(selectedTopLevelNodes.get(0));
                }
                // setInnerText keeps only the text, so inline markup is dropped: a block holding
                // "<b>Hi</b> there" becomes a heading with the plain text "Hi there".
                headingElement.setInnerText(parentElement.getInnerText());
            }
            if (parentElement != null) {
                parentElement.getParentElement().insertAfter(headingElement, parentElement);
                parentElement.removeFromParent();
            } else {
                editor.getRangyRange().insertNode(headingElement);
            }
        } else {
            surroundContentsHeading(headingElement);
        }
        return headingElement;
    }
    
    /**
     * IE variant of createNewHeadingFF. It differs in giving an empty block's heading a single
     * space as text and in inserting through the IE selection when there is no top-level node.
     */
    private Node createNewHeadingIE(int newLevel) {
        Element headingElement = createHeadingElement(newLevel);
        if (editor.getSelectionHelper().isSelectionOnlyCursor()) {
            List<Node> selectedTopLevelNodes = editor.getSelectionHelper().getSelectedTopLevelNodes();
            Element parentElement = null;
            if (!selectedTopLevelNodes.isEmpty()) {
                if (selectedTopLevelNodes.get(0).getNodeType() == Node.TEXT_NODE) {
                    Node selectedNode = selectedTopLevelNodes.get(0);
                    Node parentNode = selectedNode.getParentNode();
                    ParagraphElement paragraph = parentNode.getOwnerDocument().createPElement();
                    parentNode.insertBefore(paragraph, selectedNode);
                    paragraph.appendChild(selectedNode);
                    parentElement = paragraph;
                } else {
                    parentElement = Element.as(selectedTopLevelNodes.get(0));
                }
                // an empty heading gets a single space
                String innerText = parentElement.getInnerText();
                if ((innerText == null) || innerText.isEmpty()) {
                    innerText = " ";
                }
                headingElement.setInnerText(innerText);
            }
            if (parentElement != null) {
                parentElement.getParentElement().insertAfter(headingElement, parentElement);
                parentElement.removeFromParent();                
            } else {
                editor.getSelectionIE().insertNode(headingElement, editor.getDocument());
            }
        } else { 
            surroundContentsHeading(headingElement);
        }
        return headingElement;
    }
    
    /**
     * Levels 1 to 6 map to h1 to h6; anything above 6 becomes a div with class "heading-N". For
     * example, level 8 gives a div with class heading-8. Callers pass only levels above 0.
     */
    private Element createHeadingElement(int newLevel) {
        Element headingElement = null;
        if (newLevel > 6) {
            headingElement = editor.getDocument().createDivElement();
            headingElement.setClassName("heading-" + newLevel);
        } else {
            headingElement = editor.getDocument().createHElement(newLevel);
        }
        return headingElement;
    }
    
    /**
     * Replaces the selection with an empty marker span, finds it by its fixed id, inserts the
     * heading after it and then removes the marker. The heading receives only the selection's
     * plain text, captured before the replacement, so formatting inside the selection is lost.
     */
    private void surroundContentsHeading(Element headingElement) {
        String selectionInnerText = getSelectionInnerText();
        final String id = "heading_marker";
        final String marker = "<span id=\"" + id + "\"></span>";
        replaceSelectionWithHTML(marker);
        Element markerElement = editor.getDocument().getElementById(id);
        headingElement.appendChild(editor.getDocument().createTextNode(selectionInnerText));
        markerElement.getParentElement().insertAfter(headingElement, markerElement);
        markerElement.removeFromParent();
    }
    
    /**
     * Wraps the selection in a paragraph with the standard margins, then strips the heading icon
     * and the start markers that may have been wrapped with it.
     */
    private void createNewParagaphFF() {
        ParagraphElement paragraph = editor.getDocument().createPElement();
        paragraph.setClassName("paragraph");
        paragraph.setAttribute("style", "margin: 8px 0px 8px 0px;");
        editor.getRangyRange().surroundContents(paragraph);
        removeOutlineContainers(paragraph);
    }
    
    private void createNewParagaphIE() {
        ParagraphElement paragraph = editor.getDocument().createPElement();
        Style parStyle = paragraph.getStyle();
        parStyle.setMarginTop(8, Style.Unit.PX);
        parStyle.setMarginBottom(8, Style.Unit.PX);
        parStyle.setMarginRight(0, Style.Unit.PX);
        parStyle.setMarginLeft(0, Style.Unit.PX);
        paragraph.setClassName("paragraph");
        editor.getSelectionIE().surroundContents(paragraph, editor.getDocument());
        removeOutlineContainers(paragraph);
    }
    
    /**
     * Removes the heading type icon and the start marker spans, matching by their ids. Matches are
     * collected first and removed afterwards because the list from getElementsByTagName is live,
     * and removing inside the loop would shift indexes and skip elements.
     */
    private void removeOutlineContainers(Element node) {
        removeIcon(node);  
        NodeList<Element> elementsByTagName = node.getElementsByTagName("span");
        List<Element> nodesToRemove = new ArrayList<Element>();
        for (int i = 0; i < elementsByTagName.getLength(); i++) {
            Element span = elementsByTagName.getItem(i);
            if ("cydevia_editor_fields_container_start".equals(span.getId())) {
                nodesToRemove.add(span);
            } 
        }
        for (Element element : nodesToRemove) {
            element.removeFromParent();
        }
    }
    
    /**
     * Uses the same collect-then-remove pattern as removeOutlineContainers, here for img elements
     * with the heading icon id.
     */
    private void removeIcon(Element node) {
        NodeList<Element> elementsByTagName = node.getElementsByTagName("img");
        List<Element> nodesToRemove = new ArrayList<Element>();
        for (int i = 0; i < elementsByTagName.getLength(); i++) {
            Element span = elementsByTagName.getItem(i);
            if ("cydevia_type_icon_heading".equals(span.getId())) {
                nodesToRemove.add(span);
            } 
        }
        for (Element element : nodesToRemove) {
            element.removeFromParent();
        }
    }
    
    @Override
    public void update() {
    }
    
    @Override
    public boolean isSupportedByBrowser() {
        return false;
    }
    
    @Override
    public boolean isFormatingNode(Element domNode, String nodeName) {
        // Any element with a heading level above 0 counts, whatever nodeName says.
        if (RichTextDOMUtils.getHeadingLevel(domNode) > 0) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean isNotDefaultFormatingNode(Element domNode, String nodeName, boolean isMSIE) {
        // paragraph is default
        return false;
    }
    
    @Override
    public WikiNode createWikiNodeFrom(Element domNode, String nodeName, Map<String, String> params) {
        WikiNode result = null;
        int level = parseLevelValue(nodeName);
        if (level > 0) {
            result = new WikiHeading(params, nodeName);
        }
        return result;
    }
    
    /**
     * Accepts only two-character names starting with "h". For example, "h4" gives 4, "hr" throws
     * and gives 0, and "h10" fails the length check and gives 0.
     */
    private int parseLevelValue(String value) {
        if ((value != null) && ((value.length() == 2) && value.startsWith("h"))) {
            try {
                return Integer.parseInt(value.substring(1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
    
    @Override
    public void startUpdateState() {
        // Clears both fields before readStateFrom is called for the nodes of the new selection.
        level = 0;
        lastFoundDomNode = null;
    }
    
    @Override
    public void readStateFrom(Element domNode, String nodeName) {
        // The first heading seen wins: once level is nonzero, later nodes are ignored, and
        // lastFoundDomNode is set only for a heading node.
        if (level == 0) {
            level = RichTextDOMUtils.getHeadingLevel(domNode);
            if (level > 0) {
                lastFoundDomNode = domNode;
            }
        }
    }
    
    private boolean insideForbiddenElement() {
        return rtToolbar.isSelectionInsideList() || rtToolbar.isSelectionInsideTable();
    }
    
    @Override
    public void finishUpdateState() {
        // inside a list or table the combo shows the normal paragraph and is disabled
        if (insideForbiddenElement()) {
            level = 0;
        }
        // The combo is disabled after the selection is made, so selectInternal still works while
        // the combo is disabled.
        selectInternal(level);
        
        combo.setDisabled(insideForbiddenElement());
    }
    
    /**
     * Shows the item for level without running execute. If no item has that value, one item from
     * createHeadingComboItem(level - 1) is appended and selected; for level 9 that adds only "9",
     * not 7 and 8. The finally block clears selectByMe even if the combo throws.
     */
    private void selectInternal(int level) {
        try {
            selectByMe = true;
            boolean select = combo.selectByValue(String.valueOf(level));
            if (!select) {
                List<ComboBoxItem<Integer>> items = new ArrayList<ComboBoxItem<Integer>>((List) combo.getItems());
                items.add(createHeadingComboItem(level - 1));
                combo.setItems(items);
                combo.selectByValue(String.valueOf(level));
            }
        } finally {
            selectByMe = false;
        }
    }
}
