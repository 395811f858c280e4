/*
 * Declares a logged work entry: the user, the day, the time spent, the owning work item, a type
 * option and a comment.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.duration.DurationTime;

public interface IWorkRecord extends IUniqueObject {

    /**
     * PROTO names the record prototype, while the KEY_ constants name its fields, one for each
     * getter below.
     */
    final public static String PROTO = "WorkRecord";
    final public static String KEY_USER = "user";
    final public static String KEY_DATE = "date";
    final public static String KEY_TIME_SPENT = "timeSpent";
    final public static String KEY_WORK_ITEM = "workItem";
    final public static String KEY_TYPE = "type";
    final public static String KEY_COMMENT = "comment";
    
    IUser getUser();
    DateOnly getDate();
    /**
     * Time spent.
     */
    DurationTime getTimeSpent();
    IWorkItem getWorkItem();
    String getComment();
    IWorkRecordTypeOpt getType();
}
