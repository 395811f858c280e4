/*
 * Renders WML to HTML like its base visitor, with extra handling for round trips. Inline controls
 * that are work item or document links become span elements whose id carries the link. Other
 * content controls are skipped while skipSdt is set, which is the default, but the comment
 * references inside them are kept. Each comment reference is read through CommentReader, stored in
 * a map, and written as a reference element built by ModulePageTool. Paragraphs left empty by
 * skipping title or workItemSpacing controls are removed at paragraph end.
 */
package com.cydevia.alm.tracker.internal.roundtrip.wml;

import com.cydevia.alm.tracker.internal.importer.ModulePageTool;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.ooxml.wml.AbstractWmlVisitor;
import com.cydevia.ooxml.wml.SdtReader;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.WmlNode;
import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.wml.Comments;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Tag;
import org.docx4j.wml.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CommentWml2HtmlVisitor extends Wml2HtmlVisitor {

    private RoundtripWmlDocument roundTripDocument;
    /**
     * Keyed by Cydevia id, or "_" plus the WML id; a repeated key keeps the last comment put.
     */
    private Map<String, CommentData> commentDataMap = new HashMap<String, CommentData>();
    /**
     * While true, content controls that are not work items or links are not rendered; only their
     * comment references are emitted.
     */
    private boolean skipSdt = true;
    /**
     * Set when a link's own visitor finds a tracked change, since that walk bypasses the base
     * visitor.
     */
    private boolean localTrackedChangeFound = false;
    /**
     * Per-paragraph flags: reset in startParagraph and read in endParagraph.
     */
    private boolean containsTitle;
    private boolean containsWorkItemSpacing;

    public CommentWml2HtmlVisitor(RoundtripWmlDocument roundTripDocument, Document targetDocument) {
        super(roundTripDocument.getWmlDocument(), targetDocument);
        this.roundTripDocument = roundTripDocument;
    }

    public CommentWml2HtmlVisitor(RoundtripWmlDocument roundTripDocument, Element targetElement) {
        super(roundTripDocument.getWmlDocument(), targetElement);
        this.roundTripDocument = roundTripDocument;
    }

    public void setSkipSdt(boolean skipSdt) {
        this.skipSdt = skipSdt;
    }

    public Map<String, CommentData> getCommentDataMap() {
        return commentDataMap;
    }

    @Override
    public void visitCommentReference(WmlNode<R.CommentReference> commentReference) {
        visitCommentReference(commentReference.getNode().getId());
    }

    private void visitCommentReference(BigInteger commentId) {
        WmlDocument wmlDocument = roundTripDocument.getWmlDocument();
        Comments.Comment comment = wmlDocument.getComment(commentId);
        // A reference whose comment is absent from the document is dropped, with no map entry and
        // no element.
        if (comment == null) {
            return;
        }
        CommentReader reader = new CommentReader(wmlDocument, comment);
        CommentData commentData = reader.getCommentData();
        String cydeviaId = commentData.getCydeviaId();
        // comments without a Cydevia id are keyed by their WML id prefixed with "_"
        String id = cydeviaId != null ? cydeviaId : "_" + commentId;
        commentDataMap.put(id, commentData);
        // The element is appended at the current output position, so the comment stays anchored
        // where its reference was met.
        Element commentEl = ModulePageTool.createCommentReference(id, getDocument());
        getCurrent().appendChild(commentEl);
    }

    private void visitCommentReferences(List<BigInteger> commentIds) {
        for (BigInteger commentId : commentIds) {
            visitCommentReference(commentId);
        }
    }

    @Override
    public boolean isTrackedChangeFound() {
        // True if either the base visitor or any link walk found a tracked change.
        if (!super.isTrackedChangeFound() && !localTrackedChangeFound) {
            return false;
        }
        return true;
    }

    /**
     * Link controls are walked by their own visitor. It yields the value of the inner control
     * tagged params, plus a label built from text outside inner controls. If params is null or
     * empty, nothing is emitted.
     */
    private void visitLink(SdtRun sdtRun, boolean documentLink) {
        WmlDocument wmlDocument = roundTripDocument.getWmlDocument();
        HyperlinkVisitor visitor = new HyperlinkVisitor(wmlDocument);
        wmlDocument.acceptVisitor(sdtRun, visitor);
        if (visitor.isTrackedChangeFound()) {
            localTrackedChangeFound = true;
        }
        String params = visitor.getParams();
        String label = visitor.getLabel();
        if (!ObjectUtils.emptyString(params)) {
            Element spanEl = DOMHelper.createChildElement(getCurrent(), "span");
            // Work item links use the macro prefix and ignore the label. For example, params
            // "WI-1" gives the id "cydevia_wiki macro name=workitem;params=WI-1".
            String idPrefix = documentLink ? "WIKI_LINK:" : "cydevia_wiki macro name=workitem;params=";
            if (documentLink) {
                if (!ObjectUtils.emptyString(label)) {
                    // The label replaces whatever follows the first "|". For example, params
                    // "Space/Page|Old" with label "New" becomes "Space/Page|New". Without a "|",
                    // "Space/Page" becomes "Space/Page|New". An empty label leaves params
                    // unchanged.
                    if (params.contains("|")) {
                        params = params.substring(0, params.indexOf("|") + 1) + label;
                    } else {
                        params = params + "|" + label;
                    }
                }
            }
            spanEl.setAttribute("id", idPrefix + params);
        }
    }

    /**
     * Gathers the params value and the label of one link control without rendering anything.
     */
    private class HyperlinkVisitor extends AbstractWmlVisitor {

        private final String PARAMS = "params";
        private final StringBuilder builder;

        private WmlDocument wmlDocument;
        private String params;
        private P parentP;
        /**
         * A single flag, not a depth count. startSdtRun sets it and endSdtRun clears it, and text
         * is added to the label only while it is false.
         */
        private boolean insideSdt = false;

        public HyperlinkVisitor(WmlDocument wmlDocument) {
            this.wmlDocument = wmlDocument;
            this.builder = new StringBuilder();
        }

        public String getParams() {
            return params;
        }

        public String getLabel() {
            return builder.toString();
        }

        @Override
        public boolean startParagraph(WmlNode<P> paragraph) {
            super.startParagraph(paragraph);
            this.parentP = paragraph.getNode();
            return true;
        }

        @Override
        public void endParagraph(WmlNode<P> paragraph) {
            super.endParagraph(paragraph);
            this.parentP = null;
        }

        @Override
        public void visitText(WmlNode<Text> text) {
            if (!insideSdt) {
                this.builder.append(text.getNode().getValue());
            }
        }

        @Override
        public boolean startSdtRun(WmlNode<SdtRun> sdtRun) {
            super.startSdtRun(sdtRun);
            insideSdt = true;
            processSdt(SdtReader.createReader(sdtRun.getNode(), parentP, wmlDocument));
            return true;
        }

        @Override
        public void endSdtRun(WmlNode<SdtRun> sdtRun) {
            super.endSdtRun(sdtRun);
            insideSdt = false;
        }

        private void processSdt(SdtReader reader) {
            String field = reader.getTag();
            // Only a control tagged params sets the value; a later one overwrites an earlier one.
            if (field != null) {
                if (PARAMS.equals(field)) {
                    params = getPlainTextValue(reader.getValue());
                }
            }
        }

        private String getPlainTextValue(Object value) {
            if (value instanceof com.cydevia.core.util.types.Text) {
                return ((com.cydevia.core.util.types.Text) value).convertToPlainText().getContent();
            }
            return (String) value;
        }

    }

    @Override
    public boolean startSdtBlock(WmlNode<SdtBlock> sdtBlock) {
        super.startSdtBlock(sdtBlock);
        // Work item blocks are always entered, whatever skipSdt says.
        if (roundTripDocument.isWorkItem(sdtBlock.getNode())) {
            return true;
        }
        if (skipSdt) {
            // The skipped block is not rendered, but the comment references inside it are still
            // emitted, so those comments keep their anchor.
            visitCommentReferences(collectCommentIds(sdtBlock));
            return false;
        }
        return true;
    }

    @Override
    public boolean startSdtRun(WmlNode<SdtRun> sdtRun) {
        // Link checks run before the skipSdt check, so links are converted even while other
        // controls are skipped.
        if (roundTripDocument.isWorkItemLink(sdtRun.getNode())) {
            visitLink(sdtRun.getNode(), false);
            return false;
        }
        if (roundTripDocument.isDocumentLink(sdtRun.getNode())) {
            visitLink(sdtRun.getNode(), true);
            return false;
        }
        if (skipSdt) {
            // Records title and spacing controls so endParagraph can remove the paragraph if
            // skipping them left it empty.
            if (detectSdtTag(sdtRun, "title")) {
                containsTitle = true;
            }
            if (detectSdtTag(sdtRun, "workItemSpacing")) {
                containsWorkItemSpacing = true;
            }
            visitCommentReferences(collectCommentIds(sdtRun));
            return false;
        }
        // With skipping off, any other inline control is handled by the base visitor.
        return super.startSdtRun(sdtRun);
    }

    private boolean detectSdtTag(WmlNode<SdtRun> node, String tagValue) {
        SdtRun sdtRun = (SdtRun) node.getNode();
        SdtPr sdtPr = sdtRun.getSdtPr();
        if (sdtPr != null) {
            Tag tag = sdtPr.getTag();
            // The tag value is trimmed before comparing, so a tag such as " title " still matches.
            if (tag != null && tagValue.equals(tag.getVal().trim())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean startParagraph(WmlNode<P> paragraph) {
        containsTitle = false;
        containsWorkItemSpacing = false;
        return super.startParagraph(paragraph);
    }

    @Override
    public void endParagraph(WmlNode<P> paragraph) {
        // drop paragraphs left empty after skipping title or spacing controls
        Element paragraphEl = getCurrentParagraphMap().getParagraphElement();
        // Removed only if the paragraph element has no child nodes and held a title or spacing
        // control. A comment reference emitted from the skipped control is a child, so it keeps
        // the paragraph.
        if (paragraphEl.getChildNodes().getLength() == 0 && (containsTitle || containsWorkItemSpacing)) {
            Node parent = paragraphEl.getParentNode();
            parent.removeChild(paragraphEl);
        }
        super.endParagraph(paragraph);
    }

    /**
     * Walks the node only to record comment reference ids, in the order the walk meets them.
     */
    private List<BigInteger> collectCommentIds(Object node) {
        CommentCollectingVisitor visitor = new CommentCollectingVisitor();
        roundTripDocument.getWmlDocument().acceptVisitor(node, visitor);
        return visitor.getCommentIds();
    }

    /**
     * Repeated ids are kept in the list. Emitting them again reuses the same map key, so the last
     * comment put wins.
     */
    private static class CommentCollectingVisitor extends AbstractWmlVisitor {

        private List<BigInteger> commentIds = new ArrayList<BigInteger>();

        @Override
        public void visitCommentReference(WmlNode<R.CommentReference> commentReference) {
            super.visitCommentReference(commentReference);
            commentIds.add(commentReference.getNode().getId());
        }

        public List<BigInteger> getCommentIds() {
            return commentIds;
        }

    }

}
