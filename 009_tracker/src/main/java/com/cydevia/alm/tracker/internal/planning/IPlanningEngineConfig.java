/*
 * Declares planning settings: a working-time definition per resource, time accuracy, day bounds
 * and length, a due-date flag and cache clearing.
 */
package com.cydevia.alm.tracker.internal.planning;

public interface IPlanningEngineConfig {

    public IWorkingTimeDefinition getWorkingTimeDefinition(IResource resource);

    public long getTimeAccuracy();

    public boolean isDueDatePlanning();

    public long getOneDayLength();

    public long getMorningStart();

    public long getNightStart();

    public void clearCache();

}
