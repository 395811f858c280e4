/*
 * Builds a sidebar from an ordered list of sections that subclasses register with addSection. On
 * the first show it creates its widgets once, placing a shared alert box above each section's
 * widget inside a scroll panel. Dirty state is recomputed by refreshSaveState, which checks every
 * section and then asks the DLE model to refresh its save, undo and redo buttons. Saving gathers
 * each section's non-null request plus the sidebar's own into one composite request. update pulls
 * fresh section state, position by position, from a server copy of the same sidebar.
 */
package com.cydevia.alm.shared.dle.sidebar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.document.CompositeDleSubSaveRequest;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractDleSectionedSidebar extends AbstractDleSidebar {

    /**
     * Order matters twice: it is the display order in fillContent and the pairing order in update,
     * which matches sections by index.
     */
    @NotNull protected StrictList<AbstractDleSidebarSection> sections = new StrictListImpl<AbstractDleSidebarSection>();
    /**
     * Guards refreshSaveState so it does nothing before the widgets exist and while update is
     * replacing section state. Being transient, a deserialized copy starts as false.
     */
    private transient boolean isInitialized;
    /**
     * Cached result of the last refreshSaveState or update; the change-tracking accessors read
     * this value and do not ask the sections.
     */
    private boolean isChanged;
    /**
     * Null until fillContent runs; sections reach it through alertBox().
     */
    protected transient DleSidebarAlertBox sidebarAlertBox;

    protected AbstractDleSectionedSidebar() {
        super();
    }

    protected AbstractDleSectionedSidebar(@NotNull final DleSidebarModel dleSidebarModel) {
        super(dleSidebarModel);
    }

    /**
     * Sections must be added before the first show, because fillContent walks the list only once
     * to build the widgets.
     */
    protected void addSection(@NotNull final AbstractDleSidebarSection section) {
        sections.add(section);
    }

    /**
     * Forwards the document and context to every section, in registration order.
     */
    protected void initializeData(@NotNull final InternalDocument document, @NotNull final UiContext context) {
        for (final AbstractDleSidebarSection section : sections) {
            section.initializeData(document, context);
        }
    }

    @Override
    public void show() {
        // Widgets are built only on the first show; later calls reuse the existing container and
        // only display it again.
        if (null == container) {
            createMainWidgets();
        }
        showSidebar();
    }

    @Override
    protected void createMainWidgets() {
        // The flag is set after super returns, so fillContent, which super calls, still runs with
        // isInitialized false.
        super.createMainWidgets();
        isInitialized = true;
    }

    @Override
    protected void fillContent() {
        final SharedScrollPanel scrollPanel =
                context.create()
                        .composite()
                        .scroll()
                        .setVerticalScrollbarCanBeVisible(true)
                        .setHorizontalScrollbarCanBeVisible(true)
                        .setStylePrimaryName("cydevia-dle-SidebarScrollPanel");
        // rpcPanel already exists here because the base createMainWidgets creates it before
        // calling fillContent.
        rpcPanel.setContent(scrollPanel);
        final SharedPanel verticalPanel =
                context.create().composite().verticalPanel().setStylePrimaryName("cydevia-dle-SidebarDocumentProperties");
        scrollPanel.setContent(verticalPanel);
        // Added before any section so the alert box sits at the top of the vertical panel.
        sidebarAlertBox = new DleSidebarAlertBox(context);
        verticalPanel.add(sidebarAlertBox.getWidget());
        for (final AbstractDleSidebarSection section : sections) {
            // Each section builds its widget on the first getUiProxy call; the shared section
            // style is then added to that widget.
            verticalPanel.add(addSectionStyle(section.getUiProxy(context)));
        }
    }

    protected SharedWidget<?> addSectionStyle(@NotNull final SharedWidget<?> widget) {
        return widget.addStyleName(getSectionStyle());
    }

    @NotNull
    protected String getSectionStyle() {
        return "cydevia-dle-SidebarDocumentProperties-Section";
    }

    /**
     * Ignored until the widgets exist. The loop stops at the first changed section; for example,
     * if the second of three sections is changed, the third is never asked.
     */
    public void refreshSaveState() {
        if (isInitialized) {
            isChanged = false;
            for (final AbstractDleSidebarSection section : sections) {
                if (section.isChanged()) {
                    isChanged = true;
                    break;
                }
            }
            // Runs even when no section changed, so clearing the last change also refreshes the
            // buttons.
            sidebarModel.getDleModel().updateSaveUndoRedoButtons();
        }
    }

    public boolean isChanged() {
        return isChanged;
    }

    @Override
    @NotNull
    public CommonComponentWithChanges getComponentWithChanges() {
        // Both answers read the live flag on every call instead of a snapshot, so the result
        // follows later refreshSaveState calls.
        return new CommonComponentWithChanges() {
            @Override
            public boolean areThereUnsavedChanges() {
                return AbstractDleSectionedSidebar.this.isChanged();
            }

            @Override
            public boolean areThereChangesForSave() {
                return AbstractDleSectionedSidebar.this.isChanged();
            }
        };
    }

    @Override
    @NotNull
    public DleSubSaveRequest createSaveRequest() {
        // Section requests come first, in section order, followed by the sidebar's own request
        // from createRequest.
        ArrayList<DleSubSaveRequest> subRequests = new ArrayList<DleSubSaveRequest>();
        for (AbstractDleSidebarSection section : sections) {
            DleSubSaveRequest request = section.createRequest();
            if (request != null) {
                subRequests.add(request);
            }
        }
        DleSubSaveRequest request = createRequest();
        if (request != null) {
            subRequests.add(request);
        }
        // A composite is returned even when no request was collected.
        return new CompositeDleSubSaveRequest(subRequests);
    }

    @Nullable
    protected DleSubSaveRequest createRequest() {
        return null;
    }

    @Override
    public void update(@NotNull final DleSidebarModel upToDateModel) {
        // The server sidebar with the same id is cast to this class. If it is another type, a
        // ClassCastException is thrown.
        AbstractDleSectionedSidebar upToDateSidebar = (AbstractDleSectionedSidebar) ObjectUtils.notNull(upToDateModel.getSidebarById(getId()));
        // Structure is checked only by section count; sections at the same index are assumed to
        // correspond.
        if (sections.size() != upToDateSidebar.sections.size()) {
            throw new IllegalStateException("Not compatible structure of document properties sidebar was received from the server");
        }
        isChanged = false;
        // Cleared during the loop so refreshSaveState calls set off by section updates are
        // ignored; afterwards it is true whatever its earlier value was.
        isInitialized = false;
        for (int i = 0; i < sections.size(); i++) {
            sections.get(i).update(upToDateSidebar.sections.get(i));
        }
        isInitialized = true;
    }

    @NotNull
    public DleSidebarAlertBox getSidebarAlertBox() {
        return sidebarAlertBox;
    }

}
