/*
 * Provides a toolbar control for moving between tracker tabs, built from three controls: a
 * favourite button, a switch button for this card's tab, and an arrow with a menu of the other
 * tabs. Every click path ends in switchTab, which publishes a "display_tab" message with a tab id.
 * updateItems rebuilds the menu, icons, tooltips, toggles and middle-mouse links from the
 * navigation context, which it stores in a field. It runs in the constructor and again on each new
 * page reported to the listener. The listener is added in registered and removed in unregistered.
 * The scope checks read that stored context, so they reflect the last update.
 */
package com.cydevia.alm.tracker.web.js.internal.trackercards;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.JSPopupIcon;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarControlContainer;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedArrow;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackerCardSwitch extends ToolbarControlContainer {

    /**
     * Shows this card's tab; when the favourite tab is active, it shows the first menu item
     * instead, and its click handler chooses between the two.
     */
    private final ToolbarButton switchButton;
    private final JSPopupIcon arrow;
    private ToolbarMergedButton favouriteButton;

    /**
     * May be null; createUrlForTabId then yields "#" and isFavouriteTab is false.
     */
    private final String tabId;

    /**
     * Set by each updateItems; while it is null, getScope returns null, so isLivedoc and the
     * favourite helpers fall back to the table.
     */
    private PortalSiteContext context;

    private final InitData initData;
    /**
     * Fixed at construction; every later menu rebuild uses it to choose the short list.
     */
    private final boolean isRevision;
    /**
     * Created on the first registration and kept, so every register/unregister pair adds and
     * removes the same listener object.
     */
    private NavigationControler.IListener listener;
    /**
     * The first menu entry while the favourite tab is active, null otherwise; switch button clicks
     * are forwarded to it.
     */
    private ContextMenuItem firstItem;

    public TrackerCardSwitch(@Nullable String tabId, @Nullable String revision) {
        this.tabId = tabId;
        isRevision = revision != null;
        this.switchButton = new ToolbarMergedButton(null, null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // On the favourite tab the button copies its IE8 mouse button state to the first
                // item before running that item's handler; on any other tab it republishes its own
                // tab id.
                if (isFavouriteTab()) {
                    firstItem.setIE8MouseButton(switchButton.getIE8MouseButton());
                    firstItem.handleHandler.handleEvent(event, target);
                } else {
                    switchTab(TrackerCardSwitch.this.tabId);
                }
            }
        }, false, "#");

        // The favourite button is built before any context is read, so its first label, icon and
        // link are the table ones; updateItems corrects its tooltip, icon and middle-mouse URL.
        createFavouriteButton();
        addSpliter();
        addControl(switchButton);
        addSpliter();
        arrow = new ToolbarMergedArrow(null);
        arrow.setCancelHideWhenMiddleMouse(true);
        addControl(arrow);

        // Must be set before updateItems, because the menu builders read its permission flags.
        initData = Workbench.getInstance().getInitData();

        // Runs last, since it uses favouriteButton, switchButton, arrow and initData.
        updateItems(isRevision);
    }

    private void createFavouriteButton() {
        favouriteButton = new ToolbarMergedButton(null, getFavouriteIconUrl(), getFavouriteLabel(), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                switchTab(getFavouriteTab());
            }
        }, false, createUrlForTabId(getFavouriteTab()));

        addControl(favouriteButton);
    }

    @Override
    public void unregistered() {
        super.unregistered();
        if (listener != null) {
            NavigationControler.getInstance().removeListener(listener);
        }
    }

    @Override
    public void registered() {
        super.registered();
        if (listener == null) {
            listener = new NavigationControler.IListener() {
                @Override
                public void newPageDisplayed() {
                    updateItems(isRevision);
                }
            };
        }
        // Added on every registration; unregistered removes it, so a matching unregister is needed
        // to avoid adding it twice.
        NavigationControler.getInstance().addListener(listener);
    }

    /**
     * The favourite tab is "home" when the scope has a DS path and "table" otherwise. For example,
     * tabId "table" in a scope with a DS path gives false.
     */
    private boolean isFavouriteTab() {
        if (isLivedoc() && "home".equals(tabId)) {
            return true;
        }
        if (!isLivedoc() && "table".equals(tabId)) {
            return true;
        }
        return false;
    }

    private void updateItems(boolean isRevision) {
        // The context is refreshed first, because every scope-dependent call below reads it.
        context = NavigationControler.getInstance().getCurrentContext();
        favouriteButton.setTooltip(getFavouriteLabel());
        favouriteButton.setIconUrl(getFavouriteIconUrl());

        List<ContextMenuItem> items = new ArrayList<>();
        // Baseline and revision views get the same short menu: tree, plus table when there is a DS
        // path. The live view adds live plan, roadmap, multi-edit (outside a document scope),
        // matrix and time sheet, each optional one gated by an initData flag.
        if (BaselineHelper.isInBaseline()) {
            addTree(items);
            if (isLivedoc()) {
                addTable(items);
            }
        } else if (isRevision) {
            addTree(items);
            if (isLivedoc()) {
                addTable(items);
            }
        } else {
            addTree(items);
            if (isLivedoc()) {
                addTable(items);
            }
            addLivePlan(items);
            addRoadmap(items);
            if (!isDocument()) {
                addMultiEdit(items);
            }
            addMatrix(items);
            addTimeMatrix(items);
        }

        if (isFavouriteTab()) {
            // addTree runs first in every branch, so items is never empty and this is the tree
            // entry.
            firstItem = items.get(0);
            switchButton.setIconUrl(firstItem.getIconUrl());
            switchButton.setTooltip(firstItem.title);

            favouriteButton.setToggle(true);
            // Recomputed on each update, because the link is built from the current URL hash.
            favouriteButton.setMiddleMouseUrl(createUrlForTabId(getFavouriteTab()));

            switchButton.setToggle(false);
            switchButton.setMiddleMouseUrl(firstItem.getDefaultUrl());
        } else {
            firstItem = null;
            switchButton.setIconUrl(getTabIconUrl(tabId));
            switchButton.setTooltip(getTabLabel(tabId));

            favouriteButton.setToggle(false);
            favouriteButton.setMiddleMouseUrl(createUrlForTabId(getFavouriteTab()));
            switchButton.setToggle(true);
            // While its own tab is active, the switch button's middle-mouse link is the current
            // hash unchanged.
            switchButton.setMiddleMouseUrl("/cydevia/#" + NavigationControler.getInstance().getUrlHash());
        }

        arrow.setItems((List) items);
    }

    private void addTimeMatrix(@NotNull List<ContextMenuItem> items) {
        if (initData.canUseTimeMatrix) {
            addTab(items, "time_sheet");
        }
    }

    private void addMatrix(@NotNull List<ContextMenuItem> items) {
        if (initData.canUseTrMatrix) {
            addTab(items, "matrix");
        }
    }

    private void addMultiEdit(@NotNull List<ContextMenuItem> items) {
        if (initData.canUseMultiEdit) {
            addTab(items, "multiedit");
        }
    }

    private void addRoadmap(@NotNull List<ContextMenuItem> items) {
        addTab(items, "roadmap");
    }

    private void addLivePlan(@NotNull List<ContextMenuItem> items) {
        if (initData.canUseLiveplan) {
            addTab(items, "liveplan");
        }
    }

    private void addTable(@NotNull List<ContextMenuItem> items) {
        addTab(items, "table");
    }

    private void addTree(@NotNull List<ContextMenuItem> items) {
        addTab(items, "tree");
    }

    /**
     * Each entry publishes its id through switchTab. Its link is the current hash with the tab set
     * to that id, and the link is fixed until the next updateItems.
     */
    private void addTab(@NotNull List<ContextMenuItem> items, @Nullable final String id) {
        items.add(new ContextMenuItem(getTabLabel(id), getTabIconUrl(id), getTabLabel(id), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                switchTab(id);
            }
        }, createUrlForTabId(id)));

    }

    @NotNull
    private static String createUrlForTabId(@Nullable String id) {
        String hash = NavigationControler.getInstance().getUrlHash();
        DynURL dynURL = DynURL.parse(hash);
        String url;
        if (dynURL != null && id != null) {
            dynURL.addQueryData("tab", id);
            url = "/cydevia/#" + dynURL.toString();
        } else {
            url = "#";
        }
        return url;
    }

    /**
     * Every click path ends here; a subclass can override it to handle tab changes differently.
     */
    protected void switchTab(@Nullable String id) {
        JSClientMessageHandler.getInstance().publish("display_tab", id);
    }

    @Nullable
    private static String getTabLabel(@Nullable String id) {
        String label = null;
        if ("home".equals(id)) {
            label = Localization.getString("navigation.tabHome");
        } else if ("multiedit".equals(id)) {
            label = Localization.getString("navigation.multiEdit");
        } else if ("liveplan".equals(id)) {
            label = Localization.getString("navigation.livePlan");
        } else if ("roadmap".equals(id)) {
            label = Localization.getString("navigation.roadMap");
        } else if ("matrix".equals(id)) {
            label = Localization.getString("navigation.trMatrix");
        } else if ("time_sheet".equals(id)) {
            label = Localization.getString("navigation.timeMatrix");
        } else if ("table".equals(id)) {
            label = Localization.getString("navigation.table");
        } else if ("tree".equals(id)) {
            label = Localization.getString("navigation.tree");
        } else if ("variantsMatrix".equals(id)) {
            label = Localization.getString("variants.matrix");
        }
        return label;
    }

    @Nullable
    private static String getTabIconUrl(@Nullable String id) {
        String url;
        if ("home".equals(id)) {
            url = "/cydevia/ria/images/documents/type_generic.gif";
        } else if ("multiedit".equals(id)) {
            url = "/cydevia/ria/images/details/wi_multi_edit.gif";
        } else if ("matrix".equals(id)) {
            url = "/cydevia/ria/images/details/tr_matrix.gif";
        } else if ("liveplan".equals(id)) {
            url = "/cydevia/ria/images/details/live_plan.gif";
        } else if ("roadmap".equals(id)) {
            url = "/cydevia/ria/images/details/roadmap.gif";
        } else if ("time_sheet".equals(id)) {
            url = "/cydevia/ria/images/details/time_sheet.gif";
        } else if ("tree".equals(id)) {
            url = "/cydevia/ria/images/details/treetable.gif";
        } else if ("variantsMatrix".equals(id)) {
            url = "/cydevia/ria/images/details/variants_matrix.png";
        } else {
            url = "/cydevia/ria/images/details/table.gif";
        }
        return url;
    }

    @NotNull
    private String getFavouriteTab() {
        return isLivedoc() ? "home" : "table";
    }

    @NotNull
    private String getFavouriteIconUrl() {
        // For the DS path case this is a different image from the "home" entry in getTabIconUrl.
        return isLivedoc() ? "/cydevia/ria/images/details/document.png" : "/cydevia/ria/images/details/table.gif";
    }

    private String getFavouriteLabel() {
        return isLivedoc() ? Localization.getString("navigation.tabHome") : Localization.getString("navigation.table");
    }

    private boolean isLivedoc() {
        // A DS path on the current scope switches the favourite from "table" to "home" and adds
        // the table entry to the menu.
        return getDSPath() != null;
    }

    private boolean isDocument() {
        // A true result leaves multi-edit out of the live menu.
        return PortalService.getPortal().isNewModuleScope(getScope());
    }

    @Nullable
    private String getDSPath() {
        IScope scope = getScope();
        return scope != null ? scope.getDSPath() : null;
    }

    @Nullable
    private IScope getScope() {
        return context != null ? context.getScope() : null;
    }

    /**
     * Hides the arrow's menu.
     */
    public void hide() {
        arrow.hide();
    }
}
