/*
 * Declares a plan as raw collections of root and all activities, resources, projects and time
 * points, with a settable planned start and finish and a blacklist method.
 */
package com.cydevia.alm.tracker.internal.planning;

import java.util.Collection;

public interface IPlan {

    public String getName();

    public Collection getRootActivities();

    public Collection getActivities();

    public void blacklistActivity(IActivity activity);

    public long getPlannedStart();

    public void setPlannedStart(long plannedStart);

    public long getPlannedFinish();

    public void setPlannedFinish(long plannedFinish);

    public Collection getResources();

    public Collection getProjects();

    public Collection getTimePoints();

}
