/*
 * Models a wiki page as a persisted object whose fields are read by key through getValue and cast
 * to their types. The page name and space come from the local id once the page is persisted, and
 * from stored fields before that. Backlinks are found by searching other pages whose "linkedPages"
 * field holds this page's project/space/name path. When no baseline is active, that search runs
 * inside a baseline at the page's own revision. Display strings join a space prefix to the page
 * name, or the folder title to the page title. Deletion removes the object through the data
 * service and then removes the parent of its stored location through the repository.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IBaselinesManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.tracker.model.IWikiPageAttachment;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Date;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiPage extends UniqueObject implements IWikiPage {

    /**
     * Field key for outgoing links; getBacklinkedPages searches this same field name in other
     * pages.
     */
    private static final String LINKED_PAGES = "linkedPages";

    /**
     * Each constructor passes its arguments straight to UniqueObject; the caller picks one by
     * whether it holds a URI, a prototype, a data object or a URI with a data object.
     */
    public WikiPage(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }

    public WikiPage(IDataService dataSvc, IPrototype prototype) {
        super(dataSvc, prototype);
    }

    public WikiPage(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    public WikiPage(IDataService dataSvc, IDataObject dao) {
        super(dataSvc, dao);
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
    public String getPageName() {
        // A persisted page takes its name from the local id's object name; an unpersisted page has
        // no such id yet and reads the "pageName" field instead.
        return isPersisted() ? getLocalId().getObjectName() : (String) getValue("pageName");
    }

    @Override
    @Nullable
    public String getTitle() {
        return (String) getValue("title");
    }

    @Override
    public String getSpaceId() {
        // Persisted pages take the space from the local id's container; a page with no container
        // gives null rather than a default space.
        if(isPersisted()) {
            ILocalId spaceId = getLocalId().getContainerId();
            return spaceId != null ? spaceId.getObjectName() : null;
        } else {
            return (String) getValue("spaceId");
        }
    }

    @Override
    @NotNull
    public IFolder getFolder() {
        ITrackerService trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);
        // The folder is resolved by project id and space id through the tracker service's folder
        // manager, which is looked up again on every call.
        return trackerService.getFolderManager().getFolder(getProjectId(), getSpaceId());
    }

    @Override
    public String getType() {
        return (String) getValue("type");
    }

    @Override
    public IPObjectList getLinkedPages() {
        return (IPObjectList) getValue(LINKED_PAGES);
    }

    @Override
    public IPObjectList getBacklinkedPages() {
        if (isPersisted()) {
            ILocalId localId = getLocalId();
            String projectStr = getProjectId();
            // A null project id becomes an empty string, so the path still has three segments, for
            // example "/Design/Home".
            if (projectStr == null) {
                projectStr = "";
            }
            String spaceStr = localId.getContainerId() != null ? localId.getContainerId().getObjectName() : "";
            String pageStr = localId.getObjectName();
            // For project "p", space "Design" and page "Home" this builds
            // linkedPages:"p/Design/Home".
            final String query = new StringBuilder("linkedPages:\"").append(projectStr).append("/").append(spaceStr)
                    .append("/").append(pageStr).append("\"").toString();
            final IDataService dataService = getDataSvc();
            // The baseline path is taken only when no baseline is active, the page has a revision
            // and history is available, so the search sees pages as of this page's revision; any
            // other case searches the current state after checkRevisionInBaseline.
            if (dataService.getCurrentBaselineRevision() == null && getRevision() != null && isHistoryAvailable()) {

                return dataService.doInBaseline(getRevision(), new RunnableWEx<IPObjectList>() {

                    @Override
                    public IPObjectList runWEx() throws Exception {
                        return dataService.searchInstances(getPrototype(), query, null);
                    }
                });
            } else {
                checkRevisionInBaseline();
                return dataService.searchInstances(getPrototype(), query, null);
            }
        } else {
            // An unpersisted page has no local id to build the path from, so an empty read-only
            // list is returned instead of running a query.
            return PObjectList.getEmptyReadOnlyList(getDataSvc());
        }
    }

    /**
     * Returns the history flag reported by the baselines manager of the tracker project it looks
     * up; the answer does not depend on this page.
     */
    private boolean isHistoryAvailable() {
        ITrackerService trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);
        IBaselinesManager baseLineManager = trackerService.getTrackerProject("anything").getBaselinesManager(); //$NON-NLS-1$
        return baseLineManager.isHistoryAvailable();
    }

    @Override
    public IPObjectList getAttachments() {
        return (IPObjectList) getValue("attachments");
    }

    @Override
    public IWikiPageAttachment getAttachment(String fileName) {
        // A null file name returns null before the attachment list is read.
        if (fileName == null) {
            return null;
        }

        IPObjectList attachments = getAttachments();
        Iterator i = attachments.iterator();
        IWikiPageAttachment attachment;
        String attachmentId;
        // Attachments are walked in list order and the first one whose local object name equals
        // fileName is returned; if two share a name, the later one is never reached, and an
        // exhausted list gives null.
        do {
            if (!i.hasNext()) {
                return null;
            }

            attachment = (IWikiPageAttachment) i.next();
            attachmentId = attachment.getObjectId().getLocalId().getObjectName();
        } while (!fileName.equals(attachmentId));

        return attachment;
    }

    @Override
    public String getPageNameWithSpace() {
        // Space "Design" and page "Home" give "Design / Home"; a page in the "_default" space or
        // in no space gives just "Home".
        return new StringBuilder(getSpacePrefix()).append(getPageName()).toString();
    }

    @Override
    @NotNull
    public String getTitleOrName() {
        // Unresolvable pages skip the title and fall back to the page name, as does a page whose
        // title is null.
        if (isUnresolvable()) {
            return getPageName();
        }
        String title = getTitle();
        if (title != null) {
            return title;
        }
        return getPageName();
    }

    @Override
    @NotNull
    public String getTitleWithSpace() {
        return new StringBuilder(getSpaceTitlePrefix()).append(getTitleOrName()).toString();
    }

    @NotNull
    private String getSpaceTitlePrefix() {
        // The prefix uses the folder's title instead of the space id, but only for pages whose
        // getSpacePrefix is non-empty; a folder titled "Design Docs" gives "Design Docs / ".
        if (!ObjectUtils.emptyString(getSpacePrefix())) {
            return new StringBuilder(String.valueOf(getFolder().getTitleOrName())).append(" / ").toString();
        } else {
            return "";
        }
    }

    private String getSpacePrefix() {
        ILocalId pageId = getLocalId();
        ILocalId folderId = pageId.getContainerId();
        // A missing container or the "_default" container both yield no prefix, so pages in the
        // default space show no space at all.
        String space = folderId != null && !"_default".equals(folderId.getObjectName()) // $NON-NLS-1$
                ? folderId.getObjectName()
                : null;
        if (space != null) {
            return new StringBuilder(space).append(" / ").toString();
        } else {
            return "";
        }
    }

    @Override
    public void delete() {
        // The location is captured first; after the data-service delete, the parent of that
        // location is deleted through the repository connection opened for it.
        ILocation loc = (ILocation) getValue("location");
        getDataSvc().delete(this);
        IRepositoryService repoService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        repoService.getConnection(loc).delete(loc.getParentLocation());
    }
}
