/*
 * Text-box editor for string parameters: it mirrors the parameter value in a plain input, writes
 * text back on key-up and value-change events, and notifies the callback. The wasChange flag
 * records that the value moved since dependencies were last processed, so processing runs on
 * commit (a value-change event or Enter) instead of on every keystroke. A menu on the switch
 * button either links the parameter to an inherited one or offers page-parameter definition items.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.SharedInput;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringParameterEditor<T extends StringParameterImpl<?, ?>> extends SimpleParameterEditor<T> {

    @NotNull
    private final SharedInput input;

    private boolean wasChange;

    public StringParameterEditor(@NotNull T parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);

        input = context.create().input().plain()
                .ensureDebugId(StringParameterImpl.INPUT_DEBUG_ID)
                .setStylePrimaryName("cydevia-rpe-stringParameter-input");

        addInputHandlers();
        // The initial sync fills the input from the current value and disables it when the value
        // is inherited.
        updateUi();

        contentPanel.add(input);

        fillSwitcher();
    }

    private void fillSwitcher() {
        if (isWidgetParameter()) {
            switchButton.addMenuItem(getInheritedParameterProvider().getMenuItem(context, new ParameterEditorCallback.SubAdapter(callback) {
                @Override
                public void valueChanged() {
                    RichPageParameterInternal inheritedParameter = getInheritedParameterProvider().inheritedParameter();
                    if (inheritedParameter != null) {
                        // The inherited value is assigned to the field directly instead of through
                        // setValue, which would break the inheritance that was just chosen.
                        parameter.value = parameter.getValueFromInheritedParameter(inheritedParameter);
                    }
                    updateUi();
                    super.valueChanged();
                }
            }));
        } else {
            addPageParameterDefinitionMenuItems();
        }
    }

    @Override
    protected void updateUi() {
        input.setValue(parameter.value);
        // Inherited values are read-only in the input.
        input.setEnabled(!isInherited());
    }

    private void addInputHandlers() {
        input.setValueChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                inputChanged();
                if (wasChange) {
                    processDependenciesIfIsSource();
                    wasChange = false;
                }
            }
        });
        input.addKeyUpHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                inputChanged();
                // Key-ups only update the value; dependencies are processed on Enter, and only if
                // something changed.
                if ((event != null) && event.isKey().enter() && wasChange) {
                    processDependenciesIfIsSource();
                    wasChange = false;
                }
            }
        });
    }

    /**
     * Comparing with the stored value means repeated events with unchanged text trigger neither
     * setValue nor the callback.
     */
    private boolean inputChanged() {
        String oldValue = parameter.value();
        String value = input.getValue();
        if (!ObjectUtils.areEqual(oldValue, value)) {
            parameter.setValue(value);
            callback.valueChanged();
            wasChange = true;
            return true;
        }
        return false;
    }

    @Override
    public void validate() {
        // Always stores the input text, which through setValue also breaks inheritance; the base
        // validate calls this only when no inheritance exists.
        parameter.setValue(input.getValue());
    }

}
