// Stand-in for the host OOXML library's rich text: HTML read from or written to a Word document,
// as text or as a DOM, with the images that the HTML refers to.
package com.cydevia.ooxml;

import com.cydevia.core.util.types.Text;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nu.validator.htmlparser.common.XmlViolationPolicy;
import nu.validator.htmlparser.dom.HtmlDocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RichText {

    /** Gives the images that the HTML's img src values name. */
    public interface IImageProvider {

        /** Null when the src is not one of the provider's images. */
        String getImageId(String src);

        String getImageName(String src);

        byte[] getImageData(String src);
    }

    private Text text;
    private Document document;
    private final IImageProvider imageProvider;
    private boolean trackedChange;

    public RichText(Text text, IImageProvider imageProvider) {
        this.text = text;
        this.imageProvider = imageProvider;
    }

    /** A DOM with an html/body element; the text is the content of body. */
    public RichText(Document document, IImageProvider imageProvider) {
        this.document = document;
        this.imageProvider = imageProvider;
    }

    public IImageProvider getImageProvider() {
        return imageProvider;
    }

    /** HTML text of the body's content. */
    public Text getText() {
        if (text == null) {
            text = new Text("text/html", bodyContent(document));
        }
        return text;
    }

    /** The HTML parsed into a DOM (html/head/body); parsed once and then shared. */
    public Document getDocument() {
        if (document == null) {
            try {
                HtmlDocumentBuilder builder = new HtmlDocumentBuilder(XmlViolationPolicy.ALTER_INFOSET);
                String html = text != null && text.getContent() != null ? text.getContent() : "";
                if ("text/plain".equals(text != null ? text.getType() : null)) {
                    html = html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                }
                document = builder.parse(new InputSource(new StringReader("<html><body>" + html + "</body></html>")));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot parse rich text: " + e.getMessage(), e);
            }
        }
        return document;
    }

    public boolean hasTrackedChange() {
        return trackedChange;
    }

    public void setHasTrackedChange(boolean trackedChange) {
        this.trackedChange = trackedChange;
    }

    private static String bodyContent(Document doc) {
        NodeList bodies = doc.getElementsByTagName("body");
        Node body = bodies.getLength() > 0 ? bodies.item(0) : doc.getDocumentElement();
        StringWriter out = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "html");
            for (Node child = body != null ? body.getFirstChild() : null; child != null; child = child.getNextSibling()) {
                transformer.transform(new DOMSource(child), new StreamResult(out));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write rich text: " + e.getMessage(), e);
        }
        return out.toString();
    }
}
