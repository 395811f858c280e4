/*
 * Tree-edit counterpart of the assignee selector: the constructor builds the same placeholder
 * JSUser, with id _autoassign and the localized automatic label, and stores it in the inherited
 * specialItemStart item.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.MultiSelectorForTreeedit;
import com.cydevia.reina.web.shared.localization.Localization;

public class AssigneeSelectorForTreeEdit extends MultiSelectorForTreeedit {

    public AssigneeSelectorForTreeEdit() {
        JSUser autoassign = new JSUser();
        autoassign.setId("_autoassign");
        autoassign.setName(Localization.getString("definition.automatic"));
        specialItemStart = new JComboBox.ComboBoxItem<>(Localization.getString("definition.automatic"),  null, null, null,
                autoassign, null);
    }
}
