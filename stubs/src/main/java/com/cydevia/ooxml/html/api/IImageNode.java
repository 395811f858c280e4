// Stand-in for the host OOXML library's HTML-to-Word node of an image (img element); the visitor supplies its bytes.
package com.cydevia.ooxml.html.api;

public interface IImageNode {

    String getSrc();

    /** The field the image sits in (data-field of an enclosing element); null outside fields. */
    String getFieldId();

    /** The image is a preview of a file (class "preview" on the img element). */
    boolean isFilePreview();

    void setSkipImage();

    void setName(String name);

    void setData(byte[] data);
}
