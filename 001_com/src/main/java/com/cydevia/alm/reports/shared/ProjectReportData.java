/*
 * Serializable holder of a project label, report id and name, plus a report list that starts
 * empty.
 */
package com.cydevia.alm.reports.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class ProjectReportData implements IsSerializable {

    public String projectLabel;
    public String reportId;
    public String reportName;
    public ArrayList<ReportData> reports = new ArrayList<ReportData>();

}
