/*
 * Renders an editor for the user autocreate configuration: an enable checkbox, and a global-role
 * multi-selector with its label that are shown only while the box is checked. Both sit in a
 * two-column grid under a toolbar. Save sends XML built from the current widget state to the wiki
 * data service; revert calls the same service method with null. Both then load the returned data
 * back into the widgets. render must run first, because buildXML, setValues and the listeners all
 * use widget fields that only render assigns.
 */
package com.cydevia.alm.ui.shared.wiki.autocreate;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.MultiSelector;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * WikiMacroRenderer for the user autocreate configuration.
 * 
 */
public class WMRAutoCreate extends DefaultWikiMacroRenderer {

    private static final String NAME = "name";
    private static final String ROLE = "role";
    private static final String GLOBAL_ROLES = "globalRoles";
    private static final String ENABLED = "enabled";

    /**
     * One asynchronous service proxy per renderer, used by both toolbar save and revert.
     */
    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));

    private static final String AUTOCREATE_CONFIG = "autocreate-config";

    /**
     * These widget fields stay null until render assigns them; buildXML and setValues read them.
     */
    private MultiSelector roleSelector;
    private JSCheckBox enable;
    private WikiComponentToolbar toolbar;

    private HTMLContainer roleLabelWrapper;
    private HTMLTextWidget roleLabel;
    private HTMLContainer roleWrapper;

    @Override
    public void render(final IHTMLBuilder builder, WikiMacro macro) {
        final WikiAutocreateMacroData data = (WikiAutocreateMacroData) macro.data;
        // With no data only a localized message is written and no toolbar is created, so
        // checkDiscardChanges later finds toolbar null and returns true.
        if (data == null) {
            builder.appendText(Localization.getString("administration.userManagement.autocreateDataNull"));
            return;
        }
        GridLayout.Data column1;
        final HTMLComposite composite = new HTMLComposite();
        // Two columns: labels go in the left one with the label style, controls in the right, so
        // children must be added in label/control pairs.
        GridLayout layout = new GridLayout(2, "10", null, null, false);
        composite.setLayout(layout);
        column1 = new GridLayout.Data(css().LabelStyleClass());

        // The toolbar starts from existsConfiguration and modify permission; validation always
        // passes and the editor never counts as empty.
        toolbar = new WikiComponentToolbar(composite, data.existsConfiguration, false, data.hasModifyPermission) {

            @Override
            protected String validateEditor() {
                return null;
            }

            @Override
            protected boolean isEditorEmpty() {
                return false;
            }

            @Override
            protected void handleSave(final ToolbarActionCallback callback) {
                // The response data is loaded into the widgets and the toolbar's configuration
                // state is updated before callback.done, so the toolbar reflects whatever
                // configuration state the service reports.
                service.saveAutocreate(buildXML(), new RPCRegisteredCallback<WikiResultData>() {

                    @Override
                    public void callback(WikiResultData result) {
                        final WikiAutocreateMacroData data = (WikiAutocreateMacroData) result.resultData;
                        setValues(data);
                        toolbar.updateToolbarConfig(data.existsConfiguration, false);
                        callback.done(null);
                    }
                });
            }

            @Override
            protected void handleRevert(final ToolbarActionCallback callback) {
                // Revert passes null instead of XML and then handles the returned data exactly as
                // save does.
                service.saveAutocreate(null, new RPCRegisteredCallback<WikiResultData>() {

                    @Override
                    public void callback(WikiResultData result) {
                        final WikiAutocreateMacroData data = (WikiAutocreateMacroData) result.resultData;
                        setValues(data);
                        toolbar.updateToolbarConfig(data.existsConfiguration, false);
                        callback.done(null);
                    }
                });
            }
        };

        HTMLTextWidget text = new HTMLTextWidget(Localization.getString("administration.userManagement.enableAutocreate") + ":");
        composite.addChild(text, column1);

        // The third argument is true exactly when the user lacks modify permission.
        enable = new JSCheckBox("", data.enabled, !data.hasModifyPermission);

        enable.setValueChangedCallback(new IJSCallback() {

            @Override
            public void callBack() {
                // Hiding only empties the wrappers; the selector object and its data are kept, so
                // its selection comes back when re-checked and buildXML still reads it while
                // hidden.
                toolbar.dataChanged(true);
                if (enable.isChecked()) {
                    roleLabelWrapper.setContent(roleLabel);
                    roleWrapper.setContent(roleSelector);
                } else {
                    roleLabelWrapper.setHTMLContent("");
                    roleWrapper.setHTMLContent("");
                }

            }
        });
        composite.addChild(enable, null);

        roleLabelWrapper = new HTMLContainer();
        roleLabel = new HTMLTextWidget(Localization.getString("administration.userManagement.globalRoles") + ":");

        // Initial visibility follows data.enabled, matching what the checkbox callback does on
        // later toggles.
        if (data.enabled) {
            roleLabelWrapper.setContent(roleLabel);
        }
        composite.addChild(roleLabelWrapper, column1);

        roleWrapper = new HTMLContainer();
        roleSelector = new MultiSelector();

        // The raw List cast passes the JSRole list to the model; buildXML and notUsed later cast
        // items back to JSRole.
        ArrayList<JSRole> globalRoles = new ArrayList<JSRole>();
        globalRoles.addAll(data.globalRoles);
        roleSelector.createModel((List) globalRoles, ROLE, new ListAllowedValues(data.allowedGlobalRoles), false, data.hasModifyPermission,
                data.hasModifyPermission, false);

        // Any change in the role model marks the toolbar as having unsaved changes.
        roleSelector.getModel().addListener(new JSEditorModel.DefaultListener() {

            @Override
            public void dataChanged() {
                toolbar.dataChanged(true);
            }
        });
        
        roleSelector.setEditOnDemand(false);
        
        if (data.enabled) {
            roleWrapper.setContent(roleSelector);
        }

        composite.addChild(roleWrapper, null);

        // Create/delete is hidden; the toolbar works only on this one fixed configuration file
        // path.
        toolbar.setCreateDeleteButtonVisible(false);
        toolbar.setPathToXMLFile(".cydevia/user-management/" + AUTOCREATE_CONFIG + ".xml");
        builder.getParentWidget().registerChild(toolbar);
        toolbar.render(builder);
    }

    /**
     * Builds XML from the widgets: for checked, with roles A, B, A again and a removed C, the
     * result is autocreate-config holding enabled "true" and a globalRoles element with role
     * name="A" and role name="B". Each addBelow is matched by upOneLevel so the builder ends back
     * at the root.
     */
    protected String buildXML() {
        XMLBuilder xmlBuilder = new XMLBuilder(AUTOCREATE_CONFIG);
        addElementValue(xmlBuilder, ENABLED, enable.isChecked() + "");

        xmlBuilder.addBelow(GLOBAL_ROLES);

        Set<JSRole> usedRoles = new HashSet<JSRole>();

        for (IJSListItem role : roleSelector.getModel().getData()) {
            // Null items, items marked removed and ids already written are skipped.
            if (role != null && !role.isRemoved() && notUsed(role, usedRoles)) {
                JSRole jsRole = (JSRole) role;

                usedRoles.add(jsRole);

                xmlBuilder.addBelow(ROLE);
                xmlBuilder.addAttribute(NAME, jsRole.getId());
                xmlBuilder.upOneLevel();
            }

        }

        xmlBuilder.upOneLevel();

        return xmlBuilder.toString();
    }

    /**
     * Compares by id rather than object equality, so two distinct JSRole objects with the same id
     * count as one; this is a linear scan over the roles written so far.
     */
    private boolean notUsed(IJSListItem role, Set<JSRole> usedRoles) {
        JSRole calledRole = (JSRole) role;
        for (JSRole usedRole : usedRoles) {
            if (usedRole.getId().equals(calledRole.getId())) {
                return false;
            }
        }
        return true;
    }

    private void setValues(WikiAutocreateMacroData data) {
        enable.setChecked(data.enabled);
        // The returned roles go into a new list before being handed to the selector model.
        ArrayList<JSRole> newRoles = new ArrayList<JSRole>(data.globalRoles);
        roleSelector.getModel().setData((List) newRoles);

    }

    /**
     * True when nothing was rendered or everything is saved; otherwise the result of asking the
     * user.
     */
    @Override
    public boolean checkDiscardChanges() {
        if (toolbar == null || toolbar.isSaved()) {
            return true;
        } else {
            return askForConfirmation();
        }
    }

}
