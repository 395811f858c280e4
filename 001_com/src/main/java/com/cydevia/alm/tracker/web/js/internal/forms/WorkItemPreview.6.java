package com.cydevia.alm.tracker.web.js.internal.forms;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.editors.JSBulkEditor;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionWidget;
import com.cydevia.alm.ui.client.forms.extensions.executetest.ExecuteTestExtensionWidget;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.BulkEditData;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.ContextSubMenu;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

/**
 * Preview form for work items that also runs a bulk mode over several work item URIs, with bulk
 * state kept in bulkData, bulkModel, bulkEditors and requestedUris.
 */
public class WorkItemPreview extends
        PreviewForm<JSWorkItem, WorkItemModel, WorkItemLayouter> implements
        ICustomFieldAccesor {

    protected Set<String> requestedUris;

    private BulkEditData bulkData;

    private WIBulkEditModel bulkModel;

    private Map<String, JSBulkEditor> bulkEditors = new HashMap<String, JSBulkEditor>();

    private ToolbarButton editInModuleButton;
    private ToolbarPopupButton actionsButton;
    private ToolbarButton customEditButton;
    private ContextMenuItem changeTypeMenuItem;
    private ContextSubMenu changeTypeSubmenu;
    private ContextMenuItem moveMenuItem;
    private ArrayList<IContextMenuItem> bulkActionsItems;
    private ContextMenuItem duplicateMenuItem;
    private ContextMenuItem deleteMenuItem;
    private MenuItemsDelegate menuItemsDelegate;
    private WIBulkWizardPage bulkWizardPage;
    protected Map<String, String> autofill;
    private ToolbarButton filterButton;
    private ToolbarPopupButton editInModulesButton;

    private ToolbarPopupButton openInExternalModulesButton;
    private String delegatedUICallbackFunction;
    @Nullable
    private Map<String, String> delegatedUIParameters;
    private boolean restrictedBulkMode;

    /**
     * Shows at most one of the three module buttons: the popup for linking modules when there are
     * items and a module URI, the external popup when there are items but no module URI, and the
     * single button when there are no items and a module URI.
     */
    public void updateModulesButtons() {
        List<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
        if (this.data != null && this.data.externalLinkingModules != null
                && this.data.externalLinkingModules.size() > 0) {
            // Every element must be a DSPathScope, or the cast throws.
            for (Object element : this.data.externalLinkingModules) {
                final DSPathScope moduleScope = (DSPathScope) element;
                String moduleName = this.data.externalLinkingModulesTitle
                        .get(moduleScope);
                // The title is escaped because it goes into menu label markup.
                moduleName = HTMLBuilder.escape2(moduleName);
                final String externalLinkedModuleOpenLink = this.data
                        .getExternalLinkedModuleOpenLink(
                                moduleScope.getProjectId(),
                                moduleScope.getDSPath(), null, false,
                                BaselineHelper.getBaseline());
                ContextMenuItem item = new ContextMenuItem(
                        Localization
                                .getString(
                                        "form.workitem.button.openInSpecificDocument.label",
                                        moduleName),
                        "/cydevia/ria/images/details/document.png", null,
                        new IJSEventHandler() {
                            @Override
                            public void handleEvent(Event event, Node target) {
                                editInModulesButton.hide();
                                openInExternalModulesButton.hide();
                                NavigationControler.getInstance().navigate(
                                        externalLinkedModuleOpenLink);
                            }
                        }, externalLinkedModuleOpenLink);
                items.add(item);
            }
        }
        // All three are hidden first so that a button shown by an earlier call does not stay
        // visible after the data changes.
        editInModuleButton.setVisible(false);
        editInModulesButton.setVisible(false);
        openInExternalModulesButton.setVisible(false);
        if (items.size() > 0) {
            if (this.data != null && this.data.moduleURI != null) {
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                editInModulesButton.setVisible(true);
                editInModulesButton.setItems(items);
                if (this.data.unreferenced) {
                    // Unreferenced items open the document with the unreferenced sidebar, through
                    // the URL parameters.
                    params.put("sidebar", "unreferenced");
                    editInModulesButton
                            .setText(Localization
                                    .getString("form.workitem.button.openInDocumentRecycleBin.label"));
                } else {
                    editInModulesButton.setText(getEditInModuleButtonLabel());
                }
                String tooltip = null;
                if (this.isNewModule()) {
                    if (this.data.unreferenced) {
                        tooltip = Localization
                                .getString(
                                        "form.workitem.button.openInDocumentsRecycleBin.tooltip",
                                        getModuleTitle());
                    } else {
                        tooltip = Localization.getString(
                                "form.workitem.button.openInDocuments.tooltip",
                                getModuleTitle());
                    }
                } else {
                    tooltip = Localization.getString(
                            "form.workitem.button.openInModules.tooltip",
                            getModuleTitle());
                }
                editInModulesButton.setTooltip(tooltip);
                String url = createUrlForOpenInModuleWithParams(params);
                // Falls back to "#" when no URL can be built.
                editInModulesButton.setMiddleMouseUrl(url == null ? "#" : url);
            } else {
                openInExternalModulesButton.setVisible(true);
                openInExternalModulesButton.setItems(items);
                openInExternalModulesButton
                        .setTooltip(Localization
                                .getString("form.workitem.button.openInSpecificDocument.tooltip"));
            }
        } else {
            editInModuleButton
                    .setVisible(this.data != null && this.data.moduleURI != null);
            boolean unreferenced = this.data != null
                    && this.data.moduleURI != null && this.data.unreferenced;
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            if (unreferenced) {
                params.put("sidebar", "unreferenced");
                editInModuleButton
                        .setLabel(Localization
                                .getString("form.workitem.button.openInDocumentRecycleBin.label"));
            } else {
                editInModuleButton.setLabel(getEditInModuleButtonLabel());
            }
            String tooltip = null;
            if (this.isNewModule()) {
                if (unreferenced) {
                    tooltip = Localization
                            .getString(
                                    "form.workitem.button.openInDocumentRecycleBin.tooltip",
                                    getModuleTitle());
                } else {
                    tooltip = Localization.getString(
                            "form.workitem.button.openInDocument.tooltip",
                            getModuleTitle());
                }
            } else {
                tooltip = Localization.getString(
                        "form.workitem.button.editInModule.tooltip",
                        getModuleTitle());
            }
            editInModuleButton.setTooltip(tooltip);
            editInModuleButton
                    .setMiddleMouseUrl(createUrlForOpenInModuleWithParams(params));
        }
    }

    /**
     * Falls back to the last path segment of moduleDSPath, and is null when there is no data or no
     * path.
     */
    private String getModuleTitle() {
        return this.data != null && this.data.moduleTitle != null
                ? this.data.moduleTitle
                : getModuleName();
    }

    private String getModuleName() {
        if (this.data != null && this.data.moduleDSPath != null) {
            // "Space/Doc" gives "Doc"; a path with no "/" is returned whole, since lastIndexOf
            // gives -1.
            return this.data.moduleDSPath.substring(this.data.moduleDSPath
                    .lastIndexOf("/") + 1);
        }
        return null;
    }

    @Override
    protected void updateButtonStates() {
        super.updateButtonStates();
        boolean cannotEdit = data == null || data.cannotModify();
        // Editing is also disabled while already in edit mode.
        boolean disabledEdit = cannotEdit || editMode;
        customEditButton.setDisabled(disabledEdit);

        // In bulk mode the actions stay enabled even while editing.
        boolean enableActions = data != null && (!editMode || isBulkMode());
        actionsButton.setDisabledAction(!enableActions);
        actionsButton.setDisabledMenu(!enableActions);
        // In a baseline this overrides the states set above: single-item actions are hidden, and
        // the bulk menu is enabled only when more than one URI was requested.
        if (BaselineHelper.isInBaseline()) {
            duplicateMenuItem.setVisible(false);
            moveMenuItem.setVisible(false);
            deleteMenuItem.setVisible(false);
            actionsButton.setItems(bulkActionsItems);
            boolean enableActionsForBulk = requestedUris != null
                    && requestedUris.size() > 1;
            actionsButton.setDisabledMenu(!enableActionsForBulk);
            actionsButton.setDisabledAction(!enableActionsForBulk);
        }

        if (changeTypeMenuItem != null) {
            // A work item shown at a revision cannot change type, so the item is hidden, and it is
            // disabled when no target types are listed.
            boolean versioned = data != null && data.revision != null;
            changeTypeMenuItem.setVisible(!versioned);
            if (!versioned) {
                changeTypeMenuItem.setDisabled(disabledEdit
                        || changeTypeSubmenu == null
                        || changeTypeSubmenu.getItems().isEmpty());
            }
        }
        updateSaveButton();
    }

    private void dissableEditAndWorkFlowActions(boolean dissabledEdit) {
        customEditButton.setDisabled(dissabledEdit);
        actionsButton.setDisabledAction(dissabledEdit);
        actionsButton.setDisabledMenu(dissabledEdit);
    }

    private void updateActionsButton(JSWorkItem data) {
        if (data != null) {
            menuItemsDelegate.updateMenuItems(data);
        }
    }

    /**
     * Voting reuses the watch callback: stop progress, then refresh.
     */
    private RPCCallback<Void> getVoteCallback() {
        return getWatchCallback();
    }

    private RPCCallback<Void> getWatchCallback() {
        return new RPCRegisteredCallback<Void>() {

            @Override
            public void callback(Void data) {
                // Results that arrive after the form was unregistered are ignored.
                if (!WorkItemPreview.this.isRegisteredWithParents()) {
                    return;
                }
                WorkItemPreview.this.progressWindow.stopProgress("");

                WorkItemPreview.this.refresh();
            }

            @Override
            public boolean handleError(Throwable error) {
                if (!WorkItemPreview.this.isRegisteredWithParents()) {
                    return false;
                }

                WorkItemPreview.this.progressWindow.displayError(error);
                return false;
            }
        };
    }

    private String getWIProjectId() {
        return data != null ? data.getProject().getId() : "";
    }

    private String getDisplayedWIId() {
        return data != null ? data.getId() : "";
    }

    /**
     * In bulk mode only the autofill fields and track_url are written; the id and form mode are
     * for a single item.
     */
    @Override
    public Map<String, String> getParameters() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (!bulkMode) {
            String type = null;
            if (data != null) {
                if (isCreateMode() && data.getType() != null) {
                    type = data.getType().id;
                } else {
                    String id = getDisplayedWIId();
                    if (id != null && id.length() > 0) {
                        // The id is qualified with its project when that differs from the scope,
                        // e.g. "P2/WI-7".
                        if (scope == null
                                || !getWIProjectId().equals(
                                        scope.getProjectId())) {
                            id = getWIProjectId() + "/" + id;
                        }
                        result.put("id", id);
                    }
                    String revision = data.revision;
                    // The revision is left out under a table and in a baseline.
                    if (!underTable && revision != null
                            && revision.trim().length() > 0
                            && !BaselineHelper.isInBaseline()) {
                        result.put("revision", revision.trim());
                    }
                }
            }
            if (isEditMode()) {
                if (isCreateMode()) {
                    Map<String, String> params = createPageParamsForWICreateMode(type);
                    result.putAll(params);
                } else {
                    result.put("form_mode", "edit");
                }
            }
        }
        if (autofill != null) {
            serializeAutofill(result);
        }
        // A local copy, since the field is nullable.
        Map<String, String> delegatedUIParameters = this.delegatedUIParameters;
        if (delegatedUIParameters != null
                && delegatedUIParameters.containsKey("track_url")) {
            result.put("track_url", delegatedUIParameters.get("track_url"));
        }
        return result;
    }

    @Nullable
    ExecuteTestExtensionWidget getExecuteTestExtensionWidget() {
        for (FormExtensionWidget widget : registeredExtensions) {
            if (widget instanceof ExecuteTestExtensionWidget) {
                return (ExecuteTestExtensionWidget) widget;
            }
        }
        return null;
    }

    /**
     * Gives an empty map when type is null, so no create mode is written without a type.
     */
    public static Map<String, String> createPageParamsForWICreateMode(
            String type) {
        Map<String, String> result = new HashMap<String, String>();
        if (type != null) {
            result.put("form_mode", "create");
            result.put("form_field_type", type);
        }
        return result;
    }

    @Nullable
    private Map<String, String> executeTestParameters = new HashMap<String, String>();

    @Override
    public void setParameters(PortalSiteContext context, String subPath,
            Map<String, String> parameters) {

        // Both fields hold the same map, which may be null.
        executeTestParameters = parameters;
        delegatedUIParameters = parameters;
        // Computed before super.setParameters, from the scope as it stood then; it is also true
        // when scope or context is null.
        boolean fireParamsChanged = scope == null || context == null
                || !JSSharedUtil.areEqual(scope.getProjectId(),
                        context.getScope().getProjectId());

        super.setParameters(context, subPath, parameters);
        // With no parameters the method returns here, so delegatedUICallbackFunction keeps its
        // previous value.
        if (parameters == null || parameters.size() == 0) {
            return;
        }
        String id = null;
        // Under a table the item comes from the "selection" parameter, not "id".
        if (underTable) {
            id = parameters.get("selection");
        } else {
            id = parameters.get("id");
        }
        boolean roleChanged = !JSSharedUtil.areEqual(lastRole,
                context.getRole());
        String projectId = context.getScope().getProjectId();
        String formMode = parameters.get("form_mode");
        String type = parameters.get("form_field_type");
        String revision = parameters.get("revision");
        deserializeAutofill(parameters);
        if (id != null) {
            // "P2/WI-7" gives project P2 and id WI-7; with more parts only the first two are used.
            String[] parts = id.split("/");
            if (parts.length > 1) {
                projectId = parts[0];
                id = parts[1];
            }
            // Always true when no data is loaded yet.
            boolean revisionChanged = data == null
                    || !JSSharedUtil.areEqual(revision, data.revision);

            // Reloads only when the id, the role or the revision changed, so repeated identical
            // parameters do not reload.
            if (!id.equals(getDisplayedWIId()) || roleChanged || revisionChanged) {
                // The fourth argument is also set when autofill values were passed, the fifth only
                // for form_mode=edit.
                boolean formModeEdit = "edit".equals(formMode);
                displayWorkItem(projectId, id, revision,
                        formModeEdit || autofill != null, formModeEdit);
            }
            if (fireParamsChanged) {
                fireParamsChanged();
            }
        } else if ("create".equals(formMode)) {
            // A work item is created straight away only when both project and type are known;
            // otherwise the wizard asks for them.
            if (!JSSharedUtil.isEmptyString(projectId)
                    && !JSSharedUtil.isEmptyString(type)) {
                createWorkItem3(projectId, null, null, type, null, null);
            } else {
                showSelectProjectAndTypeWizard(projectId, type, null, false);
            }
        } else {
            // With no id and no create mode, the current item is shown again only when the role
            // changed.
            if (roleChanged && data != null && data.getUri() != null) {
                display(data.getUri(), null);
            }
        }
        if (getJDOM() != null) {
            updateLayouter(context);
        }

        delegatedUICallbackFunction = parameters.get("ui_callback");
    }

    /**
     * Rebuilt on every call; it stays null when no form_field_ parameter is present.
     * form_field_type is skipped because it holds the create type. For example
     * "form_field_title"="X" gives title -> X.
     */
    private void deserializeAutofill(Map<String, String> parameters) {
        autofill = null;
        for (String parameter : parameters.keySet()) {
            if (parameter.startsWith("form_field_")) {
                String fieldId = parameter.substring("form_field_".length());
                if ("type".equals(fieldId)) {
                    continue;
                }
                String value = parameters.get(parameter);
                if (autofill == null) {
                    autofill = new LinkedHashMap<String, String>();
                }
                autofill.put(fieldId, value);
            }
        }
    }

    /**
     * Null when there is no autofill or no data; otherwise one label per autofilled field, in
     * autofill order.
     */
    protected List<String> getAutofillLabels() {
        if (autofill == null || data == null) {
            return null;
        }
        List<String> labels = new ArrayList<String>();
        for (String fieldId : autofill.keySet()) {
            String label = data.getLabel(fieldId);
            labels.add(label);
        }
        return labels;
    }

    /**
     * Inverse of deserializeAutofill, and it needs autofill to be non-null.
     */
    private void serializeAutofill(Map<String, String> result) {
        for (String fieldId : autofill.keySet()) {
            String value = autofill.get(fieldId);
            result.put("form_field_" + fieldId, value);
        }
    }

    /**
     * Only text editor fields are filled. In bulk mode the field is also checked so that the value
     * takes part in the bulk edit. data must be set whenever autofill is set.
     */
    private void fillAutoFields() {
        if (autofill == null) {
            return;
        }
        for (String fieldId : autofill.keySet()) {
            JSEditorEnum editor = data.getEditorEnum(fieldId);
            if (editor == JSEditorEnum.JSTextEditor) {
                String value = autofill.get(fieldId);
                if (bulkMode) {
                    bulkModel.setFieldChecked(fieldId, true);
                }
                model.setFieldData(fieldId, value);
            }
        }
    }

    private void updateLayouter(PortalSiteContext context) {
        layouter.getModel().setFilterEnabled(context.isPDIFilteringChecked());
    }

    @Override
    public void display(Set<String> uris) {
        // Only the first URI decides whether this is a revision.
        if (uris == null || uris.size() == 0) {
            return;
        }
        String next = uris.iterator().next();
        if (next == null) {
            return;
        }
        if (JSRevision.isRevisionUri(next)) {
            clearBulkMode();
            displayRevision(next);
            return;
        }
        uris = JSWorkItem.getWorkItemUris(uris);
        if (uris == null) {
            return;
        }
        if (uris.size() == 1) {
            if (bulkMode) {
                clearBulkMode();
            }
            display(next, getRevisionFromURI(next));
        } else {
            displayBulk(uris);
        }
    }

    public void displayExternalRevision(String viewUrl) {
        clearBulkMode();
        displayAuxContent(
                "<iframe border='0' frameborder='0' style='width:100%;height:100%' name='revision_frame'></iframe>",
                false);
        JSUtil.openInWindow(viewUrl, "revision_frame", null);
    }

    private String getRevisionFromURI(String uri) {
        // A URI ending in "%" plus digits carries a revision, e.g. "...WI-7%1234" gives "1234".
        if (uri != null && uri.matches(".+%[0-9]+$")) {
            return uri.substring(uri.lastIndexOf('%') + 1);
        }
        return null;
    }

    private void displayRevision(String uri) {
        displayAuxContent(
                "<iframe border='0' frameborder='0' style='width:100%;height:100%' name='revision_frame'></iframe>",
                false);
        // The text after the first "}" is used as the revision number.
        String u = uri.substring(uri.indexOf("}") + 1);
        JSUtil.openInWindow(
                "/cydevia/svnwebclient/revisionDetails.jsp?url=&rev=" + u,
                "revision_frame", null);
    }

    /**
     * Leaves bulk mode completely: flags, data, model, requested URIs, editors and the layouter
     * filter are all reset.
     */
    @Override
    protected void clearBulkMode() {
        bulkMode = false;
        restrictedBulkMode = false;
        bulkData = null;
        if (bulkModel != null) {
            bulkModel.setModel(null);
            bulkModel = null;
        }
        requestedUris = null;
        // Each bulk editor is unregistered before the map is cleared.
        for (String string : bulkEditors.keySet()) {
            JSBulkEditor editor = bulkEditors.get(string);
            unRegisterChild(editor);
        }
        bulkEditors.clear();
        layouter.getModel().setBulkEditFilter(null);
    }

    public BulkEditData getBulkData() {
        return bulkData;
    }

    private void displayBulk(Set<String> uris) {
        if (uris == null || uris.size() == 0) {
            return;
        }
        // The same set as already requested is not loaded again.
        if (uris.equals(requestedUris)) {
            return;
        }
        // Nothing happens unless pending changes may be discarded. Sets larger than bulkEditLimit
        // go to the wizard, e.g. 150 URIs with a limit of 100.
        if (checkDiscardChanges()) {
            int bulkEditLimit = Workbench.getInstance().getInitData().bulkEditLimit;
            if (uris.size() > bulkEditLimit) {
                displayBulkWizard(uris);
            } else {
                displayBulk2(uris, false);
            }
        }
    }

    private void displayBulkWizard(Set<String> uris) {
        // Cleared so that a later request for the same set is not skipped by the check in
        // displayBulk.
        requestedUris = null;
        bulkData = null;
        bulkWizardPage = new WIBulkWizardPage(this, uris);
        registerChild(bulkWizardPage);
        IHTMLBuilder builder = new HTMLBuilder();
        bulkWizardPage.render(builder);
        displayContent(builder.toString());
        // data is cleared before the button states are updated, so single-item actions are
        // disabled.
        data = null;
        updateButtonStatesAfterDataLoaded();
    }

    @Override
    public void displayAuxContent(String html, boolean showToolbar) {
        super.displayAuxContent(html, showToolbar);
        // The filter button is hidden for aux content, content and history, and shown again by
        // startProgress and showContent.
        filterButton.setVisible(false);
        updateToolbarScrollButtons();
    }

    @Override
    public void startProgress() {
        super.startProgress();
        filterButton.setVisible(true);
    }

    @Override
    public void displayContent(String html) {
        super.displayContent(html);
        filterButton.setVisible(false);
        updateToolbarScrollButtons();
    }

    @Override
    public void displayHistory() {
        super.displayHistory();
        filterButton.setVisible(false);
        updateToolbarScrollButtons();
    }

    @Override
    public void showContent(boolean contentToBeShown, boolean showToolbar) {
        super.showContent(contentToBeShown, showToolbar);
        updateToolbarScrollButtons();
        filterButton.setVisible(contentToBeShown);
    }

    protected void cleanUpBulkWizardPage() {
        if (bulkWizardPage != null) {
            unRegisterChild(bulkWizardPage);
            bulkWizardPage = null;
        }
    }

    protected void displayBulk2(Set<String> uris, boolean restricted) {
        // The wizard page, if any, is unregistered first because the bulk view replaces it.
        cleanUpBulkWizardPage();
        requestedUri = null;
        // A larger set that holds the previous one reuses the loaded bulk data and loads only the
        // remaining URIs. If the previous data is not yet loaded, only the requested set is
        // updated. Any other set is loaded from scratch.
        if (requestedUris != null && uris.containsAll(requestedUris)) {
            if (bulkData != null && bulkData.uris.equals(requestedUris)) {
                requestedUris = uris;
                loadBulkDataForRemaining(bulkData, null, restricted);
            } else {
                requestedUris = uris;
            }
        } else {
            requestedUris = uris;
            loadBulkDataForRemaining(null, null, restricted);
        }
        updateButtonStatesAfterDataLoaded();
    }

}
