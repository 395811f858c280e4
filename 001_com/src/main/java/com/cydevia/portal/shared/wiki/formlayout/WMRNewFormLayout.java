/*
 * Dialog configuration for creating a form layout. On OK it sends the user to the form layout page
 * for the type and view chosen in the two combo boxes inherited from AbstractWMRNewFormConfig. The
 * button and the dialog use the same localized title.
 */
package com.cydevia.portal.shared.wiki.formlayout;

import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.wiki.AbstractWMRNewFormConfig;
import com.cydevia.reina.web.shared.localization.Localization;

/**
 * Create new form wizard.
 * 
 */
public class WMRNewFormLayout extends AbstractWMRNewFormConfig {

    @Override
    protected String getButtonLabel() {
        return Localization.getString("administration.workItems.createNewFormLayout");
    }

    @Override
    protected void handleOK() {
        // Both combos need a selected item, since each getSelectedItem() result is read directly.
        // For example, type Task/t1 and view Main/h1 give
        // #page:workitems/formlayout?typeName=Task&typeId=t1&hatId=h1&hatName=Main.
        NavigationControler
                .getInstance()
                .navigate(
                        new StringBuilder().append("#page:workitems/formlayout?typeName=")
                                .append(typesCombo.getSelectedItem().getText()).append("&typeId=")
                                .append(typesCombo.getSelectedItem().getValue()).append("&hatId=")
                                .append(viewsCombo.getSelectedItem().getValue())
                                .append("&hatName=").append(viewsCombo.getSelectedItem().getText())
                                .toString());
    }

    @Override
    protected String getDialogLabel() {
        return Localization.getString("administration.workItems.createNewFormLayout");
    }

}
