package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * A file attached to a persistent object (work item, document, page, test run); its content lives
 * in the repository at {@link #getURL()}.
 */
public interface IAttachmentBase extends IUniqueObject {

    IUser getAuthor();

    String getFileName();

    /**
     * The title may be null, since IWorkItem.createAttachment accepts a null title.
     */
    String getTitle();

    /**
     * @return where the content is kept in the repository, or null before it is saved.
     */
    URL getURL();

    /**
     * Sets the content to be stored on the next save.
     */
    void setDataStream(InputStream data);

    /**
     * @return the stored content (at the object's revision), or null when there is none.
     */
    InputStream getDataStream();

    /**
     * @return the size of the content in bytes, 0 when unknown.
     */
    long getLength();

    /**
     * Given as a Date with time of day; see getLength for the size of the content.
     */
    Date getUpdated();
}
