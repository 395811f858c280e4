/*
 * Resolves the history limits for one source and activity type: DAYS gives the maximum age, COUNT
 * the maximum number kept. Both share the system-property lookup and differ only in the property
 * suffix and the source getter used as last fallback.
 */
package com.cydevia.alm.tracker.internal.activity;

import com.cydevia.alm.tracker.activity.IActivitySource;

enum HistoryLimit {
    DAYS {
        @Override
        protected Integer getLimitBySource(IActivitySource source, String type) {
            return source.getHistoryLimitDays(type);
        }

        @Override
        protected String getLimitPropertyName() {
            return "maxActivitiesAge";
        }
    },

    COUNT {
        @Override
        protected Integer getLimitBySource(IActivitySource source, String type) {
            return source.getHistoryLimitCount(type);
        }

        @Override
        protected String getLimitPropertyName() {
            return "maxActivitiesLimit";
        }
    };

    /**
     * Lookup order, most specific first: com.cydevia.activity.<source>.<type>.<name>, then
     * com.cydevia.activity.<source>.<name>, then com.cydevia.activity.<name>, then the source's
     * own value. For example source "wi", type "x" and DAYS first try
     * com.cydevia.activity.wi.x.maxActivitiesAge.
     */
    public Integer getHistoryLimit(IActivitySource source, String type) {
        Integer result = getLimitByProperty(source.getId(), type);
        if (result == null) {
            result = getLimitByProperty(source.getId());
        }
        if (result == null) {
            result = getLimitByProperty();
        }
        if (result == null) {
            // Reached only when no property is set; the result may still be null if the source has
            // no limit.
            result = getLimitBySource(source, type);
        }
        return result;
    }

    protected abstract Integer getLimitBySource(IActivitySource source, String type);

    private Integer getLimitByProperty(String... ids) {
        StringBuilder propertyName = new StringBuilder("com.cydevia.activity.");
        // The no-argument call passes an empty array, giving just
        // com.cydevia.activity.maxActivitiesAge for DAYS.
        if (ids != null) {
            for (String id : ids) {
                propertyName.append(id).append('.');
            }
        }
        propertyName.append(getLimitPropertyName());

        String stringVal = System.getProperty(propertyName.toString());
        // A non-numeric property throws NumberFormatException instead of falling back to the next
        // level.
        return stringVal == null ? null : Integer.parseInt(stringVal);
    }

    protected abstract String getLimitPropertyName();
}
