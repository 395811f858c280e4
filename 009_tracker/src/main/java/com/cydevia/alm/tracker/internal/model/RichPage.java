/*
 * Persistent rich page whose fields are read and written by key, with typed accessors on top.
 * Reading "homePageContent" is intercepted: when the stored text is blank on a Home page, the
 * content comes from a page template chosen by project and space. Name and space come from the
 * local id once the page is persisted, and from the "pageName" and "spaceId" fields before that.
 * Titles can carry the space folder's title as a prefix.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.alm.tracker.model.IRichPageAttachment;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.TemplateReadHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPage extends UniqueObject implements IRichPage {

    /**
     * Used for folder lookups; createAttachment looks the tracker service up from the platform
     * instead.
     */
    @NotNull
    private ITrackerService trackerService;

    /**
     * Every constructor hands the tracker service's data service to the superclass.
     */
    public RichPage(@NotNull ITrackerService trackerService, @NotNull SubterraURI uri) {
        super(trackerService.getDataService(), uri);
        this.trackerService = trackerService;
    }

    public RichPage(@NotNull ITrackerService trackerService, @NotNull IPrototype prototype) {
        super(trackerService.getDataService(), prototype);
        this.trackerService = trackerService;
    }

    public RichPage(@NotNull ITrackerService trackerService, @NotNull SubterraURI uri, @NotNull IDataObject dao) {
        super(trackerService.getDataService(), uri, dao);
        this.trackerService = trackerService;
    }

    public RichPage(@NotNull ITrackerService trackerService, @NotNull IDataObject dao) {
        super(trackerService.getDataService(), dao);
        this.trackerService = trackerService;
    }

    /**
     * A reader for the followings keys:
     * - homePageContent: if the stored content is empty and the page has a matching template, the content is read from the template
     * @param key the name of a field
     * @return With the result of the selected field's content
     */
    @Override
    public Object getValue(String key) {
        // Only a readable "homePageContent" gets the template fallback. Any other key, or one that
        // can() does not allow reading, goes to the superclass unchanged.
        if("homePageContent".equals(key) && can().readKey(key)) {
            return getStoredOrDefaultHomePageContent();
        }
        return super.getValue(key);
    }

    @Nullable
    private Text getStoredOrDefaultHomePageContent() {
        // A template is tried only when the stored content is null or blank; otherwise the stored
        // value is returned below.
        if(hasDefaultContent()) {
            String templateFolder = getTemplateFolder(getProjectId(), getSpaceId(), getPageName());
            if(templateFolder != null) {
                // Reads the "homePageContent" field of the "rich-page" template in the chosen
                // folder's page.xml and wraps it as HTML text.
                return Text.html(TemplateReadHelper.readTemplateField("com.cydevia.alm.tracker", getTemplateFile(templateFolder), "rich-page", "homePageContent"));
            }
        }
        // super.getValue is used here and in hasDefaultContent to read the stored value; calling
        // the override above would recurse back into this method.
        return (Text) super.getValue("homePageContent");
    }

    @NotNull
    private String getTemplateFile(@NotNull String templateFolder) {
        // For example, folder "ProjectHome" gives "configuration/ProjectHome/page.xml".
        return new StringBuilder().append("configuration/").append(templateFolder).append("/page.xml").toString();
    }

    @Override
    public IUser getAuthor() {
        return (IUser) getValue("author");
    }

    @Override
    public Date getCreated() {
        return (Date) getValue("created");
    }

    @Override
    public Date getUpdated() {
        return (Date) getValue("updated");
    }

    @Override
    public IUser getUpdatedBy() {
        return (IUser) getValue("updatedBy");
    }

    @Override
    public Text getHomepageContent() {
        return (Text) getValue("homePageContent");
    }

    @Override
    public void setHomepageContent(@Nullable Text value) {
        setValue("homePageContent", value);
    }

    @Override
    public boolean hasDefaultContent() {
        // Content that is only whitespace counts as empty, so "  " gives true, as does a missing
        // value.
        Text value = (Text) super.getValue("homePageContent");
        if(value != null && StringUtils.getNullIfEmptyTrimmed(value.getContent()) != null) {
            return false;
        }
        return true;
    }

    private static final String defaultSpaceId = "_default";

    private static final String homePageName = "Home";

    private static final String repositoryPageTemplateFolder = "RepositoryHome";

    private static final String projectPageTemplateFolder = "ProjectHome";

    private static final String spacePageTemplateFolder = "SpaceHome";

    @Override
    @NotNull
    public String getPageName() {
        // Persisted pages take their name from the local id, unsaved ones from the "pageName"
        // field.
        return isPersisted() ? getLocalId().getObjectName() : (String) getValue("pageName");
    }

    @Override
    @NotNull
    public String getSpaceId() {
        if(isPersisted()) {
            ILocalId spaceId = getLocalId().getContainerId();
            return ObjectUtils.notNull(spaceId.getObjectName());
        }
        return ObjectUtils.notNull((String) getValue("spaceId"));
    }

    @Override
    @NotNull
    public IRichPageAttachment createAttachment(@NotNull String fileName, @Nullable String title, @NotNull InputStream data) {
        ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        // Only builds the attachment, with the file name as its id and the current user as author;
        // no save is called here.
        IRichPageAttachment attachment = (IRichPageAttachment) getDataSvc().createInstance("RichPageAttachment");
        attachment.setValue("project", getProject());
        attachment.setValue("author", trackerService.getProjectsService().getCurrentUser());
        attachment.setValue("content", data);
        attachment.setValue("fileName", fileName);
        attachment.setValue("title", title);
        attachment.setValue("richPage", this);
        attachment.setValue("id", fileName);
        return attachment;
    }

    @Override
    @NotNull
    public IPObjectList<IRichPageAttachment> getAttachments() {
        return (IPObjectList<IRichPageAttachment>) getValue("attachments");
    }

    @Override
    @Nullable
    public IRichPageAttachment getAttachment(@NotNull String fileName) {
        // An empty name matches nothing, so the attachment list is not loaded.
        if(ObjectUtils.emptyString(fileName)) {
            return null;
        }
        IPObjectList<IRichPageAttachment> attachments = getAttachments();
        // Compares the name against each attachment's local-id object name and returns the first
        // match.
        for (IRichPageAttachment attachment : attachments) {
            String attachmentId = attachment.getObjectId().getLocalId().getObjectName();
            if (fileName.equals(attachmentId)) {
                return attachment;
            }
        }
        return null;
    }

    @Override
    public void deleteAttachment(@NotNull IRichPageAttachment attachment) {
        // The attachment is removed from the page's list first, then deleted through the data
        // service.
        getAttachments().remove(attachment);
        getDataSvc().delete(attachment);
    }

    @Override
    @NotNull
    public String getPageNameWithSpace() {
        // For example, space "Design" and page "Specs" give "Design / Specs"; in the default space
        // the result is just "Specs".
        String space = getSpacePrefix();
        return space != null ? new StringBuilder().append(space).append(" / ").append(getPageName()).toString() : getPageName();
    }

    /**
     * Removes this Rich Page.
     */
    @Override
    public void delete() {
        // The location is read before the object is deleted. Afterwards its parent location is
        // deleted through the repository connection for that location.
        ILocation loc = (ILocation) getValue("location");
        getDataSvc().delete(this);
        IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(
                IRepositoryService.class);
        repoService.getConnection(loc).delete(loc.getParentLocation());
    }

    @Override
    @Nullable
    public String getTitle() {
        return (String) getValue("title");
    }

    @Override
    public void setTitle(@Nullable String title) {
        setValue("title", title);
    }

    @Override
    @NotNull
    public String getTitleOrName() {
        // Unresolvable pages skip the title read. A null title also falls back to the page name,
        // while an empty title is returned as it is.
        if(isUnresolvable()) {
            return getPageName();
        }
        String title = getTitle();
        if(title == null) {
            return getPageName();
        }
        return title;
    }

    @Override
    @NotNull
    public IFolder getFolder() {
        return trackerService.getFolderManager().getFolder(getProjectId(), getSpaceId());
    }

    @Override
    @NotNull
    public String getTitleWithSpace() {
        return new StringBuilder().append(getSpaceTitlePrefix()).append(getTitleOrName()).toString();
    }

    @NotNull
    private String getSpaceTitlePrefix() {
        // Uses the folder's title or name rather than the raw space id, for example "Design Folder
        // / ". Pages with no container or in "_default" get an empty prefix.
        if (!ObjectUtils.emptyString(getSpacePrefix())) {
            return new StringBuilder().append(getFolder().getTitleOrName()).append(" / ").toString();
        }
        return "";
    }

    @Nullable
    private String getSpacePrefix() {
        ILocalId pageId = getLocalId();
        ILocalId folderId = pageId.getContainerId();
        return folderId == null || defaultSpaceId.equals(folderId.getObjectName()) ? null : folderId.getObjectName();
    }

    @Nullable
    private String getTemplateFolder(@Nullable String projectId, @NotNull String spaceId, @NotNull String pageName) {
        // Home in "_default" without a project picks RepositoryHome, and with a project
        // ProjectHome. Home in any other space picks SpaceHome, and any other page name gets no
        // template. The checks must run in this order because the last one tests only the name.
        boolean hasProjectId = projectId != null;
        boolean isDefaultSpaceId = defaultSpaceId.equals(spaceId);
        boolean isHomePageName = homePageName.equals(pageName);

        if(!hasProjectId && isDefaultSpaceId && isHomePageName) {
            return repositoryPageTemplateFolder;
        }

        if(hasProjectId && isDefaultSpaceId && isHomePageName) {
            return projectPageTemplateFolder;
        }

        if(isHomePageName) {
            return spacePageTemplateFolder;
        }

        return null;
    }

}
