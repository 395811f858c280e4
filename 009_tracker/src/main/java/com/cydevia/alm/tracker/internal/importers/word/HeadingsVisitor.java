/*
 * Tracks the document's heading outline while paragraphs are visited. An OutlineVisitor delegate
 * says whether the current paragraph is a heading and at which level. Each heading's text is read
 * in a separate TextExtractingVisitor pass and stored with an outline number continued from the
 * previous heading, so the numbers depend on paragraphs being visited in document order.
 */
package com.cydevia.alm.tracker.internal.importers.word;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties;
import com.cydevia.ooxml.wml.DelegatingWmlVisitor;
import com.cydevia.ooxml.wml.ListItemNumber;
import com.cydevia.ooxml.wml.OutlineVisitor;
import com.cydevia.ooxml.wml.TextExtractingVisitor;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.WmlNode;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.wml.P;

public class HeadingsVisitor extends DelegatingWmlVisitor<OutlineVisitor> {

    private WmlDocument wmlDocument;
    private List<IDocumentProperties.Heading> outline = new ArrayList<IDocumentProperties.Heading>();
    private ListItemNumber lastParagraphNumber;

    public HeadingsVisitor(WmlDocument wmlDocument) {
        super(new OutlineVisitor(wmlDocument));
        this.wmlDocument = wmlDocument;
    }

    @Override
    public boolean startParagraph(WmlNode<P> paragraph) {
        // The delegate must see the paragraph first so that its current level and heading flag
        // describe this paragraph rather than the previous one.
        super.startParagraph(paragraph);

        lastParagraphNumber = null;
        Integer level = delegate.getCurrentParagraphLevel();
        if (delegate.isCurrentParagraphHeading()) {
            TextExtractingVisitor visitor = new TextExtractingVisitor();
            wmlDocument.acceptVisitor(paragraph, visitor);
            String text = visitor.getText();
            ListItemNumber lastHeadingNumber = getLastHeadingNumber();
            ListItemNumber outlineNumber;
            // The first heading gets a fresh number from its level; every later one is derived
            // from the previous heading's number at the new level.
            if (lastHeadingNumber == null) {
                outlineNumber = ListItemNumber.fromStartingLevel(level);
            } else {
                outlineNumber = lastHeadingNumber.createNext(level);
            }
            outline.add(new IDocumentProperties.Heading(outlineNumber, text));

            // Set only for headings; the reset above leaves it null after any other paragraph.
            lastParagraphNumber = outlineNumber;
        }
        return false;
    }

    public ListItemNumber getLastHeadingNumber() {
        if (!outline.isEmpty()) {
            return outline.get(outline.size() - 1).getOutlineNumber();
        }
        return null;
    }

    public ListItemNumber getLastParagraphNumber() {
        return lastParagraphNumber;
    }

    public List<IDocumentProperties.Heading> getOutline() {
        return outline;
    }
}
