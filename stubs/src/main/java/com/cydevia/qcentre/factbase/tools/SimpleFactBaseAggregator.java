// Stand-in for the host's fact base aggregation helper; only the scope of an element's fact base is used.
package com.cydevia.qcentre.factbase.tools;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IFactBase;

public final class SimpleFactBaseAggregator {

    private SimpleFactBaseAggregator() {
    }

    /**
     * The web path prefix of the artifact the element's facts belong to: "project/<artifactId>/", or "" when the
     * fact base names no artifact.
     */
    public static String getScope(IBaseElement element) {
        IFactBase factBase = element.getFactBase();
        String artifactId = factBase != null ? factBase.getArtifactId() : null;
        if (artifactId == null || artifactId.length() == 0) {
            return "";
        }
        return "project/" + artifactId + "/";
    }
}
