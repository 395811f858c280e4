/*
 * Provides the query panel above the builds table: a toolbar with a create-build button, a free
 * cell and the multi-action button, plus a search button labelled as refresh. The create button
 * starts disabled unless the shared policy checker already allows creation, and a listener toggles
 * it whenever the checker reports new state. Pressing it opens a 500 by 400 popup holding a
 * NewBuildWizard, which gets the panel's search callback and closes the popup when it finishes.
 */
package com.cydevia.alm.builder.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.reports.web.js.IPolicyChecker;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.viewers.querypanel.AbstractQueryPanel;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.wizard.IWizard;
import com.cydevia.reina.web.js.widgets.wizard.WizardContainer;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

public class BuildsPanel extends AbstractQueryPanel {

    public interface CSS extends CssResource {
        String Css();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("BuildsPanel.css")
        CSS css();
    }

    private static CssBundle CSSB;

    /**
     * Creates the bundle on first use and injects its styles once; later calls reuse the cached
     * bundle.
     */
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }

        return CSSB.css();
    }

    private ToolbarButton buildButton;
    private JSPopupWindow pWindow;

    public BuildsPanel(final BuildsPolicyChecker buildsPolicyChecker) {
        super(true);
        // The last constructor argument is true when creation is not yet allowed, so the button
        // starts disabled until the checker's listener says otherwise.
        buildButton = new ToolbarButton(Localization.getString("definition.createBuild"), //$NON-NLS-1$
                "/cydevia/ria/images/actions/create_build.gif", null, new IJSEventHandler() { //$NON-NLS-1$
            @Override
            public void handleEvent(Event event, Node target) {
                createBuild();
            }
        }, !buildsPolicyChecker.create);
        // Keeps the button in step with later policy results, such as after the page re-scopes the
        // checker.
        buildsPolicyChecker.addListener(new IPolicyChecker.Listener() {
            @Override
            public void stateUpdated(IPolicyChecker checker) {
                boolean canCreate = ((BuildsPolicyChecker) checker).create;
                buildButton.setEnabled(canCreate);
            }
        });
        registerChild(buildButton);
    }

    @Override
    protected String getSearchButtonLabel() {
        return Localization.getString("definition.refresh");
    }

    public void refreshBuilds() {
        // Triggers the same search callback the refresh button uses.
        fireSearchCallback();
    }

    @Override
    public Map<String, String> getParameters() {
        // A new empty map on each call; the panel adds nothing to the page's parameters.
        return new LinkedHashMap<String, String>();
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return new LinkedHashMap<String, IExtendedParameter>();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder, JSToolbar.css().Css());
        renderWidget(buildButton, builder);
        renderFreeCell(builder);
        renderMultiActionButton(builder);
        renderContainerEnd(builder);
    }

    private void createBuild() {
        // A popup from an earlier click is unregistered before the new one replaces it, so
        // children do not pile up across repeated clicks.
        if (pWindow != null) {
            unRegisterChild(pWindow);
        }
        pWindow = new JSPopupWindow(Localization.getString("definition.createBuild"));
        // The wizard gets the panel's search callback so it can refresh the list once a build has
        // been requested.
        NewBuildWizard newBuildWizard = new NewBuildWizard(getProjectId(), searchCallback);
        WizardContainer wizard = new WizardContainer(newBuildWizard, null);
        newBuildWizard.addListener(new IWizard.Listener() {

            @Override
            public void finnished() {
                pWindow.close();
            }
        });
        pWindow.setWidth(500);
        pWindow.setHeight(400);
        registerChild(pWindow);
        pWindow.setContent(wizard);
        pWindow.show();
    }

    @Override
    public boolean isLayoutSwitchingSupported() {
        return true;
    }

    @Override
    protected String getHelpContextId() {
        return "builds";
    }

}
