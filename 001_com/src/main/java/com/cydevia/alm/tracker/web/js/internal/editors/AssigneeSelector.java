/*
 * Multi-user selector that offers an automatic-assignment entry: the constructor builds a
 * placeholder JSUser with id _autoassign and the localized automatic label, and stores it as
 * specialItemStart.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.MultiUserSelector;
import com.cydevia.reina.web.shared.localization.Localization;

public class AssigneeSelector extends MultiUserSelector {
 
    public AssigneeSelector() {
        JSUser autoassign = new JSUser();
        autoassign.setId("_autoassign");
        autoassign.setName(Localization.getString("definition.automatic"));
        // The item label and the user's name share one localized string, and every other item slot
        // stays null.
        this.specialItemStart = new JComboBox.ComboBoxItem<>(Localization.getString("definition.automatic"),  null, null, null,autoassign, null);
    }
}
