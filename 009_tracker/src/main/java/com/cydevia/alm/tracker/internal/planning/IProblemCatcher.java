/*
 * Receives each planning problem and is allowed to throw PlanningException.
 */
package com.cydevia.alm.tracker.internal.planning;

public interface IProblemCatcher {

    public void catchProblem(IPlanningProblem problem) throws PlanningException;
}
