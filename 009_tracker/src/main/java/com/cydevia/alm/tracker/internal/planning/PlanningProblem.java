/*
 * Holds one problem reported by the planning engine: a numeric code, the object it concerns and a
 * readable message built once in the constructor. Codes 1, 2 and 3 get messages for dependency
 * cycles, containment cycles and overlapping assignments, and the target is one IActivity or a
 * collection of them.
 */
package com.cydevia.alm.tracker.internal.planning;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PlanningProblem implements IPlanningProblem {
    private int code;
    private Object target;
    private String message;
    
    public PlanningProblem(int code, Object target) {
        this.code = code;
        this.target = target;
        // Any code other than 1, 2 or 3 reaches default and leaves message null, so toString()
        // then gives 'PlanningProblem: null'.
        switch(code) {

            case 2:
                // A Collection target lists its activities; any other target is cast to IActivity,
                // so an object of another type throws ClassCastException here.
                if (target instanceof Collection) {
                    Collection activities = (Collection) target;
                    message = "Following work items are involved in containment cycle(s): " + activitiesToString(activities);
                } else {
                    IActivity activity = (IActivity)target;
                    message = activityToString(activity) + " is a part of containment cycle";
                }
                break;

            case 1:
                if (target instanceof Collection) {
                    Collection activities = (Collection) target;
                    message = "Following work items are involved in dependency cycle(s): " + activitiesToString(activities);
                } else {
                    IActivity activity = (IActivity)target;
                    message = activityToString(activity) + " is part of dependency cycle";
                }
                break;

            case 3 :
                // in this case, the target is a collection of activities.
                Collection activities = (Collection) target;
                // Only the first activity's owner is named, so the collection must be non-empty
                // and that activity must have an owner; an empty collection makes next() throw
                // NoSuchElementException.
                IActivity first=(IActivity) activities.iterator().next();
                IResource owner = first.getOwner();
                message = "Planning constraints caused that some work items assigned to user " 
                                    + owner.getId() 
                                    + " were planned to overlapping periods: " 
                                    + activitiesToString(activities);
                break;

            default: 
                break;
        }
    }

    /**
     * Joins activity labels with ', ' in iteration order and skips labels already added, so two
     * activities that both render as 'P: A' appear once; an empty collection gives an empty
     * string.
     */
    private static String activitiesToString(Collection activities) {
        Set<String> activityStrings = new HashSet<String>();
        StringBuffer buff = new StringBuffer();
        Iterator iter = activities.iterator();
        while (iter.hasNext()) {
            IActivity activity = (IActivity)iter.next();
            String activityString = activityToString(activity);
            if (!activityStrings.contains(activityString)) {
                activityStrings.add(activityString);
                if (buff.length() > 0) {
                    buff.append(", ");
                }
                buff.append(activityString);
            }
        }
        return buff.toString();
    }
    
    /**
     * String concatenation turns a missing project into the text 'null', so an activity with id A
     * and no project renders as 'null: A'.
     */
    private static String activityToString(IActivity activity) {
        String project = activity.getProject() != null ? activity.getProject().getName() : null;
        return project + ": " + activity.getId();
    }

    /**
     * @return Returns the message.
     */
    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getProblemCode() {
        return code;
    }

    @Override
    public Object getTarget() {
        return target;
    }
    
    @Override
    public String toString() {
        return "PlanningProblem: " + getMessage();
    }
}
