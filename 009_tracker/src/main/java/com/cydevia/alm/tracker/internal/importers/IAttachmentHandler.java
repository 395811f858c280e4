/*
 * Lists, reads and writes attachments by id, and maps between attachment ids and the image URLs
 * that refer to them.
 */
package com.cydevia.alm.tracker.internal.importers;

import java.io.InputStream;
import java.util.Set;

public interface IAttachmentHandler {
    
    Set<String> getAttachmentIds();
    
    InputStream getAttachmentContent(String attachmentId);
    
    void setAttachmentContent(String attachmentId, InputStream content);
    
    String getAttachmentIdFromImageURL(String imageURL);
    
    String getImageURLForAttachmentId(String attachmentId);

}
