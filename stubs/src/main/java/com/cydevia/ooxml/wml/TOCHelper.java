// Stand-in for the host OOXML library's table of contents helper: finds the table of contents of a Word document (its content control or its TOC field) and replaces what it shows, with docx4j.
package com.cydevia.ooxml.wml;

import java.util.Collection;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.SdtBlock;

public class TOCHelper {

    private final WmlDocument document;
    private SdtBlock tocBlock;

    /** The helper of the given table of contents block, or (null) of the document's. */
    public TOCHelper(SdtBlock tocBlock, WmlDocument document) {
        this.tocBlock = tocBlock;
        this.document = document;
    }

    /** The content control (w:sdt) of the table of contents, or null when the document has none. */
    public SdtBlock getTOCBlock() {
        if (tocBlock == null) {
            for (Object o : document.getMainDocumentPart().getContent()) {
                Object v = WmlFields.unwrap(o);
                if (v instanceof SdtBlock && ((SdtBlock) v).getSdtPr() != null
                        && XmlUtils.marshaltoString(((SdtBlock) v).getSdtPr(), true, false).contains("Table of Contents")) {
                    tocBlock = (SdtBlock) v;
                    break;
                }
            }
        }
        return tocBlock;
    }

    /** The instruction of the document's table of contents field (e.g. TOC \o "1-3" \h), or null; tables of figures (\c) are not it. */
    public String getTOCInstruction() {
        List<P> paragraphs = WmlFields.paragraphs(getTOCBlock() != null ? getTOCBlock().getSdtContent().getContent()
                : document.getMainDocumentPart().getContent());
        for (P p : paragraphs) {
            String instr = WmlFields.instruction(p);
            if (instr != null && instr.startsWith("TOC") && !instr.contains("\\c")) {
                return instr;
            }
        }
        return null;
    }

    /** What the table of contents shows becomes the runs: the field keeps its instruction, the entries go. */
    public void replaceTOCValue(Collection<R> runs) {
        List<Object> blocks = getTOCBlock().getSdtContent().getContent();
        for (int i = 0; i < blocks.size(); i++) {
            Object v = WmlFields.unwrap(blocks.get(i));
            if (v instanceof P && WmlFields.instruction((P) v) != null) {
                P field = (P) v;
                boolean ended = false;
                for (Object o : field.getContent()) {
                    ended |= WmlFields.fldChar(o, STFldCharType.END) != null;
                }
                List<Object> result = WmlFields.clearResult(field);
                if (result == null) {
                    return;
                }
                result.addAll(runs);
                if (WmlFields.simpleField(field) == null) {
                    field.getContent().add(endRun());
                }
                if (!ended) {
                    // the entries and the field's end follow in the next paragraphs of the block
                    for (int j = i + 1; j < blocks.size(); j++) {
                        Object next = WmlFields.unwrap(blocks.get(j));
                        blocks.remove(j--);
                        if (next instanceof P && hasEnd((P) next)) {
                            break;
                        }
                    }
                }
                return;
            }
        }
    }

    private static boolean hasEnd(P p) {
        for (Object o : p.getContent()) {
            if (WmlFields.fldChar(o, STFldCharType.END) != null) {
                return true;
            }
        }
        return false;
    }

    private static R endRun() {
        ObjectFactory factory = new ObjectFactory();
        FldChar end = factory.createFldChar();
        end.setFldCharType(STFldCharType.END);
        R run = factory.createR();
        run.getContent().add(factory.createRFldChar(end));
        return run;
    }
}
