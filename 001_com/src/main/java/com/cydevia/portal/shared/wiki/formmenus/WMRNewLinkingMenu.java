/*
 * Dialog configuration for creating a linking menu. On OK it opens the linking menu page for the
 * type and view selected in the inherited combo boxes. The button text and the dialog title are
 * the same localized string.
 */
package com.cydevia.portal.shared.wiki.formmenus;

import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.wiki.AbstractWMRNewFormConfig;
import com.cydevia.reina.web.shared.localization.Localization;

/**
 * Create new form wizard.
 * 
 */
public class WMRNewLinkingMenu extends AbstractWMRNewFormConfig {

    @Override
    protected String getButtonLabel() {
        return Localization.getString("administration.workItems.createNewLinkingMenu");
    }

    @Override
    protected void handleOK() {
        // The selected text and value of each combo become query parameters, so each combo needs a
        // selection. For example, Task/t1 with Main/h1 gives
        // #page:workitems/linkingmenu?typeName=Task&typeId=t1&hatId=h1&hatName=Main.
        NavigationControler
                .getInstance()
                .navigate(
                        new StringBuilder().append("#page:workitems/linkingmenu?typeName=")
                                .append(typesCombo.getSelectedItem().getText()).append("&typeId=")
                                .append(typesCombo.getSelectedItem().getValue()).append("&hatId=")
                                .append(viewsCombo.getSelectedItem().getValue())
                                .append("&hatName=").append(viewsCombo.getSelectedItem().getText())
                                .toString());
    }

    @Override
    protected String getDialogLabel() {
        return Localization.getString("administration.workItems.createNewLinkingMenu");
    }

}
