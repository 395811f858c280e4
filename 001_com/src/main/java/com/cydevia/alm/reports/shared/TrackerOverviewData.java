/*
 * Report data for the tracker overview: a work item table, the next time point, a due date and the
 * unsheduledWorkItems count.
 */
package com.cydevia.alm.reports.shared;

import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

public class TrackerOverviewData extends ReportData {
    
    public JSUIOTableData workitems;
    public IJSUIObject nextTimePoint;
    public String dueDate;
    public int unsheduledWorkItems;
    
}
