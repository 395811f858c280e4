// Stand-in for the host OOXML library's reader of a content control (w:sdt): its tag and its value as plain text.
package com.cydevia.ooxml.wml;

import com.cydevia.core.util.types.Text;

import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SdtRun;

public class SdtReader {

    private final SdtPr sdtPr;
    private final Object sdt;
    private final WmlDocument document;

    private SdtReader(SdtPr sdtPr, Object sdt, WmlDocument document) {
        this.sdtPr = sdtPr;
        this.sdt = sdt;
        this.document = document;
    }

    public static SdtReader createReader(SdtBlock sdtBlock, WmlDocument document) {
        return new SdtReader(sdtBlock.getSdtPr(), sdtBlock, document);
    }

    /** The paragraph holding the control is not needed to read it. */
    public static SdtReader createReader(SdtRun sdtRun, P parentParagraph, WmlDocument document) {
        return new SdtReader(sdtRun.getSdtPr(), sdtRun, document);
    }

    /** The control's tag, "" when it has none. */
    public String getTag() {
        return sdtPr != null && sdtPr.getTag() != null && sdtPr.getTag().getVal() != null ? sdtPr.getTag().getVal() : "";
    }

    /** The control's content as plain text. */
    public Object getValue() {
        TextExtractingVisitor visitor = new TextExtractingVisitor();
        Object content = sdt instanceof SdtBlock ? ((SdtBlock) sdt).getSdtContent() : ((SdtRun) sdt).getSdtContent();
        if (content instanceof org.docx4j.wml.ContentAccessor) {
            for (Object child : ((org.docx4j.wml.ContentAccessor) content).getContent()) {
                document.acceptVisitor(child, visitor);
            }
        }
        return new Text("text/plain", visitor.getText());
    }
}
