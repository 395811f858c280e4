/*
 * Adapts a module's attachments to IAttachmentHandler, reading, creating and updating them by id.
 * Image URLs are translated through ImageReference with the DOCUMENT type in both directions.
 */
package com.cydevia.alm.tracker.internal.importers;

import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ModuleAttachmentHandler implements IAttachmentHandler {
    
    private final IModule module;
    
    public ModuleAttachmentHandler(IModule module) {
        this.module = module;
    }

    @Override
    public Set<String> getAttachmentIds() {
        // Builds a new set on every call, so callers may change it without affecting the module.
        Set<String> ids = new HashSet<String>();
        Collection<IModuleAttachment> attachments = module.getAttachments();
        for (IModuleAttachment attachment : attachments) {
            ids.add(attachment.getId());
        }
        return ids;
    }

    @Override
    public InputStream getAttachmentContent(String id) {
        IModuleAttachment attachment = module.getAttachment(id);
        // A missing attachment yields null instead of an exception.
        return attachment != null ? attachment.getDataStream() : null;
    }

    @Override
    public void setAttachmentContent(String id, InputStream content) {
        IModuleAttachment attachment = module.getAttachment(id);
        // Creates the attachment when the id is new and otherwise replaces its data; either way it
        // is saved immediately.
        if (attachment == null) {
            attachment = module.createAttachment(id, null, content);
        } else {
            attachment.setDataStream(content);
        }
        attachment.save();
    }

    @Override
    public String getAttachmentIdFromImageURL(String attachmentURL) {
        // URLs that ImageReference cannot parse as a DOCUMENT reference give null.
        ImageReference imageReference = ImageReference.fromString(attachmentURL, ImageReference.Type.DOCUMENT);
        if (imageReference != null) {
            return imageReference.getAttachmentId().getId();
        }
        return null;
    }

    @Override
    public String getImageURLForAttachmentId(String id) {
        // Inverse of getAttachmentIdFromImageURL for ids it produced.
        return (new ImageReference(ImageReference.Type.DOCUMENT, id)).toString();
    }

}
