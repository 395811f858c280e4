/*
 * Builds the attachments sidebar: a dock panel with an optional upload section on top and a
 * scrolling attachment list in the centre. A filter field and a refresh button go into a toolbar
 * the caller supplies, and two header menu items sit beside them. Two flags, sort by name and show
 * all attachments, are read from stored UI data, flipped by the menu items, written back and
 * passed to the attachment panel on each update. A refresh first asks the proxy to refresh, then
 * gives its embedded attachment ids to the panel before redrawing it.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachmentsSidebarView {

    /**
     * Stored in UI data only while the list is sorted by time; the key is cleared again when name
     * order is chosen.
     */
    public static final String ATTACHMENT_SORT_BY_TIME_KEY = "AttachmentSidePanel-ByTime";

    /**
     * Stored only while embedded attachments are hidden; the key is cleared again when all
     * attachments are shown.
     */
    public static final String HIDE_EMBEDED_ATTACHMENTS_KEY = "AttachmentSidePanel-HideAttachments";

    @NotNull
    private final AttachmentsSidebarProxy sidebarProxy;

    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedDockLayoutPanel mainPanel;

    /**
     * Null when the proxy reported at construction that uploads are not allowed; assemble checks
     * for this before docking it.
     */
    private final UploadNewAttachmentSection uploadSection;

    @NotNull
    private final AttachmentsPanel attachmentPanel;

    @NotNull
    private final SharedMenuItem sortOrderItem;

    @NotNull
    private final SharedMenuItem showAttachmentsItem;

    @NotNull
    private final SharedSearchComponent filter;

    /**
     * The initial true is overwritten by readUserData before the menu labels are built.
     */
    private boolean sortAttachmentByName = true;

    private boolean showAllAttachments = true;

    /**
     * Read once from the proxy at construction, so a later change in permission does not add or
     * remove the upload section.
     */
    public final boolean canUploadAttachments;

    public AttachmentsSidebarView(@NotNull UiContext context, @NotNull AttachmentsSidebarProxy sidebarProxy) {
        this.sidebarProxy = sidebarProxy;
        this.context = context;

        filter = context.create().input().search().setStylePrimaryName("cydevia-dle-SidebarFilter");
        mainPanel = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-AttachmentsSidebarPanel-Content");
        canUploadAttachments = this.sidebarProxy.canUploadAttachments();
        uploadSection = canUploadAttachments ? new UploadNewAttachmentSection(sidebarProxy, context) : null;
        attachmentPanel = new AttachmentsPanel(context, filter, this.sidebarProxy);
        // assemble needs uploadSection and attachmentPanel already set. readUserData must run
        // before the menu items are created below, because their labels come from the two flags it
        // sets.
        assemble();
        readUserData();

        sortOrderItem = context.create().button().menuItem(getSortOrderItemLabel());
        showAttachmentsItem = context.create().button().menuItem(getShowAttachmentsItemLabel());
        addMenuItemHandlers();

    }

    private void assemble() {
        if (null != uploadSection) {
            // The upload section is docked north with a size of 50 in the dock panel's units.
            mainPanel.addNorth(uploadSection.getUiProxy(), 50.D);
        }

        SharedScrollPanel scrollPanel = context.create().composite().scroll().setStylePrimaryName("cydevia-AttachmentsSidebarPanel-Scroll").setVerticalScrollbarCanBeVisible(true).setHorizontalScrollbarCanBeVisible(false);
        mainPanel.setCenter(scrollPanel);
        scrollPanel.setContent(attachmentPanel.getWidget());
    }

    private void readUserData() {
        // Each stored key marks the non-default state, so its value is negated: a stored true for
        // the by-time key makes sortAttachmentByName false.
        sortAttachmentByName = !context.uiData().getBoolean(ATTACHMENT_SORT_BY_TIME_KEY);
        showAllAttachments = !context.uiData().getBoolean(HIDE_EMBEDED_ATTACHMENTS_KEY);
    }

    private void addMenuItemHandlers() {
        sortOrderItem.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                toggleSortOrder();
            }
        });
        showAttachmentsItem.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                toggleShowAll();
            }
        });
    }

    @NotNull
    public SharedWidget<?> getWidget() {
        return mainPanel;
    }

    /**
     * Adds the filter at full width, then a refresh button. The filter is the same instance that
     * was given to the attachment panel in the constructor.
     */
    public void fillToolbar(final @NotNull SharedPanel toolbar) {
        toolbar.add(filter);
        toolbar.setSize(filter, "100%");

        SharedButton refreshButton = context.create().button().plain().setIcon("ria/images/actions/refresh_sidebar.png").setStylePrimaryName("cydevia-AttachmentsSidebarPanel-UpdateButton").setTitle(context.localization().getString("richtext.sidebar.attachments.update")).addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                refresh();
            }
        });

        toolbar.add(refreshButton);
    }

    @NotNull
    public StrictList<SharedMenuItem> getHeaderMenuItems() {
        // Builds a new list on each call, with the sort order item first and the show-attachments
        // item second.
        return new StrictListImpl<SharedMenuItem>(new SharedMenuItem[] { sortOrderItem, showAttachmentsItem });
    }

    /**
     * The order matters: the proxy refreshes first, so the embedded ids it returns are current
     * before the panel redraws.
     */
    public void refresh() {
        sidebarProxy.refresh();
        attachmentPanel.setEmbededAttachmentIds(sidebarProxy.getEmbededAttachmentIds());
        updatePanel();
    }

    /**
     * Does nothing while the proxy reports the sidebar as not shown.
     */
    public void refreshIfShown() {
        if (sidebarProxy.isShown()) {
            refresh();
        }
    }

    private void updatePanel() {
        // Every refresh and toggle ends here, passing both current flags.
        attachmentPanel.update(sortAttachmentByName, showAllAttachments);
    }

    /**
     * Flips the flag and relabels the item. By-time order is stored as true, and the key is
     * cleared on return to name order, so the default state leaves no stored value.
     */
    private void toggleSortOrder() {
        sortAttachmentByName = !sortAttachmentByName;
        sortOrderItem.setLabel(getSortOrderItemLabel());
        if (sortAttachmentByName) {
            context.uiData().clearValue(ATTACHMENT_SORT_BY_TIME_KEY);
        } else {
            context.uiData().setBoolean(ATTACHMENT_SORT_BY_TIME_KEY, true);
        }
        updatePanel();
    }

    private void toggleShowAll() {
        showAllAttachments = !showAllAttachments;
        showAttachmentsItem.setLabel(getShowAttachmentsItemLabel());
        if (showAllAttachments) {
            context.uiData().clearValue(HIDE_EMBEDED_ATTACHMENTS_KEY);
        } else {
            context.uiData().setBoolean(HIDE_EMBEDED_ATTACHMENTS_KEY, true);
        }
        updatePanel();
    }

    /**
     * The label names the action a click will take: while the list is sorted by name it offers
     * sort by time, and the reverse.
     */
    @NotNull
    private String getSortOrderItemLabel() {
        return sortAttachmentByName ? context.localization().getString("richtext.sidebar.attachments.sortByTime") : context.localization().getString("richtext.sidebar.attachments.sortAlphebetically");
    }

    /**
     * Same pattern: while everything is shown the label offers hiding embedded images, otherwise
     * showing all.
     */
    @NotNull
    private String getShowAttachmentsItemLabel() {
        return showAllAttachments ? context.localization().getString("richtext.sidebar.attachments.hideEmbededImages") : context.localization().getString("richtext.sidebar.attachments.showAll");
    }
}
