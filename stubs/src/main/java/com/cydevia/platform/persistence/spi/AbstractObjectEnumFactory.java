// Stand-in for the host's base factory of enumerations whose options are persistent objects.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.identification.IContextId;

public abstract class AbstractObjectEnumFactory {

    public abstract IEnumeration getEnumeration(String enumId, IContextId contextId);

    public abstract String getName();

    /** The label of the enumeration's argument, or null. */
    public abstract String getOptionalFieldName();

    public static boolean isNullOrUnresolvable(IPObject object) {
        return object == null || object.isUnresolvable();
    }

    /** An option for an id the enumeration does not (or no longer) hold. */
    public static IEnumOption createPhantomOption(String enumId, String optionId) {
        return new EnumOption(enumId, optionId, optionId, 0, true);
    }

    /** The option properties of an object's option: its icon ("iconURL") and description, where given. */
    protected static java.util.Properties getExtendedProperties(IPObject object, String iconURL, String description) {
        java.util.Properties properties = new java.util.Properties();
        if (iconURL != null) {
            properties.setProperty("iconURL", iconURL);
        }
        if (description != null) {
            properties.setProperty("description", description);
        }
        return properties;
    }

    /** The query limited to the project ("project.id:<id>"); a null project leaves the query (null or blank: all objects). */
    protected static String getProjectQuery(String projectId, String query) {
        boolean noQuery = query == null || query.trim().isEmpty();
        if (projectId == null) {
            return noQuery ? "*:*" : query;
        }
        String projectQuery = "project.id:\"" + projectId + "\"";
        return noQuery ? projectQuery : projectQuery + " AND (" + query + ")";
    }

    /** The suffix of a wiki page's option label: " (Home)" for a space's home page ("Home" or "WebHome"), otherwise none. */
    protected static String appendHome(String pageId) {
        return "Home".equals(pageId) || "WebHome".equals(pageId) ? " (Home)" : "";
    }
}
