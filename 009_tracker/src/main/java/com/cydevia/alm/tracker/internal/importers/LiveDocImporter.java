/*
 * Imports work items from an uploaded LiveDoc file into a project. The input is buffered, loaded
 * as a structured document under a location derived from the project's root document location, and
 * validated. Its work items are then handed to StorageConverter, which saves copies in the
 * project. Services, persistence engine and format are injected through setters and all must be
 * set before doImport runs. The raw bytes are read twice: once as the structured document, and
 * once as a plain DOM from which embedded attachment data is pulled on demand.
 */
package com.cydevia.alm.tracker.internal.importers;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IDocument;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.importer.IImportConfiguration;
import com.cydevia.alm.tracker.importer.IImporter;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.IPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentFactory;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.usdp.persistence.document.impl.DOMNodeDelegate;
import com.cydevia.usdp.persistence.document.impl.excel.ExcelDocument;
import com.cydevia.usdp.persistence.document.impl.word.AttachmentUtils;
import com.cydevia.usdp.persistence.document.impl.word.WordDocument;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;

public class LiveDocImporter implements IImporter {
    /**
     * Import parameter key; a Boolean value asks that the document's own work item ids be kept.
     */
    private static final String PARAM_PRESERVE_WORK_ITEM_IDS = "preserve_work_item_ids";

	private ITrackerService trackerService;    
    private IProjectService projectService;
    private IDataService dataService;
    private IPersistenceEngine engine;
    private String format;
	
    /**
     * Also caches the tracker's data service, so this setter must run before doImportInternal,
     * which uses dataService.
     */
    public void setTrackerService(ITrackerService service) {
        this.trackerService = service;
        this.dataService = service.getDataService();
    }
    
    public void setProjectService(IProjectService service) {
        this.projectService = service;
    }

    public void setPersistenceEngine(IPersistenceEngine value) {
        this.engine = value;
    }

    public void setFormat(String value) {
        this.format = value;
    }
    
    @Override
    public void doImport(IImportConfiguration config, ILogger log) throws Exception {
        // The policy check happens before any input is read, so an unlicensed call consumes
        // nothing.
        if(!trackerService.getTrackerPolicy().canUseLiveDocsImport()) {
            throw new RuntimeException("You need Enterpise License to use this feature.");
        }
        List importedIds = doImportInternal(config, log);
        log.info("Imported " + importedIds.size() + " Work Items: " + importedIds);        
    }    

    /**
     * Returns the ids of the newly saved work items, in the order StorageConverter produced them.
     */
    public List doImportInternal(IImportConfiguration config, ILogger log) throws Exception {
        boolean preserveIds = false;
        // An absent parameter leaves preserveIds false; a non-Boolean value would fail the cast.
        if (config.getParameter(PARAM_PRESERVE_WORK_ITEM_IDS) != null) {
            preserveIds = (Boolean) config.getParameter(PARAM_PRESERVE_WORK_ITEM_IDS);
        }
        // The whole stream is buffered because the bytes are parsed twice, once by createDocument
        // and once by DOMHelper below.
        byte[] input = StreamUtils.suckStreamThenClose(config.getInput());
        IDocumentsManager docMgr = trackerService.getDocumentsManager();
        // Work items are saved into this project, so a context with no project is rejected.
        IProject project = projectService.getProjectForContextId(config.getContextId());
        if (project == null) {
            throw new Exception("Project scope is required");
        }
        ILocation loc = docMgr.getRootDocumentLocation(project);
        IDocument doc = createDocument(loc, format, new ByteArrayInputStream(input));
        // Validity includes the duplicate-id marking done in createDocument.
        if (!doc.isValid()) {
        	throw new RuntimeException("Document is not valid. Please check the document format and uniqueness of Work Item IDs."); 
        }
        if (doc.getObjectIds().isEmpty()) {
        	throw new RuntimeException("Nothing to import");
        }
        StorageConverter converter = new StorageConverter(dataService, docMgr); 
        // Only objects of the WorkItem prototype are converted directly; comments and work records
        // follow through their work items.
        List workItemIds = doc.getObjectIds(dataService.getPrototype("WorkItem"));
        log.info("Found " + workItemIds.size() + " Work Items");
        // The raw DOM is kept so the provider below can extract attachment binaries by id while
        // conversion runs.
        final Document docRaw = DOMHelper.parseDocument(new ByteArrayInputStream(input), null);
        StorageConverter.IAttachmentProvider attProvider = new StorageConverter.IAttachmentProvider() {
			@Override
			public InputStream getData(String attachmentId) {
                // Each call searches the root element again and wraps the bytes in a fresh stream.
                byte[] binData = AttachmentUtils.getBinData(DOMNodeDelegate.INSTANCE, docRaw.getDocumentElement(), attachmentId);
                return new ByteArrayInputStream(binData);			
            }
		};
        return converter.convertToXML(doc, workItemIds, project, preserveIds, attProvider);
    }
    
    

    /**
     * Builds a storage-backed structured document for the content, using a location made by
     * appending "." + format + ".import" to the given one; for format "fmt" the appended part is
     * ".fmt.import".
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public IDocument createDocument(ILocation location, String format, InputStream content) {
        ILocation loc = location.append("." + format + ".import");
        // May be null; the resulting NullPointerException inside the try is logged and rethrown as
        // WrapperException like any other failure.
        IDocumentStorage ds = getDocumentStorage(loc);
        try {
            IDocumentFactory factory = ds.getDocumentPersistenceModule().getDocumentFactory();
            IStructuredDocument document = (IStructuredDocument)factory.createDocument(ds, loc, format);
            // Excel and Word documents are flagged for duplicate ids before content is set;
            // doImportInternal then rejects them through isValid.
            if (document instanceof ExcelDocument) {
                ((ExcelDocument)document).markInvalidIfHasDuplicates();
            }
            if (document instanceof WordDocument) {
                ((WordDocument)document).markInvalidIfHasDuplicates();
            }
            document.setContent(content);
            document.getContainedObjectIds(false);
            // The structured document is wrapped together with its format and location for the
            // tracker-level IDocument interface.
            return new com.cydevia.alm.tracker.internal.Document(document, format, loc);
        }
        catch (Exception e) {
            Logger.getLogger(this).error(e.getLocalizedMessage());
            throw new WrapperException(e);
        }
    }

    /**
     * Returns the first storage the location's module offers, or null if the module is not a
     * document module or has no storage there.
     */
    public IDocumentStorage getDocumentStorage(ILocation location) {
        IPersistenceModule module = engine.getPersistenceModuleForLocation(location);
        if (module instanceof IDocumentPersistenceModule) {
            Collection storages = ((IDocumentPersistenceModule)module).getDocumentStoragesForLocation(location);
            if (!storages.isEmpty()) {
                return (IDocumentStorage)storages.iterator().next();
            }
        }
        return null;
    }

}
