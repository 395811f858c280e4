/*
 * Serializable pairing of one build artifact with its list of reports; the no-argument constructor
 * leaves both fields null.
 */
package com.cydevia.alm.reports.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;

import java.util.List;

public class ArtifactReportsData implements IsSerializable {

    protected JSBuildArtifact artifact;
    protected List<ReportData> reports;
    
    public ArtifactReportsData() {
        
    }
    
    public ArtifactReportsData(JSBuildArtifact artifact, List<ReportData> reports) {
        this.artifact = artifact;
        this.reports = reports;
    }
    
    /**
     * Reads the wrapped artifact's label, which ArtifactReports uses as its title and header text.
     */
    public String getLabel() {
        return artifact.getLabel();
    }
    
    public JSBuildArtifact getArtifact() {
        return this.artifact;
    }

    public List<ReportData> getReports() {
        return reports;
    }
}
