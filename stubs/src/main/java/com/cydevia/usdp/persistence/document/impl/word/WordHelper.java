// Stand-in for the host's helpers that edit Word 2003 XML (WordML) content held in custom XML elements, parsing HTML with Jericho.
package com.cydevia.usdp.persistence.document.impl.word;

import com.cydevia.usdp.persistence.document.impl.INodeDelegate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.htmlparser.jericho.CharacterReference;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.Tag;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class WordHelper {

    private static final String P = "w:p";
    private static final String R = "w:r";
    private static final String T = "w:t";
    private static final String BR = "w:br";
    private static final String TBL = "w:tbl";
    private static final String PPR = "w:pPr";
    private static final String RPR = "w:rPr";
    private static final String VAL = "w:val";

    private WordHelper() {
    }

    /** Replaces the text of the element by the given text, keeping the format of its first paragraph and run. */
    public static void setSimpleText(INodeDelegate delegate, Element element, String text) {
        Element run = createRun(element.getOwnerDocument(), firstChild(element, RPR, true), text);
        List<Element> runs = new ArrayList<Element>();
        runs.add(run);
        replaceContent(element, runs);
    }

    /** Replaces the content of the element by the given HTML, as Word paragraphs (block element) or runs (inline element). */
    public static void setFormattedText(INodeDelegate delegate, Element element, String html) {
        setFormattedText(delegate, element, html, null);
    }

    /** As {@link #setFormattedText(INodeDelegate, Element, String)}; images are read through the resolver when it is given. */
    public static void setFormattedText(INodeDelegate delegate, Element element, String html, URIResolver uriResolver) {
        Document doc = element.getOwnerDocument();
        Element baseRPr = firstChild(element, RPR, true);
        List<List<Element>> paragraphs = new ArrayList<List<Element>>();
        List<Element> current = new ArrayList<Element>();
        paragraphs.add(current);
        int bold = 0;
        int italic = 0;
        int underline = 0;
        net.htmlparser.jericho.Source source = new net.htmlparser.jericho.Source(html != null ? html : "");
        for (java.util.Iterator<Segment> it = source.getNodeIterator(); it.hasNext(); ) {
            Segment segment = it.next();
            if (segment instanceof Tag) {
                Tag tag = (Tag) segment;
                String name = tag.getName();
                boolean start = tag instanceof StartTag;
                if ("b".equals(name) || "strong".equals(name)) {
                    bold += start ? 1 : -1;
                } else if ("i".equals(name) || "em".equals(name)) {
                    italic += start ? 1 : -1;
                } else if ("u".equals(name)) {
                    underline += start ? 1 : -1;
                } else if ("br".equals(name) && start) {
                    current.add(createBreak(doc));
                } else if ("img".equals(name) && start) {
                    Element pict = createPicture(((StartTag) tag).getAttributeValue("src"), ((StartTag) tag).getAttributeValue("alt"), uriResolver);
                    if (pict != null) {
                        current.add((Element) doc.importNode(pict, true));
                    }
                } else if (isBlockTag(name) && !current.isEmpty()) {
                    current = new ArrayList<Element>();
                    paragraphs.add(current);
                }
            } else {
                String text = CharacterReference.decode(segment.toString().replaceAll("\\s+", " "));
                if (!text.isEmpty() && !(current.isEmpty() && text.trim().isEmpty())) {
                    Element rPr = createRPr(doc, baseRPr, bold > 0, italic > 0, underline > 0);
                    current.add(createRun(doc, rPr, text));
                }
            }
        }
        while (paragraphs.size() > 1 && paragraphs.get(paragraphs.size() - 1).isEmpty()) {
            paragraphs.remove(paragraphs.size() - 1);
        }
        if (containsBlock(delegate, element)) {
            Element templateP = firstChild(element, P, false);
            Element pPr = templateP != null ? firstChild(templateP, PPR, false) : null;
            List<Element> ps = new ArrayList<Element>();
            for (List<Element> runs : paragraphs) {
                Element p = doc.createElement(P);
                if (pPr != null) {
                    p.appendChild(pPr.cloneNode(true));
                }
                for (Element run : runs) {
                    p.appendChild(run);
                }
                ps.add(p);
            }
            removeChildren(element);
            for (Element p : ps) {
                element.appendChild(p);
            }
        } else {
            List<Element> runs = new ArrayList<Element>();
            for (List<Element> paragraph : paragraphs) {
                if (!runs.isEmpty()) {
                    runs.add(createBreak(doc));
                }
                runs.addAll(paragraph);
            }
            replaceContent(element, runs);
        }
    }

    /** Gives the paragraphs of the element (or the paragraph holding it) the style of a heading of that level. */
    public static void setHeadingStyle(INodeDelegate delegate, Element element, int level) {
        for (Element p : paragraphsOf(element)) {
            Element pPr = getOrCreateFirst(p, PPR);
            Element pStyle = firstChild(pPr, "w:pStyle", false);
            if (pStyle == null) {
                pStyle = p.getOwnerDocument().createElement("w:pStyle");
                pPr.insertBefore(pStyle, pPr.getFirstChild());
            }
            pStyle.setAttribute(VAL, "Heading" + level);
        }
    }

    /** Adds the indent (in twips) to the left indent of every paragraph in the element. */
    public static void indentParagraphs(INodeDelegate delegate, Element element, int indent) {
        for (Element p : paragraphsOf(element)) {
            Element pPr = getOrCreateFirst(p, PPR);
            Element ind = firstChild(pPr, "w:ind", false);
            if (ind == null) {
                ind = p.getOwnerDocument().createElement("w:ind");
                pPr.appendChild(ind);
            }
            int left = 0;
            try {
                left = Integer.parseInt(ind.getAttribute("w:left"));
            } catch (NumberFormatException e) {
                // no indent yet
            }
            ind.setAttribute("w:left", String.valueOf(left + indent));
        }
    }

    /** Whether the element holds block content (paragraphs or tables). */
    public static boolean containsBlock(INodeDelegate delegate, Element element) {
        return element.getElementsByTagName(P).getLength() > 0 || element.getElementsByTagName(TBL).getLength() > 0;
    }

    /** Replaces every element of the given namespace by its children, so that only Word markup stays. */
    public static void removeCustomElements(INodeDelegate delegate, Document doc, String namespaceUri) {
        List<Element> custom = new ArrayList<Element>();
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element el = (Element) all.item(i);
            if (namespaceUri.equals(namespaceOf(el))) {
                custom.add(el);
            }
        }
        for (Element el : custom) {
            Node parent = el.getParentNode();
            if (parent == null) {
                continue;
            }
            while (el.getFirstChild() != null) {
                parent.insertBefore(el.getFirstChild(), el);
            }
            parent.removeChild(el);
        }
    }

    // --- helpers

    static String namespaceOf(Element el) {
        if (el.getNamespaceURI() != null) {
            return el.getNamespaceURI();
        }
        String name = el.getNodeName();
        int colon = name.indexOf(':');
        String attr = colon > 0 ? "xmlns:" + name.substring(0, colon) : "xmlns";
        for (Node n = el; n instanceof Element; n = n.getParentNode()) {
            if (((Element) n).hasAttribute(attr)) {
                return ((Element) n).getAttribute(attr);
            }
        }
        return null;
    }

    private static boolean isBlockTag(String name) {
        return "p".equals(name) || "div".equals(name) || "li".equals(name) || "tr".equals(name) || "blockquote".equals(name)
                || "pre".equals(name) || (name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1)));
    }

    /** The paragraphs inside the element, or the paragraph that holds it. */
    private static List<Element> paragraphsOf(Element element) {
        List<Element> ps = new ArrayList<Element>();
        NodeList nodes = element.getElementsByTagName(P);
        for (int i = 0; i < nodes.getLength(); i++) {
            ps.add((Element) nodes.item(i));
        }
        if (ps.isEmpty()) {
            for (Node n = element.getParentNode(); n instanceof Element; n = n.getParentNode()) {
                if (P.equals(n.getNodeName())) {
                    ps.add((Element) n);
                    break;
                }
            }
        }
        return ps;
    }

    /** Puts the runs in place of the element's content: into its first paragraph when it holds paragraphs. */
    private static void replaceContent(Element element, List<Element> runs) {
        Element p = firstChild(element, P, false);
        Element target = element;
        if (p != null) {
            Element pPr = firstChild(p, PPR, false);
            removeChildren(element);
            Element newP = element.getOwnerDocument().createElement(P);
            if (pPr != null) {
                newP.appendChild(pPr);
            }
            element.appendChild(newP);
            target = newP;
        } else {
            removeChildren(element);
        }
        for (Element run : runs) {
            target.appendChild(run);
        }
    }

    private static Element createRun(Document doc, Element rPr, String text) {
        Element run = doc.createElement(R);
        if (rPr != null) {
            run.appendChild(doc.importNode(rPr, true));
        }
        String[] lines = (text != null ? text : "").split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                run.appendChild(doc.createElement(BR));
            }
            Element t = doc.createElement(T);
            t.setAttribute("xml:space", "preserve");
            t.setTextContent(lines[i]);
            run.appendChild(t);
        }
        return run;
    }

    private static Element createBreak(Document doc) {
        Element run = doc.createElement(R);
        run.appendChild(doc.createElement(BR));
        return run;
    }

    private static Element createRPr(Document doc, Element base, boolean bold, boolean italic, boolean underline) {
        Element rPr = base != null ? (Element) base.cloneNode(true) : doc.createElement(RPR);
        if (bold && firstChild(rPr, "w:b", false) == null) {
            rPr.appendChild(doc.createElement("w:b"));
        }
        if (italic && firstChild(rPr, "w:i", false) == null) {
            rPr.appendChild(doc.createElement("w:i"));
        }
        if (underline && firstChild(rPr, "w:u", false) == null) {
            Element u = doc.createElement("w:u");
            u.setAttribute(VAL, "single");
            rPr.appendChild(u);
        }
        return rPr.hasChildNodes() ? rPr : null;
    }

    /** A picture run of the image that the resolver finds for the source; null without resolver or image. */
    private static Element createPicture(String src, String alt, URIResolver uriResolver) {
        if (uriResolver == null || src == null) {
            return null;
        }
        try {
            Source source = uriResolver.resolve(src, null);
            if (!(source instanceof StreamSource) || ((StreamSource) source).getInputStream() == null) {
                return null;
            }
            byte[] data = readAll(((StreamSource) source).getInputStream());
            Element p = AttachmentUtils.createPictureParagraph(alt != null && !alt.isEmpty() ? alt : src, data);
            return firstChild(p, R, false);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The first element of that name below the parent (deep: at any depth, else among the children). */
    private static Element firstChild(Element parent, String name, boolean deep) {
        if (deep) {
            NodeList nodes = parent.getElementsByTagName(name);
            return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element getOrCreateFirst(Element parent, String name) {
        Element el = firstChild(parent, name, false);
        if (el == null) {
            el = parent.getOwnerDocument().createElement(name);
            parent.insertBefore(el, parent.getFirstChild());
        }
        return el;
    }

    private static void removeChildren(Element element) {
        while (element.getFirstChild() != null) {
            element.removeChild(element.getFirstChild());
        }
    }
}
