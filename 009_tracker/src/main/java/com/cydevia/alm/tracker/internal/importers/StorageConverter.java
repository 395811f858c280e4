/*
 * Copies work items held in an imported document into persistent objects of a project. For each
 * work item it clones the underlying data object, clears its identity and location, points it at
 * the target project and saves a new instance. While cloning, HTML text fields have their embedded
 * image tags replaced by attachment ids; those ids are collected and then turned into real
 * attachments on the new work item. Comments and work records referenced by the work item are
 * cloned the same way and linked to the new work item.
 */
package com.cydevia.alm.tracker.internal.importers;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IDocImgUrlFactory;
import com.cydevia.alm.tracker.IDocument;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StorageConverter {
	
	/**
	 * Data key dropped from clones so the copy does not keep the imported document's location.
	 */
	private static final String KEY_LOCATION = "location";
	
	private IDataService dataService;
	private IDocumentsManager docMgr;

	public StorageConverter(IDataService dataService, IDocumentsManager docMgr) {
		this.dataService = dataService;	
		this.docMgr = docMgr;
	}
	
	/**
	 * Returns the ids of the new work items in the order of localIds. Steps per item must stay in
	 * order: convertFields fills the attachments list and creates the new item, which the
	 * attachment and reference steps then need.
	 */
	public List /*String ids*/  convertToXML(IDocument doc, List localIds, IProject project, boolean preserveIds, IAttachmentProvider attachmentProvider) {
		List ids = new ArrayList(localIds.size());
		for (Iterator iter = localIds.iterator(); iter.hasNext();) {
			ILocalId localId = (ILocalId) iter.next();
			IWorkItem workItem = (IWorkItem) doc.getObject(localId);
			List<String> attachments = new ArrayList<String>();
			IWorkItem workItemNew = (IWorkItem) convertFields(workItem, project, null, attachments, preserveIds);
			createAttachments(workItemNew, doc.getLocation(), attachments, attachmentProvider);
			// Referenced objects need workItemNew's URI, so this runs after the new work item
			// exists.
			convertReference(workItem, project, workItemNew, "comments", doc);
			convertReference(workItem, project, workItemNew, "workRecords", doc);
			ids.add(workItemNew.getId());
		}
		return ids;	
	}	
		
	/**
	 * Takes data from the provider if one is given, otherwise from the documents manager at the
	 * document's location; an IOException stops the loop and is wrapped.
	 */
	private void createAttachments(IWorkItem workItem, ILocation docLocation, List<String> attachmentIds, IAttachmentProvider attachmentProvider) {
		try {
			for (String attachmentId : attachmentIds) {
				InputStream data;
				if (attachmentProvider != null) {
				    data = attachmentProvider.getData(attachmentId);
				} else {
				    data = docMgr.getAttachmentDataStream(docLocation, attachmentId);
				}
				IAttachment attachment = workItem.createAttachment(attachmentId, null, data);
				attachment.save();
			}
		} catch (IOException e) {
			throw new WrapperException(e);
		}
	}
	
    /**
     * Returns null for null or non-HTML text, and callers then keep the original value; HTML text
     * is rewritten and attachment ids are appended to attachmentIds.
     */
    private Text transformImgUrls(List<String> attachmentIds, Text text) {
        if (text != null && text.isHtml()) {
            String html;
            try {
                html = transformImgUrlsInHTML(text.getContent(), attachmentIds, docMgr);
            } catch (Exception e) {
                throw new WrapperException(e);
            }
            return Text.html(html);
        }
        return null;
    }
	
	/**
	 * Clones the object's data into a new saved instance of the same prototype. workItemNew is
	 * needed only for Comment and WorkRecord objects, and attachmentIds only for WorkItem.
	 */
	public IPObject convertFields(IPObject object, IProject project, IWorkItem workItemNew, List<String> attachmentIds, boolean preserveIds) {
		object.resolve();
		IDataObject dao = ((PObject)object).getData();
		
		IDataObject daoNew;
		
		try {
			daoNew = DataObjectUtils.cloneDataObject(dao);
		} catch (Exception e) {
			throw new WrapperException(e);
		}

		((DataObject) daoNew).setId(null);
		
		daoNew.removeKey(KEY_LOCATION);
		
		// The id is removed unless preserveIds is true and the source id is not temporary; for
		// example, a permanent id with preserveIds true is kept, while a temporary one gets a new
		// id.
		ILocalId daoLocalId = dataService.getObjectIdForSubterraURI(dao.getId()).getLocalId();
		if (daoLocalId.isTemporary() || !preserveIds) {
			daoNew.removeKey("id");
		}

		
		String protoName = object.getPrototype().getName();
		
		// Only work items have their description and custom Text fields scanned for images; all
		// objects get the target project.
		if ("WorkItem".equals(protoName)) {
		    daoNew.setValue("project", project.getUri());
            Text text=(Text) daoNew.getValue("description");
            text = transformImgUrls(attachmentIds, text);
            if (text != null) {
                daoNew.setValue("description", text);
            }
            Set<String> customFields = daoNew.getCustomKeySet();
            for (String customField : customFields) {
                Object value = daoNew.getCustomValue(customField);
                if (value instanceof Text) {
                    value = transformImgUrls(attachmentIds, (Text) value);
                    if (value != null) {
                        daoNew.setCustomValue(customField, value);
                    }
                }
            }
		} else {
		    daoNew.setValue("project", project.getUri());
		}
		
		// Child objects are relinked to the new work item rather than the one in the imported
		// document.
		if ("Comment".equals(protoName)) {
			daoNew.setValue("workItem", workItemNew.getUri());
		}
		if ("WorkRecord".equals(protoName)) {
			daoNew.setValue("workItem", workItemNew.getUri());
		}
		
        // The new instance takes over the cloned data wholesale before being saved.
        IPObject objectNew = dataService.createInstance(protoName);
        ((PObject)objectNew).setDao(daoNew);
		objectNew.save();
		return objectNew;
	}
	
	/**
	 * Each referenced object is looked up in the imported document by its local id, cloned, and
	 * added to the new work item's collection under the same key.
	 */
	private void convertReference(IWorkItem workItem, IProject project, IWorkItem workItemNew, String refKey, IDocument doc) {
		Collection values = (Collection) workItem.getValue(refKey);
		Collection valuesNew = (Collection) workItemNew.getValue(refKey);
		for (Iterator it = values.iterator(); it.hasNext();) {
			IPObject temp = (IPObject) it.next();
			ILocalId localId = temp.getObjectId().getLocalId();
			IPObject refObject = doc.getObject(localId);
			IPObject refObjectNew = convertFields(refObject, project, workItemNew, null, false);
			valuesNew.add(refObjectNew);
		}
	}
    
    /**
     * The cheap substring check avoids parsing HTML that holds no work item image URLs; otherwise
     * only the body content of the rewritten document is returned.
     */
    public String transformImgUrlsInHTML(String html, List<String> attachmentIds, IDocumentsManager docMgr) throws Exception {
        if (html != null && html.indexOf("workitemimg:") >= 0) {
            Document document = HTMLHelper.parseHTMLAsDOM(html);
            transformImgUrlsInHTML2(document, attachmentIds, docMgr);
            String converted = HTMLHelper.convertToHTMLString(document);
            return HTMLHelper.getHTMLBodyContent(converted);
        }
        return html;
    }
    
    /**
     * Depth-first walk over element children; each img with a src is replaced by a text node
     * "<id>", and its id is recorded in attachmentIds.
     */
    private void transformImgUrlsInHTML2(Node node, List<String> attachmentIds, IDocumentsManager docMgr) {
        Node childNode = node.getFirstChild();
        while (childNode != null) {
            // taken before a possible replacement detaches the child from its siblings
            Node nextNode = childNode.getNextSibling();
            if (childNode.getNodeType() == Node.ELEMENT_NODE ||
                    childNode.getNodeType() == Node.DOCUMENT_NODE) {
                if (childNode.getNodeName().equalsIgnoreCase("img")) {
                    Node srcAttrNode = childNode.getAttributes().getNamedItem("src");
                    if (srcAttrNode != null) {
                        String attachmentId = docMgr.transformImgUrlForLiveDocs(srcAttrNode.getNodeValue(), attachmentIdFactory);
                        attachmentIds.add(attachmentId);
                        childNode.getParentNode().replaceChild(node.getOwnerDocument().createTextNode("<" + attachmentId + ">"), childNode);
                    }
                }
                transformImgUrlsInHTML2(childNode, attachmentIds, docMgr);
            }
            childNode = nextNode;
        }
    }
    
    
    /**
     * Returns the attachment id unchanged, so transformImgUrlForLiveDocs yields the bare id
     * instead of a URL.
     */
    private IDocImgUrlFactory attachmentIdFactory = new IDocImgUrlFactory() {
        
        @Override
        public String createUrl(String projectId, String documentPath, String revision, ILocation documentLocation, String attachmentID) {
            return attachmentID;
        }
    };
	
	/**
	 * Supplies attachment data by id during conversion; when none is given, data comes from the
	 * documents manager.
	 */
	public interface IAttachmentProvider {
	    
	    InputStream getData(String attachmentId);
	}

}
