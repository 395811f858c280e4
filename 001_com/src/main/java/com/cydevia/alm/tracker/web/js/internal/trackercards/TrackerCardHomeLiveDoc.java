/*
 * Home card that hands almost everything to a LiveDocOverview: change checks, parameters, extended
 * parameters, rendering and the parameters-changed callback all go straight to it. Work-item query
 * parameters read as null, and setting them routes to setParameters. Displayed URIs read as null,
 * and the URI, creation and refresh hooks do nothing. Its id is "home", the same as
 * TrackerCardHome.
 */
package com.cydevia.alm.tracker.web.js.internal.trackercards;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.tracker.web.js.internal.LiveDocOverview;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;

import java.util.Map;
import java.util.Set;

public class TrackerCardHomeLiveDoc extends HTMLJsContainerWidget implements ITrackerCard {

    private LiveDocOverview overview;

    public TrackerCardHomeLiveDoc() {
        // The overview is built with a null argument and registered as this container's child.
        overview = new LiveDocOverview(null);
        registerChild(overview);
    }

    @Override
    public String getId() {
        return "home";
    }

    /**
     * No DOM element is returned for this card.
     */
    @Override
    public Element getJDOM() {
        return null;
    }

    @Override
    public boolean checkDiscardChanges() {
        return overview.checkDiscardChanges();
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return overview.areThereUnsavedChanges();
    }

    @Override
    public Map<String, String> getParameters() {
        return overview.getParameters();
    }

    @Override
    public void setParameters(PortalSiteContext context, String projectId, Map<String, String> paramMap) {
        overview.setParameters(context, projectId, paramMap);
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return overview.getExtendedParameters();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> extendedParameters) {
        overview.setExtednedParameters(context, extendedParameters);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        overview.render(builder);
    }

    @Override
    public Map<String, String> getWorkItemQParameters() {
        // Returns null, not an empty map, so callers must handle a missing result.
        return null;
    }

    @Override
    public void setWorkItemQParameters(PortalSiteContext context, String projectId, Map<String, String> paramMap) {
        // Work-item query parameters are treated as ordinary parameters and reach the overview.
        setParameters(context, projectId, paramMap);
    }

    @Override
    public void setParametersChangedCallback(IJSCallback parametersChangedCallback) {
        overview.setParametersChangedCallback(parametersChangedCallback);
    }

    @Override
    public Set<String> getDisplayedUris() {
        // Returns null, so callers must check before iterating.
        return null;
    }

    @Override
    public void displayUris(Set<String> uris) {
        // empty method
    }

    @Override
    public boolean isLoginDisplayedInside() {
        // Login is never reported as shown inside this card.
        return false;
    }

    @Override
    public void workItemCreated(String projectId, String id, String title, String descriptionHtml) {
        // Creation events are ignored by this card.
        return;
    }

    @Override
    public void workItemCreationCanceled() {
        return;
    }

    @Override
    public void refresh() {
        // empty method
    }

}
