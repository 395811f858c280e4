/*
 * Report data adding work item ids and time point ids, each held as one string.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.alm.reports.shared.ReportData;

public class LivePlanFlashData extends ReportData {
    
    public String wiIds;
    public String timePointIds;

}
