/*
 * Renders a wiki macro for editing the LDAP connection and user synchronization settings, and for
 * starting a user sync on demand. render copies the macro's WikiLdapSyncMacroData into the field
 * data. It then draws a sync panel, an info box and a two-column form wrapped in a
 * WikiComponentToolbar, and wires change handlers that mark the toolbar as dirty. The toolbar's
 * save sends the form, serialized by buildXML, through the wiki service. Save and revert both push
 * the returned data back into the widgets through setValues. The widget fields are created only
 * during render, so most other methods need render to have run first.
 */
package com.cydevia.alm.ui.shared.wiki.ldap;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSIntegerEditor;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the widgets of one rendered form in instance fields, so each render call replaces the
 * references used by save, revert and buildXML.
 */
public class WMRLdapSync extends DefaultWikiMacroRenderer {

    /**
     * Layout data shared by every label cell in both grids.
     */
    private static final GridLayout.Data layoutData = new GridLayout.Data(css().LabelStyleClass());
    /**
     * Layout data for the input cell next to a label; it is shared like layoutData but not final.
     */
    private static GridLayout.Data width80percent = new GridLayout.Data(css().width80percent());

    /**
     * Two CSS class names joined by a space, so each text box gets both the width and the input
     * style.
     */
    private static String inputStyle = css().width80percent() + " " + css().inputStyle();
    /**
     * The async wiki service is passed through CydeviaRPCRB.setTo before use, and both the sync
     * and the save/revert calls go through it.
     */
    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));

    /**
     * Marks the toolbar dirty on any keyup, whether or not the key changed the text; the event and
     * target are ignored.
     */
    private IJSEventHandler textBoxHandler = new IJSEventHandler() {

        public void handleEvent(com.google.gwt.user.client.Event event, com.google.gwt.dom.client.Node target) {
            // toolbar is assigned in render before addHandlers registers this handler, so it is
            // not null when a key event arrives.
            toolbar.dataChanged(true);
        }
    };

    /**
     * Change listener for the editor models (size limit and the three mapping lists); each model
     * change marks the toolbar dirty.
     */
    private JSEditorModel.DefaultListener listener = new JSEditorModel.DefaultListener() {
        @Override
        public void dataChanged() {
            toolbar.dataChanged(true);
        }
    };

    private JSCheckBox enabledBox;
    private JSCheckBox allowedForWebservicesBox;
    private JSCheckBox allowedForESignaturesBox;
    private JTextBox baseDNBox;
    private JTextBox bindDNBox;
    private JTextBox groupDNBox;
    private JTextBox groupMemeberAttributeBox;
    private JTextBox LDAPHostBox;
    private JTextBox userIdAttributeBox;
    private JTextBox searchFilterBox;
    private JSCheckBox searchSubTreeBox;

    /**
     * The three mapping editors are read-only unless LDAP sync is enabled and the user has modify
     * permission.
     */
    private TextListEditor descriptionMappingsEditor;
    private TextListEditor emailMappingsEditor;
    private TextListEditor nameMappingsEditor;
    private JSIntegerEditor searchSizeLimitEditor;

    private WikiComponentToolbar toolbar;
    /**
     * Set at the start of render and read by every add method; handleSave does not reassign it.
     */
    private WikiLdapSyncMacroData data;

    /**
     * Each holder wraps one mapping editor at a fixed width, and enableInputs sets the editor into
     * its holder again.
     */
    private HTMLContainer emailMappingsHolder;
    private HTMLContainer descriptionMappingsHolder;
    private HTMLContainer nameMappingsHolder;

    /**
     * createBox and updateBox supply the two flags for synchronizeUsers; they are read-only while
     * sync is disabled.
     */
    private JSCheckBox createBox;
    private JSCheckBox updateBox;
    private JButton syncButton;

    @Override
    public void render(final IHTMLBuilder builder, WikiMacro macro) {
        // Must come first, since every later widget reads its initial value and its permission
        // flag from data.
        data = (WikiLdapSyncMacroData) macro.data;

        HTMLComposite userSync = new HTMLComposite();
        // Two-column grid, so each label and control added in sequence forms one row.
        userSync.setLayout(new GridLayout(2, "10", null, "border: 1px solid #BABABA;", false));

        userSync.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.createUsers") + ":"), layoutData);
        // Starts unchecked and is read-only when sync is disabled in the loaded data.
        createBox = new JSCheckBox("createBox", false, data.enabled == false);
        userSync.addChild(createBox, null);

        userSync.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.updateUsers") + ":"), layoutData);
        updateBox = new JSCheckBox("updateBox", false, data.enabled == false);
        userSync.addChild(updateBox, null);

        userSync.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.userSync") + ":"), layoutData);
        // Clicking shows a progress image, runs the sync with the current create and update
        // choices, and shows the report in a window once it returns.
        syncButton = new JButton(Localization.getString("administration.userManagement.synchronize.button"), null,
                Localization.getString("administration.userManagement.startSynchronization"), new IJSEventHandler() {

                    @Override
                    public void handleEvent(Event event, Node target) {
                        toolbar.setInfoMessage("<img src='/cydevia/ria/images/progress.gif'/>");
                        // The checkbox states are read at click time, not when the button is
                        // built.
                        service.synchronizeUsers(createBox.isChecked(), updateBox.isChecked(),
                                new RPCRegisteredCallback<WikiLdapSyncReport>() {
                                    @Override
                                    public void callback(WikiLdapSyncReport result) {
                                        // The window is registered as a child of the builder's
                                        // parent widget, which is why builder is final and
                                        // captured by this callback.
                                        LdapSyncReportWindow window = new LdapSyncReportWindow(result);
                                        builder.getParentWidget().registerChild(window);
                                        window.show();
                                        // Replaces the progress image, but only on this success
                                        // callback.
                                        toolbar.setInfoMessage(Localization.getString("administration.userManagement.ldapSyncCompleted"));
                                    }
                                });
                    }
                }, !data.enabled || !data.hasModifyPermission, null);
        userSync.addChild(syncButton, null);
        // Registers the panel with the parent widget before rendering it; the info box and the
        // toolbar below follow the same order.
        builder.getParentWidget().registerChild(userSync);
        userSync.render(builder);

        builder.appendHTML("<br/>");
        HTMLContainer infoBox = new HTMLContainer();
        infoBox.setCssClass("infomessage");
        infoBox.setHTMLContent("<span>" + Localization.getString("definition.info") + ":</span>"
                + Localization.getString("administration.userManagement.ldapInfoBox"));
        builder.getParentWidget().registerChild(infoBox);
        infoBox.render(builder);
        builder.appendHTML("<br /><br />");

        HTMLComposite composite = new HTMLComposite();
        // Grid for the settings form; createLDAPConfig fills it and the toolbar wraps it.
        composite.setLayout(new GridLayout(2, "10", null, "width:100%;", false));

        // Built before createLDAPConfig because addHandlers registers callbacks that call
        // toolbar.dataChanged.
        toolbar = new WikiComponentToolbar(composite, true, false, data.hasModifyPermission) {

            @Override
            protected String validateEditor() {
                // No client-side validation: null means the form always passes.
                return null;
            }

            @Override
            protected boolean isEditorEmpty() {
                // The form is never treated as empty.
                return false;
            }

            @Override
            protected void handleSave(final ToolbarActionCallback callback) {
                // Sends the whole form as XML; the reply carries the settings as stored, which are
                // then shown again.
                service.saveLdapSync(buildXML(), new RPCRegisteredCallback<WikiResultData>() {

                    @Override
                    public void callback(WikiResultData result) {
                        // This local variable shadows the field data; only the widgets are updated
                        // from it.
                        WikiLdapSyncMacroData data = (WikiLdapSyncMacroData) result.resultData;
                        setValues(data);
                        // Sync controls follow the saved enabled flag: the button is enabled and
                        // the create and update boxes become editable exactly when it is true.
                        syncButton.setEnabled(data.enabled);
                        createBox.setReadOnly(!data.enabled);
                        updateBox.setReadOnly(!data.enabled);
                        callback.done(null);
                    }
                });
            }

            @Override
            protected void handleRevert(final ToolbarActionCallback callback) {
                // a null configuration brings back the stored settings
                service.saveLdapSync(null, new RPCRegisteredCallback<WikiResultData>() {

                    @Override
                    public void callback(WikiResultData result) {
                        // Only the form widgets are reset here; the sync button and the create and
                        // update boxes keep their state.
                        setValues((WikiLdapSyncMacroData) result.resultData);
                        callback.done(null);

                    }
                });

            }

        };

        toolbar.setCreateDeleteButtonVisible(false);
        // Location of the settings file, passed on to the toolbar.
        toolbar.setPathToXMLFile(".cydevia/user-management/ldap-config.xml");

        // Fills the composite before the toolbar renders it.
        createLDAPConfig(composite);

        builder.getParentWidget().registerChild(toolbar);
        toolbar.render(builder);
    }

    /**
     * Builds three sections in a fixed order. addEnableLDAPSync must run before the mapping
     * editors, because they read enabledBox, and addHandlers must run last, once every widget
     * exists.
     */
    private void createLDAPConfig(@NotNull HTMLComposite composite) {
        addSectionHeader(composite, Localization.getString("administration.userManagement.LDAPServerConnectionSettings"));
        addLDAPHost(composite);
        addUserIdAttribute(composite);
        addBaseDN(composite);
        addSearchFilter(composite);
        addSearchSubTree(composite);
        addSearchSizeLimit(composite);
        addGroupDN(composite);
        addGroupMemberAttribute(composite);
        addBindDN(composite);

        addSectionHeader(composite, Localization.getString("administration.userManagement.userSynchronizationWithLDAP"));
        addEnableLDAPSync(composite);
        addNameMappings(composite);
        addDescriptionMappings(composite);
        addEmailMappings(composite);

        addSectionHeader(composite, Localization.getString("administration.userManagement.alternativeAuthenticationViaLDAP"));
        addAllowForWebservices(composite);
        addAllowForESignatures(composite);

        addHandlers();
    }

    private void addSectionHeader(@NotNull HTMLComposite composite, @NotNull String text) {
        // Builds an h2 fragment holding the section title.
        HtmlFragmentBuilder builder = ClientUiContext.getInstance().createHtmlFragmentBuilderFor().gwt();
        builder.tag().h2().append().text(text);
        builder.finished();
        GridLayout.Data headerLayoutData = new GridLayout.Data();
        // Spans both grid columns so the header takes a whole row.
        headerLayoutData.colspan = 2;
        composite.addChild(new HTMLSimpleContainer(builder.toString()), headerLayoutData);
    }

    private void addEnableLDAPSync(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.enableLDAPSync") + ":"), layoutData);
        // Editable only with modify permission; its callback in addHandlers toggles the mapping
        // editors.
        enabledBox = new JSCheckBox("enabled", data.enabled, !data.hasModifyPermission);
        composite.addChild(enabledBox, width80percent);
    }

    private void addLDAPHost(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.LDAPHost") + ":"), layoutData);
        LDAPHostBox = new JTextBox("LDAPHost", data.LDAPHost, !data.hasModifyPermission, true, inputStyle);
        // The read-only state is also set explicitly after construction, and the same pattern is
        // used for each text box below.
        LDAPHostBox.setReadOnly(!data.hasModifyPermission);
        composite.addChild(LDAPHostBox, width80percent);
    }

    private void addUserIdAttribute(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.userIdAttribute") + ":"), layoutData);
        userIdAttributeBox = new JTextBox("userIdAttribute", data.userIdAttribute, !data.hasModifyPermission, true, inputStyle);
        userIdAttributeBox.setReadOnly(!data.hasModifyPermission);
        composite.addChild(userIdAttributeBox, width80percent);
    }

    private void addBaseDN(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.baseDN") + ":"), layoutData);
        baseDNBox = new JTextBox("baseDN", data.baseDN, !data.hasModifyPermission, true, inputStyle);
        baseDNBox.setReadOnly(!data.hasModifyPermission);
        composite.addChild(baseDNBox, width80percent);
    }

    private void addSearchFilter(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.searchFilter") + ":"), layoutData);
        searchFilterBox = new JTextBox("searchFilter", data.searchFilter, !data.hasModifyPermission, true, inputStyle);
        searchFilterBox.setReadOnly(!data.hasModifyPermission);
        composite.addChild(searchFilterBox, width80percent);
    }

    private void addSearchSubTree(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.searchSubTree") + ":"), layoutData);
        searchSubTreeBox = new JSCheckBox("searchSubTree", data.searchSubTree, !data.hasModifyPermission);
        searchSubTreeBox.setReadOnly(!data.hasModifyPermission);
        composite.addChild(searchSubTreeBox, width80percent);
    }

    private void addSearchSizeLimit(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.searchSizeLimit") + ":"), layoutData);
        searchSizeLimitEditor = new JSIntegerEditor();
        // The editor starts from the stored size limit and is read-only without modify permission.
        searchSizeLimitEditor.createModel(data.searchSizeLimit, null, null, false, !data.hasModifyPermission, !data.hasModifyPermission, false);
        searchSizeLimitEditor.getModel().setReadOnly(!data.hasModifyPermission);
        // Keeps the editor in edit mode at once rather than waiting for a click.
        searchSizeLimitEditor.setEditOnDemand(false);
        composite.addChild(searchSizeLimitEditor, width80percent);
    }

    private void addGroupDN(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.groupDN") + ":"), layoutData);
        groupDNBox = new JTextBox("groupDN", data.groupDN, !data.hasModifyPermission, true, inputStyle);
        groupDNBox.setReadOnly(!data.hasModifyPermission);
        composite.addChild(groupDNBox, width80percent);
    }

    private void addGroupMemberAttribute(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.groupMemberAttribute") + ":"), layoutData);
        groupMemeberAttributeBox = new JTextBox("groupMemberAttribute", data.groupMemberAttribute, !data.hasModifyPermission, true, inputStyle);
        groupMemeberAttributeBox.setReadOnly(!data.hasModifyPermission);
        composite.addChild(groupMemeberAttributeBox, width80percent);
    }

    private void addBindDN(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.bindDN") + ":"), layoutData);
        bindDNBox = new JTextBox("bindDN", data.bindDN, !data.hasModifyPermission, true, inputStyle);
        bindDNBox.setReadOnly(!data.hasModifyPermission);
        composite.addChild(bindDNBox, width80percent);
    }

    private void addNameMappings(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.nameMappings") + ":"), layoutData);
        nameMappingsHolder = new HTMLContainer();
        nameMappingsHolder.setStyles("width: 300px;");

        nameMappingsEditor = new TextListEditor();
        // Each stored mapping string becomes one list item.
        nameMappingsEditor.createModel(createEnumOptions(data.nameMappings), null, null, false, data.hasModifyPermission, data.hasModifyPermission,
                false);
        // Read-only unless the enabled box is checked and the user may modify.
        nameMappingsEditor.getModel().setReadOnly(!enabledBox.isChecked() || !data.hasModifyPermission);
        nameMappingsEditor.setDisplayHeader(false);
        nameMappingsEditor.setEditOnDemand(false);
        nameMappingsHolder.setContent(nameMappingsEditor);
        composite.addChild(nameMappingsHolder, null);
    }

    private void addDescriptionMappings(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.descriptionMappings") + ":"), layoutData);
        descriptionMappingsHolder = new HTMLContainer();
        descriptionMappingsHolder.setStyles("width: 300px;");

        descriptionMappingsEditor = new TextListEditor();
        descriptionMappingsEditor.createModel(createEnumOptions(data.descriptionMappings), null, null, false, data.hasModifyPermission,
                data.hasModifyPermission, false);
        descriptionMappingsEditor.getModel().setReadOnly(!enabledBox.isChecked() || !data.hasModifyPermission);
        descriptionMappingsEditor.setDisplayHeader(false);
        descriptionMappingsEditor.setEditOnDemand(false);
        descriptionMappingsHolder.setContent(descriptionMappingsEditor);
        composite.addChild(descriptionMappingsHolder, null);
    }

    private void addEmailMappings(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.emailMappings") + ":"), layoutData);
        emailMappingsHolder = new HTMLContainer();
        emailMappingsHolder.setStyles("width: 300px;");

        emailMappingsEditor = new TextListEditor();
        emailMappingsEditor
                .createModel(createEnumOptions(data.emailMappings), null, null, false, data.hasModifyPermission, data.hasModifyPermission, false);
        emailMappingsEditor.getModel().setReadOnly(!enabledBox.isChecked() || !data.hasModifyPermission);
        emailMappingsEditor.setDisplayHeader(false);
        emailMappingsEditor.setEditOnDemand(false);
        emailMappingsHolder.setContent(emailMappingsEditor);
        composite.addChild(emailMappingsHolder, null);
    }

    private void addAllowForWebservices(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.allowForWebservices") + ":"), layoutData);
        allowedForWebservicesBox = new JSCheckBox("allowedForWebservicesBox", data.allowedForWebservices, !data.hasModifyPermission);
        composite.addChild(allowedForWebservicesBox, width80percent);
    }

    private void addAllowForESignatures(@NotNull HTMLComposite composite) {
        composite.addChild(new HTMLTextWidget(Localization.getString("administration.userManagement.allowForESignatures") + ":"), layoutData);
        // Reuses the element id of the webservices box.
        allowedForESignaturesBox = new JSCheckBox("allowedForWebservicesBox", data.allowedForESignatures, !data.hasModifyPermission);
        composite.addChild(allowedForESignaturesBox, width80percent);
    }

    private void addHandlers() {
        // Without modify permission no change handlers are attached, so the toolbar is never
        // marked dirty from this form.
        if (!data.hasModifyPermission) {
            return;
        }
        enabledBox.setValueChangedCallback(new IJSCallback() {

            @Override
            public void callBack() {
                // Sets the three mapping editors editable or read-only to match the box, then
                // marks the form dirty.
                enableInputs(enabledBox.isChecked());
                toolbar.dataChanged(true);
            }
        });

        // Every text box and editor model reports a change through the shared handler or listener,
        // so any edit marks the toolbar dirty.
        LDAPHostBox.setHandler("keyup", textBoxHandler, true);
        userIdAttributeBox.setHandler("keyup", textBoxHandler, true);
        baseDNBox.setHandler("keyup", textBoxHandler, true);
        searchFilterBox.setHandler("keyup", textBoxHandler, true);
        searchSizeLimitEditor.getModel().addListener(listener);
        groupDNBox.setHandler("keyup", textBoxHandler, true);
        groupMemeberAttributeBox.setHandler("keyup", textBoxHandler, true);
        bindDNBox.setHandler("keyup", textBoxHandler, true);
        nameMappingsEditor.getModel().addListener(listener);
        descriptionMappingsEditor.getModel().addListener(listener);
        emailMappingsEditor.getModel().addListener(listener);

        // One callback is shared by both authentication checkboxes and the search subtree checkbox,
        // because each only needs to mark the form as changed.
        IJSCallback callback = new IJSCallback() {
            @Override
            public void callBack() {
                toolbar.dataChanged(true);
            }
        };

        allowedForWebservicesBox.setValueChangedCallback(callback);
        allowedForESignaturesBox.setValueChangedCallback(callback);
        searchSubTreeBox.setValueChangedCallback(callback);
    }

    /**
     * Wraps each string as a JSEnumOption, passing the same string as both of its first two
     * arguments. An empty list gives an empty result; a null list throws in the loop.
     */
    private List<IJSListItem> createEnumOptions(List<String> mappings) {
        List<IJSListItem> items = new ArrayList<IJSListItem>();
        for (String mapping : mappings) {
            items.add(new JSEnumOption(mapping, mapping, null));
        }
        return items;
    }

    /**
     * Copies server data into every form widget, rebuilding the list models from fresh options. It
     * then calls enableInputs with the enabled box's new state, so the mapping editors match it.
     */
    private void setValues(WikiLdapSyncMacroData data) {
        enabledBox.setChecked(data.enabled);
        allowedForWebservicesBox.setChecked(data.allowedForWebservices);
        allowedForESignaturesBox.setChecked(data.allowedForESignatures);
        baseDNBox.setValue(data.baseDN);
        bindDNBox.setValue(data.bindDN);
        groupDNBox.setValue(data.groupDN);
        groupMemeberAttributeBox.setValue(data.groupMemberAttribute);
        LDAPHostBox.setValue(data.LDAPHost);
        userIdAttributeBox.setValue(data.userIdAttribute);
        searchFilterBox.setValue(data.searchFilter);
        searchSubTreeBox.setChecked(data.searchSubTree);
        descriptionMappingsEditor.getModel().setData(createEnumOptions(data.descriptionMappings));
        emailMappingsEditor.getModel().setData(createEnumOptions(data.emailMappings));
        nameMappingsEditor.getModel().setData(createEnumOptions(data.nameMappings));
        searchSizeLimitEditor.getModel().setData(data.searchSizeLimit);
        enableInputs(enabledBox.isChecked());
    }

    /**
     * Sets the read-only state of the three mapping editors from one flag, with no permission
     * check. Its callers are the enabled box's callback, which exists only with modify permission,
     * and setValues.
     */
    private void enableInputs(boolean enabled) {
        descriptionMappingsEditor.getModel().setReadOnly(!enabled);
        emailMappingsEditor.getModel().setReadOnly(!enabled);
        nameMappingsEditor.getModel().setReadOnly(!enabled);
        // Each model fires its change before its holder gets the editor again; this also reaches
        // the shared listener, so the toolbar is marked dirty.
        descriptionMappingsEditor.getModel().fireDataChanged();
        descriptionMappingsHolder.setContent(descriptionMappingsEditor);
        emailMappingsEditor.getModel().fireDataChanged();
        emailMappingsHolder.setContent(emailMappingsEditor);
        nameMappingsEditor.getModel().fireDataChanged();
        nameMappingsHolder.setContent(nameMappingsEditor);
    }

    /**
     * Serializes the form into an ldap-config document whose element names match the widgets'
     * fields. Booleans become "true" or "false" through string concatenation.
     */
    protected String buildXML() {
        XMLBuilder builder = new XMLBuilder("ldap-config");

        addElementValue(builder, "enabled", enabledBox.isChecked() + "");
        addElementValue(builder, "allowedForWebservices", allowedForWebservicesBox.isChecked() + "");
        addElementValue(builder, "allowedForESignatures", allowedForESignaturesBox.isChecked() + "");
        addElementValue(builder, "ldapHost", LDAPHostBox.getValue());
        addElementValue(builder, "userIdAttribute", userIdAttributeBox.getValue());
        addElementValue(builder, "baseDN", baseDNBox.getValue());
        addElementValue(builder, "searchFilter", searchFilterBox.getValue());
        // The element is named searchSubtree, with a lowercase t.
        addElementValue(builder, "searchSubtree", "" + searchSubTreeBox.isChecked());
        // The size limit is turned into text by concatenating it with an empty string.
        addElementValue(builder, "searchSizeLimit", "" + searchSizeLimitEditor.getModel().getData());
        addElementValue(builder, "groupDN", groupDNBox.getValue());
        addElementValue(builder, "groupMemberAttribute", groupMemeberAttributeBox.getValue());
        addElementValue(builder, "bindDN", bindDNBox.getValue());

        // Moves below a new mappings element, so the three lists nest inside it.
        builder.addBelow("mappings");

        // The lists are written in the order name, email, description, which is not the order of
        // the form.
        addEnumOptionsList(builder, "nameMappings", nameMappingsEditor.getModel().getData(), "mapping");
        addEnumOptionsList(builder, "emailMappings", emailMappingsEditor.getModel().getData(), "mapping");
        addEnumOptionsList(builder, "descriptionMappings", descriptionMappingsEditor.getModel().getData(), "mapping");

        // Returns to the root before producing the final string.
        builder.upToRoot();

        return builder.toString();
    }

    @Override
    public boolean checkDiscardChanges() {
        // Lets the page be left at once when the toolbar reports the form as saved; otherwise the
        // user is asked to confirm.
        return toolbar.isSaved() ? true : askForConfirmation();

    }
}
