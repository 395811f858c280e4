// Stand-in for the host OOXML library's visitor that hands every visit on to a wrapped visitor.
package com.cydevia.ooxml.wml;

import org.docx4j.wml.Document;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;

public class DelegatingWmlVisitor<T extends AbstractWmlVisitor> extends AbstractWmlVisitor {

    protected final T delegate;

    public DelegatingWmlVisitor(T delegate) {
        this.delegate = delegate;
    }

    public T getDelegate() {
        return delegate;
    }

    @Override
    public boolean isTrackedChangeFound() {
        return super.isTrackedChangeFound() || delegate.isTrackedChangeFound();
    }

    @Override
    void setTrackedChangeFound() {
        super.setTrackedChangeFound();
        delegate.setTrackedChangeFound();
    }

    @Override
    public boolean startDocument(WmlNode<Document> document) {
        return delegate.startDocument(document);
    }

    @Override
    public void endDocument(WmlNode<Document> document) {
        delegate.endDocument(document);
    }

    @Override
    public boolean startParagraph(WmlNode<P> paragraph) {
        return delegate.startParagraph(paragraph);
    }

    @Override
    public void endParagraph(WmlNode<P> paragraph) {
        delegate.endParagraph(paragraph);
    }

    @Override
    public boolean startRun(WmlNode<R> run) {
        return delegate.startRun(run);
    }

    @Override
    public void endRun(WmlNode<R> run) {
        delegate.endRun(run);
    }

    @Override
    public void visitText(WmlNode<Text> text) {
        delegate.visitText(text);
    }

    @Override
    public void visitBreak(WmlNode<?> breakNode) {
        delegate.visitBreak(breakNode);
    }

    @Override
    public void visitDrawing(WmlNode<?> drawing) {
        delegate.visitDrawing(drawing);
    }

    @Override
    public void visitInstrText(WmlNode<Text> instrText) {
        delegate.visitInstrText(instrText);
    }

    @Override
    public void visitFldChar(WmlNode<FldChar> fldChar) {
        delegate.visitFldChar(fldChar);
    }

    @Override
    public void visitCommentReference(WmlNode<R.CommentReference> commentReference) {
        delegate.visitCommentReference(commentReference);
    }

    @Override
    public boolean startHyperlink(WmlNode<P.Hyperlink> hyperlink) {
        return delegate.startHyperlink(hyperlink);
    }

    @Override
    public void endHyperlink(WmlNode<P.Hyperlink> hyperlink) {
        delegate.endHyperlink(hyperlink);
    }

    @Override
    public boolean startTable(WmlNode<Tbl> table) {
        return delegate.startTable(table);
    }

    @Override
    public void endTable(WmlNode<Tbl> table) {
        delegate.endTable(table);
    }

    @Override
    public boolean startTableRow(WmlNode<Tr> row) {
        return delegate.startTableRow(row);
    }

    @Override
    public void endTableRow(WmlNode<Tr> row) {
        delegate.endTableRow(row);
    }

    @Override
    public boolean startTableCell(WmlNode<Tc> cell) {
        return delegate.startTableCell(cell);
    }

    @Override
    public void endTableCell(WmlNode<Tc> cell) {
        delegate.endTableCell(cell);
    }

    @Override
    public boolean startSdtBlock(WmlNode<SdtBlock> sdtBlock) {
        return delegate.startSdtBlock(sdtBlock);
    }

    @Override
    public void endSdtBlock(WmlNode<SdtBlock> sdtBlock) {
        delegate.endSdtBlock(sdtBlock);
    }

    @Override
    public boolean startSdtRun(WmlNode<SdtRun> sdtRun) {
        return delegate.startSdtRun(sdtRun);
    }

    @Override
    public void endSdtRun(WmlNode<SdtRun> sdtRun) {
        delegate.endSdtRun(sdtRun);
    }
}
