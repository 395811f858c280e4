/*
 * Walks the Word markup of one work item and collects its id, its editable field values keyed by
 * content-control tag, and its description. The description is read as HTML together with comment
 * data. The paragraph callbacks track the enclosing paragraph so inline controls can be read in
 * context. A counter of nested "fields" controls keeps "id" tags inside them from being taken as
 * the item id. Results are read through the getters after traversal.
 */
package com.cydevia.alm.tracker.internal.roundtrip.wml;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.ooxml.RichText;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.wml.AbstractWmlVisitor;
import com.cydevia.ooxml.wml.SdtReader;
import com.cydevia.ooxml.wml.WmlNode;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtRun;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkItemVisitor extends AbstractWmlVisitor {

    /**
     * Supplies the Word document, the work-item test for blocks, and the read-only settings.
     */
    private RoundtripWmlDocument roundtripDocument;

    private final String projectId;

    private Map<String, Object> valuesMap;

    private WorkItemId workItemId;
    
    /**
     * Set only between a paragraph's start and end callbacks; null outside a paragraph.
     */
    private P parentP;

    private Map<String, CommentData> commentDataMap;

    /**
     * Nesting depth of "fields" controls; each start increments it and each matching end
     * decrements it.
     */
    private int fieldsLevel;

    public WorkItemVisitor(RoundtripWmlDocument roundtripDocument, String projectId) {
        this.roundtripDocument = roundtripDocument;
        this.projectId = projectId;
        valuesMap = new HashMap<String, Object>();
    }

    @Override
    public boolean startParagraph(WmlNode<P> paragraph) {
        parentP = paragraph.getNode();
        return true;
    }

    @Override
    public void endParagraph(WmlNode<P> paragraph) {
        parentP = null;
    }
    
    @Override
    public boolean startSdtRun(WmlNode<SdtRun> sdtRun) {
    	return processSdt(SdtReader.createReader(sdtRun.getNode(), parentP, roundtripDocument.getWmlDocument()));
    }
    
    @Override
    public void endSdtRun(WmlNode<SdtRun> sdtRun) {
    	processSdtEnd(SdtReader.createReader(sdtRun.getNode(), parentP, roundtripDocument.getWmlDocument()));
    }

    public boolean startSdtBlock(WmlNode<SdtBlock> sdtBlock) {
    	// A block recognised as the work item itself yields the description from its whole
    	// content, and its tag is not processed as a field.
    	if (roundtripDocument.isWorkItem(sdtBlock.getNode())) {
            RichText description = readDescription(sdtBlock.getNode());
            if (description != null) {
                valuesMap.put("description", description);
            }
            return true;
        }
        
        return processSdt(SdtReader.createReader(sdtBlock.getNode(), roundtripDocument.getWmlDocument()));
    }

    public void endSdtBlock(WmlNode<SdtBlock> sdtBlock) {
    	processSdtEnd(SdtReader.createReader(sdtBlock.getNode(), roundtripDocument.getWmlDocument()));
    }
    
    private boolean inFields() {
        if (fieldsLevel > 0) {
            return true;
        }
        return false;
    }
    
    private boolean processSdt(SdtReader reader) {
    	String tag = reader.getTag();
    	
        if (tag.equals("fields")) {
            ++fieldsLevel;
            return true;
        }

        // Link controls return false and are never stored as field values.
        if ("workItemLink".equals(tag) ||
            "documentLink".equals(tag)) {
            return false;
        }
        
        if (!ObjectUtils.emptyString(tag)) {
            String field = tag;

            // Only an "id" outside every "fields" container sets the work item id; ids nested
            // inside one are ignored.
            if ("id".equals(field)) {
                if (!inFields()) {
                    workItemId = WorkItemId.fromString(getPlainTextValue(reader.getValue()), projectId);
                }
            } else if (roundtripDocument.getReadOnlySettings().canBeEditable(field)) {
                valuesMap.put(field,reader.getValue());
            }
        }
        
        return true;
    }

    private void processSdtEnd(SdtReader reader) {
    	
    	String tag = reader.getTag();
    	// Mirrors processSdt so that fieldsLevel returns to zero after the container closes.
    	if (tag.equals("fields")) {
            --fieldsLevel;
        }

    }

    /**
     * Any non-Text value is cast to String.
     */
    private String getPlainTextValue(Object value) {
        if (value instanceof Text) {
            return ((Text) value).getContent();
        } else {
            return (String) value;
        }
    }

    /**
     * Renders the block to HTML under a temporary root element, skipping nested controls, and
     * captures the comment data and tracked-change flag. It then strips the wrapper, so
     * "<root><p>x</p></root>" becomes "<p>x</p>".
     */
    private RichText readDescription(SdtBlock sdtBlock) {

        final Document doc;

        try {
            doc = DOMHelper.createDocument();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }

        final Element rootEl = doc.createElement("root");
        doc.appendChild(rootEl);

        CommentWml2HtmlVisitor visitor = new CommentWml2HtmlVisitor(roundtripDocument, rootEl);
        visitor.setSkipSdt(true);
        roundtripDocument.getWmlDocument().acceptVisitor(sdtBlock, visitor);

        // Replaced on each description read, so the map reflects the latest work item block
        // visited.
        commentDataMap = visitor.getCommentDataMap();

        Text text = HTMLHelper.writeNodeToText(rootEl);
        String htmlText = text.getContent();

        final String startTag = "<root>";
        final String endTag = "</root>";

        if (htmlText.startsWith(startTag) && htmlText.endsWith(endTag)) {
            htmlText = htmlText.substring(startTag.length(), htmlText.length() - endTag.length());
            RichText richText = new RichText(Text.html(htmlText), visitor.getImageProvider());
            richText.setHasTrackedChange(visitor.isTrackedChangeFound());
            return richText;
        }

        // Any output not wrapped exactly in the root tags cannot be unwrapped, so reading stops
        // with an error.
        throw new RuntimeException("Unexpected serialized html value: " + htmlText); //$NON-NLS-1$
    }

    public WorkItemId getWorkItemId() {
        return workItemId;
    }

    public Map<String, Object> getValues() {
        return valuesMap;
    }

    public Map<String, CommentData> getCommentDataMap() {
        return commentDataMap;
    }
}
