package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog that shows a message with a confirmation button, which runs the callback and closes the
 * dialog; a cancel button and a "don't show again" check box can be added. Once the user chose not
 * to see it again, showing it runs the callback at once.
 */
public class SharedConfirmationDialog extends SharedDelegateWidget<SharedDialog, SharedConfirmationDialog> implements SharedDialog {

    /**
     * The stored key is this prefix plus the caller's key. For example, "delete" is stored as
     * "confirmationDialog.dontShowAgain.delete", which keeps it apart from other UI data keys.
     */
    private static final String DONT_SHOW_AGAIN_PREFIX = "confirmationDialog.dontShowAgain.";

    @NotNull
    private final UiContext context;
    @NotNull
    private final SharedDialog dialog;
    @NotNull
    private final Runnable callback;
    @NotNull
    private final SharedButton confirmationButton;
    @Nullable
    private SharedButton cancelButton;
    @Nullable
    private String dontShowAgainKey;
    @Nullable
    private SharedWidget<?> content;

    public SharedConfirmationDialog(@NotNull UiContext context, @NotNull String message, @NotNull final Runnable callback) {
        this.context = context;
        this.callback = callback;
        this.dialog = context.create().composite().dialog();
        // The message widget is kept in a field so that addDontShowAgainCheckbox can wrap it
        // together with the check box later.
        this.content = context.create().simple().htmlLabel(message);
        dialog.setContent(content);
        // autoClose is true, so a click closes the dialog in addition to running the handler
        // below.
        confirmationButton = dialog.addButton(context.localization().getString("definition.ok"), true);
        confirmationButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // The same callback runs when show() finds the stored "don't show again" choice.
                // It must therefore work whether or not the dialog was ever visible.
                callback.run();
            }
        });
    }

    /**
     * Every SharedDialog call not overridden with extra logic goes through to this inner dialog.
     */
    @Override
    protected SharedWidget<?> getDelegate() {
        return dialog;
    }

    /**
     * Adds a cancel button that closes the dialog and calls the handler, if any.
     */
    @NotNull
    public SharedConfirmationDialog addCancelButton(@Nullable SharedEventHandler handler) {
        // Each call adds another cancel button. Only the latest one is kept, so only it can be
        // relabelled.
        cancelButton = dialog.addButton(context.localization().getString("definition.cancel"), true);
        if (handler != null) {
            cancelButton.addClickHandler(handler);
        }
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

    /**
     * Adds a check box with which the user stops this dialog (known by the key) from being shown
     * again; the choice is kept in the user's UI data.
     */
    @NotNull
    public SharedConfirmationDialog addDontShowAgainCheckbox(@NotNull String key) {
        // The handler below reads this field at click time, so calling this method again redirects
        // clicks on the earlier check box to the new key too.
        this.dontShowAgainKey = DONT_SHOW_AGAIN_PREFIX + key;
        final SharedCheckbox checkbox = context.create().button().checkbox()
                .setLabel(context.localization().getString("definition.dontShowAgain"));
        checkbox.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // The value is written on every click, unchecked included, so unticking the box
                // undoes an earlier choice.
                context.uiData().setBoolean(dontShowAgainKey, checkbox.getValue());
            }
        });
        // The panel holds the current message and the check box. The content field keeps pointing
        // at the message, not at this panel.
        SharedPanel panel = context.create().composite().verticalPanel();
        // content is null here only after an earlier setContent(null).
        if (content != null) {
            panel.add(content);
        }
        panel.add(checkbox);
        dialog.setContent(panel);
        return this;
    }

    @NotNull
    @Override
    public SharedConfirmationDialog addButtonSeparator(int width) {
        dialog.addButtonSeparator(width);
        return this;
    }

    @NotNull
    @Override
    public SharedButton addButton(@NotNull String label, boolean autoClose) {
        return dialog.addButton(label, autoClose);
    }

    @NotNull
    @Override
    public SharedButton addGreenButton(@NotNull String label, boolean autoClose) {
        return dialog.addGreenButton(label, autoClose);
    }

    @NotNull
    @Override
    public SharedConfirmationDialog setCloseHandler(@Nullable SharedEventHandler closeHandler) {
        dialog.setCloseHandler(closeHandler);
        return this;
    }

    @NotNull
    @Override
    public SharedConfirmationDialog setModal(boolean modal) {
        dialog.setModal(modal);
        return this;
    }

    @NotNull
    @Override
    public SharedConfirmationDialog center() {
        dialog.center();
        return this;
    }

    @NotNull
    @Override
    public SharedConfirmationDialog close() {
        dialog.close();
        return this;
    }

    /**
     * Shows the dialog, or runs the callback at once when the user chose not to see it again.
     */
    @NotNull
    @Override
    public SharedConfirmationDialog show(@Nullable SharedWidget referenceWidget) {
        // The stored choice is read on every show, so a change made elsewhere in the UI data takes
        // effect the next time.
        if (dontShowAgainKey != null && context.uiData().getBoolean(dontShowAgainKey)) {
            // The callback runs inside show() and the dialog is never displayed.
            callback.run();
        } else {
            dialog.show(referenceWidget);
        }
        return this;
    }

    @NotNull
    @Override
    public SharedConfirmationDialog showXButton(boolean show) {
        dialog.showXButton(show);
        return this;
    }

    @NotNull
    @Override
    public SharedConfirmationDialog setResizeable(boolean resizeable) {
        dialog.setResizeable(resizeable);
        return this;
    }

    @NotNull
    @Override
    public SharedConfirmationDialog setResizeHandler(@Nullable SharedEventHandler resizeHandler) {
        dialog.setResizeHandler(resizeHandler);
        return this;
    }

    @NotNull
    @Override
    public SharedConfirmationDialog setResizeMoveHandler(@Nullable SharedEventHandler resizeMoveHandler) {
        dialog.setResizeMoveHandler(resizeMoveHandler);
        return this;
    }

    @Override
    public boolean isShown() {
        return dialog.isShown();
    }

    @NotNull
    @Override
    public SharedConfirmationDialog setCloseOnEscape(boolean closeOnEscape) {
        dialog.setCloseOnEscape(closeOnEscape);
        return this;
    }

    @NotNull
    @Override
    public SharedConfirmationDialog title(@NotNull String title) {
        dialog.title(title);
        return this;
    }

    @NotNull
    @Override
    public SharedConfirmationDialog errorMessage(@NotNull String message, @Nullable SharedButton... buttons) {
        dialog.errorMessage(message, buttons);
        return this;
    }

    /**
     * Replaces the message with the given widget.
     */
    @NotNull
    @Override
    public SharedConfirmationDialog setContent(@Nullable SharedWidget<?> content) {
        // If called after addDontShowAgainCheckbox, this replaces the panel that holds the check
        // box. The key stays set, so show() still honours a stored choice.
        this.content = content;
        dialog.setContent(content);
        return this;
    }

    @NotNull
    @Override
    public SharedConfirmationDialog addContentContainerStyle(@NotNull String style) {
        dialog.addContentContainerStyle(style);
        return this;
    }
}
