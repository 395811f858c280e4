/*
 * Exports a tree of work items or revisions into a spreadsheet document by running a
 * persistence-engine document processor against a small in-memory storage. export opens an
 * ExportContext, and its shared properties (duration conversion, current tree level) are filled in
 * while the export runs. exportInternal gets a tree from the configuration and wires storage,
 * module and engine together. It loads template or default content, then walks the tree
 * depth-first through addToDocument, which adds each item's data object followed by its work
 * records. The filled content is then read back, its "workitems" XML mapping removed, and written
 * to the output stream. Subclasses supply only the default initial content.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.exporter.IExportTemplate;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.IPObjectTree;
import com.cydevia.alm.tracker.exporter.ITableExportConfiguration;
import com.cydevia.alm.tracker.exporter.ITreeExportConfiguration;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.internal.persistence.TrackerDocumentFactory;
import com.cydevia.alm.tracker.internal.planning.PlanningConfig;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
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
import com.cydevia.usdp.persistence.ExportContext;
import com.cydevia.usdp.persistence.document.impl.INodeDelegate;
import com.cydevia.usdp.persistence.document.impl.excel.ExcelUtilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exporter into document with persistence engine
 */
public abstract class AbstractPersistenceEngineExporter implements IExporter {

	/**
	 * Names of boolean export parameters read through exportHelper.getBooleanParam, each
	 * defaulting to false when absent; the durations flag is read twice, once for the context and
	 * once for the formatter options.
	 */
	private static final String PARAM_DURATIONS_AS_HOURS = "durations_as_hours";
	private static final String PARAM_USE_OUTLINE_NUMBERS = "useOutlineNumbers";
	private static final String PARAM_WORKITEM_BACK_LINKS = "workitem_back_links";
	private static final String PARAM_REVISION_DERIVED_LINKS = "revision_derived_links";

	/**
	 * Used to turn table configurations into trees, read parameters, build the formatter and
	 * supply revision values.
	 */
	private final IExportHelper exportHelper;
	/**
	 * Handed to the persistence module so the document processor can reach the engine through the
	 * storage.
	 */
	private final IPersistenceEngine engine;
	/**
	 * Selects the document processor from TrackerDocumentFactory.findDocumentProcessor.
	 */
	private final String format;

	public AbstractPersistenceEngineExporter(IExportHelper exportHelper, IPersistenceEngine engine, String format) {
		this.exportHelper = exportHelper;
		this.engine = engine;
		this.format = format;
	}

	@Override
	public void export(IExportConfiguration config, OutputStream out) throws Exception {
		// ExportContext.getProperties() is read statically by fillDocumentContext and
		// addToDocument, so the whole export runs inside this try-with-resources, which closes the
		// context even when the export throws.
		try (ExportContext exportContext = new ExportContext()) {
			exportInternal(config, out);
		}
	}

	private void exportInternal(IExportConfiguration config, OutputStream out) throws Exception {
		// tree configurations supply the tree directly, table configurations are converted into one
		IPObjectTree tree;
		// A configuration implementing both interfaces is treated as a tree; any other type fails
		// here, before anything is written to out.
		if (config instanceof ITreeExportConfiguration) {
			ITreeExportConfiguration treeConfig = (ITreeExportConfiguration) config;
			tree = treeConfig.getWorkItemTree();
		} else if (config instanceof ITableExportConfiguration) {
			ITableExportConfiguration tableConfig = (ITableExportConfiguration) config;
			tree = exportHelper.asTree(tableConfig.getWorkItems());
		} else {
			throw new IllegalArgumentException("Unsupported export configuration: " + config.getClass().getName());
		}

		// The storage returns the module and the module returns this.engine, so the processor
		// reaches the engine only through this chain; both links are set before the document is
		// created.
		IDocumentProcessor documentProcessor = new TrackerDocumentFactory().findDocumentProcessor(this.format);
		ExportDocStorage docStorage = new ExportDocStorage();
		ExportDocumentPersistenceModule documentPersistenceModule = new ExportDocumentPersistenceModule();
		docStorage.setDocumentPersistenceModule(documentPersistenceModule);
		documentPersistenceModule.setPersistenceEngine(this.engine);

		// The duration conversion goes into the shared context before any work item is added to
		// the document.
		fillDocumentContext(config);

		// Cast to IStructuredDocument because addToDocument needs addContainedObject and
		// setContent.
		IStructuredDocument structuredDocument = (IStructuredDocument) documentProcessor.createDocument(docStorage, Location.getLocation("export"), "excel");

		// if a template is specified - get it. Otherwise use the default
		// document.
		IExportTemplate template = config.getTemplate();
		// A configured template takes precedence; with no template the subclass's default content
		// is used.
		InputStream content = template != null ? template.getContent() : this.getDefaultInitialContent();
		structuredDocument.setContent(content);

		// get options. The options specify some additional aspects of the export
		IExportHelper.Options options = new IExportHelper.Options();
		// Each flag is false unless the parameter is present and true; the formatter built from
		// these options renders link and title text in addToDocument.
		options.contextModule = config.getModule();
		options.useDecimalDurations = exportHelper.getBooleanParam(config, PARAM_DURATIONS_AS_HOURS, false);
		options.useOutlineNumbers = exportHelper.getBooleanParam(config, PARAM_USE_OUTLINE_NUMBERS, false);
		options.includeRevisionDerivedLinks = exportHelper.getBooleanParam(config, PARAM_REVISION_DERIVED_LINKS, false);
		options.includeWorkItemBacklinks = exportHelper.getBooleanParam(config, PARAM_WORKITEM_BACK_LINKS, false);
		IExportHelper.IFormatter formatter = exportHelper.getFormatter(options);

		// Every root starts at level 0; addToDocument recurses into children with level + 1.
		Iterator iter = tree.getRootNodes().iterator();
		while (iter.hasNext()) {
			IPObjectTree.IPObjectTreeNode node = (IPObjectTree.IPObjectTreeNode) iter.next();
			addToDocument(node, structuredDocument, config, 0, formatter);
		}

		// Read back the filled document and write it out without its XML mapping.
		InputStream result = structuredDocument.getContent();

		INodeDelegate node = INodeDelegate.Factory.get();
		Object doc = ExcelUtilities.readDocument(result, node);
		ExcelUtilities.removeXmlMapping(doc, "workitems", node);
		ExcelUtilities.writeDocument(doc, config.getCharset(), out, node);
	}

	/**
	 * Sets the hours-per-day conversion only when durations_as_hours is true; for example, if
	 * PlanningConfig.getHoursPerDay() returns 8, convertDurationsDayHours becomes 8. When the flag
	 * is false the property is left untouched. It must run while an ExportContext is open, because
	 * it writes to ExportContext.getProperties().
	 */
	protected void fillDocumentContext(IExportConfiguration config) {
		boolean durationsToHours = exportHelper.getBooleanParam(config, PARAM_DURATIONS_AS_HOURS, false);
		if (durationsToHours) {
			int dayHours = PlanningConfig.getHoursPerDay();
			ExportContext.getProperties().convertDurationsDayHours = new Integer(dayHours);
		}
	}

	/**
	 * Returns null for null or non-HTML text, so the caller keeps the original value. For HTML,
	 * transformImageUrl returns null for every image. transformImageName maps a URL that parses as
	 * a work item image reference with an existing attachment to a localized label wrapped in
	 * spaces. The label uses the attachment title, or the file name when the title is null. Any
	 * other image name becomes an empty string.
	 */
	private Text transformImgUrls(IWorkItem workItem, Text text) {
		if ((text != null) && text.isHtml()) {
			String html = HTMLHelper.transformImgUrlsInHTML(text.getContent(), false, true, new HTMLHelper.IUrlTransformer() {

				public String transformImageUrl(String url) {
					return null;
				}

				public String transformImageName(String url) {
					ImageReference imageReference = ImageReference.fromString(url, ImageReference.Type.WORK_ITEM);

					if (imageReference != null) {
						// The attachment is looked up on the same work item whose field is being
						// transformed, by the id taken from the image reference.
						IAttachment attachment = workItem.getAttachment(imageReference.getAttachmentId().getId());

						if (attachment != null) {
							String name = "";

							if (attachment.getTitle() != null) {
								name = attachment.getTitle();
							} else {
								name = attachment.getFileName();
							}
							return " " + Localization.getString("core.tracker.label.transformImageUrl", new String[] { name }) + " ";
						}
					}
					return "";
				}
			});
			// The transformed HTML is wrapped as a new Text value rather than modifying the
			// original.
			return Text.html(html);
		}
		return null;
	}

	/**
	 * Adds the work item or revision of the node, its work records and its child nodes to the document.
	 */
	protected void addToDocument(IPObjectTree.IPObjectTreeNode workItemNode, IStructuredDocument doc, IExportConfiguration config, int level, IExportHelper.IFormatter formatter) {

		IWorkItem workItem;
		IPObject object = workItemNode.getObject();

		// Live work items are modified in place and exported; any other object is cast to
		// IRevision and rebuilt as a fresh WorkItem instance.
		if (object instanceof IWorkItem) {
			workItem = (IWorkItem) object;

			// The description is re-rendered without comments, with images as plain text and with
			// absolute links, and stored back on the in-memory work item before its data is added.
			IWorkItem.RenderingOptions renderingOptions = new IWorkItem.RenderingOptions();
			renderingOptions.renderComments = false;
			renderingOptions.renderImages = true;
			renderingOptions.renderImagesAsPlainText = true;
			renderingOptions.absoluteLinks = true;
			workItem.setDescription(workItem.renderDescription(workItem.getDescription(), renderingOptions));

			// Only Text custom fields are touched, and only HTML ones are replaced, because
			// transformImgUrls returns null otherwise.
			for (String customField : workItem.getCustomFieldsList()) {
				Object value = workItem.getCustomField(customField);

				if (value instanceof Text) {
					value = transformImgUrls(workItem, (Text) value);

					if (value != null) {
						workItem.setCustomField(customField, value);
					}
				}
			}

			workItem.resolve();
		} else {
			// A node object that is neither IWorkItem nor IRevision fails this cast with
			// ClassCastException.
			IRevision revision = (IRevision) object;
			IProjectService planningService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
			// The new instance is filled field by field from getRevisionWorkItemValues, so it
			// holds only the values that map supplies.
			workItem = (IWorkItem) planningService.getDataService().createInstance("WorkItem");

			Map<String, Object> values = exportHelper.getRevisionWorkItemValues(revision);
			for (Iterator iterator = values.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
				String field = entry.getKey();
				Object value = entry.getValue();
				workItem.setValue(field, value);
			}
		}

		// The shared context carries the current depth (0 for roots) while this node's data object
		// and work records are added.
		ExportContext.getProperties().treeLevel = level;
		// Cast to PObject to reach the underlying data object that the document stores.
		IDataObject dao = ((PObject) workItem).getData();

		// Only live work items get formatted links, title and outline number; rebuilt revision
		// items keep the raw values copied from the revision map.
		if (object instanceof IWorkItem) {
			Collection<String> workItemLinks = new ArrayList<String>();
			Collection linkedWorkItems = (Collection) formatter.getValue(object, "linkedWorkItems");
			// A null link collection from the formatter is stored as an empty list, not as null.
			if (linkedWorkItems != null) {
				for (Object link : linkedWorkItems) {
					workItemLinks.add(formatter.format(link, null, null));
				}
			}
			dao.setValue("linkedWorkItems", workItemLinks);
			Collection<String> revisionLinks = new ArrayList<String>();
			Collection linkedRevisions = (Collection) formatter.getValue(object, "linkedRevisions");
			if (linkedRevisions != null) {
				for (Object link : linkedRevisions) {
					revisionLinks.add(formatter.format(link, null, null));
				}
			}
			dao.setValue("linkedRevisions", revisionLinks);
			// Formatting the title with the object and field name lets the formatter apply
			// field-specific rendering.
			dao.setValue("title", formatter.format(formatter.getValue(object, "title"), object, "title"));
			dao.setValue("outlineNumber", workItem.getOutlineNumber());

		}

		// The item's data object is added first and each resolved work record is added after it,
		// so records follow their item in the document.
		try {
			doc.addContainedObject(dao);
			IPObjectList workRecords = workItem.getWorkRecords();
			workRecords.resolveAll();
			Iterator iter = workRecords.iterator();
			while (iter.hasNext()) {
				IWorkRecord workRecord = (IWorkRecord) iter.next();
				doc.addContainedObject(((PObject) workRecord).getData());
			}
		} catch (RuntimeException e) {
			String label = object instanceof IWorkItem ? "work item " + ((IWorkItem) object).getId() : "revision " + ((IRevision) object).getName();
			throw new RuntimeException("Error occurred when exporting " + label, e);
		}
		// The child list is read before object.forget(), and the recursion runs afterwards, so
		// each node is forgotten once its own data and records have been added. The recursion
		// depth equals the tree depth.
		List children = workItemNode.getChildNodes();
		object.forget();
		Iterator iter = children.iterator();
		while (iter.hasNext()) {
			IPObjectTree.IPObjectTreeNode child = (IPObjectTree.IPObjectTreeNode) iter.next();
			addToDocument(child, doc, config, level + 1, formatter);
		}
	}

	/**
	 * Supplies the initial document content used whenever the configuration has no template.
	 */
	protected abstract InputStream getDefaultInitialContent();

	/**
	 * Minimal IDocumentStorage for the export. getContextId always returns the global context, and
	 * internalCheckNewObjectId always returns true. getHistoryRevisions returns null, and the two
	 * location methods pass their argument through ObjectUtils.notNull. Every other operation
	 * throws UnsupportedOperationException, so calls that would read, write or list stored
	 * documents fail instead of touching a repository.
	 */
	private static class ExportDocStorage implements IDocumentStorage {

		/**
		 * Set in exportInternal before the document is created; null until then.
		 */
		IDocumentPersistenceModule documentPersistenceModule;

		@Override
		public IDocumentPersistenceModule getDocumentPersistenceModule() {
			return this.documentPersistenceModule;
		}

		public void setDocumentPersistenceModule(IDocumentPersistenceModule module) {
			this.documentPersistenceModule = module;
		}

		@Override
		public IContextId getContextId() {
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
		public IDocument readDocument(ILocation location) throws PersistenceException, UnknownResourceException {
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

		public String getLastPromotedRevision(ILocation loc) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deleteDocument(ILocation location) throws PersistenceException, UnknownResourceException, ResourceConflictException {
			throw new UnsupportedOperationException();
		}

		public void moveDocument(ILocation oldLocation, ILocation newLocation) throws PersistenceException, UnknownResourceException, ResourceConflictException {
			throw new UnsupportedOperationException();
		}

		@Override
		public void writeDocument(IDocument doc) throws PersistenceException, UnknownResourceException, ResourceConflictException {
			throw new UnsupportedOperationException();
		}

		public void fixupDocument(IDocument doc) throws PersistenceException {
			throw new UnsupportedOperationException();
		}

		@Override
		public ILocation getPrimaryObjectLocation(ILocalId localId) throws UnknownObjectException {
			throw new UnsupportedOperationException();
		}

		public Collection getPrimaryObjectLocations(ILocalId localId) throws UnknownObjectException {
			throw new UnsupportedOperationException();
		}

		public Collection getObjectIdsForLocation(ILocation location) {
			throw new UnsupportedOperationException();
		}

		public Collection getObjectIdsForLocation(ILocation location, IDataPrototype prototype) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getDocumentFormatForLocation(ILocation location) {
			throw new UnsupportedOperationException();
		}

		public IStructuredDocument getDocumentForNewObject(IDataObject obj) throws PersistenceException {
			throw new UnsupportedOperationException();
		}

		public void loadInternalState(boolean ignoreErrors) throws PersistenceException {
			throw new UnsupportedOperationException();
		}

		public void saveInternalState(boolean ignoreErrors, boolean forceSave) throws PersistenceException {
			throw new UnsupportedOperationException();
		}

		public void reinit(boolean forceAutopromote, boolean freshReinit, boolean omitHistoryIfFresh) throws PersistenceException {
			throw new UnsupportedOperationException();
		}

		public void addObjectPersistenceListener(IObjectPersistenceListener l) {
			throw new UnsupportedOperationException();
		}

		public void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids) {
			throw new UnsupportedOperationException();
		}

		public void removeObjectPersistenceListener(IObjectPersistenceListener l) {
			throw new UnsupportedOperationException();
		}

		public void stuffObjectPersistenceListener(IObjectPersistenceListener l, String fromRevision) throws PersistenceException {
			throw new UnsupportedOperationException();
		}

		public Object[] getPrimaryObjectProperty(ILocalId localId, String propName) {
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
		 * Accepts every proposed id.
		 */
		public boolean internalCheckNewObjectId(@NotNull ILocalId id, boolean skipGaps) {
			return true;
		}

		@Nullable
		public List<HistoryRevision> getHistoryRevisions(@NotNull ILocalId localId) {
			return null;
		}

		@NotNull
		public ILocation absolutizeLocation(@Nullable ILocation loc) {
			// Both location methods return the location as given after ObjectUtils.notNull, with
			// no absolutizing or relativizing.
			return (ILocation) ObjectUtils.notNull(loc);
		}

		@Nullable
		public ILocation relativizeLocationWithNull(@Nullable ILocation loc) {
			return (ILocation) ObjectUtils.notNull(loc);
		}
	}

	/**
	 * Minimal IDocumentPersistenceModule that only exposes the exporter's engine.
	 * getHistoryRevisions returns null and internalCheckNewObjectId accepts every id. Every other
	 * member throws UnsupportedOperationException.
	 */
	private static class ExportDocumentPersistenceModule implements IDocumentPersistenceModule {

		/**
		 * Set from the exporter's engine in exportInternal before the document is created.
		 */
		IPersistenceEngine persistenceEngine;

		public void setPersistenceEngine(IPersistenceEngine engine) {
			this.persistenceEngine = engine;
		}

		@Override
		public IPersistenceEngine getPersistenceEngine() {
			return this.persistenceEngine;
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

		public void addDocumentStorage(IDocumentStorage ds) {
			throw new UnsupportedOperationException();
		}

		public void removeDocumentStorage(IDocumentStorage ds) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Collection getObjects(Collection ids) throws UnknownObjectException, PersistenceException {
			throw new UnsupportedOperationException();
		}

		public Collection createObjects(Collection objs) throws UnknownObjectException, PersistenceException {
			throw new UnsupportedOperationException();
		}

		public void removeObjects(Collection ids) throws UnknownObjectException, PersistenceException {
			throw new UnsupportedOperationException();
		}

		public void updateObjects(Collection objects) throws ObjectConflictException, UnknownObjectException, PersistenceException {
			throw new UnsupportedOperationException();
		}

		public boolean isManagingObject(SubterraURI uri) {
			throw new UnsupportedOperationException();
		}

		public boolean isManagingObject(IDataObject obj) {
			throw new UnsupportedOperationException();
		}

		public Collection getRevisionMetaObjects(SubterraURI uri) throws UnknownObjectException, PersistenceException {
			throw new UnsupportedOperationException();
		}

		@Nullable
		public List<HistoryRevision> getHistoryRevisions(@NotNull SubterraURI uri) {
			// Null means no history is available for any URI.
			return null;
		}

		public boolean isManagingLocation(ILocation location) {
			throw new UnsupportedOperationException();
		}

		public void addObjectPersistenceListener(IObjectPersistenceListener l) {
			throw new UnsupportedOperationException();
		}

		public void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids) {
			throw new UnsupportedOperationException();
		}

		public void removeObjectPersistenceListener(IObjectPersistenceListener l) {
			throw new UnsupportedOperationException();
		}

		public void stuffObjectPersistenceListener(IObjectPersistenceListener l, String fromRevision) throws PersistenceException {
			throw new UnsupportedOperationException();
		}

		public boolean internalCheckNewObjectId(@NotNull IObjectId id, boolean skipGaps) {
			return true;
		}

	}
}
