/*
 * Fixes the XML element and attribute names and the date pattern a serializer uses, and declares
 * one method that writes an IPlan into a caller-supplied DOM Document. Interface fields are
 * implicitly public static final, so every implementor shares these values.
 */
package com.cydevia.alm.tracker.internal.planning;

import org.w3c.dom.Document;

public interface IPlanSerializer {

    /**
     * A SimpleDateFormat-style pattern with minute resolution, a 24-hour hour field and no seconds
     * or zone; IntervalCollection formats its log times with the same pattern.
     */
    static final String PLANNED_DATES_FORMAT = "yyyy-MM-dd HH:mm";

    static final String PLAN_ELEMENT = "schedule-chart";

    static final String PLAN_START_ATTRIBUTE = "start";

    static final String PLAN_END_ATTRIBUTE = "end";

    static final String RESOURCES_ELEMENT = "resources";

    static final String RESOURCE_ELEMENT = "resource";

    /**
     * The attribute name "id" is reused for resources, time points, projects and work items, so
     * the enclosing element tells which kind of id it is.
     */
    static final String RESOURCE_ID_ATTRIBUTE = "id";

    static final String RESOURCE_URL_ATTRIBUTE = "url";

    static final String RESOURCE_LABEL_ATTRIBUTE = "label";

    static final String RESOURCE_NOTASSIGNED_ATTRIBUTE = "notAssigned";

    static final String TIMEPOINTS_ELEMENT = "time-points";

    static final String TIMEPOINT_ELEMENT = "time-point";

    static final String TIMEPOINT_ID_ATTRIBUTE = "id";

    static final String TIMEPOINT_LABEL_ATTRIBUTE = "label";

    static final String TIMEPOINT_DATE_ATTRIBUTE = "date";

    static final String TIMEPOINT_TYPE_ATTRIBUTE = "type";

    static final String TIMEPOINT_URL_ATTRIBUTE = "url";

    static final String PROJECTS_ELEMENT = "projects";

    static final String PROJECT_ELEMENT = "project";

    static final String PROJECT_ID_ATTRIBUTE = "id";

    static final String PROJECT_LABEL_ATTRIBUTE = "label";

    static final String PROJECT_URL_ATTRIBUTE = "url";

    static final String WORKITEMS_ELEMENT = "work-items";

    static final String WORKITEM_ELEMENT = "work-item";

    static final String WORKITEM_ID_ATTRIBUTE = "id";

    static final String WORKITEM_LABEL_ATTRIBUTE = "label";

    /**
     * Work items reuse the names "start" and "end" that the plan element also uses for its own
     * bounds.
     */
    static final String WORKITEM_START_DATE_ATTRIBUTE = "start";

    static final String WORKITEM_END_DATE_ATTRIBUTE = "end";

    static final String WORKITEM_DUE_DATE_ATTRIBUTE = "due";

    static final String WORKITEM_RESOURCE_ATTRIBUTE = "resource";

    static final String WORKITEM_PROJECT_ATTRIBUTE = "project";

    static final String WORKITEM_PRIORITY_ATTRIBUTE = "priority";

    static final String WORKITEM_TIMEPOINT_ATTRIBUTE = "time-point";

    static final String WORKITEM_URL_ATTRIBUTE = "url";

    static final String WORKITEM_SEVERITY_ATTRIBUTE = "severity";

    static final String WORKITEM_TYPE_ATTRIBUTE = "type";

    static final String WORKITEM_STATUS_ATTRIBUTE = "status";

    static final String WORKITEM_COLOR_ATTRIBUTE = "color";

    static final String WORKITEM_PRIORITY_LABEL_ATTRIBUTE = "priorityLabel";

    static final String WORKITEM_REMAINING_ESTIMATE_ATTRIBUTE = "remainingEstimate";

    static final String WORKITEM_TIME_SPENT_ATTRIBUTE = "timeSpent";

    static final String WORKITEM_AUTHOR_ATTRIBUTE = "author";

    /**
     * Writes into the given Document rather than returning one, so the caller creates the document
     * and reads the result from it.
     */
    public void serializePlan(IPlan plan, Document document);

}
