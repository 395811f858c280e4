package com.cydevia.alm.tracker;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentStorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Service to manage documents.
 */
@Deprecated
public interface IDocumentsManager {

    /**
     * Creates a work item at the given document location within the project. Declared on a
     * deprecated service, so new callers get nothing beyond what the document methods below offer.
     */
    IWorkItem createWorkItem(IProject project, ILocation location);

    /**
     * Returns the root document folder within the given project.
     * 
     * @param project
     * @return document folder
     */
    ILocation getRootDocumentLocation(IProject project);

    /**
     * Returns the subfolders found in the given document folder.
     * 
     * @param folder
     * @return subfolders
     */
    Collection getSubFolders(ILocation folder);

    /**
     * Returns the documents found in the given document folder.
     * 
     * @param folder
     * @return documents
     */
    Collection getDocuments(ILocation folder);

    /**
     * Returns the document that matches the given location.
     * 
     * @param documentLocation
     * @return document or <code>null</code> if no document exists in the given location
     */
    IDocument getDocument(ILocation documentLocation);

    /**
     * Returns a document location identified by the given parameters.
     * 
     * @param project
     * @param space
     * @param name
     * @return document location
     */
    ILocation getDocumentLocation(String project, String space, String name);

    /**
     * Returns the document object identified by the given parameters.
     * 
     * @param project
     * @param space
     * @param name
     * @return document object
     */
    IDocument getDocument(String project, String space, String name);

    /**
     * Returns all available templates for live documents within the given project.
     *
     * @param project
     * @return live document templates
     */
    List getDocumentTemplates(IProject project);

    /**
     * Returns the document containing the given subobject.
     * 
     * @param object
     * @return containing document
     */
    IDocument getContainingDocument(IPObject object);

    /**
     * Checks if the given object is within a document
     * 
     * @param object
     * @return whether the given object is an object within a document
     */
    boolean isDocumentObject(IPObject object);

    /**
     * Saves the given document
     *
     * @param document
     */
    void save(IDocument document);

    /**
     * Creates a document at the given document location with the given name and content.
     * 
     * @param location
     * @param name
     * @param content
     * @return created document object
     */
    @Deprecated
    IDocument createDocument(ILocation location, String name, InputStream content);

    /**
     * Creates a document at the given document location with the given name. The created document will be based on cloning the component of
     * the serialized template document given as third parameter.
     * 
     * @param location
     * @param name
     * @param templateLocation
     * @return created document object
     */
    @Deprecated
    IDocument createDocument(ILocation location, String name, ILocation templateLocation);

    /**
     * Creates a document at the given document location with the given name
     * based on a template
     *
     * @param location document location
     * @param name document name
     * @param templateLocation document template
     */
    void createDocumentFromTemplate(ILocation location, String name, ILocation templateLocation);

    /**
     * Uploads a document to the given location with a name. The passed content of will be stored in a document named according the name
     * parameter.
     * 
     * @param location
     * @param name
     * @param content
     */
    void uploadDocument(ILocation location, String name, InputStream content);

    /**
     * Deletes the document at the given document location
     * 
     * @param documentLocation
     */
    void deleteDocument(ILocation documentLocation);

    /**
     * Returns the HTML content of the given document
     * 
     * @param document
     * @return HTML content or <code>null</code> for documents of legacy formats
     */
    InputStream getDocumentContent(IDocument document);

    /**
     * Sets the HTML content of the given document. Throws exceptions of document cannot be updated, e.g., in case of legacy formats.
     *
     * @param document HTML document
     * @param content HTML content
     */
    void setDocumentContent(IDocument document, InputStream content);

    /**
     * Assign new IDs for all Work Items in the document
     *
     * @param document
     * @return list of modified Work Items
     */
    Collection assignIds(IDocument document);

    /**
     * Returns a list of the revisions in chronological order of the document objects.
     * 
     * @param document
     * @return list of revisions
     */
    List getDocumentHistory(IDocument document);

    /**
     * Provides information about differences between document versions.
     * 
     * @param document
     * @param objectId
     *            working copy object ID or baseline label
     * @param baseLineRoot
     *            location ID of the baseline document in which the objects are to be found
     * @return mapping of the differences between objects given by their old and the new text items
     */
    Map getDiff(IDocument document, String objectId, String baseLineRoot);

    /**
     * Returns a query for the document, to be used with the <code>ITrackerService.searchWorkItems()</code>
     * method to return all work items of that document.
     * 
     * @param documentLocation
     * @return Work Item query for the given document
     */
    String getDocumentWorkItemsQuery(ILocation documentLocation);

    /**
     * Returns a query for the folder, to be used with the <code>ITrackerService.searchWorkItems()</code>
     * method to return all work items in the folder and subfolders
     * 
     * @param folderLocation
     * @return Work Item query for the given folder
     */
    String getFolderWorkItemsQuery(ILocation folderLocation);

    /**
     * Transforms all image urls to portal urls in HTML string
     * 
     * @param html
     * @param transformer
     * @throws Exception
     * @return transformed HTML content
     */
    String transformImgUrlsInHTML(String html, IImgUrlFactory transformer) throws Exception;

    /**
     * Transforms image url to portal url
     * 
     * @param url
     * @param transformer
     * @return portal URL for the given image URL
     */
    String transformImgUrl(String url, IImgUrlFactory transformer);

    /**
     * Transforms image urls for live docs loading
     * 
     * @param url
     * @param transformer
     * @return image urls for live docs loading
     */
    String transformImgUrlForLiveDocs(String url, IDocImgUrlFactory transformer);

    /**
     * Returns portal image Url factory
     * 
     * @return portal image url factory
     */
    IImgUrlFactory getPortalImgUrlFactory();

    /**
     * Provides the size of a document attachment.
     * 
     * @param location
     * @param name
     * @return file size
     * @throws IOException
     *             when the attachment cannot be loaded
     */
    int getAttachmentSize(ILocation location, String name) throws IOException;

    /**
     * Provides an input stream for reading the attachment data.
     * 
     * @param location
     * @param name
     * @return input stream for reading the data
     * @throws IOException
     *             when the attachment cannot be loaded
     */
    InputStream getAttachmentDataStream(ILocation location, String name) throws IOException;

    /**
     * Checks existence of document
     * 
     * @param documentLocation
     * @param documentName
     * @return whether any document exists in the given location
     */
    boolean existDocument(ILocation documentLocation, String documentName);

    /**
     * Returns the persistence module used to access documents
     * 
     * @return persistence module for documents
     */
    IDocumentPersistenceModule getDocumentPersistenceModule();

    /**
     * Returns the component storage object used to store HTML document
     * 
     * @return document storage
     */
    IDocumentStorage getDocumentStorage(ILocation documentLocation);

    /**
     * Checks existence of the document folder (can contain either a document or subfolders, or both)
     * @param location
     * @return whether any document or subfolder exists in the given location
     */
    boolean existsDocumentFolder(ILocation location);

}
