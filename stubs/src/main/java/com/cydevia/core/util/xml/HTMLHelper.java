// Stand-in for the host's HTML helpers: parsing (nu.validator htmlparser), writing, plain text, URL parts and image URLs.
package com.cydevia.core.util.xml;

import com.cydevia.core.util.types.Text;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nu.validator.htmlparser.common.XmlViolationPolicy;
import nu.validator.htmlparser.dom.HtmlDocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class HTMLHelper {

    private static final Set<String> VOID_ELEMENTS = new HashSet<>(Arrays.asList("area", "base", "br", "col", "embed",
            "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr"));

    /** Turns the URL of an image into another URL (null: leave it), or into a text that replaces the image. */
    public interface IUrlTransformer {

        String transformImageUrl(String url);

        String transformImageName(String url);
    }

    private HTMLHelper() {
    }

    /** The HTML (a fragment or a whole page) as a document with html, head and body. */
    public static Document parseHTMLAsDOM(String html) {
        return parseHTMLAsDOM(html, true);
    }

    /** As parseHTMLAsDOM(html); the flag is kept for callers and does not change the parsing. */
    public static Document parseHTMLAsDOM(String html, boolean strict) {
        try {
            HtmlDocumentBuilder builder = new HtmlDocumentBuilder(XmlViolationPolicy.ALTER_INFOSET);
            return builder.parse(new InputSource(new StringReader(html == null ? "" : html)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot parse HTML", e);
        }
    }

    /** The body element of the document, or the document where it has none. */
    public static Node getBody(Document document) {
        NodeList bodies = document.getElementsByTagName("body");
        return bodies.getLength() > 0 ? bodies.item(0) : document;
    }

    /** The whole document as HTML. */
    public static String convertToHTMLString(Document document) {
        StringBuilder sb = new StringBuilder();
        write(document.getDocumentElement(), sb);
        return sb.toString();
    }

    /** The element, itself included, as HTML. */
    public static String convertToHTMLString(Element element) {
        StringBuilder sb = new StringBuilder();
        write(element, sb);
        return sb.toString();
    }

    /** The content of the body of the HTML page (the HTML itself when it has no body). */
    public static String getHTMLBodyContent(String html) {
        return writeBodyContentToText(parseHTMLAsDOM(html)).getContent();
    }

    /** The content of the node (not the node itself) as HTML text. */
    public static Text writeNodeToText(Node node) {
        if (node instanceof Document) {
            return writeBodyContentToText((Document) node);
        }
        StringBuilder sb = new StringBuilder();
        writeChildren(node, sb);
        return Text.html(sb.toString());
    }

    /** The content of the document's body as HTML text. */
    public static Text writeBodyContentToText(Document document) {
        StringBuilder sb = new StringBuilder();
        writeChildren(getBody(document), sb);
        return Text.html(sb.toString());
    }

    /** Plain text escaped for HTML, line breaks as &lt;br/&gt;. */
    public static String convertPlainToHTML(String plain) {
        return Text.plain(plain == null ? "" : plain).convertToHTML().getContent();
    }

    /** The text of the node, block ends and &lt;br&gt; as line breaks. */
    public static String convertHTMLToPlain(Node node) {
        StringBuilder sb = new StringBuilder();
        plain(node, sb);
        return sb.toString().trim();
    }

    /** Whether the HTML shows nothing: no text but white space and no image. */
    public static boolean isBlankHtml(String html) {
        if (html == null) {
            return true;
        }
        Document doc = parseHTMLAsDOM(html);
        return doc.getElementsByTagName("img").getLength() == 0 && getBody(doc).getTextContent().replace('\u00a0', ' ').trim().isEmpty();
    }

    /** The text encoded for a URL path or query part (spaces as %20). */
    public static String encodeURLPart(String part) {
        try {
            return URLEncoder.encode(part, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "a=1&b=2" of the parameters, encoded. */
    public static String createURLQueryPart(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encodeURLPart(e.getKey())).append('=').append(encodeURLPart(e.getValue() == null ? "" : e.getValue()));
        }
        return sb.toString();
    }

    /** The parameters of the query part of the URL (after "?"), decoded. */
    public static Map<String, String> parseURLQueryParams(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        int q = url.indexOf('?');
        if (q < 0) {
            return params;
        }
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }

    /** The HTML with the src of each image changed by the transformer (where it answers non-null). */
    public static String transformImgUrls(String html, IUrlTransformer transformer) {
        return transformImgUrlsInHTML(html, false, false, transformer);
    }

    /**
     * The HTML with its images changed: with replaceByName each image becomes the text transformImageName gives,
     * otherwise its src becomes what transformImageUrl gives (where non-null). With wholeDocument the whole page is
     * returned, otherwise the content of its body.
     */
    public static String transformImgUrlsInHTML(String html, boolean wholeDocument, boolean replaceByName, IUrlTransformer transformer) {
        Document doc = parseHTMLAsDOM(html);
        NodeList imgs = doc.getElementsByTagName("img");
        List<Element> images = new ArrayList<>();
        for (int i = 0; i < imgs.getLength(); i++) {
            images.add((Element) imgs.item(i));
        }
        for (Element img : images) {
            String src = img.getAttribute("src");
            if (replaceByName) {
                String name = transformer.transformImageName(src);
                if (name != null) {
                    img.getParentNode().replaceChild(doc.createTextNode(name), img);
                }
            } else {
                String url = transformer.transformImageUrl(src);
                if (url != null) {
                    img.setAttribute("src", url);
                }
            }
        }
        return wholeDocument ? convertToHTMLString(doc) : writeBodyContentToText(doc).getContent();
    }

    /**
     * As transformImgUrlsInHTML(html, wholeDocument, replaceByName, transformer); strict and xhtml tune the host's
     * parser and writer, which the stand-in's parser and writer do not tell apart (as parseHTMLAsDOM(html, strict)).
     */
    public static String transformImgUrlsInHTML(String html, boolean wholeDocument, boolean replaceByName, boolean strict, boolean xhtml,
            IUrlTransformer transformer) {
        return transformImgUrlsInHTML(html, wholeDocument, replaceByName, transformer);
    }

    private static void plain(Node node, StringBuilder sb) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            sb.append(node.getNodeValue());
            return;
        }
        String name = node.getNodeName().toLowerCase();
        if ("br".equals(name)) {
            sb.append('\n');
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            plain(c, sb);
        }
        if ("p".equals(name) || "div".equals(name) || "li".equals(name) || name.matches("h[1-6]")) {
            sb.append('\n');
        }
    }

    private static void writeChildren(Node node, StringBuilder sb) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            write(c, sb);
        }
    }

    private static void write(Node node, StringBuilder sb) {
        switch (node.getNodeType()) {
        case Node.TEXT_NODE:
            sb.append(escape(node.getNodeValue(), false));
            break;
        case Node.COMMENT_NODE:
            sb.append("<!--").append(node.getNodeValue()).append("-->");
            break;
        case Node.ELEMENT_NODE:
            String name = node.getNodeName().toLowerCase();
            sb.append('<').append(name);
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue(), true)).append('"');
            }
            if (VOID_ELEMENTS.contains(name)) {
                sb.append("/>");
            } else {
                sb.append('>');
                writeChildren(node, sb);
                sb.append("</").append(name).append('>');
            }
            break;
        default:
            writeChildren(node, sb);
        }
    }

    private static String escape(String s, boolean attribute) {
        String r = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\u00a0", "&nbsp;");
        return attribute ? r.replace("\"", "&quot;") : r;
    }

    /** Decodes a part of a URL encoded as encodeURLPart does (UTF-8). */
    public static String decodeURLPart(String part) {
        try {
            return java.net.URLDecoder.decode(part, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The factory of the text extractors for the text of HTML that goes into the search index; the server sets it at start. */
    public static TextExtractorFactory textExtractorFactoryForIndex;

    /** The text of the node, block ends and &lt;br&gt; as line breaks; untrimmed: as it comes (e.g. ending in the break of a last &lt;br&gt;), else trimmed. */
    public static String convertHTMLToPlain(Node node, boolean untrimmed) {
        if (!untrimmed) {
            return convertHTMLToPlain(node);
        }
        StringBuilder sb = new StringBuilder();
        plain(node instanceof Document ? getBody((Document) node) : node, sb);
        return sb.toString();
    }

    /** The text of the HTML, block ends and &lt;br&gt; as line breaks, trimmed. */
    public static String convertHTMLToPlain(String html) {
        return convertHTMLToPlain(getBody(parseHTMLAsDOM(html)));
    }

    /**
     * Makes HTML safe to show: drops script, frame, object, embed and applet elements, event handler attributes
     * (on...) and javascript: links. Subclasses change single nodes and hand on to processNodeChildren for the rest.
     */
    public static class BasicSecureHTMLHandler {

        private static final java.util.Set<String> UNSAFE_ELEMENTS = new java.util.HashSet<String>(java.util.Arrays.asList(
                "script", "iframe", "frame", "frameset", "object", "embed", "applet"));

        /** Whether the element is dropped with all it holds. */
        protected boolean isUnsafeElement(Element element) {
            return UNSAFE_ELEMENTS.contains(element.getNodeName().toLowerCase());
        }

        /** The secured node (null: drop it); the children are secured too. */
        public Node makeSecureNode(Node node) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                if (isUnsafeElement(element)) {
                    return null;
                }
                org.w3c.dom.NamedNodeMap attributes = element.getAttributes();
                for (int i = attributes.getLength() - 1; i >= 0; i--) {
                    Node attribute = attributes.item(i);
                    String name = attribute.getNodeName().toLowerCase();
                    String value = attribute.getNodeValue() == null ? "" : attribute.getNodeValue().trim().toLowerCase();
                    if (name.startsWith("on") || value.startsWith("javascript:") || value.startsWith("vbscript:")) {
                        element.removeAttribute(attribute.getNodeName());
                    }
                }
            }
            processNodeChildren(node);
            return node;
        }

        /** Secures the children of the node: dropped ones are removed, replaced ones put in their place. */
        protected void processNodeChildren(Node node) {
            java.util.List<Node> children = new java.util.ArrayList<Node>();
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                children.add(c);
            }
            for (Node child : children) {
                Node secured = makeSecureNode(child);
                if (secured == null) {
                    node.removeChild(child);
                } else if (secured != child) {
                    node.replaceChild(secured, child);
                }
            }
        }
    }

    /** Secures HTML embedded into a page: in addition drops style, link, meta, base and form elements. */
    public static class EmbeddedSecureHTMLHandler extends BasicSecureHTMLHandler {

        private static final java.util.Set<String> PAGE_ELEMENTS = new java.util.HashSet<String>(java.util.Arrays.asList(
                "style", "link", "meta", "base", "form"));

        @Override
        protected boolean isUnsafeElement(Element element) {
            return super.isUnsafeElement(element) || PAGE_ELEMENTS.contains(element.getNodeName().toLowerCase());
        }
    }

    /** The HTML parsed and secured by the handler. */
    public static Document makeSecureHTMLAsDom(String html, BasicSecureHTMLHandler handler) {
        Document doc = parseHTMLAsDOM(html);
        handler.makeSecureNode(getBody(doc));
        return doc;
    }

    /** The HTML secured by the handler (the body's content). */
    public static String makeSecureHTML(String html, BasicSecureHTMLHandler handler) {
        return writeBodyContentToText(makeSecureHTMLAsDom(html, handler)).getContent();
    }
}
