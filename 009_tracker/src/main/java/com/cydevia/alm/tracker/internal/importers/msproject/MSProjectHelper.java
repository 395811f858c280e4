/*
 * Static helpers that filter assignments by resource type and turn schema durations into hours
 * using the project's working calendar.
 */
package com.cydevia.alm.tracker.internal.importers.msproject;

import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.xml.Duration;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helper methods.
 */
public class MSProjectHelper {

    /**
     * Keeps, in input order, the assignments whose resource has the given type, looking each
     * resource up in the project by ResourceUID. A null list gives an empty new list.
     */
    public static List getAssignments(List assignments, int type, Project project) {
        List result = new LinkedList();
        if (assignments != null) {
            for (Iterator iter = assignments.iterator(); iter.hasNext();) {
                Assignment assignment = (Assignment)iter.next();
                String resourceUID = assignment.getResourceUID();
                Resource resource = project.getResource(resourceUID);
                if (resource.getType() == type) {
                    result.add(assignment);
                }
            }
        } else {
            return result;
        }
        return result;
    }

    /**
     * XML Schema duration is converted to Cydevia duration assuming that
     * 1 day is equal to project.getMinutesPerDay() minutes of work,
     * and 1 month is equal to project.getDaysPerMonth() days of work.
     */
    public static DurationTime toDurationTime(Duration duration, Project project) {
        if (duration == null) {
            return null;
        }
        // Worked example with 20 days per month and 480 minutes per day: P1M2DT3H30M gives 22 days
        // and 210 minutes. That makes (22*480+210)*60000 = 646200000 ms, which is 179.5 hours.
        long months = duration.getYears() * 12 + duration.getMonths();
        long days = months * project.getDaysPerMonth() + duration.getDays();
        long minutes = duration.getHours() * 60l + duration.getMinutes();
        long time = (days * project.getMinutesPerDay() + minutes) * 60 * 1000;
        return DurationTime.fromHours(time / 3600000f);
    }

}
