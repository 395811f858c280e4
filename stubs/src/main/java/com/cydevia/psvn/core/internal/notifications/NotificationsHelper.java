// Stand-in for the host's helper that reads a change for notifications: its field differences by field, and whether it merits one.
package com.cydevia.psvn.core.internal.notifications;

import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;

import java.util.LinkedHashMap;
import java.util.Map;

public class NotificationsHelper {

    private final IChange change;

    public NotificationsHelper(IChange change) {
        this.change = change;
    }

    /** The differing fields by field name, in the order of the change. */
    public Map<String, IFieldDiff> getFieldDiffs() {
        Map<String, IFieldDiff> result = new LinkedHashMap<String, IFieldDiff>();
        if (change != null && change.getDiffs() != null) {
            for (IFieldDiff diff : change.getDiffs()) {
                result.put(diff.getFieldName(), diff);
            }
        }
        return result;
    }

    /** An update of a plan is not notified when no field of it differs. */
    public boolean skipPlanNotification(Object plan) {
        return change == null || change.getDiffs() == null || change.getDiffs().length == 0;
    }
}
