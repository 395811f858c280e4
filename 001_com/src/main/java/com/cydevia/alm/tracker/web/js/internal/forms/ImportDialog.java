/*
 * Wraps an ImportDialogPage for the given import type in a dialog fixed at 500 by 350, with its
 * title chosen from that type.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.alm.tracker.web.internal.shared.JSImportData;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class ImportDialog extends Dialog<ImportDialogPage> {

    public ImportDialog(String importType) {
        super(new ImportDialogPage(importType), getTitle(importType), true);

        setWidth(500);
        setHeight(350);
    }

    /**
     * The modules and single-module types get their own titles; any other value, null included,
     * gets the work-items title.
     */
    private static String getTitle(String importType) {
        if (JSImportData.JSImporter.IMPORT_TYPE_MODULES.equals(importType)) {
            return Localization.getString("dialog.import.importModules");
        }
        if (JSImportData.JSImporter.IMPORT_TYPE_MODULE.equals(importType)) {
            return Localization.getString("dialog.import.importModule");
        }
        return Localization.getString("dialog.import.importWorkItems");
    }

    public ImportDialogPage getPage() {
        return page;
    }

}
