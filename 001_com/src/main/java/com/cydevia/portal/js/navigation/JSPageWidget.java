/*
 * Base for navigation page widgets. It stores the page's enum value and gives every interface
 * method a no-op or neutral answer: no parameters, no unsaved changes, discard always allowed,
 * login never shown, and nothing rendered. Subclasses override only what they need.
 */
package com.cydevia.portal.js.navigation;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class JSPageWidget extends HTMLJsContainerWidget implements INavigationAwareWidget, IPageWidget {

    /**
     * Identifies which page this widget represents; it is set once in the constructor and read
     * through getWidgetEnum.
     */
    private JSPageWidgetEnum widgetEnum;

    public JSPageWidget(JSPageWidgetEnum widgetEnum) {
        this.widgetEnum = widgetEnum;
    }

    public JSPageWidgetEnum getWidgetEnum() {
        return widgetEnum;
    }

    @Override
    public String getShortcutIcon() {
        return null;
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
        // nothing
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        // Null is returned here, not an empty map, so callers must handle null.
        return null;
    }

    @Override
    public boolean checkDiscardChanges() {
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return false;
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callBack) {
        // nothing
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> params) {
        // nothing
    }

    @Override
    public Map<String, String> getParameters() {
        // Null is returned here, not an empty map, so callers must handle null.
        return null;
    }

    public String getSubPath() {
        return null;
    }

    @Override
    public boolean isLoginDisplayedInside() {
        return false;
    }

    @Override
    public void workItemCreated(String projectId, String id, String title, String descriptionHtml) {
        // nothing
    }

    @Override
    public void workItemCreationCanceled() {
        // nothing
    }

    @Override
    public boolean checkDiscardChangesOnParametersChange(Map params) {
        return true;
    }

    @Override
    public void refresh() {
        // nothing
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // to be overriden
    }

    /**
     * Null is returned by default, whereas the extended-parameter variant below returns a non-null
     * empty set.
     */
    public Set<String> removeParametersAtNavigationToAnotherPage() {
        return null;
    }

    @NotNull
    public Set<String> removeExtendedParametersAtNavigationToAnotherPage() {
        return Collections.emptySet();
    }

    /**
     * By default the parameters are kept when the context changes.
     */
    public boolean removeParametersOnContextChange(PortalSiteContext context) {
        return false;
    }
}
