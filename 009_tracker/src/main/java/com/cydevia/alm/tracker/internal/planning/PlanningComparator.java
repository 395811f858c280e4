/*
 * Orders activities for planning by a chain of keys: due date when due-date planning is on, then
 * priority, severity, last update and finally name. Each key is consulted only when all earlier
 * ones tie.
 */
package com.cydevia.alm.tracker.internal.planning;

import java.text.Collator;
import java.util.Comparator;

public class PlanningComparator implements Comparator
{
    /**
     * Collator.getInstance uses the default locale, so the final name order follows that locale's
     * rules.
     */
    private Collator collator = Collator.getInstance();
    private boolean dueDatePlanning;

    public PlanningComparator(boolean dueDatePlanning)
    {
        this.dueDatePlanning = dueDatePlanning;
    }

    public int compare(Object o1, Object o2)
    {
        IActivity a1 = (IActivity) o1;
        IActivity a2 = (IActivity) o2;

        if (dueDatePlanning)
        {
            int dueDateCompare = compareByDueDate(a1, a2);
            if (0 != dueDateCompare)
                return dueDateCompare;
        }

        int priorityCompare = compareByPriority(a1, a2);
        if (0 != priorityCompare)
        {
            return priorityCompare;
        }

        int severityCompare = compareBySeverity(a1, a2);
        if (0 != severityCompare)
        {
            return severityCompare;
        }

        int updatedCompare = compareByUpdated(a1, a2);
        if (0 != updatedCompare)
        {
            return updatedCompare;
        }

        String name1 = a1.getName();
        if(name1 == null)
            name1 = "";
        String name2 = a2.getName();
        if(name2 == null)
            name2 = "";
        return collator.compare(name1, name2);
    }

    private int compareByPriority(IActivity a1, IActivity a2)
    {
        // Higher priority sorts first.
        float det = a2.getPriority() - a1.getPriority();
        return det < 0 ? -1 : (det > 0 ? 1 : 0);
    }

    private int compareBySeverity(IActivity a1, IActivity a2)
    {
        // Lower severity number sorts first.
        return a1.getSeverityNum() - a2.getSeverityNum();
    }

    private int compareByUpdated(IActivity a1, IActivity a2)
    {
        // More recently updated sorts first.
        long det = a2.getUpdated() - a1.getUpdated();
        return det < 0 ? -1 : (det > 0 ? 1 : 0);
    }

    private int compareByDueDate(IActivity a1, IActivity a2)
    {
        long det = 0;
        // With both due dates set, the earlier one sorts first; otherwise a2 - a1 puts an activity
        // with 0, meaning no due date, after one that has a date, and two without dates tie.
        if ((0 != a1.getDueDate()) && (0 != a2.getDueDate()))
            det = a1.getDueDate() - a2.getDueDate();
        else
            det = a2.getDueDate() - a1.getDueDate();
        return det < 0 ? -1 : (det > 0 ? 1 : 0);
    }

}
