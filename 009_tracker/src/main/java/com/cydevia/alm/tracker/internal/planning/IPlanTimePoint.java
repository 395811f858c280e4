/*
 * Declares a time point with name, id, owning project, date and earliest planned start.
 */
package com.cydevia.alm.tracker.internal.planning;

public interface IPlanTimePoint {

    public String getName();

    public String getId();

    public IPlanProject getProject();

    public long getDate();

    public long getEarliestPlannedStart();

}
