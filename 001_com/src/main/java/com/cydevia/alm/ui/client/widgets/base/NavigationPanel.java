/*
 * Builds the portal's vertical side navigation column. From top to bottom it holds a shortcut bar,
 * a warning, the logo, the project selector, a baseline button, a search box with its hint, the
 * user box and a scrolling container for the navigator widget. All context information comes from
 * the IPortalBaseProvider reached through the SideArea's portal base. updateState refreshes
 * labels, tooltips and child widgets from that provider, and both the constructor and pageChanged
 * call it. While the panel is attached, it listens for "currentUserChanged" messages to refresh
 * the user box, and it stops listening on unload.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.widgets.basic.BasePanel;
import com.cydevia.alm.ui.client.widgets.basic.OverflowFix;
import com.cydevia.alm.ui.client.widgets.basic.SinglePanel;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public class NavigationPanel extends VerticalPanel {
    protected SideArea sideArea;
    protected BasePanel navigatorContainer;
    protected UserBox userBox;
    protected Image logo;
    private Label projectGroupLabel;
    private BaselineButton baselineButton;
    private WarningWidget warningWidget;
    protected SinglePanel projectSelectorContainer;
    protected SearchBox searchBox;
    private PanelSwitch createShortcut;
    private PanelSwitch panelSwitch;
    private PanelSwitch hideNavigationPanel;
    /**
     * Made visible only while the search box holds non-empty text.
     */
    private final SearchBoxHint hint = new SearchBoxHint(false);
    /**
     * Set in onLoad and never cleared. It keeps updateState from recalculating height before the
     * panel has first been attached.
     */
    private boolean loaded;

    public NavigationPanel(SideArea sideArea) {
        super();

        this.sideArea = sideArea;

        setSize("100%", "100%");
        setStyle();

        // Must run before updateState. updateState uses projectGroupLabel and
        // projectSelectorContainer without null checks, so an override of addPanelComponents still
        // has to call addProjectSelector.
        addPanelComponents();

        navigatorContainer = new BasePanel();
        // The container scrolls vertically when the navigator is taller than the space left, and
        // horizontal overflow is hidden.
        navigatorContainer.getElement().getStyle().setOverflow(Style.Overflow.AUTO);
        navigatorContainer.getElement().getStyle().setProperty("overflowX", "hidden");
        add(navigatorContainer);
        // Outside Internet Explorer, the container's cell is given all remaining height. On
        // Internet Explorer, the cell height is left unset.
        if (!JSUtil.isMSIE) {
            setCellHeight(navigatorContainer, "100%");
        }

        updateState();
    }

    /**
     * Each call appends to this VerticalPanel, so the order of calls is the top-to-bottom order.
     * The navigator container, added afterwards in the constructor, ends up last.
     */
    protected void addPanelComponents() {
        addSettingsShortcutsPanel();
        addWarningWidget();
        addLogo();
        addProjectSelector("cydevia-ProjectGroupLabel", "cydevia-WhiteShadow");
        addBaselineWidget();
        addSearchBox(Localization.getString("definition.search"));
        addUserBox();
    }

    protected void setStyle() {
        setStylePrimaryName("cydevia-NavigationPanel");
    }

    /**
     * Filters at once and then again 500 ms later, using whatever the search box holds at that
     * moment. Navigation entries that appear within that time are therefore filtered as well.
     */
    public void pageChanged() {
        updateState();
        getProvider().filterNavigation(searchBox.getValue());
        new CydeviaTimer() {
            @Override
            public void run() {
                getProvider().filterNavigation(searchBox.getValue());
            }
        }.schedule(500);
    }

    public void recalculateHeight() {
        PortalBase.recalculateHeigth(this, navigatorContainer);
    }

    protected void addUserBox() {
        userBox = new UserBox(getProvider());
        add(new OverflowFix(userBox, null));
    }

    /**
     * Typing filters the navigation. Non-empty text shows the hint and hides the user box, and
     * empty text reverses both. Height is then recalculated because the visible widgets changed.
     */
    protected void addSearchBox(String fadeText) {
        searchBox = new SearchBox(-1, new SearchBox.Listener() {
            public void valueChanged(String value) {
                getProvider().filterNavigation(value);
                boolean showHint = value != null && !value.isEmpty();
                hint.setVisible(showHint);
                if (userBox != null) {
                    userBox.setVisible(!showHint);
                }
                recalculateHeight();
            }

            public void enterPressed(String value) {
                // Plain Enter always passes false as the second argument. Shift+Enter passes true
                // only in project context, which matches the hint's Shift+Enter support set in
                // updateState.
                getProvider().goToSiteSearch(value, false);
            }

            @Override
            public void shiftEnterPressed(String value) {
                getProvider().goToSiteSearch(value, getProvider().isProjectContext());
            }
        }, fadeText, new Image("/cydevia/ria/images/control/search_box.png"));

        add(getPaddingBox(searchBox));
        add(getPaddingBox(hint));
        setCellHorizontalAlignment(searchBox, HasHorizontalAlignment.ALIGN_CENTER);
    }

    /**
     * The group label starts empty and is filled by updateState. The selector widget itself
     * arrives later through setProjectSelectorWidget.
     */
    protected void addProjectSelector(String prmaryStyle, String... addStyles) {
        VerticalPanel vp = new VerticalPanel();
        projectGroupLabel = new Label("");
        projectGroupLabel.setStylePrimaryName(prmaryStyle);
        for (String addStyle : addStyles) {
            projectGroupLabel.addStyleName(addStyle);            
        }
        vp.add(projectGroupLabel);

        projectSelectorContainer = new SinglePanel();
        vp.add(projectSelectorContainer);

        SinglePanel paddingBox = new SinglePanel();
        paddingBox.setPadding(8, 0, 8, 0);
        paddingBox.setWidget(vp);

        add(paddingBox);
        setCellHorizontalAlignment(paddingBox, HasHorizontalAlignment.ALIGN_CENTER);
    }

    protected void addWarningWidget() {
        SimplePanel warningContainer = getPaddingBoxWithHorizontalSpace();
        warningWidget = new WarningWidget(warningContainer);
        warningContainer.setWidget(warningWidget);
        add(warningContainer);
    }

    protected void addBaselineWidget() {
        SimplePanel baselineButtonContainer = getPaddingBoxWithHorizontalSpace();
        baselineButton = new BaselineButton(baselineButtonContainer, getProvider());
        baselineButtonContainer.setWidget(baselineButton);
        add(baselineButtonContainer);
    }

    protected void addLogo() {
        // Falls back to the bundled logo image when the init data gives a null or empty logo URL.
        String logoURL = Workbench.getInstance().getInitData().logoURL;
        if (logoURL != null && !logoURL.isEmpty()) {
            logo = new Image(logoURL);
        } else {
            logo = new Image("/cydevia/ria/images/logos/repo_logo.png");
        }
        logo.setStylePrimaryName("cydevia-Logo");
        // Clicking the logo sends the user to the portal home page.
        logo.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                getProvider().goToPortalHome();
            }
        });

        // Only on Internet Explorer before version 11 is the height attribute removed from the
        // image element.
        if (JSUtil.isMSIE && !JSUtil.isMSIE11) {
            logo.getElement().removeAttribute("height");
        }

        add(logo);
        setCellHorizontalAlignment(logo, HasHorizontalAlignment.ALIGN_CENTER);
    }

    /**
     * The label is cleared first and refilled only outside repository and project contexts. The
     * other widgets are null-checked because they are created in overridable methods that a
     * subclass may skip.
     */
    protected void updateState() {
        projectGroupLabel.setText("");
        mouseOutPanelSwitch();

        setContextTooltip();
        if (!getProvider().isRepositoryContext() && !getProvider().isProjectContext()) {
            projectGroupLabel.setText(getProvider().getContextTypeLabel());
        }
        if (getProvider().isProjectContext()) {
            hint.setSupportShiftEnter(true);
        } else {
            hint.setSupportShiftEnter(false);
        }

        if (userBox != null) {
            userBox.setSelectionMyCydevia(getProvider().isMyCydevia());
        }

        if (baselineButton != null) {
            baselineButton.updateState();
        }
        if (warningWidget != null) {
            warningWidget.updateState();
        }

        if (createShortcut != null) {
            // The create-shortcut switch is hidden in the administration context or while a
            // baseline is active, and shown again otherwise.
            createShortcut.setHidden(getProvider().isAdministrationContext() || BaselineHelper.isInBaseline());
        }

        // Skipped until the first attach, because onLoad performs the first recalculation itself.
        if (loaded) {
            recalculateHeight();
        }
    }

    public void mouseOutPanelSwitch() {
        if (panelSwitch != null) {
            panelSwitch.mouseOut();
        }
    }

    private void setContextTooltip() {
        String contextLabel = getProvider().getContextLabel();
        // In repository context the tooltip is the bare context label. Otherwise it is "type:
        // label", for example "Project: Alpha" when the type label is "Project" and the context
        // label is "Alpha".
        String tooltip = getProvider().isRepositoryContext() ? contextLabel : getProvider().getContextTypeLabel() + ": " + contextLabel;
        projectSelectorContainer.setTitle(tooltip);
    }

    /**
     * Differs from getPaddingBoxWithHorizontalSpace only in the third padding value, 0 instead of
     * 7, and in having the widget already set.
     */
    protected SimplePanel getPaddingBox(Widget widget) {
        SinglePanel paddingBox = new SinglePanel();
        paddingBox.setPadding(0, 14, 0, 14);
        paddingBox.setWidget(widget);
        return paddingBox;
    }

    private SimplePanel getPaddingBoxWithHorizontalSpace() {
        SinglePanel paddingBox = new SinglePanel();
        paddingBox.setPadding(0, 14, 7, 14);
        return paddingBox;
    }
    
    /**
     * The settings toggle and create-shortcut switch share a HorizontalPanel. The hide switch is
     * added directly to the outer FlowPanel beside it.
     */
    public void addSettingsShortcutsPanel() {
        FlowPanel panel = new FlowPanel();
        add(panel);
        HorizontalPanel leftPanel = new HorizontalPanel();
        leftPanel.setStylePrimaryName("cydevia-NavigationPanelSettingsShortcuts");
        panel.add(leftPanel);
        addSettingsToggle(leftPanel);
        addCreateShortcut(leftPanel);
        addHideNavigationPanel(panel);
    }

    protected void addSettingsToggle(HorizontalPanel panel) {
        panelSwitch = new PanelSwitch("/cydevia/ria/images/portal/settings_off.png", "/cydevia/ria/images/portal/lite_settings_off.png", null, null, 
                new ClickHandler() {
                    public void onClick(ClickEvent event) {
                        // Clicking the settings toggle opens the side area's settings panel.
                        sideArea.showSettingsPanel();
                    }
                });
        panel.add(panelSwitch);
    }

    protected void addCreateShortcut(HorizontalPanel panel) {
        createShortcut = new PanelSwitch("/cydevia/ria/images/portal/add_shortcut.png", "/cydevia/ria/images/portal/lite_add_shortcut.png", null, null,
                new ClickHandler() {
                    public void onClick(ClickEvent event) {
                        Workbench.getInstance().createShortcut();
                    }
                });
        createShortcut.setTitle(Localization.getString("navigation.createShortcut"));
        panel.add(createShortcut);
    }

    protected void addHideNavigationPanel(FlowPanel panel) {
        hideNavigationPanel = new PanelSwitch("/cydevia/ria/images/portal/dark_minimize.png", "/cydevia/ria/images/portal/lite_minimize.png", null,
                null, new ClickHandler() {
                    public void onClick(ClickEvent event) {
                        NavigationSplitLayout splitPanel = sideArea.getPortalBase().getSplitPanel();
                        NavigationSplitLayout.NavigationSplitter splitter = splitPanel.getSplitter();
                        // The position is remembered before the size is set to 0, so the splitter
                        // can be restored to its previous place rather than to the collapsed one.
                        // The splitter is then narrowed to the collapsed width.
                        splitter.rememberPosition();
                        splitter.setAssociatedWidgetSize(0);
                        splitPanel.resizeSplitter(NavigationSplitLayout.COLLAPSED_SPLITTER_WIDTH);
                    }
                });
        hideNavigationPanel.setTitle(Localization.getString("navigation.hideNavigationPanel"));
        hideNavigationPanel.setStylePrimaryName("cydevia-HideNavigationPanel");

        // Hovering the hide switch highlights the splitter, and moving off it removes the
        // highlight.
        hideNavigationPanel.addDomHandler(new MouseOverHandler() {
            public void onMouseOver(MouseOverEvent event) {
                sideArea.getPortalBase().getSplitPanel().getSplitter().showHoverOnSplitter(true);
            }
        }, MouseOverEvent.getType());
        hideNavigationPanel.addDomHandler(new MouseOutHandler() {
            public void onMouseOut(MouseOutEvent event) {
                sideArea.getPortalBase().getSplitPanel().getSplitter().showHoverOnSplitter(false);
            }
        }, MouseOutEvent.getType());

        panel.add(hideNavigationPanel);
    }

    public void setNavigator(Widget navigatorWidget) {
        navigatorContainer.setWidget(navigatorWidget);
    }

    public void setProjectSelectorWidget(Widget projectSelectorWidget) {
        projectSelectorContainer.setWidget(projectSelectorWidget);
    }

    /**
     * Looked up on every call rather than cached, so it always uses the portal base's current
     * provider.
     */
    protected IPortalBaseProvider getProvider() {
        return sideArea.getPortalBase().getProvider();
    }

    public void setRequestRunning(boolean running) {
    }
    
    /**
     * Kept in a field so that onUnload passes the same instance to unsubscribe.
     */
    private JSClientMessageHandler.ISubscriber subscriber;
    private boolean subscribed;
    
    @Override
    protected void onLoad() {
        super.onLoad();
        // The flag stops a second subscription if onLoad runs again while subscribed. onUnload
        // clears it, so the next attach subscribes again with a new subscriber.
        if (!subscribed) {
            subscriber = new JSClientMessageHandler.ISubscriber<Void>() {
                public void message(Void message) {
                    if (userBox != null) {
                        userBox.handleUserChange();
                    }
                }
            };
            JSClientMessageHandler.getInstance().subscribe("currentUserChanged", subscriber);
            subscribed = true;
        }
        // Height is recalculated on every attach before loaded is set, so from then on updateState
        // also recalculates.
        recalculateHeight();
        loaded = true;
    }

    @Override
    protected void onUnload() {
        super.onUnload();
        if (subscribed) {
            JSClientMessageHandler.getInstance().unsubscribe("currentUserChanged", subscriber);
            subscribed = false;
        }
    }
    
    /**
     * Clears focus from the search box, closes any hover state on the settings switch and refits
     * the height.
     */
    public void resetPage() {
        searchBox.clearBoxFocus();
        mouseOutPanelSwitch();
        recalculateHeight();
    }

}
