package com.cydevia.alm.tracker.internal.workreport;

import com.cydevia.alm.tracker.workreport.IWorkReportManager;

/**
 * One choice of time scale or grouping offered for work reports.
 */
public class Option implements IWorkReportManager.IOption {

    private final String id;
    private final String label;
    /**
     * All three values are fixed at construction. Nothing here ensures that only one of the
     * options offered is the default.
     */
    private final boolean isDefault;

    public Option(String id, String label, boolean isDefault) {
        this.id = id;
        this.label = label;
        this.isDefault = isDefault;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDefault() {
        return isDefault;
    }

}
