// Stand-in for the host OOXML library's anchor node of its HTML/WML converter: only the wrapping of a field character into a run's content.
package com.cydevia.ooxml.html;

import javax.xml.bind.JAXBElement;

import org.docx4j.wml.FldChar;
import org.docx4j.wml.ObjectFactory;

public class AnchorNode {

    /** The field character as a run holds it (w:fldChar). */
    public static JAXBElement<FldChar> getWrappedFldChar(FldChar fldChar) {
        return new ObjectFactory().createRFldChar(fldChar);
    }
}
