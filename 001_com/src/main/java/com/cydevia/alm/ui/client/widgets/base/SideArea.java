/*
 * Swaps the side area between three panels (navigation, administration and settings), all created
 * once in the constructor. Whether navigation or administration is shown follows the current
 * perspective from NavigationControler. settingsShown and administrationShown record what is on
 * screen, and the page-change callback compares that record with the perspective to switch panels.
 * The navigator and project selector widgets are kept here, so whichever panel becomes visible
 * receives them, and window resizes pass height recalculation to the visible panel.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.widgets.basic.BasePanel;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JWindow;

public class SideArea extends BasePanel {
    private PortalBase portalBase;
    private NavigationPanel navigationPanel;
    private AdministrationPanel administrationPanel;
    private SettingsPanel settingsPanel;
    /**
     * True while settings is visible; showPanel and a perspective switch clear it.
     */
    private boolean settingsShown;
    /**
     * Records whether administration was last put on screen; compared with isAdministrationShown
     * to detect a perspective change.
     */
    private boolean administrationShown;
    
    /**
     * Kept so that each panel switch can hand the same widgets to the panel that becomes visible.
     */
    private Widget navigatorWidget;
    private Widget projectSelectorWidget;


    public SideArea(PortalBase portalBase) {
        // Must be set before the panels are created, since SettingsPanel's constructor calls
        // getPortalBase.
        this.portalBase = portalBase;
        
        createNavigationPanel();
        createAdministrationPanel();
        createSettingsPanel();
        // Starts on navigation; administrationShown is still false, so no resetPage runs.
        showNavigationPanel();
        
        JWindow.getTopLevelWindow().addResizeListener(new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                recalculateHeight();
            }
        });
        
        portalBase.getProvider().addPageChangedCallback(new Command() {
            @Override
            public void execute() {
                // Leaving the administration perspective switches back to navigation and closes
                // settings.
                if (administrationShown && !isAdministrationShown()) {
                    showNavigationPanel();
                    settingsShown = false;
                    recalculateHeight();
                }

                // Entering the administration perspective switches to that panel and also closes
                // settings.
                if (isAdministrationShown() && !administrationShown) {
                    showAdministrationPanel();
                    settingsShown = false;
                    recalculateHeight();
                }
                // The panel matching the perspective gets pageChanged even while settings is on
                // screen.
                if (isAdministrationShown()){
                    administrationPanel.pageChanged();
                } else {
                    navigationPanel.pageChanged();
                }
            }
        });
    }

    private void createAdministrationPanel() {
        administrationPanel = new AdministrationPanel(this);        
    }

    /**
     * Only the visible panel recalculates, and settings takes precedence over the perspective.
     */
    protected void recalculateHeight() {
        if (settingsShown) {
            settingsPanel.recalculateHeight();
        } else if (isAdministrationShown()) {
            administrationPanel.recalculateHeight();
        } else {
            navigationPanel.recalculateHeight();
        }
        
    }

    public PortalBase getPortalBase() {
        return portalBase;
    }

    private void createNavigationPanel() {
        navigationPanel = new NavigationPanel(this);
    }
    
    
    private void createSettingsPanel() {
        settingsPanel = new SettingsPanel(this);
    }
    
    /**
     * Refreshes the actions, clears hover backgrounds, darkens the splitter and calls
     * navigationPanel.mouseOutPanelSwitch.
     */
    public void showSettingsPanel() {
        setWidget(settingsPanel);
        settingsPanel.updateActions();
        settingsShown = true;
        recalculateHeight();
        settingsPanel.resetPage();
        portalBase.showDarkSplitter(true);
        navigationPanel.mouseOutPanelSwitch();
    }

    private void showNavigationPanel() {
        setWidget(navigationPanel);
        navigationPanel.setNavigator(navigatorWidget);
        navigationPanel.setProjectSelectorWidget(projectSelectorWidget);
        portalBase.showDarkSplitter(false);
        // resetPage runs only when coming back from administration.
        if (administrationShown) {
            navigationPanel.resetPage();
        }
        administrationShown = false;
    }

    private void showAdministrationPanel() {
        setWidget(administrationPanel);
        administrationPanel.setNavigator(navigatorWidget);
        administrationPanel.setProjectSelectorWidget(projectSelectorWidget);
        portalBase.showDarkSplitter(false);
        // resetPage runs only on entry, not when administration is already shown.
        if (!administrationShown) {
            administrationPanel.resetPage();
        }
        administrationShown = true;
    }
    
    /**
     * Leaves settings and shows the panel for the current perspective.
     */
    public void showPanel() {
        if (isAdministrationShown()) {
            showAdministrationPanel();
        } else {
            showNavigationPanel();
        }
        settingsShown = false;
        recalculateHeight();
    }

    /**
     * Reads the perspective on every call; a null context counts as not administration.
     */
    public boolean isAdministrationShown() {
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext(); 
        if (context != null) {
            return "administration".equals(context.getPerspective());
        }
        // no current context yet
        return false;
    }

    /**
     * Stored for later switches, and passed at once only to the panel of the current perspective.
     */
    public void setNavigator(Widget navigatorWidget) {
        this.navigatorWidget = navigatorWidget;
        if (isAdministrationShown()){
            administrationPanel.setNavigator(navigatorWidget); 
        } else {
            navigationPanel.setNavigator(navigatorWidget);            
        }
    }

    /**
     * Both panels get the flag, whichever one is visible.
     */
    public void setRequestRunning(boolean running) {
        administrationPanel.setRequestRunning(running);
        navigationPanel.setRequestRunning(running);
    }

    public void setProjectSelectorWidget(Widget projectSelectorWidget) {
        this.projectSelectorWidget = projectSelectorWidget;
        if (isAdministrationShown()) {
            administrationPanel.setProjectSelectorWidget(projectSelectorWidget); 
        } else {
            navigationPanel.setProjectSelectorWidget(projectSelectorWidget);            
        }
    }

    public boolean isSettingsShown() {
        return settingsShown;
    }
}
