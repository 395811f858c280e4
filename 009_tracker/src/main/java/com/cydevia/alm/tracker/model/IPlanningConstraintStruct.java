/*
 * Declares a planning constraint structure that pairs a date with a constraint option under "date"
 * and "constraint".
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IStructure;

import java.util.Date;

public interface IPlanningConstraintStruct extends IStructure {

    /**
     * Option ids "start" and "end" for start-on and finish-on constraints.
     */
    String CONSTRAINT_START_ON = "start";
    String CONSTRAINT_FINISH_ON = "end";
    String KEY_DATE = "date";
    String KEY_CONSTRAINT = "constraint";

    Date getDate();

    void setDate(Date date);

    IPlanningConstraintOpt getConstraint();

    void setConstraint(IPlanningConstraintOpt constraint);

}
