package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog that shows a message with a confirmation button, which runs the callback and closes the
 * dialog; a cancel button can be added.
 */
public class SharedConfirmationDialog extends SharedDelegateWidget<SharedConfirmationDialog, SharedConfirmationDialog> {

    @NotNull
    private final UiContext context;
    @NotNull
    private final SharedDialog dialog;
    @NotNull
    private final SharedButton confirmationButton;
    @Nullable
    private SharedButton cancelButton;

    public SharedConfirmationDialog(@NotNull UiContext context, @NotNull String message, @NotNull final Runnable callback) {
        this.context = context;
        this.dialog = context.create().composite().dialog();
        dialog.setContent(context.create().simple().htmlLabel(message));
        confirmationButton = dialog.addButton(context.localization().getString("definition.ok"), true);
        confirmationButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                callback.run();
            }
        });
    }

    @Override
    protected SharedWidget<?> getDelegate() {
        return dialog;
    }

    @NotNull
    public SharedConfirmationDialog title(@NotNull String title) {
        dialog.title(title);
        return this;
    }

    /**
     * Replaces the message with the given widget.
     */
    @NotNull
    public SharedConfirmationDialog setContent(@Nullable SharedWidget<?> content) {
        dialog.setContent(content);
        return this;
    }

    @NotNull
    public SharedConfirmationDialog show(@Nullable SharedWidget<?> referenceWidget) {
        dialog.show(referenceWidget);
        return this;
    }

    @NotNull
    public SharedConfirmationDialog close() {
        dialog.close();
        return this;
    }

    /**
     * Adds a cancel button that closes the dialog and calls the handler.
     */
    @NotNull
    public SharedConfirmationDialog addCancelButton(@NotNull SharedEventHandler handler) {
        cancelButton = dialog.addButton(context.localization().getString("definition.cancel"), true);
        cancelButton.addClickHandler(handler);
        return this;
    }

    @NotNull
    public SharedConfirmationDialog setConfirmationButtonLabelAndTooltip(@NotNull String label, @Nullable String tooltip) {
        confirmationButton.setLabel(label);
        confirmationButton.setTitle(tooltip);
        return this;
    }

    /**
     * Relabels the cancel button; does nothing before {@link #addCancelButton} was called.
     */
    @NotNull
    public SharedConfirmationDialog setCancelButtonLabelAndTooltip(@NotNull String label, @Nullable String tooltip) {
        if (cancelButton != null) {
            cancelButton.setLabel(label);
            cancelButton.setTitle(tooltip);
        }
        return this;
    }
}
