/*
 * Static helpers for the rich-text editor's macro-based content. They classify DOM nodes by id or
 * tag (editor field, temporary element, top-level heading, table, list), build parameters for new
 * work-item and TOC macros, and resolve a work item id from macro parameters. insertNewParagraph
 * changes the DOM and then puts the caret inside the new paragraph. New macro ids come from a
 * shared static counter, so each new macro in the running page gets a distinct number.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.ParagraphElement;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.wiki.WikiEditHelper;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleHomeMacroUtil {

    public static final String TEMPORARY_ELEMENT_ID = "cydevia temporary element";

    public static boolean isEditorFieldElement(Node domNode, String fieldId) {
        if(Element.is(domNode)) {
            Element element = (Element) domNode;
            String id = element.getId();
            // The id must be exactly "cydevia_editor_field=" followed by the field id. A prefix
            // match is not enough.
            if(id != null && id.equals("cydevia_editor_field=" + fieldId)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns false when the element or any ancestor below the body is marked contentEditable
     * false. The loop stops once the next parent would be the body or null, so the body itself is
     * never checked.
     */
    public static boolean isResizableImage(Node target) {
        Element node = Element.as(target);
        if(RichTextDOMUtils.hasContentEditableFalse(node)) {
            return false;
        }
        Node parentNode = node;
        while(parentNode != null && parentNode.getParentElement() != null
                && !RichTextDOMUtils.isBodyElement(parentNode.getParentElement())) {
            parentNode = parentNode.getParentNode();
            if(RichTextDOMUtils.hasContentEditableFalse(parentNode)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isHeadingWIorNewHeadingWINode(Node domNode) {
        // Element.is is wrapped in a try block so that a node it cannot inspect counts as not
        // being a heading.
        try {
            if(!Element.is(domNode)) {
                return false;
            }
        } catch(Exception e) {
            return false;
        }
        Element element = (Element) domNode;
        if(isTopLevelElement(element) && RichTextDOMUtils.isHeading(element)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A non-empty "project" parameter overrides the module's project. For example, {id=7,
     * project=P2} with module project P1 gives P2/7. A missing id is passed on as null.
     */
    public static JSObjectId getWIIdFromParams(Map<String, String> macro, String moduleProjectId) {
        if(macro != null) {
            String id = macro.get("id");
            String projectId = macro.get("project");
            if(!JSSharedUtil.isEmptyString(projectId)) {
                moduleProjectId = projectId;
            }
            return JSObjectId.fromIds(moduleProjectId, id);
        } else {
            return null;
        }
    }

    public static boolean isTopLevelElement(Element nodeElement) {
        Element parent = nodeElement.getParentElement();
        // An element is top level when its parent is BODY (case-insensitive) or the editor working
        // container.
        if(parent != null && ("BODY".equalsIgnoreCase(parent.getTagName()) || ModuleHomeWIRenderer.EDITOR_WORKING_CONTAINER.equals(parent.getId()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Level and layout are added only when they are positive. Because the map is a LinkedHashMap,
     * parameters keep the order id, new, level, layout.
     */
    public static WikiMacro createNewMacro(final int level, final int layout, String moduleProjectId) {
        LinkedHashMap<String, String> namedParams = new LinkedHashMap<String, String>();
        setNewId(namedParams, moduleProjectId);
        if(level > 0) {
            String levelParam = "" + level;
            namedParams.put("level", levelParam);
        }
        if(layout > 0) {
            String layoutParam = "" + layout;
            namedParams.put("layout", layoutParam);
        }
        return new WikiMacro("module-workitem", namedParams);
    }

    /**
     * Builds the parameter string before wrapping it. For example, id "12", project "P" and
     * display "title" give "P/12|display=title", and a null project gives just "12|display=title".
     */
    public static String createNewWorkItemMacroString(String id, String projectId, String displayType) {
        String macroParams = "";
        if(projectId != null) {
            macroParams += projectId + "/";
        }
        macroParams += id;
        if(displayType != null) {
            macroParams += "|" + "display=";
            macroParams += displayType;
        }
        WikiMacro macro = new WikiMacro("workitem", macroParams);
        return WikiEditHelper.createIDStr("macro", macro.createParamsMap());
    }

    /**
     * Computed once when the class is initialized, because it is a static field.
     */
    public static String TOC_ELEMENT_ID = createTOCMacroString();

    private static String createTOCMacroString() {
        WikiMacro macro = new WikiMacro("toc");
        return WikiEditHelper.createIDStr("macro", macro.createParamsMap());
    }

    /**
     * Shared by every call to setNewId and never reset here. It starts at 0, so the first new id
     * is "1".
     */
    private static int counter;

    public static JSObjectId setNewId(Map<String, String> namedParams, String moduleProjectId) {
        counter++;
        String id = "" + counter;
        namedParams.put("id", id);
        // Marks the parameters as belonging to a newly created macro, next to the counter id.
        namedParams.put("new", "1");
        return JSObjectId.fromIds(moduleProjectId, id);
    }

    public static boolean isTemporaryElement(Node domNode) {
        if(Element.is(domNode)) {
            Element element = (Element) domNode;
            String id = element.getId();
            if(id != null && id.startsWith(TEMPORARY_ELEMENT_ID)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean isTopLevelTemporaryElement(Node domNode) {
        if(Element.is(domNode)) {
            Element element = (Element) domNode;
            String id = element.getId();
            // Unlike isTemporaryElement, this also accepts an element whose id is "comment-ids",
            // ignoring case.
            if(id != null && (id.startsWith(TEMPORARY_ELEMENT_ID) || id.equalsIgnoreCase("comment-ids"))) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Starts from the neighbour of the given node, not the node itself. It skips any node that is
     * neither an element nor text, such as comments, and returns null when none is left.
     */
    public static Node getSiblingElementOrTextNode(Node sibling, boolean previous) {
        if(sibling == null) {
            return null;
        }
        sibling = previous ? sibling.getPreviousSibling() : sibling.getNextSibling();
        while(sibling != null) {
            if(Element.is(sibling) || Node.TEXT_NODE == sibling.getNodeType()) {
                return sibling;
            } else {
                sibling = previous ? sibling.getPreviousSibling() : sibling.getNextSibling();
                continue;
            }
        }
        return null;
    }

    public static void insertNewParagraph(JSRichTextEditor editor, Node sibling, boolean previous) {
        if(editor.undoRedoHandler != null) {
            // A snapshot is taken before the DOM changes, so an undo goes back to the state before
            // the paragraph was inserted.
            editor.undoRedoHandler.snapshot();
        }
        ParagraphElement newParagraphElement = RichTextDOMUtils.insertNewParagraph(sibling, previous);
        RangyRange rangyRange = editor.createRangyRange();
        rangyRange.selectNodeContents(newParagraphElement);
        // Collapsing to the start places the caret inside the empty paragraph instead of selecting
        // its contents. The editor is then activated, the selection is saved for IE, and the
        // toolbar is refreshed to match.
        rangyRange.collapse(true);
        editor.getRangySelection().setSingleRange(rangyRange);
        editor.activate();
        editor.rememberIESelection();
        editor.getToolbar().handleSelectionChange();
    }

    public static boolean isTable(Element el) {
        if(el == null) {
            return false;
        }
        String tagName = el.getTagName();
        if("table".equalsIgnoreCase(tagName)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isList(Element el) {
        if(el == null) {
            return false;
        }
        String tagName = el.getTagName();
        if("ol".equalsIgnoreCase(tagName) || "ul".equalsIgnoreCase(tagName)) {
            return true;
        } else {
            return false;
        }
    }

}
