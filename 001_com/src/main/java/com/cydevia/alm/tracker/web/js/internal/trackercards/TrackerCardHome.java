/*
 * Shows a wiki page for the module chosen in the navigation scope, inside an overflow area with
 * hidden overflow. setParameters takes the project from the scope and the module from the scope's
 * data-store path, or from the project id when there is no path, and builds the page URL from
 * them. The first such call creates an HTMLPageWidget; later calls only change its URL. Change
 * checks, login detection, work-item creation events and refresh go to that page widget once it
 * exists; before that they return defaults or do nothing. Parameter getters return new empty
 * collections.
 */
package com.cydevia.alm.tracker.web.js.internal.trackercards;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.internal.WorkingArea;
import com.cydevia.portal.js.navigation.HTMLPageWidget;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.OverflowArea;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TrackerCardHome extends HTMLJsContainerWidget implements ITrackerCard {

    private OverflowArea contentArea = new OverflowArea(null, "hidden");

    /**
     * Null until setParameters runs with a context that has a scope. After that the same instance
     * is reused.
     */
    private HTMLPageWidget widget;

    public TrackerCardHome() {
        contentArea.setCssClasses(WorkingArea.css().Area());
    }

    @Override
    public String getId() {
        return "home";
    }

    @Override
    public Element getJDOM() {
        // No DOM element is returned for this card.
        return null;
    }

    @Override
    public boolean checkDiscardChanges() {
        if (widget != null && !widget.checkDiscardChanges()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        if (widget != null && widget.areThereUnsavedChanges()) {
            return true;
        }
        return false;
    }

    @Override
    public Map<String, String> getParameters() {
        return new HashMap<String, String>();
    }

    @Override
    public void setParameters(PortalSiteContext context, String projectId, Map<String, String> paramMap) {
        // With a null context or scope nothing changes, and any page already shown stays as it is.
        if (context != null && context.getScope() != null) {
            final IScope scope = context.getScope();
            // The project in the URL comes from the scope, not from the projectId argument.
            String selectedProject = scope.getProjectId();
            String selectedModule = null;

            if (scope != null && scope.getDSPath() != null) {
                String path = JSSharedUtil.removeSlashes(scope.getDSPath());
                // For a path such as "a/b/mod" the module is "mod"; a path without a slash is
                // itself the module.
                int lastSlash = path.lastIndexOf("/");
                if (lastSlash >= 0) {
                    selectedModule = path.substring(lastSlash + 1);
                } else {
                    selectedModule = path;
                }
            } else {
                // With no data-store path the module falls back to the projectId argument. For
                // example, with scope project "alpha", no path and projectId "alpha", the URL ends
                // in "/project/alpha/page/_modules/alpha".
                selectedModule = projectId;
            }
            // For example, scope project "alpha" and a cleaned path "x/mod" give
            // "/cydevia/wiki/bin/view/project/alpha/page/_modules/mod".
            final String url = "/cydevia/wiki/bin/view/project/" + selectedProject + "/page/_modules/" + selectedModule;
            // The page widget is created once and placed in the content area. Later navigation
            // calls replaceUrl on it instead of building a new widget.
            if (widget == null) {
                widget = new HTMLPageWidget(url);
                contentArea.setContent(widget);
            } else {
                widget.replaceUrl(url);
            }
        }
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return new HashMap<String, IExtendedParameter>();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> extendedParameters) {
        // no op
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        contentArea.render(builder);
    }

    @Override
    public Map<String, String> getWorkItemQParameters() {
        return new HashMap<String, String>();
    }

    @Override
    public void setWorkItemQParameters(PortalSiteContext context, String projectId, Map<String, String> paramMap) {
        // Work-item query parameters are handled exactly like ordinary parameters.
        setParameters(context, projectId, paramMap);
    }

    @Override
    public void setParametersChangedCallback(IJSCallback parametersChangedCallback) {
        // no op
    }

    @Override
    public Set<String> getDisplayedUris() {
        return new HashSet<String>();
    }

    @Override
    public void displayUris(Set<String> uris) {
        // no op
    }

    @Override
    public boolean isLoginDisplayedInside() {
        // Returns false until a page widget exists.
        if (widget != null && widget.isLoginDisplayedInside()) {
            return true;
        }
        return false;
    }

    @Override
    public void workItemCreated(String projectId, String id, String title, String descriptionHtml) {
        // If no page has been loaded yet, the creation event is dropped.
        if (widget != null) {
            widget.workItemCreated(projectId, id, title, descriptionHtml);
        }
    }

    @Override
    public void workItemCreationCanceled() {
        if (widget != null) {
            widget.workItemCreationCanceled();
        }
    }

    @Override
    public void refresh() {
        if (widget != null) {
            widget.refresh();
        }
    }

}
