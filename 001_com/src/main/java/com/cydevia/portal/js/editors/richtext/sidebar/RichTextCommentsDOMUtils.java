/*
 * Static DOM helpers for comments in the editor document: they update a comment image's src or
 * title by id, climb from a node to its enclosing marker span, and read the comment id from a
 * marker. Each lookup misses quietly with null or no change instead of failing.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.Node;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.reina.web.js.html.HTMLBuilder;

/**
 * Comment markers are span elements whose id starts with "cydevia-comment:"; comment images are
 * looked up by id.
 */
public class RichTextCommentsDOMUtils {
    
    /**
     * Does nothing if the id is absent or belongs to an element that is not an img.
     */
    public static void setImageUrl(Document document, String commentID, String url) {
        ImageElement imageElement = getHTMLImageElement(document, commentID);
        if (imageElement != null) {
            imageElement.setSrc(url);
        }
        
    }
    
    private static ImageElement getHTMLImageElement(Document document, String id) {
        Element element = document.getElementById(id);
        if (element != null && element.getTagName().equalsIgnoreCase("img")) {
            return ImageElement.as(element);
        }
        return null;
    }
    
    /**
     * Checks the node itself first, then climbs through its parents; the first non-element, such
     * as the document node, ends the climb with null. A text node gives null at once, so callers
     * pass an element.
     */
    public static Element getCommentElement(Node node) {
        if (Element.is(node)) {
            Element element = (Element) node;
            if ("span".equalsIgnoreCase(element.getTagName()) && element.getId().startsWith("cydevia-comment:")) {
                return element;
            }
            
            return getCommentElement(node.getParentNode());
        }
        return null;
    }
    
    /**
     * Text after the prefix, e.g. "cydevia-comment:42" gives "42". If the prefix is absent,
     * indexOf is -1, so the leading characters of the id are dropped.
     */
    public static String parseCommentID(Node node) {
        // Returns null for any node that is not an element.
        if (Element.is(node)) {
            String idString = ((Element) node).getId();
            return idString.substring(idString.indexOf("cydevia-comment:") + "cydevia-comment:".length());
        }
        return null;
    }
    
    /**
     * Returns true for every editor and comment id; neither argument is read.
     */
    public static boolean isCommentElementRemovable(JSRichTextEditor editor, String commentId) {
        return true;
    }
    
    /**
     * The text is escaped for an attribute before it becomes the image title; a missing or non-img
     * id leaves the document unchanged.
     */
    public static void setTitleToComment(String id, Document document, String text) {
        ImageElement commentElement = getHTMLImageElement(document, id);
        if (commentElement != null) {
            commentElement.setTitle(HTMLBuilder.escapeForAttribute2(text));
        }
    }
    
}
