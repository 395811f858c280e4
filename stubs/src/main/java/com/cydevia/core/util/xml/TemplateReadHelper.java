// Stand-in for the host's reader of object templates in a bundle: an XML file whose main element holds <field id="..."> elements, as objects are stored.
package com.cydevia.core.util.xml;

import com.cydevia.core.util.eclipse.BundleHelper;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class TemplateReadHelper {

    private TemplateReadHelper() {
    }

    /** The text of the field of the template's main element; null where the template or the field is missing. */
    public static String readTemplateField(String bundleId, String templatePath, String mainElementId, String fieldId) {
        File file = new File(BundleHelper.getPath(bundleId, templatePath));
        if (!file.isFile()) {
            return null;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            Element main = mainElementId.equals(root.getTagName()) ? root : (Element) root.getElementsByTagName(mainElementId).item(0);
            if (main == null) {
                return null;
            }
            NodeList fields = main.getElementsByTagName("field");
            for (int i = 0; i < fields.getLength(); i++) {
                Element field = (Element) fields.item(i);
                if (field.getParentNode() == main && fieldId.equals(field.getAttribute("id"))) {
                    return field.getTextContent();
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the template " + file, e);
        }
    }
}
