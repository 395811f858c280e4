/*
 * Page-properties sidebar that adds three sections, built on the model's reference: page info,
 * layout and outline numbering. The layout and outline sections fill the two package-private
 * fields from their own setSidebarModel. The sidebar then forwards width updates, refreshes and
 * the unsaved-changes query to them, and each forward does nothing while its field is still null.
 */
package com.cydevia.alm.shared.rpe.sidebar.properties;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.rpe.sidebar.RpeSectionedSidebar;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebarModel;

import org.jetbrains.annotations.NotNull;

public class RpePagePropertiesSidebar extends RpeSectionedSidebar {

    public static final String ID = "pageProperties";

    transient RpeLayoutSection layoutSection;
    transient RpeOutlineSection outlineSection;

    private RpePagePropertiesSidebar() {

    }

    public RpePagePropertiesSidebar(@NotNull RpeSidebarModel sidebarModel) {
        super(sidebarModel);

        ModelObjectReference reference = getRpeModel().getReference();
        addSection(new RpePageSection(reference));
        addSection(new RpeLayoutSection(reference));
        addSection(new RpeOutlineSection(reference));
    }

    @Override
    @NotNull
    public String getId() {
        return ID;
    }

    @Override
    public void show(@NotNull UiContext context) {

        super.show(context);
    }

    @Override
    @NotNull
    protected String getSidebarIcon() {
        return "/cydevia/ria/images/sidebars/richPagesIcon.png";
    }

    @Override
    @NotNull
    protected String getMenuIcon() {
        return "/cydevia/ria/images/sidebars/richPages.png";
    }

    @Override
    @NotNull
    protected String getMenuLabel(@NotNull UiContext context) {
        return context.localization().getString("richtext.sidebar.panel.richPageProperties");
    }

    public void updatePageMinWidth(int value) {
        if (layoutSection != null)
            layoutSection.updatePageMinWidth(value);
    }

    /**
     * Refreshes the width input from the content model, then resets the outline baseline and grid
     * from the layout.
     */
    public void update() {
        if (layoutSection != null) {
            layoutSection.setCurrentPageMinWidthToInput();
        }
        if (outlineSection != null) {
            outlineSection.initializeState();
        }
    }

    /**
     * Only outline numbering counts here; a layout or width change does not make this return true.
     */
    public boolean areThereUnsavedChanges() {
        if (outlineSection != null)
            return outlineSection.areThereUnsavedChanges();
        return false;
    }

}
