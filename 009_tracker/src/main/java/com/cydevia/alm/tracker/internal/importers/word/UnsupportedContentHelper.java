/*
 * Cleans up the imported HTML body by collapsing paragraphs that hold nothing but
 * unsupported-object images. A run of such top-level paragraphs, which may be separated by empty
 * paragraphs, is replaced by one new paragraph with a single unsupported-object image. That
 * image's title lists the distinct unsupported classes read from the original images' titles. The
 * helpers decide what counts as unsupported-only, empty or supported content by inspecting tags,
 * image sources and text nodes.
 */
package com.cydevia.alm.tracker.internal.importers.word;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class UnsupportedContentHelper {
    
    private static final String HTML_P = "p";
    private static final String HTML_SPAN = "span";
    private static final String HTML_IMG = "img";
    private static final String HTML_IMG_SRC = "src";
    private static final String HTML_BR = "br";
    
    /**
     * Walks the top-level body elements once. removableEmptyParagraphs is null outside a run and a
     * list inside one. Empty paragraphs met in a run are buffered and deleted only if another
     * unsupported-only paragraph follows, while any other element ends the run and clears the
     * classes and image. Example: P(unsupported A), empty P, P(unsupported B), P(text) gives one
     * new paragraph titled with A and B, with the empty P removed and P(text) kept.
     */
    public static void removeRedundantUnsupportedContent(Document document) {
        Node body = HTMLHelper.getBody(document);
        List<Element> children = DOMHelper.getContainedElements(body);
    
        // Sorted set, so the title lists each class once and in order.
        Set<String> unsupportedClasses = new TreeSet<>();
        List<Element> condensedBear = new ArrayList<>();
        List<Element> removableEmptyParagraphs = null;
        for (Element child : children) {
            HashSet<String> containedUnsupportedClasses = new HashSet<>();
            if (isParagraphWithUnsupportedContentOnly(child, containedUnsupportedClasses)) {
                unsupportedClasses.addAll(containedUnsupportedClasses);
                
                if (removableEmptyParagraphs != null) {
                    DOMHelper.removeNodes(removableEmptyParagraphs);
                } else {
                    String id = child.getAttribute("id");
                    // The first paragraph of a run is replaced by a new one carrying its id; later
                    // ones in the run are just removed.
                    Element newP = createUnsupportedContentParagraph(document, id, condensedBear);
                    child.getParentNode().insertBefore(newP, child);
                }
                
                // Rewritten after each paragraph so the title always holds every class collected
                // so far in the run.
                updateUnsupportedContentMark(condensedBear, unsupportedClasses);
                
                removableEmptyParagraphs = new ArrayList<>();
                child.getParentNode().removeChild(child);
                continue;
            }

            if (removableEmptyParagraphs != null) {
                if (isEmptyParagraph(child)) {
                    removableEmptyParagraphs.add(child);
                    continue;
                }
                removableEmptyParagraphs = null;
                unsupportedClasses.clear();
                condensedBear.clear();
            }
        }
    }
    
    /**
     * Only the first image is touched; the list gets one image per run because it is cleared when
     * a run ends.
     */
    private static void updateUnsupportedContentMark(List<Element> condensedBear, Collection<String> unsupportedClasses) {
        Element imgEl = condensedBear.get(0);
        imgEl.setAttribute("title", new StringBuilder("Unsupported content: ").append(CollectionsUtil.toString(unsupportedClasses)).toString());
    }
    
    private static String getClassFromTooltip(Element child) {
        // Returns the title after the fixed prefix, so 'Unsupported content: A, B' gives 'A, B'; a
        // missing or empty title yields null.
        String tooltip = child.getAttribute("title");
        if (!ObjectUtils.emptyString(tooltip)) {
            return tooltip.substring("Unsupported content: ".length());
        }
        return null;
    }
    
    private static boolean isEmptyParagraph(Element element) {
        // A paragraph counts as empty when every child is a br or empty text, including when it
        // has no children; any other child makes it non-empty.
        if (isTag(element, HTML_P)) {
            List<Node> children = DOMHelper.getNodes(element.getChildNodes());
            for (Node child : children) {
                if (!isTag(child, HTML_BR) && !isEmptyText(child)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    private static boolean isParagraphWithUnsupportedContentOnly(Element element, Set<String> containedUnsupportedClasses) {
        if (isTag(element, HTML_P) && containsUnsupportedContent(element)) {
            return !containsSupportedContent(element, containedUnsupportedClasses);
        }
        return false;
    }
    
    /**
     * Recursive: any image with another source, any element other than img, span or br, or
     * non-empty text counts as supported, and spans are searched inside. Classes of unsupported
     * images are gathered on the way but may be partial when it stops early.
     */
    private static boolean containsSupportedContent(Node node, Set<String> containedUnsupportedClasses) {
        List<Node> children = DOMHelper.getNodes(node.getChildNodes());
        for (Node child : children) {
            if (child instanceof Element) {
                Element childEl = (Element) child;
                if (isTag(childEl, HTML_IMG)) {
                    String src = childEl.getAttribute(HTML_IMG_SRC);
                    if (!"/cydevia/ria/images/wizards/unsupported_object.png".equals(src)) {
                        return true;
                    }
                    String classFromTooltip = getClassFromTooltip(childEl);
                    if (classFromTooltip != null) {
                        containedUnsupportedClasses.add(classFromTooltip);
                    }
                } else if (!isTag(childEl, HTML_SPAN) && !isTag(childEl, HTML_BR)){
                    return true;
                }
            } else if (isNonEmptyText(child)) {
                return true;
            }
            
            if (containsSupportedContent(child, containedUnsupportedClasses)) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean containsUnsupportedContent(Element child) {
        // getElementsByTagName searches all descendants, so an unsupported image nested in a span
        // still counts.
        List<Node> imgEls = DOMHelper.getNodes(child.getElementsByTagName(HTML_IMG));
        for (Node node : imgEls) {
            Element imgEl = (Element) node;
            String src = imgEl.getAttribute(HTML_IMG_SRC);
            if ("/cydevia/ria/images/wizards/unsupported_object.png".equals(src)) {
                return true;
            }
        }
        return false;
    }
    
    private static Element createUnsupportedContentParagraph(Document doc, String id, List<Element> unsupportedBear) {
        Element pEl = doc.createElement(HTML_P);
        if (id != null) {
            pEl.setAttribute("id", id);
        }
        Element imgEl = DOMHelper.createChildElement(pEl, HTML_IMG);
        imgEl.setAttribute(HTML_IMG_SRC, "/cydevia/ria/images/wizards/unsupported_object.png");
        
        unsupportedBear.add(imgEl);
        
        return pEl;
    }
    
    private static boolean isTag(Node node, String tag) {
        // Tag names are compared ignoring case, so P matches p.
        if (node instanceof Element && tag.equalsIgnoreCase(((Element) node).getTagName())) {
            return true;
        }
        return false;
    }
    
    private static boolean isEmptyText(Node node) {
        if (node instanceof Text) {
            String value = ((Text) node).getNodeValue();
            return ObjectUtils.emptyString(value);
        }
        
        return false;
    }
    
    private static boolean isNonEmptyText(Node node) {
        if (node instanceof Text && !isEmptyText(node)) {
            return true;
        }
        return false;
    }
}
