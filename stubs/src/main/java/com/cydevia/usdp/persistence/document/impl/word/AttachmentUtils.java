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
}
