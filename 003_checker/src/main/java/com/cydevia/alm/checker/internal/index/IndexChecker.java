/*
 * Checks that the work items stored in a project's repository can be found through the work item
 * index, asks the data service to refresh those it cannot find, and reports the result.
 * checkProject walks three storage areas in turn: folder trees holding workitem.xml files, live
 * documents with their subfolders, and the old and new modules directories. All three walks add to
 * one shared Counter of seen items and one collection of missing URIs. Presence in the index is
 * tested with id queries built in chunks of QUERY_SIZE, comparing the URIs returned against those
 * expected. The injected repository, tracker and resolver services must be set before checkProject
 * runs, and workItemProto is assigned at its start for the live-document walk to read.
 */
package com.cydevia.alm.checker.internal.index;

import com.cydevia.alm.checker.AbstractProjectChecker;
import com.cydevia.alm.checker.IChecker;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IDocument;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public class IndexChecker extends AbstractProjectChecker {

	/**
	 * Mutable holder passed into the recursive walks so that each of them adds to one running
	 * total.
	 */
	private static class Counter {

		private int total = 0;
	}

	private IRepositoryService repoService;
	private ITrackerService trackerService;
	private IObjectResolver objectResolver;
	/**
	 * Assigned at the start of each checkProject call; traverseLiveDocuments reads it, so that
	 * method relies on checkProject having set it first.
	 */
	private IPrototype workItemProto;

	public void setRepositoryService(IRepositoryService rs) {
		repoService = rs;
	}

	public void setTrackerService(ITrackerService ts) {
		trackerService = ts;
	}
	
	public void setObjectResolver(IObjectResolver resolver) {
		objectResolver = resolver;
	}	

	/**
	 * Each chunk becomes one OR query of id terms, so 120 URIs are checked with three queries of
	 * 50, 50 and 20 ids.
	 */
	private int QUERY_SIZE = 50;

	@Override
	protected List/*<Message>*/ checkProject(final IProject project, final ILogger logger) {
		List/*<Message>*/ messages = new ArrayList();
			
		Counter counter = new Counter();
		// Shared by all three storage walks, which append to it while counter.total grows
		// alongside it.
		Collection/*<SubterraURI>*/ missingUris = new LinkedList();
		ILocation projectLoc = project.getLocation();
		IRepositoryReadOnlyConnection connection = repoService.getReadOnlyConnection(projectLoc);
		IDataService dataService = projectService.getDataService();
		workItemProto = dataService.getPrototype("WorkItem"); //$NON-NLS-1$

		// -------------------------------------------------------------------------------------------------------
		// xml storage

		logger.info("[xml storage]"); //$NON-NLS-1$

		ILocation location = projectLoc.append(".cydevia/tracker/workitems"); //$NON-NLS-1$
		if (connection.exists(location)) {
			logger.info("traversing xml storage: " + location); //$NON-NLS-1$
			traverseXmlDocuments(location, connection, missingUris,project, counter, logger);
		}

		// The counts logged here cover only the xml storage walk, because the later walks add to
		// the same counter and collection afterwards.
		logger.info("xml storage: " + counter.total + " work items"); //$NON-NLS-1$ //$NON-NLS-2$
		if (!missingUris.isEmpty()) {
			logger.info("xml storage: " + missingUris.size() + " work items not in index"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// -------------------------------------------------------------------------------------------------------
		// livedoc storage

		logger.info("[livedoc storage]"); //$NON-NLS-1$

		IDocumentsManager docMgr = trackerService.getDocumentsManager();
		ILocation documentsLoc = docMgr.getRootDocumentLocation(project);
		if (connection.exists(documentsLoc)) {
			logger.info("traversing livedoc (Cydevia 2010) storage: " + documentsLoc); //$NON-NLS-1$
			traverseLiveDocuments(documentsLoc, docMgr, missingUris,project, counter, logger);
		}
		
		// -------------------------------------------------------------------------------------------------------
		// modules/documents storage

		logger.info("[modules/documents storage]"); //$NON-NLS-1$

		// The LinkedHashSet drops the second entry when the old and new module directories are
		// equal and keeps their order, so one tree is not walked and counted twice.
		for( ILocation mloc : new LinkedHashSet<ILocation>(Arrays.asList( new ILocation[]{ CydeviaProperties.MODULES_DIR_OLD, CydeviaProperties.MODULES_DIR_NEW}))) {
			ILocation modulesLoc = projectLoc.append( mloc );
			if (connection.exists(modulesLoc)) {
				logger.info("traversing modules/documents storage: " + modulesLoc); //$NON-NLS-1$
				traverseXmlDocuments(modulesLoc, connection, missingUris, project, counter, logger);
			}
		}
		
		// -------------------------------------------------------------------------------------------------------

		String scope = "[project:" + project.getId() + "] "; //$NON-NLS-1$ //$NON-NLS-2$
		if (!missingUris.isEmpty()) {
			String missingUrisStr = workItemsToString(missingUris);
			// The total here includes items from every walk, while the missing count covers only
			// the xml and modules walks plus the live-document differences.
			messages.add(new IChecker.Message(1, scope + missingUris.size() + " of " + counter.total
			        + " workitems not found in index: " + missingUrisStr, null)); //$NON-NLS-1$ //$NON-NLS-2$

			{
				StringBuffer buff = new StringBuffer();
				for (Iterator iter = missingUris.iterator(); iter.hasNext();) {
					SubterraURI uri = (SubterraURI) iter.next();
					buff.append("\n" + uri.toString());
				}
				logger.info("refreshing " + missingUris.size() + " work items missing in index: " + buff.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// A failed refresh is logged and not rethrown, so the recheck below still runs and
			// reports whatever is still missing.
			try {
				dataService.objectsChanged(missingUris);
			} catch (Throwable e) {
				logger.error("failed to refresh index", e); //$NON-NLS-1$
			}
			
			// Passing a null logger silences findNotIndexedUris; the size of its result chooses
			// between the level 2 message and the level 0 success message.
			Collection/*<SubterraURI>*/ notFixed = findNotIndexedUris(missingUris, project, null);
			logger.info(" - " + notFixed.size() + " workitems not found after refresh"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!notFixed.isEmpty()) {				
				String notFixedStr = workItemsToString(notFixed);
				messages.add(new IChecker.Message(2, scope + notFixed.size() + " workitems not found in index after refresh: " + notFixedStr, null)); //$NON-NLS-1$
			} else {
				messages.add(new IChecker.Message(0, scope + "all " + missingUris.size() + " workitems successfully added to index", null)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		return(messages);
	}

	/**
	 * Resolves each URI to its object name through objectResolver and joins the names with ", ",
	 * so two items give a string like "A, B".
	 */
	private String workItemsToString(Collection/*<SubterraURI>*/ uris) {
		StringBuffer buff = new StringBuffer();
		for (Iterator iter = uris.iterator(); iter.hasNext();) {
			SubterraURI uri = (SubterraURI) iter.next();
			IObjectId objectId = objectResolver.getObjectIdForSubterraURI(uri);
			String name = objectId.getLocalId().getObjectName();
			if (buff.length() > 0) {
				buff.append(", ");
			}
			buff.append(name);
		}
		return (buff.toString());
	}

	/**
	 * Compares, for each valid document under parent, the work item ids the document holds with
	 * what the document's work item query returns from the index, then repeats for every
	 * subfolder.
	 */
	private void traverseLiveDocuments(ILocation parent, IDocumentsManager docMgr, Collection missingUris,
	        IProject project, Counter counter, final ILogger logger) {
		{
			Collection docs = new ArrayList( docMgr.getDocuments(parent) );
			if (!docs.isEmpty()) {
				for(Iterator iter = docs.iterator(); iter.hasNext();){
					IDocument doc = (IDocument)iter.next();
					// Removes each document from the local copy made above as it is processed; the
					// manager's collection is not altered.
					iter.remove();
					// The revision is dropped so the document query and the log refer to the plain
					// document path.
					ILocation docLoc = doc.getLocation().removeRevision();					
					if (!doc.isValid()) {
						logger.info(" - skipping invalid document: " + docLoc); //$NON-NLS-1$
						continue;
					}

					logger.info("processing workitems: " + docLoc); //$NON-NLS-1$

					String query = docMgr.getDocumentWorkItemsQuery(docLoc);
	
					Collection/*<ILocalId>*/ objectIds = new ArrayList(doc.getObjectIds(workItemProto));
					logger.info(" - " + objectIds.size() + " work items"); //$NON-NLS-1$ //$NON-NLS-2$
	
					counter.total += objectIds.size();
					Collection/*<SubterraURI>*/ uris = getUrisFromLocalIds(objectIds, project);
	
					IPObjectList workitems = trackerService.queryWorkItems(query, null);
					// The difference is computed only when the counts differ; for example 10 ids
					// against 8 results puts the 2 URIs absent from the results into missingUris,
					// while equal counts are taken as all present.
					if (workitems.size() != uris.size()) {
						Collection foundUris = workitems.getUrisList();
						uris.removeAll(foundUris);
						missingUris.addAll(uris);
						logger.info(" - " + uris.size() + " work items not in index"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
		{
			Collection subfolders = docMgr.getSubFolders(parent);
			for(Iterator iter = subfolders.iterator(); iter.hasNext();){
				ILocation subfolder = (ILocation)iter.next();				
				traverseLiveDocuments(subfolder, docMgr, missingUris, project, counter, logger);
			}
		}
	}

	/**
	 * This method recursively searches for directories containing
	 * "workitem.xml" file.
	 */
	private void traverseXmlDocuments(ILocation location, IRepositoryReadOnlyConnection connection, Collection missingUris,
	        IProject project, Counter counter, final ILogger logger) {
		List/*<ILocation>*/ subfolders = getSubfolders(location, connection);
		if (subfolders.isEmpty()) {
			return;
		}

		// Only the first subfolder is probed for workitem.xml: if it has one, every sibling folder
		// is taken as a work item folder, otherwise each subfolder is searched recursively.
		ILocation folder = (ILocation) subfolders.get(0);
		ILocation loc = folder.append("workitem.xml"); //$NON-NLS-1$
		boolean workitems = connection.exists(loc);
		if (!workitems) {
			for(Iterator iter = subfolders.iterator(); iter.hasNext();){
				ILocation subfolder = (ILocation)iter.next();
				traverseXmlDocuments(subfolder, connection, missingUris, project, counter, logger);
			}
		}else{
			logger.info("processing workitems: " + location); //$NON-NLS-1$			
			// Each sibling folder counts as one work item.
			counter.total += subfolders.size();
			Collection/*<SubterraURI>*/ uris = getUrisFromLocations(subfolders, project);
			
			missingUris.addAll(findNotIndexedUris(uris, project, logger));
		}
	}

	/**
	 * A null logger suppresses both log lines, which the recheck in checkProject relies on.
	 */
	private Collection/*<SubterraURI>*/ findNotIndexedUris(Collection/*<SubterraURI>*/ uris, IProject project, ILogger logger) {
		if(logger != null){
			logger.info(" - " + uris.size() + " work items"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		Collection/*<SubterraURI>*/ missingUris = new ArrayList();
		List/*<SubterraURI>*/ chunk = new ArrayList(QUERY_SIZE);
		// query the index in chunks of QUERY_SIZE work items
		for(Iterator iter = uris.iterator(); iter.hasNext();){
			chunk.add(iter.next());
			// A chunk is sent when full or when the last URI has been added, so 3 URIs give one
			// query and an empty input sends none and returns an empty collection.
			if(chunk.size() == QUERY_SIZE || ! iter.hasNext()){
				addNotIndexedUris(chunk, missingUris, project);
				chunk.clear();
			}
		}
		
		if(! missingUris.isEmpty() && logger != null) {
			logger.info(" - " + missingUris.size() + " work items not in index"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return(missingUris);
	}

	/**
	 * Builds one query such as project.id:P AND (id:"A" OR id:"B") for the chunk, and when the
	 * result count differs, adds the chunk's URIs not in the result to missingUris.
	 */
	private void addNotIndexedUris(Collection/*<SubterraURI>*/ uris, Collection missingUris, IProject project) {		
		StringBuffer buff = new StringBuffer();
		for(Iterator iter = uris.iterator(); iter.hasNext();){
			SubterraURI uri = (SubterraURI)iter.next();
			
			if(buff.length() > 0) {
				buff.append(" OR ");
			}
			
			IObjectId objectId  = objectResolver.getObjectIdForSubterraURI(uri);			
			buff.append("id:\"");
			buff.append(objectId.getLocalId().getObjectName());
			buff.append("\"");						
		}
		
		String query = "project.id:" + project.getId() + " AND (" + buff.toString() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		IPObjectList workitems = trackerService.queryWorkItems(query, null);
		if(workitems.size() != uris.size()) {
			// Copying keeps the caller's chunk intact; findNotIndexedUris clears and reuses that
			// list after this call.
			Collection missing = new ArrayList(uris);
			missing.removeAll(workitems.getUrisList());
			missingUris.addAll(missing);
		}
	}
	
	private Collection getUrisFromLocalIds(Collection/*<ILocalId>*/ objectIds, IProject project) {
		Collection/*<SubterraURI>*/ result = new ArrayList(objectIds.size());
		for(Iterator iter = objectIds.iterator(); iter.hasNext();){
			ILocalId localId = (ILocalId)iter.next();
			// The URI is formed from the project's context id together with the document's local
			// id.
			SubterraURI uri = objectResolver.getSubterraURIForObjectId( project.getContextId(), localId );
			result.add(uri);
		}
		return(result);		
	}

	private Collection getUrisFromLocations(Collection/*<ILocation>*/ wiLocs, IProject project) {
		Collection/*<SubterraURI>*/ result = new ArrayList(wiLocs.size());
		for(Iterator iter = wiLocs.iterator(); iter.hasNext();){
			ILocation loc = (ILocation)iter.next();
			// A work item folder's last path component is used as the work item id.
			String id = loc.getLastComponent();
			IWorkItem workItem = trackerService.getWorkItem(project.getId(), id);
			result.add( workItem.getUri() );
		}
		return(result);		
	}

	private List/*<ILocation>*/ getSubfolders(ILocation parent, IRepositoryReadOnlyConnection connection) {
		// Only folder entries are kept, so files such as workitem.xml never reach the recursive
		// walk.
		List sublocs = connection.getSubLocations(parent, false);
		
		List result = new ArrayList(sublocs.size());
		for(Iterator iter = sublocs.iterator(); iter.hasNext(); ){
			ILocation loc = (ILocation)iter.next();
			if(connection.isFolder(loc)){
				result.add(loc);
			}
		}		
		return(result);
	}
}
