/*
 * Builds values from a selection of document paragraphs, each backed by an element in an HTML DOM.
 * toRichText copies the selected paragraphs into a fresh body and keeps the containers they sit
 * in, while removeParagraphs deletes them in place. Both first group the paragraphs by their
 * ancestor directly below body, then prune inside those ancestors recursively. The other methods
 * turn paragraph text into plain strings for display or regex matching, and list table rows.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParagraphsTool {

    /**
     * With one paragraph, its own text is returned untouched. Otherwise each top-level ancestor is
     * listed once, in first-seen order. The first and last are pruned to the selected paragraphs
     * and the containers holding them. Any ancestor between them, and any that is itself a
     * selected paragraph, is copied whole.
     */
    public Text toRichText(List<IParagraph> paragraphs) {
        if (paragraphs.size() == 1) {
            return paragraphs.get(0).getText();
        }

        // Elements are assumed to appear in document order.

        Document doc;

        try {
            // A checked failure to create the scratch document is rethrown unchecked, so callers
            // need no throws clause.
            doc = DOMHelper.createDocument();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The wrapper is named body so the serialized result can be cut by exactly the lengths of
        // "<body>" and "</body>" below.
        Element bodyEl = doc.createElement("body");
        doc.appendChild(bodyEl);

        List<Element> parEls = new ArrayList<Element>();

        List<Element> topLevelEls = new ArrayList<Element>();

        for (IParagraph par : paragraphs) {
            Element parEl = par.getHtmlElement();
            parEls.add(parEl);
            // Two paragraphs in the same table or list share one top-level ancestor, and contains
            // keeps that ancestor only once.
            Element topLevelParent = findTopLevelParent(parEl);
            if (!topLevelEls.contains(topLevelParent)) {
                topLevelEls.add(topLevelParent);
            }
        }

        for (int i = 0; i < topLevelEls.size(); i++) {
            Element topLevelEl = topLevelEls.get(i);
            boolean isFirst = i == 0;
            boolean isLast = i == topLevelEls.size() - 1;

            // For top-level elements [A, B, C] with selected paragraphs in A and C, B is copied
            // with all its content even if none of it was selected. When all paragraphs share one
            // container, that container is both first and last, so it is pruned.
            if (parEls.contains(topLevelEl) || (!isFirst && !isLast)) {
                // Nodes of another document cannot be appended directly, so importNode with deep
                // true copies the whole subtree into the new document.
                Node clone = bodyEl.getOwnerDocument().importNode(topLevelEl, true);
                bodyEl.appendChild(clone);
            } else {
                clone(topLevelEl, bodyEl, parEls);
            }
        }

        // The serialized body is trimmed and cut by the tag lengths, which expects the output to
        // begin with "<body>" and end with "</body>"; "<body><p>x</p></body>" becomes "<p>x</p>".
        Text result = HTMLHelper.writeNodeToText(bodyEl);
        String resultContent = result.getContent().trim();
        resultContent = resultContent.substring("<body>".length(), resultContent.length() - "</body>".length());
        return Text.html(resultContent);
    }

    /**
     * Copies sourceEl shallowly under targetEl, then visits its child elements: containers are
     * recursed into, wanted paragraphs are copied deep, and unwanted paragraphs are dropped. If
     * nothing below held a wanted paragraph, the shallow copy is taken back out, so empty wrappers
     * never reach the result; the return value tells the caller the same.
     */
    private static boolean clone(Element sourceEl, Element targetEl, List<Element> wantedParEls) {
        boolean parFound = false;
        Document targetDoc = targetEl.getOwnerDocument();
        Element sourceElClone = (Element) targetDoc.importNode(sourceEl, false);
        targetEl.appendChild(sourceElClone);
        for (Element childSourceEl : DOMHelper.getContainedElements(sourceEl)) {
            if (!isParagraphElement(childSourceEl)) {
                if (clone(childSourceEl, sourceElClone, wantedParEls)) {
                    parFound = true;
                }
            } else if (wantedParEls.contains(childSourceEl)) {
                sourceElClone.appendChild(targetDoc.importNode(childSourceEl, true));
                parFound = true;
            }
        }
        if (!parFound) {
            targetEl.removeChild(sourceElClone);
        }
        return parFound;
    }

    /**
     * Only lowercase p and h1 to h6 count as paragraphs; other tags, such as div, li or td, are
     * treated as containers to descend into.
     */
    private static boolean isParagraphElement(Element el) {
        String tag = el.getTagName();
        if (tag.equals("p") || tag.equals("h1") || tag.equals("h2") || tag.equals("h3") || tag.equals("h4")
                || tag.equals("h5") || tag.equals("h6")) {
            return true;
        }
        return false;
    }

    /**
     * Climbs from child until the next parent is named body and returns the element just below it,
     * which is child itself when it sits directly in body. Returns null when the climb runs out of
     * parents without meeting body.
     */
    private Element findTopLevelParent(Element child) {
        Element parent;

        while ((parent = (Element) child.getParentNode()) != null) {
            Element parentElement = parent;
            if (parentElement.getTagName().equals("body")) {
                return child;
            }
            child = parent;
        }

        return null;
    }

    /**
     * Collapses each run of whitespace or non-breaking spaces into one space; \s alone does not
     * match U+00A0.
     */
    private String condenseWhiteSpace(String s) {
        return s.replaceAll("[\\s\u00A0]+", " ");
    }

    /**
     * Joins each paragraph's plain text with a space, then collapses and trims, so "a\n" and " b"
     * give "a b".
     */
    public String toPlainText(List<IParagraph> paragraphs) {
        StringBuilder plainText = new StringBuilder();

        for (IParagraph paragraph : paragraphs) {
            String text = paragraph.getText().convertToPlainText().getContent();
            plainText.append(text).append(" ");
        }

        String result = plainText.toString();
        result = condenseWhiteSpace(result);
        result = result.trim();

        return result;
    }

    /**
     * Patterns are matched against plain text, so tags in the HTML cannot split or pad a match.
     */
    public String prepareForRegexMatching(Text html) {
        return html.convertToPlainText().getContent();
    }

    /**
     * Deletes the given paragraph elements from their DOM in place. A top-level ancestor that is
     * itself a listed paragraph is detached whole; any other is pruned by the recursive overload.
     */
    public void removeParagraphs(Element workItemEl, List<Element> parEls) {
        List<Element> topLevelEls = new ArrayList<Element>();

        for (Element parEl : parEls) {
            Element topLevelParent = findTopLevelParent(parEl);
            if (!topLevelEls.contains(topLevelParent)) {
                topLevelEls.add(topLevelParent);
            }
        }

        for (Element topLevelEl : topLevelEls) {
            if (parEls.contains(topLevelEl)) {
                topLevelEl.getParentNode().removeChild(topLevelEl);
            } else {
                removeParagraphs(workItemEl, topLevelEl, parEls);
            }
        }
    }

    /**
     * Returns true when targetEl still holds something to keep: workItemEl, an unlisted paragraph,
     * or a container that holds one. Listed paragraphs are detached. When nothing to keep is
     * found, targetEl itself is detached from its parent, so emptied wrappers disappear bottom-up.
     */
    private static boolean removeParagraphs(Element workItemEl, Element targetEl, List<Element> parEls) {
        boolean parFound = false;
        for (Element childEl : DOMHelper.getContainedElements(targetEl)) {
            // workItemEl is kept as is and not searched, so listed paragraphs inside it stay.
            if (childEl.isSameNode(workItemEl)) {
                parFound = true;
            } else if (!isParagraphElement(childEl)) {
                if (removeParagraphs(workItemEl, childEl, parEls)) {
                    parFound = true;
                }
            } else if (parEls.contains(childEl)) {
                childEl.getParentNode().removeChild(childEl);
            } else {
                parFound = true;
            }
        }
        if (!parFound) {
            targetEl.getParentNode().removeChild(targetEl);
        }
        return parFound;
    }

    @NotNull
    public List<Element> getTableRows(@NotNull Element tableElement) {
        NodeList childNodes = tableElement.getChildNodes();
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (child instanceof Element && "tr".equalsIgnoreCase(((Element)child).getTagName())) {
                result.add((Element) child);
            }
        }
        return result;
    }

    @NotNull
    public String extractTableOrCellsText(@NotNull List<IParagraph> cellsOrTable) {
        boolean isTable = false;
        if (cellsOrTable.size() == 1) {
            if ("table".equals((cellsOrTable.get(0).getHtmlElement().getTagName()))) {
                isTable = true;
            }
        }
        StringBuilder result = new StringBuilder();
        for (IParagraph paragraph : cellsOrTable) {
            String content = paragraph.getText().convertToPlainText().getContent();
            //if cells are extracted and cell ends with new line we should remove new line character
            if (!isTable && content.endsWith("\n")) {
                content = content.substring(0, content.length() - 1);
            }
            result.append(content);
        }
        return result.toString();
    }

}
