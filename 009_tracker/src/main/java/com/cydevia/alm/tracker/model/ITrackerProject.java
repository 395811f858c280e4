package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IFolder;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IBaselinesManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.signatures.ISignatureStateOpt;
import com.cydevia.alm.tracker.model.signatures.ISignatureVerdictOpt;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Project view exposing work items, time points, categories and enumerations.
 */
public interface ITrackerProject extends IProject {

    /**
     * Field of the prefix used for work item ids in this project.
     */
    String KEY_TRACKER_PREFIX = "trackerPrefix";
    String KEY_START = "start";
    String KEY_FINISH = "finish";

    /**
     * Service that owns tracker objects such as work items.
     */
    ITrackerService getTrackerService();

    /**
     * Prefix of this project's work item ids.
     */
    String getTrackerPrefix();

    /**
     * @return when the work on project begins.
     */
    DateOnly getStart();

    /**
     * @return when the work on project ends.
     */
    DateOnly getFinish();

    /**
     * Creates a new work item in this project; the overload sets the type by id.
     */
    IWorkItem createWorkItem();

    IWorkItem createWorkItem(String typeId);

    /**
     * Finds a work item by id within this project.
     */
    IWorkItem getWorkItem(String id);

    /**
     * Runs a query with the given sort and returns the matching work items.
     */
    IPObjectList queryWorkItems(String query, String sort);

    /**
     * @return IPObjectList<ICategory> Unmodifiable list. List of categories of this project, can be accessed from LiveReport and other scripts.
     */
    IPObjectList getCategories();

    /**
     * Finds a category by id.
     */
    ICategory getCategory(String id);

    /**
     * Removes the category from the project.
     */
    void deleteCategory(ICategory category);

    /**
     * Creates a category with the given name.
     */
    ICategory createCategory(String name);

    /**
     * Creates a time point with the given name and day.
     */
    ITimePoint createTimePoint(String name, DateOnly time);

    /**
     * @return IPObjectList<ITimePoint> Unmodifiable list. List of time points of this project, can be accessed from LiveReport and other scripts.
     */
    IPObjectList getTimePoints();

    /**
     * Finds a time point by id.
     */
    ITimePoint getTimePoint(String id);

    /**
     * @param timePoint which is about to be deleted.
     */
    void deleteTimePoint(ITimePoint timePoint);

    /**
     * @return Returns time points which are closed.
     */
    IPObjectList getClosedTimePoints();

    /**
     * @return Returns time points which are not closed.
     */
    IPObjectList getNotClosedTimePoints();

    /**
     * Returns the time point nearest to the current day.
     */
    ITimePoint getNearestTimePoint();

    /**
     * Manager of this project's baselines.
     */
    IBaselinesManager getBaselinesManager();

    /**
     * Enumeration of the work item types of this project.
     */
    IEnumeration<ITypeOpt> getWorkItemTypeEnum();

    /**
     * work item link roles
     * @return all possible roles of knd of links
     */
    IEnumeration<ILinkRoleOpt> getWorkItemLinkRoleEnum();

    /**
     * Link roles for OSLC links, kept apart from the work item link roles.
     */
    public @NotNull IEnumeration getOSLCItemLinkRoleEnum();
    
    /**
     * Enumerations of per-project option sets used by work item fields.
     */
    IEnumeration<IApprovalStatusOpt> getApprovalStatusEnum();

    IEnumeration getResolutionEnum();

    IEnumeration getPlanningConstraintsSet();

    IEnumeration getSeverityEnum();

    /**
     * status of work items
     * @return all possible status
     */
    IEnumeration getStatusEnum();

    /**
     * priority of work items
     * @return all possible priority
     */
    IPriorityEnumeration getPriorityEnum();

    /**
     * link roles to external hyperlinks
     * @return all possible roles of links
     */
    IEnumeration getHyperlinkRoleEnum();

    /**
     * work records kinds (e.g. remote task, coding, documentation etc.)
     * @return all possible kinds of work records
     */
    IEnumeration getWorkRecordTypeEnum();

    /**
     * possible verdicts of signing an object.
     * @return all possible signature verdicts.
     */
    @NotNull IEnumeration<ISignatureVerdictOpt> getSignatureVerdictEnum();

    /**
     * possible states of a signature.
     * @return all possible signature states.
     */
    @NotNull IEnumeration<ISignatureStateOpt> getSignatureStateEnum();

    /**
     * Provider of language definitions for this project.
     */
    ILanguageDefinitionsProvider getLanguageDefinitionsProvider();

    /**
     * Permission checks narrowed to tracker actions.
     */
    @NotNull @Override ITrackerProjectPermissions can();

    /**
     * Folders of this project.
     */
    @NotNull List<IFolder> getFolders();

    /**
     * @return users who are able to sign documents of this project.
     */
    @NotNull IPObjectList<IUser> getDocumentSigners();

}
