/*
 * Builds and drives the text input of a generic bubble. createWidgets lays out an optional label,
 * the input field, an optional hint button and, when validation is set, a warning icon, then loads
 * the model text into the field. Edits pass from the field to GenericBubbleModel.setText only
 * after validate succeeds. The editor also handles model events, so changes made elsewhere are
 * written back into the field. The listening flag keeps these two directions apart: it is false
 * while initWidgets fills the field, so handle and handleChange ignore any event raised during
 * that write.
 */
package com.cydevia.alm.shared.tracker.query.impl.text;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GenericBubbleEditor implements SharedEventHandler {

    public static final String INPUT_DEBUG = "cydevia-BubblePanel-GenericBubble-MainInputCompositeDebugId";

    private SharedInput inputField;
    /**
     * Stays false until createWidgets has finished and during every initWidgets call; handle and
     * handleChange do nothing while it is false.
     */
    private boolean listening;
    protected final GenericBubbleModel model;
    protected final UiContext context;
    protected String hintMessage;
    protected SharedPanel editorComposite;
    private final InputValidation validation;
    private SharedWidget<?> validationWidget;
    private final String label;

    public GenericBubbleEditor(
        final UiContext context,
        final GenericBubbleModel model,
        final String label,
        final String hint,
        final InputValidation validation) {
        super();

        this.context = context;
        this.model = model;
        this.label = label;
        hintMessage = hint;
        this.validation = validation;
    }

    /**
     * An empty field never clears the model here. Only a non-empty value that differs from the
     * model and passes validation is written. For example, with the model holding "foo" and the
     * field empty, the model keeps "foo".
     */
    public void applyValuesOnClose() {
        final String newValue = getTextFieldValue();

        if (!JSSharedUtil.isEmptyString(newValue)) {
            final String oldValue = model.getText();

            if (!JSSharedUtil.areStringsEqual(oldValue, newValue)) {
                if (validate()) {
                    applyValuesInternal();
                }
            }
        }
    }

    private void applyValuesInternal() {
        model.setText(getTextFieldValue());
    }

    protected String getTextFieldValue() {
        return inputField.getValue();
    }

    public void setFocusLater() {
        inputField.setFocusLater();
    }

    /**
     * @category SharedEventHandler_Implementation
     */
    @Override
    public void handle(@Nullable final SharedEvent event) {
        // A model change reloads the field from the model text and re-runs validation.
        if (listening) {
            initWidgets();
        }
    }

    public GenericBubbleEditor createWidgets(final SharedPanel parentComposite) {
        // editorComposite is assigned inside this call and has to exist before addHint and the
        // validation icon, which both add themselves into it.
        parentComposite.add(editorComposite = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-BubblePanel-GenericBubble-MainComposite"));
        editorComposite.horizontalAlignment().center();

        final SharedPanel inputComposite = context.create().composite()
                .horizontalPanel()
                .setStylePrimaryName("cydevia-BubblePanel-GenericBubble-MainInputComposite");

        if (!JSSharedUtil.isEmptyString(label)) {
            editorComposite.add(
                    context.create().simple().label(label).setStylePrimaryName(
                            "cydevia-BubblePanel-PriorityBubble-ValuesPanel-Label"));
        }

        editorComposite.add(inputComposite);

        createInput(inputComposite);

        // Lets the input container take the full width left beside the label, hint and icon.
        editorComposite.setSize(inputComposite, "100%");

        addHint();

        // The warning icon exists only when validation is set, which is the only case in which
        // validate touches it.
        if (validation != null) {
            editorComposite.add(validationWidget =
                    context.create().simple()
                            .image("/cydevia/ria/images/warning.gif")
                            .setStylePrimaryName("cydevia-BubblePanel-GenericBubble-MainValidation"));
        }

        // The field is filled from the model before events are handled, so the first value shown
        // is the model text.
        initWidgets();
        listening = true;

        return this;
    }

    protected void createInput(@NotNull final SharedPanel inputComposite) {
        inputComposite.add(inputField = context.create().input()
                .plain().setStylePrimaryName("cydevia-BubblePanel-GenericBubble-MainInput"));
        inputField.ensureDebugId(INPUT_DEBUG);
        addInputHandlers();

        inputComposite.setSize(inputField, "100%");
    }

    protected void addInputHandlers() {
        // A committed value change applies the text to the model, if it is valid.
        inputField.setValueChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                handleChange();
            }
        });

        inputField.setChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                // Enter (13) or Escape (27) applies the value, other keys only validate
                if (event != null && (event.getKeyCode() == 13 || event.getKeyCode() == 27)) {
                    handleChange();
                } else {
                    // Other keys only refresh the warning icon; the model is not changed.
                    validate();
                }
            }
        });
    }

    protected void handleChange() {
        if (listening) {
            if (validate()) {
                applyValuesInternal();
            }
        }
    }

    @Nullable
    protected SharedButton addHint() {
        // Without a hint message no button is created and null is returned.
        if (hintMessage != null) {
            // Clicking the button shows the hint text in a browser alert.
            final SharedButton hintButton = context.create()
                    .button()
                    .plain()
                    .setLabel(context.localization().getString("bubblePanel.GenericBubble.Hint.label"))
                    .addClickHandler(new SharedEventHandler() {

                        @Override
                        public void handle(@Nullable final SharedEvent event) {
                            context.browserProxy().alert(hintMessage);
                        }
                    })
                    .setStylePrimaryName("cydevia-BubblePanel-GenericBubble-MainHint");

            editorComposite.add(hintButton);

            return hintButton;
        }

        return null;
    }

    protected void setValue(@Nullable final String text) {
        inputField.setValue(text);
    }

    public void initWidgets() {
        listening = false;
        // The finally block turns listening back on even if setValue or validate throws.
        try {
            setValue(model.getText());
            validate();
        } finally {
            listening = true;
        }
    }

    /**
     * An empty field is always valid and hides the icon. Otherwise the validation's message
     * decides: null means valid. With INTEGER and "12a", the invalid-symbol message is returned,
     * the icon becomes visible with that message as its title, and the result is false.
     */
    protected boolean validate() {
        final String textFieldValue = getTextFieldValue();
        boolean result = true;

        if (validation != null) {
            final String validationMessage = JSSharedUtil.isEmptyString(textFieldValue) ? null : validation.getValidationMessage(
                    context,
                    textFieldValue);
            result = validationMessage == null;
            validationWidget.setVisible(!result);
            validationWidget.setTitle(validationMessage);
        }
        return result;
    }
}
