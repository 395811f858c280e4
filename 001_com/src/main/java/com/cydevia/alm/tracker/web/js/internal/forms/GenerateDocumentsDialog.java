/*
 * Dialog that wraps a GenerateDocumentsPage with a localized title and a fixed 600×500 size; the
 * caller chooses whether it is modal.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class GenerateDocumentsDialog extends Dialog<GenerateDocumentsPage> {
    public GenerateDocumentsDialog(@NotNull GenerateDocumentsPage page, boolean modal) {
        super(page, Localization.getString("variants.documents.dialog.title"), modal);
        setWidth(600);
        setHeight(500);
    }
}
