package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IGroupUniqueObject;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;

/**
 * A versioning event, project milestone
 */
public interface ITimePoint extends IPObject, IGroupUniqueObject {

    /**
     * Prototype name of the persisted time point; the KEY_ constants below are its field names.
     */
    String PROTO = "TimePoint";
    String KEY_NAME = "name";
    String KEY_DESCRIPTION = "description";
    String KEY_TIME = "time";
    String KEY_CLOSED = "closed";
    String KEY_EARLIEST_PLANNED_START = "earliestPlannedStart";

    /**
     * @return name of this time point, it is human readable and can be used for formatting reports and inside query language.
     */
    String getName();

    /**
     * The name is used in queries as well as in reports, so renaming affects both.
     */
    void setName(String name);

    /**
     * It can contain rich HTML content, but it is rather used only as plain text.
     * @return can be null
     */
    Text getDescription();

    /**
     * Replaces the description, which may hold rich HTML.
     */
    void setDescription(Text value);

    /**
     * Day of the time point, without a time of day.
     */
    DateOnly getTime();

    /**
     * @return true if this time point is closed.
     */
    boolean isClosed();

    /**
     * @param closed is it closed.
     */
    void setClosed(boolean closed);

    /**
     * @return work items related to this time point narrowed by project.
     */
    IPObjectList getWorkItemsFromTimepoint();

    /**
     * @return the date of the planned start of some work due to the timePoint.
     */
    DateOnly getEarliestPlannedStart();

    /**
     * Sets the planned start day of work leading up to this time point.
     */
    void setEarliestPlannedStart(DateOnly earliestPlannedStart);

}
