/*
 * Dialog configuration for creating a topics configuration. OK leads to the topic configuration
 * page for the chosen view only. The button and the dialog share one localized title.
 */
package com.cydevia.portal.shared.wiki.topics;

import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.wiki.AbstractWMRNewFormConfig;
import com.cydevia.reina.web.shared.localization.Localization;

/**
 * Create new topics wizard.
 * 
 */
public class WMRNewTopics extends AbstractWMRNewFormConfig {

    @Override
    protected String getButtonLabel() {
        return Localization.getString("administration.portal.createNewTopicsConfiguration");
    }

    @Override
    protected boolean configureType() {
        return false;
    }

    @Override
    protected void handleOK() {
        // The URL carries only hatId and hatName, so view h1 named Main gives
        // #page:portal/topicconfiguration?hatId=h1&hatName=Main.
        NavigationControler.getInstance().navigate(
                new StringBuilder().append("#page:portal/topicconfiguration?hatId=")
                        .append(viewsCombo.getSelectedItem().getValue()).append("&hatName=")
                        .append(viewsCombo.getSelectedItem().getText()).toString());
    }

    @Override
    protected String getDialogLabel() {
        return Localization.getString("administration.portal.createNewTopicsConfiguration");
    }

}
