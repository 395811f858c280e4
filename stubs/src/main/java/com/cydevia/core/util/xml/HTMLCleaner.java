// Stand-in for the host's HTML cleaner: drops scripts, event handlers and the markup Word adds (o:p, mso- styles, Mso classes).
package com.cydevia.core.util.xml;

import com.cydevia.core.util.types.Text;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class HTMLCleaner {

    private HTMLCleaner() {
    }

    /** The description cleaned; plain text stays as it is. With keepIds false the id attributes go too. */
    public static Text cleanWiDesc(Text description, boolean keepIds) {
        if (description == null || !description.isHtml()) {
            return description;
        }
        Document doc = HTMLHelper.parseHTMLAsDOM(description.getContent());
        clean(HTMLHelper.getBody(doc), keepIds, null);
        return HTMLHelper.writeBodyContentToText(doc);
    }

    public static String cleanFromWord(String html) {
        return cleanFromWord(html, null);
    }

    /** The HTML cleaned; an id already in use gets a new one from the generator (when given). */
    public static String cleanFromWord(String html, DocumentPartIdGenerator idGenerator) {
        Document doc = HTMLHelper.parseHTMLAsDOM(html);
        clean(HTMLHelper.getBody(doc), true, idGenerator);
        return HTMLHelper.writeBodyContentToText(doc).getContent();
    }

    private static void clean(Node node, boolean keepIds, DocumentPartIdGenerator idGenerator) {
        List<Node> children = new ArrayList<>();
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            children.add(c);
        }
        for (Node c : children) {
            if (c.getNodeType() == Node.COMMENT_NODE) {
                node.removeChild(c);
            } else if (c.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) c;
                String name = e.getNodeName().toLowerCase();
                if ("script".equals(name) || "style".equals(name) || "xml".equals(name) || "meta".equals(name)) {
                    node.removeChild(c);
                    continue;
                }
                clean(e, keepIds, idGenerator);
                if (name.contains(":")) {
                    while (e.getFirstChild() != null) {
                        node.insertBefore(e.getFirstChild(), e);
                    }
                    node.removeChild(e);
                    continue;
                }
                cleanAttributes(e, keepIds, idGenerator);
            }
        }
    }

    private static void cleanAttributes(Element e, boolean keepIds, DocumentPartIdGenerator idGenerator) {
        NamedNodeMap attrs = e.getAttributes();
        List<String> remove = new ArrayList<>();
        for (int i = 0; i < attrs.getLength(); i++) {
            String a = attrs.item(i).getNodeName();
            String v = attrs.item(i).getNodeValue();
            if (a.toLowerCase().startsWith("on") || a.contains(":") || ("class".equals(a) && v.startsWith("Mso"))
                    || ("id".equals(a) && !keepIds)) {
                remove.add(a);
            }
        }
        for (String a : remove) {
            e.removeAttribute(a);
        }
        if (e.hasAttribute("style")) {
            StringBuilder kept = new StringBuilder();
            for (String decl : e.getAttribute("style").split(";")) {
                if (!decl.trim().isEmpty() && !decl.trim().toLowerCase().startsWith("mso-")) {
                    kept.append(decl.trim()).append(';');
                }
            }
            if (kept.length() == 0) {
                e.removeAttribute("style");
            } else {
                e.setAttribute("style", kept.toString());
            }
        }
        if (idGenerator != null && e.hasAttribute("id")) {
            e.setAttribute("id", idGenerator.assignNewUniqueId(e.getAttribute("id")));
        }
    }

    /** Cleans the body of the HTML document in place. */
    public static void cleanFromWord(Document doc) {
        clean(HTMLHelper.getBody(doc), true, null);
    }
}
