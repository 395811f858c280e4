/*
 * Declares a reported planning problem as a code, a target object and a message; three int codes
 * are defined.
 */
package com.cydevia.alm.tracker.internal.planning;

public interface IPlanningProblem {

    public static int PROBLEM_DEPENDENCY_CYCLE = 1;
    
    public static int PROBLEM_CONTAINMENT_CYCLE = 2;
    
    public static int PROBLEM_OVERLAPPING_ACTIVITIES =3;

    public int getProblemCode();
    
    public Object getTarget();
    
    public String getMessage();
}
