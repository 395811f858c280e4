/*
 * Holds the XML namespaces used for the web service type names and the list of supported
 * serialization mechanism types, whose single entry is added in the static initializer.
 */
package com.cydevia.alm.ws.encoding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EncodingConstants {
    public static final String COMMON_NAMESPACE = "http://ws.cydevia.com/types";
    public static final String TRACKER_NAMESPACE = "http://ws.cydevia.com/TrackerWebService-types";
    public static final String PROJECTS_NAMESPACE = "http://ws.cydevia.com/ProjectWebService-types";
    public static final String BUILDER_NAMESPACE = "http://ws.cydevia.com/BuilderWebService-types";
    public static final String ECT_NAMESPACE = "http://ws.cydevia.com/EctWebService-types";
    public static final String TESTMANAGEMENT_NAMESPACE = "http://ws.cydevia.com/TestManagementWebService-types";
    public static final String PLANNING_NAMESPACE = "http://ws.cydevia.com/PlanningWebService-types";

    private EncodingConstants() {
    }

    /**
     * Its one entry matches the string StringExtensionSerializer returns from getMechanismType.
     */
    public static final List supportedMechanismTypes = new ArrayList(1);

    static {
        supportedMechanismTypes.add("Axis SAX Mechanism");
    }

    /**
     * Returns a fresh iterator over the shared list, so each call starts from the first entry.
     */
    public static Iterator getSupportedMechanismTypes() {
        return supportedMechanismTypes.iterator();
    }

}
