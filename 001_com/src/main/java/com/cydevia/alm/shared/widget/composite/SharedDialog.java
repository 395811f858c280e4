package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog box with a title, content and a row of buttons.
 */
public interface SharedDialog extends SharedWidget<SharedDialog> {

    /**
     * Returns the dialog, so calls can be chained. The width is an int, as in the other
     * pixel-based setters.
     */
    @NotNull
    SharedDialog addButtonSeparator(int width);

    /**
     * Adds a button; with autoClose the dialog closes when it is clicked.
     */
    @NotNull
    SharedButton addButton(@NotNull String label, boolean autoClose);

    /**
     * Like addButton: returns the button, and autoClose has the same meaning.
     */
    @NotNull
    SharedButton addGreenButton(@NotNull String label, boolean autoClose);

    /**
     * Null is accepted.
     */
    @NotNull
    SharedDialog setCloseHandler(@Nullable SharedEventHandler closeHandler);

    @NotNull
    SharedDialog setModal(boolean modal);

    @NotNull
    SharedDialog center();

    @NotNull
    SharedDialog close();

    /**
     * Shows the dialog next to the given widget.
     */
    @NotNull
    SharedDialog show(@Nullable SharedWidget referenceWidget);

    @NotNull
    SharedDialog showXButton(boolean show);

    @NotNull
    SharedDialog setResizeable(boolean resizeable);

    @NotNull
    SharedDialog setResizeHandler(@Nullable SharedEventHandler resizeHandler);

    @NotNull
    SharedDialog setResizeMoveHandler(@Nullable SharedEventHandler resizeMoveHandler);

    /**
     * The only query here; every other member returns the dialog for chaining.
     */
    boolean isShown();

    @NotNull
    SharedDialog setCloseOnEscape(boolean closeOnEscape);

    @NotNull
    SharedDialog title(@NotNull String title);

    /**
     * Shows an error message in the dialog, with the given buttons.
     */
    @NotNull
    SharedDialog errorMessage(@NotNull String message, @Nullable SharedButton... buttons);

    @NotNull
    SharedDialog setContent(@Nullable SharedWidget<?> content);

    @NotNull
    SharedDialog addContentContainerStyle(@NotNull String style);
}
