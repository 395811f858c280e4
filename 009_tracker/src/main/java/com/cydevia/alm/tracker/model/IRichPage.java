package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.util.types.Text;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A rich page for folders.
 * Rich Page can have attachments and allow any html content.
 */
public interface IRichPage extends IUniqueObject, IWithAttachments<IRichPageAttachment>, IFolderItem {

    /**
     * Prototype name of the persisted rich page object; the KEY_ constants below are its field
     * names.
     */
    String PROTO = "RichPage";
    String KEY_AUTHOR = "author";
    String KEY_CREATED = "created";
    String KEY_TITLE = "title";
    String KEY_UPDATED = "updated";
    String KEY_UPDATEDBY = "updatedBy";
    String KEY_HOMEPAGECONTENT = "homePageContent";
    String KEY_LOCATION = "location";
    String KEY_PAGENAME = "pageName";
    String KEY_SPACEID = "spaceId";
    /**
     * Dotted path into the location field, not a field of its own.
     */
    String KEY_GRANDPARENT = "location.grandparent";
    /**
     * Field name holding the page attachments, as exposed through IWithAttachments.
     */
    String KEY_ATTACHMENTS = "attachments";

    /**
     * @return The user who created the page.
     */
    @Nullable
    IUser getAuthor();

    /**
     * @return Title of the page, can be null
     */
    @Nullable
    String getTitle();

    /**
     * Set a new title for this page.
     *
     * @param title New page title, can be null or empty.
     */
    void setTitle(@Nullable String title);

    /**
     * @return If {@link #getTitle()} is non-null returns it, otherwise return {@link #getPageName()}
     */
    @NotNull
    String getTitleOrName();

    /**
     * @return Date when the page was created.
     */
    @Nullable
    Date getCreated();

    /**
     * @return Date when the page was updated last time. It's null if page was not updated yet.
     */
    @Nullable
    Date getUpdated();

    /**
     * @return User which updated the page last time. It's null if page was not updated yet.
     */
    @Nullable
    IUser getUpdatedBy();

    /**
     * Default content for the page.
     *
     * @return html content. Can be null.
     */
    @Nullable
    Text getHomepageContent();

    /**
     * Change the default content of the page.
     *
     * @param homepageContent new html content of the page. Can be null.
     */
    void setHomepageContent(@Nullable Text homepageContent);

    /**
     * Does the page have updated content or not.
     *
     * @return true if the page content has default value, otherwise false.
     */
    boolean hasDefaultContent();

    /**
     * @return Text identifier of this page. It's unmodifiable.
     */
    @NotNull
    String getPageName();

    /**
     * @return Id of the space where this page belongs to.
     */
    @NotNull
    String getSpaceId();

    /**
     * @return {@link #getPageName} prefixed with {@link #getSpaceId}. Can be used as reference to the page.
     */
    @NotNull
    String getPageNameWithSpace();

    /**
     * @return {@link #getTitleOrName()} prefixed with {@link #getSpaceId}. Can be used as reference to the page in user interface.
     */
    @NotNull
    String getTitleWithSpace();

    /**
     * Delete the page.
     */
    void delete();
}
