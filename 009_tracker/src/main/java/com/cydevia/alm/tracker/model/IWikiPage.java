/*
 * Declares a wiki page as a persisted unique object that can also sit in a folder, exposing its
 * author and update stamps, content, naming within a space, links in both directions and
 * attachments, plus deletion.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IWikiPage extends IUniqueObject, IFolderItem {

    /**
     * PROTO is the page prototype name, and each KEY_ constant names a page field, most of them
     * matching a getter below.
     */
    String PROTO = "WikiPage";
    String KEY_AUTHOR = "author";
    String KEY_CREATED = "created";
    String KEY_UPDATED = "updated";
    String KEY_UPDATEDBY = "updatedBy";
    String KEY_HOMEPAGECONTENT = "homePageContent";
    String KEY_LOCATION = "location";
    String KEY_PAGENAME = "pageName";
    String KEY_TITLE = "title";
    String KEY_SPACEID = "spaceId";
    String KEY_TYPE = "type";
    String KEY_LINKED_PAGES = "linkedPages";
    String KEY_ATTACHMENTS = "attachments";

    IUser getAuthor();

    Date getCreated();

    Date getUpdated();

    IUser getUpdatedBy();

    Text getHomepageContent();

    String getPageName();

    /**
     * May return null, so callers that need a displayable string can use getTitleOrName, which is
     * declared not-null.
     */
    @Nullable
    String getTitle();

    String getSpaceId();

    /**
     * @return type of the wiki page
     */
    String getType();

    IPObjectList getLinkedPages();

    IPObjectList getBacklinkedPages();

    IPObjectList getAttachments();

    /**
     * Looks up a single attachment of this page by its id.
     */
    IWikiPageAttachment getAttachment(String id);

    /**
     * @return page name with space
     */
    String getPageNameWithSpace();

    /**
     * @return uses page name if title isn't set
     */
    @NotNull
    String getTitleOrName();

    /**
     * @return title or page name with space if title isn't set
     */
    @NotNull
    String getTitleWithSpace();

    void delete();
}
