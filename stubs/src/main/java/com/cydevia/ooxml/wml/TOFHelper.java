// Stand-in for the host OOXML library's table of figures helper: the tables of figures of a Word document (TOC fields with \c "label") and what they show, with docx4j.
package com.cydevia.ooxml.wml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.XmlUtils;
import org.docx4j.wml.P;
import org.docx4j.wml.R;

public class TOFHelper {

    private static final Pattern CAPTION_LABEL = Pattern.compile("\\\\c\\s+\"?([^\"\\\\]*)\"?");

    /** A table of figures: a copy of the paragraph that holds its field, and whether the field is a simple one. */
    public static class TofData {
        public P paragraph;
        public boolean isFieldSimple;
    }

    private final P paragraph;
    private final WmlDocument document;

    /** The helper of the paragraph holding a table of figures, or (null) of the document's tables. */
    public TOFHelper(P paragraph, WmlDocument document) {
        this.paragraph = paragraph;
        this.document = document;
    }

    /** Copies of the document's tables of figures by their caption label (e.g. "Figure"), in document order. */
    public Map<String, TofData> getClonedTofData() {
        Map<String, TofData> result = new LinkedHashMap<String, TofData>();
        List<P> paragraphs = paragraph != null ? java.util.Collections.singletonList(paragraph)
                : WmlFields.paragraphs(document.getMainDocumentPart().getContent());
        for (P p : paragraphs) {
            String instr = WmlFields.instruction(p);
            Matcher label = instr != null && instr.startsWith("TOC") ? CAPTION_LABEL.matcher(instr) : null;
            if (label != null && label.find() && !result.containsKey(label.group(1).trim())) {
                TofData data = new TofData();
                data.paragraph = XmlUtils.deepCopy(p);
                data.isFieldSimple = WmlFields.simpleField(p) != null;
                result.put(label.group(1).trim(), data);
            }
        }
        return result;
    }

    /** What the table of figures shows becomes the run (a complex field is then left open for its end). */
    public void replaceTofValue(TofData tof, R run) {
        List<Object> result = WmlFields.clearResult(tof.paragraph);
        if (result != null) {
            result.add(run);
        }
    }
}
