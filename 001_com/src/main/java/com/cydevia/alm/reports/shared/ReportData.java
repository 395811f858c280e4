/*
 * Serializable description of one report: name, URL, last-change label and time, job id, existence
 * and updating flags, no-data message, content type, calculation name and report data text; exists
 * and isUpdating start false.
 */
package com.cydevia.alm.reports.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ReportData implements IsSerializable {
    public String lastUpdatedLabel;
    public long lastModified;
    public boolean isUpdating = false;
    public String reportName;
    public String reportUrl;
    public String jobId;
    public boolean exists = false;
    public String noDataMessage;
    public String reportId;
    public String contentType;
    public String calculationName;
    public String reportData;
    
    /**
     * Copies only the fields declared in ReportData, so fields added by subclasses stay unchanged
     * on the target.
     */
    public void copyTo(ReportData other) {
        other.lastUpdatedLabel = lastUpdatedLabel;
        other.lastModified = lastModified;
        other.isUpdating = isUpdating;
        other.jobId = jobId;
        other.exists = exists;
        other.noDataMessage = noDataMessage;
        other.reportId = reportId;
        other.reportName = reportName;
        other.reportUrl = reportUrl;
        other.reportData = reportData; 
        other.contentType = contentType;
        other.calculationName = calculationName;
    }
    
    
}
