package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITimePointsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Time points of projects and project groups. The second string argument of the list methods is
 * the sort field (for example "time"); the suite flag takes in the time points of the projects
 * below a project group.
 */
public class TimePointsManager implements ITimePointsManager {

    private static final String PROTO = ITimePoint.PROTO;

    private final ITrackerService trackerService;

    public TimePointsManager(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    private IDataService getDataService() {
        return trackerService.getDataService();
    }

    @Override
    public ITimePoint createTimePoint(IContextId context, String ownerId, DateOnly date) {
        // For a project context both groupEntity and project are set; for a project group only
        // groupEntity is set, which is what search matches group time points by.
        ITimePoint timePoint = (ITimePoint) getDataService().createInstance(PROTO);
        IGroupEntity groupEntity = trackerService.getProjectsService().getGroupEntityForContextId(context);
        timePoint.setValue("groupEntity", groupEntity);
        if (groupEntity instanceof IProject) {
            timePoint.setValue("project", groupEntity);
        }
        // The owner id becomes the time point's id, which getTimePoint and the work item query
        // match on.
        timePoint.setValue("id", ownerId);
        timePoint.setValue("time", date);
        return timePoint;
    }

    @Override
    public ITimePoint getTimePoint(IContextId context, String timepointId, boolean iRetrieveClosed) {
        // Looks only at the context itself, never at projects below a group. Closed time points
        // are fetched too, so iRetrieveClosed can filter them; a null id finds nothing.
        for (Object object : getTimePoints(context, null, false)) {
            ITimePoint timePoint = (ITimePoint) object;
            if (timepointId != null && timepointId.equals(timePoint.getId()) && (iRetrieveClosed || !timePoint.isClosed())) {
                return timePoint;
            }
        }
        return null;
    }

    @Override
    public IPObjectList getTimePoints(IContextId context, String ownerId, String sortField, boolean sortAscending, boolean iRetrievePast, boolean iRetrieveFuture) {
        // A leading "~" asks for descending order: "time" with sortAscending false gives "~time".
        // A null sort leaves the order to the search.
        String sort = sortField != null ? (sortAscending ? sortField : "~" + sortField) : null;
        // today is local midnight, so a time point dated today is not past and is listed with the
        // future ones.
        Date today = today();
        List<IPObject> result = new ArrayList<IPObject>();
        for (Object object : search(context, null, sort, false)) {
            ITimePoint timePoint = (ITimePoint) object;
            DateOnly time = timePoint.getTime();
            // A time point without a date counts as a future one.
            boolean past = time != null && time.getDate().before(today);
            if ((past && iRetrievePast) || (!past && iRetrieveFuture)) {
                result.add(timePoint);
            }
        }
        // The list keeps the search order of the time points that passed the filter.
        return new PObjectList(getDataService(), result);
    }

    @Override
    @Deprecated
    public IPObjectList getTimePoints(String projectId) {
        return getTimePoints(getProject(projectId).getContextId(), "time", false);
    }

    @Override
    public IPObjectList getTimePoints(IContextId context, String sort, boolean suite) {
        return search(context, null, sort, suite);
    }

    @Override
    @Deprecated
    public IPObjectList getNotClosedTimePoints(String projectId) {
        return getNotClosedTimePoints(getProject(projectId).getContextId(), "time", false);
    }

    @Override
    public IPObjectList getNotClosedTimePoints(IContextId context, String sort, boolean suite) {
        return search(context, "NOT closed:true", sort, suite);
    }

    @Override
    @Deprecated
    public IPObjectList getClosedTimePoints(String projectId) {
        return getClosedTimePoints(getProject(projectId).getContextId(), "time", false);
    }

    @Override
    public IPObjectList getClosedTimePoints(IContextId context, String sort, boolean suite) {
        return search(context, "closed:true", sort, suite);
    }

    @Override
    public IPObjectList getWorkItemsFromTimepoint(ITimePoint timepoint) {
        String query = "timePoint.id:\"" + timepoint.getId() + "\"";
        IGroupEntity groupEntity = timepoint.getGroupEntity();
        // For a project time point the query is limited to that project, leaving out work items of
        // other projects whose time point has the same id.
        if (groupEntity instanceof IProject) {
            query = "project.id:\"" + ((IProject) groupEntity).getId() + "\" AND " + query;
        }
        return getDataService().searchInstances("WorkItem", query, "id");
    }

    /**
     * Deletes the time point unless work items are still planned into it; returns null when
     * deleted, otherwise why not.
     */
    @Override
    public String deleteTimePoint(ITimePoint timepoint) {
        if (!getWorkItemsFromTimepoint(timepoint).isEmpty()) {
            return Localization.getString("administration.message.becauseThereAreSomeWorkItemsAssigned");
        }
        getDataService().delete(timepoint);
        return null;
    }

    @Override
    @Deprecated
    public ITimePoint getNearestTimePoint(String projectId) {
        return getNearestTimePoint(getProject(projectId).getContextId(), false);
    }

    /**
     * The open time point due today or next; null if there is none.
     */
    @Override
    public ITimePoint getNearestTimePoint(IContextId context, boolean suite) {
        Date today = today();
        // Open time points in ascending time order, so the first one dated today or later is the
        // nearest; those without a date are skipped.
        for (Object object : getNotClosedTimePoints(context, "time", suite)) {
            ITimePoint timePoint = (ITimePoint) object;
            DateOnly time = timePoint.getTime();
            if (time != null && !time.getDate().before(today)) {
                return timePoint;
            }
        }
        return null;
    }

    /**
     * Time points of the context's project, or of the project group (with suite, also of the
     * projects below it).
     */
    private IPObjectList search(IContextId context, String filter, String sort, boolean suite) {
        IGroupEntity groupEntity = trackerService.getProjectsService().getGroupEntityForContextId(context);
        // A project is filtered by the search query itself, and suite has no effect.
        if (groupEntity instanceof IProject) {
            String query = "project.id:\"" + ((IProject) groupEntity).getId() + "\"";
            return getDataService().searchInstances(PROTO, filter != null ? query + " AND " + filter : query, sort);
        }
        List<IPObject> result = new ArrayList<IPObject>();
        // A group cannot be expressed in the query, so every time point matching the filter ("*:*"
        // when there is none) is loaded and checked one by one.
        for (Object object : getDataService().searchInstances(PROTO, filter != null ? filter : "*:*", sort)) {
            ITimePoint timePoint = (ITimePoint) object;
            IGroupEntity owner = timePoint.getGroupEntity();
            // The appended "/" keeps the sibling "a/bc" from matching group "a/b"; only "a/b/..."
            // counts. A time point or context without a group entity never matches.
            if (owner != null && groupEntity != null && (owner.equals(groupEntity)
                    || (suite && owner.getLocation().getLocationPath().startsWith(groupEntity.getLocation().getLocationPath() + "/")))) {
                result.add(timePoint);
            }
        }
        return new PObjectList(getDataService(), result);
    }

    private IProject getProject(String projectId) {
        return trackerService.getProjectsService().getProject(projectId);
    }

    private static Date today() {
        // Midnight of the current day in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

}
