// Stand-in helper of the host OOXML library: the complex and simple fields (w:fldChar, w:instrText, w:fldSimple) of a Word document, read with docx4j.
package com.cydevia.ooxml.wml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.Text;

final class WmlFields {

    private WmlFields() {
    }

    static Object unwrap(Object o) {
        return o instanceof JAXBElement ? ((JAXBElement<?>) o).getValue() : o;
    }

    /** The paragraphs of the content, also those inside content controls and tables, in document order. */
    static List<P> paragraphs(List<Object> content) {
        List<P> result = new ArrayList<P>();
        for (Object o : content) {
            Object v = unwrap(o);
            if (v instanceof P) {
                result.add((P) v);
            } else if (v instanceof SdtBlock) {
                result.addAll(paragraphs(((SdtBlock) v).getSdtContent().getContent()));
            } else if (v instanceof ContentAccessor) {
                result.addAll(paragraphs(((ContentAccessor) v).getContent()));
            }
        }
        return result;
    }

    /** The field character of the run of that type, or null. */
    static FldChar fldChar(Object runOrOther, STFldCharType type) {
        Object v = unwrap(runOrOther);
        if (v instanceof R) {
            for (Object c : ((R) v).getContent()) {
                Object cv = unwrap(c);
                if (cv instanceof FldChar && ((FldChar) cv).getFldCharType() == type) {
                    return (FldChar) cv;
                }
            }
        }
        return null;
    }

    /** The field instruction of the paragraph (complex or simple field), or null. */
    static String instruction(P p) {
        StringBuilder instr = null;
        for (Object o : p.getContent()) {
            Object v = unwrap(o);
            if (v instanceof CTSimpleField) {
                return ((CTSimpleField) v).getInstr();
            }
            if (v instanceof R) {
                for (Object c : ((R) v).getContent()) {
                    if (c instanceof JAXBElement && "instrText".equals(((JAXBElement<?>) c).getName().getLocalPart())) {
                        if (instr == null) {
                            instr = new StringBuilder();
                        }
                        instr.append(((Text) ((JAXBElement<?>) c).getValue()).getValue());
                    }
                }
            }
        }
        return instr == null ? null : instr.toString().trim();
    }

    /** The simple field of the paragraph, or null. */
    static CTSimpleField simpleField(P p) {
        for (Object o : p.getContent()) {
            if (unwrap(o) instanceof CTSimpleField) {
                return (CTSimpleField) unwrap(o);
            }
        }
        return null;
    }

    /**
     * Drops what the field in the paragraph shows (the runs after its separator, or a simple
     * field's runs) and gives the list the new runs go to; null when the paragraph has no field
     * result.
     */
    static List<Object> clearResult(P p) {
        CTSimpleField simple = simpleField(p);
        if (simple != null) {
            simple.getContent().clear();
            return simple.getContent();
        }
        List<Object> content = p.getContent();
        for (int i = 0; i < content.size(); i++) {
            if (fldChar(content.get(i), STFldCharType.SEPARATE) != null) {
                content.subList(i + 1, content.size()).clear();
                return content;
            }
        }
        return null;
    }
}
