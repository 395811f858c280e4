// Stand-in for the host OOXML library's Word document visitor: start methods answer whether to walk into the node's children.
package com.cydevia.ooxml.wml;

import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;

public abstract class AbstractWmlVisitor {

    private boolean trackedChangeFound;

    /** True once the walk met an inserted or deleted (tracked) change. */
    public boolean isTrackedChangeFound() {
        return trackedChangeFound;
    }

    void setTrackedChangeFound() {
        trackedChangeFound = true;
    }

    public boolean startDocument(WmlNode<Document> document) {
        return true;
    }

    public void endDocument(WmlNode<Document> document) {
    }

    public boolean startParagraph(WmlNode<P> paragraph) {
        return true;
    }

    public void endParagraph(WmlNode<P> paragraph) {
    }

    public boolean startRun(WmlNode<R> run) {
        return true;
    }

    public void endRun(WmlNode<R> run) {
    }

    public void visitText(WmlNode<Text> text) {
    }

    /** A tab, line or page break inside a run. */
    public void visitBreak(WmlNode<?> breakNode) {
    }

    /** A picture inside a run. */
    public void visitDrawing(WmlNode<?> drawing) {
    }

    /** Field instruction text of a complex field. */
    public void visitInstrText(WmlNode<Text> instrText) {
    }

    /** Begin, separate or end mark of a complex field. */
    public void visitFldChar(WmlNode<org.docx4j.wml.FldChar> fldChar) {
    }

    public void visitCommentReference(WmlNode<R.CommentReference> commentReference) {
    }

    public boolean startHyperlink(WmlNode<P.Hyperlink> hyperlink) {
        return true;
    }

    public void endHyperlink(WmlNode<P.Hyperlink> hyperlink) {
    }

    public boolean startTable(WmlNode<Tbl> table) {
        return true;
    }

    public void endTable(WmlNode<Tbl> table) {
    }

    public boolean startTableRow(WmlNode<Tr> row) {
        return true;
    }

    public void endTableRow(WmlNode<Tr> row) {
    }

    public boolean startTableCell(WmlNode<Tc> cell) {
        return true;
    }

    public void endTableCell(WmlNode<Tc> cell) {
    }

    public boolean startSdtBlock(WmlNode<SdtBlock> sdtBlock) {
        return true;
    }

    public void endSdtBlock(WmlNode<SdtBlock> sdtBlock) {
    }

    public boolean startSdtRun(WmlNode<SdtRun> sdtRun) {
        return true;
    }

    public void endSdtRun(WmlNode<SdtRun> sdtRun) {
    }
}
