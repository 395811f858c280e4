/*
 * Serves the portal's live document views. It resolves a document from the portal scope, which
 * holds a project id and a data store path. It turns documents into JSLiveDoc transfer objects,
 * lists history revisions, compares two revisions, and creates documents from a template or from
 * an uploaded file. The static fields hold platform services that are looked up once and shared by
 * every method. A revision comparison runs in two steps: getHistoryCompareHTML first calls
 * getHistoryCompare to build JSObjectDiff objects, then renderHistoryData turns each diff into
 * HTML table rows keyed to its work item.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IDocument;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.IPObjectDiff;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSFieldDiff;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDoc;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDocFolderData;
import com.cydevia.alm.tracker.web.internal.shared.JSObjectDiff;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.NotificationHTMLBuilder;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.Styles;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless helper whose public static methods each take a portal context or plain arguments and
 * return transfer objects for the web client.
 */
public class LiveDocDataProvider {
	
	private static final Logger logger = Logger.getLogger(LiveDocDataProvider.class);
	
	/**
	 * These services are looked up when the class is initialised and then shared by all static
	 * methods, so the platform must be running before this class is first used.
	 */
	private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
	private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
	private static IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
	
	/**
	 * Inline CSS for the title cell of each changed object in renderOthers; FIELD_NAME_STYLE below
	 * styles the field-label cell of each field row.
	 */
	public static String TITLE_DATA_STYLE = "white-space:nowrap;border-right:1px solid #D2D7DA;border-bottom:1px solid #D2D7DA;background-color:#E9F3FA;height:23px;padding-right:4px;padding-left:4px;padding-bottom:2px";
	public static String FIELD_NAME_STYLE = "white-space:nowrap;border-right:1px solid #D2D7DA;border-bottom:1px solid #D2D7DA;background-color:#D4E4F5;height:23px;padding-right:4px;padding-left:4px;padding-bottom:2px";

	/**
	 * Each entry is cast to String and parsed as a repository URI, and doAutoSuspect runs on every
	 * work item that resolves. An entry that resolves to no work item is skipped. The method
	 * always returns null.
	 */
	public static Object doSuspect(List uris) {
    	Iterator iter = uris.iterator();
    	while (iter.hasNext()) {
    		String uri = (String) iter.next();
    		try {
				IWorkItem workItem = trackerService.getWorkItem(SubterraURI.getSubterraURI(uri));
				if (workItem != null) {
					workItem.doAutoSuspect();
				}
			} 
    		catch (URISyntaxException e) {
				// A malformed URI is only logged at debug level, so the remaining URIs are still
				// processed.
				logger.debug(e.getMessage());
			}			
    	}
		return null;
	}
	
    /**
     * Unlike the methods that use scopeToDocumentLocation, this one appends the scope's data store
     * path exactly as given, with no fallback folder.
     */
    public static JSLiveDoc findLiveDocByContext(PortalSiteContext context) {
        final String projectId = context.getScope().getProjectId();
        IProject project = projectService.getProject(projectId);
        final ITrackerProject trackerProject = trackerService.getTrackerProject(project);
        final ILocation location = trackerProject.getLocation().append(context.getScope().getDSPath());
        final IDocumentsManager documentsManager = trackerService.getDocumentsManager();
        final IDocument document = documentsManager.getDocument(location);
        // Detailed mode fills in the work item counts and the last revision, which the list view
        // leaves out.
        JSLiveDoc liveDoc = transformDocumentToLiveDoc(document, true);
        // Permissions are checked for work items in the project's context, and the flags are set
        // only when the policy denies the action.
        if (!dataService.getPersistencePolicy().canCreateInstances(IWorkItem.PROTOTYPE, project.getContextId())) {
        	liveDoc.setCannotCreate();
        }
        if (!dataService.getPersistencePolicy().canModifyInstances(IWorkItem.PROTOTYPE, project.getContextId())) {
        	liveDoc.setCannotModify();
        }
        return liveDoc;
    }
    
    /**
     * Returns the ids produced by assignIds, copied into a new list.
     */
    public static List assignIdsInLiveDocByContext(PortalSiteContext context) {
        final ILocation location = scopeToDocumentLocation(context.getScope());
        final IDocumentsManager documentsManager = trackerService.getDocumentsManager();
        final IDocument document = documentsManager.getDocument(location);
       
        List result = new ArrayList();
        Collection assignIds = documentsManager.assignIds(document);
        // The document is saved after assignIds, so the assigned ids are stored with it before the
        // method returns.
        documentsManager.save(document);
        result.addAll(assignIds);
        
        return result;    	
    }
    /**
     * Get for a document a list of revisions in the document history.
     * @param context
     */
    public static List getHistoryData(PortalSiteContext context) {
        final ILocation location = scopeToDocumentLocation(context.getScope());
        final IDocumentsManager documentsManager = trackerService.getDocumentsManager();
        
        List result = new ArrayList();
        // The list keeps the order returned by getDocumentHistory. The revision description
        // becomes the JSRevision message, and the date is wrapped in a JSDate for the client.
        Iterator iter = documentsManager.getDocumentHistory(documentsManager.getDocument(location)).iterator();
        while (iter.hasNext()) {
        	IRevisionMetaData rMD = (IRevisionMetaData) iter.next();
        	JSRevision rev = new JSRevision();
        	rev.setAuthor(rMD.getAuthor());
        	rev.setName(rMD.getName());
        	rev.setMessage(rMD.getDescription());
        	rev.setCreated(new JSDate(rMD.getDate()));
        	result.add(rev);
        }

        return result;
    }
    
	/**
	 * Asks the persistence policy whether the key fieldId may be read on the given object.
	 */
	protected static boolean canReadField(IPObject object, String fieldId) {
		return dataService.getPersistencePolicy().canReadKey(object, fieldId);
	}

	/**
	 * The LinkedHashMap keeps entries in the order renderHistoryData inserts them, which is the
	 * reverse of the diff list.
	 */
	public static LinkedHashMap<String, JSWorkItem> getHistoryCompareHTML(PortalSiteContext context, String revision1, String revision2) {
		LinkedHashMap<String, JSWorkItem> result = new LinkedHashMap<String, JSWorkItem>();
		ArrayList<JSObjectDiff> diffs = getHistoryCompare(context, revision1, revision2);		
		renderHistoryData(diffs, result);
		return result;
	}
	
	/**
	 * Walks the diffs from last to first. Each diff becomes one map entry: the key is its rendered
	 * HTML, and the value is its work item, or null for added and removed objects. For example,
	 * diffs [A, B, C] produce map entries in the order C, B, A. Two diffs that render identical
	 * HTML collapse into one entry, and the later value wins.
	 */
	public static void renderHistoryData(List<JSObjectDiff> diffs, LinkedHashMap<String, JSWorkItem> result) {
		for (int i = (diffs.size()) - 1; i >= 0 ; i--) {
			IHTMLBuilder builder = new HTMLBuilder();
			final JSObjectDiff diff = diffs.get(i);		
			JSWorkItem wi = null;
			if (diff.isAdded()) {
				renderIsAdded(builder, diff);
			} else if (diff.isRemoved()) {
				renderIsRemoved(builder, diff);
			} else {
				wi = (JSWorkItem)diff.getObject();				
				renderOthers(builder, diff, diffs);
			}
			result.put(builder.toString(), wi);
		}
	}
	
	/**
	 * Emits one row for an object that exists only in the newer revision. It has two empty leading
	 * cells, a localized not-available text in the before column, and the object's icon and global
	 * id in the after column.
	 */
	private static void renderIsAdded(IHTMLBuilder builder, JSObjectDiff diff) {
		builder.appendElementEnd("tr");
		builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
		builder.appendElementEnd("td");
		//field
		builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
		builder.appendElementEnd("td");
		//obj before
		builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
		builder.appendText(Localization.getString("form.document.label.notAvailable"));
		builder.appendElementEnd("td");
		//obj after
		builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
		renderTitle(builder, diff, false);
		builder.appendElementEnd("td");							
		builder.appendElementEnd("tr");							
	}

	/**
	 * Mirror of renderIsAdded for an object that exists only in the older revision: the icon and
	 * id go in the before column and the not-available text goes in the after column.
	 */
	private static void renderIsRemoved(IHTMLBuilder builder, JSObjectDiff diff) {
		builder.appendElementEnd("tr");
		builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
		builder.appendElementEnd("td");
		//field
		builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
		builder.appendElementEnd("td");
		//obj before
		builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
		renderTitle(builder, diff, false);
		builder.appendElementEnd("td");
		//obj after
		builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
		builder.appendText(Localization.getString("form.document.label.notAvailable"));
		builder.appendElementEnd("td");							
		builder.appendElementEnd("tr");							
	}

	/**
	 * Emits a title row for a changed object, then one row for each field diff. Each field row has
	 * an empty cell, the field label, the old value and the new value, with both values rendered
	 * by renderFieldDiff.
	 */
	private static void renderOthers(IHTMLBuilder builder, JSObjectDiff diff, List<JSObjectDiff> diffs) {
		builder.appendCellStart("3", null, null, null,null, TITLE_DATA_STYLE);
		renderTitle(builder, diff, true);
		builder.appendElementEnd("td");							
		builder.appendElementEnd("tr");							
		List<JSFieldDiff> fDiffs = diff.getDiff();
		if (diffs != null) {
			for (int j= 0; j< fDiffs.size(); j++) {			
				builder.appendElementEnd("tr");
				builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
				builder.appendElementEnd("td");
				final JSFieldDiff fieldDiff = fDiffs.get(j);
				//field
				builder.appendElementStart("td", null, FIELD_NAME_STYLE, null);
				builder.appendText(fieldDiff.getLabel());
				builder.appendElementEnd("td");
				//obj before
				builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
				renderFieldDiff(builder, fieldDiff, true);
				builder.appendElementEnd("td");
				//obj after
				builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
				renderFieldDiff(builder, fieldDiff, false);
				builder.appendElementEnd("td");							
				builder.appendElementEnd("tr");							
			}
		}
	}
	/**
	 * Writes output only for JSWorkItem objects; any other object writes nothing. With label set
	 * it renders a linked id, title and icon without wrapping; otherwise it renders the icon and
	 * global id. An unreadable work item gets a localized message instead.
	 */
	private static void renderTitle(IHTMLBuilder builder, JSObjectDiff diff, boolean label) {
		if (diff.getObject() instanceof JSWorkItem) {
			JSWorkItem wi = (JSWorkItem) diff.getObject();
			if (!wi.cannotRead()) {		
				if (label) {
					wi.idTitleIconRenderer(builder).withLink(true).noWrap(true).render();
				} else {					
					wi.renderIconAndGlobalId(builder, true, false, false);
				}
			} else {
				builder.appendText(Localization.getString("richtext.toolbar.message.cantReadInstance"));
			}
		}
	}

	/**
	 * For a collection field, the before column lists the removed elements and the after column
	 * lists the added ones, each followed by a line break, so unchanged elements appear in
	 * neither. For example, if x was removed and y added, before shows x and after shows y. For a
	 * single value field, the old or new value is rendered, and a null value leaves the cell
	 * empty.
	 */
	public static void renderFieldDiff(IHTMLBuilder builder, JSFieldDiff field, boolean before) {
		if (field.isCollection()) {
			Collection collection = null;
			if (before) {
				collection = field.getRemoved();
			} else {
				collection = field.getAdded();
			}					
			if (collection != null) {
				Iterator iter = collection.iterator();
				while (iter.hasNext()) {
					Object element = iter.next();
					JSRendererFactory.getInstance().render(builder, element, false, true);		
					builder.appendElementStart("BR", null, null, null);
					builder.appendElementEnd("BR");							
				}
			}
		} else {
			Object fieldData = null;
			if (before) {
				fieldData = field.getBefore();
			} else {
				fieldData = field.getAfter();
			}
			if (fieldData != null) {
				JSRendererFactory.getInstance().render(builder, fieldData, false, true);				
			}
		}		
	}
	
	/**
	 * Builds one JSObjectDiff for each local id in the documents manager's diff between revision1
	 * and revision2, in the order the diff map iterates its keys.
	 */
	public static ArrayList<JSObjectDiff> getHistoryCompare(PortalSiteContext context, String revision1, String revision2) {	
        final ILocation location = scopeToDocumentLocation(context.getScope());
        final IDocumentsManager documentsManager = trackerService.getDocumentsManager();
        final IDocument document = documentsManager.getDocument(location);
        final Map diff = documentsManager.getDiff(document, revision1, revision2);
        ArrayList<JSObjectDiff> result = new ArrayList<JSObjectDiff>();
        Iterator iter = diff.keySet().iterator();
        while (iter.hasNext()) {
        	ILocalId id = (ILocalId) iter.next();
        	IPObjectDiff oDiff = (IPObjectDiff) diff.get(id);
        	JSObjectDiff jsDiff = new JSObjectDiff();
        	IJSUIObject transformInstance = null;
        	IPObject object = null;
        	// A removed object no longer exists at revision2, so it is loaded from the document at
        	// revision1. Every other object is loaded from revision2.
        	if (oDiff.isRemoved()) {
        		final ILocation oldLocation = location.setRevision(revision1);
        		IDocument oldDocument = documentsManager.getDocument(oldLocation);
        		object = oldDocument.getObject(id);
        		transformInstance = PObjectDataProvider.transformInstance(object, null, false, null, null, true, true, null);
        		jsDiff.setObject(transformInstance);
        	} else {
        		final ILocation newLocation = location.setRevision(revision2);
        		final IDocument newDocument = documentsManager.getDocument(newLocation);
        		object = newDocument.getObject(id);
        		transformInstance = PObjectDataProvider.transformInstance(object, null, false, null, null, true, true, null);
        		jsDiff.setObject(transformInstance);
        	}
        	jsDiff.setAdded(oDiff.isAdded());
        	jsDiff.setRemoved(oDiff.isRemoved());
        	jsDiff.setChanged(oDiff.isChanged());
        	//different transformers for before and after fields values
        	
        	IPObject objectBefore = dataService.getVersionedInstance(object.getUri(), revision1);
        	IPObject objectAfter  = dataService.getVersionedInstance(object.getUri(), revision2);

        	IJSObjectTransformer transformerBefore = (IJSObjectTransformer) objectBefore.adapt(IJSObjectTransformer.class);
        	IJSObjectTransformer transformerAfter = (IJSObjectTransformer) objectAfter.adapt(IJSObjectTransformer.class);
        	
        	ArrayList<JSFieldDiff> listDiff = new ArrayList<JSFieldDiff>(); 
        	for (int i = 0; i < oDiff.getDiff().length; i++) {
        		IFieldDiff d = oDiff.getDiff()[i];        		
        		JSFieldDiff transformDiffToJS = PObjectDataProvider.transformDiffToJS(d, transformerBefore, transformerAfter);
        		// transformDiffToJS can return null, and such field diffs are left out of the
        		// list.
        		if (transformDiffToJS != null)
        			listDiff.add(transformDiffToJS);
        	}
        	jsDiff.setDiff(listDiff);
        	
        	result.add(jsDiff);
        }
        return result;
	}

	/**
	 * Lists the documents in the scope's folder, or in "documents" when no path is set. Each
	 * document is transformed without details, so its counts stay -1 and no revision is read.
	 */
	public static List<JSLiveDoc> findLiveDocsByContext(PortalSiteContext context) {
        final String projectId = context.getScope().getProjectId();
        IProject project = projectService.getProject(projectId);
        final ITrackerProject trackerProject = trackerService.getTrackerProject(project);
        String dsPath = context.getScope().getDSPath();
        if (dsPath == null) {
        	dsPath = "documents";
        }
        final ILocation location = trackerProject.getLocation().append(dsPath);
        final IDocumentsManager documentsManager = trackerService.getDocumentsManager();
        final Collection documents;
        try {
            // Copying into an ArrayList lets iter.remove below act on the copy rather than on the
            // collection returned by the manager. Any failure here is rethrown unchecked.
            documents = new ArrayList(documentsManager.getDocuments(location));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        List result = new ArrayList();
        // An empty folder yields an empty list, since both returns hand back the same list.
        if (!documents.isEmpty()) {
            Iterator iter = documents.iterator();
            while (iter.hasNext()) {
                IDocument doc = (IDocument) iter.next();
                iter.remove();
                result.add(transformDocumentToLiveDoc(doc, false));
            }
            return result;
        }
        return result;
    }
	
	/**
	 * Reports the folder's repository URL and whether work items may be created in the project's
	 * context. A failure to build the URL is rethrown unchecked.
	 */
	public static JSLiveDocFolderData getLiveDocFolderInfo(PortalSiteContext context) {
        final String projectId = context.getScope().getProjectId();
        IProject project = projectService.getProject(projectId);
        final ITrackerProject trackerProject = trackerService.getTrackerProject(project);
        String dsPath = context.getScope().getDSPath();
        if (dsPath == null) {
        	dsPath = "documents";
        }
        final ILocation location = trackerProject.getLocation().append(dsPath);
        JSLiveDocFolderData data = new JSLiveDocFolderData();
        try {
			data.SVNUrl = repositoryService.getAccessibleURLForLocation(location).toURL().toString();
		} catch (Exception e) {
            throw new RuntimeException(e);
		}
        data.canCreate = dataService.getPersistencePolicy().canCreateInstances(IWorkItem.PROTOTYPE, project.getContextId());
		return data;
	}
    
    /**
     * Returns the location path string of each template. These strings are the values that
     * createNewDocumentByTemplate later compares against templateLocation.
     */
    public static List loadNewDocumentData(PortalSiteContext context) {
        final ITrackerProject trackerProject = trackerService.getTrackerProject(context.getScope().getProjectId());
        final IDocumentsManager documentsManager = trackerService.getDocumentsManager();
        List templates = documentsManager.getDocumentTemplates(trackerProject);
        List result = new ArrayList();
        Iterator iter = templates.iterator();
        while(iter.hasNext()) {
        	ILocation template = (ILocation) iter.next();
        	result.add(template.getLocationPath());
        }
        return result;
    	
    }
    
    /**
     * Answers whether a document with the given name already exists in the scope's document
     * folder, with the result boxed for the caller.
     */
    public static Boolean existDocument(String name, String templateLocation, PortalSiteContext context) {
        ILocation location = scopeToDocumentLocation(context.getScope());
        final IDocumentsManager documentsManager = trackerService.getDocumentsManager();    
        return Boolean.valueOf(documentsManager.existDocument(location, name));
    }

	/**
	 * Looks up the tracker project by id and appends the scope's data store path to its location.
	 * When the path is null it falls back to the "documents" folder.
	 */
	private static ILocation scopeToDocumentLocation(IScope scope) {
		String dsPath = scope.getDSPath();
        if (dsPath == null) {
        	dsPath = "documents";
        }        
        final ITrackerProject trackerProject = trackerService.getTrackerProject(scope.getProjectId());
        return trackerProject.getLocation().append(dsPath);
	}

	/**
	 * Picks the first template whose location path equals templateLocation exactly; if none
	 * matches, null is passed to createDocumentFromTemplate. The method returns the given name.
	 */
	public static String createNewDocumentByTemplate(String name, String templateLocation, PortalSiteContext context) {
    	final ITrackerProject trackerProject = trackerService.getTrackerProject(context.getScope().getProjectId());
        ILocation location = scopeToDocumentLocation(context.getScope());
        final IDocumentsManager documentsManager = trackerService.getDocumentsManager();
        ILocation template = null;
    	List templates = documentsManager.getDocumentTemplates(trackerProject);
    	Iterator iter = templates.iterator();
        while(iter.hasNext()) {
        	ILocation t = (ILocation) iter.next();
        	if (t.getLocationPath().equals(templateLocation)) {
        		template = t;
        		break;
        	}
        }
        documentsManager.createDocumentFromTemplate(location, name, template);
	    return name;	
        
    }
    
    /**
     * Resolves serverPath inside the upload folder, streams the file into a new document, then
     * deletes the uploaded file and returns the given name.
     */
    public static String createNewDocumentByFile(String name, String serverPath, PortalSiteContext context) {
        ILocation location = scopeToDocumentLocation(context.getScope());
        final IDocumentsManager documentsManager = trackerService.getDocumentsManager();
        InputStream s = null;
        String id = null;
        File uploadedFile = null;
        try {
            uploadedFile = resolveUploadedFile(serverPath);
            s = new FileInputStream(uploadedFile);
            documentsManager.uploadDocument(location, name, s);
            id = name;
        } catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
            // The stream is closed in all cases, and an error while closing is ignored so that it
            // cannot hide the upload result.
            if (s != null){
                try {
					s.close();
				} catch (IOException e) {
				}
            }
        }

        logger.debug("livedoc delete " + serverPath);
        uploadedFile.delete();
        
        return id;    	
    }

    /**
     * Both the upload folder and the requested file are made canonical, so any ".." segments or
     * links are resolved before the containment check. For example, "../x" resolves outside the
     * folder and raises FileNotFoundException. An empty path or "." resolves to the folder itself,
     * which also fails the check.
     */
    private static File resolveUploadedFile(String serverPath) throws IOException {
        File base = new File(FileUploadServlet.getUploadFolder(), ".").getCanonicalFile();
        File file = new File(FileUploadServlet.getUploadFolder(), serverPath).getCanonicalFile();
        String prefix = base.getPath();
        // The trailing separator keeps a sibling folder from passing the check. For example, base
        // "/tmp/up" becomes "/tmp/up/", so "/tmp/upload/f" does not start with it.
        if (!prefix.endsWith(File.separator)) {
            prefix = prefix + File.separator;
        }
        if (!file.getPath().startsWith(prefix)) {
            throw new FileNotFoundException(serverPath);
        }
        return file;
    }
    
    
    
    /**
     * The document name serves as the id. The work item and temporary object counts are filled in
     * only when details are requested and the document is valid; otherwise they are set to -1 to
     * mark them as unknown.
     */
    public static JSLiveDoc transformDocumentToLiveDoc(IDocument document, boolean getDetails) {
        JSLiveDoc liveDoc = new JSLiveDoc();
        liveDoc.setId(document.getDocumentName());
        liveDoc.setDocumentFormat(document.getDocumentFormat());
        if (getDetails && document.isValid()) {
            liveDoc.setValid(true);
            liveDoc.setWorkItemCount(document.getObjectIds(dataService.getPrototype(IWorkItem.PROTOTYPE)).size());
            liveDoc.setTemporaryObjectCount(document.getTemporaryLocalIds().size());
        } else {
            liveDoc.setWorkItemCount(-1);
            liveDoc.setTemporaryObjectCount(-1);
        }
        
        ILocation location = document.getLocation();
        liveDoc.setWebDavUrl(getWebDavUrl(location));
        
        if (getDetails) {
            // In detailed mode, the last revision of the document's location is read through a
            // read-only repository connection.
            liveDoc.setRevision(repositoryService.getReadOnlyConnection(location.getRepositoryName()).getLastRevision(location));
        }
        
        // The WebDAV and repository URLs are set in both modes.
        URI accessibleURLForLocation = repositoryService.getAccessibleURLForLocation(location);
		try {
			liveDoc.setSVNUrl(accessibleURLForLocation.toURL().toString());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
        
        return liveDoc;
    }

	/**
	 * Joins the portal base URL, a fixed webdav prefix and the location path. For example, the
	 * path "/p/doc" is appended directly after that prefix.
	 */
	public static String getWebDavUrl(ILocation location) {
		return NotificationHTMLBuilder.BASE_URL + "/cydevia/webdav" + location.getLocationPath();
	}    
}
