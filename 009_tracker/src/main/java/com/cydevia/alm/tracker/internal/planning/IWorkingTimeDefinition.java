/*
 * Declares a vacancy test for a time and shifting a time to a boundary.
 */
package com.cydevia.alm.tracker.internal.planning;

public interface IWorkingTimeDefinition {

    public boolean inVacancy(long time);

    public long shiftToBoundary(long time, boolean startOrFinish);

}
