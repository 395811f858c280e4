/*
 * Resolves image URIs found in a work item's rich text to preview data streams from its
 * attachments. A "workitemimg:" reference without a following slash names an attachment of the
 * work item itself, a document image reference names an attachment of the work item's module, and
 * any other reference goes to the superclass.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.IInternalAttachmentBase;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.service.repository.IRepositoryService;

import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.jetbrains.annotations.Nullable;

public class WorkItemUriResolver extends CydeviaUriResolver {
    /**
     * The slash form is excluded from local handling and is passed on to the later checks.
     */
    private static final String LIVEDOC_ATTACHMENT_IMG_PREFIX = "workitemimg:/";
    
    private IWorkItem workItem;
    
    public WorkItemUriResolver(IWorkItem workItem, IRepositoryService repoService, ITrackerService trackerService) {
        super(repoService, trackerService);
        this.workItem = workItem;
    }
    
    @Override
    public Source resolve(String href, String base) throws TransformerException {
        if (isLocalAttachmentReference(href, base)) {
            return handleLocalAttachmentReference(href, base);
        }
        
        final ImageReference imageReference = ImageReference.fromString(href);
        if (imageReference != null && imageReference.getType() == ImageReference.Type.DOCUMENT) {
            return handleDocumentAttachmentReference(imageReference);
        }
        
        return super.resolve(href, base);
    }
    
    private boolean isLocalAttachmentReference(String href, String base) {
        String url = href;
        // For example, "workitemimg:abc" counts as local, while "workitemimg:/abc" does not.
        if (url.startsWith("workitemimg:") && !url.startsWith(LIVEDOC_ATTACHMENT_IMG_PREFIX)) {
            return true;
        }
        return false;
    }

    private Source handleLocalAttachmentReference(String href, String base) {
        String url = href;
        // Everything after the scheme is taken as the attachment id, so "workitemimg:abc" gives
        // "abc".
        String attachmentId = url.substring("workitemimg:".length());

        IInternalAttachmentBase attachment = (IInternalAttachmentBase) workItem.getAttachment(attachmentId);
        InputStream stream = getPreviewDataStream(attachment);
        return stream != null ? new StreamSource(stream) : null;
    }

    private Source handleDocumentAttachmentReference(ImageReference imageReference) {
        final IModule workItemModule = workItem.getModule();
        // A work item without a module cannot resolve document images, so null is returned.
        if (workItemModule != null) {
            IInternalAttachmentBase attachment = (IInternalAttachmentBase) workItemModule.getAttachment(imageReference.getAttachmentId().getId());
            InputStream stream = getPreviewDataStream(attachment);
            return stream != null ? new StreamSource(stream) : null;
        } else {
            return null;
        }
    }
    
    @Nullable
    private InputStream getPreviewDataStream(final @Nullable IInternalAttachmentBase attachment) {
        return attachment != null ? attachment.getPreviewDataStream() : null;
    }
}
