/*
 * Helpers for image elements inside rich-text editor content. They rewrite a relative image
 * source, test whether an image belongs to a given work item's attachment folder, and replace
 * images with localized text placeholders that name the image file. replaceImgs walks the tree
 * under a root and passes each image element it meets to replaceImgWithPlaceholder, which edits
 * the DOM in place.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Text;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public class ModuleHomeImageUtil {

    public static final String IMG_DOCUMENT_ATTACHMENT = "/cydevia/module-attachment/";

    public static final String IMG_WI_ATTACHMENT = "/cydevia/wi-attachment/";

    public static final String IMG_TEMP_FILE_NAME = "tempFileName";

    /**
     * Rewrites an image source starting with "../../" to start with "/cydevia/" (skipped in IE).
     */
    public static void fixImgSrc(Element img) {
        if(JSUtil.isMSIE) {
            return;
        }
        String src = img.getAttribute("src");
        if(src.startsWith("../../")) {
            String newSrc = src.replaceFirst("../../", "/cydevia/");
            img.setAttribute("src", newSrc);
        }
    }

    public static boolean isImageFromWI(Node domNode, JSObjectId wiId) {
        Element imgElement = Element.as(domNode);
        String imgSrc = imgElement.getAttribute("src");
        // The match needs the full "/cydevia/wi-attachment/<project>/<id>/" segment, and the
        // trailing slash stops id 12 from matching an image stored under id 123.
        if(imgSrc.contains(IMG_WI_ATTACHMENT + wiId.getProjectId() + "/" + wiId.getId() + "/")) {
            return true;
        } else {
            return false;
        }
    }

    public static void replaceImgs(Element root) {
        CydeviaGWTUtil.visitDOMElements(root, new CydeviaGWTUtil.DefaultDOMVisitor() {
            public boolean visit(Node domNode) {
                if(RichTextDOMUtils.isImg(domNode)) {
                    Element imgElement = Element.as(domNode);
                    replaceImgWithPlaceholder(imgElement);
                    return false;
                } else {
                    return true;
                }
            }
        });
    }

    /**
     * The file name is cut from the src in steps. For example,
     * ".../wi-attachment/P/12/5-photo.png?revision=3" becomes "5-photo.png?revision=3" after the
     * last slash, then "photo.png?revision=3" after the first dash, and finally "photo.png".
     */
    public static void replaceImgWithPlaceholder(Element img) {
        String src = img.getAttribute("src");
        boolean wiImage = src.contains(IMG_WI_ATTACHMENT);
        int lastIndex = src.lastIndexOf('/');
        String name = src.substring(lastIndex + 1);
        if(wiImage) {
            // When the name has no dash, indexOf returns -1 and substring(0) keeps the whole name.
            lastIndex = name.indexOf('-');
            name = name.substring(lastIndex + 1);
            lastIndex = name.lastIndexOf("?revision=");
            if(lastIndex > 0) {
                name = name.substring(0, lastIndex);
            }
        }
        // This applies to both kinds of image and drops a "?tempFileName" query along with
        // anything after it.
        lastIndex = name.indexOf("?" + IMG_TEMP_FILE_NAME);
        if(lastIndex != -1) {
            name = name.substring(0, lastIndex);
        }
        Text imgReplacer = img.getOwnerDocument().createTextNode(
                Localization.getString("form.documentsAndWiki.imagePlaceHolder", name));
        // The text node is inserted before the image is removed, so the placeholder takes the
        // image's place. The image must have a parent element.
        img.getParentElement().insertBefore(imgReplacer, img);
        img.removeFromParent();
    }
}
