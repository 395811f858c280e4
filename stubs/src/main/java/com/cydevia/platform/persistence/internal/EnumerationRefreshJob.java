// Stand-in for the host's job that refreshes the stored data of enumerations (job "cydevia.jobs.refresh.enumeration"): its label.
package com.cydevia.platform.persistence.internal;

public final class EnumerationRefreshJob {

    public static final String JOB_LABEL = "Refresh enumerations";

    private EnumerationRefreshJob() {
    }
}
