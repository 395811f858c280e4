/*
 * Holds a portlet's name and its map of init parameters; each parameter lookup and the name
 * iterator read directly from that map.
 */
package com.cydevia.portal.shared.portlet;

import java.util.Iterator;
import java.util.Map;

public final class JSPortletConfig {

    public String portletName;

    public Map initParameters;

    public JSPortletConfig(String portletName, Map initParameters) {
        this.portletName = portletName;
        this.initParameters = initParameters;
    }

    public String getPortletName() {
        return portletName;
    }

    /**
     * Casts the map value to String; a name that isn't in the map gives null.
     */
    public String getInitParameter(String name) {
        return (String) initParameters.get(name);
    }

    public Iterator getInitParameterNames() {
        return initParameters.keySet().iterator();
    }

}
