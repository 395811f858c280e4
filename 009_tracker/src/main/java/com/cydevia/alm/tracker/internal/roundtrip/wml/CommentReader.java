/*
 * Turns one docx comment into a CommentData, building it once and caching it. The first
 * getCommentData call copies the author, initials and date. It then walks the comment's
 * block-level content with one visitor. That visitor renders HTML into a new html/body DOM and
 * also takes the Cydevia id from an inline control tagged id. Later calls return the cached
 * object.
 */
package com.cydevia.alm.tracker.internal.roundtrip.wml;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.ooxml.RichText;
import com.cydevia.ooxml.wml.DelegatingWmlVisitor;
import com.cydevia.ooxml.wml.SdtReader;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.WmlNode;
import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.ParserConfigurationException;

import org.docx4j.wml.Comments;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtRun;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CommentReader {

    private WmlDocument wmlDocument;
    private Comments.Comment comment;
    /**
     * Null until the first getCommentData call builds it; every call after that returns this same
     * object.
     */
    private CommentData commentData;

    public CommentReader(WmlDocument wmlDocument, Comments.Comment comment) {
        this.wmlDocument = wmlDocument;
        this.comment = comment;
    }

    public CommentData getCommentData() {
        if (commentData == null) {
            CommentData data = new CommentData(comment.getId());
            data.setAuthor(comment.getAuthor());
            data.setInitials(comment.getInitials());
            XMLGregorianCalendar xmlDate = comment.getDate();
            // A comment without a date leaves the date null instead of failing.
            if (xmlDate != null) {
                data.setDate(xmlDate.toGregorianCalendar().getTime());
            }

            Document doc;
            try {
                doc = DOMHelper.createDocument();
            } catch (ParserConfigurationException e) {
                // The checked parser exception is rethrown unchecked, so callers of getCommentData
                // need not declare it.
                throw new RuntimeException(e);
            }
            Element htmlEl = doc.createElement("html");
            doc.appendChild(htmlEl);
            // Rendered HTML goes under body. The whole DOM document later becomes the RichText,
            // using the HTML visitor's image provider.
            Element bodyEl = DOMHelper.createChildElement(htmlEl, "body");
            Wml2HtmlVisitor wml2HtmlVisitor = new Wml2HtmlVisitor(wmlDocument, bodyEl, doc);
            CommentVisitor commentVisitor = new CommentVisitor(wmlDocument, wml2HtmlVisitor);

            // One visitor pass both renders HTML through the delegate and picks up the id control,
            // so the Cydevia id is known only after this loop.
            for (Object child : comment.getEGBlockLevelElts()) {
                wmlDocument.acceptVisitor(child, commentVisitor);
            }
            data.setCydeviaId(commentVisitor.getCydeviaId());
            data.setText(new RichText(doc, wml2HtmlVisitor.getImageProvider()));
            commentData = data;
        }
        return commentData;
    }

    /**
     * Forwards every callback to the wrapped HTML visitor through super, so rendering is
     * unchanged. It also reads inline content controls to find the Cydevia id.
     */
    private class CommentVisitor extends DelegatingWmlVisitor<Wml2HtmlVisitor> {

        private WmlDocument wmlDocument;
        private P parentP;
        private String cydeviaId;

        public CommentVisitor(WmlDocument wmlDocument, Wml2HtmlVisitor wml2HtmlVisitor) {
            super(wml2HtmlVisitor);
            this.wmlDocument = wmlDocument;
        }

        public String getCydeviaId() {
            return cydeviaId;
        }

        @Override
        public boolean startParagraph(WmlNode<P> paragraph) {
            super.startParagraph(paragraph);
            // The current paragraph is kept so SdtReader can be created with it. It is cleared at
            // paragraph end, so a control outside a paragraph is read with null.
            this.parentP = paragraph.getNode();
            return true;
        }

        @Override
        public void endParagraph(WmlNode<P> paragraph) {
            super.endParagraph(paragraph);
            this.parentP = null;
        }

        @Override
        public boolean startSdtRun(WmlNode<SdtRun> sdtRun) {
            super.startSdtRun(sdtRun);
            // Forwards first, then reads the control. Returning true keeps visiting the control's
            // content, so its text is rendered into the HTML as well.
            processSdt(SdtReader.createReader(sdtRun.getNode(), parentP, wmlDocument));
            return true;
        }

        private void processSdt(SdtReader reader) {
            String field = reader.getTag();
            // Untagged controls are ignored. Only the tag id sets the value, and a later id
            // control overwrites an earlier one.
            if (!ObjectUtils.emptyString(field)) {
                if ("id".equals(field)) {
                    cydeviaId = getPlainTextValue(reader.getValue());
                }
            }
        }

        /**
         * A Text value is flattened to plain text. Any other value is cast to String, so null
         * stays null.
         */
        private String getPlainTextValue(Object value) {
            if (value instanceof Text) {
                return ((Text) value).convertToPlainText().getContent();
            }
            return (String) value;
        }

    }
}
