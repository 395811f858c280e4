// Stand-in for the host's helpers for the attachments that a Word 2003 XML document embeds as w:binData (name, base64 data).
package com.cydevia.usdp.persistence.document.impl.word;

import com.cydevia.usdp.persistence.document.impl.INodeDelegate;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class AttachmentUtils {

    private static final String BIN_DATA = "w:binData";
    private static final String NAME = "w:name";

    private AttachmentUtils() {
    }

    /** The names of the embedded attachments, in document order. */
    public static String[] getAttachmentIds(INodeDelegate delegate, Element documentElement) {
        List<String> ids = new ArrayList<String>();
        NodeList binData = documentElement.getElementsByTagName(BIN_DATA);
        for (int i = 0; i < binData.getLength(); i++) {
            String name = ((Element) binData.item(i)).getAttribute(NAME);
            if (!name.isEmpty()) {
                ids.add(name);
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    /** The decoded data of the attachment with that name; null when the document has none such. */
    public static byte[] getBinData(INodeDelegate delegate, Element documentElement, String attachmentId) {
        NodeList binData = documentElement.getElementsByTagName(BIN_DATA);
        for (int i = 0; i < binData.getLength(); i++) {
            Element el = (Element) binData.item(i);
            if (attachmentId.equals(el.getAttribute(NAME))) {
                return Base64.getMimeDecoder().decode(el.getTextContent().trim());
            }
        }
        return null;
    }

    private static final java.util.concurrent.atomic.AtomicInteger PICTURE_COUNT = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * A Word 2003 XML paragraph (in a document of its own) showing the image: the data embedded as w:binData
     * and shown by a VML shape of the image's size (in points), titled with the label.
     */
    public static Element createPictureParagraph(String label, byte[] data) {
        org.w3c.dom.Document doc;
        try {
            doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        int width = 100;
        int height = 100;
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
            }
        } catch (java.io.IOException e) {
            // unknown format: default size
        }
        String name = "wordml://" + PICTURE_COUNT.incrementAndGet() + "_" + label.replaceAll("[^A-Za-z0-9._-]", "_");

        Element p = doc.createElement("w:p");
        p.setAttribute("xmlns:w", "http://schemas.microsoft.com/office/word/2003/wordml");
        p.setAttribute("xmlns:v", "urn:schemas-microsoft-com:vml");
        p.setAttribute("xmlns:o", "urn:schemas-microsoft-com:office:office");
        doc.appendChild(p);
        Element run = doc.createElement("w:r");
        p.appendChild(run);
        Element pict = doc.createElement("w:pict");
        run.appendChild(pict);
        Element binData = doc.createElement(BIN_DATA);
        binData.setAttribute(NAME, name);
        binData.setTextContent(Base64.getEncoder().encodeToString(data));
        pict.appendChild(binData);
        Element shape = doc.createElement("v:shape");
        shape.setAttribute("id", "_x0000_i" + (1000 + PICTURE_COUNT.get()));
        shape.setAttribute("type", "#_x0000_t75");
        shape.setAttribute("style", "width:" + (width * 3 / 4) + "pt;height:" + (height * 3 / 4) + "pt");
        pict.appendChild(shape);
        Element imageData = doc.createElement("v:imagedata");
        imageData.setAttribute("src", name);
        imageData.setAttribute("o:title", label);
        shape.appendChild(imageData);
        return p;
    }
}
