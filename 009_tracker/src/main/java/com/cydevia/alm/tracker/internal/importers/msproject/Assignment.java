/*
 * Wraps one assignment element that links a task to a resource by their UIDs, exposing its
 * identifiers, work durations and completion percentage through the base class's typed getters.
 */
package com.cydevia.alm.tracker.internal.importers.msproject;

import com.cydevia.core.util.xml.Duration;
import com.cydevia.platform.jobs.ILogger;

import org.w3c.dom.Element;

public class Assignment extends AbstractProjectElement {

    private static final String UID = "UID";

    private static final String TASK_UID = "TaskUID";

    private static final String RESOURCE_UID = "ResourceUID";

    private static final String WORK = "Work";

    private static final String ACTUAL_WORK = "ActualWork";

    private static final String REMAINING_WORK = "RemainingWork";

    private static final String PERCENT_WORK_COMPLETE = "PercentWorkComplete";

    public Assignment(Element assignmentEl, ILogger log) {
        super(assignmentEl, log);
    }

    @Override
    public String getUID() {
        return getValue(UID);
    }

    public String getTaskUID() {
        return getValue(TASK_UID);
    }

    public String getResourceUID() {
        return getValue(RESOURCE_UID);
    }

    /**
     * The work getters default to Duration.ZERO both when the child is missing and when its text
     * fails to parse.
     */
    public Duration getWork() {
        return getDuration(WORK, Duration.ZERO);
    }

    public Duration getActualWork() {
        return getDuration(ACTUAL_WORK, Duration.ZERO);
    }

    public Duration getRemainingWork() {
        return getDuration(REMAINING_WORK, Duration.ZERO);
    }

    public int getPercentWorkComplete() {
        return getInteger(PERCENT_WORK_COMPLETE, 0);
    }

    /**
     * True only when the ResourceUID text is exactly "-65535". A missing ResourceUID gives false,
     * because equals is called on the literal.
     */
    public boolean isFake() {
        return "-65535".equals(getResourceUID());
    }

    @Override
    public String toString() {
        return "Assignment: " + getResourceUID() + " -> " + getTaskUID() + " (UID " + getUID() + ")";
    }

}
