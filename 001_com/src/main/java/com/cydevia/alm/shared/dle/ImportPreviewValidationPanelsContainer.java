/*
 * Puts the two import-preview table validation panels (partially imported work item tables and
 * unsupported tables) into one vertical panel. It passes visibility updates and lists of table ids
 * on to them. The constructor must create the main panel before the sub-panels, because creating
 * the sub-panels adds their widgets to it.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.reina.web.js.widgets.JIFrame;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ImportPreviewValidationPanelsContainer {
    private SharedPanel panel;
    @NotNull
    private final UiContext context;
    private AbstractImportPreviewWorkItemTablesValidationPanel workItemTables;
    private ImportPreviewUnsupportedTablesValidationPanel unsupportedTables;

    /**
     * The iframe is passed on to both sub-panels, whose constructors declare it as not null.
     */
    public ImportPreviewValidationPanelsContainer(@NotNull UiContext context, JIFrame iframe) {
        this.context = context;

        // Must run first: createSidebarValidationPanels adds to panel, which would still be null
        // otherwise.
        createMainPanel();
        createSidebarValidationPanels(iframe);
    }
    
    private void createSidebarValidationPanels(@NotNull JIFrame iframe) {
        workItemTables = new ImportPreviewWorkItemTablesValidationPanel(context, iframe);
        unsupportedTables = new ImportPreviewUnsupportedTablesValidationPanel(context, iframe);
        panel.add(workItemTables.getWidget());
        panel.add(unsupportedTables.getWidget());
    }

    @NotNull
    public SharedWidget<?> getWidget() {
        return panel;
    }

    private void createMainPanel() {
        panel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-dle-ValidationPanel"); //NOI18N
    }
    
    /**
     * Both sub-panels update their own visibility, so the container itself is never hidden here.
     */
    public void setVisible() {
        workItemTables.setVisible();
        unsupportedTables.setVisible();
    }

    public void setPartiallyImportedTableIds(@NotNull List<String> partiallyImportedTableIds) {
        // Partially imported tables are reported through the work item tables panel, not the
        // unsupported one.
        workItemTables.setInvalidTableIds(partiallyImportedTableIds);
    }

    public void setUnsupportedTables(@NotNull List<String> invalidTableIds) {
        unsupportedTables.setInvalidTableIds(invalidTableIds);

    }

}
