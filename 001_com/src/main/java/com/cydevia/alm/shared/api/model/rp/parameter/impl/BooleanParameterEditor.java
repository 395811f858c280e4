/*
 * Edits a boolean parameter with two hyperlink-styled toggle buttons, showing the localized true
 * and false labels side by side in a horizontal panel. The buttons share a radio group, so
 * selecting one deselects the other. A selection is read back as a boolean and written to the
 * parameter, and then the callback is notified. updateUi goes the other way: it pushes the
 * parameter value into the toggles and disables them while the value is inherited. The constructor
 * registers the handler, syncs the UI, adds the panel, and fills the switch menu last. Widget
 * parameters get an inherited-value menu item; other parameters get page parameter definition
 * items.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BooleanParameterEditor<T extends BooleanParameterImpl> extends SimpleParameterEditor<T> {

    @NotNull
    private final SharedPanel composite;

    @NotNull
    private final SharedToggleButton trueLabel;

    @NotNull
    private final SharedToggleButton falseLabel;

    /**
     * Only the two buttons registered in addChangeHandler take part in this group, and the
     * selection listener fires through it.
     */
    @NotNull
    private final SharedRadioButtonGroup radioButtonGroup = new SharedRadioButtonGroup();

    public BooleanParameterEditor(@NotNull T parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);
        composite = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-rpe-booleanParameter-composite");
        composite.add(trueLabel = createHyperlink().setLabel(getBooleanLabel(context, true)));
        composite.add(falseLabel = createHyperlink().setLabel(getBooleanLabel(context, false)));
        composite.setSize(falseLabel, "100%");
        addChangeHandler();
        // Runs once both buttons exist, so the initial toggle state matches parameter.value(),
        // which is never null because it falls back to the page default and then false.
        updateUi();
        contentPanel.add(composite);
        fillSwitcher();
    }

    @NotNull
    /*package*/ static String getBooleanLabel(@NotNull SharedContext context, boolean value) {
        if (value) {
            return context.localization().getString("richpages.parameter.boolean.true");
        }
        return context.localization().getString("richpages.parameter.boolean.false");
    }

    @NotNull
    private SharedToggleButton createHyperlink() {
        return context.create().button().toggle().setStyle().hyperlink().workAsRadioButton(true);
    }


    private void fillSwitcher() {
        if (isWidgetParameter()) {
            // The callback given to the inherited-parameter menu item copies the inherited value
            // into this parameter before refreshing and passing the notification on.
            switchButton.addMenuItem(getInheritedParameterProvider().getMenuItem(context, new ParameterEditorCallback.SubAdapter(callback) {
                @Override
                public void valueChanged() {
                    @SuppressWarnings("unchecked")
                    T inheritedParameter = (T) getInheritedParameterProvider().inheritedParameter();
                    // When no inherited parameter is available, the current value stays as it is,
                    // but the UI is still refreshed and the change is still reported.
                    if (inheritedParameter != null) {
                        // Assigns the field directly, because going through setValue would call
                        // breakInheritance on the provider.
                        parameter.value = inheritedParameter.value;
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
        trueLabel.setToggled(parameter.value());
        // Exactly one of the two toggles is on, because both are derived from the same resolved
        // boolean.
        falseLabel.setToggled(!parameter.value());
        // An inherited value is shown but cannot be edited until inheritance is switched off.
        boolean enabled = !isInherited();
        trueLabel.setEnabled(enabled);
        falseLabel.setEnabled(enabled);
    }


    private void addChangeHandler() {
        radioButtonGroup.registerButton(trueLabel);
        radioButtonGroup.registerButton(falseLabel);
        radioButtonGroup.setSelectionListener(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                boolean newValue = getSelectValueFomUi();
                // The parameter is written only when the selection differs from the stored value,
                // so clicking the already selected link fires neither the callback nor dependency
                // processing.
                if (parameter.value() != newValue) {
                    parameter.setValue(newValue);
                    callback.valueChanged();
                    processDependenciesIfIsSource();
                }
            }
        });
    }

    @Override
    protected void validate() {
        // Commits the current selection even when it is unchanged, and setValue also breaks
        // inheritance.
        parameter.setValue(getSelectValueFomUi());
    }

    private boolean getSelectValueFomUi() {
        // Compares by identity against the true button, so a group with nothing selected
        // (getSelected returning null) reads as false.
        if (radioButtonGroup.getSelected() == trueLabel) {
            return true;
        }
        return false;
    }
}
