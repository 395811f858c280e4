package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.builder.web.js.internal.DelegatedUIHelper;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.alm.ui.shared.tracker.DuplicateConfiguration;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.internal.SelectProjectAndTypeDialog;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.js.widgets.LivedocInfoWindow;
import com.cydevia.portal.shared.BulkEditData;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class WorkItemPreview extends PreviewForm<JSWorkItem, WorkItemModel, WorkItemLayouter> implements ICustomFieldAccesor {
    
    private BulkEditData bulkData;
    private ToolbarButton editInWordButton;
    private JIconAction editInWordHelp;
    private ToolbarButton editInExcellButton;
    private JIconAction editInExcelHelp;
    private ToolbarButton editInModuleButton;
    private LivedocInfoWindow liveDocInfoWindow;
    private ToolbarPopupButton actionsButton;
    private boolean typeChange;
    private JSEditorModel.DefaultListener commentListener;
    private IJSEditor commentEditor;
    private IJSEditor variantDocumentEditor;
    private IJSEditor featureSelectionEditor;
    private Dialog selectProjectAndType;
    protected final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB
            .setTo((WorkItemDataServiceAsync) GWT.create(WorkItemDataService.class));
    private ToolbarButton filterButton;
    private ToolbarPopupButton editInModulesButton;
    private ToolbarPopupButton openInExternalModulesButton;
    private String delegatedUICallbackFunction;
    @Nullable
    private Map<String, String> delegatedUIParameters;
    
    @Override
    protected void createHistoryButton() {
        this.historyButton = new ToolbarButton(null, "/cydevia/ria/images/control/history.png", Localization.getString("definition.history"),
                new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        // The button toggles: when it is toggled, the form content is shown again;
                        // otherwise the history is shown.
                        if (WorkItemPreview.this.historyButton.isToggle()) {
                            WorkItemPreview.this.showContent(true, true);
                        } else {
                            WorkItemPreview.this.displayHistory();
                        }
                    }
                }, false, "#");
        this.toolbar.addWidget(this.historyButton);
    }
    
    protected void handleMenuTypeAction(final JSEnumOption type) {
        actionsButton.hide();
        // Does nothing without an item, or when the user keeps unsaved changes.
        if (data == null || !checkDiscardChanges()) {
            return;
        }
        
        if (isBulkMode()) {
            loadBulkDataForRemaining(null, type, false);
        } else {
            
            final String uri = ((JSWorkItem) data).getUri();
            lastRole = NavigationControler.getInstance().getCurrentContext().getRole();
            // The request key joins type, URI and role. For example, type id "task", URI "U" and
            // role "r" give "type_taskU_role_r". A second request for the same combination is
            // dropped while this one is current.
            final String extendedUri = "type_" + type.id + uri + "_role_" + lastRole;
            if (JSSharedUtil.areEqual(editorDataRequestedForUri, extendedUri)) {
                return;
            }
            editorDataRequestedForUri = extendedUri;
            startProgress();
            service.loadEditorDataForTypeChange(uri, type, lastRole,
                    new RPCRegisteredCallback<JSWorkItem>(loadErrorCallback) {
                        @Override
                        public void callback(final JSWorkItem wi) {
                            // Stale replies are discarded: the form must still be attached, the
                            // key must not have been replaced by a newer type change, and the same
                            // item must still be requested.
                            if (!isRegisteredWithParents()) {
                                return;
                            }
                            if (!extendedUri.equals(editorDataRequestedForUri)) {
                                return;
                            }
                            if (!uri.equals(requestedUri)) {
                                return;
                            }
                            // A work item without a status gets the first allowed status, if any,
                            // so the new type does not start empty.
                            if (wi.getValue("status") == null) {
                                IAllowedValues allowedValues = wi.getAllowedValues("status");
                                if (allowedValues != null && allowedValues.get() != null && !allowedValues.get().isEmpty()) {
                                    wi.setValue("status", allowedValues.get().get(0));
                                }
                            }
                            
                            // The flag is set before editorDataLoaded so that the reload already
                            // runs as a type change.
                            typeChange = true;
                            editorDataLoaded(wi);
                            model.setIgnoreRequiredOnCheck(null);
                            
                            String msg = Localization.getString("form.workitem.message.typeChangeWarning");
                            
                            if (wi.typeChangeResetedWF) {
                                msg += "\n\n" + Localization.getString("form.workitem.message.typeChangeWorkflowInfo");
                            }
                            
                            final String finalMsg = msg;
                            // The alert is scheduled after this callback returns, so the form is
                            // rendered and shown before the blocking message appears.
                            JSContext.setJSTimeout(new IJSCallback() {
                                @Override
                                public void callBack() {
                                    JSSharedUtil.alert(finalMsg);
                                }
                            }, 100);
                            
                            renderForm();
                            JSWorkflowAction wfAction = (JSWorkflowAction) wi.getValue("status");
                            // Only a workflow action, not a plain status, triggers a status change
                            // event.
                            if (wfAction != null && !wfAction.isStatus()) {
                                model.fireDataChanged("status");
                            }
                            showContent(true, true);
                            // The workflow actions menu is refreshed after the alert timeout, once
                            // the form has been shown.
                            JSContext.setJSTimeout(new IJSCallback() {
                                @Override
                                public void callBack() {
                                    updateWorkflowActionsMenu();
                                }
                            }, 200);
                        }
                    });
        }
    }
    
    @Override
    protected void editorDataLoaded(JSWorkItem data) {
        if (!isRegisteredWithParents()) {
            return;
        }
        
        // A plain text editor for the title is replaced by the title editor.
        if (JSEditorEnum.JSTextEditor == data.getEditorEnum("title")) {
            data.setEditorEnum("title", JSEditorEnum.JSTitleEditor);
        }
        
        this.data = data;
        
        // A new item needs fresh editors. The cached ones are dropped here, and the comment
        // listener is detached so the old editor no longer reports changes.
        if (isCreateMode()) {
            if (commentEditor != null) {
                commentEditor.getModel().removeListener(commentListener);
                commentEditor = null;
            }
            if (variantDocumentEditor != null) {
                variantDocumentEditor = null;
            }
            if (featureSelectionEditor != null) {
                featureSelectionEditor = null;
            }
        }
        
        super.editorDataLoaded(data);
        fillAutoFields();
        
        // In create mode, status listeners are notified after the auto fields are filled.
        if (isCreateMode() && model != null) {
            model.fireDataChanged("status");
        }
    }
    
    private void handleMenuWFAction(final JSWorkflowAction selectedAction) {
        if (!canEdit()) {
            return;
        }
        if (!checkAddedOrUpdatedAttachments()) {
            return;
        }
        
        editMode = true;
        dissableEditAndWorkFlowActions(true);
        
        // Without an editor model, the editor data is loaded first and this method runs again. The
        // flag and button state set above are simply set again on that second pass.
        if (model == null) {
            loadEditorData(new IJSCallback() {
                
                @Override
                public void callBack() {
                    handleMenuWFAction(selectedAction);
                }
            });
            
            return;
        }
        
        // The chosen workflow action is written into the status field before editing starts, so
        // the edit opens with that transition selected.
        JSEditorModel editorModel = model.getFieldModel("status");
        editorModel.setData(selectedAction);
        edit();
    }
    
    @Override
    protected void layoutSwitched() {
        super.layoutSwitched();
        renderForm();
    }
    
    @Override
    protected void renderForm() {
        // Nothing is rendered while the attachment check fails.
        if (!checkAddedOrUpdatedAttachments()) {
            return;
        }
        super.renderForm();
        filterButton.setVisible(true);
        updateToolbarScrollButtons();
        
        // Title focus is deferred until rendering has finished, and skipped on Chrome. Any
        // failure, such as a missing title editor, is ignored.
        if (editMode && !JSUtil.isChrome) {
            JSContext.setJSTimeout(new IJSCallback() {
                
                @Override
                public void callBack() {
                    try {
                        if (data != null) {
                            IJSEditor title = getEditor("title");
                            title.focus();
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }, 200);
        }
    }
    
    private void createLiveDocButtons() {
        editInWordButton = new ToolbarButton(Localization.getString("form.workitem.button.editInWord.label"), null,
                Localization.getString("form.workitem.button.editInWord.tooltip"), JSUtil.isMSIE ? null : new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        showLiveDocInfo(true);
                    }
                }, false);
        registerChild(editInWordButton);
        editInWordHelp = new JIconAction("/cydevia/ria/images/control/preview/help_wi_preview.gif", new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                showLiveDocInfo(true);
            }
        }, null, Localization.getString("definition.help"), false);
        registerChild(editInWordHelp);
        editInExcellButton = new ToolbarButton(Localization.getString("form.workitem.button.editInExcel.label"), null,
                Localization.getString("form.workitem.button.editInExcel.tooltip"), JSUtil.isMSIE ? null : new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        showLiveDocInfo(false);
                    }
                }, false);
        registerChild(editInExcellButton);
        editInExcelHelp = new JIconAction("/cydevia/ria/images/control/preview/help_wi_preview.gif", new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                showLiveDocInfo(false);
            }
        }, null, Localization.getString("definition.help"), false);
        registerChild(editInExcelHelp);
        String label = getEditInModuleButtonLabel();
        editInModuleButton = new ToolbarButton(label, "/cydevia/ria/images/details/document.png", null,
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        openInModule();
                    }
                }, false, "#");
        registerChild(editInModuleButton);
        editInModulesButton = new ToolbarPopupButton(getEditInModuleButtonLabel(), "/cydevia/ria/images/details/document.png", null,
                new ArrayList(), new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        openInModule();
                    }
                }, "#", false);
        registerChild(editInModulesButton);
        // A middle click does not hide the popup.
        editInModulesButton.setCancelHideWhenMiddleMouse(true);
        openInExternalModulesButton = new ToolbarPopupButton(Localization.getString("form.workitem.button.openInDocument.label"),
                "/cydevia/ria/images/details/document.png", null, new ArrayList(), null);
        registerChild(openInExternalModulesButton);
    }
    
    private String getEditInModuleButtonLabel() {
        boolean newModule = isNewModule();
        if (newModule) {
            return Localization.getString("form.workitem.button.openInDocument.label");
        }
        return Localization.getString("form.workitem.button.editInModule.label");
    }
    
    public boolean isNewModule() {
        // Returns false when no item is shown.
        if (data != null) {
            if (PortalService.getPortal().isNewModuleScope(
                    new DSPathScope(data.projectId, data.moduleDSPath, false, false))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     *
     * @param projectId - (nullable)
     * @param type - (nullable)
     * @param values - custom static values
     * @param isInSecondWorkingArea
     */
    public void createWorkItem(String projectId, String type, final Map<String, Object> values, boolean isInSecondWorkingArea) {
        updateLayouter(NavigationControler.getInstance().getCurrentContext());
        
        // If either the project or the type is missing, the user picks both in the wizard. The
        // second-working-area flag is passed on as the lazy project loading option.
        if (JSSharedUtil.isEmptyString(projectId) || JSSharedUtil.isEmptyString(type)) {
            showSelectProjectAndTypeWizard(projectId, type, values, isInSecondWorkingArea);
        } else {
            createWorkItem3(projectId, null, null, type, null, values);
        }
    }
    
    @Override
    public void revert() {
        // A new item in the second working area is closed rather than reverted, and only after the
        // user confirms discarding changes.
        if (isCreateMode() && inSecondWorkingArea) {
            if (checkDiscardChanges()) {
                Workbench.getInstance().hideSecondWorkingArea();
                Workbench.getInstance().workItemCreationCanceled();
            }
        } else {
            super.revert();
        }
        // The delegated UI cancel callback fires on every revert, including when the user declines
        // to discard changes.
        if (delegatedUICallbackFunction != null) {
            DelegatedUIHelper.executeCallback(delegatedUICallbackFunction, DelegatedUIHelper.Action.CANCEL, null, null, delegatedUIParameters);
        }
    }
    
    /**
     * Only switches the flag and keeps the bulk data; no data is loaded here.
     */
    protected void initLightBulkMode(BulkEditData bulkEditData) {
        bulkMode = true;
        bulkData = bulkEditData;
    }
    
    protected void doDuplicate() {
        if (selectProjectAndType != null) {
            unRegisterChild(selectProjectAndType);
        }
        // "OK" opens a prefilled duplicate form for editing.
        SelectProjectAndTypeDialog.ICallback okCcallback = new SelectProjectAndTypeDialog.ICallback() {
            @Override
            public void finished(String projectId, String moduleDSPath, String type, DuplicateConfiguration duplicateConfiguration) {
                selectProjectAndType.close();
                createWorkItem2(projectId, moduleDSPath, null, type, true, duplicateConfiguration, null);
                cleanUpSelectProjectAndTypeWizard();
            }
            
            @Override
            public void canceled() {
                if (inSecondWorkingArea) {
                    Workbench.getInstance().hideSecondWorkingArea();
                    Workbench.getInstance().workItemCreationCanceled();
                }
                cleanUpSelectProjectAndTypeWizard();
            }
        };
        
        // "Save" duplicates on the server at once. Its cancel has nothing of its own to undo.
        SelectProjectAndTypeDialog.ICallback saveCallback = new SelectProjectAndTypeDialog.ICallback() {
            
            @Override
            public void finished(String projectId, String moduleDSPath, String type, DuplicateConfiguration duplicateConfiguration) {
                immediateDuplicate(projectId, moduleDSPath, type, duplicateConfiguration);
            }
            
            @Override
            public void canceled() {
            }
        };
        
        String projectId = null;
        IScope scope = null;
        // Project resolution order: the shown item's project, then the form scope's project,
        // otherwise a project group scope.
        if (data != null && data.getProject() != null) {
            projectId = data.getProject().getId();
        }
        if (projectId == null && this.scope != null) {
            projectId = this.scope.getProjectId();
        }
        if (projectId != null) {
            scope = new ProjectScope(projectId);
        } else {
            scope = new ProjectGroupScope("");
        }
        // In bulk mode no type is preselected. Instead the types of the selected items are passed,
        // together with the bulk flag.
        selectProjectAndType = new SelectProjectAndTypeDialog(scope, projectId, isBulkMode() ? null : data.getTypeId(),
                bulkData != null ? bulkData.wiTypes : null, bulkData != null, okCcallback, saveCallback);
        registerChild(selectProjectAndType);
        selectProjectAndType.show();
    }
    
    protected void immediateDuplicate(final String projectId, final String moduleDSPath, String type, DuplicateConfiguration duplicateConfiguration) {
        final ArrayList<String> uris = new ArrayList<String>();
        // Bulk mode duplicates every selected URI; otherwise only the displayed item is
        // duplicated.
        if (isBulkMode()) {
            uris.addAll(bulkData.uris);
        } else {
            uris.add(((JSWorkItem) data).getUri());
        }
        startProgressWindow();
        
        final RPCRegisteredCallback duplicateCallback = new RPCRegisteredCallback<String>() {
            @Override
            public void callback(String result) {
                progressWindow.close();
                // The server answers with a prefixed string. "error:" shows the text after the
                // prefix and leaves the dialog open. "id:" opens the tracker table for the target
                // project with the whole result as its query. Anything else is taken as the URI of
                // a single new item and displayed.
                if (result != null && result.startsWith("error:")) {
                    String error = result.substring("error:".length());
                    JSSharedUtil.alert(error);
                } else if (result != null && result.startsWith("id:")) {
                    selectProjectAndType.close();
                    cleanUpSelectProjectAndTypeWizard();
                    String tableUrlHash = PortalService.getPortal().createTrackerTableUrlHash(new ProjectScope(projectId), null, result,
                            null, null);
                    NavigationControler.getInstance().navigate(tableUrlHash);
                } else {
                    selectProjectAndType.close();
                    cleanUpSelectProjectAndTypeWizard();
                    HashSet<String> uris = new HashSet<String>();
                    uris.add(result);
                    display(uris);
                }
            }
            
            @Override
            public boolean handleError(Throwable caught) {
                progressWindow.close();
                return super.handleError(caught);
            }
        };
        
        // The extended callback forwards the result to the registered callback above.
        service.duplicateWorkItems(projectId, moduleDSPath, type, uris, duplicateConfiguration, new RPCExtendedCallback<String>(duplicateCallback) {
            @Override
            public void callback(String result) {
                duplicateCallback.callback(result);
            }
        });
    }
    
    private void cleanUpSelectProjectAndTypeWizard() {
        // The field is cleared so later calls treat the dialog as gone.
        unRegisterChild(selectProjectAndType);
        selectProjectAndType = null;
    }
    
    protected void showSelectProjectAndTypeWizard(String projectId, String type, final Map<String, Object> values, boolean lazyLoadAllProjects) {
        // Any earlier dialog is unregistered before it is replaced.
        if (selectProjectAndType != null) {
            unRegisterChild(selectProjectAndType);
        }
        IScope scope = this.scope;
        if (scope == null) {
            // The scope must not be null, because the dialog loads its project list from it.
            scope = new ProjectGroupScope(""); // make sure we have scope to load project list from
        }
        SelectProjectAndTypeDialog.ICallback callback = new SelectProjectAndTypeDialog.ICallback() {
            @Override
            public void finished(String projectId, String moduleDSPath, String type, DuplicateConfiguration duplicateConfiguration) {
                selectProjectAndType.close();
                createWorkItem2(projectId, moduleDSPath, null, type, false, null, values);
                cleanUpSelectProjectAndTypeWizard();
            }
            
            @Override
            public void canceled() {
                if (inSecondWorkingArea) {
                    Workbench.getInstance().hideSecondWorkingArea();
                    Workbench.getInstance().workItemCreationCanceled();
                }
                cleanUpSelectProjectAndTypeWizard();
            }
        };
        selectProjectAndType = new SelectProjectAndTypeDialog(scope, projectId, type, true, lazyLoadAllProjects, callback);
        registerChild(selectProjectAndType);
        selectProjectAndType.show();
    }
    
    protected void showLiveDocInfo(boolean word) {
        // The info window is created once, with the WebDAV URL and Word/Excel choice of the first
        // call. Later calls reuse it unchanged.
        if (liveDocInfoWindow == null) {
            liveDocInfoWindow = new LivedocInfoWindow(((JSWorkItem) data).liveDocWebDavURL, word);
            registerChild(liveDocInfoWindow);
        }
        liveDocInfoWindow.show();
    }
    
    private void printWorkItem() {
        JSProject project = (JSProject) data.getValue("project");
        // Example: project "P", item "W-1", revision "42", filter on, role "r" give
        // "/cydevia/print/P/W-1/42?filter=true&uiRole=r".
        String url = "/cydevia/print/" + project.getId() + "/" + data.getId();
        if (((JSWorkItem) data).revision != null) {
            url += "/" + ((JSWorkItem) data).revision;
        }
        boolean filter = layouter.getModel().isFilterEnabled();
        url += "?filter=" + filter;
        String uiRole = NavigationControler.getInstance().getCurrentContext().getRole();
        if (uiRole != null) {
            url += "&uiRole=" + uiRole;
        }
        JSUtil.openInNewWindow(url, null);
    }
    
    public void displayWorkItem(final String projectId, String id, String revision, final boolean editMode, final boolean fullEditMode) {
        if (!checkDiscardChanges()) {
            return;
        }
        
        clearBulkMode();
        
        PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        lastRole = currentContext.getRole();
        // The revision is not part of the request key, so a request for the same item and role is
        // treated as the same one.
        final String uri = "projectid_" + projectId + "_" + id + "_role_" + lastRole;
        if (requestingUri(uri)) {
            return;
        }
        startProgress();
        service.loadWorkitemByID(projectId, id, revision, null, !editMode, lastRole, currentContext.getScope(),
                new RPCRegisteredCallback<JSWorkItem>(loadErrorCallback) {
                    @Override
                    public void callback(JSWorkItem data) {
                        if (!isRegisteredWithParents()) {
                            return;
                        }
                        // Only the reply for the most recently requested item is applied.
                        if (!uri.equals(requestedUri)) {
                            return;
                        }
                        dataLoaded(data);
                        
                        // Edit mode loads the editor data right away. fullEditMode decides the
                        // form's editMode flag for it.
                        if (editMode) {
                            WorkItemPreview.this.editMode = fullEditMode;
                            editorDataLoaded(data);
                        }
                    }
                });
    }
    
    @Override
    protected boolean isRightInstance(IJSUIObject object) {
        // Any other object type shows an error in place of the form.
        if (!(object instanceof JSWorkItem)) {
            displayAuxContent(
                    HTMLBuilder.escape2(Localization.getString("definition.error") + Localization.getString("definition.colon")
                            + " " + Localization.getString("form.workitem.message.error.objectIsNotWI")), true);
            return false;
        }
        return true;
    }
    
    @Override
    public boolean isReadOnly(String fieldId) {
        // Precedence: fields that the layout compiled as read-only, then the field editor model,
        // then the work item data.
        if (layouter.getModel().getLastCompiledReadOnlyFields().contains(fieldId)) {
            return true;
        }
        
        if (model != null && model.getFieldModel(fieldId) != null) {
            return model.getFieldModel(fieldId).isReadOnly();
        }
        return data.isReadOnly(fieldId);
    }
    
}
