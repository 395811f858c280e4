/*
 * Turns the main part of a Word round-trip document into HTML by wrapping a Wml2HtmlVisitor
 * delegate and rewriting what it builds. Table-of-figures and table-of-contents paragraphs are
 * swapped for placeholder elements. Headings and title paragraphs get work item ids and heading
 * data. Structured blocks tagged as work items or HTML blocks become reference elements instead of
 * converted content. Work item values, heading data and heading comment ids collect in maps that
 * the caller reads through the getters after the traversal; counters and seen div ids live on the
 * instance, so reusing one carries that state over.
 */
package com.cydevia.alm.tracker.internal.roundtrip.wml;

import com.cydevia.alm.tracker.internal.importer.ModulePageTool;
import com.cydevia.alm.tracker.internal.model.ModuleReferenceCache;
import com.cydevia.alm.tracker.internal.roundtrip.InvalidRoundTripException;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.wml.DelegatingWmlVisitor;
import com.cydevia.ooxml.wml.ParagraphStyle;
import com.cydevia.ooxml.wml.RoundTripDataManager;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.WmlNode;
import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor;
import com.cydevia.platform.jobs.ILogger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DocumentVisitor extends DelegatingWmlVisitor<Wml2HtmlVisitor> {

    private ILogger log;
    private RoundtripWmlDocument roundTripDocument;
    private WmlDocument wmlDocument;
    private RoundTripDataManager roundTripDataManager;
    private ITrackerProject project;

    /**
     * Level, layout, external flag and revision of work items keyed by project and id, read
     * whenever a work item element is built; it must be non-null once a work item block is met.
     */
    private ModuleReferenceCache<RoundtripWmlDocument.WorkItemLocationData> locationDataMap;
    private ModuleReferenceCache<WordWorkItemData> dataMap;
    /**
     * Heading data keyed by heading id; a later heading with the same id replaces the earlier
     * entry.
     */
    private Map<WorkItemId, WordWorkItemData> headingDataMap = new HashMap<WorkItemId, WordWorkItemData>();
    private Map<WorkItemId, List<String>> headingCommentsMap = new HashMap<WorkItemId, List<String>>();
    /**
     * Div ids already claimed by a paragraph, so a repeated div id yields a fresh generated
     * heading id instead of reusing the stored one.
     */
    private List<BigInteger> uniqueDivIds = new ArrayList<BigInteger>();
    /**
     * Source of generated heading ids: the first heading without a usable stored id gets "1", the
     * next "2", and so on.
     */
    private int headingCounter = 0;

    /**
     * Set by the first table-of-contents paragraph and never cleared, so at most one TOC element
     * is inserted per traversal.
     */
    private boolean tocInserted;

    public DocumentVisitor(RoundtripWmlDocument roundtripDocument, Wml2HtmlVisitor wml2HtmlVisitor, ITrackerProject project,
            ModuleReferenceCache<RoundtripWmlDocument.WorkItemLocationData> locationDataMap,
            ILogger log) {
        super(wml2HtmlVisitor);
        this.roundTripDocument = roundtripDocument;
        this.wmlDocument = roundtripDocument.getWmlDocument();
        this.project = project;
        this.locationDataMap = locationDataMap;
        this.log = log;
        roundTripDataManager = wmlDocument.getRoundTripDataManager();
        dataMap = new ModuleReferenceCache<WordWorkItemData>(project.getId());
    }

    public ModuleReferenceCache<WordWorkItemData> getWorkItemDataMap() {
		return dataMap;
	}
	
	/**
	 * Reports a tracked change when either this visitor or the HTML delegate found one.
	 */
	@Override
	public boolean isTrackedChangeFound() {
		if (super.isTrackedChangeFound() || delegate.isTrackedChangeFound()) {
			return true;
		}
		return false;
	}
    
    /**
     * Uid for the next table-of-figures element, starting at 1 and rising by one per inserted
     * element; tofInserted marks that the current table of figures already has its element.
     */
    private int tofUid = 1;
    private boolean tofInserted = false;
    
    @Override
    public boolean startParagraph(WmlNode<P> paragraph) {
    	// Clears the flag once the delegate is no longer inside a table of figures, so the next
    	// table gets its own element.
    	tofInserted = delegate.isInTof() && tofInserted;
        return super.startParagraph(paragraph);
    }
    
    @Override
    public void endParagraph(WmlNode<P> paragraph) {
        // The TOC/TOF state and the paragraph map are read before super.endParagraph passes the
        // end to the delegate; the delegate's paragraph element is rewritten afterwards.
        boolean toc = delegate.isInTOC();
    	boolean tof = delegate.isInTof() || delegate.wasTofInOneParagraph();
        Wml2HtmlVisitor.IParagraphMap parMap = delegate.getCurrentParagraphMap();
    	tofInserted = tof && tofInserted;
    	super.endParagraph(paragraph);
        if (tof) {
            Element paragraphElement = parMap.getParagraphElement();
        	Element parentElement = (Element) paragraphElement.getParentNode();
        	String currentTOFSequence = delegate.getTOFSequence();
        	// Only the first paragraph of a table of figures with a known sequence gets a TOF
        	// element, placed before it; two separate tables get uids "1" and "2".
        	if (!tofInserted && currentTOFSequence != null) {
        		tofInserted = true;
        		Element tocElement = ModulePageTool.createTOFElement(paragraphElement.getOwnerDocument(), currentTOFSequence, String.valueOf(tofUid++));
        		parentElement.insertBefore(tocElement, paragraphElement);
        	}
        	// A table of figures held in a single paragraph no longer reports isInTof, so the flag
        	// drops here and the next table starts fresh.
        	tofInserted = delegate.isInTof() && tofInserted;
    		// Every paragraph of the table is removed, leaving only the placeholder.
    		parentElement.removeChild(paragraphElement);	        		
        } else {
            Element paragraphElement = parMap.getParagraphElement();
            if (toc) {
            	Element parentElement = (Element) paragraphElement.getParentNode();
            	// The placeholder goes before the first TOC paragraph; that and every later TOC
            	// paragraph are removed.
            	if (!tocInserted) {
            		tocInserted = true;
            		Element tocElement = ModulePageTool.createTOCElement(paragraphElement.getOwnerDocument());
            		parentElement.insertBefore(tocElement, paragraphElement);
            	}
        		parentElement.removeChild(paragraphElement);	        		
            } else {
                ParagraphStyle paragraphStyle = new ParagraphStyle((P)paragraph.getNode(), wmlDocument);
                boolean isHeading = ModulePageTool.isHeading(paragraphElement);
                // Runs for every paragraph outside a TOC or TOF, not only headings, so any
                // paragraph with a div id claims it in uniqueDivIds.
                WorkItemId currentHeadingId = getHeadingId(paragraph);
                // A paragraph counts as a title only when it is not already a heading.
                boolean isTitle = !isHeading && paragraphStyle.isNonEmptyTitle();
    
                if (isHeading || isTitle) {
                    WordWorkItemData headingData = new WordWorkItemData();
                    // Without a stored id from the round-trip data, a generated id in this project
                    // is used.
                    if (currentHeadingId == null) {
                        currentHeadingId = new WorkItemId(this.project.getId(), String.valueOf(++headingCounter));
                    }
                    headingData.setId(currentHeadingId.getWorkItemId());
    
                    // Comment references and the plain title are read before the heading's
                    // children are removed below; reading them afterwards would find an empty
                    // element.
                    collectHeadingComments(currentHeadingId, paragraphElement);
    
                    String title = HTMLHelper.convertHTMLToPlain(paragraphElement);
                    headingData.setValue("title", title);
                    Element headingElement;
                    // A title paragraph is replaced by a new title tag, while a heading keeps its
                    // own element, emptied and marked with the id.
                    if (isTitle) {
                        headingElement = ModulePageTool.createTitleTag(currentHeadingId, paragraphElement.getOwnerDocument());
                        Node parentNode = paragraphElement.getParentNode();
                        parentNode.insertBefore(headingElement, paragraphElement);
                        parentNode.removeChild(paragraphElement);
                    } else {
                        DOMHelper.removeNodes(paragraphElement.getChildNodes());
                        ModulePageTool.setHeadingElementId(paragraphElement, currentHeadingId);
                        headingElement = paragraphElement;
                    }
                    // The stored element is the one that stays in the HTML output.
                    headingData.setHeadingElement(headingElement);
                    headingDataMap.put(currentHeadingId, headingData);
                }
            }
        }
    }

    /**
     * Finds a stored heading id through the paragraph's div id: the round-trip data must hold a
     * top-level element for that id tagged "h" whose HTML id parses as a work item reference in
     * this project. Null means no usable id: no div id, a div id already seen, no such element, or
     * a reference that does not parse.
     */
    private WorkItemId getHeadingId(WmlNode<P> paragraph) {
        BigInteger divId = getDivId((P)paragraph.getNode());
        if (uniqueDivIds.contains(divId)) {
            return null;
        }
        if (divId != null) {
            uniqueDivIds.add(divId);
            RoundTripDataManager.TopLevelElement topLevelElement = roundTripDataManager.getTopLevelElement(divId);
            if (topLevelElement != null && "h".equals(topLevelElement.getTag())) {
                String htmlId = topLevelElement.getHtmlId();
                if (htmlId != null) {
                    ModuleWorkItemReference reference = ModuleWorkItemReference.fromString(htmlId, project.getId());
                    return reference != null ? reference.getWorkItemId() : null;
                }
            }
        }
        return null;
    }

    /**
     * Reads the div id from the paragraph properties; null when the properties or the div id are
     * absent.
     */
    private static BigInteger getDivId(P p) {
        if (p.getPPr() != null && p.getPPr().getDivId() != null) {
            return p.getPPr().getDivId().getVal();
        }
        return null;
    }

    /**
     * Appends the id of each comment-reference span inside the heading to that heading's list,
     * creating the list on first use; headings without such spans get no entry, and repeated ids
     * are kept.
     */
    private void collectHeadingComments(WorkItemId headingId, Element paragraphElement) {
        List<Node> candidateEls = DOMHelper.getNodes(paragraphElement.getElementsByTagName("span"));
        for (Node node : candidateEls) {
            Element candidate = (Element) node;
            if (ModulePageTool.isCommentReference(candidate)) {
                String commentId = ModulePageTool.getCommentId(candidate);
                List<String> headingCommentIds = headingCommentsMap.get(headingId);
                if (headingCommentIds == null) {
                    headingCommentIds = new ArrayList<String>();
                    headingCommentsMap.put(headingId, headingCommentIds);
                }
                headingCommentIds.add(commentId);
            }
        }
    }

    /**
     * Work item blocks are parsed into field data and replaced by one work item element; HTML
     * blocks become an HTML block element carrying their id; any other block goes to the delegate.
     * The first two cases return false, the fallback returns true.
     */
    public boolean startSdtBlock(WmlNode<SdtBlock> sdtBlock) {
        if (roundTripDocument.isWorkItem(sdtBlock.getNode())) {
        	log.info("found work item block...");
            WordWorkItemData workItemData;
            try {
                // Any InvalidRoundTripException is rethrown unchecked and propagates out of the
                // traversal.
                workItemData = getWorkItemData(sdtBlock.getNode());
            } catch (InvalidRoundTripException e) {
                throw new RuntimeException(e);
            }
            String projectId = workItemData.getProjectId();
            String workItemId = workItemData.getId();
            log.info(" found work item id: " + projectId + "/" + workItemId);
            // Stored under project and work item id, which is what getWorkItemDataMap returns.
            dataMap.put(projectId, workItemId, workItemData);
            Element workItemEl = createWorkItemElement(projectId, workItemId, delegate.getDocument());
            delegate.getCurrent().appendChild(workItemEl);
            return false;
        } else if (roundTripDocument.isHtmlBlock(sdtBlock.getNode())) {
        	log.info("found html block...");
            String htmlBlockId = getHtmlBlockId(sdtBlock.getNode());
            Element htmlBlockEl = ModulePageTool.createHtmlBlockElement(htmlBlockId, delegate.getDocument());
            delegate.getCurrent().appendChild(htmlBlockEl);
            return false;
        } else {
            delegate.startSdtBlock(sdtBlock);
        }
        return true;
    }

    /**
     * Builds the work item placeholder whose id attribute encodes project, id, layout, level,
     * external flag and revision; without location data these fall back to 0, 0, false and null.
     * This project's id is passed when the reference is turned into a string.
     */
    private Element createWorkItemElement(String projectId, String id, Document doc) {
        Element el = doc.createElement(ModulePageTool.getWorkItemTag());
        RoundtripWmlDocument.WorkItemLocationData locationData = locationDataMap.get(projectId, id);
        WorkItemId workItemId = new WorkItemId(projectId, id);
        int level = locationData != null ? locationData.getLevel() : 0;
        int layout = locationData != null ? locationData.getLayout() : 0;
        boolean external = locationData != null && locationData.isExternal();
        String revision = locationData != null ? locationData.getRevision() : null;
        el.setAttribute("id",
                new ModuleWorkItemReference(workItemId, layout, level, external, revision).toString(this.project.getId()));
        return el;
    }

    /**
     * Runs an HTMLBlockVisitor over this block alone and returns the id it found, null if there
     * was none.
     */
    private String getHtmlBlockId(SdtBlock sdtBlock) {
        HTMLBlockVisitor visitor = new HTMLBlockVisitor(roundTripDocument);
        wmlDocument.acceptVisitor(sdtBlock, visitor);
        return visitor.getHtmlBlockId();
    }
    
    /**
     * Runs a WorkItemVisitor over the block to gather its id, field values and comment data, then
     * packs them into one record.
     */
    private WordWorkItemData getWorkItemData(SdtBlock sdtBlock) throws InvalidRoundTripException {
        WorkItemVisitor visitor = new WorkItemVisitor(roundTripDocument, project.getId());
        wmlDocument.acceptVisitor(sdtBlock, visitor);
        WorkItemId workItemId = visitor.getWorkItemId();
        Map<String, Object> values = visitor.getValues();
        return createWorkItemData(workItemId, values, visitor.getCommentDataMap());
    }

    private WordWorkItemData createWorkItemData(WorkItemId workItemId, Map<String, Object> values,
            Map<String, CommentData> commentDataMap)
                    throws InvalidRoundTripException {
        String id = workItemId.getWorkItemId();
        // A work item id without a project falls back to this document's project.
        String workItemProjectId = workItemId.getProjectId() != null ? workItemId.getProjectId() : project.getId();
        WordWorkItemData data = new WordWorkItemData();
        data.setId(id);
        data.setProjectId(workItemProjectId);
        data.setCommentDataMap(commentDataMap);
        // Each collected value is set on the record under its own key.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            data.setValue(entry.getKey(), entry.getValue());
        }
        return data;
    }

    public Map<WorkItemId, WordWorkItemData> getHeadingDataMap() {
        return headingDataMap;
    }

    public Map<WorkItemId, List<String>> getHeadingCommentsMap() {
        return headingCommentsMap;
    }
}
