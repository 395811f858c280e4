/*
 * Client-side factory that builds a new GWT-backed widget on each call, one method for each input
 * kind in the shared factory interface. It keeps the UiContext given at construction and hands it
 * to the widgets whose constructors take one. The plain, password, text area, rich text, date
 * picker, radio group, file upload and highlight widgets are built without it.
 */
package com.cydevia.alm.client.widget.input;

import com.cydevia.alm.client.widget.input.hightligharea.ClientHighlightTextArea;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedDateOnlyInput;
import com.cydevia.alm.shared.widget.input.SharedDatePicker;
import com.cydevia.alm.shared.widget.input.SharedFileUpload;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.input.SharedInputFactory;
import com.cydevia.alm.shared.widget.input.SharedPopupList;
import com.cydevia.alm.shared.widget.input.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.shared.widget.input.SharedRichTextPreview;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;
import com.cydevia.alm.shared.widget.input.SharedTextArea;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedHighlightTextArea;
import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientInputFactory implements SharedInputFactory {

    /**
     * Shared by every widget built here that needs a context; it is set once and never replaced.
     */
    @NotNull
    private final UiContext context;

    public ClientInputFactory(@NotNull final UiContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public SharedInput plain() {
        return new ClientInput();
    }

    @Override
    @NotNull
    public SharedInput password() {
        // The password variant is the ClientInput subclass that wraps a password box.
        return new ClientPasswordInput();
    }

    @Override
    @NotNull
    public SharedInputValidation inputValidation(@NotNull final SharedInputValidation.ValueValidator validator) {
        // The validator is passed through unchanged, together with the stored context.
        return new ClientInputValidation(this.context, validator);
    }

    @Override
    @NotNull
    public SharedTextArea textArea() {
        return new ClientTextArea();
    }

    @Override
    @NotNull
    public SharedRichTextArea richTextArea(final boolean forNewDLE) {
        // The flag is passed straight to the rich text area's constructor.
        return new ClientRichTextArea(forNewDLE);
    }

    @Override
    @NotNull
    public SharedRichTextPreview richTextPreview() {
        return new ClientRichTextPreview();
    }

    @Override
    @NotNull
    public SharedSearchComponent search() {
        // The search component receives the result of context.create() instead of the stored
        // context.
        return new ClientSearchComponent(this.context.create());
    }

    @Override
    @NotNull
    public SharedDateOnlyInput dateOnly() {
        return new ClientDateOnlyInput(this.context);
    }

    @NotNull
    @Override
    public SharedDatePicker datePicker() {
        return new ClientDatePicker();
    }

    @Override
    @NotNull
    public <T extends SharedItem> SharedCombo<T> combo() {
        // The combo and the popup list take the context; their element type is fixed only by the
        // caller's type argument.
        return new ClientCombo<T>(this.context);
    }

    @Override
    @NotNull
    public <E extends SharedItem> SharedPopupList<E> popupList() {
        return new ClientPopupList<E>(this.context);
    }

    @Override
    @NotNull
    public SharedRadioButtonGroup radioButtonGroup() {
        return new ClientRadioButtonGroup();
    }

    @Override
    @NotNull
    public SharedFileUpload fileUpload() {
        return new ClientFileUpload();
    }

    @NotNull
    @Override
    public SharedHighlightTextArea hightlightTextArea(@Nullable final String mode, @Nullable final String tags) {
        // Mode and tags may be null and are handed unchanged to the highlight text area.
        return new ClientHighlightTextArea(mode, tags);
    }

}
