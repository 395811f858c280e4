package com.cydevia.alm.tracker.internal.planning;

import java.util.Collection;

/**
 * <code>IPlanningEngine</code> plans activities for
 * resources in order to minimize due date violations.
 */
public interface IPlanningEngine {

    /**
     * Set an object to catch problems arising in doPlanning() procedure.
     * 
     * @see IProblemCatcher#catchProblem
     */
    public void setProblemCatcher(IProblemCatcher problemCatcher);

    /**
     * Returns the catcher set by setProblemCatcher, which doPlanning reports problems to.
     */
    public IProblemCatcher getProblemCatcher();

    /**
     * Do planning for activities collected in <code>plan</code>.<p>
     * 
     * Problems encountered during the planning process are reported
     * to the <code>problemCatcher</code> set by setProblemCatcher().<p>
     * 
     * @param plan - plan containing the activities to plan
     */
    public void doPlanning(IPlan plan) throws PlanningException;

    /**
     * Do planning for activities collected in <code>plan</code>.<p>
     * 
     * Problems encountered during the planning process are reported
     * to the <code>problemCatcher</code> set by setProblemCatcher().<p>
     * 
     * @param plan - plan containing the activities to plan
     * @param planningAlgorithms - collection of planning algorithms to apply
     */
    public void doPlanning(IPlan plan, Collection planningAlgorithms) throws PlanningException;

}
