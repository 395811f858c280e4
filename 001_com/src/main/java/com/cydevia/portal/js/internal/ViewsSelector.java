/*
 * Popup button for choosing a hat (role), whose menu lists one item per hat plus a trailing PDI
 * filtering toggle. The constructor builds the menu from the hats defined in the workbench init
 * data. It shows the button only when the init data allows PDI, and subscribes to page-display
 * events. On each new page the listener records the current role and filtering flag with
 * UICustomizationManager. It rebuilds the menu when the context's "availableHats" list differs
 * from the last one used, then sets the button text and filtering icon to match. Picking a hat or
 * the filtering item navigates through NavigationControler.
 */
package com.cydevia.portal.js.internal;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.ui.shared.portal.ContextDataWrapper;
import com.cydevia.portal.internal.shared.navigation.Portal;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JSPopupButton;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewsSelector extends JSPopupButton {
    /**
     * Created only once, on the first menu build, and appended to every rebuilt menu, so its icon
     * and handler carry over; the page listener relies on the constructor's first build having
     * created it.
     */
    private ContextMenuItem filteringItem;
    /**
     * Hat list most recently turned into menu items; it decides whether a rebuild is needed and is
     * searched to find the button label for the current role.
     */
    private List<JSHat> lastHats;
    /**
     * True only while the listener replaces the menu items; hatSelected ignores selections while
     * it is set.
     */
    private boolean ignoreComboChange;

    public ViewsSelector() {
        super("", null, null, null, null, null);
        // Built before the listener is registered, so filteringItem and lastHats already exist
        // when the first page event arrives.
        setItems(createHatComboItems(getDefinedViews()));
        setVisible(Workbench.getInstance().getInitData().canUsePDI);
        NavigationControler.getInstance().addListener(new NavigationControler.IListener() {
            @Override
            public void newPageDisplayed() {

                String role = NavigationControler.getInstance().getCurrentContext().getRole();
                boolean filteringChecked = NavigationControler.getInstance().getCurrentContext().isPDIFilteringChecked();

                UICustomizationManager.setData("hat", role);
                // The filtering flag is stored as a yes/no string rather than a boolean.
                UICustomizationManager.setData("filtering", Portal.booleanToYesNoString(filteringChecked));
                Map<String, PortalSite.IContextData> contextData = NavigationControler.getInstance().getContextData();
                if (contextData != null) {
                    PortalSite.IContextData cd = contextData.get("availableHats");
                    if (cd instanceof ContextDataWrapper) {
                        ArrayList<JSHat> hats = ((ContextDataWrapper) cd).getHatData();
                        // List equality compares the elements pairwise, so the menu is rebuilt
                        // only when the set or order of hats changed, not on every page.
                        if (hats != null && !hats.equals(lastHats)) {
                            try {
                                // The flag is reset in finally so that a failing rebuild cannot
                                // leave hat selection disabled.
                                ignoreComboChange = true;
                                setItems(createHatComboItems(hats));
                            } finally {
                                ignoreComboChange = false;
                            }
                        }
                    }
                }

                // Falls back to an empty label when no hat matches. The loop keeps the last match,
                // and a null role matches a hat with a null id; for role "dev" and hats with ids
                // null and "dev", the label of the second is used.
                String hatLabel = "";
                if (lastHats != null) {
                    for (JSHat hat : lastHats) {
                        if ((role == null && hat.getId() == null) || (role != null && role.equals(hat.getId()))) {
                            hatLabel = hat.getLabel();
                        }
                    }
                }
                // Resets the icon from the context's flag on every page, so it reflects the
                // navigated state rather than only the last click.
                filteringItem.setIconUrl(
                        filteringChecked ? "/cydevia/ria/images/hats/filtering_checked.gif"
                                : "/cydevia/ria/images/hats/filtering_unchecked.gif");
                setText(hatLabel);
            }
        });
    }

    private static List<JSHat> getDefinedViews() {
        return Workbench.getInstance().getInitData().definedHats;
    }

    /**
     * Builds one item per hat in list order, then the filtering item last. As a side effect it
     * records the list in lastHats.
     */
    private List<IContextMenuItem> createHatComboItems(List<JSHat> hats) {
        lastHats = hats;
        List<IContextMenuItem> hatBoxItems = new ArrayList<IContextMenuItem>();
        for (final JSHat hat : hats) {
            final JSHat hatFinal = hat;
            hatBoxItems.add(new ContextMenuItem(hat.getName(), null, null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    hatSelected(hatFinal);
                }
            }));
        }

        if (filteringItem == null) {
            filteringItem = new ContextMenuItem(Localization.getString("portal.header.pdiFiltering"), null, null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    // The new state is the opposite of the current context's flag. The icon and
                    // stored value are updated before navigating so the menu reflects the change
                    // at once.
                    boolean filteringChecked = !NavigationControler.getInstance().getCurrentContext().isPDIFilteringChecked();
                    filteringItem
                            .setIconUrl(filteringChecked ? "/cydevia/ria/images/hats/filtering_checked.gif"
                                    : "/cydevia/ria/images/hats/filtering_unchecked.gif");
                    UICustomizationManager.setData("filtering", Portal.booleanToYesNoString(filteringChecked));
                    NavigationControler.getInstance().navigateToHat(filteringChecked);
                }
            }) {

                // A separator style visually sets the filtering entry apart from the hat entries
                // above it.
                @Override
                protected String getStyle() {
                    return SEPARATOR_STYLE;
                }
            };

        }
        hatBoxItems.add(filteringItem);

        return hatBoxItems;
    }

    private void hatSelected(JSHat hat) {
        if (!ignoreComboChange) {
            // A null hat yields a null role, which navigateToHat receives unchanged.
            String role = hat != null ? hat.getId() : null;
            UICustomizationManager.setData("hat", role);
            NavigationControler.getInstance().navigateToHat(role);
            setText(hat.getLabel());
        }
    }

}
