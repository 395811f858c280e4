/*
 * Builds a localized confirmation dialog that asks whether to save, and ties its buttons to the
 * callbacks given by the caller. Confirming runs the save callback, and the cancel ("don't save
 * now") button runs the cancel callback if there is one. The dialog is built once in the
 * constructor, so show only displays the instance that already exists.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedConfirmationDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleSaveDocumentFieldsDialog {

    @NotNull
    private UiContext context;

    /**
     * Assigned by createDialog during construction, so show always finds it set.
     */
    private SharedConfirmationDialog dialog;

    @NotNull
    private Runnable saveCallback;

    @Nullable
    private Runnable cancelCallback;

    public DleSaveDocumentFieldsDialog(@NotNull UiContext context, @NotNull Runnable saveCallback, @Nullable Runnable cancelCallback) {
        this.context = context;
        this.saveCallback = saveCallback;
        this.cancelCallback = cancelCallback;
        createDialog();
    }

    private void createDialog() {
        dialog = context.create().composite().confirmationDialog(
                context.localization().getString("dialog.savefields.message"),
                new Runnable() {
                    @Override
                    public void run() {
                        saveCallback.run();
                    }
                });
        dialog.title(context.localization().getString("dialog.savefields.title"));
        // A cancel button is added explicitly, and its label and tooltip are set a few lines
        // below.
        dialog.addCancelButton(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                fireCancelCallback();
            }
        });
        dialog.setConfirmationButtonLabelAndTooltip(context.localization().getString("definition.save"), context.localization().getString("dialog.savefields.button.save.tooltip"));
        dialog.setCancelButtonLabelAndTooltip(context.localization().getString("dialog.savefields.button.dontSaveNow"), context.localization().getString("dialog.savefields.button.dontSaveNow.tooltip"));
    }

    /**
     * cancelCallback is optional, so when it is null a cancel click runs nothing from this class.
     */
    private void fireCancelCallback() {
        if (cancelCallback != null) {
            cancelCallback.run();
        }
    }

    /**
     * parentWidget may be null; the properties sidebar passes null.
     */
    public void show(@Nullable SharedWidget parentWidget) {
        dialog.show(parentWidget);
    }
}
