/*
 * Manages documents kept by the persistence engine's document modules and the repository: it
 * creates, lists, saves, diffs and deletes them, and builds query strings that find work items by
 * location. Documents are addressed by ILocation. Most operations resolve a location to an
 * IDocumentStorage through the engine's persistence module for that location, then act on the
 * structured document behind the Document wrapper. On first request, a document revision's
 * attachments are pulled out of the document XML into a file cache under cacheRoot, and later
 * reads are served from there. Persistence failures are logged and rethrown, wrapped in
 * WrapperException or RuntimeException.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IDocImgUrlFactory;
import com.cydevia.alm.tracker.IDocument;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.IImgUrlFactory;
import com.cydevia.alm.tracker.IPObjectDiff;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.IPersistenceModule;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocumentFactory;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.IIdGenerator;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.usdp.persistence.document.impl.DOMNodeDelegate;
import com.cydevia.usdp.persistence.document.impl.word.AttachmentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DocumentsManager implements IDocumentsManager {
	private static final Logger logger = Logger.getLogger(DocumentsManager.class);

    /**
     * validateDocName rejects any document name that contains any single character of this string,
     * so names like "a/b" or "x?y" fail.
     */
    private static final String NAME_FORBIDDEN_CHARS = "\\/:*\"<>|~!@#$?%^&*()+`,=";
    
	/**
	 * Folder name appended to a project location to get the root of its documents; see
	 * getRootDocumentLocation.
	 */
	private static final String DOCUMENTS_ROOT = "documents";

	/**
	 * Path, relative to the repository root, whose non-folder entries getDocumentTemplates
	 * returns.
	 */
	private static final String DOCUMENT_TEMPLATES = ".cydevia/tracker/document_templates/";
	
	private final IPersistenceEngine engine;

	private final IDataService dataService;

	private final IRepositoryService repositoryService;

	private final ITrackerService ts;

	private final ITransactionService transactionService;

	/**
	 * Base directory of the attachment cache; when not null it always ends in "/", because FSCache
	 * builds paths by plain string concatenation onto it.
	 */
	private final String cacheRoot;
	
	private final IImgUrlFactory docImgUrlFactory;
	
	private final IQueryHelper queryHelper;

	public DocumentsManager(IPersistenceEngine engine, IDataService dataService, IRepositoryService repositoryService,
			ITrackerService ts, ITransactionService transactionService, String cacheRoot) {
		this.engine = engine;
		this.dataService = dataService;
		this.repositoryService = repositoryService;
		this.ts = ts;
		this.transactionService = transactionService;
		// Without the trailing slash, FSCache.getPath would join root and project id as
		// "rootp1/..." instead of "root/p1/...".
		if (cacheRoot != null && !cacheRoot.endsWith("/")) {
			cacheRoot += "/";
		}
		this.cacheRoot = cacheRoot;
		// Returned by getPortalImgUrlFactory; this factory maps every url to null.
		docImgUrlFactory = new IImgUrlFactory() {
			@Override
			public String createUrl(String url) {
				return null;
			}
		};
		// Fetched once and reused by both work item query builders.
		queryHelper = dataService.getQueryHelper();
	}

	/**
	 * Returns the first document storage for the location's module. Returns null when that module
	 * is not a document module or has no storage for the location.
	 */
	@Override
	public IDocumentStorage getDocumentStorage(ILocation location) {
		IPersistenceModule module = engine.getPersistenceModuleForLocation(location);
		if (module instanceof IDocumentPersistenceModule) {
			Collection storages = ((IDocumentPersistenceModule) module).getDocumentStoragesForLocation(location);
			if (!storages.isEmpty()) {
				return (IDocumentStorage) storages.iterator().next();
			}
		}
		return null;
	}

	/**
	 * Returns the first entry in the engine's module collection that is a document module, in that
	 * collection's iteration order, or null if there is none.
	 */
	@Override
	public IDocumentPersistenceModule getDocumentPersistenceModule() {
		Collection modules = engine.getPersistenceModules();
		for (Iterator iterator = modules.iterator(); iterator.hasNext();) {
			Object module = iterator.next();
			if (module instanceof IDocumentPersistenceModule) {
				return (IDocumentPersistenceModule) module;
			}
		}
		return null;
	}

	/**
	 * The name is validated before anything is created. The returned Document wraps the new
	 * document's own location.
	 */
	@Override
	public IDocument createDocument(ILocation location, String documentName, InputStream content) {
        validateDocName(documentName);
		// The location argument is the parent folder; the new document lives at
		// parent/documentName.
		ILocation loc = location.append(documentName);
		IDocumentStorage ds = getDocumentStorage(loc);
		try {
			IDocumentFactory factory = ds.getDocumentPersistenceModule().getDocumentFactory();
			// The format comes from the module's layouter for the new location, so the factory
			// creates the document in the format that location expects.
			IDocumentPersistenceModule module = (IDocumentPersistenceModule) engine
					.getPersistenceModuleForLocation(loc);
			String format = module.getDocumentLayouter().getDocumentFormatForLocation(ds, loc);
			IStructuredDocument document = (IStructuredDocument) factory.createDocument(ds, loc, format);
			document.setContent(content);
			// The result is a fresh wrapper over loc, not over the structured document object
			// populated just above.
			return new Document(loc, this);
		} catch (Exception e) {
			Logger.getLogger(this).error(e.getLocalizedMessage());
			throw new WrapperException(e);
		}
	}

	/**
	 * Asks the storage's id generator for a real id for each temporary local id in the document.
	 * Returns the object names of the ids that differ from their temporary id; ids the generator
	 * leaves equal are not reported. A failure ends the loop and is rethrown wrapped, so ids
	 * assigned earlier in the loop are not returned.
	 */
	@Override
	public Collection assignIds(IDocument document) {
		Document doc = (Document) document;
		IDocumentStorage documentStorage = doc.getStructuredDocument().getDocumentStorage();
		IIdGenerator idGenerator = documentStorage.getIdGenerator();
		List ids = doc.getTemporaryLocalIds();
		Collection assignedIds = new LinkedList();
		try {
			for (Iterator iter = ids.iterator(); iter.hasNext();) {
				ILocalId tempId = (ILocalId) iter.next();
				ILocalId localId = idGenerator.generateObjectId(doc.getStructuredDocument(), tempId);
				if (!localId.equals(tempId)) {
					assignedIds.add(localId.getObjectName());
				}
			}
			return assignedIds;
		} catch (Exception e) {
			Logger.getLogger(this).error("Can't assign ids");
			throw new WrapperException(e);
		}
	}

	@Override
	public void deleteDocument(ILocation location) {
		IDocumentStorage documentStorage = getDocumentStorage(location);
		try {
			documentStorage.deleteDocument(location);
		} catch (Exception e) {
			Logger.getLogger(this).error("Can't delete document: " + location);
			throw new WrapperException(e);
		}
	}

	/**
	 * Returns null for objects that LocationAndFormat classifies as XML. Otherwise it returns a
	 * Document whose location is the object's relative location appended to its context's
	 * location.
	 */
	@Override
	public IDocument getContainingDocument(IPObject object) {
		try {
			LocationAndFormat laf = new LocationAndFormat(object);
			if (laf.isXml) {
				return null;
			}
			ILocation contextLocation = engine.getContextManager().getContext(object.getContextId()).getLocation();
			ILocation absoluteDocumentLocation = contextLocation.append(laf.location);
			return new Document(absoluteDocumentLocation, this);
		} catch (Exception e) {
			Logger.getLogger(this).error("Can't find containig document for object: " + object);
			throw new WrapperException(e);
		}
	}
	
	/**
	 * Finds where an object is stored and whether that storage's format is XML. Because isXml
	 * starts as true, an object that is not a resolved work item and that no document storage
	 * claims counts as XML, so getContainingDocument returns null for it.
	 */
	private class LocationAndFormat {
	    private ILocation location = null;
	    private boolean isXml = true;
	    
	    public LocationAndFormat(IPObject object) throws UnknownContextException {
            // A resolved work item whose location ends in "workitem.xml" is settled here without
            // asking any document storage. Any other work item location falls through and may be
            // replaced below.
            if (object instanceof IWorkItem && object.isResolved()) {
                IWorkItem wi = (IWorkItem) object;
                location = wi.getLocation();
                isXml = location != null && "workitem.xml".equals(location.getLastComponent());
                if (isXml) {
                    return;
                }
            }
            
            IDocumentPersistenceModule dpm = getDocumentPersistenceModule();
            if (dpm != null) {
                Collection storages;
                IObjectId objId = object.getObjectId();
                storages = dpm.getDocumentStorages(object.getContextId());
                // The first storage that knows the object's local id decides both location and
                // format. Storages that throw UnknownObjectException are skipped.
                for (Iterator iterator = storages.iterator(); iterator.hasNext();) {
                    try {
                        IDocumentStorage storage = (IDocumentStorage) iterator.next();
                        location = storage.getPrimaryObjectLocation(objId.getLocalId());
                        String format = storage.getDocumentFormatForLocation(location);
                        isXml = "xml".equals(format);
                        return;
                    } catch (UnknownObjectException e) {
                    }
                }
            }
	    }
	}

	@Override
	public InputStream getDocumentContent(IDocument document) {
		Document doc = (Document) document;
		IStructuredDocument structuredDocument = doc.getStructuredDocument();
		return structuredDocument.getContent();
	}

	/**
	 * Lists the non-folder entries directly inside a folder. A file location yields a one-element
	 * list, and anything else yields an empty list. A transaction is begun only when the
	 * transaction service reports that one can be begun, and only that transaction is committed in
	 * finally.
	 */
	@Override
	public Collection getDocuments(ILocation location) {
		boolean ourTX = transactionService.canBeginTx();
		if (ourTX) {
			transactionService.beginTx();
		}
		try {
			IFileStorage storage = engine.getFileStorage();
			if (storage.isFolder(location)) {
				Collection subLocations = storage.getSubLocations(location, false);
				List result = new ArrayList(subLocations.size());
				for (Iterator iterator = subLocations.iterator(); iterator.hasNext();) {
					ILocation subLoc = (ILocation) iterator.next();
					if (storage.isFolder(subLoc)) {
						continue;
					}
					IDocument document = getDocument(subLoc);
					if (document != null) {
						result.add(document);
					}
				}
				// Sorts case-insensitively with null names last; for example, "b", null and "A"
				// come out as "A", "b", null.
				Collections.sort(result, new Comparator<IDocument>() {
					public int compare(IDocument o1, IDocument o2) {
						String docName = o1.getDocumentName();
						if (docName == null) {
							return o2.getDocumentName() == null ? 0 : 1;
						}
						if (o2.getDocumentName() == null) {
							return -1;
						}
						return docName.compareToIgnoreCase(o2.getDocumentName());
					}
					
				});
				return result;
			} else if(storage.isFile(location)) {
			    return Collections.singletonList(getDocument(location));
			}
			return Collections.EMPTY_LIST;
		} catch (Exception e) {
			Logger.getLogger(this).error("Can't read content of document: " + location);
			throw new WrapperException(e);
		} finally {
			if (ourTX) {
				try {
					// A commit failure is only logged, so it does not replace the returned list or
					// the exception already being thrown.
					transactionService.commitTx();
				} catch (Exception e) {
					logger.warn(e.getLocalizedMessage(), e);
				}
			}
		}
	}

	/**
	 * Builds a wrapper without checking that anything exists at the location.
	 */
	@Override
	public IDocument getDocument(ILocation location) {
		return new Document(location, this);
	}
    
    /**
     * Returns the format string reported by the storage covering the location; LocationAndFormat
     * compares such a string with "xml".
     */
    public String getDocumentFormat(ILocation location) {
        IDocumentStorage documentStorage = getDocumentStorage(location);
        return documentStorage.getDocumentFormatForLocation(location);
    }

    @Override
    public IDocument getDocument(String projectId, String documentPath, String revision) {
        return getDocument(getDocumentLocation(projectId, documentPath, revision));
    }

    /**
     * Returns null when append rejects documentPath with IllegalArgumentException. A revision is
     * set only when it is non-empty, so null and "" give the same location without a revision.
     */
    @Override
    public ILocation getDocumentLocation(String projectId, String documentPath, String revision) {
        IProject project = ts.getProjectsService().getProject(projectId);
        ILocation location = null;
        try {
            location = project.getLocation().append(documentPath);
            if (revision != null && revision.length() > 0) {
                location = location.setRevision(revision);
            }
        } catch (IllegalArgumentException e) {
        }
        return location;
    }

	/**
	 * True exactly when getContainingDocument returns a document; exceptions from that call
	 * propagate unchanged.
	 */
	@Override
	public boolean isDocumentObject(IPObject object) {
		if (getContainingDocument(object) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A modified document is written through its own storage. An unmodified one is stored into the
	 * engine's file storage at its own location.
	 */
	@Override
	public void save(IDocument document) {
		try {
			Document doc = (Document) document;
			IStructuredDocument structuredDocument = doc.getStructuredDocument();
		    if (structuredDocument.isModified())
		    {
		    	IDocumentStorage documentStorage = structuredDocument.getDocumentStorage();
		    	documentStorage.writeDocument(structuredDocument);
		    }
		    else
		    {
		        structuredDocument.store(engine.getFileStorage(), structuredDocument.getLocation());
		    }
		} catch (Exception e) {
			Logger.getLogger(this).error("Can't set content for document: " + document);
			throw new WrapperException(e);
		}
	}

	@Override
	public void setDocumentContent(IDocument document, InputStream content) {
		try {
			Document doc = (Document) document;
			IStructuredDocument structuredDocument = doc.getStructuredDocument();
			structuredDocument.setContent(content);
		} catch (IOException e) {
			Logger.getLogger(this).error("Can't set content for document: " + document);
			throw new WrapperException(e);
		}
	}

	/**
	 * Removes non-folder entries, in place, from the collection the file storage returns and then
	 * returns that same collection, so that collection must support Iterator.remove.
	 */
	@Override
	public Collection getSubFolders(ILocation location) {
		try {
			Collection subLocations = engine.getFileStorage().getSubLocations(location, false);
			for (Iterator iterator = subLocations.iterator(); iterator.hasNext();) {
				ILocation loc = (ILocation) iterator.next();
				if (!engine.getFileStorage().isFolder(loc)) {
					iterator.remove();
				}
			}
			return subLocations;
		} catch (PersistenceException e) {
			Logger.getLogger(this).error("Can't get the sublocations of: " + location);
			throw new WrapperException(e);
		}
	}

	/**
	 * Returns project/documents only when the engine maps that location to a document persistence
	 * module; otherwise returns null.
	 */
	@Override
	public ILocation getRootDocumentLocation(IProject project) {
		ILocation location = project.getLocation().append(DOCUMENTS_ROOT);
		IPersistenceModule module = engine.getPersistenceModuleForLocation(location);
		return module instanceof IDocumentPersistenceModule ? location : null;
	}

	@Override
	public IDocument createDocument(ILocation location, String documentName, ILocation templateLocation) {
		// The name is checked before the template is read; the three-argument createDocument
		// checks it again.
		validateDocName(documentName);
		String repositoryName = templateLocation.getRepositoryName();
		IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(repositoryName);
		InputStream content = connection.getContent(templateLocation);
		return createDocument(location, documentName, content);
	}

	/**
	 * Lists the files directly under DOCUMENT_TEMPLATES in the repository that holds the project;
	 * subfolders are skipped.
	 */
	@Override
	public List getDocumentTemplates(IProject project) {
		List result = new ArrayList();
		ILocation location = project.getLocation();
		String repositoryName = location.getRepositoryName();
		IRepositoryInfo info = repositoryService.getRepository(repositoryName);
		ILocation templateLocation = info.getRootLocation().append(DOCUMENT_TEMPLATES);
		IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(repositoryName);
		List subLocations = connection.getSubLocations(templateLocation, false);
		for (Iterator iterator = subLocations.iterator(); iterator.hasNext();) {
			ILocation loc = (ILocation) iterator.next();
			if (!connection.isFolder(loc)) {
				result.add(loc);
			}

		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map getDiff(IDocument document, String beforeRevision, String afterRevision) {
		Map result = new HashMap();
		IDocument beforeDoc = getHistoricalDocument(document, beforeRevision);
		List beforeObjectIds = new ArrayList(beforeDoc.getObjectIds());
		IDocument afterDoc = getHistoricalDocument(document, afterRevision);
		List afterObjectIds = new ArrayList(afterDoc.getObjectIds());
		IDiffManager diffManager = dataService.getDiffManager();
		
		Set removed = new HashSet(beforeObjectIds);
		removed.removeAll(afterObjectIds);
		for (Iterator removedIterator = removed.iterator(); removedIterator.hasNext();) {
			ILocalId localId = (ILocalId) removedIterator.next();
			result.put(localId, IPObjectDiff.REMOVED);
		}
		
		Set added = new HashSet(afterObjectIds);
		added.removeAll(beforeObjectIds);
		for (Iterator addedIterator = added.iterator(); addedIterator.hasNext();) {
			ILocalId localId = (ILocalId) addedIterator.next();
			result.put(localId, IPObjectDiff.ADDED);
		}
		
		Set modified = new HashSet(beforeObjectIds);
		modified.retainAll(afterObjectIds);
		for (Iterator iterator = modified.iterator(); iterator.hasNext();) {
			ILocalId localId = (ILocalId) iterator.next();
			IPObject beforeObject = beforeDoc.getObject(localId);
			IPObject afterObject = afterDoc.getObject(localId);
			@SuppressWarnings("rawtypes")
			IFieldDiff[] diff = diffManager.generateDiff(beforeObject, afterObject, Collections.EMPTY_SET);
			if (diff.length != 0) {
				result.put(localId, new ChangedPObject(diff));
			}
		}

		return result;
	}
	
	@SuppressWarnings("deprecation")
	private IDocument getHistoricalDocument(IDocument document, String revision) {
		ILocation location = document.getLocation().setRevision(revision);
		return getDocument(location);
	}

	@SuppressWarnings("deprecation")
	@Override
	public List getDocumentHistory(IDocument document) {
		ILocation location = document.getLocation();
		IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(location);
		return connection.getRevisionsMetaData(location, false);
	}

	/**
	 * Finds WorkItems that equals the specified location
	 * @param documentLocation  Location
	 * @return  Query string
	 */
	@Override
	public String getDocumentWorkItemsQuery(ILocation documentLocation) {
		// The serialized location is matched on the "location" field; the "*:*" clause matches
		// every entry, so the AND keeps only the location condition.
		String locationQuery = queryHelper.fieldQuery("location", documentLocation.serialize());
		return queryHelper.andQuery(locationQuery, "*:*");
	}

	/**
	 * Finds WorkItems that are included into the specified location
	 * @param documentFolderLocation  Location
	 * @return  Query string
	 */
	@Override
	public String getFolderWorkItemsQuery(ILocation documentFolderLocation) {
		// Same shape as getDocumentWorkItemsQuery, but it matches on "location.tree".
		String locationQuery = queryHelper.fieldQuery("location.tree", documentFolderLocation.serialize());
		return queryHelper.andQuery(locationQuery, "*:*");
	}
	
	@Override
	public IWorkItem createWorkItem(IProject project, ILocation location) {
		// Sets the "location" field, which is the field getDocumentWorkItemsQuery searches.
		IWorkItem wi = ts.createWorkItem(project);
		wi.setValue("location", location);
		return wi;
	}

	@Override
	public String transformImgUrlsInHTML(String html, IImgUrlFactory factory) throws Exception {
		return WorkItemUtils.transformImgUrlsInHTML(html, factory);
	}

	/**
	 * Urls that are null or lack the "workitemimg:" prefix are returned unchanged. Example:
	 * "workitemimg:/p1/docs/Spec?attachmentName=img&attachmentRevision=42" gives path
	 * "p1/docs/Spec", then projectId "p1", path "docs/Spec" and revision "42". Those values and
	 * the location built from them go to the factory with name "img".
	 */
	@Override
	public String transformImgUrlForLiveDocs(String url, IDocImgUrlFactory factory) {
		if (url != null && url.startsWith("workitemimg:")) {
			URI uri;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
			String path = uri.getPath();
			// One leading and one trailing slash are stripped so that the first remaining slash
			// separates the project id from the document path.
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			int index = path.indexOf('/');
			// Rejects a path with no slash, or with nothing after its first slash, because it has
			// no document part.
			if (index < 0 || index + 1 >= path.length()) {
				throw new IllegalArgumentException("invalid path");
			}
			String projectId = path.substring(0, index);
			path = path.substring(index + 1);
			
			Map params = HTMLHelper.parseURLQueryParams(url);
			String revision = (String) params.get("attachmentRevision");
			
			// Can be null when getDocumentLocation cannot build the location; the factory receives
			// it as it is.
			ILocation location = getDocumentLocation(projectId, path, revision);
			
			String name = (String) params.get("attachmentName");
			if (name == null || name.length() == 0) {
				throw new IllegalArgumentException("invalid attachment name");
			}
			return factory.createUrl(projectId, path, revision, location, name);
		}
		return url;
	}
	
	@Override
	public String transformImgUrl(String url, IImgUrlFactory factory) {
		return factory.createUrl(url);
	}
	
	@Override
	public IImgUrlFactory getPortalImgUrlFactory() {
		return docImgUrlFactory;
	}

	/**
	 * File cache of attachment bytes keyed by document location, attachment name and revision.
	 * Each public method derives its file path through getPath, which checks that the path stays
	 * under cacheRoot.
	 */
	private class FSCache {
		/**
		 * Logs and returns null when the cache file cannot be opened.
		 */
		InputStream getDataStream(ILocation documentLocation, String attachmentName) {
			String path = getPath(documentLocation, attachmentName);
			try {
				return new FileInputStream(path);
			} catch (FileNotFoundException e) {
				logger.error("Error reading attachment from cache. Path: " + path, e);
			}
			return null;
		}

		/**
		 * Any IOException, including a missing file, yields a size of 0.
		 */
		int getSize(ILocation documentLocation, String attachmentName) {
			String path = getPath(documentLocation, attachmentName);
			RandomAccessFile file = null;
			try {
				file = new RandomAccessFile(path, "r");
				return (int) file.length();
			} catch (IOException e) {
				return 0;
			} finally {
				if (file != null) {
					try {
						file.close();
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * Only a regular file counts; a directory at that path does not.
		 */
		boolean exists(ILocation documentLocation, String attachmentName) {
			String path = getPath(documentLocation, attachmentName);
			return new File(path).isFile();
		}

		String getPath(ILocation documentLocation, String attachmentName) {
			IProject project = ts.getProjectsService().getProjectOwningLocation(documentLocation);
			ILocation projectLocation = project.getLocation();
			ILocation relativeLocation = documentLocation.getRelativeLocation(projectLocation);
			// Example: cacheRoot "/cache/", project "p1", document relative path "documents/Spec"
			// at revision "7" and attachment "img" give "/cache/p1/documents/Spec/img/7". Without
			// a revision, the path ends at ".../img".
			String path = cacheRoot + project.getId() + '/' + relativeLocation.getLocationPath() + '/' + attachmentName;
			String revision = documentLocation.getRevision();
			if (revision != null) {
				path += '/' + revision;
			}
			
			return requireUnderCacheRoot(path);
		}

		/**
		 * Resolves the root and the candidate path to canonical form. It rejects the candidate
		 * with IllegalArgumentException unless it begins with the root, so a name whose ".."
		 * segments climb out of the cache is refused. A null cacheRoot is compared as the working
		 * directory. The unresolved path is what gets returned.
		 */
		private String requireUnderCacheRoot(String path) {
			try {
				String base = new File(cacheRoot == null ? "" : cacheRoot).getCanonicalPath();
				// The separator makes "/cache" reject "/cache2/x", which a bare prefix test would
				// accept.
				if (!base.endsWith(File.separator)) {
					base += File.separator;
				}
				String target = new File(path).getCanonicalPath();
				if (!target.startsWith(base)) {
					throw new IllegalArgumentException("Invalid attachment cache path: " + path);
				}
			} catch (IOException e) {
				throw new IllegalArgumentException("Invalid attachment cache path: " + path, e);
			}
			return path;
		}

		/**
		 * Creates missing parent directories, then writes the bytes. Any Throwable is only logged,
		 * so a failed write leaves no usable file and the next lookup sees a cache miss.
		 */
		void setData(ILocation documentLocation, String attachmentName, byte[] data) {
			String path = getPath(documentLocation, attachmentName);
			File cacheDir = new File(path).getParentFile();
			try {
				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}
				
				FileOutputStream fout = new FileOutputStream(path);
				try {
					fout.write(data);
				} finally {
					fout.close();
				}
			} catch (Throwable t) {
				logger.warn("Error writing cache file: " + path, t);
			}
		}
	}

	private FSCache fsCache = new FSCache();

	@Override
	public InputStream getAttachmentDataStream(ILocation documentLocation, String attachmentName) throws IOException {
		// Null inputs give null instead of an exception.
		if (documentLocation == null || attachmentName == null) {
			return null;
		}
		// The returned location replaces the argument because, on a cache miss, a location without
		// a revision comes back pinned to the latest revision, and the cache path includes that
		// revision.
		documentLocation = ensureCacheIsFilled(documentLocation, attachmentName);
		InputStream data = fsCache.getDataStream(documentLocation, attachmentName);
		return data;
	}

	/**
	 * Same flow as getAttachmentDataStream; null inputs and unreadable files yield 0.
	 */
	@Override
	public int getAttachmentSize(ILocation documentLocation, String attachmentName) throws IOException {
		if (documentLocation == null || attachmentName == null) {
			return 0;
		}
		documentLocation = ensureCacheIsFilled(documentLocation, attachmentName);
		int size = fsCache.getSize(documentLocation, attachmentName);
		return size;
	}

	/**
	 * On a cache miss, reads the document content at its revision, or at the latest one if it has
	 * none, and parses it as XML. Every attachment found is written to the cache, not only the one
	 * requested. On a hit, the location is returned unchanged, even if it has no revision.
	 */
	private ILocation ensureCacheIsFilled(ILocation documentLocation, String attachmentName) throws IOException {
		if (!fsCache.exists(documentLocation, attachmentName)) {
			IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(documentLocation);
			if (documentLocation.getRevision() == null) {
				String revision = connection.getLastRevision(documentLocation);
				documentLocation = documentLocation.setRevision(revision);
			}
			InputStream content = connection.getContent(documentLocation);
			try {
				org.w3c.dom.Document doc = DOMHelper.parseDocument(new InputStreamReader(content));
				Element documentElement = doc.getDocumentElement();
	            String[] attachmentIds = AttachmentUtils.getAttachmentIds(DOMNodeDelegate.INSTANCE, documentElement);
	            for (String attachmentId : attachmentIds) {
		            byte[] data = AttachmentUtils.getBinData(DOMNodeDelegate.INSTANCE, documentElement, attachmentId);
		            fsCache.setData(documentLocation, attachmentId, data);
	            }
			} catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			} catch (SAXException e) {
				throw new RuntimeException(e);
			} finally {
				content.close();
			}
		}
		return documentLocation;
	}

	/**
	 * Unlike createDocument with a template, this copies the template bytes straight into file
	 * storage through uploadDocument, without going through the document factory.
	 */
	@Override
	public void createDocumentFromTemplate(ILocation location, String documentName, ILocation templateLocation) {
		validateDocName(documentName);
		String repositoryName = templateLocation.getRepositoryName();
		IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(repositoryName);
		InputStream content = connection.getContent(templateLocation);
		uploadDocument(location, documentName, content);
	}

	/**
	 * True when folder is a folder with a direct child whose last component equals filename
	 * exactly, with case counting. Any child matches, subfolders included.
	 */
	@Override
	public boolean existDocument(ILocation folder, String filename) {
		if (folder == null) {
			throw new IllegalArgumentException("folder may not be null");
		}
		if (filename == null) {
			throw new IllegalArgumentException("filename may not be null");
		}

		IFileStorage storage = engine.getFileStorage();
		try {
			if (storage.isFolder(folder)) {
				Collection subLocations = storage.getSubLocations(folder, false);
				for (Iterator iterator = subLocations.iterator(); iterator.hasNext();) {
					ILocation subLoc = (ILocation) iterator.next();
					if (filename.equals(subLoc.getLastComponent())) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		} catch (PersistenceException e) {
			throw new WrapperException(e);
		}
	}

	@Override
	public void uploadDocument(ILocation location, String documentName, InputStream content) {
		// The name is checked before the try block, so a rejected name leaves the stream unclosed
		// here. After that point, the stream is closed on success and on failure, and any close
		// error is ignored.
		validateDocName(documentName);
		IFileStorage storage = engine.getFileStorage();
		ILocation loc = location.append(documentName);
		try {
			storage.setContent(loc, content);
		} catch (PersistenceException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				content.close();
			} catch (IOException e) {
			}
		}
	}
    
    /**
     * Rejects names that ObjectUtils.emptyString reports as empty. It then scans
     * NAME_FORBIDDEN_CHARS one character at a time and throws on the first one the name contains.
     */
    private void validateDocName(String docName) {
        if (ObjectUtils.emptyString(docName)) {
            throw new IllegalArgumentException("Document name cannot be empty");
        }
        for (int i = 0; i < NAME_FORBIDDEN_CHARS.length(); ++i) {
            if (docName.indexOf(NAME_FORBIDDEN_CHARS.charAt(i)) >= 0) {
                throw new IllegalArgumentException("Invalid document name (contains illegal characters): " + docName);
            }
        }
    }

    /**
     * True only when the file storage reports the location both as a folder and as existing;
     * storage errors are logged and rethrown wrapped.
     */
    @Override
    public boolean existsDocumentFolder(ILocation location) {
        try {
            IFileStorage fileStorage = engine.getFileStorage();

            if ((fileStorage.isFolder(location)) && (fileStorage.exists(location))) {
                return true;
            }
        } catch (PersistenceException e) {
            Logger.getLogger(this).error("Error checking location: " + location);
            throw new WrapperException(e);
        }
        return false;
    }    
}
