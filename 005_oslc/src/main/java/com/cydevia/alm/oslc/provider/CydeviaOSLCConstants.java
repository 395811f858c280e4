/*
 * Holds shared OSLC constants: the namespace and its prefix, the property-name prefixes for links
 * and backlinks, and a table from each domain namespace to the resource type QName used for that
 * domain.
 */
package com.cydevia.alm.oslc.provider;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

public class CydeviaOSLCConstants {

    @NotNull public static final String OSLC_NS = "http://cydevia.plm.automation.siemens.com/oslc#";
    @NotNull public static final String LINKS_PROPERTY_PREFIX = "link.";
    @NotNull public static final String BACKLINKS_PROPERTY_PREFIX = "backlink.";

    /**
     * Filled once by the static block below. The keys are the three domain URIs that root services
     * catalog discovery accepts, and the map itself stays modifiable.
     */
    @NotNull public static final Map<String, QName> resourceTypeByDomain = new HashMap<String, QName>();
    static {
        resourceTypeByDomain.put("http://open-services.net/ns/cm#", new QName("http://open-services.net/ns/cm#", "ChangeRequest"));
        resourceTypeByDomain.put("http://open-services.net/ns/rm#", new QName("http://open-services.net/ns/rm#", "Requirement"));
        resourceTypeByDomain.put("http://www.plm.automation.siemens.com/ldf#", new QName("http://www.plm.automation.siemens.com/ldf#", "Item"));
    }
    @NotNull
    public static final String OSLC_NS_PREFIX = "oslc_pol";
}
