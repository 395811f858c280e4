/*
 * Lets round-trip code read, write and list the attachments of one work item by attachment id. It
 * converts between attachment ids and the image URLs used for work item images through
 * ImageReference of type WORK_ITEM.
 */
package com.cydevia.alm.tracker.internal.importers;

import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Accesses and manipulates work item attachments.
 */
public class WorkItemAttachmentHandler implements IAttachmentHandler {
    private IWorkItem workItem;

    public WorkItemAttachmentHandler(IWorkItem workItem) {
        this.workItem = workItem;
    }
    
    @Override
    public InputStream getAttachmentContent(String id) {
        IAttachment attachment = workItem.getAttachment(id);
        return attachment.getDataStream();
    }
    
    @Override
    public String getAttachmentIdFromImageURL(String imageURL) {
        // A URL that does not parse as a work item image reference yields null instead of an id.
        ImageReference imageReference = ImageReference.fromString(imageURL, ImageReference.Type.WORK_ITEM);
        if (imageReference != null) {
            return imageReference.getAttachmentId().getId();
        }
        return null;
    }

    @Override
    public String getImageURLForAttachmentId(String id) {
        return new ImageReference(ImageReference.Type.WORK_ITEM, id).toString();
    }

    @Override
    public Set<String> getAttachmentIds() {
        // The ids are copied into a new set, so callers may change it without touching the work
        // item.
        Set<String> ids = new HashSet<String>();
        Collection<IAttachment> attachments = workItem.getAttachments();
        for (IAttachment attachment: attachments) {
            ids.add(attachment.getId());
        }
        return ids;
    }

    @Override
    public void setAttachmentContent(String id, InputStream content) {
        IAttachment attachment = workItem.getAttachment(id);
        attachment.setDataStream(content);
        attachment.save();
    }
}
