/*
 * Wraps a Word document exported for round-trip editing and turns it, on demand, into HTML plus
 * the work item, heading and comment data found in it. Construction reads the module URI, revision
 * and read-only settings from the package's custom properties. init runs a DocumentVisitor over
 * the main document once, cleans the resulting HTML and stores the outputs. The changed-data and
 * comment getters call init themselves, while getHTMLDocument and getHeadingCommentsMap return
 * null until it has run. The location data map must be set before init when the document contains
 * work item blocks.
 */
package com.cydevia.alm.tracker.internal.roundtrip.wml;

import com.cydevia.alm.tracker.internal.importers.word.WmlDocumentParser;
import com.cydevia.alm.tracker.internal.model.ModuleReferenceCache;
import com.cydevia.alm.tracker.internal.roundtrip.IRoundtripDocument;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLCleaner;
import com.cydevia.ooxml.RichText;
import com.cydevia.ooxml.internal.FieldReadOnlySettings;
import com.cydevia.ooxml.internal.WorkItemReadOnlySettings;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.wml.SdtReader;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.subterra.base.SubterraURI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.docx4j.openpackaging.parts.DocPropsCustomPart;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtRun;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

public class RoundtripWmlDocument implements IRoundtripDocument {
    
	public static final String TAG_WORK_ITEM = "workItem";
	public static final String TAG_HTML_BLOCK = "htmlBlock";

    /**
     * Where a work item sits in the module: level, layout, whether it is external, and its
     * revision, all fixed at construction.
     */
    public static class WorkItemLocationData {

        private final int level;
        private final int layout;
        private final boolean external;
        private final String revision;

        public WorkItemLocationData(int level, int layout, boolean external, String revision) {
            super();
            this.level = level;
            this.layout = layout;
            this.external = external;
            this.revision = revision;
        }

        public int getLevel() {
            return level;
        }

        public int getLayout() {
            return layout;
        }

        public boolean isExternal() {
            return external;
        }

        public String getRevision() {
            return revision;
        }
    }

    private WmlDocument wmlDocument;
    private ITrackerProject project;
    private ModuleReferenceCache<WorkItemLocationData> locationDataMap;
    private ILogger log;
    
    // output data
    private RichText htmlDocument;
    /**
     * Null until init runs; once set it marks the conversion as done, so init converts at most
     * once.
     */
    private ModuleReferenceCache<WordWorkItemData> changedDataMap;
    private Map<WorkItemId, WordWorkItemData> headingDataMap;
    private Map<String, CommentData> commentDataMap;
    private Map<WorkItemId, List<String>> headingCommentsMap;
    @Nullable
    private SubterraURI moduleUri;
    private String moduleRevision;
    private FieldReadOnlySettings readOnlySettings;
    private WorkItemReadOnlySettings workItemSettings;

    public RoundtripWmlDocument(WmlDocument wmlDocument, ITrackerProject project, ILogger log) {
        this.wmlDocument = wmlDocument;
        this.project = project;
        this.log = log;
        readProperties();
    }

    public void setWorkItemLocationDataMap(ModuleReferenceCache<WorkItemLocationData> moduleReferenceCache) {
        this.locationDataMap = moduleReferenceCache;
    }

    public WmlDocument getWmlDocument() {
        return wmlDocument;
    }

    /**
     * The module URI stays null when the property is missing or empty; the work item settings stay
     * null when no project was given.
     */
    private void readProperties() {
        DocPropsCustomPart propsCustomPart = wmlDocument.getPackage().getDocPropsCustomPart();
        String moduleUriStr = textOf(propsCustomPart.getProperty("Cydevia Module URI"));
        if (!ObjectUtils.emptyString(moduleUriStr)) {
            moduleUri = SubterraURI.fromString(moduleUriStr);
        }
        moduleRevision = textOf(propsCustomPart.getProperty("Cydevia Revision"));
        readOnlySettings = FieldReadOnlySettings.deserialize(wmlDocument);
        if (project != null) {
            workItemSettings = WorkItemReadOnlySettings.deserialize(wmlDocument, project.getId());
        }
    }

    /** The text of a custom property (docx4j gives the property, not its value), null without it. */
    @Nullable
    private static String textOf(@Nullable org.docx4j.docProps.custom.Properties.Property property) {
        return property == null ? null : property.getLpwstr();
    }

    @Nullable
    @Override
    public SubterraURI getModuleUri() {
        return this.moduleUri;
    }

    @Override
    public String getModuleRevision() {
        return moduleRevision;
    }

    @Override
    public boolean isDocumentLocked() {
        return readOnlySettings.isDocumentLocked();
    }

    @Override
    public FieldReadOnlySettings getReadOnlySettings() {
        return readOnlySettings;
    }

    @Override
    public WorkItemReadOnlySettings getWorkItemSettings() {
        return workItemSettings;
    }

    /**
     * Each check reads the control's tag through a new SdtReader; the run checks pass no enclosing
     * paragraph.
     */
    public boolean isWorkItem(SdtBlock sdtBlock) {
        return TAG_WORK_ITEM.equals(SdtReader.createReader(sdtBlock, wmlDocument).getTag());    	
    }

    public boolean isHtmlBlock(SdtBlock sdtBlock) {
        return TAG_HTML_BLOCK.equals(SdtReader.createReader(sdtBlock, wmlDocument).getTag());    	
    }

    public boolean isWorkItemLink(SdtRun sdtRun) {
        return "workItemLink".equals(SdtReader.createReader(sdtRun, null, wmlDocument).getTag());    
    }

    public boolean isDocumentLink(SdtRun sdtRun) {
        return "documentLink".equals(SdtReader.createReader(sdtRun, null, wmlDocument).getTag());    
    }

    /**
     * Needs a non-null project, since the result cache is keyed by its id.
     */
    public void init() {
        if (changedDataMap == null) {
            changedDataMap = new ModuleReferenceCache<WordWorkItemData>(project.getId());
            headingDataMap = new HashMap<WorkItemId, WordWorkItemData>();
            Document result;
            try {
                result = DOMHelper.createDocument();
            } catch (ParserConfigurationException e) {
                throw new RuntimeException(e);
            }
            CommentWml2HtmlVisitor wml2HtmlVisitor = new CommentWml2HtmlVisitor(this, result);
            DocumentVisitor visitor = new DocumentVisitor(this, wml2HtmlVisitor, project, locationDataMap, log);
            // The visitor fills the DOM document through its delegate; cleaning, page-break fixing
            // and top-level ids then act on the finished tree before it is wrapped with the
            // delegate's images.
            wmlDocument.acceptMainDocumentVisitor(visitor);
            HTMLCleaner.cleanFromWord(result);
            WmlDocumentParser.fixPageBreaks(result, wmlDocument);
            WmlDocumentParser.addIdToTopLevelElements(result, wmlDocument);
	        htmlDocument = new RichText(result, wml2HtmlVisitor.getImageProvider());
	        // The tracked-change flag comes from the visitor, which also consults its delegate.
	        htmlDocument.setHasTrackedChange(visitor.isTrackedChangeFound());
            // Work item and heading data are copied into this object's maps; the comment data and
            // heading comment maps are kept as returned.
            changedDataMap.putAll(visitor.getWorkItemDataMap());
            headingDataMap.putAll(visitor.getHeadingDataMap());
            commentDataMap = wml2HtmlVisitor.getCommentDataMap();
            headingCommentsMap = visitor.getHeadingCommentsMap();
        }
    }

    @Override
    public RichText getHTMLDocument() {
        return htmlDocument;
    }

    @Override
    public Map<WorkItemId, WordWorkItemData> getChangedHeadingData() {
        init();
        return headingDataMap;
    }

    @Override
    public ModuleReferenceCache<WordWorkItemData> getChangedWorkItemData() {
        init();
        return changedDataMap;
    }

    public Map<String, CommentData> getCommentDataMap() {
        init();
        return commentDataMap;
    }

    public Map<WorkItemId, List<String>> getHeadingCommentsMap() {
        return headingCommentsMap;
    }

}
