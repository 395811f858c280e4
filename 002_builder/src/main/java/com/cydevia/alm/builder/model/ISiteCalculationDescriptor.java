package com.cydevia.alm.builder.model;

/**
 * Defines site generation part of the build.
 * Site generation is done at post-site maven goal.
 */
public interface ISiteCalculationDescriptor extends ICalculationDescriptor {
    /**
     * Special subtype of 'goals'.
     * Identifies the goal when site is being deployed.
     */
    final String DEFAULT_GOAL = "post-site";
    
    /**
     * Specifies whether report specified by {@link #getReportId()} is going to be used
     * or whether {@link #getReportName()} is going to be used.
     * @return whether reportId or reportName will be used.
     * @see #getReportId()
     * @see #getReportName()
     */
    boolean isUsingPreconfiguredReports();
    
    /**
     * ID of particular report configured in Cydevia.
     * @return report id of the configured report to be used.
     * @see #isUsingPreconfiguredReports()
     */
    String getReportId();
    /**
     * Name (label) of particular report configured in Cydevia.
     * @return report name of the configured report to be used.
     * @see #isUsingPreconfiguredReports()
     */
    String getReportName();
}
