/*
 * Exports a set of work items into a document built from a template, in the format set by
 * setFormat, and writes the result to a stream. The export checks the license policy, the
 * configuration type and the template, then builds a throwaway document storage and persistence
 * module so that the tracker's document processor can create a structured document at location
 * "export". The template content is loaded first, then each work item's data, its work records and
 * its comments are added, comments having their title merged into their text. The two inner
 * classes serve only this path: they return the module, the engine, the global context and a few
 * fixed answers, and most of their other methods throw UnsupportedOperationException.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportTemplate;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.ITableExportConfiguration;
import com.cydevia.alm.tracker.internal.persistence.TrackerDocumentFactory;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentFactory;
import com.cydevia.subterra.persistence.document.IDocumentLayouter;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentProcessor;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.IIdGenerator;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.location.ResourceConflictException;
import com.cydevia.subterra.persistence.location.UnknownResourceException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LiveDocExporter implements IExporter {
    /**
     * Looked up once when the class is initialised and shared by every instance; export reads only
     * its license policy and never its other services.
     */
    private static ITrackerService trackerService = PlatformContext.getPlatform().
            lookupService(ITrackerService.class);

    /**
     * Handed to the persistence module in export; it stays null there unless setPersistenceEngine
     * was called first.
     */
    private IPersistenceEngine engine;
    /**
     * Used twice: to find the document processor and as the format of the created document, so
     * both must agree.
     */
    private String format;

    public void setPersistenceEngine(IPersistenceEngine engine) {
        this.engine = engine;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Fails fast, in this order, on a missing license, a configuration that is not a table export,
     * or no template, before any document is built.
     */
    @Override
    public void export(IExportConfiguration config, OutputStream out) throws Exception {
        if(!trackerService.getTrackerPolicy().canUseExportToLivedocs()){
            throw new RuntimeException("You need Enterpise License to use this feature.");
        }
        
        // The cast to ITableExportConfiguration further down relies on this check.
        if (!(config instanceof ITableExportConfiguration)) {
            throw new IllegalArgumentException("Unsupported export configuration: " + config.getClass().getName());
        }

        // A null template gives a localised message meant for the user rather than a plain
        // exception.
        if (config.getTemplate() == null) {
            throw new UserFriendlyRuntimeException(Localization.getString("form.document.message.exportTemplateSpecified"));
        }
        IExportTemplate template = config.getTemplate();

        // Storage and module are linked both ways here: the storage hands out the module and the
        // module hands out the engine, which is the path by which the created document can reach
        // the engine.
        ExportDocStorage docStorage = new ExportDocStorage();
        IDocumentProcessor documentProcessor = (new TrackerDocumentFactory()).findDocumentProcessor(this.format);
        ExportDocumentPersistenceModule documentPersistenceModule = new ExportDocumentPersistenceModule();
        docStorage.setDocumentPersistenceModule(documentPersistenceModule);
        documentPersistenceModule.setPersistenceEngine(engine);
        // The cast assumes the processor found for this format creates structured documents; the
        // "export" location is a fixed name, not read from the configuration.
        IStructuredDocument structuredDocument = (IStructuredDocument)documentProcessor.createDocument(docStorage,
                Location.getLocation("export"), this.format);

        // The template becomes the starting content, and every object added below is added into
        // that content.
        InputStream content = template.getContent();

        structuredDocument.setContent(content);

        ITableExportConfiguration tableConfig = (ITableExportConfiguration)config;

        // Objects are added per work item in a fixed order: the item itself, then its work
        // records, then its comments.
        Iterator workItemIterator = tableConfig.getWorkItems().iterator();
        while (workItemIterator.hasNext()) {
            IWorkItem workItem = (IWorkItem)workItemIterator.next();
            // Resolved before getData so the data handed to the document is loaded.
            workItem.resolve();
            try {
                structuredDocument.addContainedObject(((PObject)workItem).getData());

                //add work records to the resulting document
                IPObjectList workRecords = workItem.getWorkRecords();
                workRecords.resolveAll();
                Iterator workRecordIterator = workRecords.iterator();
                while (workRecordIterator.hasNext()) {
                    IWorkRecord workRecord = (IWorkRecord)workRecordIterator.next();
                    structuredDocument.addContainedObject(((PObject)workRecord).getData());
                    // Each record is forgotten once its data is in the document, as comments are
                    // below and the work item is after its block.
                    workRecord.forget();
                }

                // add comments to the resulting document
                IPObjectList comments = workItem.getComments();
                comments.resolveAll();
                Iterator commentIterator = comments.iterator();
                while (commentIterator.hasNext()) {
                    IComment comment = (IComment)commentIterator.next();
                    // Runs before getData so the merged title and text is what goes into the
                    // document.
                    preprocessComment(comment);
                    structuredDocument.addContainedObject(((PObject)comment).getData());
                    comment.forget();
                }
            } catch (RuntimeException e) {
                throw new RuntimeException("Error occurred when exporting work item " + workItem.getId(), e);
            }
            workItem.forget();
        }

        // Read in full, then written, and the caller's stream is closed here, so nothing more can
        // be written to it after export returns.
        InputStream result = structuredDocument.getContent();
        out.write(StreamUtils.suckStreamThenClose(result));
        out.close();
    }

    /**
     * Folds the comment's title into its text. With title "Note": empty or null text becomes plain
     * "Note"; text "done" becomes "Note: done", keeping HTML or plain type; text "Note about x"
     * already starts with the title and is left as it is. An empty title leaves the comment
     * untouched.
     */
    private void preprocessComment(IComment comment) {
        if (ObjectUtils.emptyString(comment.getTitle())) {
            return;
        }

        Text orig = comment.getText();
        String origContent = orig != null ? orig.getContent() : null;
        if ((orig == null) || ObjectUtils.emptyString(origContent)) { // no content -> title
            comment.setValue("text", Text.plain(comment.getTitle())); // use only title
        } else if (!origContent.startsWith(comment.getTitle())) { // content not starting with title -> add title
            String newContent = comment.getTitle() + ": " + orig.getContent();
            if (orig.isHtml()) {
                comment.setValue("text", Text.html(newContent));
            } else {
                comment.setValue("text", Text.plain(newContent));
            }
        }
    }

    /**
     * Minimal storage for one created document that is never saved or read back. Only
     * getDocumentPersistenceModule, getContextId, the two location methods and the two methods at
     * the end return values; every other method throws UnsupportedOperationException, so the
     * export fails if the processor calls one of them.
     */
    private static class ExportDocStorage implements IDocumentStorage {
        /**
         * Set once in export before the document is created, so later calls return a module with
         * the engine already set.
         */
        IDocumentPersistenceModule documentPersistenceModule;

        @Override
        public IDocumentPersistenceModule getDocumentPersistenceModule() {
            return documentPersistenceModule;
        }
        
        public void setDocumentPersistenceModule(IDocumentPersistenceModule docModule) {
            documentPersistenceModule = docModule;
        }

        @Override
        public IContextId getContextId() {
            // The global context stands in for any project context, as the exported document
            // belongs to none.
            return ContextId.getGlobalContextId();
        }

        @Override
        public IIdGenerator getIdGenerator() {
            throw new UnsupportedOperationException();
        }

        public Collection getDocumentStorageLocations() {
            throw new UnsupportedOperationException();
        }

        public boolean isMyLocation(ILocation loc) {
            throw new UnsupportedOperationException();
        }

        public boolean existsDocument(ILocation location) throws PersistenceException {
            throw new UnsupportedOperationException();
        }

        @Override
        public IDocument readDocument(ILocation location)
                throws PersistenceException, UnknownResourceException {
            throw new UnsupportedOperationException();
        }

        public int getAutoPromotion() {
            throw new UnsupportedOperationException();
        }

        public void setAutoPromotion(int autoPromotion) throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        public IDocument readLastPromotedDocument(ILocation location) throws PersistenceException, UnknownResourceException {
            throw new UnsupportedOperationException();
        }

        public void promoteDocument(ILocation location) throws PersistenceException, UnknownResourceException {
            throw new UnsupportedOperationException();
        }

        public boolean hasUnpromotedRevisions(ILocation location) throws PersistenceException, UnknownResourceException {
            throw new UnsupportedOperationException();
        }

        public String getLastPromotedRevision(ILocation location) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteDocument(ILocation location) throws PersistenceException,
                UnknownResourceException, ResourceConflictException {
            throw new UnsupportedOperationException();
        }

        public void moveDocument(ILocation oldLocation, ILocation newLocation) throws PersistenceException,
                UnknownResourceException, ResourceConflictException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void writeDocument(IDocument newDocument) throws PersistenceException,
                UnknownResourceException, ResourceConflictException {
            throw new UnsupportedOperationException();
        }

        public void fixupDocument(IDocument newDocument) throws PersistenceException {
            throw new UnsupportedOperationException();
        }

        @Override
        public ILocation getPrimaryObjectLocation(ILocalId id) throws UnknownObjectException {
            throw new UnsupportedOperationException();
        }

        public Collection getPrimaryObjectLocations(ILocalId id) throws UnknownObjectException {
            throw new UnsupportedOperationException();
        }

        public Collection getObjectIdsForLocation(ILocation loc) {
            throw new UnsupportedOperationException();
        }

        public Collection getObjectIdsForLocation(ILocation loc,
                                                  IDataPrototype prototype) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getDocumentFormatForLocation(ILocation loc) {
            throw new UnsupportedOperationException();
        }

        public IStructuredDocument getDocumentForNewObject(IDataObject newObj) throws PersistenceException {
            throw new UnsupportedOperationException();
        }

        public void loadInternalState(boolean forceLoad) throws PersistenceException {
            throw new UnsupportedOperationException();
        }

        public void saveInternalState(boolean forceDirty, boolean lightSave) throws PersistenceException {
            throw new UnsupportedOperationException();
        }

        public void reinit(boolean dontLoad, boolean dontLoadNextRev, boolean maxMetaInfo) throws PersistenceException {
            throw new UnsupportedOperationException();
        }
        

        public void addObjectPersistenceListener(IObjectPersistenceListener listener) {
            throw new UnsupportedOperationException();
        }

        public void addObjectPersistenceListener(IObjectPersistenceListener listener, Collection specialProtoTypes) {
            throw new UnsupportedOperationException();
        }

        public void removeObjectPersistenceListener(IObjectPersistenceListener listener) {
            throw new UnsupportedOperationException();
        }

        public void stuffObjectPersistenceListener(IObjectPersistenceListener listener, String revision) throws PersistenceException {
            throw new UnsupportedOperationException();
        }


        public Object[] getPrimaryObjectProperty(ILocalId id, String propertyId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Collection getAllPrimaryObjects(String revision, IDataPrototype prototype) {
            throw new UnsupportedOperationException();
        }

        public void shutdownPermanently() {
            throw new UnsupportedOperationException();
        }

        /**
         * No storage root is applied; the location is passed back through ObjectUtils.notNull.
         */
        @NotNull
        public ILocation absolutizeLocation(@Nullable ILocation location) {
            return ObjectUtils.notNull(location);
        }

        /**
         * Same as absolutizeLocation: nothing is stripped, the location only goes through
         * ObjectUtils.notNull.
         */
        @Nullable
        public ILocation relativizeLocationWithNull(@Nullable ILocation location) {
            return ObjectUtils.notNull(location);
        }

        /**
         * Every new object id is accepted without a check, so adding objects never fails on an id
         * conflict.
         */
        public boolean internalCheckNewObjectId(@NotNull ILocalId localId, boolean checkSysmap) {
            return true;
        }

        /**
         * No history is kept for the export document, so null is returned for every id.
         */
        @Nullable
        public List<HistoryRevision> getHistoryRevisions(@NotNull ILocalId localId) {
            return null;
        }

    }
    
    /**
     * Module side of the throwaway storage: getPersistenceEngine returns the engine set in export,
     * getHistoryRevisions returns null and internalCheckNewObjectId returns true; all other
     * methods throw UnsupportedOperationException.
     */
    private static class ExportDocumentPersistenceModule implements IDocumentPersistenceModule {
        IPersistenceEngine persistenceEngine;
        
        /**
         * Called in export right after the storage is given this module, before the document is
         * created.
         */
        public void setPersistenceEngine(IPersistenceEngine engine){
            persistenceEngine = engine;
        }
        @Override
        public IPersistenceEngine getPersistenceEngine() {
            return persistenceEngine;
        }

        public void initModule(boolean cleanInit) throws PersistenceException {
            throw new UnsupportedOperationException();
        }

        public void saveState() throws PersistenceException {
            throw new UnsupportedOperationException();
        }

        public void dispose() {
            throw new UnsupportedOperationException();
        }

        @Override
        public IDocumentFactory getDocumentFactory() {
            throw new UnsupportedOperationException();
        }

        @Override
        public IDocumentLayouter getDocumentLayouter() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Collection getDocumentStorages(IContextId contextId) throws UnknownContextException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Collection getDocumentStoragesForLocation(ILocation location) {
            throw new UnsupportedOperationException();
        }

        public Collection getDocumentStorages() {
            throw new UnsupportedOperationException();
        }

        public void addDocumentStorage(IDocumentStorage documentStorage) {
            throw new UnsupportedOperationException();
        }

        public void removeDocumentStorage(IDocumentStorage documentStorage) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Collection getObjects(Collection ids) throws UnknownObjectException, PersistenceException {
            throw new UnsupportedOperationException();
        }

        public Collection createObjects(Collection objects) throws UnknownObjectException, PersistenceException {
            throw new UnsupportedOperationException();
        }

        public void removeObjects(Collection ids) throws UnknownObjectException, PersistenceException {
            throw new UnsupportedOperationException();
        }

        public void updateObjects(Collection objects) throws ObjectConflictException, UnknownObjectException, PersistenceException {
            throw new UnsupportedOperationException();
        }

        public boolean isManagingObject(SubterraURI objectUri) {
            throw new UnsupportedOperationException();
        }

        public boolean isManagingObject(IDataObject obj) {
            throw new UnsupportedOperationException();
        }

        public Collection getRevisionMetaObjects(SubterraURI id) throws UnknownObjectException, PersistenceException {
            throw new UnsupportedOperationException();
        }

        public boolean isManagingLocation(ILocation location) {
            throw new UnsupportedOperationException();
        }

        public void addObjectPersistenceListener(IObjectPersistenceListener listener) {
            throw new UnsupportedOperationException();
        }

        public void addObjectPersistenceListener(IObjectPersistenceListener listener, Collection specialProtoTypes) {
            throw new UnsupportedOperationException();
        }

        public void removeObjectPersistenceListener(IObjectPersistenceListener listener) {
            throw new UnsupportedOperationException();
        }

        public void stuffObjectPersistenceListener(IObjectPersistenceListener listener, String revision) throws PersistenceException {
            throw new UnsupportedOperationException();
        }

        /**
         * No revisions are tracked, so null is returned for every object.
         */
        @Nullable
        public List<HistoryRevision> getHistoryRevisions(@NotNull SubterraURI objectUri) {
            return null;
        }

        /**
         * Any id is accepted, matching the storage's internalCheckNewObjectId.
         */
        public boolean internalCheckNewObjectId(@NotNull IObjectId id, boolean checkSysmap) {
            return true;
        }
    }
}
