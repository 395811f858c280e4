/*
 * Presents the context tree as read-only "ProjectGroup" data objects to the persistence engine.
 * initModule builds a tree of groups from the root context: it recurses into subcontexts of
 * repository or project-group nature and records project-nature subcontexts as project URIs on the
 * group that holds them. Two maps, guarded by lock, index that tree, and getObjects builds data
 * objects from them on demand. Group URIs are compared with a list saved in the working directory
 * to tell listeners what was added or removed. A context listener then keeps the tree, the saved
 * list and the listeners current. setPersistenceEngine must run before initModule, because
 * building groups resolves URIs through the engine's object resolver.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextListener;
import com.cydevia.platform.context.IContextService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IObjectPersistenceModule;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Group data objects are never stored; each request builds new ones from the in-memory tree.
 */
public class ProjectsPersitenceModule implements IObjectPersistenceModule {

	private static Logger log = Logger.getLogger(ProjectsPersitenceModule.class);
	
	public static final String ROOT_GROUP_NAME = "ROOT_CTX_NAME";

    /**
     * Every group uses this same local id, so group ids differ only by the context id in the
     * cross-context object id.
     */
    public static final String GROUP_ID = "Group";
    
	/**
	 * Plain text file in the working directory holding one group URI per line; it is read at
	 * start-up to compare with the current tree.
	 */
	private static final String PROJECT_GROUPS_LIST = "projectGroups.list";
	/**
	 * The list is written here first and then renamed over the list file, so a failed write leaves
	 * the earlier list in place.
	 */
	private static final String PROJECT_GROUPS_LIST_TMP = "projectGroups.tmp";

	/**
	 * The engine and the three fields after it are set together by setPersistenceEngine and
	 * cleared together when the engine is removed. Group construction and createDataObject depend
	 * on them.
	 */
	private IPersistenceEngine engine = null;
	private IDataPrototypeProvider protoProvider = null;
	private IObjectResolver objResolver = null;
	private SubterraURI projectGroupPrototype = null;
	private IContextService contextSvc = null;
	private IProjectRecognizer projectRecognizer = null;
	/**
	 * Root of the group tree, replaced on each initModule call.
	 */
	private ProjectGroup rootGroup = null;
	
	public ProjectsPersitenceModule(String workingDir, IProjectRecognizer projectRecognizer, IContextService contextSvc) {
		this.setWorkingDir(workingDir);
		this.projectRecognizer = projectRecognizer;
		this.contextSvc = contextSvc;
	}

	public Collection createObjects(Collection objs) throws UnknownObjectException, PersistenceException {
		throw new com.cydevia.subterra.persistence.UnsupportedOperationException();
	}

	/**
	 * Returns one new data object per URI, in the order given. The first URI without a group
	 * aborts the whole call with UnknownObjectException, and the objects built so far are dropped.
	 * The lock is taken per URI, so a context change can alter the tree between two entries.
	 */
	public Collection getObjects(Collection ids) throws UnknownObjectException, PersistenceException {
		List<IDataObject> daos = new ArrayList<IDataObject>(ids.size());
		for (Iterator iter = ids.iterator(); iter.hasNext();) {
			SubterraURI uri = (SubterraURI) iter.next();
			synchronized (lock) {
				ProjectGroup group = (ProjectGroup) uri2group.get(uri);
				if (group == null) {
					throw new UnknownObjectException("uri: " + uri);
				}
				IDataObject dao = group.createDataObject();
				daos.add(dao);
			}
		}
		return daos;
	}

	public Collection getRevisionMetaObjects(SubterraURI uri) throws UnknownObjectException, PersistenceException {
		throw new com.cydevia.subterra.persistence.UnsupportedOperationException(String.valueOf(uri));
	}

	/**
	 * Decides by prototype name alone. Any id whose local id has the "ProjectGroup" prototype is
	 * claimed, even if uri2group holds no group for it.
	 */
	public boolean isManagingObject(SubterraURI uri) {
		final IObjectId objectId = objResolver.getObjectIdForSubterraURI(uri);
		final ILocalId localId = objectId.getLocalId();
		return 	"ProjectGroup".equals(localId.getPrototypeName());
	}

	public boolean isManagingObject(IDataObject obj) {
		// An object that has no id yet is never claimed.
		if (obj.getId() == null) {
			return false;
		}
		return isManagingObject(obj.getId());
	}

	public void removeObjects(Collection uris) throws UnknownObjectException, PersistenceException {
		throw new com.cydevia.subterra.persistence.UnsupportedOperationException();
	}

	public void updateObjects(Collection objects) throws ObjectConflictException, UnknownObjectException,
			PersistenceException {
		throw new com.cydevia.subterra.persistence.UnsupportedOperationException();
	}

	public IPersistenceEngine getPersistenceEngine() {
		return engine;
	}

	/**
	 * cleanInit is not consulted; the tree is always rebuilt from the context service. Example: a
	 * saved list [A, B] and a current tree [A, C] give added [C] and removed [B].
	 */
	public void initModule(boolean cleanInit) {
		final IContextId rootContextId = contextSvc.getRootContextId();
		final IContext rootContext = contextSvc.getContextforId(rootContextId);
		synchronized (lock) {
			// create new project groups structures
			rootGroup = new ProjectGroup(null, rootContext);
			List oldGroups = loadSavedGroupURIs();
			List newGroups = rootGroup.deepListGroupUris();
			List added = new ArrayList(newGroups);
			added.removeAll(oldGroups);
			List removed = new ArrayList(oldGroups);
			removed.removeAll(newGroups);
			// Listeners stay in reindex mode for the start-up difference and leave it only after
			// revisionEnd.
			fireReindex(true);
			// A set, so a listener that received both removed and added events gets revisionEnd
			// only once. The linked set keeps the order in which listeners were first notified.
			Set touchedListeners = new LinkedHashSet();
			touchedListeners.addAll(fireRemovedEvents(removed));
			touchedListeners.addAll(fireAddedEvents(added));
			fireRevisionEnd(touchedListeners);
			fireReindex(false);
			
			// Records the current tree so that the next start compares against it.
			saveGroupURIs();
			// The listener is registered only after the tree exists, because its handlers look
			// groups up in context2group.
			contextSvc.addContextListener(new ContextListener());
		}
	}
	
	/**
	 * Passes a null revision to each listener that received at least one event.
	 */
	private void fireRevisionEnd(Set touchedListeners) {
		for (Iterator iter = touchedListeners.iterator(); iter.hasNext();) {
			IObjectPersistenceListener l = (IObjectPersistenceListener)iter.next();
			l.revisionEnd(null);
		}
	}

	private void fireReindex(boolean flag) {
		synchronized(listeners) {
			for (Iterator iter = listeners.keySet().iterator(); iter.hasNext();) {
				IObjectPersistenceListener l = (IObjectPersistenceListener) iter.next();
				l.setReindex(flag);
			}
		}
	}

	/**
	 * A listener registered with an empty id collection receives every URI. Other listeners
	 * receive only the URIs they registered for and are skipped when none match. Example: a
	 * listener watching [A, D], with removed [B, D], gets [D]. Returns the listeners that were
	 * called, so that revisionEnd can follow.
	 */
	private List fireRemovedEvents(List removedUris) {
		if (log.isDebugEnabled()) {
			log.debug("Groups removed: " + removedUris);
		}
		if (removedUris.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		// Listeners that receive the full list get a read-only view of it.
		removedUris = Collections.unmodifiableList(removedUris);
		List touchedListeners = new ArrayList(listeners.size());
		synchronized (listeners) {
			for (Iterator iter = listeners.entrySet().iterator (); iter.hasNext(); ) {
				Map.Entry entry = (Map.Entry) iter.next ();
				IObjectPersistenceListener listener = (IObjectPersistenceListener) entry.getKey();
				Collection uris = (Collection) entry.getValue ();
			
				if (uris.isEmpty()) {
					// 	Just fire the whole list
					listener.objectsRemoved(removedUris);
					touchedListeners.add(listener);
				} else {
					// 	And intersect
					ArrayList hits = new ArrayList (uris);
					hits.retainAll (removedUris);
					if (!hits.isEmpty()) {
						listener.objectsRemoved(hits);
						touchedListeners.add(listener);
					}
				}
			}
		}
		return touchedListeners;
	}

	/**
	 * Filters listeners the same way as fireRemovedEvents, but delivers through objectsModified.
	 */
	private List fireModifiedEvents(List modifiedUris) {
		if (log.isDebugEnabled()) {
			log.debug("Groups modified: " + modifiedUris);
		}
		if (modifiedUris.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		modifiedUris = Collections.unmodifiableList(modifiedUris);
		List touchedListeners = new ArrayList(listeners.size());
		synchronized (listeners) {
			for (Iterator iter = listeners.entrySet().iterator (); iter.hasNext(); ) {
				Map.Entry entry = (Map.Entry) iter.next ();
				IObjectPersistenceListener listener = (IObjectPersistenceListener) entry.getKey();
				Collection uris = (Collection) entry.getValue ();
				
				if (uris.isEmpty()) {
					// 	Just fire the whole list
					listener.objectsModified(modifiedUris);
					touchedListeners.add(listener);
					continue;
				}
				
				// 	And intersect
				ArrayList hits = new ArrayList (uris);
				hits.retainAll(modifiedUris);
				if (!hits.isEmpty()) {
					listener.objectsModified(hits);
					touchedListeners.add(listener);
				}
	
			}
		}
		return touchedListeners;
	}

	/**
	 * Filters listeners the same way as fireRemovedEvents, but delivers through objectsCreated.
	 */
	private List fireAddedEvents(List addedUris) {
		if (log.isDebugEnabled()) {
			log.debug("Groups added: " + addedUris);
		}
		if (addedUris.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		addedUris = Collections.unmodifiableList(addedUris);
		List touchedListeners = new ArrayList(listeners.size());
		synchronized (listeners) {
			for (Iterator iter = listeners.entrySet ().iterator (); iter.hasNext(); ) {
				Map.Entry entry = (Map.Entry) iter.next();
				IObjectPersistenceListener listener = (IObjectPersistenceListener) entry.getKey();
				Collection uris = (Collection) entry.getValue ();
	
				if (uris.isEmpty()) {
					//  Just fire the whole list
					listener.objectsCreated(addedUris);
					touchedListeners.add(listener);
					continue;
				}
				
				//  And intersect
				ArrayList hits = new ArrayList (uris);
				hits.retainAll (addedUris);
				if (!hits.isEmpty()) {
					listener.objectsCreated(hits);
					touchedListeners.add(listener);
				}
	
			}
		}
		return touchedListeners;
	}

	public boolean isManagingLocation(ILocation location) {
		return false;
	}

	/**
	 * Passing null detaches the module and clears the derived fields. A non-null engine must offer
	 * a "ProjectGroup" prototype in its provider, because its id is looked up here.
	 */
	public void setPersistenceEngine(IPersistenceEngine engine) {
		if (engine == null) {
			if (this.engine != null) {
				this.engine = null;
				this.protoProvider = null;
				this.projectGroupPrototype = null;
				this.objResolver = null;
			}
		} else {
			this.engine = engine;
			this.protoProvider = engine.getDataPrototypeProvider();
			this.projectGroupPrototype = protoProvider.getDataPrototype("ProjectGroup").getId();
			this.objResolver = engine.getObjectResolver();
		}
	}

	/**
	 * Maps each listener to the URIs it watches, where an empty collection means all groups.
	 * Insertion order decides the order in which listeners are notified.
	 */
	private Map listeners = new LinkedHashMap();
	/**
	 * Registering again replaces any earlier filter with an empty one, which widens the listener
	 * to all groups.
	 */
	public void addObjectPersistenceListener(IObjectPersistenceListener l) {
		synchronized (listeners) {
			listeners.put(l, new ArrayList());
		}
	}

	/**
	 * Adds to any existing filter instead of replacing it, and duplicates are kept. A listener
	 * that had an empty filter, meaning all groups, is narrowed to the given ids once they are
	 * added.
	 */
	public void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids) {
		synchronized (listeners) {
			Collection objCol = (Collection) listeners.get(l);
			if (objCol == null) {
				objCol = new ArrayList();
				listeners.put(l, objCol);
			}
			objCol.addAll(ids);
		}
	}

	public void removeObjectPersistenceListener(IObjectPersistenceListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	public void stuffObjectPersistenceListener(IObjectPersistenceListener l, String fromRevision)
			throws PersistenceException {
	}
	
	/**
	 * One context always maps to exactly one group id, because the local id is fixed and only the
	 * context id varies.
	 */
	public static IObjectId createProjectGroupObjectId(IContextId contextId) {
        final ILocalId localId = LocalId.getLocalId("ProjectGroup", GROUP_ID); 
        final IObjectId objectId = ObjectId.getCrossContextObjectId(contextId, localId);
        return objectId;
	}
	
	private java.io.File workingDir = null;
	
	/**
	 * Creates the directory and any missing parents when the module is constructed, so that the
	 * list files can be written later.
	 */
	private void setWorkingDir(String workingDir) {
		this.workingDir = new java.io.File(workingDir);
		this.workingDir.mkdirs();
	}
	
	/**
	 * Reads one URI per line, and lines that do not parse are logged and skipped. A missing or
	 * unreadable file yields an empty or partial list, so every current group then counts as
	 * added.
	 */
	private List loadSavedGroupURIs() {
		final List result = new ArrayList();
		final java.io.File projectGroupsFile = new java.io.File(workingDir, PROJECT_GROUPS_LIST);
		if (!projectGroupsFile.exists()) {
			if (log.isInfoEnabled()) {
				log.info("No saved project groups, assuming there were none");
			}
			return result;
		}
		java.io.BufferedReader in = null; 
		try {
			in = new java.io.BufferedReader(new java.io.FileReader(projectGroupsFile));
			String line;
			while ((line = in.readLine()) != null) {
				try {
					final SubterraURI uri = SubterraURI.getSubterraURI(line);
					result.add(uri);
				} catch(java.net.URISyntaxException e) {
					log.error("Invalid group URI found, ignoring, uri=" + line);
				}
			}
			in.readLine();
		} catch (java.io.IOException e) {
			log.error("Unable to read saved project groups - ignoring", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (java.io.IOException e) {
					// We're closing, what good would it do to complain
				}
			}
		}
		return result;
	}
	
	/**
	 * Set while contextsMoved replays removals and creations, so the list is written once at the
	 * end rather than after each step.
	 */
	private boolean noSaving = false;
	
	/**
	 * Writes the whole tree to the temporary file, then replaces the list file by deleting it and
	 * renaming the temporary file. An IOException leaves the earlier list unchanged.
	 */
	private void saveGroupURIs() {
		if (noSaving) {
			return;
		}
		synchronized (lock) {
			java.io.PrintWriter out = null;
			final java.io.File tmpFile = new java.io.File(workingDir, PROJECT_GROUPS_LIST_TMP);
			try {
				out = new java.io.PrintWriter(new java.io.FileWriter(tmpFile));
				final List urisList = rootGroup.deepListGroupUris();
				for (Iterator iter = urisList.iterator(); iter.hasNext();) {
					SubterraURI uri = (SubterraURI) iter.next();
					out.println(uri);
				}
				out.close();
				// PrintWriter does not throw on write errors, so checkError is the only sign of
				// failure. Checking after close also counts errors raised while flushing.
				if (out.checkError()) {
					throw new IOException("Some error occured while writing the project group list");
				}
				// Cleared so that the finally block does not close the writer a second time.
				out = null;
				final java.io.File listFile = new java.io.File(workingDir, PROJECT_GROUPS_LIST);
				// The target is deleted first, because File.renameTo can fail on some platforms
				// when the target exists.
				listFile.delete();
				tmpFile.renameTo(listFile);
			} catch (IOException e) {
				log.error("Unable to write project group list, old list will stay in place.", e);
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}
	}
	
	/**
	 * One node per repository or project-group context. The constructor builds the whole subtree
	 * recursively and registers each node in both maps, so constructing the root fills the
	 * indexes.
	 */
	private class ProjectGroup {
		private final IContextId ctxId; 
		private final String name;
		private final ProjectGroup parent;
		private final SubterraURI uri;
		private final ILocation location;
		private final List subGroups = new ArrayList ();
		/**
		 * Kept parallel to subGroups so that createDataObject can expose the child URIs directly.
		 */
		private final List subGroupUris = new ArrayList ();
		/**
		 * URIs of project-nature subcontexts, resolved through the project recognizer.
		 */
		private final List projects = new ArrayList ();
		
		public ProjectGroup(ProjectGroup parent, IContext context) {
			this.ctxId = context.getId();
			this.parent = parent;
			this.name = context.getName();
			this.uri = getUriForContext (context.getId ());
			this.location = context.getLocation();
			final List subctxIds = contextSvc.getDirectSubcontextIds(context.getId());
			for (Iterator iter = subctxIds.iterator(); iter.hasNext();) {
				IContextId subCtxId = (IContextId) iter.next();
				addSubContext (subCtxId);
			}
			context2group.put(ctxId, this);
			uri2group.put(uri, this);
		}
		
		/**
		 * Returns the new child group for a repository or project-group context. It returns null
		 * for a project and for any other nature, and contexts of other natures are ignored.
		 * Callers use a non-null result to learn that the set of groups grew.
		 */
		private ProjectGroup addSubContext(IContextId subCtxId) {
			final IContext subCtx = contextSvc.getContextforId(subCtxId);
			final ContextNature nature = subCtx.getNature();
			if (ContextNature.REPOSITORY_NATURE.equals(nature) || ContextNature.PROJECT_GROUP_NATURE.equals(nature)) {
				final ProjectGroup childGroup = new ProjectGroup(this, subCtx);
				addSubGroup(childGroup);
				return childGroup;
			} else if (ContextNature.PROJECT_NATURE.equals(nature)) {
				addProject(subCtxId);
				return null;
			}
			return null;
		}
		
		private SubterraURI getUriForContext(IContextId contextId) {
			final IObjectId objectId = ProjectsPersitenceModule.createProjectGroupObjectId(contextId);
			return objResolver.getSubterraURIForObjectId(objectId);
		}
		
		public void addSubGroup(ProjectGroup subGroup) {
			subGroups.add(subGroup);
			subGroupUris.add(subGroup.uri);
		}
		
		public Collection removeSubGroup(ProjectGroup subGroup) {
			subGroups.remove(subGroup);
			subGroupUris.remove(subGroup.uri);
			// Collected before dispose, because dispose clears the child lists of the whole
			// subtree.
			Collection result = subGroup.deepListGroupUris();
			subGroup.dispose();
			return result;
		}
		
		/**
		 * Removes this node and its descendants from both maps. context2group is scanned by value
		 * because a group is also registered under each of its project context ids.
		 */
		private void dispose() {
			for (Iterator iter = subGroups.iterator(); iter.hasNext();) {
				ProjectGroup subGroup = (ProjectGroup) iter.next();
				subGroup.dispose();
			}
			for (Iterator iter = context2group.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				if (entry.getValue().equals(this)) {
					iter.remove();
				}
			}
			uri2group.remove(uri);
			subGroups.clear();
			subGroupUris.clear();
			projects.clear();
		}
		
		/**
		 * The project context is also mapped to this group, which lets contextRemoved find the
		 * group that holds a project. A context whose URI the recognizer cannot resolve is logged
		 * and left out of both.
		 */
		public void addProject(IContextId ctxId) {
			SubterraURI projectUri = projectRecognizer.getContextObjectURI(ctxId);
			if (projectUri == null) {
				log.error("Project URI not found. context=" + ctxId);
				return;
			}
			projects.add(projectUri);
			context2group.put(ctxId, this);
		}
		
		/**
		 * The recognizer must still resolve the URI at removal time; otherwise the project stays
		 * listed and mapped.
		 */
		public void removeProject(IContextId ctxId) {
			SubterraURI projectUri = projectRecognizer.getContextObjectURI(ctxId);
			if (projectUri == null) {
				log.error("Project URI not found. context=" + ctxId);
				return;
			}
			projects.remove(projectUri);
			context2group.remove(ctxId);
		}
		
		/**
		 * Built fresh on each call. The list values are read-only views over the live lists, so
		 * later changes to the tree show through an object already returned.
		 */
		public IDataObject createDataObject() {
			if (log.isDebugEnabled()) {
				log.debug("Creating dataObjectForGrop: " + uri);
			}
			final IDataObject object = DataObjectUtils.createDataObject(projectGroupPrototype);
			DataObjectUtils.setDataObjectId(object, uri, objResolver, protoProvider);
			
			object.setValue("name", name);
			object.setValue("parent", parent != null ? parent.uri : null);
			object.setValue("parent", parent != null ? parent.uri : null);
			object.setValue("projects", Collections.unmodifiableList(projects));
			object.setValue("groups", Collections.unmodifiableList(subGroupUris));
			object.setValue("location", location);
			return object;
		}
		
		/**
		 * Lists URIs in pre-order: the group itself, then each subtree in child order. Example:
		 * root R with children A (which has child A1) and B gives [R, A, A1, B].
		 */
		public List deepListGroupUris() {
			List result = new ArrayList();
			fillDeepUrisList(result);
			return result;
		}
		
		private void fillDeepUrisList(List urisList) {
			urisList.add(uri);
			for (Iterator iter = subGroups.iterator(); iter.hasNext();) {
				ProjectGroup subGroup =  (ProjectGroup) iter.next();
				subGroup.fillDeepUrisList(urisList);
			}
		}
	}
	
	/**
	 * Guards the group tree and both maps. Notifying listeners uses the listeners map's own
	 * monitor instead.
	 */
	private final Object lock = new Object();
	/**
	 * Keyed by context id. Group contexts map to their own group, and project contexts map to the
	 * group that holds them.
	 */
	private final Map context2group = new HashMap();
	private final Map uri2group = new HashMap();
	
	private class ContextListener implements IContextListener {
		/**
		 * A context that is already mapped only fires a modified event for its group. Otherwise
		 * the context is attached under its parent's group. A new group yields an added event for
		 * itself and a modified event for the parent, while any other context yields only the
		 * parent's modified event. Events fire after the lock is released.
		 */
		public void contextCreated(@NotNull IContextId id) {
			List added = Collections.EMPTY_LIST;
			List modified = Collections.EMPTY_LIST;
			synchronized (lock) {
				if (context2group.containsKey(id)) {
					ProjectGroup group = (ProjectGroup) context2group.get(id);
					fireModifiedEvents(Collections.singletonList(group.uri));
					return;
				}
				// The parent context is expected to be mapped to a group already.
				final IContextId parentId = contextSvc.getParentContextId(id);
				ProjectGroup parentGroup = (ProjectGroup) context2group.get(parentId);
				ProjectGroup newGroup = parentGroup.addSubContext(id);
				if (newGroup != null) {
					added = Collections.singletonList(newGroup.uri);
					modified = Collections.singletonList(parentGroup.uri);
					// The list is saved only when groups change, since projects are not part of
					// it.
					saveGroupURIs();
				} else {
					modified = Collections.singletonList(parentGroup.uri);
				}				
			}
			
			fireAddedEvents(added);
			fireModifiedEvents(modified);
		}

		/**
		 * Contexts that are not mapped are ignored. If the id is the group's own context, the
		 * whole subtree is removed; otherwise the id is a project context held by that group.
		 */
		public void contextRemoved(@NotNull IContextId id) {
			List removed = Collections.EMPTY_LIST;
			List modified = Collections.EMPTY_LIST;
			synchronized (lock) {
				ProjectGroup group = (ProjectGroup) context2group.get(id);
				if (group == null) {
					return;
				}
				if (group.ctxId.equals(id)) {
					// Collected before removeSubGroup disposes the subtree.
					removed = group.deepListGroupUris();
					group.parent.removeSubGroup(group);
					modified = Collections.singletonList(group.parent.uri);
					saveGroupURIs();
				} else {
					group.removeProject(id);
					modified = Collections.singletonList(group.uri);
				}
			}
			
			fireRemovedEvents(removed);
			fireModifiedEvents(modified);
		}

		/**
		 * Each pair holds the old context first and the new one second. Removals run from the end
		 * of the list and creations from the start, so a parent listed before its children is
		 * recreated before them.
		 */
		public void contextsMoved(@NotNull List contextPairs) {
			// Copied so that the caller's list is left untouched.
			contextPairs = new ArrayList(contextPairs);
			noSaving = true;
			// drop the old locations (deepest last-in first), then register the new ones
			for (int i=contextPairs.size()-1; i>=0; i--) {
				IContext[] pair = (IContext[]) contextPairs.get(i);
				contextRemoved(pair[0].getId());
			}
			for (int i=0; i<contextPairs.size(); i++) {
				IContext[] pair = (IContext[]) contextPairs.get(i);
				contextCreated(pair[1].getId());
			}
			// A single save covers all the moves.
			noSaving = false;
			saveGroupURIs();
		}
	}

	public void dispose() {
	}

	public void saveState() throws PersistenceException {
		// We save on each change
	}

	public boolean internalCheckNewObjectId(@NotNull IObjectId id, boolean skipGaps) {
		return true;
	}
}
