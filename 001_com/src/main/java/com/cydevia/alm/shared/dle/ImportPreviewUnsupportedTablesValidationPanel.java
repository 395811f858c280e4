/*
 * Import preview panel that flags tables which cannot be imported, using its own localized tooltip
 * and label text on the shared table validation panel.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.reina.web.js.widgets.JIFrame;

import org.jetbrains.annotations.NotNull;

public class ImportPreviewUnsupportedTablesValidationPanel extends AbstractImportPreviewWorkItemTablesValidationPanel {

    public ImportPreviewUnsupportedTablesValidationPanel(@NotNull UiContext context, @NotNull JIFrame iframe) {
        super(context, iframe);
        
        // The panel and message widgets come from the superclass constructor, so they exist by the
        // time this runs.
        panel.setTitle(context.localization().getString("validationbar.import.document.marktablesUnsupported.message.tooltip"));
        message.setLabel(context.localization().getString("validationbar.import.document.marktablesUnsupported.message.label"));

    }
    
    
    

}
