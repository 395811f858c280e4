/*
 * Import preview panel that marks work item tables, giving the shared table validation panel its
 * localized title and label.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.reina.web.js.widgets.JIFrame;

import org.jetbrains.annotations.NotNull;

public class ImportPreviewWorkItemTablesValidationPanel extends AbstractImportPreviewWorkItemTablesValidationPanel {

    public ImportPreviewWorkItemTablesValidationPanel(@NotNull UiContext context, @NotNull JIFrame iframe) {
        super(context, iframe);
        // The panel and message widgets are created by the superclass constructor before these
        // texts are set.
        panel.setTitle(context.localization().getString("validationbar.import.document.marktables.message.title"));
        message.setLabel(context.localization().getString("validationbar.import.document.marktables.message.label"));
    }

}
