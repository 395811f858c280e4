/*
 * Edits the bubble's text in a multi-line highlighting area in SQL mode instead of a single-line
 * field. Blur and the save shortcut (Cmd-S on Mac, Ctrl-S otherwise) commit through handleChange,
 * which skips the generic commit when the area already matches the model text; change events only
 * validate. addHint adds a localized hint button that opens SqlBubbleHintDialog with a message
 * naming the same shortcut.
 */
package com.cydevia.alm.shared.tracker.query.impl.text;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.highlightarea.SharedHighlightTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlBubbleEditor extends GenericBubbleEditor {

    public static final String INPUT_DEBUG = "cydevia-BubblePanel-SqlBubble-MainInputCompositeDebugId";

    private SharedHighlightTextArea multilineInputField;

    public SqlBubbleEditor(@NotNull UiContext context, @NotNull GenericBubbleModel model, @NotNull String label,
            @NotNull InputValidation validation) {
        super(context, model, label, null, validation);
    }

    @Override
    @NotNull
    protected String getTextFieldValue() {
        return multilineInputField.getValue();
    }

    @Override
    public void setFocusLater() {
        // intentionally left empty
    }

    @Override
    protected void createInput(@NotNull SharedPanel inputComposite) {
        // The field is set only here; getTextFieldValue, setValue and needsUpdate all dereference
        // it, so they must run after createInput.
        inputComposite.add(multilineInputField = context.create().input()
                .hightlightTextArea("text/x-sql", null).setStylePrimaryName("cydevia-BubblePanel-SqlBubble-SqlInput"));
        multilineInputField.ensureDebugId(INPUT_DEBUG);

        multilineInputField.setKeyHandler(isMac() ? "Cmd-S" : "Ctrl-S", new Runnable() {

            @Override
            public void run() {
                handleChange();
            }
        });

        // Must follow the assignment above, because addInputHandlers registers handlers on the
        // field.
        addInputHandlers();

        inputComposite.setSize(multilineInputField, "100%");
    }

    private boolean isMac() {
        // Outside the client (GWT.isClient false) this is false, so the shortcut and hint both use
        // Ctrl.
        return GWT.isClient() ? ClientUiContext.getInstance().browserProxy().isMac() : false;
    }

    @Override
    @Nullable
    protected SharedButton addHint() {
        // The shortcut text here must match the key binding set in createInput; the message is
        // kept in the inherited field read by the click handler.
        hintMessage = context.localization().getString("bubblePanel.SQLBubble.Hint",
                new String[] { isMac() ? "Cmd+S" : "Ctrl+S" });

        SharedButton hintButton;
        hintButton = context
                .create()
                .button()
                .plain()
                .setLabel(
                        context.localization().getString("bubblePanel.GenericBubble.Hint.label"))
                .addClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // Each click builds a new dialog, shown with no reference widget.
                        new SqlBubbleHintDialog(context, hintMessage).show(null);
                    }

                })
                .setStylePrimaryName("cydevia-BubblePanel-GenericBubble-MainHint");

        editorComposite.add(hintButton);

        editorComposite.setStyleNameFor(hintButton,
                "cydevia-BubblePanel-GenericBubble-SqlHint");

        return hintButton;
    }

    @Override
    protected void addInputHandlers() {
        multilineInputField.setBlurHandler(new Runnable() {

            @Override
            public void run() {
                handleChange();
            }

        });

        multilineInputField.setChangeHandler(new Runnable() {

            @Override
            public void run() {
                validate();
            }

        });
    }

    public boolean needsUpdate() {
        // A null model text counts as changed, since the area value never equals null.
        return !multilineInputField.getValue().equals(model.getText());
    }

    @Override
    protected void handleChange() {
        // Skipping unchanged text avoids a second commit when a blur follows a save shortcut with
        // no edits in between.
        if (!needsUpdate()) {
            return;
        }
        super.handleChange();
    }

    @Override
    protected void setValue(@Nullable String text) {
        multilineInputField.setValue(text);
    }

}
