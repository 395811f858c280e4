/*
 * Walks the content of one HTML block and picks out the value of its inline content control tagged
 * "id", which DocumentVisitor uses as the block's id. The open paragraph is remembered so each
 * inline control is read in its context.
 */
package com.cydevia.alm.tracker.internal.roundtrip.wml;

import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.wml.AbstractWmlVisitor;
import com.cydevia.ooxml.wml.SdtReader;
import com.cydevia.ooxml.wml.WmlNode;

import org.docx4j.wml.P;
import org.docx4j.wml.SdtRun;

public class HTMLBlockVisitor extends AbstractWmlVisitor {

    private static final String ID = "id";
    private RoundtripWmlDocument roundTripDocument;
    /**
     * The paragraph that encloses the runs being visited; null between paragraphs.
     */
    private P parentP;
    private String htmlBlockId;

    public HTMLBlockVisitor(RoundtripWmlDocument roundTripDocument) {
        this.roundTripDocument = roundTripDocument;
    }

    public String getHtmlBlockId() {
        return htmlBlockId;
    }

    @Override
    public boolean startParagraph(WmlNode<P> paragraph) {
        this.parentP = paragraph.getNode();
        return true;
    }

    @Override
    public void endParagraph(WmlNode<P> paragraph) {
        this.parentP = null;
    }

    @Override
    public boolean startSdtRun(WmlNode<SdtRun> sdtRun) {
        return processSdt(SdtReader.createReader(sdtRun.getNode(), parentP, roundTripDocument.getWmlDocument()));
    }

    /**
     * Only a control tagged "id" is read, and if several are visited the last one wins; every
     * inline control returns false.
     */
    private boolean processSdt(SdtReader reader) {
        String tag = reader.getTag();
        if (ID.equals(tag)) {
            htmlBlockId = getPlainTextValue(reader.getValue());
        }
        return false;
    }

    /**
     * A Text value gives its content; any other value is cast to String.
     */
    private String getPlainTextValue(Object value) {
        if (value instanceof Text) {
            return ((Text)value).getContent();
        }
        return (String)value;
    }
}
