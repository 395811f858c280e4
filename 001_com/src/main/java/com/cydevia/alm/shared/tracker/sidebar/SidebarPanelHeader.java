/*
 * Builds the header widget of a sidebar panel on demand: the first getUiProxy call creates a flow
 * container with a button panel (optional refresh, settings menu, close) and a title label, plus a
 * left panel with an optional back button and icon, and every later call returns that same
 * container. The refresh and close buttons forward clicks to the SidebarPanelHeaderCallback, and
 * the back button runs the stored Runnable. The setters for title, tooltip, icon and menu items
 * store the value and also update the widgets once they exist. setBackButtonCallback must be
 * called before the first getUiProxy for a back button to be built. The show and hide methods need
 * getUiProxy to have run first.
 */
package com.cydevia.alm.shared.tracker.sidebar;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared widget for all sidebar panel headers.
 */
public class SidebarPanelHeader implements HasUiProxy {
    /**
     * Receives the header button clicks; refresh is only reachable when hasRefresh was true at
     * construction, because only then is the refresh button built.
     */
    public interface SidebarPanelHeaderCallback {
        void refresh();

        void close();
    }

    private static final String SETTINGS_ICON_URL = "/cydevia/ria/images/control/options.png";

    public static final String CLOSE_ICON_URL = "/cydevia/ria/images/details/close.png";
    public static final String REFRESH_ICON_URL = "/cydevia/ria/images/details/refresh.png";
    private static final String BACK_BUTTON_ICON_URL = "/cydevia/ria/images/control/back.png";
    public static final String BACK_BUTTON_CLASS = "cydevia-SidebarPanel-header-backButton";
    @NotNull private String title;
    /**
     * When null, the title itself is used as the tooltip.
     */
    @Nullable private String titleTooltip;
    private String icon;
    private boolean hasRefresh;
    @NotNull private SidebarPanelHeaderCallback callback;
    /**
     * Run in insertion order each time the settings menu is about to show; the list is read at
     * show time, so handlers added after the UI is built still run.
     */
    @NotNull private StrictListImpl<Runnable> settingsButtonBeforeShowHandlers = new StrictListImpl<Runnable>();
    /**
     * Read when the UI is first built to decide whether a back button exists; the click handler
     * reads this field at click time, so a later value replaces the action of an existing button.
     */
    private Runnable backButtonCallback;
    private SharedCompositePanel container;
    private SharedWidget iconWidget;
    private SharedLabel titleWidget;
    /**
     * Stays null until setOptionsMenuItems is called, which leaves the settings button hidden.
     */
    private StrictList<SharedMenuItem> menuItems;
    private SharedMenuButton settingsButton;
    private SharedButton backButton;

    public SidebarPanelHeader(@NotNull String title, @Nullable String icon, boolean hasRefresh, @NotNull SidebarPanelHeaderCallback callback) {
        this.title = title;
        this.icon = icon;
        this.hasRefresh = hasRefresh;
        this.callback = callback;
    }

    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Builds the widget tree only once, so repeated calls do not duplicate buttons.
        if (container == null) {
            container = context.create().composite().flowPanel().setStylePrimaryName("cydevia-SidebarPanel-header2");
            SharedPanel buttonPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-SidebarPanel-header-buttonPanel");
            if (hasRefresh) {
                buttonPanel.add(createRefreshButton(context));
            }
            // The settings button is always added, but setupSettingsButtonItems hides it while
            // there are no menu items.
            buttonPanel.add(createSettingsButton(context));
            buttonPanel.add(createCloseButton(context));
            container.add(buttonPanel);
            // The padding keeps the title clear of the buttons: 70px with the refresh button's
            // three buttons, 50px with the two buttons shown otherwise.
            createTitlePanel(context, hasRefresh ? 70 : 50);
        }
        return container;
    }

    private void createTitlePanel(@NotNull UiContext context, int rightPadding) {
        titleWidget = context.create().simple().label(title).setStyleProperty("right", rightPadding + "px").setStylePrimaryName("cydevia-SidebarPanel-header-label");
        titleWidget.htmlTooltip().setTooltip(titleTooltip != null ? titleTooltip : title);
        container.add(titleWidget);
        SharedPanel leftPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-SidebarPanel-header-leftPanel");
        // The back button is added before the icon, so it sits to the left of the icon in the
        // horizontal panel.
        createBackButton(context, leftPanel);
        createIcon(context, leftPanel);
        container.add(leftPanel);
    }

    private void createBackButton(@NotNull UiContext context, @NotNull SharedPanel titlePanel) {
        // Without a callback no button is created and backButton stays null.
        if (backButtonCallback == null) {
            return;
        }
        backButton = context.create().button().tableBased().setStylePrimaryName(BACK_BUTTON_CLASS).setIcon(BACK_BUTTON_ICON_URL);
        titlePanel.add(backButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                backButtonCallback.run();
            }
        }));

    }

    /**
     * Requires getUiProxy to have run with a back-button callback set; the same applies to
     * showIcon with a non-null icon and to showSettings after the UI is built.
     */
    public void showBackButton(boolean show) {
        backButton.setVisible(show);
    }

    public void showIcon(boolean show) {
        iconWidget.setVisible(show);
    }

    public void showSettings(boolean show) {
        settingsButton.setVisible(show);
    }

    private void createIcon(@NotNull UiContext context, @NotNull SharedPanel titlePanel) {
        if (icon == null) {
            return;
        }
        // Icon strings that SharedPlanItem.isAwesomeFont accepts are rendered as HTML markup, and
        // all others are used as an image URL.
        if (SharedPlanItem.isAwesomeFont(icon)) {
            iconWidget = context.create().simple().htmlLabel(icon);
        } else {
            iconWidget = context.create().simple().image(icon);
        }
        titlePanel.add(iconWidget.setStylePrimaryName("cydevia-SidebarPanel-header-label-icon"));
    }

    public void setTitle(@NotNull String title) {
        this.title = title;
        if (titleWidget != null) {
            titleWidget.setLabel(title);
            titleWidget.htmlTooltip().setTooltip(titleTooltip != null ? titleTooltip : title);
        }
    }

    /**
     * Only updates an existing widget and keeps the widget kind chosen at build time; if no icon
     * was given when the UI was built, there is no widget and only the field changes.
     */
    public void setIcon(@NotNull String icon) {
        this.icon = icon;
        if (iconWidget instanceof SharedImage) {
            ((SharedImage) iconWidget).setUrl(icon);
        } else if (iconWidget instanceof SharedHtmlLabel) {
            ((SharedHtmlLabel) iconWidget).setHtmlLabel(icon);
        }
    }

    @NotNull
    private SharedButton createCloseButton(@NotNull UiContext context) {
        return context.create().button().plain().setStylePrimaryName("cydevia-SidebarPanel-header-button").setIcon(CLOSE_ICON_URL)
                .setTitle(context.localization().getString("richtext.sidebar.label.closeSidebar")).addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        callback.close();
                    }
                });
    }

    @NotNull
    private SharedMenuButton createSettingsButton(@NotNull UiContext context) {
        // Assigned to the field first because the two setup methods below work on the field.
        settingsButton = context.create().button().menuButton();
        settingsButton.setIcon(SETTINGS_ICON_URL).setTitle(context.localization().getString("richtext.sidebar.settings.tooltip"));
        settingsButton.setIconStylePrimaryName("cydevia-SidebarPanel-header-button");
        setupSettingsButtonItems();
        setupSettingsButtonBeforeShowHandlers();
        return settingsButton;
    }

    @NotNull
    private SharedButton createRefreshButton(@NotNull UiContext context) {
        return context.create().button().plain().setStylePrimaryName("cydevia-SidebarPanel-header-button").setIcon(REFRESH_ICON_URL)
                .setTitle(context.localization().getString("definition.refresh")).addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        callback.refresh();
                    }
                });
    }

    private void setupSettingsButtonItems() {
        // Clearing first lets repeated calls replace the items instead of appending to them.
        settingsButton.clearItems();
        // A null or empty list counts as no items, and the button is then hidden.
        boolean thereAreMenuItems = !JSSharedUtil.isEmpty(menuItems);
        if (thereAreMenuItems) {
            for (SharedMenuItem menuItem : menuItems) {
                settingsButton.addMenuItem(menuItem);
            }
        }
        settingsButton.setVisible(thereAreMenuItems);
    }

    private void setupSettingsButtonBeforeShowHandlers() {
        settingsButton.setBeforeShowHandler(new Runnable() {
            @Override
            public void run() {
                for (Runnable runnable : settingsButtonBeforeShowHandlers) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Items given before the UI is built are stored here and applied when createSettingsButton
     * runs.
     */
    public void setOptionsMenuItems(@NotNull StrictList<SharedMenuItem> menuItems) {
        this.menuItems = menuItems;
        if (settingsButton != null) {
            setupSettingsButtonItems();
        }
    }

    public void addOptionsMenuBeforeShowHandler(@NotNull Runnable handler) {
        settingsButtonBeforeShowHandlers.add(handler);
    }

    /**
     * Requires getUiProxy to have run so that settingsButton exists.
     */
    public void hideSettingsMenu() {
        settingsButton.hideMenu();
    }

    public void setBackButtonCallback(@Nullable Runnable callback) {
        this.backButtonCallback = callback;
    }

    /**
     * Overrides the title fallback; later setTitle calls keep showing this tooltip instead of the
     * title.
     */
    public void setTitleTooltip(@NotNull String titleTooltip) {
        this.titleTooltip = titleTooltip;
        if (titleWidget != null) {
            titleWidget.htmlTooltip().setTooltip(titleTooltip);
        }
    }
}
