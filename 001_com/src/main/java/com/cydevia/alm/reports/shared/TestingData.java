/*
 * Serializable testing summary: report lists keyed by build artifact, plus coverage and success
 * ratio, both held as strings.
 */
package com.cydevia.alm.reports.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;

import java.util.ArrayList;
import java.util.Map;

public class TestingData implements IsSerializable {
    
    public Map<JSBuildArtifact, ArrayList<ReportData>> reports;
    public String coverage;
    public String successRatio;
    
}
