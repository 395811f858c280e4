// Stand-in for the host's notification data of a change to one persistent object: its states before and after, and the change.
package com.cydevia.psvn.core.notifications;

import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.model.IPObject;

public interface IPObjectNotificationData extends INotificationData {

    /** The object before the change (null when it was created). */
    IPObject getBefore();

    /** The object after the change (null when it was deleted). */
    IPObject getAfter();

    /** The object the event is about: the after state, or the before state of a deleted object. */
    default IPObject getTargetObject() {
        return getAfter() != null ? getAfter() : getBefore();
    }

    /** The field differences between before and after (null unless both are there). */
    IChange getChange();

    default boolean isDelete() {
        return getBefore() != null && getAfter() == null;
    }

    default boolean isUpdate() {
        return getBefore() != null && getAfter() != null;
    }

    /** The project of the object the event is about: the object's "project" field (null for objects outside projects). */
    @SuppressWarnings("unchecked")
    default <T> T getProject() {
        IPObject target = getTargetObject();
        return target == null ? null : (T) target.getValue("project");
    }
}
