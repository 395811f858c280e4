/*
 * Builds a dialog for editing a parameter's label and id. While the user types a label, the id
 * field is filled with an ASCII id converted from it, until the user edits the id field directly;
 * two flags keep the dialog's own writes to the id field from counting as manual edits. OK trims
 * both values, then requires both to be present, the id to contain only allowed characters, and
 * the id to be unique according to the callback. Only if all checks pass does it set the
 * parameter's label, report the id to the callback and close. Subclasses can add form rows in
 * createContent and extend handleOk.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.AsciiConverterUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedFormPanel;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterSetupDialog<T extends RichPageParameterInternal> {

    public static final String ID_INPUT_DEBUG_ID = "cydevia-ParameterSetup-idInput";
    public static final String LABEL_INPUT_DEBUG_ID = "cydevia-ParameterSetup-labelInput";
    
    /**
     * Serves both the automatic id conversion and the validation on OK, so generated ids follow
     * the same rules that OK enforces.
     */
    private static final InvalidChars invalidCharacters = InvalidChars.RICH_PAGE_PARAMETERS;
    
    @NotNull
    protected final T parameter;
    @NotNull
    protected final UiContext context;
    @NotNull
    protected final ParameterEditorCallback callback;
    @NotNull
    protected final SharedDialog dialog;
    @NotNull
    protected final SharedInput labelInput;
    @NotNull
    protected final SharedInput idInput;
    /**
     * True only while the dialog itself is writing into the id field.
     */
    private boolean changedByMe;
    /**
     * Once set, it is never reset during the dialog's lifetime, so automatic filling stops for
     * good.
     */
    private boolean targetEditedManually;
    protected SharedFormPanel panel;
    protected SharedButton okButton;

    public ParameterSetupDialog(@NotNull T parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        this.parameter = parameter;
        this.context = context;
        this.callback = callback;

        // A 300 by 240 dialog; it is created before initialize, which fills it.
        this.dialog = context.create().composite().dockLayoutDialog(300, 240, false);
        this.labelInput = context.create().input().plain().ensureDebugId(LABEL_INPUT_DEBUG_ID);
        this.idInput = context.create().input().plain().ensureDebugId(ID_INPUT_DEBUG_ID);
        
        // Runs from the constructor, so subclass overrides of initialize or createContent execute
        // before the subclass's own field initializers.
        initialize();
    }

    protected void initialize() {
        this.dialog.title(context.localization().getString("richpages.parameterSetupDialog.title"));
        
        labelInput.setValue(parameter.label());
        // The id comes from the callback, not from the parameter.
        idInput.setValue(callback.getId());

        addLabelHandlers();
        addIdHandlers();
        createFormPanel();
        createButtons();
    }

    private void addLabelHandlers() {
        SharedEventHandler handler = new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (targetEditedManually) {
                    return;
                }
                // The converted id arrives through the callback and replaces the whole id field.
                AsciiConverterUtils.convertToAsciiId(labelInput.getValue(), invalidCharacters, context, new ICallback<String>() {
                    @Override
                    public void callback(String converted) {
                        // The finally block resets the flag even if setValue throws, so any id
                        // handler triggered by this write is not taken as a manual edit.
                        changedByMe = true;
                        try {
                            idInput.setValue(converted);
                        } finally {
                            changedByMe = false;
                        }
                    }
                });
            }
        };
        
        labelInput.addKeyUpHandler(handler);
        labelInput.setChangeHandler(handler);
    }

    private void addIdHandlers() {
        SharedEventHandler handler = new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (changedByMe) {
                    return;
                }
                // Any key-up in the id field counts as a manual edit, even one that leaves the
                // text unchanged.
                targetEditedManually = true;
            }
        };
        
        idInput.addKeyUpHandler(handler);
        idInput.setChangeHandler(handler);
    }
    
    private void createFormPanel() {
        this.panel = context.create().composite().formPanel();
        this.panel.add(context.localization().getString("richpages.parameterSetupDialog.label"), labelInput);
        this.panel.add(getIdFieldLabel(), idInput);
        // Rows 0 and 1 are the label and id added above, so createContent can only append rows
        // after them.
        this.panel.setRequired(0, true);
        this.panel.setRequired(1, true);
        createContent();
        this.dialog.setContent(this.panel);
    }

    @NotNull
    private String getIdFieldLabel() {
        return context.localization().getString("richpages.parameterSetupDialog.id");
    }
    
    protected void createContent() {
    }

    private void createButtons() {
        this.okButton = this.dialog.addGreenButton(context.localization().getString("definition.ok"), false).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // The boolean result is ignored here; on failure the dialog stays open because
                // close is only reached on success.
                handleOk();
            }
        });
        this.dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    protected boolean handleOk() {
        // Values are trimmed first, so a label of only spaces counts as empty.
        String label = labelInput.getValue().trim();
        String id = idInput.getValue().trim();
        if (label.isEmpty() || id.isEmpty()) {
            context.browserProxy().alert(context.localization().getString("richpages.parameterSetupDialog.enterLabelAndId"));
            return false;
        }
        // A non-null message means the id is invalid; the message is shown as is.
        String validationMessage = invalidCharacters.validateField(id, getIdFieldLabel());
        if (validationMessage != null) {
            this.context.browserProxy().alert(validationMessage);
            return false;
        }
        if (!callback.isIdUnique(id)) {
            context.browserProxy().alert(context.localization().getString("richpages.parameterSetupDialog.parameterWithIdExists"));
            return false;
        }
        // The label is applied before the callback hears about the id, so the callback sees the
        // updated parameter.
        this.parameter.setLabel(label);
        this.callback.parameterSetupFinished(id);
        this.dialog.close();
        return true;
    }

    public void show(@Nullable SharedWidget parent) {
        this.dialog.show(parent);
        // Focus is requested later, after the dialog has been shown.
        this.labelInput.setFocusLater();
    }
}
