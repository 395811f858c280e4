/*
 * Declares what the planner reads from and writes to one activity: name, id, dates and due date as
 * long values, an estimate that depends on an interval start, raw collections of dependencies,
 * subactivities and parents, and its owner, project and time point. Only the planned start and
 * finish have setters.
 */
package com.cydevia.alm.tracker.internal.planning;

import java.util.Collection;

public interface IActivity {

    public String getName();

    public String getId();

    public long getStartDate();

    public long getFinishDate();

    public boolean isSplitable();

    public long getPlannedStart();

    public void setPlannedStart(long plannedStart);

    public long getPlannedFinish();

    public void setPlannedFinish(long plannedFinish);

    public long getEstimate(long intervalStart);

    public String getDisplayEstimate();

    public long getDueDate();

    public float getPriority();

    public Collection getDependencies();

    public Collection getSubactivities();

    public Collection getParentActivities();

    public IResource getOwner();

    public void blacklistActivity(IActivity activity);

    public IPlanProject getProject();

    public String getSeverity();

    public int getSeverityNum();

    public long getUpdated();

    public IPlanTimePoint getTimePoint();

}
