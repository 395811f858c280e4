/*
 * Renders a repository configuration macro as a toolbar plus a grid form whose editors are built
 * from the `RepositoryInfo` field values and editor-type map. In add mode (`addBelow`) a provider
 * combo sits above the form, and each selection rebuilds the form from that provider's template.
 * `getProviderForm` clears and refills the shared `editors` map on every rebuild. `validate` and
 * `getDataForSave` read that map, so they always see the form currently shown. Saving sends
 * `getDataForSave` through the RPC service, replaces `data` with the server result and rebuilds
 * the form. `render` must run first, since every other method reads `data`, `toolbar` or the
 * editors it sets up.
 */
package com.cydevia.alm.ui.shared.wiki.repositories;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.alm.ui.shared.wiki.template.WRProjectTemplates;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.JSBooleanEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSPasswordEditor;
import com.cydevia.reina.web.js.widgets.editors.JSSingleEditor;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WMRRepository extends DefaultWikiMacroRenderer {
    /**
     * Prefix passed to JSSharedUtil.getFieldLabel when looking up the displayed label of a field
     * name or provider id.
     */
    private static final String PROTO = "Repository"; //$NON-NLS-1$
    /**
     * Key of the identifier field: it is moved to the top of the form, is read-only when editing
     * an existing configuration, and is checked for invalid characters and duplicates when adding.
     */
    private static final String FILED_ID = "id"; //$NON-NLS-1$
    /**
     * RPC proxy created by GWT.create and passed through CydeviaRPCRB.setTo; only the toolbar's
     * save handler calls it.
     */
    WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
    WikiComponentToolbar toolbar;
    /**
     * Macro data cast in render; after a successful save it is replaced by the RepositoryInfo the
     * server returns.
     */
    RepositoryInfo data;
    private boolean hasModifyPermission;
    /**
     * Insertion-ordered, so validate reports problems in form order, with the id field first.
     */
    private LinkedHashMap<String, JSSingleEditor> editors = new LinkedHashMap<String, JSSingleEditor>();
    /**
     * Retype editors keyed by the name of the password field they confirm; a rebuild does not
     * clear this map, and entries are overwritten by name.
     */
    private LinkedHashMap<String, JSPasswordEditor> passwordValidators = new LinkedHashMap<String, JSPasswordEditor>();
    private HTMLContainer formContainer;
    private JComboBox<String> providerCombo;
    private HTMLComposite providerComposite;
    /**
     * Last provider selection the user kept; restored into the combo when the p4 info window is
     * closed.
     */
    private JComboBox.ComboBoxItem<String> previouslySelectedItem;
    /**
     * Shown instead of a stored password; if the editor still holds exactly this value, the user
     * has not changed the password.
     */
    public static final String FAKE_PASSWORD = "#$/@ri+on?"; //$NON-NLS-1$
    private static final String P4_PROVIDER_ID = "p4";
    /**
     * Set by getProvidersItems, true only when the templates contain the p4 key.
     */
    private boolean p4Installed;
    /**
     * Only created when p4 is not among the templates, so it can be offered anyway and recognised
     * on selection.
     */
    private JComboBox.ComboBoxItem<String> p4ComboBoxItem;

    @Override
    public void render(final IHTMLBuilder builder, WikiMacro macro) {
        // macro.data must be a RepositoryInfo or null; any other type fails this cast.
        data = (RepositoryInfo) macro.data;
        hasModifyPermission = data != null && data.hasModifyPermission;
        final IHTMLJsContainerWidget parentWidget = builder.getParentWidget();
        // *** RENDER APPROPRIATE FORM

        if (data == null) {
            builder.appendHTML("Repository: Data null"); //$NON-NLS-1$
            return;
        }

        // Anonymous toolbar subclass that routes revert, save and validation back to this
        // renderer.
        toolbar = new WikiComponentToolbar(data.existConfiguration, !data.existConfiguration, data.hasModifyPermission) {

            @Override
            protected void handleRevert(final ToolbarActionCallback callback) {
                // Revert does not restore field values in place; it finishes the action and
                // navigates back to the repositories page, which drops the edits.
                callback.done(null);
                NavigationControler.getInstance().navigate("#page:repositories");
            }

            @Override
            protected void handleSave(final ToolbarActionCallback callback) {
                // Sends the collected values with the project id from the current navigation
                // scope. On success the toolbar is reconfigured, `data` becomes the server result,
                // and the form is rebuilt from it. The provider chooser is hidden because the
                // provider can no longer be changed.
                service.saveRepository(getDataForSave(), NavigationControler.getInstance().getCurrentContext().getScope().getProjectId(),
                        new RPCRegisteredCallback<WikiResultData>() {
                            @Override
                            public void callback(WikiResultData result) {
                                toolbar.updateToolbarConfig(true, false);
                                callback.done(null);
                                data = (RepositoryInfo) result.resultData;
                                formContainer.setContent(getProviderForm(data, new HTMLBuilder(parentWidget)));
                                if (providerComposite != null) {
                                    providerComposite.setVisible(false);
                                }
                            }
                        });
            }

            @Override
            protected boolean isEditorEmpty() {
                // The form is never reported as empty to the toolbar.
                return false;
            }

            @Override
            protected void enableAllInputs(boolean enabled) {
            }

            @Override
            protected String validateEditor() {
                // A non-null string is the error message to show; null means the form passed every
                // check.
                String validate = WMRRepository.this.validate();
                return validate;
            }

            @Override
            protected void handleRemoveProjectConfiguration(final ToolbarActionCallback callback) {
            }
        };

        toolbar.setPathToXMLFile(".cydevia/repositories/repositories.xml"); //$NON-NLS-1$
        toolbar.setCreateDeleteButtonVisible(false);
        toolbar.setRepoLinkVisible(true);
        // Outer bordered div; it is closed by the final appendElementEnd, so element starts and
        // ends must stay paired.
        builder.appendElementStart("div", null, "border:1px solid #BABABA;padding:1px;", null);
        // In add mode the toolbar starts as changed, so a fresh form counts as unsaved and leaving
        // it goes through the confirmation in checkDiscardChanges.
        if (data.addBelow) {
            toolbar.dataChanged(true);
        }

        parentWidget.registerChild(toolbar);
        toolbar.render(builder);

        // ** section
        builder.appendElementStart("div", null, "padding-left:10px;padding-right:10px;padding-bottom:10px;", null);

        // Holds the current provider form; setContent swaps it when the provider changes and after
        // a save.
        formContainer = new HTMLContainer();
        formContainer.setStyles("height:auto;");
        parentWidget.registerChild(formContainer);

        if (data.addBelow) {
            ArrayList<JComboBox.ComboBoxItem<String>> providersItems = getProvidersItems(data.providerTemplates);
            providerCombo = new JComboBox<String>("", providersItems, 100, false, false);
            // Remembered so that cancelling the uninstalled-p4 notice can put the combo back on
            // this item.
            this.previouslySelectedItem = providerCombo.getSelectedItem();
            providerCombo.addListener(new JComboBox.Listener() {
                @Override
                public void selectionChanged() {
                    IHTMLBuilder builder = new HTMLBuilder(parentWidget);
                    // Choosing p4 when it is not installed shows an empty form and an info window.
                    // previouslySelectedItem is left unchanged here, so closing the window
                    // reselects the last real provider.
                    if(!p4Installed && providerCombo.getSelectedItem().equals(p4ComboBoxItem)){
                        formContainer.setContent(getProviderForm(null, builder));
                        createMessageWindow(parentWidget);
                    } else{
                    // The selected item's data is the provider id, which is also the key of its
                    // template in providerTemplates.
                    formContainer.setContent(getProviderForm(data.providerTemplates.get(providerCombo.getSelectedItemData()), builder));
                    previouslySelectedItem = providerCombo.getSelectedItem();
                    }
                }

                @Override
                public void openChanged() {
                }

                private void createMessageWindow(@NotNull final IHTMLJsContainerWidget parentWidget) {
                    final P4LinkInfoWindow window = new P4LinkInfoWindow();
                    parentWidget.registerChild(window);
                    IJSCallback closeCallback = new IJSCallback() {
                        @Override
                        public void callBack() {
                            providerCombo.selectByValue(previouslySelectedItem.getValue());
                            window.close();
                        }
                    };
                    window.setCloseCallback(closeCallback);

                    window.show();
                }
            });
            parentWidget.registerChild(providerCombo);

            providerComposite = new HTMLComposite();
            // Two columns: the "Provider:" label and the combo.
            providerComposite.setLayout(new GridLayout(2, "10", null, "border-bottom:1px solid #BABABA;width:100%;", false));
            builder.getParentWidget().registerChild(providerComposite);

            providerComposite.addChild(new HTMLTextWidget("" + Localization.getString("administration.repositories.provider")
                    + Localization.getString("definition.colon")), new GridLayout.Data(css().LabelStyleClass()));
            providerComposite.addChild(providerCombo, new GridLayout.Data(WRProjectTemplates.css2().width100percent()));
            providerComposite.render(builder);

            // Starts with the first template in the map's insertion order, the same order
            // getProvidersItems used for the combo items. This needs at least one template,
            // because next() on an empty key set throws NoSuchElementException.
            formContainer.setContent(getProviderForm(data.providerTemplates.get(data.providerTemplates.keySet().iterator().next()), builder));
        } else {
            // When editing an existing configuration, the macro data itself supplies the values
            // and editor types.
            formContainer.setContent(getProviderForm(data, builder));
        }

        // Rendered only after its content is set, so the first form is part of the initial output.
        formContainer.render(builder);

        // ** end of section
        builder.appendElementEnd("div"); //$NON-NLS-1$

        // ** end of component
        builder.appendElementEnd("div"); //$NON-NLS-1$
    }

    /**
     * Returns the first failing message, or null. In add mode it first checks the default provider
     * for a duplicate, or checks the id's characters and uniqueness. It then checks every editor
     * for required values and password/retype agreement.
     */
    protected String validate() {

        if (data.addBelow) {
            boolean exist = false;
            // Only one default configuration may exist; existingConfigurations holds the ids
            // already configured.
            if (providerCombo != null && "default".equals(providerCombo.getSelectedItemData())) {
                exist = data.existingConfigurations.contains("default");
                if (exist) {
                    return Localization.getString("administration.repositories.defaultHere");
                }
            } else {
                JSSingleEditor idEditor = editors.get(FILED_ID);
                String id = (String) idEditor.getModel().getData();
                // A null id skips these checks; if the field is required, the loop below reports
                // it.
                if (id != null) {
                    if (!InvalidChars.DOCUMENT.isValidName(id)) {
                        return Localization.getString("validation.invalidCharactersSorry", FILED_ID);
                    }
                    exist = data.existingConfigurations.contains(id);
                    if (exist) {
                        return Localization.getString("administration.repositories.alreadyExists", id);
                    }
                }
            }
        }

        for (String name : editors.keySet()) {
            JSSingleEditor editor = editors.get(name);
            Object editorData = editor.getModel().getData();
            if (editor.getModel().isRequired() && StringUtils.isEmpty((String) editorData)) {
                return Localization.getString("validation.fillRequiredFields");
            }
            if (editor instanceof JSPasswordEditor) {
                JSPasswordEditor passwordEditor = (JSPasswordEditor) editor;
                // An untouched placeholder means the stored password is kept, so there is nothing
                // to compare with the retype box.
                if (StringUtils.areEqual(passwordEditor.getModel().getData(), FAKE_PASSWORD)) {
                    continue;
                }
                JSPasswordEditor passwordValidator = passwordValidators.get(name);
                // A disabled password box is skipped. Otherwise its value must equal the matching
                // retype editor's value.
                if (!passwordEditor.getTextBox().isDisabled() && !StringUtils.areEqual(passwordEditor.getModel().getData(), passwordValidator.getModel().getData())) {
                    return Localization.getString("validation.passwordsAreNotTheSame", getFieldLabel(name));
                }
            }
        }
        return null;
    }

    /**
     * Builds one combo item per template key, labelled through getFieldLabel with PROTO and valued
     * by the provider id. It also resets and recomputes p4Installed. Example: keys [default, svn]
     * give items default, svn and an appended p4 with p4Installed false; keys [git, p4] give two
     * items with p4Installed true.
     */
    private ArrayList<JComboBox.ComboBoxItem<String>> getProvidersItems(LinkedHashMap<String, RepositoryInfo> providerTemplates) {
        ArrayList<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        p4Installed = false;
        for (String providerId : providerTemplates.keySet()) {
            JComboBox.ComboBoxItem<String> item = new JComboBox.ComboBoxItem<String>(JSSharedUtil.getFieldLabel(PROTO, providerId), providerId, null, null, providerId, null);
            items.add(item);
            if(providerId.equals(P4_PROVIDER_ID)){
                p4Installed = true;
            }
        }
        // offer the p4 provider even when it is not installed
        if(!p4Installed) {
            p4ComboBoxItem = new JComboBox.ComboBoxItem<String>(JSSharedUtil.getFieldLabel(PROTO, "p4"), "p4", null, null, "p4", null);
            items.add(p4ComboBoxItem);
        }
        return items;
    }

    /**
     * Clears editors and builds a fresh form. A null providerData gives an empty placeholder, as
     * used for an uninstalled p4. The default provider gets only a message and no editors. Any
     * other provider gets one row per value, plus a retype row after each password field.
     */
    private HTMLComposite getProviderForm(RepositoryInfo providerData, IHTMLBuilder builder) {
        editors.clear();
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new GridLayout(2, "10", null, "width:60%", false));
        builder.getParentWidget().registerChild(composite);

        if (providerData == null) {
            composite.addChild(new HTMLTextWidget(""), new GridLayout.Data(WRProjectTemplates.css2().width100percent()));
            return composite;
        }

        String providerId = (String) providerData.values.get("providerId");
        if (!"default".equals(providerId)) {

            // Moves id to the front: keys [providerId, url, id, user] become [id, providerId, url,
            // user].
            List<String> keys = new ArrayList<String>(providerData.values.keySet());
            if (keys.remove(FILED_ID)) {
                keys.add(0, FILED_ID);
            }

            for (Object element : keys) {
                String name = (String) element;
                Object value = providerData.values.get(name);
                String editorType = providerData.editors.get(name);
                JSSingleEditor editor = null;
                JSPasswordEditor passwordValidator = null;

                // Editor type is matched by substring, case-insensitively, so any type name
                // containing "string" or "boolean" selects that editor.
                if (editorType.toLowerCase().contains("string")) {
                    if (providerData.passwordFields.contains(name)) {
                        // The retype editor is created first so the password editor's listener can
                        // unlock it on the first change.
                        passwordValidator = getPasswordValidator(providerData, name);
                        passwordValidators.put(name, passwordValidator);
                        editor = getPasswordEditor(providerData, name, passwordValidator);
                    } else {
                        editor = getTextEditor(providerData, name, value);
                    }
                } else if (editorType.toLowerCase().contains("boolean")) {
                    editor = getBooleanEditor(providerData, name, value);
                }
                editors.put(name, editor);
                // providerId keeps its editor in the map, so its value is saved, but no row is
                // shown for it.
                if ("providerId".equals(name)) {
                    continue;
                }
                addEditorToComposite(composite, getFieldLabel(name), providerData, name, editor, false);
                if (passwordValidator != null) {
                    addEditorToComposite(composite, getFieldLabel("retypeUserPassword"), providerData, name, passwordValidator, true);
                }
            }
        } else {
            // The message depends on add mode: the default repository will be added, or has
            // already been added.
            composite.addChild(new HTMLTextWidget(data.addBelow ? Localization.getString("administration.repositories.defaultWillBeAdded")
                    : Localization.getString("administration.repositories.defaultWasAdded")), new GridLayout.Data(css().LabelStyleClass()));
            // Fills the second grid column so the message row stays complete.
            composite.addChild(new HTMLTextWidget(""), new GridLayout.Data(WRProjectTemplates.css2().width100percent()));
        }
        return composite;

    }

    /**
     * Adds a label/editor pair as one grid row. The red asterisk marks required fields only, never
     * the retype row.
     */
    private void addEditorToComposite(HTMLComposite composite, String labelText, RepositoryInfo providerData, String name, JSSingleEditor editor, boolean validator) {
        HTMLSimpleContainer label = new HTMLSimpleContainer();
        String required = providerData.requiredFields.contains(name) && !validator ? "<span style='color:red'>*</span>" : "";
        label.setHTMLContent("" + required + labelText + Localization.getString("definition.colon"));
        composite.addChild(label, new GridLayout.Data(css().LabelStyleClass()));
        composite.addChild(editor, new GridLayout.Data(WRProjectTemplates.css2().width100percent()));
    }

    private String getFieldLabel(String name) {
        // Turns "URL" into "Url" before the label lookup, so "serverURL" is looked up as
        // "serverUrl".
        return JSSharedUtil.getFieldLabel(PROTO, name.replaceAll("URL", "Url"));
    }

    /**
     * Copies addBelow, id and name from data, then one value per editor in form order. For the
     * default provider it writes the fixed providerId, id and localized name and ignores the
     * editors.
     */
    protected RepositoryInfo getDataForSave() {
        RepositoryInfo saveData = new RepositoryInfo();
        saveData.addBelow = data.addBelow;
        saveData.id = data.id;
        saveData.name = data.name;
        if (providerCombo != null && "default".equals(providerCombo.getSelectedItemData())) {
            saveData.values.put("providerId", "default");
            saveData.values.put("id", "default");
            saveData.values.put("name", Localization.getString("administration.repositories.defaultName"));
            return saveData;
        }
        for (String name : editors.keySet()) {
            JSSingleEditor editor = editors.get(name);
            if (editor instanceof JSPasswordEditor) {
                JSPasswordEditor passwordEditor = (JSPasswordEditor) editor;
                // unchanged placeholder means the stored password is kept
                if (StringUtils.areEqual(passwordEditor.getModel().getData(), FAKE_PASSWORD)) {
                    // The old data holds the stored password, so an unchanged field sends that
                    // value back instead of the placeholder.
                    saveData.values.put(name, passwordEditor.getModel().getOldData());
                    continue;
                }
            }
            saveData.values.put(name, editor.getModel().getData());
        }
        return saveData;
    }

    private JSSingleEditor getTextEditor(RepositoryInfo providerData, String name, Object value) {

        JSTextEditor textEditor = new JSTextEditor();
        // The id is editable only when adding; for an existing configuration it stays read-only.
        boolean readOnly = FILED_ID.equals(name) && !data.addBelow;
        textEditor.createModel((String) value, null, null, readOnly, true, //
                true, providerData.requiredFields.contains(name));

        // Any edit marks the toolbar as changed, which enables save and makes leaving the page ask
        // for confirmation.
        textEditor.getModel().addListener(new JSEditorModel.Listener() {
            @Override
            public void dataChanged() {
                toolbar.dataChanged(true);
            }

            @Override
            public void allowedValuesChanged() {
            }

            @Override
            public void readOnlyChanged() {
            }

            @Override
            public void canAddChanged() {
            }

            @Override
            public void canRemoveChanged() {
            }

            @Override
            public void requiredChanged() {
            }

            @Override
            public void oldDataChanged() {
            }
        });
        textEditor.setEditOnDemand(false);

        return textEditor;
    }

    private JSSingleEditor getBooleanEditor(RepositoryInfo providerData, String name, Object value) {

        JSBooleanEditor booleanEditor = new JSBooleanEditor();
        // The stored value must be a Boolean; the model is never read-only.
        booleanEditor.createModel((Boolean) value, null, null, false, true, //
                true, providerData.requiredFields.contains(name));

        booleanEditor.getModel().addListener(new JSEditorModel.Listener() {
            @Override
            public void dataChanged() {
                toolbar.dataChanged(true);
            }

            @Override
            public void allowedValuesChanged() {
            }

            @Override
            public void readOnlyChanged() {
            }

            @Override
            public void canAddChanged() {
            }

            @Override
            public void canRemoveChanged() {
            }

            @Override
            public void requiredChanged() {
            }

            @Override
            public void oldDataChanged() {
            }
        });
        booleanEditor.setEditOnDemand(false);

        return booleanEditor;
    }

    private JSSingleEditor getPasswordEditor(RepositoryInfo providerData, String name, final JSPasswordEditor validator) {

        final JSPasswordEditor passwordEditor = new JSPasswordEditor();
        // A stored password is shown as the placeholder, and an empty one as an empty box. The
        // real value is kept as old data for getDataForSave.
        final String value = StringUtils.isEmpty((String) providerData.values.get(name)) ? "" : FAKE_PASSWORD;
        passwordEditor.createModel(value, null, null, false, true, true, providerData.requiredFields.contains(name));
        passwordEditor.getModel().setOldData((String) providerData.values.get(name));

        passwordEditor.getModel().addListener(new JSEditorModel.Listener() {

            // True only while the placeholder is shown and untouched; it is cleared on the first
            // change.
            private boolean firstChange;
            {
                firstChange = !StringUtils.isEmpty(value);
            }

            @Override
            public void dataChanged() {
                if (validator != null) {
                    // Any change to the password unlocks the retype box, which
                    // getPasswordValidator creates read-only.
                    validator.getModel().setReadOnly(false);
                }
                toolbar.dataChanged(true);
                // on the first edit, replace the placeholder with the character the user typed
                if (firstChange) {
                    firstChange = false;
                    String passwordEditorData = passwordEditor.getModel().getData();
                    String passwdValue = StringUtils.getNotNull(passwordEditorData);
                    // Let N be the placeholder length. A result shorter than N keeps a single
                    // typed character, which happens when the focus-selected placeholder is
                    // replaced by one key. Any other shorter result, such as one deleted
                    // character, clears the box.
                    if (passwdValue.length() < WMRRepository.FAKE_PASSWORD.length()) {
                        if (passwdValue.length() != 1) {
                            passwordEditor.getTextBox().setValue("");
                        }
                    } else {
                        // A result of length N or more that differs from the placeholder has a
                        // character inserted. The first position that differs gives that
                        // character, or the last character if the first N all match (typing at the
                        // end). The box is then set to just that character.
                        if (!StringUtils.areEqual(passwdValue, WMRRepository.FAKE_PASSWORD)) {
                            String diffChar = String.valueOf(passwdValue.charAt(passwdValue.length() - 1));
                            for (int i = 0; i < WMRRepository.FAKE_PASSWORD.length(); i++) {
                                if (passwdValue.charAt(i) != WMRRepository.FAKE_PASSWORD.charAt(i)) {
                                    diffChar = String.valueOf(passwdValue.charAt(i));
                                    break;
                                }
                            }
                            passwordEditor.getTextBox().setValue(diffChar);
                            return;
                        }
                    }
                }
            }

            @Override
            public void allowedValuesChanged() {
            }

            @Override
            public void readOnlyChanged() {
            }

            @Override
            public void canAddChanged() {
            }

            @Override
            public void canRemoveChanged() {
            }

            @Override
            public void requiredChanged() {
            }

            @Override
            public void oldDataChanged() {
            }
        });
        passwordEditor.setEditOnDemand(false);
        // Selecting the whole text on focus means the first keystroke replaces the placeholder,
        // which the single-character case above keeps.
        passwordEditor.getTextBox().setHandler("focus", new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                passwordEditor.getTextBox().getJDOM().select();
            }
        }, false);

        return passwordEditor;
    }

    private JSPasswordEditor getPasswordValidator(RepositoryInfo providerData, String name) {
        StringUtils.isEmpty((String) providerData.values.get(name));
        JSPasswordEditor passwordEditor = new JSPasswordEditor();
        // Starts empty, read-only and not required; the paired password editor's listener makes it
        // editable.
        passwordEditor.createModel(null, null, null, true, true, true, false);
        passwordEditor.setEditOnDemand(false);
        return passwordEditor;
    }

    @Override
    public boolean checkDiscardChanges() {
        // A saved toolbar, or none (no data), has no pending changes, so navigation needs no confirmation.
        if (toolbar == null || toolbar.isSaved()) {
            return true;
        }
        // Only unsaved changes reach here; the base renderer's askForConfirmation decides the
        // result.
        return askForConfirmation();
    }

}
