/*
 * Keeps an in-memory index of known data objects keyed by URI, and derives from it a per-context
 * set of URIs by resolving each URI through the persistence engine. It also keeps two per-context
 * revision maps. Mutators update the maps under the instance lock and set a dirty flag. They then
 * fire creation, modification or removal events on the persistence module after releasing the
 * lock. save writes the state with Java serialization only when dirty, and load reads the same
 * layout back and rebuilds the context index from the loaded URIs.
 */
package com.cydevia.alm.builder.internal.persistence;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.core.util.FileHelper;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A global persistent registry of known objects.
 * 
 */
class ObjectRegistry {

	private static final Logger log = Logger.getLogger(ObjectRegistry.class);

	/**
	 * Object registry state file version
	 */
	private static final int OBJECT_REGISTRY_STATE_FILE_VERSION = 1;

	/**
	 * Map of all known objects, [SubterraURI -> IDataObject]
	 */
	private final Map registeredObjects = new HashMap();

	/**
	 * Map of all known contexts, [IContextId -> Set of SubterraURI]
	 */
	private final Map registeredContexts = new HashMap();

	/**
	 * Map of revisions of artifacts configurations, [IContextId ->
	 * String]
	 */
	private final Map artifactsConfigRevisions = new HashMap();

	/**
	 * Map of revisions of configurations, [IContextId -> Set of
	 * String]
	 */
	private final Map configRevisions = new HashMap();

	/**
	 * <code>true</code> if the data has been modified since the registry has
	 * been loaded/saved
	 */
	private boolean dirty = false;
	/**
	 * Modification time of the state file as seen by the last load that found the file, 0 until
	 * then. It is set before the file is read, so it also changes when the file is then rejected
	 * for its version or as damaged.
	 */
	private long lastLoadStateTimeStamp = 0;

	/**
	 * Supplies the persistence engine whose object resolver maps URIs to contexts and prototype
	 * names, and receives the change events fired by add, remove and removeContext.
	 */
	private final BuilderPersistenceModule persistenceModule;

	public ObjectRegistry(BuilderPersistenceModule persistenceModule) {
		this.persistenceModule = persistenceModule;
	}

	private IPersistenceEngine getPersistenceEngine() {
		return persistenceModule.getPersistenceEngine();
	}

	/**
	 * Must run with the instance lock held. Because the per-context collection is a HashSet,
	 * registering the same URI twice leaves one entry; the set for a context is created on its
	 * first URI.
	 */
	private void addToContextRegistry(SubterraURI uri) {
		IObjectResolver resolver = getPersistenceEngine().getObjectResolver();
		IObjectId objId = resolver.getObjectIdForSubterraURI(uri);
		IContextId contextId = objId.getContextId();
		Collection ctxUris = (Collection) registeredContexts.get(contextId);
		if (ctxUris == null) {
			ctxUris = new HashSet();
			registeredContexts.put(contextId, ctxUris);
		}
		ctxUris.add(uri);
		dirty = true;
	}

	/**
	 * Drops the context entry once its set becomes empty, so isKnownContext and getKnownContexts
	 * only report contexts that still hold at least one URI. The dirty flag is set only when
	 * something was actually removed.
	 */
	private void removeFromContextRegistry(SubterraURI uri) {
		IObjectResolver resolver = getPersistenceEngine().getObjectResolver();
		IObjectId objId = resolver.getObjectIdForSubterraURI(uri);
		IContextId contextId = objId.getContextId();
		Collection ctxUris = (Collection) registeredContexts.get(contextId);
		if (ctxUris != null) {
			if (ctxUris.remove(uri)) {
				dirty = true;
			}
			if (ctxUris.isEmpty()) {
				registeredContexts.remove(contextId);
				dirty = true;
			}
		}
	}

    /**
     * An object whose URI is already registered replaces the old one and yields a modification
     * event, otherwise a creation event. The presence check happens before the put, and the event
     * is fired after the synchronized block so listeners run without the registry lock held.
     */
    public void add(IDataObject obj, String revision) {
	    SubterraURI uri;
	    boolean modification;
		synchronized (this) {
			uri = obj.getId();
			modification = registeredObjects.containsKey(uri);
			registeredObjects.put(uri, obj);
			dirty = true;

			addToContextRegistry(uri);
		}
		if (modification) {
			persistenceModule.fireObjectModification(Collections.singleton(uri), revision);
		} else {
			persistenceModule.fireObjectCreation(Collections.singleton(uri), revision);
		}
	}

    /**
     * Returns null for a URI that is not registered.
     */
    public synchronized IDataObject get(SubterraURI uri) {
		return (IDataObject) registeredObjects.get(uri);
	}

    /**
     * Sets dirty and fires a removal event even when the URI was not registered.
     */
    public void remove(SubterraURI uri, String revision) {
	    synchronized (this) {
	        registeredObjects.remove(uri);
	        dirty = true;

		    removeFromContextRegistry(uri);
    	}
	    persistenceModule.fireObjectRemoval(Collections.singleton(uri), revision);
    }

    public synchronized boolean isKnownContext(IContextId contextId) {
		return registeredContexts.containsKey(contextId);
	}

    /**
     * Returns a copy of the context keys, so later registrations do not show up in, or break
     * iteration over, the returned set.
     */
    public synchronized Set getKnownContexts() {
		// making internal registry inaccessible to external code
		return Collections.unmodifiableSet(new HashSet(registeredContexts
				.keySet()));
	}

    /**
     * With onlyBuildArtifacts only URIs whose prototype name equals IBuildArtifact.PROTO are
     * removed. For example, a context holding two artifacts and one build loses the two artifacts
     * but keeps the build and stays known. Otherwise the whole context and all its objects go. An
     * unknown context returns without firing anything, and the removal event carries a null
     * revision.
     */
    public void removeContext(IContextId contextId, boolean onlyBuildArtifacts) {
	    Collection uris;
	    synchronized (this) {
		    Collection ctxUris = (Collection) registeredContexts.get(contextId);
		    if (ctxUris == null) {
		    	return;
		    }
			if (onlyBuildArtifacts) {
				Collection artifactUris = new ArrayList(ctxUris.size());
				IObjectResolver resolver = getPersistenceEngine().getObjectResolver();
				for (Iterator iter = ctxUris.iterator(); iter.hasNext();) {
					SubterraURI uri = (SubterraURI) iter.next();
					IObjectId objId = resolver.getObjectIdForSubterraURI(uri);
					if (IBuildArtifact.PROTO.equals(objId.getLocalId().getPrototypeName())) {
						// Removes from the context's own set through the iterator, which avoids a
						// ConcurrentModificationException while looping.
						iter.remove();
						dirty = true;
						artifactUris.add(uri);
					}
					
			    }
				if (ctxUris.isEmpty()) {
					registeredContexts.remove(contextId);
					dirty = true;
				}
				// Removing through keySet removes the matching entries from the object map itself.
				registeredObjects.keySet().removeAll(artifactUris);
				uris = artifactUris;
			} else {
			    registeredContexts.remove(contextId);
			    registeredObjects.keySet().removeAll(ctxUris);
			    dirty = true;
			    // The removed context set itself is handed to the removal event.
			    uris = ctxUris;
			}
	    }
	    persistenceModule.fireObjectRemoval(uris, null);
	}

    /**
     * Returns an empty list for an unknown context rather than null.
     */
    public synchronized Collection getBuildArtifactIds(IContextId id) {
		Collection ctxUris = (Collection) registeredContexts.get(id);
		if (ctxUris == null) {
			return Collections.EMPTY_LIST;
		}
		return copyBuildArtifactIds(ctxUris);
	}

	/**
	 * Scans every registered URI, across all contexts.
	 */
	public synchronized Collection getBuildArtifactIds() {
		return copyBuildArtifactIds(registeredObjects.keySet());
	}

	/**
	 * Callers must hold the lock. The filtered URIs are placed in a new list before being wrapped,
	 * so the result does not change when the registry does.
	 */
	private Collection copyBuildArtifactIds(Collection src) {
		Collection dest = new ArrayList(src.size());
		IObjectResolver resolver = getPersistenceEngine().getObjectResolver();
		for (Iterator iter = src.iterator(); iter.hasNext();) {
			SubterraURI uri = (SubterraURI) iter.next();
			IObjectId objId = resolver.getObjectIdForSubterraURI(uri);
			if (IBuildArtifact.PROTO.equals(objId
					.getLocalId().getPrototypeName())) {
				dest.add(uri);
			}
		}
		return Collections.unmodifiableCollection(dest);
	}

	/**
	 * Unlike getBuildArtifactIds, returns the data objects themselves, selected by IBuild.PROTO.
	 */
	public synchronized Collection getBuilds() {
		IObjectResolver resolver = getPersistenceEngine().getObjectResolver();
		Collection builds = new ArrayList(registeredObjects.size());		
		for (Iterator iter = registeredObjects.values().iterator(); iter.hasNext();) {
			IDataObject obj = (IDataObject) iter.next();
			IObjectId objId = resolver.getObjectIdForSubterraURI(obj.getId());
			if (IBuild.PROTO.equals(objId.getLocalId().getPrototypeName())) {
				builds.add(obj);
			}
		}
		return Collections.unmodifiableCollection(builds);
	}

	/**
	 * Does not set the dirty flag, so this value alone does not make the next save write the file;
	 * makeDirty can force that.
	 */
	public synchronized void addArtifactsConfigRevision(IContextId id, String revision) {
		artifactsConfigRevisions.put(id, revision);
	}

	public synchronized String getArtifactsConfigRevision(IContextId id) {
		return (String) artifactsConfigRevisions.get(id);
	}

	public synchronized void addConfigRevisions(IContextId id, Set revisions) {
		configRevisions.put(id, revisions);
	}

	/**
	 * Returns the stored set itself, the same one passed to addConfigRevisions, or null if none
	 * was recorded.
	 */
	public synchronized Set getConfigRevisions(IContextId id) {
		return (Set) configRevisions.get(id);
	}

	/**
	 * Returns last load state time stamp.
	 * 
	 * @return long
	 */
	public synchronized long getLastLoadStateTimeStamp() {
		return lastLoadStateTimeStamp;
	}

	/**
	 * Load registered objects and track data from the specified file.
	 * 
	 * @param file
	 *            the file to read from
	 */
	public synchronized void load(File file) {
		if (file == null)
			throw new IllegalArgumentException("file is null");
		if (log.isDebugEnabled())
			log.debug("load: file=" + file);
		// A missing file leaves the current state and timestamp untouched.
		if (!file.exists()) {
			if (log.isDebugEnabled()) {
				log.debug("... not exists");
			}
			return;
		}
		lastLoadStateTimeStamp = file.lastModified();

		Map loadedRegisteredObjects;
		Map loadedArtifactsConfigRevisions;
		Map loadedConfigRevisions;
		// Everything is read into locals first, so a failure partway leaves the registry as it
		// was.
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
					file));

			// The layout must match saveInternal: version int, object count int, that many
			// objects, the artifact config revision map, then the config revision map.
			int version = ois.readInt();
			if (version != OBJECT_REGISTRY_STATE_FILE_VERSION) {
				log.warn("Builder state file "
								+ file
								+ " has unknown version "
								+ version + " - ignoring");
				// A different version leaves the in-memory state unchanged.
				ois.close();
				return;
			}
		    
			loadedRegisteredObjects = new HashMap();
		    int objectsNum = ois.readInt();
		    for (int i = 0; i < objectsNum; i++) {
				IDataObject obj = (IDataObject) ois.readObject();
			    if (log.isDebugEnabled()) {
			    	log.debug("... loaded object " + obj.getId());
			    }
				loadedRegisteredObjects.put(obj.getId(), obj);
		    }
		    
			loadedArtifactsConfigRevisions = (Map) ois.readObject();
		    if (log.isDebugEnabled()) {
		    	log.debug("... loaded artifactsConfigRevisions:\n"
							+ loadedArtifactsConfigRevisions);
		    }
		    
			loadedConfigRevisions = (Map) ois.readObject();
		    if (log.isDebugEnabled()) {
		    	log.debug("... loaded configRevisions:\n" + loadedConfigRevisions);
		    }
		
		    ois.close();
		} catch (Exception e) {
			// Any read or class-cast failure is logged and the current state is kept.
			log.warn("Builder state file " + file + " is damaged", e);
			return;
		}

		registeredObjects.clear();
		registeredObjects.putAll(loadedRegisteredObjects);	    
	    
	    // The context index is not stored in the file but rebuilt from the loaded URIs.
	    // addToContextRegistry sets dirty along the way, which is cleared at the end.
	    registeredContexts.clear();
	    for (Iterator loadedRegisteredObjectsIter = loadedRegisteredObjects.keySet().iterator(); loadedRegisteredObjectsIter.hasNext();) {
	    	SubterraURI uri = (SubterraURI) loadedRegisteredObjectsIter.next();
	    	addToContextRegistry(uri);
	    }
	    
		artifactsConfigRevisions.clear();
	    // A map written as null is read back as null and leaves the in-memory map empty.
	    if (loadedArtifactsConfigRevisions != null) {
	    	artifactsConfigRevisions.putAll(loadedArtifactsConfigRevisions);
	    }
	    
	    configRevisions.clear();
	    if (loadedConfigRevisions != null) {
		    configRevisions.putAll(loadedConfigRevisions);
		}
    
	    // The in-memory state now equals the file, so no save is needed until the next change.
	    dirty = false;
	}

	/**
	 * Save registered objects and track data to the specified file.
	 * 
	 * @param file
	 *            the file to write to
	 * @throws IOException
	 *             if I/O error occurs
	 */
	public synchronized void save(File file) throws IOException {
		if (file == null)
			throw new IllegalArgumentException("file is null");
		if (log.isDebugEnabled())
			log.debug("save: file=" + file);
		// When nothing changed, the file is not rewritten.
		if (!dirty) {
			if (log.isDebugEnabled()) {
				log.debug("... not dirty");
			}
			return;
		}
		// Writing is delegated to FileHelper.safeSave, which calls back saveInternal with the file
		// to write. The dirty flag is cleared only if this returns without an exception.
		FileHelper.safeSave(file, new FileHelper.ISafeSaver() {
			@Override
            public void save(File file) throws IOException {
				saveInternal(file);
			}
    	});
	    dirty = false;
	}

	/**
	 * Relies on save holding the instance lock, since it iterates the shared maps.
	 */
	void saveInternal(File file) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
	
		oos.writeInt(OBJECT_REGISTRY_STATE_FILE_VERSION);

	    Collection objectsToSave = new ArrayList(registeredObjects.size());
	    for (Iterator allObjectsIter = registeredObjects.values().iterator(); allObjectsIter.hasNext();) {
	    	IDataObject obj = (IDataObject) allObjectsIter.next();
	    	if (log.isDebugEnabled()) {
	    		log.debug("... saved object " + obj.getId());
	    	}
	    	objectsToSave.add(obj);
	    }
    	
		// The count is written before the objects, which lets load know how many readObject calls
		// to make.
		oos.writeInt(objectsToSave.size());
		
		for (Iterator iter = objectsToSave.iterator(); iter.hasNext();) {
			IDataObject obj = (IDataObject) iter.next();
			oos.writeObject(obj);
		}
		
	    if (log.isDebugEnabled()) {
	    	log.debug("... saved artifactsConfigRevisions:\n"
					+ artifactsConfigRevisions);
	    }
	    // The whole map is serialized, so every key and value in it must be serializable.
	    oos.writeObject(artifactsConfigRevisions);
	
	    if (log.isDebugEnabled()) {
	    	log.debug("... saved configRevisions:\n" + configRevisions);
	    }
	    oos.writeObject(configRevisions);
	
	    oos.close();
	}

	/**
	 * Forces the next save to write the file, for example after revision maps were changed, since
	 * those setters do not mark the registry dirty.
	 */
	public synchronized void makeDirty() {
		dirty = true;
	}
}
