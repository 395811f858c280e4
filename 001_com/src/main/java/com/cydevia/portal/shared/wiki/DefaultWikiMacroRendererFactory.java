/*
 * Maps a wiki macro to the object that turns it into HTML. The map is keyed on the macro's name.
 * Each call to getRenderer creates a new renderer instance, so no two macros share a renderer.
 * That matters for stateful renderers such as WMRConfiguration, which keeps its own container and
 * RPC proxy. Any name with no branch of its own gets a DefaultWikiMacroRenderer, so an unknown
 * macro still renders. To support a new macro, add one more name comparison that returns a new
 * instance of its renderer.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.alm.ui.shared.wiki.WMRLocalization;
import com.cydevia.alm.ui.shared.wiki.WMRReactivateCydevia;
import com.cydevia.alm.ui.shared.wiki.WMRXMLEditor;
import com.cydevia.alm.ui.shared.wiki.autoassign.WMRAutoAssignmentDetail;
import com.cydevia.alm.ui.shared.wiki.autoassign.WMRAutoAssignmentForm;
import com.cydevia.alm.ui.shared.wiki.autocreate.WMRAutoCreate;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.WMRCalculatedFieldsDetail;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.WMRCalculatedFieldsForm;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.WMRRecalcFields;
import com.cydevia.alm.ui.shared.wiki.languages.WMRLanguage;
import com.cydevia.alm.ui.shared.wiki.ldap.WMRLdapSync;
import com.cydevia.alm.ui.shared.wiki.license.WMRLicenseUsage;
import com.cydevia.alm.ui.shared.wiki.license.WMRLicenseUsageOverview;
import com.cydevia.alm.ui.shared.wiki.license.WMRUsersFileEditor;
import com.cydevia.alm.ui.shared.wiki.linking.WMRLinking;
import com.cydevia.alm.ui.shared.wiki.notifications.WMRNotificationLayoutsForm;
import com.cydevia.alm.ui.shared.wiki.notifications.WMRNotificationSettings;
import com.cydevia.alm.ui.shared.wiki.notifications.WMRNotifications;
import com.cydevia.alm.ui.shared.wiki.planning.WMRPlanning;
import com.cydevia.alm.ui.shared.wiki.readonly.WMRNewReadOnlyFields;
import com.cydevia.alm.ui.shared.wiki.readonly.WMRReadOnlyFields;
import com.cydevia.alm.ui.shared.wiki.repositories.WMRRepositoriesForm;
import com.cydevia.alm.ui.shared.wiki.repositories.WMRRepository;
import com.cydevia.alm.ui.shared.wiki.repositories.resourcetraceability.WMRRtExecutionRenderer;
import com.cydevia.alm.ui.shared.wiki.scheduler.WMRSchedulerStartStop;
import com.cydevia.alm.ui.shared.wiki.testing.WMRTestingConfiguration;
import com.cydevia.alm.ui.shared.wiki.useraccountvault.WMRUserAccountVault;
import com.cydevia.portal.shared.wiki.formfilter.WMRFormFilter;
import com.cydevia.portal.shared.wiki.formfilter.WMRNewFormFilter;
import com.cydevia.portal.shared.wiki.formlayout.WMRNewFormLayout;
import com.cydevia.portal.shared.wiki.formmenus.WMRNewLinkedMenu;
import com.cydevia.portal.shared.wiki.formmenus.WMRNewLinkingMenu;
import com.cydevia.portal.shared.wiki.topics.WMRNewTopics;

/**
 * The single implementation of IWikiMacroRendererFactory shown here. It has no fields, so one
 * instance can serve any number of calls.
 */
public class DefaultWikiMacroRendererFactory implements IWikiMacroRendererFactory {
    @Override
    public IWikiMacroRenderer getRenderer(WikiMacro macro) {
        // The macro itself must not be null, because its name is read right away. Only the name
        // decides the renderer. Parameters, children and attached data are left for the chosen
        // renderer to read.
        String name = macro.getName();
        // Each test puts the literal first, so a null name makes every comparison false and ends
        // in the default renderer instead of throwing. Matching is exact and case-sensitive. For
        // example, "Table" does not match "table" and gets the default renderer.
        if ("table".equals(name)) {
            return new WMRTable();
        } else if ("style".equals(name)) {
            return new WMRStyle();
        } else if ("section".equals(name)) {
            return new WMRSection();
        } else if ("column".equals(name)) {
            return new WMRColumn();
        } else if ("regiontitle".equals(name)) {
            return new WMRRegiontitle();
        } else if ("hint".equals(name)) {
            return new WMRHint();
        } else if ("quote".equals(name)) {
            return new WMRQuote();
        } else if ("pre".equals(name)) {
            return new WMRPre();
        } else if ("code".equals(name)) {
            return new WMRCode();
        } else if ("image".equals(name)) {
            return new WMRImage();
        } else if ("portallink".equals(name)) {
            return new WMRPortalLink();
        } else if ("configuration".equals(name)) {
            return new WMRConfiguration();
        } else if ("formfilter".equals(name)) {
            return new WMRFormFilter();
        } else if ("readonlyfields".equals(name)) {
            return new WMRReadOnlyFields();
        } else if ("newformfilter".equals(name)) {
            return new WMRNewFormFilter();
        } else if ("newlanguage".equals(name)) {
            return new WMRNewLanguage();
        } else if ("language".equals(name)) {
            return new WMRLanguage();
        } else if ("newreadonlyfields".equals(name)) {
            return new WMRNewReadOnlyFields();
        } else if ("newtopics".equals(name)) {
            return new WMRNewTopics();
        } else if ("newformlayout".equals(name)) {
            return new WMRNewFormLayout();
        } else if ("new-linked-menu".equals(name)) {
            return new WMRNewLinkedMenu();
        } else if ("new-linking-menu".equals(name)) {
            return new WMRNewLinkingMenu();
        } else if ("xmleditor".equals(name)) {
            return new WMRXMLEditor();
        } else if ("notifications".equals(name)) {
            return new WMRNotifications();
        } else if ("notification-settings".equals(name)) {
            return new WMRNotificationSettings();
        } else if ("notification-layouts".equals(name)) {
            return new WMRNotificationLayoutsForm();
        } else if ("planning".equals(name)) {
            return new WMRPlanning();
        } else if ("linking".equals(name)) {
            return new WMRLinking();
        } else if ("attach".equals(name)) {
            return new WMRAttach();
        } else if ("calculated-fields-form".equals(name)) {
            return new WMRCalculatedFieldsForm();
        } else if ("calculated-fields-detail".equals(name)) {
            return new WMRCalculatedFieldsDetail();
        } else if ("hyperlink".equals(name)) {
            return new WMRHyperlink();
        } else if ("autocreate".equals(name)) {
            return new WMRAutoCreate();
        } else if ("user-account-vault".equals(name)) {
            return new WMRUserAccountVault();
        } else if ("ldap-sync".equals(name)) {
            return new WMRLdapSync();
        } else if ("recalc-fields".equals(name)) {
            return new WMRRecalcFields();
        } else if ("scheduler-start-stop".equals(name)) {
            return new WMRSchedulerStartStop();
        } else if ("autoassignment-form".equals(name)) {
            return new WMRAutoAssignmentForm();
        } else if ("repositories".equals(name)) {
            return new WMRRepositoriesForm();
        } else if ("repository".equals(name)) {
            return new WMRRepository();
        } else if ("autoassignment-detail".equals(name)) {
            return new WMRAutoAssignmentDetail();
        } else if ("users-file".equals(name)) {
            return new WMRUsersFileEditor();
        } else if ("license-usage".equals(name)) {
            return new WMRLicenseUsage();
        } else if ("license-usage-overview".equals(name)) {
            return new WMRLicenseUsageOverview();
        } else if ("testing-configuration".equals(name)) {
            return new WMRTestingConfiguration();
        } else if ("localization".equals(name)) {
            return new WMRLocalization();
        } else if ("reactivate-cydevia".equals(name)) {
            return new WMRReactivateCydevia();
        } else if ("executeRTConfigurationButton".equals(name)) {
            return new WMRRtExecutionRenderer();
        } else  {
            // The fallback for unknown and null names. The caller always gets a usable renderer
            // and never null.
            return new DefaultWikiMacroRenderer();
        }
    }
}
