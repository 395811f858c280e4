/*
 * Implements the tracker's work item on top of WorkflowObject: typed getters and setters read and
 * write named fields through getValue and setValue, and the helpers build link, approval,
 * hyperlink, revision and OSLC structures in the lists those fields hold. Back links are never
 * stored on this item; they come from index queries for other items whose linkedWorkItems field
 * names this one, run inside a baseline for historical revisions. Descriptions pass through a
 * fixed sequence of HTML rewrites before display. The wereOnlyCommentsChanged and changedComments
 * fields link setValue, save, disposeStructures and isBypassingInstanceModificationSecurityCheck.
 * oslcLinksBaseline links resolve, save and delete so that OSLC back links are created and deleted
 * after commit.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IImgUrlFactory;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.alm.tracker.internal.RenderingProvider;
import com.cydevia.alm.tracker.internal.WorkItemApprovalsSecurityReferee;
import com.cydevia.alm.tracker.internal.WorkItemDuplicateContext;
import com.cydevia.alm.tracker.internal.WorkItemTemplateContext;
import com.cydevia.alm.tracker.internal.WorkItemUtils;
import com.cydevia.alm.tracker.internal.autoassignment_old.AutomatedAssignmentHelper;
import com.cydevia.alm.tracker.internal.diagrams.DiagramFileName;
import com.cydevia.alm.tracker.internal.model.comments.CommentsManager;
import com.cydevia.alm.tracker.internal.oslc.BackLinkCreationPostCommitAction;
import com.cydevia.alm.tracker.internal.oslc.BackLinkDeletionPostCommitAction;
import com.cydevia.alm.tracker.internal.url.ModuleUrlResolver;
import com.cydevia.alm.tracker.internal.url.WorkItemUrlResolver;
import com.cydevia.alm.tracker.internal.workitems.IWorkItemFieldCopier;
import com.cydevia.alm.tracker.internal.workitems.WorkItemFieldsCopier;
import com.cydevia.alm.tracker.model.IApprovalStatusOpt;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.ICommentsManager;
import com.cydevia.alm.tracker.model.IExternallyLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IHyperlinkStruct;
import com.cydevia.alm.tracker.model.ILanguageDefinition;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedOslcResourceStruct;
import com.cydevia.alm.tracker.model.ILinkedRevisionStruct;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanningConstraintOpt;
import com.cydevia.alm.tracker.model.IPlanningConstraintStruct;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.IResolutionOpt;
import com.cydevia.alm.tracker.model.ISeverityOpt;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITestCase;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkItemPermissions;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.alm.tracker.model.IWorkRecordTypeOpt;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLCleaner;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.persistence.internal.WereOnlyCommentsChangedContext;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.model.ITypedList;
import com.cydevia.platform.persistence.spi.ISecurityReferee;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.platform.postcommit.IPostCommitContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.net.URI;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkItem extends WorkflowObject implements IInternalWorkItem {
	
    private static final Logger logger = Logger.getLogger(WorkItem.class);
    /**
     * Read only by doAutoAssign, which hands it to the assignment helper.
     */
    private final IRepositoryConfigService repositoryConfigService;
    /**
     * A single permissions object bound to this item; getValue uses it to decide whether the
     * computed plannedIn value may be returned.
     */
    private final IWorkItemPermissions can = new WorkItemPermissions(this);

    /**
     * Three states: null means no description change has been classified since the last save or
     * disposal, TRUE means every description change so far touched only document comments, FALSE
     * means some other change was made. Once FALSE, only save or disposeStructures resets it.
     */
    private Boolean wereOnlyCommentsChanged = null;
    /**
     * The comments found by the first description change classified as comments-only; it is
     * reopened as a context during save and is cleared together with the flag.
     */
    private Collection<IModuleComment> changedComments = null;
    /**
     * Created lazily by getCommentsManager and reused by every comment method on this instance.
     */
    private ICommentsManager<IComment> commentsManager;

    
    /**
     * Snapshot of the linkedOslcResources list taken on first resolve and after each registration
     * of post-commit actions; new and removed links are found by comparing against it.
     */
    @Nullable
    private Collection<ILinkedOslcResourceStruct> oslcLinksBaseline;

    /**
     * Used for a new item built from a prototype: the author field is set to the current user at
     * construction time.
     */
    public WorkItem(final IPrototype prototype, final ITrackerService trackerSrv, IRepositoryConfigService repositoryConfigService) {
        super(prototype, trackerSrv);
        
        this.repositoryConfigService = repositoryConfigService;
        
        final IUser currentUser = trackerSrv.getProjectsService().getCurrentUser();
        // The author is written as the system user, so the write does not depend on whether the
        // current user may change that field.
        trackerSrv.getDataService().getSecurityService().doAsSystemUser(new PrivilegedAction() {
            public Object run() {
                setValue("author", currentUser);
                return null;
            }
        });
    }

    /**
     * Wraps an existing data object; no author is set, because the stored value is kept.
     */
    public WorkItem(SubterraURI uri, IDataObject dao, ITrackerService trackerSrv, 
    		IRepositoryConfigService repositoryConfigService) {
        super(uri, dao, trackerSrv);
        this.repositoryConfigService = repositoryConfigService;
    }

    /**
     * Creates the object from its URI alone; fields are read later through the inherited
     * resolution.
     */
    public WorkItem(SubterraURI uri, ITrackerService trackerSrv,
    		IRepositoryConfigService repositoryConfigService) {
        super(uri, trackerSrv);
        this.repositoryConfigService = repositoryConfigService;
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#addAprovee(com.cydevia.alm.projects.model.IUser)
     */
    public void addAprovee(IUser approvee) {
        // A throwaway approval structure is created only to reach the enumeration of its status
        // field.
        final IApprovalStruct structure = (IApprovalStruct) createStructureForKey("approvals.LIST");
        IEnumeration enumeration = structure.getEnumeration("status");
        assert(enumeration != null);
        // The new approvee gets the first available status option; setApprovalStatus updates the
        // entry if the user is already listed instead of adding a second one.
        setApprovalStatus(approvee, (IApprovalStatusOpt) enumeration.getAvailableOptions(null).get(0));
    }

    public boolean addCategory(ICategory category) {
        // Adding a category that is already present returns false and leaves the list unchanged.
        if (getCategories().indexOf(category) > -1) {
            return false;
        }
        return getCategories().add(category);
    }

    /**
     * No check is made for an existing hyperlink with the same URI, so repeated calls append
     * duplicate structures.
     */
    public boolean addHyperlink(String uri, IEnumOption role) {
        IHyperlinkStruct structure = (IHyperlinkStruct) createStructureForKey("hyperlinks.LIST");
        structure.setValue("uri", uri);
        structure.setValue("role", role);
        return getHyperlinks().add(structure);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#addLinkedItem(com.cydevia.alm.tracker.model.IWorkItem, com.cydevia.alm.tracker.model.ILinkRoleOpt, java.lang.String, boolean)
     */
    public boolean addLinkedItem(IWorkItem item, ILinkRoleOpt role,
            String revision, boolean suspect) {
        // Reports only whether a structure was created; every rejected case of addLinkedWorkItem
        // gives false here.
        if (addLinkedWorkItem(item, role, revision, suspect) != null) {
            return true;
        }
        return false;
    }

    /**
     * See {@link #addLinkedItem(IWorkItem, ILinkRoleOpt, String, boolean)}.
     * @return added struct or null if added nothing.
     */
    @Nullable
    public ILinkedWorkItemStruct addLinkedWorkItem(IWorkItem item, ILinkRoleOpt role,
            String revision, boolean suspect) {
        // A revision consisting of only whitespace is rejected, while null means the link is not
        // pinned to a revision.
        if (item == null) {
            throw new IllegalArgumentException("item is null");
        }
        if (revision != null && revision.trim().length() == 0) {
            throw new IllegalArgumentException("revision is empty string");
        }
        // A historical instance of the target is swapped for the instance the data service returns
        // for the same object id with no revision, so the self check and the duplicate check
        // compare like with like.
        if (item.getRevision() != null) {
            item = (IWorkItem) getDataSvc().getVersionedInstance(item.getObjectId(), null);
        }
        // Linking an item to itself silently returns null.
        if (equals(item)) {
            return null;
        }
        // A link counts as a duplicate when both target and role match; the revision and suspect
        // flag take no part, so a second link with another revision is refused.
        Collection structures = getLinkedWorkItemsStructsDirect();
        for (Iterator i = structures.iterator(); i.hasNext();) {
            ILinkedWorkItemStruct linkStruct = (ILinkedWorkItemStruct) i.next();
            boolean areSame = ObjectUtils.equalsWithNull(item, linkStruct.getLinkedItem()) &&
            ObjectUtils.equalsWithNull(role, linkStruct.getLinkRole());
            if (areSame) {
                return null;
            }
        }
        // The new structure is built from the list type of linkedWorkItems and appended to the
        // same field that was scanned for duplicates.
        ILinkedWorkItemStruct linkStruct = (ILinkedWorkItemStruct) createStructureForKey("linkedWorkItems.LIST");
        linkStruct.setValue("workItem", item);
        linkStruct.setValue("role", role);
        // The revision is only written when given, which leaves an unpinned link for null.
        if (revision != null) {
            linkStruct.setRevision(revision);
        }
        linkStruct.setSuspect(suspect);
        getLinkedWorkItemsStructsDirect().add(linkStruct);
        return linkStruct;
    }

    /**
     * Builds a LinkedRevision structure; removed and message are only written when non-null, so a
     * plain link carries neither value.
     */
    private ILinkedRevisionStruct createLinkedRevision(String repoName, String revision, String message, Boolean removed) {
        ILinkedRevisionStruct lrs = (ILinkedRevisionStruct) this.getDataSvc().createStructureForTypeId(this, "LinkedRevision", null);
        lrs.setValue("repositoryName", repoName);
        lrs.setValue("revision", revision);
        if (removed != null) {
            lrs.setValue("removed", removed);
        }
        if (message != null) {
            lrs.setValue("message", message);
        }
        return lrs;
    }

    public boolean addLinkedRevision(String repositoryName, String revision) {
        // A null repository name stands for the repository named "default", the same rule
        // getRevision and removeLinkedRevision apply.
        if (repositoryName == null) {
            repositoryName = "default";
        }

        // The stored list holds both real links and removed markers that hide derived revisions; a
        // match on a marker means the revision was hidden, and deleting the marker shows it again.
        Collection linkedRevisions = (Collection) getValue("linkedRevisions");

        for (Iterator iter = linkedRevisions.iterator(); iter.hasNext();) {
            ILinkedRevisionStruct lrStruct = (ILinkedRevisionStruct) iter.next();
            if (repositoryName.equals(lrStruct.getRepositoryName()) &&
                    revision.equals(lrStruct.getRevision())) {
                if (lrStruct.isRemoved()) { //restore - was removed in fakes => cleanup fakes
                    iter.remove();
                    return true;
                }
                return false; //already has such link
            }

        }

        // A revision already reachable as derived is not stored a second time; the method returns
        // false and nothing is added.
        IRevision rev = this.getDataSvc().getRevision(repositoryName, revision);
    	Collection linkedRevisionsDerived = this.getLinkedRevisionsDerived();

    	if(linkedRevisionsDerived.contains(rev)) {
    		return false;
    	}
        
    	// Example: adding revision 42 of "default" with no stored entry and no derived match
    	// appends one LinkedRevision structure and returns true.
    	ILinkedRevisionStruct lrs = createLinkedRevision(repositoryName, revision, null, null);

        linkedRevisions.add(lrs);

        return true;
    }

    /**
     * Removes a stored link, or hides a derived revision by storing a marker; returns false if
     * neither applies or the revision is already hidden.
     */
    public boolean removeLinkedRevision(String repositoryName, String revision) {
        if (repositoryName == null) {
            repositoryName = "default";
        }
        Collection linkedRevisions = (Collection) getValue("linkedRevisions");
        for (Iterator iter = linkedRevisions.iterator(); iter.hasNext();) {
            ILinkedRevisionStruct lrStruct = (ILinkedRevisionStruct) iter.next();
            if (repositoryName.equals(lrStruct.getRepositoryName()) &&
                    revision.equals(lrStruct.getRevision())) {
                // A matching marker means the revision is already hidden, so nothing changes.
                if (lrStruct.isRemoved()) {
                    return false;
                }
                // A real stored link is removed outright; no marker is needed because it is not
                // derived.
                iter.remove();
                return true;
            }
        }
        // a derived revision is hidden by storing a link marked as removed
        Collection linkedRevisionsDerived = getLinkedRevisionsDerived();
        if ( linkedRevisionsDerived == null) {
          return false;
        }

        for(Iterator iter = linkedRevisionsDerived.iterator(); iter.hasNext(); ) {
          IRevision item = (IRevision) iter.next();
          if (repositoryName.equals(item.getRepositoryName()) &&
            revision.equals(item.getName())) {
              // Example: derived revision 42 of "default" gets a structure with removed set to
              // true; getLinkedRevisionsDirect skips it, and a later addLinkedRevision for 42
              // deletes this marker.
              ILinkedRevisionStruct lrStruct = createLinkedRevision(repositoryName, revision, null, true);
              linkedRevisions.add(lrStruct);
              return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#addLinkedRevision(com.cydevia.platform.persistence.model.IRevision)
     */
    public boolean addLinkedRevision(IRevision revision) {
        // Both IRevision overloads delegate by repository name and revision name, so they follow
        // the string rules above.
        return addLinkedRevision(revision.getRepositoryName(), revision.getName());
    }

    public boolean removeLinkedRevision(IRevision revision) {
        return removeLinkedRevision(revision.getRepositoryName(), revision.getName());
    }

    /**
     * Constraints are appended without a duplicate check; removePlanningConstraint removes only
     * the first entry matching both date and constraint.
     */
    public boolean addPlanningConstraint(Date date, IPlanningConstraintOpt constraint) {
        IPlanningConstraintStruct structure = (IPlanningConstraintStruct) createStructureForKey("planningConstraints.LIST");
        structure.setConstraint(constraint);
        structure.setDate(date);
        return getPlanningConstraints().add(structure);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getPlaningConstraintDate(java.lang.String)
     */
    public Date getPlaningConstraintDate(String constraintId) {
        // A null id returns null before the list is scanned.
        if (constraintId == null) {
            return null;
        }
        Iterator iter = getPlanningConstraints().iterator();
        while (iter.hasNext()) {
            IPlanningConstraintStruct element = (IPlanningConstraintStruct) iter.next();
            IPlanningConstraintOpt constraint = element.getConstraint();
            // The first constraint whose option id matches wins; later entries with the same id
            // are ignored.
            if (constraint != null && constraint.getId().equals(constraintId)) {
                try {
                    return element.getDate();
                } catch (ClassCastException e) {
                    // A ClassCastException from the stored date is logged with this item's URI and
                    // rethrown unchanged.
                    Logger.getLogger(WorkItem.class).error("Actual class: " + e.getMessage() + " in wi: " + getUri(), e);
                    throw e;
                }
            }
        }
        return null;
    }

    @Override
    @NotNull
    public IAttachment createAttachment(@NotNull String fileName,
            @Nullable String title, @Nullable InputStream data) {
        // Builds an Attachment instance owned by this item's project with the current user as
        // author; it is not added to getAttachments here.
        IAttachment attachment = (IAttachment) getDataSvc().createInstance("Attachment");
        attachment.setValue("project", getProject());
        attachment.setValue("author", this.trackerService.getProjectsService().getCurrentUser());
        attachment.setValue("content", data);
        attachment.setValue("fileName", fileName);
        attachment.setValue("title", title);
        attachment.setValue("workItem", this);
        return attachment;
    }

    /**
     * The attachment leaves the item's list before the data service deletes it.
     */
    public void deleteAttachment(@NotNull IAttachment attachment) {
        getAttachments().remove(attachment);
        getDataSvc().delete(attachment);
    }

    @Override
    @NotNull
    public IComment createComment(Text text) {
    	// Comment creation goes through the lazily created comments manager, which works with the
    	// "Comment" type.
    	return getCommentsManager().createComment (text);
    }

    @Override
    @NotNull
    public IComment createComment(@NotNull Text text, @Nullable String title,
            @Nullable List visibleTo) {
        IComment comment = createComment(text);
        comment.setValue("title", title);
        List visibleToValue = (List) comment.getValue("visibleTo");
        // A null visibleTo leaves the comment's visibility list as created; a non-null one is
        // appended to it.
        if (visibleTo != null) {
            visibleToValue.addAll(visibleTo);
        }
        return comment;
    }

    public IWorkRecord createWorkRecord(IUser user, DateOnly date,
            DurationTime timeSpent) {
        // Fills project, user, date and time spent; type and comment are left unset, unlike the
        // longer overload.
        IWorkRecord workRecord = (IWorkRecord) getDataSvc().createInstance("WorkRecord");
        workRecord.setValue("project", getProject());
        workRecord.setValue("user", user);
        workRecord.setValue("date", date);
        workRecord.setValue("timeSpent", timeSpent);
        workRecord.setValue("workItem", this);
        return workRecord;
    }

    public IWorkRecord createWorkRecord(IUser user, DateOnly date,
            IWorkRecordTypeOpt type, DurationTime timeSpent, String comment) {
        // Same as the short overload plus the record type and comment text; the record is not
        // added to getWorkRecords here.
        IWorkRecord workRecord = (IWorkRecord) getDataSvc().createInstance("WorkRecord");
        workRecord.setValue("project", getProject());
        workRecord.setValue("user", user);
        workRecord.setValue("date", date);
        workRecord.setValue("type", type);
        workRecord.setValue("timeSpent", timeSpent);
        workRecord.setValue("comment", comment);
        workRecord.setValue("workItem", this);
        return workRecord;
    }

    /**
     * The record is removed from the item's list first and then deleted through the data service.
     */
    public void deleteWorkRecord(IWorkRecord workRecord) {
        getWorkRecords().remove(workRecord);
        getDataSvc().delete(workRecord);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#doAutoAssign()
     */
    public void doAutoAssign() {
        // A new helper is built on each call from the repository configuration and projects
        // service, and it assigns this item.
        AutomatedAssignmentHelper helper = new AutomatedAssignmentHelper(repositoryConfigService, this.trackerService.getProjectsService());
        helper.autoAssign(this);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getApprovals()
     */
    public Collection getApprovals() {
        return (Collection) getValue("approvals");
    }

    @Override
    public IAttachment getAttachment(@NotNull String id) {
        // A null id returns null even though the parameter is annotated not-null.
        if (id == null) {
            return null;
        }
        IPObjectList attachments = getAttachments();
        for (Iterator iter = attachments.iterator(); iter.hasNext();) {
            IAttachment attachment = (IAttachment) iter.next();
            // Attachments are matched by the object name in their local id, not by file name.
            String attachmentId = attachment.getObjectId().getLocalId().getObjectName();

            if (id.equals(attachmentId)) {
                return attachment;
            }
        }
        return null;
    }

    @Override
    public IAttachment getAttachmentByFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        IPObjectList attachments = getAttachments();
        for (Iterator iter = attachments.iterator(); iter.hasNext();) {
            IAttachment attachment = (IAttachment) iter.next();
            // Unresolvable attachments are skipped so their file names cannot be read; the first
            // resolvable match is returned.
            if (!attachment.isUnresolvable() && fileName.equals(attachment.getFileName())) {
                return attachment;
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getAttachments()
     */
    @Override
    @NotNull
    public IPObjectList getAttachments() {
        return (IPObjectList) getValue("attachments");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getAuthor()
     */
    @Override
    @Nullable
    public IUser getAuthor() {
        return (IUser) getValue("author");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getCategories()
     */
    public IPObjectList getCategories() {
        return (IPObjectList) getValue("categories");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getComments()
     */
    @NotNull
    public IPObjectList getComments() {
        return (IPObjectList) getValue("comments");
    }

    @Override
    @NotNull
    public IPObjectList getComments(boolean includeResolved) {
    	// Defaults to time ordering.
    	return getComments(includeResolved, ICommentBase.SortBy.Time);
    }
    
    @Override
    @NotNull
    public IPObjectList getComments(boolean includeResolved, @NotNull ICommentBase.SortBy sortBy) {
        // Time gives the stored order of the comments field; Hierarchy gives a depth-first walk
        // from the root comments.
        switch (sortBy) {
            case Time:
                return getCommentsByTime(includeResolved);
            case Hierarchy:
                return getCommentsByHierarchy(includeResolved);
        }
        // Reached only if sortBy is a constant that neither case handles.
        throw new IllegalArgumentException();
    }

    @NotNull
    private IPObjectList getCommentsByTime(boolean includeResolved) {
        // Filtering works on a copy, so removing entries leaves the comments field untouched.
        List<ICommentBase> comments = new ArrayList<ICommentBase>(getComments());
        for (Iterator iter = comments.iterator(); iter.hasNext();) {
            ICommentBase comment = (ICommentBase) iter.next();
            // Unresolvable comments are always kept because their state cannot be read; with
            // includeResolved every comment is kept.
            if (comment.isUnresolvable() || includeResolved) {
                continue;
            }
            if (comment.isResolvedComment()) {
                iter.remove();
            }
        }
        // The filtered copy is wrapped in a new list bound to this item's data service.
        return new PObjectList<ICommentBase>(getDataSvc(), comments);
    }

    @NotNull
    private IPObjectList getCommentsByHierarchy(boolean includeResolved) {
        // Pre-order walk: each root is followed by its whole subtree before the next root, for
        // example root A, reply A1, reply A1a, then root B.
        List<IComment> comments = new ArrayList<IComment>();
        IPObjectList rootComments = getRootComments(includeResolved);
        for (Iterator iterator = rootComments.iterator(); iterator.hasNext(); ) {
            addComment((IComment) iterator.next(), comments);
        }
        return new PObjectList<IComment>(getDataSvc(), comments);
    }

    private void addComment(@NotNull IComment comment, @NotNull List<IComment> comments) {
        // An unresolvable comment is dropped together with all of its replies, since its children
        // cannot be read.
        if (comment.isUnresolvable()) {
            return;
        }
        comments.add(comment);
        IPObjectList childComments = comment.getChildComments();
        for (Iterator iter = childComments.iterator(); iter.hasNext();) {
            IComment childComment = (IComment) iter.next();
            addComment(childComment, comments);
        }
    }

    @NotNull
	private ICommentsManager<IComment> getCommentsManager() {
		// Created on first use, so items that never touch comments do not build a manager.
		if (commentsManager == null) {
	        commentsManager = new CommentsManager<IComment>(this, "Comment");
		}
		return commentsManager;
	}

	@Override
	@NotNull
	public IPObjectList getRootComments() {
		// Both root comment queries delegate to the manager; the boolean version decides whether
		// resolved roots are included.
		return getCommentsManager().getRootComments();
	}

	@Override
	@NotNull
	public IPObjectList getRootComments(boolean includeResolved) {
		return getCommentsManager().getRootComments(includeResolved);
	}

	/* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getDescription()
     */
    public Text getDescription() {
        return (Text) getValue("description");
    }

    public Text transformDescriptionForUI(Text description) {
        return renderDescription(description, null);
    }
    
    /**
     * Produces display HTML in a fixed order: test parameters, images, link spans, work item
     * links, wiki links, document comments, absolute links, then cleaning for old-style or
     * module-less items.
     */
    public Text renderDescription(Text description, RenderingOptions options) {
        if (options == null) {
            // Null options mean default RenderingOptions.
            options = new RenderingOptions();
        }
        
        // A null description renders as empty HTML.
        String html = "";
        if (description != null) {
            try {
                html = description.getContent();
                // Each stage reassigns html, so an exception in a later stage returns the output
                // of the last stage that succeeded.
                html = renderTestParameters(html);
                html = renderImages(options, html);
                html = renderCydeviaLinks(html);
                html = ModuleUtils.handleWorkItemLinks(html, options.renderImagesAsPlainText);
                IModule module = getModule();
                html = ModuleUtils.handleWikiLinks(html, module);
                // Document comments are rendered only when requested and the item lies in a
                // module.
                if (options.renderComments && module != null) {
                	html = module.handleDocumentComments(html, null);
                }
                if (options.absoluteLinks) {
                    html = makeAbsoluteLinks(html);
                }
                // Cleaning through HTMLCleaner happens only when there is no module or the module
                // is old style.
                if (module == null || module.isOldStyleModule()) {
                    html = HTMLCleaner.cleanWiDesc(Text.html(html), false).convertToHTML().getContent(); 
                }
            } catch (Exception e) {
                logger.error("Rendering of description failed", e);
            }
        }

        return Text.html(html);
    }

    @NotNull
    private String renderCydeviaLinks(@NotNull String html) {
    		// The pattern is compiled on every call and matches a span whose class attribute
    		// equals the value given in the pattern, either self-closing or with a body; DOTALL
    		// lets the body span lines.
    		final Pattern PATTERN_FIND_CYDEVIA_LINK = Pattern.compile( "<[Ss][Pp][Aa][Nn]" +			// <span
    			"[^>]+?[Cc][Ll][Aa][Ss][Ss]" +														// class
    			"=\"polarion-rte-link\"" +															// ="cydevia-rte-link"
    			"([^>]*/>|[^>]*>.*?</[Ss][Pp][Aa][Nn]>)?" +											// /> || > ... </span>
    			"",  Pattern.DOTALL																	// build pattern
    		);
    		
    		Matcher matcher = PATTERN_FIND_CYDEVIA_LINK.matcher(html);
    		
    		StringBuffer buffer = new StringBuffer();
    		
    		// The regex matches a span whose class is exactly cydevia-rte-link, together with its
    		// body up to the first closing span. Nested spans inside the link would end the match
    		// early.
    		while (matcher.find()) {
    			String nodeHtml = matcher.group();						// <span class="cydevia-rte-link" data-item-id="EXTRA / MDT-101" title="EXTRA / MDT-101">
    			
    			if (!ObjectUtils.emptyString(nodeHtml) ) {
    				String renderedLink = RenderingProvider.getInstance().renderCydeviaLink(this, nodeHtml);
    				// quoteReplacement keeps any dollar signs or backslashes in the rendered HTML
    				// from being read as group references.
    				matcher.appendReplacement(buffer, Matcher.quoteReplacement(renderedLink) );
    			}
    		}
    		
    		// Appends the text after the last match so nothing outside the replaced spans is lost.
    		matcher.appendTail(buffer);
    		
    		return buffer.toString();
    	}

    @NotNull
    private String renderTestParameters( @NotNull String html ) {
	    		// Same technique as the link rendering, for spans whose class is
	    		// cydevia-rte-testParameter; each match is handed to the rendering provider.
	    		final Pattern PATTERN_FIND_TEST_PARAMETER = Pattern.compile( "<[Ss][Pp][Aa][Nn]" +			// <span
	    			"[^>]+?[Cc][Ll][Aa][Ss][Ss]" +														// class
	    			"=\"cydevia-rte-testParameter\"" +													// ="cydevia-rte-testParameter"
	    			"([^>]*/>|[^>]*>.*?</[Ss][Pp][Aa][Nn]>)?" +											// /> || > ... </span>
	    			"",  Pattern.DOTALL																	// build pattern
	    		);
	    		
	    		Matcher matcher = PATTERN_FIND_TEST_PARAMETER.matcher(html);
	    		
	    		StringBuffer buffer = new StringBuffer();
	    		
	    		while (matcher.find()) {
	    			String nodeHtml = matcher.group();						// <span class="cydevia-rte-testParameter" ...>
	    			
	    			if (!ObjectUtils.emptyString(nodeHtml) ) {
	    				// The provider receives this item together with the raw span HTML and
	    				// returns replacement markup.
	    				String renderedLink = RenderingProvider.getInstance().renderTestParameter(this, nodeHtml);
	    				matcher.appendReplacement(buffer, Matcher.quoteReplacement(renderedLink) );
	    			}
	    		}
	    		
	    		matcher.appendTail(buffer);
	    		
	    		return buffer.toString();
	    	}
    
    @NotNull
    private String renderImages(@NotNull RenderingOptions options, @NotNull String html)
            throws Exception {
        // Images are left alone unless renderImages is set.
        if (options.renderImages) {
            // In plain-text mode every image becomes a localized label around its URL, padded with
            // spaces.
            if (options.renderImagesAsPlainText) {
                html = HTMLHelper.transformImgUrlsInHTML(html, false, true, new HTMLHelper.IUrlTransformer() {
					public String transformImageName(String url) {
						// workitemimg: anywhere in the URL is stripped from every position, while
						// attachment: is stripped only as a prefix; other URLs are shown unchanged
						// in the label.
						if (url.contains("workitemimg:")) {
							url = url.replaceAll("workitemimg:", "");
							return " " + Localization.getString("core.tracker.label.transformImageUrl", new String[] {url}) + " ";
						} else if (url.startsWith("attachment:")) {
							url = url.substring("attachment:".length());
							return " " + Localization.getString("core.tracker.label.transformImageUrl", new String[] {url}) + " ";
						} else {
							return " " + Localization.getString("core.tracker.label.transformImageUrl", new String[] {url}) + " ";
						}
					}
					@Override
					public String transformImageUrl(String name) {
						// Returns null from the URL hook; only image names are transformed in
						// plain-text mode.
						return null;
						
					}
				});
            } else {
                // Otherwise the documents manager rewrites image URLs through a factory bound to
                // the current document id.
                html = this.trackerService.getDocumentsManager().transformImgUrlsInHTML(html, getImgUrlFactory(options.currentDocumentId));
            }
        }
        return html;
    }

    private String makeAbsoluteLinks(String html) {
        // The HTML is parsed to a DOM, rewritten in place, and only the body content is written
        // back out.
        Document doc = HTMLHelper.parseHTMLAsDOM(html, false);
        makeAbsoluteLinks(doc.getDocumentElement());
        return HTMLHelper.writeBodyContentToText(doc).getContent();
    }

    private void makeAbsoluteLinks(Element e) {
        if (e == null) {
            return;
        }
        // The base.url system property is prefixed to links that start with /cydevia. If the
        // property is unset, the literal "null" is prefixed.
        String baseUrl = System.getProperty("base.url");
        String cydeviaUrlPrefix = "/cydevia";
        String tag = e.getTagName();
        String attrName;
        // Anchors and images are rewritten but not descended into; every other element is only
        // traversed.
        if ("a".equalsIgnoreCase(tag)) {
            attrName = "href";
            String href = e.getAttribute(attrName);
            if (href != null && href.startsWith(cydeviaUrlPrefix)) {
                e.setAttribute(attrName, baseUrl + href);
            }
        } else if ("img".equalsIgnoreCase(tag)) {
            attrName = "src";
            String src = e.getAttribute(attrName);
            if (src != null && src.startsWith(cydeviaUrlPrefix)) {
                e.setAttribute(attrName, baseUrl + src);
            }
        } else {
            // Recursion covers all nested elements, so links at any depth under non-anchor
            // elements are reached.
            for (Element child : DOMHelper.getContainedElements(e)) {
                makeAbsoluteLinks(child);
            }
        }
    }

    @NotNull
    private IImgUrlFactory getImgUrlFactory(@NotNull final ILocalId currentDocumentId) {
        // Each factory gets its own resolvers; unknown or unparsable references come back
        // unchanged.
        return new IImgUrlFactory() {
            private ModuleUrlResolver moduleUrlResolver = new ModuleUrlResolver(WorkItem.this.trackerService);
            private WorkItemUrlResolver workItemUrlResolver = new WorkItemUrlResolver(WorkItem.this.trackerService);
            
            @Override
            public String createUrl(String url) {
                ImageReference imageReference = ImageReference.fromString(url);
                ImageReference.Type type = imageReference != null ? imageReference.getType() : null;
                // Document images are resolved against the module that contains this item, looked
                // up on each call.
                if (type == ImageReference.Type.DOCUMENT) {
                    IModule module = WorkItem.this.trackerService.getModuleManager().getContainingModule(WorkItem.this);
                    return this.moduleUrlResolver.getAttachmentURL(WorkItem.this.getProjectId(), currentDocumentId, module, imageReference, renderPreview((ImageReference) ObjectUtils.notNull(imageReference)));
                } else if (type == ImageReference.Type.WORK_ITEM) {
                    return this.workItemUrlResolver.getAttachmentURL(WorkItem.this, imageReference, renderPreview((ImageReference) ObjectUtils.notNull(imageReference)));
                }
                return url;
            }
            
            private boolean renderPreview(@NotNull ImageReference imageReference) {
                // A preview is requested whenever the referenced file is not a supported image
                // format.
                return !imageReference.isSupportedImage();
            }
        };
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getHyperlinks()
     */
    public Collection getHyperlinks() {
        return (Collection) getValue("hyperlinks");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getId()
     */
    public String getId() {
        // Persisted items take the id from their local id; new items use the id field, which may
        // be null.
        return isPersisted() ? getLocalId().getObjectName() : (String) getValue("id");
    }

    @NotNull
    public IPObjectList<IRevision> getLinkedRevisions() {
        // Direct links come first, and the LinkedHashSet keeps first positions while dropping
        // derived duplicates before sorting by creation time.
        Set result = new LinkedHashSet(getLinkedRevisionsDirect());
        result.addAll(getLinkedRevisionsDerived());
        ArrayList<IRevision> list = new ArrayList<IRevision>(result);
        Collections.sort(list, new RevisionCreatedTimeComparator());
        return new PObjectList<IRevision>(getDataSvc(), list, true);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getLinkedRevisionsDerived()
     */
    @NotNull
    public IPObjectList<IRevision> getLinkedRevisionsDerived() {
        return (IPObjectList) getValue("linkedRevisionsDerived");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getLinkedRevisionsDirect()
     */
    @NotNull
    public IPObjectList<IRevision> getLinkedRevisionsDirect() {
        // Converts stored structures into revision objects through the data service, skipping
        // removed markers.
        final Collection linkedRevisions = (Collection) getValue("linkedRevisions");
        List<IRevision> result = new ArrayList<IRevision>(linkedRevisions.size());
        for (Iterator iter = linkedRevisions.iterator(); iter.hasNext();) {
            ILinkedRevisionStruct linkedRevStruct = (ILinkedRevisionStruct) iter.next();
            if (!linkedRevStruct.isRemoved()) {
                result.add(getRevision(linkedRevStruct));
            }
        }
        return new PObjectList<IRevision>(this.trackerService.getDataService(), result, true);
    }

    private IRevision getRevision(final ILinkedRevisionStruct linkedRevStruct) {
        String repoName = linkedRevStruct.getRepositoryName();
        String revision = linkedRevStruct.getRevision();
        // Structures without a repository name refer to the "default" repository.
        if (repoName == null) {
            repoName = "default";
        }
        return this.trackerService.getDataService().getRevision(repoName, revision);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getLinkedWorkItems()
     */
    public IPObjectList getLinkedWorkItems() {
        // The union goes through a HashSet, so duplicates between direct and back links collapse
        // and order is not kept.
        Set result = new HashSet(getLinkedWorkItemsDirect());
        result.addAll(getLinkedWorkItemsBack());
        return new PObjectList(getDataSvc(), new ArrayList(result), true);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getLinkedWorkItemsBack()
     */
    public IPObjectList getLinkedWorkItemsBack() {
        return getLinkedWorkItemsBack(null);
    }

    private IPObjectList getLinkedWorkItemsBack(final String sort) {
        MeasureTime mt = new MeasureTime();
        // Unsaved items cannot be referenced in the index, so an empty read-only list is returned.
        if (!isPersisted()) {
            return PObjectList.getEmptyReadOnlyList(getDataSvc());
        }
        // Example: item 101 in project EXTRA yields the query linkedWorkItems:"EXTRA/101".
        final String query = "linkedWorkItems:\"" + getProject().getId() + "/" + getLocalId().getObjectName() + "\"";

        final IDataService dataService = getDataSvc();
        // A historical instance queried outside any baseline is searched inside a baseline at its
        // own revision.
        if (dataService.getCurrentBaselineRevision() == null && getRevision() != null) {
            // Without history support the historical case returns an empty list rather than
            // current back links.
            if (getProject().getBaselinesManager().isHistoryAvailable()) {
                return (IPObjectList) dataService.doInBaseline(getRevision(), new RunnableWEx<IPObjectList>() {
                    @Override
                    public IPObjectList runWEx() throws Exception {
                        IPObjectList searchInstances = dataService.searchInstances(getPrototype(), query, sort);

                        Logger.getLogger(getClass()).debug("Historic backlinks search for query: " + query + "; time: " + MeasureTime.getNumSeconds(mt.getElapsedTime()) + " sec.");
                        return searchInstances;
                    }
                });
            }
            return PObjectList.getEmptyReadOnlyList(getDataSvc());
        }
        // In the current or already-baselined case the revision check runs before the ordinary
        // index search.
        checkRevisionInBaseline();
        IPObjectList searchInstances = getDataSvc().searchInstances(getPrototype(), query, sort);

        Logger.getLogger(getClass()).debug("Backlinks search for query: " + query + "; time: " + MeasureTime.getNumSeconds(mt.getElapsedTime()));
        return searchInstances;
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getLinkedWorkItemsDirect()
     */
    public IPObjectList getLinkedWorkItemsDirect() {
        // Linked targets are gathered in a HashSet, so several links to the same item with
        // different roles appear once.
        Collection structs = getLinkedWorkItemsStructsDirect();
        Set result = new HashSet(structs.size());
        for (Iterator iter = structs.iterator(); iter.hasNext();) {
            ILinkedWorkItemStruct struct = (ILinkedWorkItemStruct) iter.next();
            result.add(struct.getLinkedItem());
        }
        return new PObjectList(getDataSvc(), new ArrayList(result), true);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getLinkedWorkItemsStructsDirect()
     */
    public Collection<ILinkedWorkItemStruct> getLinkedWorkItemsStructsDirect() {
        return (Collection) getValue("linkedWorkItems");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getLinkedWorkItemsStructsDirect(java.lang.String)
     */
    public List getLinkedWorkItemsStructsDirect(String sort) {
        Collection structs = getLinkedWorkItemsStructsDirect();
        // With at most one link, or no sort, an unsorted copy is returned and no query runs.
        if (structs.size() <= 1 || sort == null) {
            return new ArrayList(structs);
        }
        //create map and fill mapping workitem to structs (each structure has exactly one linkedItem)
        Map linksMap = new HashMap();
        // Groups structures by their target so that all links to one item stay together after
        // sorting.
        for (Iterator iter = structs.iterator(); iter.hasNext();) {
            ILinkedWorkItemStruct link = (ILinkedWorkItemStruct) iter.next();
            List links = (List) linksMap.get(link.getLinkedItem());
            if (links == null) {
                links = new ArrayList();
                linksMap.put(link.getLinkedItem(), links);
            }
            links.add(link);
        }
        //sort items (on this part we need items with different revisions)
        List sortedWorkItems = getSortedWorkItems(linksMap.keySet(), sort);
        //add structs to one sorted list
        List sortedLinks = new ArrayList(structs.size());
        for (Iterator iter = sortedWorkItems.iterator(); iter.hasNext();) {
            IWorkItem workItem = (IWorkItem) iter.next();
            sortedLinks.addAll((List) linksMap.get(workItem));
        }
        return sortedLinks;
    }

    private List getSortedWorkItems(final Collection workItems, final String sort) {
        // Zero or one item needs no query.
        if (workItems.size() <= 1) {
            return new ArrayList(workItems);
        }

        // Builds an OR query over project-qualified ids, for example id:("EXTRA/1" OR "EXTRA/2").
        StringBuffer queryBuff = new StringBuffer();
        queryBuff.append("id:(");
        boolean first = true;
        Collection ids = new ArrayList(workItems.size());

        for (Iterator iter = workItems.iterator(); iter.hasNext();) {
            IWorkItem workItem = (IWorkItem) iter.next();
            String id = workItem.getLocalId().getObjectName();
            ids.add(id);
            if (first) {
                first = false;
            } else {
                queryBuff.append(" OR ");
            }
            queryBuff.append('"');
            queryBuff.append(workItem.getContextId().getContextName());
            queryBuff.append('/');
            queryBuff.append(id);
            queryBuff.append('"');
        }
        queryBuff.append(")");
        String query = queryBuff.toString();
        // The search applies the sort and returns only items present in the index.
        IPObjectList result = getDataSvc().searchInstances(getPrototype(), query, sort);
        // Missing items are found by removing each returned id from the list of requested ids, and
        // the rest are logged; they are left out of the result.
        if (workItems.size() > result.size()) {
            for (Iterator iter = result.iterator(); iter.hasNext();) {
                IWorkItem workitem = (IWorkItem) iter.next();
                ids.remove(workitem.getLocalId().getObjectName());
            }
            Logger.getLogger(this).error("Index problem: following " + (workItems.size() - result.size()) + " workitem(s) not in index: " + ids);
        }
        return new ArrayList(result);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getLinkedWorkItemsStructsBack()
     */
    public Collection getLinkedWorkItemsStructsBack() {
        return getLinkedWorkItemsStructsBack(null);
    }

    public List getLinkedWorkItemsStructsBack(String sort) {
        // Unsaved items have no back links.
        if (!isPersisted()) {
            return new ArrayList();
        }

        // Produces one structure for each link on a back-linking item that points here, copying
        // its role and suspect flag.
        IPObjectList backLinkedItems = getLinkedWorkItemsBack(sort);
        String thisId = getLocalId().getObjectName();
        String thisProjectId = getContextId().getContextName();
        ArrayList result = new ArrayList();
        for (Iterator iter = backLinkedItems.iterator(); iter.hasNext();) {
            IWorkItem item = (IWorkItem) iter.next();
            // The first copy is added before the scan; if the item cannot be read, or no link
            // matches, it stays with only workItem set.
            ILinkedWorkItemStruct copy = createCopy(item);
            result.add(copy);
            boolean first = true;
            if (item.getDataSvc().getPersistencePolicy().canReadInstance(item)) {
                try {
                    Collection linkedItemsStruct = item.getLinkedWorkItemsStructsDirect();
                    for (Iterator iterator = linkedItemsStruct.iterator(); iterator.hasNext();) {
                        ILinkedWorkItemStruct struct = (ILinkedWorkItemStruct) iterator.next();
                        IWorkItem linkedItem = struct.getLinkedItem();
                        String id = linkedItem.getLocalId().getObjectName();
                        String projectId = linkedItem.getContextId().getContextName();
                        // A match needs both the local id and the project id of the target to
                        // equal this item's.
                        if (id.equals(thisId) && projectId.equals(thisProjectId)) {
                            // Example: two links from item B to here give two entries: the first
                            // fills the copy already added, the second adds the fresh copy made
                            // after the first match.
                            if (!first) {
                                result.add(copy);
                            }
                            copy.setSuspect(struct.isSuspect());
                            copy.setValue("role", struct.getLinkRole());
                            // A fresh copy is prepared so a further match gets its own entry
                            // instead of overwriting this one.
                            copy = createCopy(item);
                            first = false;
                        }
                    }
                } catch (PermissionDeniedException pe) {
                } catch (UnresolvableObjectException un) {
                }
            }
        }
        return result;
    }

    /**
     * Creates a link structure of the linkedWorkItems list type that holds only the target item.
     */
    private ILinkedWorkItemStruct createCopy(IWorkItem item) {
        ILinkedWorkItemStruct copy = (ILinkedWorkItemStruct) createStructureForKey("linkedWorkItems.LIST");
        copy.setValue("workItem", item);
        return copy;
    }

    /**
     * Depth-first walk over forward and backward links; returns true if any reached item satisfies
     * the condition, whose items are not walked further.
     */
    public boolean traverseLinkedWorkitems(Set treeLinked, Set linkTypes, Set backLinkTypes, ITerminalCondition condition) {
        if (treeLinked == null) {
            treeLinked = new HashSet();
        }
        // The shared visited set stops cycles; an item already visited contributes false.
        if (treeLinked.contains(this)) {
            return false;
        }
        treeLinked.add(this);
        if (condition == null) {
            // Without a condition nothing counts as a sentinel, so the walk only fills treeLinked
            // and returns false.
            condition = new ITerminalCondition() {
                public boolean isSentinel(IWorkItem workitem) {
                    return false;
                }
            };
        }
        Collection linkedWIstructs = getLinkedWorkItemsStructsDirect();
        boolean result = false;
        for (Iterator iter = linkedWIstructs.iterator(); iter.hasNext();) {
            ILinkedWorkItemStruct struct = (ILinkedWorkItemStruct) iter.next();
            // Role filtering compares raw stored role ids, so linkTypes must hold id strings; null
            // accepts every role.
            String roleId = (String) ((Structure) struct).getRawData().get("role");
            if (linkTypes != null && !linkTypes.contains(roleId)) {
                continue;
            }
            IWorkItem linkedItem = struct.getLinkedItem();
            if (linkedItem != null) {
                if (condition.isSentinel(linkedItem)) {
                    result = true;
                    continue;
                }
                // The recursive call comes first in the OR so each branch is walked even after
                // result is already true.
                result = linkedItem.traverseLinkedWorkitems(treeLinked, linkTypes, backLinkTypes, condition) || result;
            }
        }
        // Back links are checked with backLinkTypes against the role stored on the other item's
        // link to this one.
        Collection backLinkedWIs = getLinkedWorkItemsBack();
        for (Iterator iter = backLinkedWIs.iterator(); iter.hasNext();) {
            IWorkItem item = (IWorkItem) iter.next();
            Collection linkedItemsStructs = item.getLinkedWorkItemsStructsDirect();
            for (Iterator iterator = linkedItemsStructs.iterator(); iterator.hasNext();) {
                ILinkedWorkItemStruct struct = (ILinkedWorkItemStruct) iterator.next();
                // An item linking here several times is visited once per matching link, but the
                // visited set ends the repeats.
                if (struct.getLinkedItem().equals(this)) {
                    String roleId = (String) ((Structure) struct).getRawData().get("role");
                    if (backLinkTypes != null && !backLinkTypes.contains(roleId)) {
                        continue;
                    }
                    if (condition.isSentinel(item)) {
                        result = true;
                        continue;
                    }
                    result = item.traverseLinkedWorkitems(treeLinked, linkTypes, backLinkTypes, condition) || result;
                }
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getPlanningConstraints()
     */
    public ITypedList getPlanningConstraints() {
        return (ITypedList) getValue("planningConstraints");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getModule()
     */
    public IModule getModule() {
        return (IModule) getValue("module");
    }

    public IPObjectList getExternalLinkingModules() {
        MeasureTime mt = new MeasureTime();
        
        if (!isPersisted()) {
            return PObjectList.getEmptyReadOnlyList(getDataSvc());
        }
        // The revision is stripped from the URI so the query matches modules that refer to the
        // item without a revision.
        IObjectId objectId = this.trackerService.getDataService().getObjectIdForSubterraURI(getUri());
        ILocalId localIdWithoutRevision = objectId.getLocalId().setRevision(null);
        IObjectId objectIdWithoutRevision = objectId.setLocalId(localIdWithoutRevision);
        SubterraURI uriWithoutRevision = this.trackerService.getDataService().getSubterraURIForObjectId(objectIdWithoutRevision);
        final String moduleQuery = "externalWorkItems:\"" + uriWithoutRevision.toString() + "\"";
        
        // A historical item is searched in a baseline at its revision when history is available,
        // and gets an empty list otherwise.
        if (getRevision() != null) {
            boolean historyAvailable = getProject().getBaselinesManager().isHistoryAvailable();
            if (historyAvailable) {            	
                Logger.getLogger(getClass()).debug("Historic external backlinks search for query: " + moduleQuery + "; rev: " + getRevision() + "; time: " + MeasureTime.getNumSeconds(mt.getElapsedTime()) + " sec.");
                return this.trackerService.getDataService().searchInstancesInBaseline("Module",moduleQuery, null, getRevision());
            }
            return new PObjectList(this.trackerService.getDataService(), Collections.EMPTY_LIST);
        }
        
        return this.trackerService.getDataService().searchInstances("Module",moduleQuery, null);
    }
    
    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getOutlineNumber()
     */
    public String getOutlineNumber() {
        return (String) getValue("outlineNumber");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getResolution()
     */
    public IResolutionOpt getResolution() {
        return (IResolutionOpt) getValue("resolution");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getTimePoint()
     */
    public ITimePoint getTimePoint() {
        return (ITimePoint) getValue("timePoint");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getTitle()
     */
    public String getTitle() {
        return (String) getValue("title");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getVotes()
     */
    public IPObjectList getVotes() {
        return this.trackerService.getVotingManager().getVotes(this);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getVotesCount()
     */
    public int getVotesCount() {
        return this.trackerService.getVotingManager().getVotesCount(this);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#hasSuspectLinks()
     */
    public boolean hasSuspectLinks() {
        // True as soon as one direct link is marked suspect; back links are not checked.
        Collection linkedWorkItems = getLinkedWorkItemsStructsDirect();
        for (Iterator iter = linkedWorkItems.iterator(); iter.hasNext();) {
            ILinkedWorkItemStruct linkedWorkItem = (ILinkedWorkItemStruct) iter.next();
            if (linkedWorkItem.isSuspect()) {
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#isAutoSuspectOn()
     */
    public boolean isAutoSuspectOn() {
        return this.trackerService.isAutoSuspectOn(this);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#isVotingEnabled()
     */
    public boolean isVotingEnabled() {
        return this.trackerService.getVotingManager().isVotingEnabled(this);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#removeApprovee(com.cydevia.alm.projects.model.IUser)
     */
    public void removeApprovee(IUser approvee) {
        // Removes only the first approval belonging to the user.
        assert(approvee != null);
        Collection approvals = getApprovals();
        for (Iterator iter = approvals.iterator(); iter.hasNext();) {
            IApprovalStruct approval = (IApprovalStruct) iter.next();
            if (approvee.equals(approval.getUser())) {
                iter.remove();
                break;
            }
        }
    }

    public boolean removeCategory(ICategory category) {
        IPObjectList categories = getCategories();
        return categories.remove(category);
    }

    /**
     * Removes only the first hyperlink with the URI; returns false when none matches.
     */
    public boolean removeHyperlink(String uri) {
        assert(uri != null);
        Collection hyperlinks = getHyperlinks();
        for (Iterator iter = hyperlinks.iterator(); iter.hasNext();) {
            IHyperlinkStruct hyperlink = (IHyperlinkStruct) iter.next();
            if (uri.equals(hyperlink.getUri())) {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#removeLinkedItem(com.cydevia.alm.tracker.model.IWorkItem, com.cydevia.platform.persistence.IEnumOption)
     */
    public boolean removeLinkedItem(IWorkItem item, IEnumOption role) {
        // Both target and role must match; only the first such link is removed.
        assert(item != null && role != null);
        Collection workItems = getLinkedWorkItemsStructsDirect();
        for (Iterator iter = workItems.iterator(); iter.hasNext();) {
            ILinkedWorkItemStruct linkedWorkItem = (ILinkedWorkItemStruct) iter.next();
            if (item.equals(linkedWorkItem.getLinkedItem()) &&
                    role.equals(linkedWorkItem.getLinkRole())) {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * The date is compared with equals, so it must match the stored date exactly.
     */
    public boolean removePlanningConstraint(Date date, IPlanningConstraintOpt constraint) {
        assert(date != null && constraint != null);
        ITypedList planningConstraints = getPlanningConstraints();
        for (Iterator iter = planningConstraints.iterator(); iter.hasNext();) {
            IPlanningConstraintStruct planningConstraint = (IPlanningConstraintStruct) iter.next();
            if (date.equals(planningConstraint.getDate()) &&
                    constraint.equals(planningConstraint.getConstraint())) {
                iter.remove();
                return true;
            }

        }
        return false;
    }
    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#setApprovalStatus(com.cydevia.alm.projects.model.IUser, com.cydevia.alm.tracker.model.IApprovalStatusOpt)
     */
    public void setApprovalStatus(IUser approvee, IApprovalStatusOpt status) {
        // Updates the status of the user's existing approval, or appends a new approval when the
        // user has none.
        assert(approvee != null);
        Collection approvals = getApprovals();
        for (Iterator iter = approvals.iterator(); iter.hasNext();) {
            IApprovalStruct approval = (IApprovalStruct) iter.next();
            if (approvee.equals(approval.getUser())) {
                approval.setStatus(status);
                return;
            }
        }
        IApprovalStruct structure = (IApprovalStruct) createStructureForKey("approvals.LIST");
        structure.setValue("user", approvee);
        structure.setValue("status", status);
        getApprovals().add(structure);
    }

    @Override
    @NotNull
    public IPObjectList getAllowedAssignees() {
    	// Delegates to the tracker service for this item's project context.
    	return this.getTrackerService().getAssignableUsers (this.getContextId());
    }

    @Override
    @NotNull
    public IPObjectList getAllowedApprovers() {
        ISecurityService securityService = this.getDataSvc().getSecurityService();
        // Either role, the global approver or the project-level project_approver, limits the list
        // to the tracker's approver users for this project.
        if (securityService.getGlobalRoles().contains("approver") || securityService.getContextRoles(this.getContextId()).contains("project_approver")) {
            IPObjectList approvers = this.getTrackerService().getApproverUsers(this.getContextId());
            return approvers;
        }else{
            // without approver roles, every user is offered as an approver
            return this.getDataSvc().searchInstances(this.getDataSvc().getPrototype("User"), "", "name");
        }
    }
    
    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#setDescription(com.cydevia.core.util.types.Text)
     */
    public void setDescription(Text description) {
        setValue("description", description);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#setResolution(com.cydevia.alm.tracker.model.IResolutionOpt)
     */
    public void setResolution(IResolutionOpt newResolution) {
        setValue("resolution", newResolution);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#setTimePoint(com.cydevia.alm.tracker.model.ITimePoint)
     */
    public void setTimePoint(ITimePoint newTimePoint) {
        setValue("timePoint", newTimePoint);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#setTitle(java.lang.String)
     */
    public void setTitle(String title) {
        setValue("title", title);
    }

    /**
     * Three keys are computed here instead of read from storage; every other key goes to the
     * superclass.
     */
    public Object getValue(String key) {
        if ("outlineNumber".equals(key)) {
            IModule module = getModule();
            // The outline number exists only when the item's module uses outline numbering;
            // otherwise it is null.
            if (module != null && module.usesOutlineNumbering()) {
                return module.getOutlineNumberOfWorkitem(this);
            }
            return null;
        }
        if ("linkedWorkItemsDerived".equals(key)) {
            // linkedWorkItemsDerived is served as the structures of incoming links.
            return getLinkedWorkItemsStructsBack();
        }
        // plannedIn is computed only if readable; otherwise the key falls through to the
        // superclass.
        if ("plannedIn".equals(key) && can().readKey(key)) {
            return getPlannedInPlans();
        }
        return super.getValue(key);
    }

    @NotNull
    private List<IPlan> getPlannedInPlans() {
        String projectId = getProjectId();
        String id = getId();
        // Unsaved or temporary items, and items without project or id, have no plans.
        if (!isPersisted() || getLocalId().isTemporary() || projectId == null || id == null) {
            return new ArrayList<IPlan>();
        }
        // Example: item 101 in EXTRA searches plans with items:EXTRA/101, sorted by due date, then
        // name, then creation.
        String query = "items:" + projectId + "/" + id;
        return this.trackerService.getPlanningManager().searchPlans(query, "dueDate name created", -1);
    }

    @Override
    public ISecurityReferee getSecurityReferee(String key) {
        // The default referee is computed for every key but replaced for approvals.
        ISecurityReferee securityReferee = super.getSecurityReferee(key);
        if ("approvals".equals(key)) {
            // The approvals referee may switch on the instance modification bypass through this
            // callback.
            return new WorkItemApprovalsSecurityReferee(this, new WorkItemApprovalsSecurityReferee.SecurityCallback() {
                @Override
                public void bypassInstanceModificationSecurityCheck() {
                    setBypassInstanceModificationSecurityCheck(true);
                }
            });
        }
        return securityReferee;
    }

    @SneakyThrows
    public void setValue(String key, Object value) {
        // Description changes are classified only while no other kind of change has been recorded.
        if ("description".equals(key) && ! Boolean.FALSE.equals(wereOnlyCommentsChanged)) {
            IModule module = getModule();
            // Only new-style modules can tell whether the old and new descriptions differ in
            // document comments alone.
            if (module != null && ! module.isOldStyleModule()) {
                String newContent = (value != null) ? ((Text) value).getContent() : "";
                Collection<IModuleComment> changedComments = ((Module)module).wereOnlyCommentsChanged((Text) getValue("description"), Text.html(newContent), this);
                // A non-null result means only comments changed: the cleaned description is stored
                // inside a context holding them and the item is marked comments-only.
                if (changedComments != null) {
                    try (WereOnlyCommentsChangedContext context = new WereOnlyCommentsChangedContext(changedComments)) {
                        super.setValue(key, HTMLCleaner.cleanWiDesc((Text)value, true));
                    }
                    setWereOnlyCommentsChanged(changedComments);
                    return;
                }
            }
        }
        // Any other write, including a description that changed more than comments, marks the item
        // as changed beyond comments.
        wereOnlyCommentsChanged = false;
        // Keeps resolvedOn in step with resolution unless the system property
        // com.cydevia.tracker.disableResolvedOnSetting is true.
        if ("resolution".equals(key) && !Boolean.getBoolean("com.cydevia.tracker.disableResolvedOnSetting")) {
            if (value == null) {
                setValue("resolvedOn", null);
            } else {
                // Setting the same resolution again, or doing so while duplicating, keeps the
                // existing resolvedOn.
                if (value.equals(getResolution())) {
                } else if (WorkItemDuplicateContext.isIn()) {
                } else {
                    // A new resolution stamps resolvedOn with the current time before the
                    // resolution itself is stored.
                    setValue("resolvedOn", new Date());
                }
            }
        }
        super.setValue(key, value);
        // a new type or project may bring template values
        if ("type".equals(key) ||
                "project".equals(key)) {
            // Changing type or project may fill fields from the type's template item;
            // fillTemplateValues itself decides whether to act.
            fillTemplateValues();
        }
    }

    /**
     * Lets callers force the next save out of comments-only mode.
     */
    public void setNotOnlyCommentsChanged() {
        wereOnlyCommentsChanged = false;
    }
    
    /**
     * Only the first classification is kept; TRUE or FALSE already set is not overwritten.
     */
    public void setWereOnlyCommentsChanged(@NotNull Collection<IModuleComment> changedComments) {
        if (wereOnlyCommentsChanged == null) {
            wereOnlyCommentsChanged = true;
            this.changedComments  = changedComments;
        }
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#setCustomField(java.lang.String, java.lang.Object)
     */
    public void setCustomField(String key, Object value) {
        // A custom field write always counts as more than a comment change.
        wereOnlyCommentsChanged = false;
        super.setCustomField(key, value);
    }


    @SneakyThrows
    private void fillTemplateValues() {
        // Duplicated items take their values from the source, so templates are not applied.
        if (WorkItemDuplicateContext.isIn()) {
            return;
        }
        // Templates apply only to unsaved items that have both type and project.
        if (this.getType() == null || this.getProject() == null || this.isPersisted()) {
            return;
        }
        // The template is named by the type's templateWorkItem property and looked up in this
        // item's project.
        String templateWorkItemId = this.getType().getProperty("templateWorkItem");

        if (templateWorkItemId == null) {
            return;
        }

        IWorkItem templateWorkItem = this.trackerService.findWorkItem(this.getProject().getId(), templateWorkItemId);
        // A missing or unresolvable template is ignored.
        if (templateWorkItem == null || templateWorkItem.isUnresolvable()) {
            return;
        }
        // Identity, ownership, workflow state, links, attachments, comments, location and
        // timestamps are never copied from the template.
        Set<String> ignoreFields = new HashSet<String>();
        ignoreFields.add ("type");
        ignoreFields.add ("title");
        ignoreFields.add ("comments");
        ignoreFields.add ("linkedWorkItems");
        ignoreFields.add ("externallyLinkedWorkItems");
        ignoreFields.add ("approvals");
        ignoreFields.add ("attachments");
        ignoreFields.add ("assignee");
        ignoreFields.add ("categories");
        ignoreFields.add ("hyperlinks");
        ignoreFields.add ("created");
        ignoreFields.add ("author");
        ignoreFields.add ("resolution");
        ignoreFields.add ("status");
        ignoreFields.add ("workRecords");
        ignoreFields.add ("id");
        ignoreFields.add("location");
        ignoreFields.add("location.tokenized");
        ignoreFields.add("location.tree");
        ignoreFields.add("module");
        ignoreFields.add("previousStatus");
        ignoreFields.add("project");
        ignoreFields.add("resolvedOn");

        // The copy runs inside a WorkItemTemplateContext that is closed when it ends.
        try (WorkItemTemplateContext context = new WorkItemTemplateContext()) {
            templateWorkItem.copyTo(this, null, ignoreFields, true, null, null);
        }
        return;
    }

    @Override
    protected void fillDefaultValues() {
    	// Without a type nothing is filled.
    	if (this.getType() == null) {
    		return;
    	}
    	
        // Defaults are written as the system user, like the author in the prototype constructor.
        this.getDataSvc().getSecurityService().doAsSystemUser(new PrivilegedAction<Object>() {
            public Object run() {
                WorkItem.super.fillDefaultValues();
                return null;
            }
        });
    }

    @Override
    protected void fillFieldDefaultValue(final @NotNull String key) {
        if ("outlineNumber".equals(key)) {
            return; // computed in getValue
        }
        // Resolution gets no default value here.
        if ("resolution".equals(key)) {
            return;
        }
        super.fillFieldDefaultValue(key);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getCreated()
     */
    public Date getCreated() {
        return (Date) getValue("created");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getDueDate()
     */
    public DateOnly getDueDate() {
        return (DateOnly) getValue("dueDate");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getInitialEstimate()
     */
    public DurationTime getInitialEstimate() {
        return (DurationTime) getValue("initialEstimate");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getPlannedEnd()
     */
    public Date getPlannedEnd() {
        return (Date) getValue("plannedEnd");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getPlannedStart()
     */
    public Date getPlannedStart() {
        return (Date) getValue("plannedStart");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getRemainingEstimate()
     */
    public DurationTime getRemainingEstimate() {
        return (DurationTime) getValue("remainingEstimate");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getTimeSpent()
     */
    public DurationTime getTimeSpent() {
        return (DurationTime) getValue("timeSpent");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#getUpdated()
     */
    public Date getUpdated() {
        return (Date) getValue("updated");
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#setDueDate(com.cydevia.core.util.types.DateOnly)
     */
    public void setDueDate(DateOnly dueDate) {
        setValue("dueDate", dueDate);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#setInitialEstimate(com.cydevia.core.util.types.duration.DurationTime)
     */
    public void setInitialEstimate(DurationTime initialEstimate) {
        setValue("initialEstimate", initialEstimate);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#setPlannedEnd(java.util.Date)
     */
    public void setPlannedEnd(Date plannedEnd) {
        setValue("plannedEnd", plannedEnd);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#setPlannedStart(java.util.Date)
     */
    public void setPlannedStart(Date plannedStart) {
        setValue("plannedStart", plannedStart);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#setRemainingEstimate(com.cydevia.core.util.types.duration.DurationTime)
     */
    public void setRemainingEstimate(DurationTime plannedStart) {
        setValue("remainingEstimate", plannedStart);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.tracker.model.IWorkItem#setTimeSpent(com.cydevia.core.util.types.duration.DurationTime)
     */
    public void setTimeSpent(DurationTime timeSpent) {
        setValue("timeSpent", timeSpent);
    }

    /**
     * Wraps a raw float as a priority option of the project's priority enumeration.
     */
    public IPriorityOpt createPriorityOpt(float value) {
        return getProject().getPriorityEnum().wrapOption(value, this);
    }

    public IPriorityOpt getPriority() {
        return (IPriorityOpt) getValue("priority");
    }

    /**
     * Maps the option's float value to the nearest standard option of the project's enumeration.
     */
    public IPriorityOpt getClosestStandardOpt(IPriorityOpt option) {
        return getProject().getPriorityEnum().getClosestStandardOpt(option.getFloat(), this);
    }

    public void setPriority(IPriorityOpt option) {
        setValue("priority", option);
    }

    public Date getResolvedOn() {
        return (Date) getValue("resolvedOn");
    }


    @SneakyThrows
    public void save() {
        // OSLC back link actions are registered before saving, comparing the current links with
        // the snapshot, which is then replaced.
        registerPostCommitBackLinkActions((Collection<ILinkedOslcResourceStruct>)this.getValue("linkedOslcResources"), oslcLinksBaseline);

        // New items get a creation date, except duplicates that already carry one.
        if (!isPersisted() && (!WorkItemDuplicateContext.isIn() || getCreated() == null)) {
            setValue("created", new Date());
        }

        final IModule module = getModule();
        boolean saveModule = false;
        if (module != null) {
            final ILinkRoleOpt slr = module.getStructureLinkRole();
            if (slr != null) {
                // The module must be saved too when a modified structure link with the module's
                // structure role points to an item in the same module; the scan stops at the first
                // such link.
                for (Iterator i = getLinkedWorkItemsStructsDirect().iterator(); i.hasNext() && !saveModule; ) {
                    final ILinkedWorkItemStruct lwis = (ILinkedWorkItemStruct) i.next();
                    saveModule |= (slr.equals(lwis.getLinkRole()) &&
                                   lwis.isModified() &&
                                   (null != lwis.getLinkedItem()) &&
                                   (module.equals(lwis.getLinkedItem().getModule())));
                }
            }
        }
        try {
            // A comments-only save runs inside a context holding the changed comments.
            if (Boolean.TRUE.equals(wereOnlyCommentsChanged)) {
                try (WereOnlyCommentsChangedContext context = new WereOnlyCommentsChangedContext(changedComments)) {
                    super.save();
                }
            } else {
                super.save();
            }
        } finally {
            // The comment state is reset even when saving fails, so the next edit is classified
            // afresh.
            wereOnlyCommentsChanged = null;
            changedComments = null;
        }
        if (saveModule) {
            // The module is saved after the item, so it sees the saved link changes.
            module.markChanged();
            module.save();
        }
    }

    @Override
    protected void disposeStructures() {
        // Clears comment state along with the structures it describes.
        wereOnlyCommentsChanged = null;
        changedComments = null;
        super.disposeStructures();
    }

    /**
     * See {@link IWorkItem#getWatchingUsers()}.
     */
    public IPObjectList getWatchingUsers() {
        // The policy check runs before the search of users whose watches field holds this item's
        // URI.
        this.trackerService.getTrackerPolicy().checkCanSeeWatches(this);
        String query = "watches:\"" + getUri().toString() + "\"";
        return trackerService.getProjectsService().searchUsers(query, "name");
    }

    public ISeverityOpt getSeverity() {
        return (ISeverityOpt) getValue("severity");
    }

    public void setSeverity(ISeverityOpt option) {
        setValue("severity", option);
    }

    public IPObjectList getWorkRecords() {
        return (IPObjectList) getValue("workRecords");
    }

    public void doAutoSuspect() {
        // Marks as suspect every incoming link that points here, saving each linking item as it
        // goes.
        Map<IWorkItem, ILinkedWorkItemStruct> backlinkedItemsToLinks = getLinkedWorkItemsStructsWithBacklinks();
        IPersistencePolicy policy = getDataSvc().getPersistencePolicy();
        for (Iterator iterator = backlinkedItemsToLinks.keySet().iterator(); iterator.hasNext();) {
            IWorkItem backlinkedItem = (IWorkItem) iterator.next();
            ILinkedWorkItemStruct link = backlinkedItemsToLinks.get(backlinkedItem);
            // A null link means the back-linking item was unresolvable, so canSuspect is false and
            // the exception is thrown.
            if (link == null || link.isSuspect() == false) {
                boolean canSuspect = backlinkedItem.isUnresolvable() == false && policy.canModifyInstance(backlinkedItem);
                if (canSuspect) {
                    link.setSuspect(true);
                    backlinkedItem.save();
                } else {
                    // The message names the linking item as project/id; items processed before it
                    // stay saved.
                    throw new UserFriendlyRuntimeException(Localization.getString("core.tracker.message.cannotAutoSuspectCannotModifyLinkingWorkItem", new String[] {getUniqueId(backlinkedItem)}));
                }
            }
        }
    }

    private String getUniqueId(IWorkItem workItem) {
        return workItem.getProjectId() + "/" + workItem.getId();
    }

    private Map<IWorkItem, ILinkedWorkItemStruct> getLinkedWorkItemsStructsWithBacklinks() {
        IPObjectList backLinkedItems = getLinkedWorkItemsBack();
        backLinkedItems.resolveAll();
        Map result = new HashMap();
        for (Iterator iter = backLinkedItems.iterator(); iter.hasNext();) {
            IWorkItem backLinkedItem = (IWorkItem) iter.next();
            if (backLinkedItem.isUnresolvable()) {
                // Unresolvable items map to null so doAutoSuspect reports them instead of skipping
                // them.
                result.put(backLinkedItem, null);
                continue;
            }
            Collection linkedItemsStruct = backLinkedItem.getLinkedWorkItemsStructsDirect();
            for (Iterator iterator = linkedItemsStruct.iterator(); iterator.hasNext();) {
                ILinkedWorkItemStruct struct = (ILinkedWorkItemStruct) iterator.next();
                if (struct.getLinkedItem().equals(this)) {
                    // If an item links here several times, only its last matching link is kept in
                    // the map.
                    result.put(backLinkedItem, struct);
                }
            }
        }
        return result;
    }

    /**
     * Adding an assignee already present returns false.
     */
    public boolean addAssignee(@NotNull IUser assignee) {
        if (getAssignees().indexOf(assignee) > -1) {
            return false;
        }
        return getAssignees().add(assignee);
    }

    @NotNull
    public IPObjectList getAssignees() {
        return (IPObjectList) getValue("assignee");
    }

    public boolean removeAssignee(@NotNull IUser assignee) {
        return getAssignees().remove(assignee);
    }

    @Override
    public ILocation getLocation() {
        return (ILocation) getValue("location");
    }

    public IPObjectList getAttachmentsContainedByDescription() {
        return getAttachmentsContainedByDescription(false);
    }
    
    public IPObjectList getAllAttachmentsContainedByDescription() {
        return getAttachmentsContainedByDescription(true);
    }

    @NotNull
    private IPObjectList getAttachmentsContainedByDescription(boolean includeDocumentAttachments) {
        return getAttachmentsContainedByText(getDescription(), includeDocumentAttachments);
    }
    
    public void delete() {
        // Passing null as the current links schedules deletion of every back link in the list.
        registerPostCommitBackLinkActions(null, (Collection<ILinkedOslcResourceStruct>) getValue("linkedOslcResources"));

        IDataService ds = getDataSvc();
        // The location is read first, because after deletion it can no longer be read from this
        // item.
        ILocation loc = getLocation();
        // Attachments, work records and comments are deleted before the item, and its repository
        // folder last.
        ds.delete(getAttachments());
        ds.delete(getWorkRecords());
        ds.delete(getComments());
        ds.delete(this);
        final IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        // The parent of the item's location is removed, not only the location itself.
        repoService.getConnection(loc).delete(loc.getParentLocation());
    }

    @Override
    public IPObjectList getAttachmentsContainedByText(Text description, boolean includeDocumentAttachments) {
        // Collects attachments referenced by images in the text; the URL hook always returns null
        // and is used only to visit each URL.
        final List<IAttachmentBase> atts = new ArrayList<IAttachmentBase>();
        if (description != null) {
            try {
                WorkItemUtils.transformImgUrlsInHTML(description.getContent(), new IImgUrlFactory() {
                    public String createUrl(String url) {
                        if (url == null) {
                            return null;
                        }
                        // workitemimg: references are resolved by attachment id on this item.
                        if (url.startsWith("workitemimg:")) {
                            String id = url.substring("workitemimg:".length());
                            IAttachment attachment = getAttachment(id);
                            if (attachment != null) {
                                atts.add(attachment);
                                // If the file name parses as a diagram image, its data attachment
                                // is added too when it exists.
                                DiagramFileName diagramFileName = DiagramFileName.fromImageFileName(attachment.getFileName());
                                if(diagramFileName != null) {
                                	IAttachment dataAttachment = WorkItem.this.getAttachmentByFileName(diagramFileName.getDataFileName());
                                	if(dataAttachment != null) {
                                		atts.add(dataAttachment);
                                	}
                                }
                                
                            }
                        } else if (url.startsWith("attachment:")) {
                            // attachment: references are collected only when document attachments
                            // are requested and the item has a module.
                            if (includeDocumentAttachments && getModule() != null) {
                                String id = url.substring("attachment:".length());
                                IModuleAttachment moduleAttachment = getModule().getAttachment(id);
                                if (moduleAttachment != null) {
                                    atts.add(moduleAttachment);
                                    DiagramFileName diagramFileName = DiagramFileName.fromImageFileName(moduleAttachment.getId());
                                    if(diagramFileName != null) {
                                    	IModuleAttachment dataAttachment = getModule().getAttachment(diagramFileName.getDataFileName());
                                    	if(dataAttachment != null) {
                                    		atts.add(dataAttachment);
                                    	}
                                    }
                                }
                            }
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                // A failure is logged and the attachments found so far are still returned.
                logger.error("", e);
            }
        }        
        return new PObjectList<IAttachmentBase>(this.trackerService.getDataService(), atts);
    }

    @NotNull
    @Override
    public IWorkItemFieldCopier copy() {
        // Returns a new copier bound to this item.
        return new WorkItemFieldsCopier(this);
    }
    
    @Override
    public void doSuspectDerivedItems() {
        // Unlike doAutoSuspect, a link is marked suspect only if the module manager says the
        // linking item is derived from this one through that role.
        IPObjectList backLinkedItems = getLinkedWorkItemsBack();
        backLinkedItems.resolveAll();
        IModuleManager moduleManager = this.trackerService.getModuleManager();
        for (Iterator iter = backLinkedItems.iterator(); iter.hasNext();) {
            IWorkItem item = (IWorkItem) iter.next();
            // Unresolvable back-linking items are skipped, not reported.
            if (item.isUnresolvable()) {
                continue;
            }
            Collection linkedItemsStruct = item.getLinkedWorkItemsStructsDirect();
            for (Iterator iterator = linkedItemsStruct.iterator(); iterator.hasNext();) {
                ILinkedWorkItemStruct struct = (ILinkedWorkItemStruct) iterator.next();
                if (struct.getLinkedItem().equals(this) && moduleManager.isDerivedFromLink(item, struct.getLinkRole(), this)) {
                    struct.setSuspect(true);
                    // Each matching link saves its owner immediately, so an item with two derived
                    // links is saved twice.
                    item.save();
                }
            }
        }
    }

	@Override
	public List<IExternallyLinkedWorkItemStruct> getExternallyLinkedWorkItemsStructs() {
		// Only direct external links exist.
		return getExternallyLinkedWorkItemsStructsDirect();
	}

	@Override
	public List<IExternallyLinkedWorkItemStruct> getExternallyLinkedWorkItemsStructsDirect() {
		return (List<IExternallyLinkedWorkItemStruct>) getValue("externallyLinkedWorkItems");
	}
	
	/**
	 * Appends without checking for an existing link with the same URI and role.
	 */
	@Override
    public boolean addExternallyLinkedItem(URI workItemURI, IEnumOption role) {
        IExternallyLinkedWorkItemStruct structure = (IExternallyLinkedWorkItemStruct) createStructureForKey("externallyLinkedWorkItems.LIST");
        structure.setValue("workItemURI", workItemURI);
        structure.setValue("role", role);
        return getExternallyLinkedWorkItemsStructsDirect().add(structure);
    }
	
	@Override
    public boolean removeExternallyLinkedItem(URI workItemURI, IEnumOption role) {
        List<IExternallyLinkedWorkItemStruct> extLinks = getExternallyLinkedWorkItemsStructsDirect();
        for(Iterator<IExternallyLinkedWorkItemStruct> iterator = extLinks.iterator(); iterator.hasNext(); ) {
        	IExternallyLinkedWorkItemStruct extLink = iterator.next();
            if(workItemURI.equals(extLink.getLinkedWorkItemURI().getURI()) && 
            		role.equals(extLink.getLinkRole())) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * A null language skips the lookup and yields no definition.
     */
    private ILanguageDefinition getLanguageDefinition(final String language) {
        return language != null
                ? getTrackerService().getTrackerProject(getProject()).
                         getLanguageDefinitionsProvider().getLanguageDefinition(language)
                : null;
    }
    
    @Override
    public String getLocalizedTitle(final String language) {
        // A custom field is used only when it holds a non-empty string; otherwise the base title
        // is returned.
        final ILanguageDefinition definition = getLanguageDefinition(language);
        if (definition != null) {
            final String titleField = definition.getWorkItemTitleField(getType());
            if (titleField != null) {
                final Object customTitle = getCustomField(titleField);
                if ((customTitle instanceof String)
                    && !((String) customTitle).isEmpty()) {
                    return (String) customTitle;
                }
            }
        }
        return getTitle();
    }
    
    @Override
    public Text getLocalizedDescription(final String language) {
        // A custom field is used only when it holds Text with non-empty content; otherwise the
        // base description is returned.
        final ILanguageDefinition definition = getLanguageDefinition(language);
        if (definition != null) {
            final String descriptionField = definition.getWorkItemDescriptionField(getType());
            if (descriptionField != null) {
                final Object customDescription = getCustomField(descriptionField);
                if ((customDescription instanceof Text)) {
                    final Text localizedDescription = (Text) customDescription;
                    if (localizedDescription.getContent() != null 
                        && !localizedDescription.getContent().isEmpty()) {                        
                        return localizedDescription;
                    }
                }
            }
        }
        return getDescription();
    }
    
    @Override
    public void setLocalizedTitle(final String language, String title) {
        // A null language writes the base title; an unknown language throws; a known language
        // whose type has no title field also writes the base title.
        String field = null;
        if (language != null) {
            final ILanguageDefinition definition = getLanguageDefinition(language);
            if (definition == null) {
                throw new IllegalArgumentException("Undefined language: " + language);
            }
            field = definition.getWorkItemTitleField(getType());
        }
        if (field != null) {
            setCustomField(field, title);
        }
        else {
            setTitle(title);
        }
    }
    
    @Override
    public void setLocalizedDescription(final String language, Text description) {
        // Same rules as setLocalizedTitle, applied to the description field.
        String field = null;
        if (language != null) {
            final ILanguageDefinition definition = getLanguageDefinition(language);
            if (definition == null) {
                throw new IllegalArgumentException("Undefined language: " + language);
            }
            field = definition.getWorkItemDescriptionField(getType());
        }
        if (field != null) {
            setCustomField(field, description);
        }
        else {
            setDescription(description);
        }
    }

    @NotNull
    @Override
    public List<IPlan> getPlannedIn() {
        // Reads the computed plannedIn value.
        return (List<IPlan>) getValue("plannedIn");
    }
    
    public @Nullable IStatusOpt getPreviousStatus() {
        return (IStatusOpt) getValue("previousStatus");
    }
    
    public @NotNull IWorkItemPermissions can() {
        return can;
    }

    @Override
    public boolean isBypassingInstanceModificationSecurityCheck() {
        // A comments-only change bypasses the instance modification check; otherwise the inherited
        // rule applies.
        return Boolean.TRUE.equals(wereOnlyCommentsChanged) ? true : super.isBypassingInstanceModificationSecurityCheck();
    }

	@Override
	public @NotNull ITestCase getTestCase() {
		// A new wrapper is created on every call.
		return new TestCase(this);
	}

    @Override
    public boolean addLinkedOslcResource(@NotNull URI uri, @NotNull IEnumOption role, 
            @Nullable String label, boolean createBackLink) {
        // A link with the same URI and role already present makes this a no-op returning false.
        for(Iterator iterator = getLinkedOslcResourcesStructs().iterator(); iterator.hasNext();) {
            ILinkedOslcResourceStruct linkStruct = (ILinkedOslcResourceStruct) iterator.next();
            if(uri.equals(linkStruct.getURI()) && role.equals(linkStruct.getLinkRole())) {
                return false;
            }
        }
        final ILinkedOslcResourceStruct structure = (ILinkedOslcResourceStruct) this.createStructureForKey("linkedOslcResources.LIST");
        structure.setValue("uri", uri);
        structure.setValue("role", role);
        structure.setValue("label", label);
        // The back link flag is read during registration to decide whether a creation action is
        // requested.
        structure.setCreateBackLink(createBackLink);
        getLinkedOslcResourcesStructs().add(structure);
        return true;
    }
    
    @Override
    public boolean addLinkedOslcResource(@NotNull URI uri, @NotNull IEnumOption role, @Nullable String label) {
        // Back links are requested by default.
        return addLinkedOslcResource(uri, role, label, true);
    }
    
    @Override
    @NotNull
    public Collection<ILinkedOslcResourceStruct> getLinkedOslcResourcesStructs() {
        return (Collection<ILinkedOslcResourceStruct>) getValue("linkedOslcResources");
    }
    
    @Override
    public boolean removeLinkedOslcResource(@NotNull URI uri, @NotNull IEnumOption role) {
        // Removes only the first link matching both URI and role.
        final Collection oslcItems = getLinkedOslcResourcesStructs();
        for(Iterator iter = oslcItems.iterator(); iter.hasNext(); ) {
            ILinkedOslcResourceStruct linkedOslcResource = (ILinkedOslcResourceStruct) iter.next();
            if(uri.equals(linkedOslcResource.getURI()) &&
                role.equals(linkedOslcResource.getLinkRole())) {
                    iter.remove();
                    return true;
            }
        }
        return false;
    }
    
    @NotNull
    @Override
    public String getReferencePath() {
        // Example: project EXTRA and id 101 give EXTRA/101; a missing project or id throws.
        String projectId = getProjectId();
        String id = getId();
        if (ObjectUtils.emptyString(projectId)) {
            throw new IllegalStateException("cannot get reference path, project id is unknown");
        } else if (ObjectUtils.emptyString(id)) {
            throw new IllegalStateException("cannot get reference path, id is unknown");
        } else {
            return projectId + "/" + id;
        }
    }
    
    @Override
    public void resolve() {
        boolean wasResolved = this.isResolved();
        super.resolve();
        // The baseline is captured only on the first transition to resolved, so later resolves
        // keep the snapshot.
        if (!wasResolved && this.isResolved() && this.getValue("linkedOslcResources") != null) {
            oslcLinksBaseline = new ArrayList<ILinkedOslcResourceStruct>((Collection<ILinkedOslcResourceStruct>) this.getValue("linkedOslcResources"));
        }
    }
    
    /**
     * Compares current links with the baseline and requests post-commit actions, then replaces the
     * baseline.
     */
    public void registerPostCommitBackLinkActions(
                    @Nullable Collection<ILinkedOslcResourceStruct> oslcLinks, 
                    @Nullable Collection<ILinkedOslcResourceStruct> oslcLinksBaseline) {
        
        // Actions go to the post-commit context from the global injector.
        IPostCommitContext postCommitContext = GuicePlatform.getGlobalInjector().getInstance(IPostCommitContext.class);

        if (oslcLinks != null) {
            // A creation action is requested for each current link that wants a back link and is
            // not in the baseline.
            oslcLinks.stream()
                    .filter(link -> link.createBackLink() && (oslcLinksBaseline == null || !oslcLinksBaseline.contains(link)))
                    .map(link -> new BackLinkCreationPostCommitAction(ObjectUtils.notNull(link.getLabel()), link.getURI(), link.getLinkRole().getId(), this))
                    .forEach(postCommitContext::requestPostCommitAction);
        }
        // A deletion action is requested for every baseline link missing from the current list,
        // whatever its back link flag.
        if (oslcLinksBaseline != null) {
            oslcLinksBaseline.stream()
                    .filter(link -> oslcLinks == null || !oslcLinks.contains(link))
                    .map(link -> new BackLinkDeletionPostCommitAction(ObjectUtils.notNull(link.getLabel()), link.getURI(), link.getLinkRole().getId(), this))
                    .forEach(postCommitContext::requestPostCommitAction);
        }
                 
        // Example: baseline {A, B} and current {B, C} request creation for C and deletion for A,
        // and {B, C} becomes the new baseline.
        this.oslcLinksBaseline = oslcLinks == null ? null : new ArrayList<ILinkedOslcResourceStruct>(oslcLinks);
    }

}
