/*
 * Shows a document's attachments in a two-row grid. Row 0 lists ordinary attachments and row 1
 * lists embedded images, and one shared search component narrows both by a case-insensitive
 * file-name match. update rebuilds both lists from the sidebar proxy, splitting non-removed
 * attachments by whether their file name is in the embedded-id set, which must be set first.
 * Selecting in one list clears the selection in the other, and clicking an embedded image asks the
 * proxy to scroll to it.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelSection;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;
import com.cydevia.alm.shared.widget.listbox.SharedListBox;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel with the list of attachments
 */
public class AttachmentsPanel {
    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedSearchComponent filter;

    @NotNull
    private final AttachmentsSidebarProxy sidebarProxy;

    @NotNull
    private final SharedGrid container;

    private SharedListBox<AttachmentListBoxItem> attachmentsListBox;

    private SharedListBox<AttachmentListBoxItem> embededListBox;

    private SidebarPanelSection embededImagesSection;

    private Set<String> embededAttachmentIds;

    /**
     * Set while one list clears the other's selection, so the listener fired by that clearing does
     * not clear back.
     */
    private boolean selectedByMe = false;

    public AttachmentsPanel(@NotNull UiContext context,
            @NotNull SharedSearchComponent filter,
            @NotNull AttachmentsSidebarProxy sidebarProxy) {
        this.context = context;
        this.filter = filter;
        this.sidebarProxy = sidebarProxy;
        container = context.create().composite().grid().resize(2, 1)
                .setStylePrimaryName("cydevia-AttachmentsSidebarPanel-AttachmentPanel");
        createAttachmentSection();
        createEmbededImagesSection();
        addSelectionListeners();
    }

    private void addSelectionListeners() {
        // Clearing attachmentsListBox fires its own listener. selectedByMe makes that listener
        // skip, which stops the two lists from resetting each other in a loop, and finally resets
        // the flag even if setSelectedItem throws.
        embededListBox.addSelectionListener(new SharedListBox.SelectionListener() {
            @Override
            public void selectionChanged() {
                if (!selectedByMe) {
                    try {
                        selectedByMe = true;
                        attachmentsListBox.setSelectedItem(null);
                    } finally {
                        selectedByMe = false;
                    }
                }
            }
        });

        // Mirrors the listener above: a selection here clears the embedded list under the same
        // guard.
        attachmentsListBox.addSelectionListener(new SharedListBox.SelectionListener() {

            @Override
            public void selectionChanged() {
                if (!selectedByMe) {
                    try {
                        selectedByMe = true;
                        embededListBox.setSelectedItem(null);
                    } finally {
                        selectedByMe = false;
                    }
                }
            }
        });
    }

    @NotNull
    public SharedWidget getWidget() {
        return container;
    }

    public void setEmbededAttachmentIds(@NotNull Set<String> embededAttachmentIds) {
        this.embededAttachmentIds = embededAttachmentIds;
    }

    @NotNull
    public Set<String> getEmbededAttachmentIds() {
        return embededAttachmentIds;
    }

    public void update(boolean sortAttachmentByName, boolean showAllAttachments) {
        // Does nothing until setEmbededAttachmentIds has been called, since the split below needs
        // the set.
        if (embededAttachmentIds == null) {
            return;
        }

        List<AttachmentListBoxItem> embeded = new ArrayList<>();
        List<AttachmentListBoxItem> attachments = new ArrayList<>();

        for (JSAttachment attachment : sidebarProxy.getAttachmentsList()) {
            if (!attachment.isRemoved()) {
                // Embedded ids are matched against file names, so an attachment counts as embedded
                // when its file name is in the set.
                if (embededAttachmentIds.contains(attachment.getFilename())) {
                    embeded.add(new AttachmentListBoxItem(attachment, sidebarProxy, true));
                } else {
                    attachments.add(new AttachmentListBoxItem(attachment, sidebarProxy, false));
                }
            }
        }

        Collections.sort(attachments, createComparator(sortAttachmentByName));
        attachmentsListBox.setItems(new StrictListImpl<>(attachments));

        // When showAllAttachments is false, the embedded list is emptied and its section hidden.
        // Embedded attachments do not fall back into the main list, so they are not listed at all.
        if (showAllAttachments) {
            Collections.sort(embeded, createComparator(sortAttachmentByName));
            embededListBox.setItems(new StrictListImpl<>(embeded));
        } else {
            embededListBox.setItems(new StrictListImpl<AttachmentListBoxItem>());
        }

        embededImagesSection.setVisible(showAllAttachments);
    }

    @NotNull
    private Comparator<AttachmentListBoxItem> createComparator(boolean sortAttachmentByName) {
        Comparator<AttachmentListBoxItem> comparator;

        if (sortAttachmentByName) {
            comparator = new Comparator<AttachmentListBoxItem>() {
                @Override
                public int compare(AttachmentListBoxItem o1, AttachmentListBoxItem o2) {
                    // Case-insensitive, so Apple.png sorts before b.png.
                    return o1.getFileName().compareToIgnoreCase(o2.getFileName());
                }
            };
        } else {
            comparator = new Comparator<AttachmentListBoxItem>() {
                @Override
                public int compare(AttachmentListBoxItem o1, AttachmentListBoxItem o2) {
                    // Newest first by update time. An item with no update time sorts before any
                    // dated one, and identical references or two nulls compare equal. For example,
                    // updates on day 5, day 3 and null order as null, day 5, day 3.
                    return (o1.getUpdated() == o2.getUpdated()) ? 0 : (o1.getUpdated() == null) ? -1 : (o2.getUpdated() == null) ? 1 : o2.getUpdated().compareTo(o1.getUpdated());
                }
            };
        }
        return comparator;
    }

    /**
     * After update an item sits in only one list, but removing it from both means callers need not
     * know which.
     */
    public void removeItem(@NotNull AttachmentListBoxItem item) {
        attachmentsListBox.removeItem(item);
        embededListBox.removeItem(item);
    }

    private void createAttachmentSection() {
        attachmentsListBox = context.create().listBox().plain()
                .setStylePrimaryName("cydevia-AttachmentsSidebarPanel-AttachmentListBox");
        // Each list box gets its own filter instance, though both read the same search component.
        attachmentsListBox.addFilter(createFilter());

        SidebarPanelSection section = new SidebarPanelSection(
                context.localization().getString("richtext.sidebar.attachments"), context);
        section.addContent(attachmentsListBox);
        container.getCell(0, 0).setWidget(section.getWidget());
        // Registers this list box with the search component, so the shared filter text applies to
        // it.
        filter.registerViewer(attachmentsListBox);
    }

    private void createEmbededImagesSection() {
        embededListBox = context.create().listBox().plain()
                .setStylePrimaryName("cydevia-AttachmentsSidebarPanel-AttachmentListBox");
        addEmbeddedClickHandler();
        embededListBox.addFilter(createFilter());

        embededImagesSection = new SidebarPanelSection(
                context.localization().getString("richtext.sidebar.attachments.embededImages"), context);
        embededImagesSection.addContent(embededListBox);
        container.getCell(1, 0).setWidget(embededImagesSection.getWidget());
        filter.registerViewer(embededListBox);
    }

    private void addEmbeddedClickHandler() {
        embededListBox.addItemClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Ignored when nothing is selected; otherwise the proxy scrolls to the image by
                // its file name.
                AttachmentListBoxItem selectedItem = embededListBox.getSelectedItem();
                if (selectedItem != null) {
                    sidebarProxy.scrollToImage(selectedItem.getFileName());
                }
            }
        });
    }

    @NotNull
    private SharedViewerFilter<AttachmentListBoxItem> createFilter() {
        return new SharedViewerFilter<AttachmentListBoxItem>() {
            @Override
            public boolean select(@NotNull AttachmentListBoxItem item) {
                String filterValue = filter.getValue().toLowerCase();
                // An empty search text matches every item, because every string contains the empty
                // string.
                return item.getFileName().toLowerCase().contains(filterValue);
            }
        };
    }
}
