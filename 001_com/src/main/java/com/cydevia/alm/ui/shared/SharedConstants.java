/*
 * Holds two status message strings and four configuration names. Each name is paired with the
 * relative path of its XML file under a .cydevia directory.
 */
package com.cydevia.alm.ui.shared;

public class SharedConstants {
    public static final String MESSAGE_OK = "ok";
    public static final String MESSAGE_ERROR = "error";
    public static final String SCHEDULER = "scheduler";
    /**
     * The path is relative, with no leading slash, so it must be resolved against a base
     * directory.
     */
    public static final String SCHEDULE_XML_PATH = ".cydevia/jobs/schedule.xml";

    public static final String OSLC_SEMANTICS = "oslc-semantics";
    public static final String OSLC_SEMANTICS_XML_PATH = ".cydevia/oslc/oslc-semantics.xml";

    public static final String OSLC_MAPPING = "oslc-mapping";
    public static final String OSLC_MAPPING_XML_PATH = ".cydevia/oslc/oslc-mapping.xml";

    public static final String RESOURCE_TRACEABILITY = "resource-traceability";
    public static final String RESOURCE_TRACEABILITY_XML_PATH = ".cydevia/repositories/resource-traceability.xml";
}
