/*
 * Builds radio buttons that share one generated group id and keeps the whole group's styling in
 * step. Whenever any of its buttons reports a value change, every button gains or loses the
 * "selected" dependent style according to its current value.
 */
package com.cydevia.alm.client.widget.input;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.SharedRadioButton;
import com.cydevia.alm.shared.widget.input.SharedRadioButtonGroup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientRadioButtonGroup implements SharedRadioButtonGroup {

    /**
     * A static counter shared by all groups, so successive groups get radioGroup1, radioGroup2 and
     * so on.
     */
    private static int groupNumber = 0;
    private static final String groupIdPrefix = "radioGroup";

    private String groupId;
    @NotNull
    private StrictList<ClientRadioButton> buttons = new StrictListImpl<ClientRadioButton>();
    /**
     * One handler instance is registered on every button this group creates.
     */
    @NotNull
    private ButtonGroupValueChangeHandler buttonGroupValueChangeHandler = new ButtonGroupValueChangeHandler();

    public ClientRadioButtonGroup() {
        this.createNewUniqueGroupId();
    }

    private void createNewUniqueGroupId() {
        groupNumber++;
        this.groupId = groupIdPrefix + groupNumber;
    }

    @NotNull
    @Override
    public SharedRadioButton createRadioButton() {
        final ClientRadioButton button = new ClientRadioButton(this.groupId);
        this.buttons.add(button);
        button.addValueChangeHandler(this.buttonGroupValueChangeHandler);
        return button;
    }

    private class ButtonGroupValueChangeHandler implements SharedEventHandler {

        @Override
        public void handle(@Nullable final SharedEvent event) {
            for (final ClientRadioButton button : ClientRadioButtonGroup.this.buttons) {
                // Both the newly selected and the deselected buttons are restyled, because the
                // loop visits all of them.
                button.setStyleDependentName("selected", button.getValue());
            }
        }
    }
}
