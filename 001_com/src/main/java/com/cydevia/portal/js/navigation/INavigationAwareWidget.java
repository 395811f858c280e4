package com.cydevia.portal.js.navigation;

import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IEditorWidget;

import java.util.Map;

/**
 * Widget whose display is driven by portal navigation parameters.
 */
public interface INavigationAwareWidget extends IEditorWidget {

    /**
     * Set parameters so widget is presented according to the parameters values.
     * Implementations should remove all their internal references to objects
     * the given parameters as they can be removed by the caller soon.
     * 
     * @param subPath
     * @param params
     */
    public void setParameters(PortalSiteContext portalSiteContext, String subPath, Map<String, String> params);

    /**
     * Current getParameters
     */
    public Map<String, String> getParameters();

    /**
     * The callback lets the widget tell the navigation when its own parameters change.
     */
    public void setParametersChangedCallback(IJSCallback callBack);

    /**
     * Takes the converted extended parameters alongside the site context.
     */
    public void setExtednedParameters(PortalSiteContext portalSiteContext, Map<String, IExtendedParameter> convertedParameters);

    public Map<String, IExtendedParameter> getExtendedParameters();

}
