package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Text;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.alm.ui.client.gwt.RangySelection;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;

import java.util.Map;

/**
 * Base for toolbar actions that toggle a text format and convert formatted DOM nodes to wiki
 * nodes. lastFoundDomNode holds state between calls and is cleared by cleanUp().
 */
public abstract class RichTextFormatter extends RichTextAction {

    protected JSRichTextToolbar rtToolbar;

    protected Element lastFoundDomNode;

    protected RichTextFormatter(JSRichTextEditor editor, String command, JSRichTextToolbar toolbar) {
        super(editor, command);
        this.rtToolbar = toolbar;
    }

    protected RichTextFormatter(JSRichTextEditor editor, String command, JSRichTextToolbar toolbar,
            IControlContainer controlContainer, String icon, String actionId) {
        super(editor, controlContainer, command, icon, actionId);
        this.rtToolbar = toolbar;
    }

    @Override
    public void update() {
        super.update();

        Document doc = editor.getDocument();
        try {
            // The toggle mirrors the browser's command state at the current selection; a script
            // error from the query leaves the button untoggled rather than failing the update.
            button.setToggle(queryCommandState(doc, command));
        } catch (JavaScriptException e) {
            button.setToggle(false);
        }
    }

    @Override
    protected void executeInternal() {
        super.executeInternal();
        // Refreshes the toggle right after the command runs, so the button shows the new format
        // state without waiting for a selection change.
        update();
    }

    /**
     * Defaults to true; subclasses that need a specific browser override this.
     */
    public boolean isSupportedByBrowser() {
        return true;
    }

    /**
     * startUpdateState, readStateFrom and finishUpdateState are empty hooks that subclasses may
     * override.
     */
    public void startUpdateState() {
    }

    public void readStateFrom(Element domNode, String nodeName) {
    }

    public void finishUpdateState() {
    }

    public void cleanUp() {
        lastFoundDomNode = null;
    }

    public abstract boolean isFormatingNode(Element domNode, String nodeName);

    public abstract boolean isNotDefaultFormatingNode(Element domNode, String nodeName, boolean includeNestedLists);

    public abstract WikiNode createWikiNodeFrom(Element domNode, String nodeName, Map<String, String> children);

    /**
     * Uses the legacy selection API when JSUtil.isMSIE is set and the W3C selection otherwise;
     * only the second branch refocuses the editor afterwards.
     */
    protected void replaceNodeWithHTML(Element element, String htmlToInclude) {
        Document document = editor.getDocument();
        if (JSUtil.isMSIE) {
            replaceNodeWithHTMLIE(element, htmlToInclude);
        } else {
            Object windoww = editor.getFrameWindow();
            replaceNodeWithHTMLFF(windoww, element, htmlToInclude);
            editor.focus();
        }

    }

    /**
     * The HTML is pasted between two non-breaking spaces, and findInsertedElementIE counts those
     * padding characters when it locates the inserted element.
     */
    private native void replaceNodeWithHTMLIE(Element node, String htmlToInclude)
    /*-{
    var document = node.document
    var sel = document.selection
    var range = sel.createRange();
    node.removePending = true;
    range.pasteHTML("&nbsp;"+htmlToInclude+"&nbsp;");
    
    var insertedNodeObj = this.@com.cydevia.portal.js.editors.richtext.RichTextFormatter::findInsertedElementIE(Lcom/google/gwt/dom/client/Document;)(document);

    var textNode = document.createTextNode(" ");
    insertedNodeObj.parentNode.insertBefore(textNode, insertedNodeObj.nextSibling);
    insertedNodeObj.parentNode.insertBefore(textNode, insertedNodeObj);
    
    range.moveToElementText(insertedNodeObj);
    range.select();

    }-*/;

    /**
     * Clears any selected content, then wraps from the caret to the line boundary in an absolutely
     * positioned span as wide as the old range. The new HTML is pasted at that span, and the
     * result is selected. If the anchor has no BODY ancestor, nothing is inserted.
     */
    private native void replaceNodeWithHTMLFF(Object frameWindow, Element domNode, String html)
    /*-{

    var selection = frameWindow.getSelection();
    if (!selection.isCollapsed) {
    selection.deleteFromDocument();
    }
    function findRootElement(node) {    
    var root = node
    var fakeSelection = node;
    function skipRootNonRoots(node){
    for (; node; node = node.parentNode){
    if (node.nodeType == "1" && node.nodeName == "BODY") return node;
    }
    }
    root = skipRootNonRoots(root);
    if (root){
    for (var node = fakeSelection; node && node.parentNode != root; node = node.parentNode);
    return node;
    }

    }
    
    //find textNode for selection
    var anchorNode = selection.anchorNode;
    var textNode = anchorNode;


    //find top container for selection
    var targetNode = findRootElement(textNode);
    
    if (targetNode){
        var range = selection.getRangeAt(0);
        var width = range.getBoundingClientRect().width;
        var divSpan = frameWindow.document.createElement('div');
        divSpan.removePending = true;
        divSpan.innerHTML = "<span style='position:absolute;width:"+width+"px;'><\/span>";
        divSpan = divSpan.childNodes[0];
        
        //create span to measure
        targetNode.parentNode.insertBefore(divSpan, targetNode);
        targetNode.removePending = true;
        //set selection
        selection.collapse(divSpan);
        selection.modify("extend", "right", "lineboundary");
        selection.getRangeAt(0).surroundContents(divSpan);
        
        
        //measured, it's time to remove span
        selection.collapse(divSpan,1)
            var range = selection.getRangeAt(0);
            
            
            //now our span has specific width, we reuse it so that it becoms
        //newly inserted content
        range.insertNode(range.createContextualFragment("&nbsp;"+html+"&nbsp;"));
        
        range.selectNode(range.commonAncestorContainer);
    }

    }-*/;

    /**
     * Does nothing when the editor has no valid range. When idForInsertedElement is given, the
     * element with that id works as a caret marker: it is removed and the cursor goes to its
     * parent. An id that is not found is ignored.
     */
    protected void insertHTMLAtCursor(String htmlToInsert, String idForInsertedElement /*can be null*/) {
        RangyRange editorRange = editor.getValidRange(true);
        if (editorRange != null /* can be null */) {
            editorRange.insertHTML(htmlToInsert);
            //if idForInsertedElement != null ,then try to remove this element and place cursor there
            if (idForInsertedElement!=null) {
                Element element = editor.getDocument().getElementById(idForInsertedElement);
                if (element!=null) {
                    Element elementParent = element.getParentElement();
                    element.removeFromParent();
                    editor.getSelectionHelper().moveCursorToElement(elementParent,false);
                }
            }
        }
    }

    /**
     * Measures character offsets from the document start to the selection and to its parent
     * element, adding 1 to each for the padding before the insert. It returns the first child
     * whose text length exceeds the distance to the parent start, or null if there is none.
     */
    private native Node findInsertedElementIE(Document document)
    /*-{

    var selection = document.selection;
    var range = selection.createRange();
    var tmp = range.duplicate();
    
    
    var textNode = range.parentElement();
    var domNodeObj = null;
    tmp.moveToElementText(textNode)
    
    var distToStart = tmp.moveStart("character", -10000000);
    var distToNode = range.moveStart("character", -10000000) + range.text.length;

    distToNode += 1; //there're two spaces before inserted element
    distToStart += 1; //there're two spaces before inserted element

    var list = textNode.childNodes;
    for (var nNode in list) {
        var node = list[nNode];
        var value =0;
        if(node.innerText!= undefined) {
            value=node.innerText.length;
        } else if (node.innerHTML!=undefined) {
            value=node.innerHTML.length;
        }
        if (distToStart<value) {
            return node;
        }
    }
    return null;
    }-*/;


    protected String getSelectionInnerText() {
        // IE11 uses the generic selection helper instead of the legacy document.selection path.
        if (JSUtil.isMSIE && !CydeviaGWTUtil.isIE11()) {
            return getSelectionInnerTextImplIE(editor.getDocument());
        } else {
            return editor.getSelectionHelper().getSelectionPlainText();
        }
    }
    
    /**
     * Reads the text of the selection's focus node, and detaches that node when asked. Returns
     * null when there is no focus node.
     */
    protected String getSelectedTextFromCursor(boolean removeElementFromDOM) {
        String textSelected = null;
        Node node = editor.getRangySelection().getFocusNode();
       
        if (node==null) {
            return null;
        }

        if (Element.is(node)) {
            Element element = Element.as(node); 
            textSelected = element.getInnerText();
            if (removeElementFromDOM) {
                element.removeFromParent();
            }
        } else if (Node.is(node)) {
            Text text = Text.as(node);
            textSelected = text.getData();
            if (removeElementFromDOM) {
                text.removeFromParent();
            }
        }
        return textSelected;
    }

    protected String getSelectionInnerHTML() {
        if (JSUtil.isMSIE && !CydeviaGWTUtil.isIE11()) {
            return getSelectionInnerHTMLImplIE(editor.getDocument());
        } else {
            return getSelectionInnerHTMLImplFF(editor.getFrameWindow());
        }
    }

    private native String getSelectionInnerTextImplIE(Document document)
    /*-{
         var sel = document.selection;
         var range = sel.createRange();
         return range.text;
    }-*/;

    private native String getSelectionInnerHTMLImplFF(Object frameWindow)
    /*-{

         var selection = frameWindow.getSelection();
         var range = selection.getRangeAt(0)
         var divHelper = frameWindow.document.createElement('div');
         divHelper.removePending = true;

         var selectionContents = range.cloneContents();
         divHelper.appendChild(selectionContents);
         return divHelper.innerHTML

    }-*/;

    private native String getSelectionInnerHTMLImplIE(Document document)
    /*-{
         var sel = document.selection;
         // get an IeRange
         var range = sel.createRange();
    
         var divHelper = document.createElement('div');
         divHelper.removePending = true;

         divHelper.innerHTML = range.htmlText;
         return divHelper.innerHTML;
    }-*/;

    protected void replaceSelectionWithHTML(String htmlToInsert) {
        RangySelection selection = editor.getRangySelection();
        // The selection is deleted first so the insert lands at the collapsed cursor.
        selection.deleteFromDocument();
        insertHTMLAtCursor(htmlToInsert,null);
    }
    
    
    
    

}
