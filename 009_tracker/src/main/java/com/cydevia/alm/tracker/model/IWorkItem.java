package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.subterra.base.data.identification.ILocalId;

import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A work item: the tracker's main object (requirement, task, defect …) with fields, links,
 * comments, attachments, approvals, planning data and work records.
 */
public interface IWorkItem extends IWorkflowObject, IWithAttachments<IAttachment> {

    /**
     * Prototype name of this persistent object type; the KEY_ constants below are its field names.
     */
    String PROTOTYPE = "WorkItem";

    /**
     * These are field names of the WorkItem prototype. FIELD_ORDER refers to fields by these
     * values, so changing a value changes which field is meant.
     */
    String KEY_ID = "id";
    String KEY_PROJECT = "project";
    String KEY_TYPE = "type";
    String KEY_TITLE = "title";
    String KEY_DESCRIPTION = "description";
    String KEY_SEVERITY = "severity";
    String KEY_TIME_SPENT = "timeSpent";
    String KEY_REMAINING_ESTIMATE = "remainingEstimate";
    String KEY_WORK_RECORDS = "workRecords";

    /**
     * Order in which fields are listed; fields not named here have no place in this order.
     */
    String[] FIELD_ORDER = new String[]{KEY_ID, KEY_PROJECT, KEY_TYPE, KEY_TITLE, KEY_DESCRIPTION, "status",
            "resolution", "priority", KEY_SEVERITY, "author", "assignee", "categories", "dueDate",
            "initialEstimate", KEY_REMAINING_ESTIMATE, KEY_TIME_SPENT, "plannedStart", "plannedEnd",
            "timePoint", "linkedWorkItems", "hyperlinks", "attachments", "approvals", KEY_WORK_RECORDS};

    /**
     * Fields skipped when two versions of a work item are compared: the update timestamp changes on
     * every save.
     */
    Set<String> DIFF_IGNORED_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("updated")));

    /**
     * It pairs with removeApprovee; setApprovalStatus changes the status of an approvee added
     * here.
     */
    void addAprovee(IUser approvee);

    boolean addCategory(ICategory category);

    /**
     * A null revision links the head of the item, as in ILinkedWorkItemStruct.getRevision. suspect
     * gives the link's initial suspect flag.
     */
    boolean addLinkedItem(IWorkItem item, ILinkRoleOpt role,
            String revision, boolean suspect);

    /**
     * This overload names the revision by repository name and revision string; the next one takes
     * an IRevision.
     */
    boolean addLinkedRevision(String repositoryName, String revision);

    boolean addLinkedRevision(IRevision revision);

    boolean removeLinkedRevision(String repositoryName, String revision);

    /**
     * A constraint is kept together with its date, and removePlanningConstraint takes the same
     * date and constraint pair.
     */
    boolean addPlanningConstraint(Date date, IPlanningConstraintOpt constraint);

    /**
     * Looks up the date by the constraint's id.
     */
    Date getPlaningConstraintDate(String constraintId);

    /**
     * Only the file name is required; the title and the content may be null.
     */
    @NotNull
    IAttachment createAttachment(@NotNull String fileName,
            @Nullable String title, @Nullable InputStream data);

    void deleteWorkRecord(IWorkRecord workRecord);

    void doAutoAssign();

    Collection<IApprovalStruct> getApprovals();

    IAttachment getAttachment(@NotNull String id);

    @NotNull
    IPObjectList getAttachments();

    @Nullable
    IUser getAuthor();

    IPObjectList getCategories();

    @NotNull
    IPObjectList getComments();

    /**
     * includeResolved chooses whether resolved comments are listed; the next overload also sets
     * the sort order.
     */
    @NotNull
    IPObjectList getComments(boolean includeResolved);

    @NotNull
    IPObjectList getComments(boolean includeResolved, @NotNull ICommentBase.SortBy sortBy);

    @NotNull
    IPObjectList getRootComments();

    @NotNull
    IPObjectList getRootComments(boolean includeResolved);

    Text getDescription();

    void setDescription(Text description);

    /**
     * @return the description as HTML for the given purpose (null options: for the user interface).
     */
    Text renderDescription(Text description, @Nullable RenderingOptions options);

    @NotNull
    IPObjectList<IRevision> getLinkedRevisions();

    @NotNull
    IPObjectList<IRevision> getLinkedRevisionsDerived();

    @NotNull
    IPObjectList<IRevision> getLinkedRevisionsDirect();

    Collection<ILinkedWorkItemStruct> getLinkedWorkItemsStructsDirect();

    /**
     * This is a raw Collection, so its elements are untyped here, unlike
     * getLinkedWorkItemsStructsDirect.
     */
    Collection getLinkedWorkItemsStructsBack();

    /**
     * This is a depth-first walk over forward and back links. Items already in treeLinked are not
     * visited again, and it returns true when any item reached matches the condition.
     */
    boolean traverseLinkedWorkitems(Set treeLinked, Set linkTypes, Set backLinkTypes, ITerminalCondition condition);

    IModule getModule();

    IPObjectList getExternalLinkingModules();

    String getOutlineNumber();

    IResolutionOpt getResolution();

    ITimePoint getTimePoint();

    void setTimePoint(ITimePoint newTimePoint);

    String getTitle();

    IPObjectList getVotes();

    boolean isAutoSuspectOn();

    boolean isVotingEnabled();

    void removeApprovee(IUser approvee);

    boolean removeCategory(ICategory category);

    boolean addHyperlink(String uri, IEnumOption role);

    boolean removeHyperlink(String uri);

    boolean removeLinkedItem(IWorkItem item, IEnumOption role);

    boolean removePlanningConstraint(Date date, IPlanningConstraintOpt constraint);

    void setApprovalStatus(IUser approvee, IApprovalStatusOpt status);

    @NotNull
    IPObjectList getAllowedAssignees();

    @NotNull
    IPObjectList getAllowedApprovers();

    void setResolution(IResolutionOpt newResolution);

    void setTitle(String title);

    void setCustomField(String key, Object value);

    Date getCreated();

    DateOnly getDueDate();

    DurationTime getInitialEstimate();

    Date getPlannedEnd();

    Date getPlannedStart();

    DurationTime getRemainingEstimate();

    DurationTime getTimeSpent();

    Date getUpdated();

    IPriorityOpt createPriorityOpt(float value);

    IPriorityOpt getPriority();

    void setPriority(IPriorityOpt option);

    IPObjectList getWatchingUsers();

    ISeverityOpt getSeverity();

    void setSeverity(ISeverityOpt option);

    IPObjectList getWorkRecords();

    IWorkRecord createWorkRecord(IUser user, DateOnly date, DurationTime timeSpent);

    /**
     * The longer overload also sets the work record type and a comment.
     */
    IWorkRecord createWorkRecord(IUser user, DateOnly date, IWorkRecordTypeOpt type, DurationTime timeSpent, String comment);

    void doAutoSuspect();

    boolean addAssignee(@NotNull IUser assignee);

    @NotNull
    IPObjectList getAssignees();

    boolean removeAssignee(@NotNull IUser assignee);

    IPObjectList getAttachmentsContainedByDescription();

    IPObjectList getAllAttachmentsContainedByDescription();

    void delete();

    void doSuspectDerivedItems();

    List<IExternallyLinkedWorkItemStruct> getExternallyLinkedWorkItemsStructsDirect();

    boolean addExternallyLinkedItem(URI workItemURI, IEnumOption role);

    String getLocalizedTitle(String language);

    Text getLocalizedDescription(String language);

    void setLocalizedTitle(String language, String title);

    @NotNull
    List<IPlan> getPlannedIn();

    /**
     * This overrides IWorkflowObject.can() with the narrower IWorkItemPermissions return type.
     */
    @NotNull IWorkItemPermissions can();

    @NotNull ITestCase getTestCase();

    @NotNull
    Collection<ILinkedOslcResourceStruct> getLinkedOslcResourcesStructs();


    @NotNull
    IComment createComment(Text text);

    /**
     * Only text is required; title and visibleTo may be null.
     */
    @NotNull
    IComment createComment(@NotNull Text text, @Nullable String title,
            @Nullable List visibleTo);

    IAttachment getAttachmentByFileName(String fileName);

    IPObjectList getAttachmentsContainedByText(Text description, boolean includeDocumentAttachments);

    List<IExternallyLinkedWorkItemStruct> getExternallyLinkedWorkItemsStructs();

    boolean removeExternallyLinkedItem(URI workItemURI, IEnumOption role);

    void setLocalizedDescription(String language, Text description);

    /**
     * Links an OSLC resource unless the same URI is linked with the same role already.
     * @param createBackLink whether the other server is asked, after commit, for a link back.
     */
    boolean addLinkedOslcResource(@NotNull URI uri, @NotNull IEnumOption role,
            @Nullable String label, boolean createBackLink);

    /**
     * Same as the overload above, but without choosing createBackLink.
     */
    boolean addLinkedOslcResource(@NotNull URI uri, @NotNull IEnumOption role, @Nullable String label);

    /**
     * A link is identified by its URI and role, the same pair that addLinkedOslcResource checks
     * for duplicates.
     */
    boolean removeLinkedOslcResource(@NotNull URI uri, @NotNull IEnumOption role);

    /**
     * Decides where {@link IWorkItem#traverseLinkedWorkitems} stops: a sentinel item ends the walk.
     */
    interface ITerminalCondition {

        /**
         * Returning true stops the walk at this item.
         */
        boolean isSentinel(IWorkItem workitem);
    }

    /**
     * What the rendering of a description does besides turning it into HTML; the defaults render
     * for the user interface.
     */
    class RenderingOptions {

        /** Marks the document comments of the containing document. */
        public boolean renderComments = true;
        /** Transforms image references into URLs (or into text, see renderImagesAsPlainText). */
        public boolean renderImages = true;
        /** Replaces images by a text naming them. */
        public boolean renderImagesAsPlainText = false;
        /** Makes relative links absolute to the server. */
        public boolean absoluteLinks = false;
        /** Images come from the head revision, so the rendered content is not kept. */
        public boolean renderImagesFromHead = false;
        /** Id of the document the description is shown in, or null. */
        @Nullable
        public ILocalId currentDocumentId;
    }
}
