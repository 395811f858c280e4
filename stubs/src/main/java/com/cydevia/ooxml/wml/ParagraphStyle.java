// Stand-in for the host OOXML library's view of one paragraph's style: list numbering and title.
package com.cydevia.ooxml.wml;

import org.docx4j.wml.P;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.Style;

public class ParagraphStyle {

    /** The list a paragraph belongs to: numbering id and zero-based level. */
    public static class ParagraphNumbering {

        private final long numId;
        private final int level;

        ParagraphNumbering(long numId, int level) {
            this.numId = numId;
            this.level = level;
        }

        public long getNumId() {
            return numId;
        }

        public int getLevel() {
            return level;
        }
    }

    private final P paragraph;
    private final WmlDocument document;

    public ParagraphStyle(P paragraph, WmlDocument document) {
        this.paragraph = paragraph;
        this.document = document;
    }

    /** The paragraph's own list numbering, else its style's; null when it is not a list item. */
    public ParagraphNumbering getNumbering() {
        PPrBase.NumPr numPr = paragraph.getPPr() != null ? paragraph.getPPr().getNumPr() : null;
        if (numPr == null) {
            Style style = document.getStyleInspector().getStyle(document.getStyleInspector().getStyleId(paragraph));
            numPr = style != null && style.getPPr() != null ? style.getPPr().getNumPr() : null;
        }
        if (numPr == null || numPr.getNumId() == null || numPr.getNumId().getVal() == null || numPr.getNumId().getVal().signum() == 0) {
            return null;
        }
        int level = numPr.getIlvl() != null && numPr.getIlvl().getVal() != null ? numPr.getIlvl().getVal().intValue() : 0;
        return new ParagraphNumbering(numPr.getNumId().getVal().longValue(), level);
    }

    /** True for a paragraph in the title style that holds some text. */
    public boolean isNonEmptyTitle() {
        String styleId = document.getStyleInspector().getStyleId(paragraph);
        if (styleId == null || !styleId.equals(document.getStyleInspector().getTitleParagraphStyleId())) {
            return false;
        }
        TextExtractingVisitor visitor = new TextExtractingVisitor();
        document.acceptVisitor(paragraph, visitor);
        return !visitor.getText().trim().isEmpty();
    }
}
