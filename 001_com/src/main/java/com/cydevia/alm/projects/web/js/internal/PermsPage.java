/*
 * An administration page that shows permissions in two tabs: one lists by permission next to an
 * editing form, the other lists by role. A border layout puts the tab strip on top and the active
 * view below it. The naw field points at the view currently shown, and parameter reads,
 * unsaved-change checks and the parameters-changed callback go to it alone. Incoming parameters
 * are pushed to both views. Switching tabs first asks the current view to allow discarding
 * changes, then carries the expanded tree nodes over from the other table and reruns the search.
 */
package com.cydevia.alm.projects.web.js.internal;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.projects.web.js.internal.forms.PermForm;
import com.cydevia.alm.projects.web.js.internal.table.PermsTableAndQP;
import com.cydevia.alm.tracker.web.js.internal.TrackerNew;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPComponentComboFilter;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.INavigationAwareWidget;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.viewers.PermsTableQPForm;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSTab;
import com.cydevia.reina.web.js.widgets.JSTabs;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Map;

public class PermsPage extends JSPageWidget {

    private final PermsTableAndQP byRole;
    private final PermsTableQPForm byPerm;
    private final PermsTableAndQP byPermTableAndQP;

    /**
     * Set to byPerm at the end of the constructor and replaced only by the two tab listeners.
     */
    private INavigationAwareWidget naw;

    private final JSTabs tabs;
    private final HTMLComposite composite = new HTMLComposite();

    private final HTMLContainer container;

    public PermsPage(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);

        registerChild(composite);
        composite.setLayout(new JSBorderLayout(null, "table-layout:fixed;"));

        tabs = new JSTabs(false, false);
        tabs.setAlternativeFrontHTML("&nbsp;");

        // Both tabs override the active style with the same gray class.
        JSTab byPermsTab = new JSTab("byperms", Localization.getString("administration.userManagement.byPermission"),
                null, false) {
            @Override
            protected String getActiveStyle() {
                return css().ActiveGray();
            }
        };
        byPermsTab.addListener(new JSTab.Listener() {
            @Override
            public void tabClicked() {
                // If the current view refuses to drop its unsaved changes, the click is ignored.
                // The tab, the content and naw stay as they were.
                if (!checkDiscardChanges()) {
                    return;
                }

                naw = byPerm;
                tabs.setActiveTab(byPermsTab);
                container.setContent(byPerm);
                // The permission table opens the same nodes that were expanded in the role table,
                // so the tree state carries over before the search runs.
                byPermTableAndQP.getTable().expandAll(byRole.getTable().getExpandedNodes(), true);
                byPermTableAndQP.executeSearch();
            }
        });
        tabs.addTab(byPermsTab);

        JSTab byRoleTab = new JSTab("byroles", Localization.getString("administration.userManagement.byRole"), null,
                false) {
            @Override
            protected String getActiveStyle() {
                return css().ActiveGray();
            }
        };
        byRoleTab.addListener(new JSTab.Listener() {
            @Override
            public void tabClicked() {
                if (!checkDiscardChanges()) {
                    return;
                }

                naw = byRole;
                tabs.setActiveTab(byRoleTab);
                container.setContent(byRole);
                byRole.getTable().expandAll(byPermTableAndQP.getTable().getExpandedNodes(), true);
                byRole.executeSearch();
            }
        });
        tabs.addTab(byRoleTab);

        // The by-permission tab starts active, matching the content and naw set at the end of the
        // constructor.
        tabs.setActiveTab(byPermsTab);
        BorderLayout.Data dataTabs = new BorderLayout.Data("top", TrackerNew.css().RowLayoutTabs(), null);
        composite.addChild(tabs, dataTabs);

        BorderLayout.Data dataCardContainer = new BorderLayout.Data("middle", TrackerNew.css().RowLayoutCardContainer(),
                null);
        container = new HTMLContainer();
        composite.addChild(container, dataCardContainer);

        boolean hasModifyPermission = Workbench.getInstance().getInitData().hasModifyPermission;

        // byRole is built first because byPermTableAndQP receives its table. The listeners above
        // read these final fields only when a tab is clicked, which is after construction has
        // finished.
        byRole = new PermsTableAndQP(new QPComponentComboFilter("Role"), null);
        byPermTableAndQP = new PermsTableAndQP(null, byRole.getTable());
        byPerm = new PermsTableQPForm(byPermTableAndQP, new PermForm(true));
        byPerm.addPermMovedCallback();

        container.setContent(byPerm);
        naw = byPerm;
    }

    @Override
    public Map<String, String> getParameters() {
        return naw.getParameters();
    }

    /**
     * Both views get the parameters, so the hidden one is current when its tab is chosen.
     */
    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        byPerm.setParameters(context, subPath, parameters);
        byRole.setParameters(context, subPath, parameters);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    @Override
    public boolean checkDiscardChanges() {
        return naw.checkDiscardChanges();
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return naw.areThereUnsavedChanges();
    }

    @Override
    public Element getJDOM() {
        return null;
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return naw.getExtendedParameters();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
        byPerm.setExtednedParameters(context, parameters);
        byRole.setExtednedParameters(context, parameters);
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        naw.setParametersChangedCallback(callback);
    }
}
