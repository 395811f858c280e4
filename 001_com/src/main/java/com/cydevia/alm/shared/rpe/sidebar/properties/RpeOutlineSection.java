/*
 * Shows the outline-numbering section: an info label plus a SidebarSectionWidgetsGrid whose
 * boolean value mirrors the layout's outline-numbering flag. When the grid's state updates, the
 * overridden updateState writes the value to the layout in a normal model context and refreshes
 * the save, undo and redo buttons. initializeState reads the flag back as a baseline,
 * areThereUnsavedChanges compares the grid against that baseline, and setSidebarModel registers
 * the section with the page-properties sidebar, whose update calls initializeState.
 */
package com.cydevia.alm.shared.rpe.sidebar.properties;

import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.dle.sidebar.SidebarSectionWidgetsGrid;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebarModel;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebarSection;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeOutlineSection extends RpeSidebarSection {

    /**
     * Baseline flag read from the layout by the last initializeState call; it is what unsaved
     * changes are measured against.
     */
    private boolean initialValue;

    /**
     * Null until createWidget runs; initializeState and areThereUnsavedChanges both allow for
     * that.
     */
    private transient SidebarSectionWidgetsGrid widgetsGrid;

    private RpeOutlineSection() {
    }

    public RpeOutlineSection(@NotNull ModelObjectReference reference) {
        super(reference);
    }

    @Override
    public void initializeData(@NotNull InternalReadOnlyTransaction transaction) {
        // No initialization data needed
    }

    @Override
    @Nullable
    protected String getDisclosurePanelLabel() {
        return localization().getString("richtext.sidebar.richPageProperties.outlineNumbering");
    }

    @Override
    @Nullable
    protected String getDisclosurePanelDataKey() {
        return "outlineNumbering";
    }

    @Override
    @NotNull
    protected SharedWidget<?> createWidget() {
        SharedPanel result = composite().verticalPanel()
                .setStylePrimaryName("cydevia-rpe-pagePropertiesSidebar-OutlinePanel");

        SharedHtmlLabel infoLabel = simple()
                .htmlLabel(context.localization().getString("richtext.sidebar.richPageProperties.outlineInfo"));
        infoLabel.setStylePrimaryName("cydevia-dle-SidebarDocumentProperties-Document-shadow");
        result.add(infoLabel);

        // The anonymous subclass runs the grid's own updateState first and then pushes the new
        // value into the layout.
        widgetsGrid = new SidebarSectionWidgetsGrid(context,
                context.localization().getString("richtext.sidebar.richPageProperties.outlineStatusHTML")) {

            @Override
            protected void updateState() {
                super.updateState();
                updateStateImpl();
            }
        };

        initializeState();

        result.add(widgetsGrid.getUiProxy());

        return result;
    }

    /**
     * The flag is written straight onto the layout, not registered as a command; afterwards the
     * save, undo and redo buttons are refreshed.
     */
    private void updateStateImpl() {
        final RpeModel rpeModel = model.getRpeModel();
        rpeModel.executeInContext().normal(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                context.getLayout().setOutlineNumberingEnabled(widgetsGrid.getValue());
            }
        });

        rpeModel.updateSaveUndoRedoButtons();
    }

    /**
     * Reloads the baseline and the grid value from the layout; createWidget calls it after
     * creating the grid, and the grid value is only set once the grid exists.
     */
    public void initializeState() {
        model.getRpeModel().executeInContext().normal(new RunnableInContext<RpeEventContext>() {

            @Override
            public void run(@NotNull RpeEventContext context) {
                initialValue = context.getLayout().isOutlineNumberingEnabled();
                if (widgetsGrid != null)
                    widgetsGrid.setValue(initialValue);
            }
        });
    }

    @Override
    public void setSidebarModel(@NotNull RpeSidebarModel model) {
        super.setSidebarModel(model);

        model.getPagePropertiesSidebar().outlineSection = this;
    }

    /**
     * XOR is true only when the grid differs from the baseline: true against false, or false
     * against true. Before the grid exists the result is false.
     */
    public boolean areThereUnsavedChanges() {
        if (widgetsGrid != null)
            return initialValue ^ widgetsGrid.getValue();
        return false;
    }

}
