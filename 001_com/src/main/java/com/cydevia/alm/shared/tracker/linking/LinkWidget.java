/*
 * Builds one link row of the linking panel. The row holds a direction arrow, a combo of link
 * roles, a container for the last linked target and a LinksWidget listing saved links. The widgets
 * are built on the first getUiProxy call and reused afterwards. setRoleItems, selectRole, getRole,
 * setEnabled, setLastLink and addSelectionChangedHandler use fields created there, so getUiProxy
 * must come first; setLinks just does nothing before then. Each change of role selection resets
 * the arrow: up for a backlink, down otherwise.
 */
package com.cydevia.alm.shared.tracker.linking;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedTooltip;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.portal.shared.DefaultIconProvider;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSRevisionObjectId;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkWidget implements HasUiProxy {
    private static final String ICON_LINK_DOWN = "/cydevia/ria/images/linking/arrow_down.png";
    private static final String ICON_LINK_UP = "/cydevia/ria/images/linking/arrow_up.png";

    private SharedPanel container;
    private SharedImage linkIcon;
    private SharedCombo<LinkRoleItem> rolesCombo;
    private SharedPanel workItemContainer;

    private LinksWidget savedLinksWidget;
    private UiContext context;

    public void setLinks(List<LinkingModel.Link> links) {
        if (savedLinksWidget != null) {
            savedLinksWidget.setLinks(links);
        }
    }

    public void setRoleItems(ImmutableStrictList<LinkRoleItem> roleItems) {
        rolesCombo.setItems(roleItems);
    }

    public void addSelectionChangedHandler(SharedEventHandler handler) {
        rolesCombo.addSelectionChangedHandler(handler);
    }

    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The context from the first call is kept for later use in setLastLink. Later calls return
        // the same container whatever context they pass.
        if (container == null) {
            this.context = context;
            container = context.create().composite().horizontalPanel()
                    .setStylePrimaryName("cydevia-LinkPanel-linkContainer");
            container.verticalAlignment().top();
            container.horizontalAlignment().left();

            // Link direction arrow
            linkIcon = context.create().simple().image(ICON_LINK_DOWN);
            linkIcon.setStylePrimaryName("cydevia-LinkPanel-linkArrow");
            container.add(linkIcon);
            container.setSize(linkIcon, "26px");

            SharedPanel linksPanel = context.create().composite().verticalPanel();
            container.add(linksPanel);

            // Role and target object
            SharedPanel detailsContainer = context.create().composite().horizontalPanel()
                    .setStylePrimaryName("cydevia-LinkPanel-linkDetailsContainer");
            linksPanel.add(detailsContainer);

            rolesCombo = context.create().input().combo();
            rolesCombo.emptySelectionIsProhibited();
            rolesCombo.addStyleName("cydevia-LinkPanel-roleCombo");
            // This handler is registered before any outside handler, so the arrow follows every
            // selection change.
            rolesCombo.addSelectionChangedHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    updateLinkIcon();
                }
            });
            detailsContainer.add(rolesCombo);

            workItemContainer = context.create().composite().horizontalPanel();
            detailsContainer.add(workItemContainer);
            detailsContainer.setSize(workItemContainer, "100%");

            savedLinksWidget = new LinksWidget();
            linksPanel.add(savedLinksWidget.getUiProxy(context));
            linksPanel.setSize(savedLinksWidget.getUiProxy(context), "100%");
        }

        return container;
    }

    protected void updateLinkIcon() {
        LinkRoleItem selectedItem = rolesCombo.getSelectedItem();
        // No selection is treated like a forward link and shows the down arrow.
        boolean backlink = (selectedItem != null && selectedItem.isBacklink());
        linkIcon.setUrl(backlink ? ICON_LINK_UP : ICON_LINK_DOWN);
    }

    public static String getTypeIcon(JSEnumOption type) {
        // Falls back to the default "type" icon when the type or its icon URL is null.
        return (type != null && type.getIconUrl() != null) ? type.getIconUrl() : DefaultIconProvider.getDefaultIcon("type");
    }

    public void setLastLink(LinkingModel.Link link) {
        // The container is cleared on every call, so it shows only the latest link. A null link or
        // a link without an id leaves it empty.
        workItemContainer.removeAll();
        if (link != null) {
            JSRevisionObjectId id = link.getId();
            if (id != null) {
                // The button label is the id returned by ExtemporaryIdsManager.getLocalId, not the
                // link's own id.
                id = ExtemporaryIdsManager.getLocalId(id);
                workItemContainer.add(context.create().simple().image(getTypeIcon(link.getType()))
                        .setStylePrimaryName("cydevia-LinkPanel-targetTypeIcon"));

                SharedButton linkButton = context.create().button().plain();
                linkButton.setStylePrimaryName("cydevia-LinkPanel-targetLink");
                linkButton.setLabel(id.getId());

                SharedTooltip tooltip = context.create().composite().richTooltip();
                // The tooltip is built from a one-element list holding just this link and is
                // attached above-left of the button.
                tooltip = LinksWidget.createTooltip(context, Collections.singletonList(link), tooltip);
                tooltip.setPosition(SharedTooltip.Position.ABOVE_LEFT).attachTo(linkButton);
                workItemContainer.add(linkButton);
            }
        }
    }

    public LinkRoleItem getRole() {
        return rolesCombo.getSelectedItem();
    }

    public void selectRole(LinkRoleItem roleItem) {
        rolesCombo.select(roleItem);
    }

    public void setEnabled(boolean enabled) {
        // Disabling also closes the combo. Enabling only changes the enabled state.
        if (!enabled) {
            rolesCombo.close();
        }
        rolesCombo.setEnabled(enabled);
    }
}
