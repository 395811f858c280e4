// Stand-in for the host OOXML library's visitor that tells for each paragraph whether it is a heading and at which level.
package com.cydevia.ooxml.wml;

import org.docx4j.wml.P;

public class OutlineVisitor extends AbstractWmlVisitor {

    private final WmlDocument document;
    private Integer currentLevel;

    public OutlineVisitor(WmlDocument document) {
        this.document = document;
    }

    @Override
    public boolean startParagraph(WmlNode<P> paragraph) {
        currentLevel = document.getStyleInspector().getOutlineLevel(paragraph.getNode());
        return true;
    }

    /** Zero-based outline level of the current paragraph; null when it is not a heading. */
    public Integer getCurrentParagraphLevel() {
        return currentLevel;
    }

    public boolean isCurrentParagraphHeading() {
        return currentLevel != null;
    }
}
