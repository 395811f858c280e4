/*
 * Placeholder card for a feature that is not available. It renders the localized
 * "license.featureNotAvailable" text and keeps the id it was given. Every setter, callback and
 * event is ignored. Both parameter getters return the same empty map, while extended parameters
 * and displayed URIs return null.
 */
package com.cydevia.alm.tracker.web.js.internal.trackercards;

import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TrackerCardInaccessible extends HTMLJsWidget implements ITrackerCard {

    private HTMLStyledTextWidget text;
    /**
     * Returned unchanged by getId. It is whatever the creator passed.
     */
    private String id;
    /**
     * One map shared by getParameters and getWorkItemQParameters. Nothing here fills it, so a
     * caller's change to it shows through both getters.
     */
    private Map<String, String> parameters = new HashMap<String, String>();

    public TrackerCardInaccessible(String id) {
        this.id = id;
        // The message is resolved once, at construction. The second argument is null.
        text = new HTMLStyledTextWidget(Localization.getString("license.featureNotAvailable"), null);
    }

    @Override
    public void displayUris(Set<String> uris) {
        // nothing happens
    }

    @Override
    public Set<String> getDisplayedUris() {
        // Returns null rather than an empty set.
        return null;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        text.render(builder);
    }

    @Override
    public boolean checkDiscardChanges() {
        // nothing modifiable
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        // nothing modifiable
        return false;
    }

    @Override
    public Map<String, String> getWorkItemQParameters() {
        return parameters;
    }

    @Override
    public void setWorkItemQParameters(PortalSiteContext context, String projectId, Map<String, String> paramMap) {
        // nothing happens
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        // Returns null rather than an empty map.
        return null;
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> extendedParameters) {
        // nothing happens
    }

    @Override
    public void setParameters(PortalSiteContext context, String projectId, Map<String, String> paramMap) {
        // nothing happens
    }

    @Override
    public void setParametersChangedCallback(IJSCallback parametersChangedCallback) {
        // nothing happens
    }

    @Override
    public boolean isLoginDisplayedInside() {
        // Login is never reported as shown inside this card.
        return false;
    }

    @Override
    public void workItemCreated(String projectId, String id, String title, String descriptionHtml) {
        // nothing happens
    }

    @Override
    public void workItemCreationCanceled() {
        // nothing happens
    }

    @Override
    public void refresh() {
        // empty method
    }

}
