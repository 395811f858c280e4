package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.portal.web.shared.layouts.LayoutFilterFactory;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantConstants;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedOslcItem;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.alm.tracker.web.js.internal.editors.JSBulkEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.JSCommentsEditor;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionWidget;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.js.internal.SettingsDataProvider;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.IBulkEditModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.BulkEditData;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WorkItemPreview extends PreviewForm<JSWorkItem, WorkItemModel, WorkItemLayouter> implements ICustomFieldAccesor {

    protected Set<String> requestedUris;
    private BulkEditData bulkData;
    private WIBulkEditModel bulkModel;
    private Map<String, JSBulkEditor> bulkEditors = new HashMap<>();
    private IBulkEditModel.IBulkListener bulkModelListener;
    public boolean addLinked;
    private boolean typeChange;
    private JSEditorModel.DefaultListener commentListener;
    private IJSEditor commentEditor;
    private IJSEditor variantDocumentEditor;
    private IJSEditor featureSelectionEditor;
    private Dialog credentialsDialog;
    protected Map<String, String> autofill;

    protected final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));

    private boolean restrictedBulkMode;

    /**
     * Asks the server for every selected URI not yet covered by data. The server may answer for
     * only part of the selection, so this calls itself again with each partial answer until the
     * answer covers exactly requestedUris. Example: requested {A, B, C}, the first answer covers
     * {A, B}, so the next request carries that data and asks for {C}.
     */
    private void loadBulkDataForRemaining(final BulkEditData data, JSEnumOption newType, final boolean restricted) {
        LinkedHashSet<String> uris = new LinkedHashSet<String>();
        uris.addAll(requestedUris);
        if (data != null) {
            uris.removeAll(data.uris);
        }
        startProgress();

        // The role is stored before the request so that later loads can compare against the role
        // used here.
        lastRole = NavigationControler.getInstance().getCurrentContext().getRole();        
        service.loadBulkData(data, uris, newType, lastRole, restricted, new RPCRegisteredCallback<BulkEditData>(loadErrorCallback) {
            @Override
            public void callback(final BulkEditData bd) {
                final JSWorkItem wi = (JSWorkItem) bd.data;
                // Items of more than one type must share one layout, so the user is told which
                // layout is used. The warning appears even if the form has been closed in the
                // meantime.
                if (bd.wiTypes.size() > 1) {
                    SettingsDataProvider settingsDataProvider = new SettingsDataProvider();
                    String role = settingsDataProvider.getCurrentViewLabel();
                    if (wi != null) {
                        String type = wi.pdiPlaceHolder.layout.getWorkItemType();
                        ConfirmDialog.warning(Localization.getString("form.workitem.label.bulkEditNotPreferredLayout"), //$NON-NLS-N$
                                type == null ? Localization.getString("form.workitem.message.usedUnspecificWorkItemLayout", role) : Localization.getString("form.workitem.message.usedSpecificWorkItemLayout", type, role), //$NON-NLS-N$ //$NON-NLS-N$
                                Localization.getString("definition.ok"), "bulkEditNotPreferredLayout", //$NON-NLS-N$
                                new IJSCallback() {
                            @Override
                            public void callBack() {}
                        });
                    }
                }
                // Prevent new calls after close
                if (!WorkItemPreview.this.isRegisteredWithParents()) {
                    return;
                }
                if (WorkItemPreview.this.requestedUri == null) { // i.e. bulk
                    if (WorkItemPreview.this.requestedUris != null) {
                        // Only an answer for exactly the current selection is shown. A subset
                        // means more is still to load. An answer that includes URIs that are no
                        // longer requested belongs to an older selection and is dropped.
                        if (WorkItemPreview.this.requestedUris.equals(bd.uris)) {
                            WorkItemPreview.this.typeChange = newType != null;
                            WorkItemPreview.this.bulkDataLoaded(bd, restricted);
                        } else if (WorkItemPreview.this.requestedUris.containsAll(bd.uris)) {
                            // Follow-up requests pass no new type, so only the first request
                            // triggers a type change on the server.
                            loadBulkDataForRemaining(bd, null, restricted);
                        }
                    }
                }
            }
        });
    }

    protected void bulkDataLoaded(final BulkEditData bulkData, final boolean restricted) {
        this.bulkData = bulkData;
        this.data = (JSWorkItem) bulkData.data;

        // If none of the items can be edited, only the message is shown. No form, bulk model or
        // comment editor is set up.
        if (bulkData.editableUris.size() == 0) {
            displayAuxContent(HTMLBuilder.escape2(Localization.getString("security.cantEditWI")), true);
        } else {
            // In bulk mode, comments start empty and use the comments editor, so a new comment can
            // be added to all items rather than showing one item's history.
            data.setValue("comments", new ArrayList<String>());
            data.setEditorEnum("comments", JSEditorEnum.WorkItemCommentsEditor);

            showContent(true, true);
            if (typeChange) {
                String msg = Localization.getString("form.workitem.message.typeChangeWarning"); //$NON-NLS-1$
                // If every editable item had its workflow reset by the type change, a generic
                // phrase is used. Otherwise the reset items are listed by label.
                if (bulkData.typeChangeResetedWFLabels.size() > 0) {
                    String labels = Localization.getString("form.workitem.message.allEditedWI"); //$NON-NLS-1$
                    if (bulkData.typeChangeResetedWFLabels.size() != bulkData.editableUris.size()) {
                        labels = Localization.getString("form.workitem.message.theseWI") + Localization.getString("definition.colon") + " " + JSSharedUtil.join(bulkData.typeChangeResetedWFLabels, Localization.getString("definition.commaSpace")); //$NON-NLS-N$ //$NON-NLS-N$
                    }
                    msg += "\n\n" + Localization.getString("form.workitem.message.bulkTypeChangeWorkflowInfo", labels); //$NON-NLS-N$
                }
                final String finalMsg = msg;
                // A 100 ms timeout runs the alert only after this method has finished, so the form
                // is rendered before the blocking alert appears.
                JSContext.setJSTimeout(new IJSCallback() {
                    @Override
                    public void callBack() {
                        JSSharedUtil.alert(finalMsg);
                    }
                }, 100);
            } else {
                String msg = ""; //$NON-NLS-1$
                if (bulkData.cannotReadCount > 0) {
                    msg = Localization.getString("security.cantReadSelectedWI", bulkData.cannotReadCount + ""); //$NON-NLS-N$
                }
                if (bulkData.cannotEditObjectsLabels.size() > 0) {
                    String objects = JSSharedUtil.join(bulkData.cannotEditObjectsLabels, Localization.getString("definition.commaSpace")); //$NON-NLS-1$
                    // The blank-line separator is added only when the unreadable-count sentence
                    // comes first.
                    if (bulkData.cannotReadCount > 0) {
                        msg += "\n\n" + Localization.getString("security.andCantEditTheseWI", objects); //$NON-NLS-N$
                    } else {
                        msg += Localization.getString("security.cantEditTheseWI", objects); //$NON-NLS-N$
                    }
                }
                if (msg.length() > 0) {
                    final String msg2 = msg;
                    JSContext.setJSTimeout(new IJSCallback() {
                        @Override
                        public void callBack() {
                            JSSharedUtil.alert(msg2);
                        }
                    }, 100);
                }
            }

            // Bulk mode must be set up before the comment editor is switched to bulk behaviour and
            // before renderForm, which renders through the bulk editors.
            initBulkMode(restricted);
            if (commentEditor instanceof JSCommentsEditor) {
                JSCommentsEditor c2 = (JSCommentsEditor) commentEditor;
                c2.setForBulkedit(true);
                c2.setForLiveDocs(((JSWorkItem) bulkData.data).liveDocURL != null);
            }
            renderForm();
            postDataLoaded();
        }
    }

    @Override
    protected List<String> checkRequiredFields() {
        if (bulkMode) {
            // In bulk mode without a bulk model, no field is reported as required.
            return bulkModel == null ? new ArrayList<String>() : bulkModel.checkRequiredFields();
        } else {
            return model.checkRequiredFields(null);
        }
    }

    @Override
    protected boolean somePanelEditorsActivated() {
        boolean somePanelEditorActivated = false;
        if (displayedEditors != null) {
            for (String editorId : displayedEditors) {
                // The comments and variant documents panels do not count as activated panel
                // editors.
                if (layouter.isPanelEditor(editorId) && "comments" != editorId && "variantDocuments" != editorId) {
                    somePanelEditorActivated = true;
                    break;
                }
            }
        }
        return somePanelEditorActivated;
    }

    /**
     * Order matters here. Editors for every field, except autoSuspect, exist before the bulk model
     * wraps the form model. Any previous bulk model is detached first, so its listener no longer
     * fires.
     */
    private void initBulkMode(boolean restricted) {
        editMode = true;
        bulkMode = true;
        restrictedBulkMode = restricted;
        prepareForEdit();
        for (String fieldId : data.getFieldIds()) {
            if (editors.get(fieldId) == null) {
                if ("autoSuspect".equals(fieldId))
                    continue;
                createEditor(fieldId);
            }
        }
        if (bulkModel != null) {
            bulkModel.removeBulkListener(bulkModelListener);
            bulkModel.setModel(null);
            bulkModel = null;
        }
        bulkModel = new WIBulkEditModel(model);
        if (typeChange) {
            // After a type change, the type field starts out checked so that the new type is saved
            // for all items.
            bulkModel.setFieldChecked("type", true); //$NON-NLS-1$
        }
        bulkModel.addBulkListener(bulkModelListener);
        layouter.getModel().setBulkEditFilter(LayoutFilterFactory.getInstance().getBulkEditFilter());
        fillAutoFields();
    }

    private boolean isModifiedExcepAutofilled() {
        if (model != null) {
            // check if modified, ignoring autofilled fields
            if (model.isModified(autofill != null ? autofill.keySet() : null)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isModified() {
        // A duplicate or a type change always counts as modified. Pending save values count only
        // when editing an existing item.
        if (isModifiedExcepAutofilled() || (bulkModel != null && bulkModel.isSomeFieldChecked()) ||
                duplicate || typeChange || (!isCreateMode() && areThereValuesForSaveExceptAutofilled()) ||
                registeredExtensionsModified()) {
            return true;
        }

        return false;
    }

    private boolean registeredExtensionsModified() {
        for (FormExtensionWidget extension : registeredExtensions) {
            if (extension.isModified()) {
                return true;
            }
        }
        return false;
    }

    private boolean areThereValuesForSaveExceptAutofilled() {
        // check if some values except autofilled will be saved
        Map<String, Object> values = getValuesForSave();
        if (autofill != null) {
            for (String key : autofill.keySet()) {
                values.remove(key);
            }
        }
        if (values.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    protected Map<String, Object> getValuesForSave() {
        // Values already collected take priority. Bulk-checked fields, and for a duplicate every
        // field, are added only where no value exists yet.
        Map<String, Object> values = super.getValuesForSave();
        if (bulkModel != null) {
            if (model != null) {
                for (String fieldId : bulkModel.getCheckedFields()) {
                    if (!values.containsKey(fieldId)) {
                        values.put(fieldId, model.getFieldData(fieldId));
                    }
                }
            }
        }
        if (duplicate) {
            if (model != null) {
                for (String fieldId : data.getFieldIds()) {
                    if (!values.containsKey(fieldId)) {
                        values.put(fieldId, model.getFieldData(fieldId));
                    }
                }
            }
        }
        if (addLinked) {
            if (model != null) {
                // linkedWorkItems is always taken from the model when adding linked items,
                // replacing any collected value.
                values.put("linkedWorkItems", model.getFieldData("linkedWorkItems"));
            }
        }

        // This runs after the merges above, so the new type always replaces whatever type was
        // collected.
        handleTypeChange(values);

        Object statusValue = values.get("status"); //$NON-NLS-1$
        if (statusValue instanceof JSWorkflowAction) {
            JSWorkflowAction wfAction = ((JSWorkflowAction) statusValue);
            // A transition action is replaced by its save copy. A plain status has its operations
            // cleared on the object itself.
            if (!wfAction.isStatus()) {
                values.put("status", wfAction.getCopyForSave()); //$NON-NLS-1$
            } else {
                wfAction.operations = null;
            }
        }
        return values;
    }

    private void handleTypeChange(Map<String, Object> values) {
        if (typeChange && model != null && data != null) {
            values.put("type", data.getValue("type")); //$NON-NLS-1$ //$NON-NLS-1$
            // The status from data is used only when nothing else supplied one.
            if (values.get("status") == null) {
                values.put("status", data.getValue("status")); //$NON-NLS-1$ //$NON-NLS-1$
            }
            Set<String> customFieldIds = data.getCustomFieldIds();
            if (customFieldIds != null) {
                for (String fieldId : customFieldIds) {
                    // Every custom field of the new type is sent, so fields that were not edited
                    // are still written for the new type.
                    if (!values.containsKey(fieldId)) {
                        values.put(fieldId, model.getFieldData(fieldId));
                    }
                }
            }
        }
    }

    @Override
    protected void doRevert() {
        super.doRevert();
        if (bulkModel != null) {
            // Reverting also resets which fields are checked for bulk editing.
            bulkModel.revert();
        }
    }

    @Override
    protected void discardEditors() {
        super.discardEditors();
        // Bulk editors are dropped only when no form model remains. Otherwise they stay cached for
        // the next render.
        if (model == null) {
            for (JSBulkEditor jsBulkEditor : bulkEditors.values()) {
                unRegisterChild(jsBulkEditor);
            }
            bulkEditors.clear();
        }
    }

    @Override
    protected void loadPreviewData(String uri, String revision, RPCCallback callback2) {
        final PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        // An autofill requires an editable load, so the preview is read-only only when there is
        // nothing to fill in.
        final boolean readOnly = firstLoadReadOnly() && autofill == null;
        RPCCallback<JSWorkItem> callback = new RPCRegisteredCallback<JSWorkItem>(callback2) {
            @Override
            public void callback(JSWorkItem data) {
                // Prevent new calls after close
                if (!WorkItemPreview.this.isRegisteredWithParents()) {
                    return;
                }
                executeParentCallback(data);
                // Editor data is processed only when the load was editable.
                if (!readOnly) {
                    editorDataLoaded(data);
                }
            }
        };
        service.loadWorkitem(uri, revision, null, readOnly, currentContext.getRole(), firstLoadReadOnly(), currentContext.getScope(), callback);
    }

    @Override
    protected void loadEditorData2(String uri, RPCCallback callback) {
        final PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        service.loadWorkitem(uri, null, null, false, currentContext.getRole(), false, currentContext.getScope(), callback);
    }

    @Override
    public Set<String> getDisplayedUris() {
        // The set is empty when nothing is loaded. Bulk URIs keep the order the server sent.
        Set<String> result = new LinkedHashSet<String>();
        if (bulkMode) {
            if (bulkData != null) {
                result.addAll(bulkData.uris);
            }
        } else {
            if (data != null && data.getUri() != null) {
                result.add(data.getUri());
            }
        }
        return result;
    }

    public boolean areItemsFromSameDocument() {
        if (isBulkMode() && bulkData != null) {
            return bulkData.areFromSameDocument;
        }
        if (getData() == null) {
            // With no data loaded, the answer depends only on whether the current scope is a
            // document path.
            return scope instanceof DSPathScope ? true : false;
        }
        // An item that is not referenced from its document does not count as being in that
        // document.
        return getData().moduleDSPath != null && !getData().unreferenced ? true : false;
    }

    @Override
    protected boolean renderEditor(IHTMLBuilder builder, String fieldId) {
        // In bulk mode, each non-panel field is wrapped once in a JSBulkEditor and cached per
        // field ID. Returning false lets the caller fall back to read-only rendering.
        if (bulkMode && !layouter.isPanelEditor(fieldId)) {
            JSBulkEditor bulkEditor = bulkEditors.get(fieldId);
            if (bulkEditor == null) {
                IJSEditor editor = getEditor(fieldId);
                if (editor != null) {
                    bulkEditor = new JSBulkEditor(editor, bulkModel, fieldId, bulkData);
                    registerChild(bulkEditor);
                    bulkEditors.put(fieldId, bulkEditor);
                }
            }
            if (bulkEditor != null) {
                bulkEditor.render(builder);
                return true;
            } else {
                return false;
            }

        } else if ("comments".equals(fieldId)) {

            IJSEditor cEditor = getEditor(fieldId);
            if (cEditor == null) {
                return false;
            } else {
                // The comments editor is refreshed and restarted on every render in edit mode.
                if (isEditMode()) {
                    if (cEditor instanceof JSCommentsEditor) {
                        JSCommentsEditor comEditor = (JSCommentsEditor) cEditor;
                        updateCommentsEditor(comEditor);
                        comEditor.startEdit();
                    }
                }
                cEditor.render(builder);
                return true;
            }

        } else {
            return super.renderEditor(builder, fieldId);
        }
    }

    @Override
    public void renderListField(IHTMLBuilder builder, String fieldId) {
        if (renderEditor(builder, fieldId)) {
            return;
        }

        @SuppressWarnings("unchecked")
        List<IJSUIValue> list = (List<IJSUIValue>) data.getValue(fieldId);
        // A null or empty list renders nothing.
        if (list != null && list.size() > 0) {
            if ("assignee".equals(fieldId) || "plannedIn".equals(fieldId)) {
                renderSimpleListField(builder, fieldId, list);
            } else if ("comments".equals(fieldId)) {
                renderWorkItemComments(builder, fieldId, list);
            } else if ("linkedWorkItems".equals(fieldId)) {
                renderWorkItemLinkedWI(builder, fieldId, list);
            } else {
                super.renderListField(builder, fieldId);
            }
        }
    }

    /**
     * Null entries are logged and skipped. The table start and header come from the first non-null
     * item, and the end is written only if a start was written.
     */
    private void renderWorkItemLinkedWI(@NotNull IHTMLBuilder builder, @NotNull String fieldId, @NotNull List<IJSUIValue> list) {
        IJSUIValue firstItem = null;
        for (IJSUIValue item : list) {
            if (item == null) {
                Logger.error("Null item in list in field:" + fieldId);
                continue;
            }
            if (firstItem == null) {
                item.renderTableStart(builder);
                item.renderTableHeaderRow(builder, null, false);
                firstItem = item;
            }
            if (item instanceof JSLinkedOslcItem) {
                JSLinkedOslcItem itemOslc = (JSLinkedOslcItem) item;
                // An OSLC row receives the whole list as its siblings.
                itemOslc.setSiblings(list);
                itemOslc.renderTableDataRowOslc(builder, this, this.getOslcPopupPanel());
            } else if ((((JSLinkedWorkItem) item).isExternalLink)) {                
                renderWorkItemExternalWI(builder, item);
            } else {
                item.renderTableDataRow(builder, null, true, false);
            }
        }
        if (firstItem != null) {
            firstItem.renderTableEnd(builder);
        }
    }

    private void renderWorkItemExternalWI(IHTMLBuilder builder, IJSUIValue item) {
        // Clicking an external link asks for credentials for its server. After the host is saved,
        // the linked items are reloaded.
        IJSEventHandler handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                credentialsDialog = new AddCredentialsDialog(((JSLinkedWorkItem) item).serverName, new AddCredentialsDialog.IAddCredentialsDialogConfirmedCallback() {

                    @Override
                    public void dialogConfirmed(String login, String password) {
                        service.saveExternalHost(((JSLinkedWorkItem) item).serverName, login, password, new AsyncCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                refreshExternallyLinkedWorkItems();
                            }

                            @Override
                            public void onFailure(Throwable caught) {
                            }
                        });
                        // The dialog closes right away, without waiting for the save to finish.
                        credentialsDialog.close();
                        unRegisterChild(credentialsDialog);
                    }
                });
                registerChild(credentialsDialog);
                credentialsDialog.show();
            }
        };
        
        ((JSLinkedWorkItem) item).renderTableDataRowExternal(builder, true, this, handler);
    }

    private void renderWorkItemComments(IHTMLBuilder builder, String fieldId, List<IJSUIValue> list) {
        IJSUIValue firstItem = null;
        Iterator<IJSUIValue> iter = list.iterator();
        while (iter.hasNext()) {
            IJSUIValue item = iter.next();
            if (item == null) {
                Logger.error("Null item in list in field:" + fieldId);
                continue;
            }
            if (firstItem == null) {
                item.renderTableStart(builder);
                item.renderTableHeaderRow(builder, null, false);
                firstItem = item;
            }
            // The last element of the list, if it is a comment, uses the comment-specific row
            // rendering.
            if(!iter.hasNext() && item instanceof JSComment){
                ((JSComment) item).renderTableDataRow(builder, null, null, true);
            }else{
                item.renderTableDataRow(builder, null, true, false);
            }
        }
        if (firstItem != null) {
            firstItem.renderTableEnd(builder);
        }
    }

    private void renderSimpleListField(IHTMLBuilder builder, String fieldId, List<IJSUIValue> list) {
        // This renders a one-column table with one row per non-null item. The table is written
        // even if every item is null.
        builder.appendTable("0", "1", null, null); //$NON-NLS-N$
        for (IJSUIValue item : list) {
            if (item == null) {
                Logger.error("Null item in list in field:" + fieldId);
                continue;
            }
            builder.appendElementStart("tr", null, null, null); //$NON-NLS-N$
            builder.appendElementStart("td", CssFonts.css().basic(), null, null); //$NON-NLS-N$
            item.render(builder, false, true);
            builder.appendElementEnd("td"); //$NON-NLS-N$
            builder.appendElementEnd("tr"); //$NON-NLS-N$
        }
        builder.appendElementEnd("table"); //$NON-NLS-N$
    }

    @Override
    protected WorkItemModel createFormModel() {
        WorkItemModel workItemModel = new WorkItemModel(bulkMode, duplicate);
        workItemModel.executeOperations(data.getInitialWorkflowActionOperations());
        // The comment editor is reused each time the model is recreated. It is registered only
        // once, and its standalone listener is removed because the new model now tracks its field
        // model.
        if (commentEditor != null) {
            editors.put("comments", commentEditor);
            if (!commentEditor.isRegisteredWithParents()) {
                registerChild(commentEditor);
            }
            displayedEditors.add("comments"); //$NON-NLS-1$
            workItemModel.setFieldModel("comments", commentEditor.getModel()); //$NON-NLS-1$
            commentEditor.getModel().removeListener(commentListener);
        }
        // Variant documents and feature selection editors exist only for the variant type. The
        // feature selection editor is keyed by the ID that data provides.
        if (VariantConstants.VARIANT.equals(data.getTypeId())) {
            if (variantDocumentEditor != null) {
                if (!variantDocumentEditor.isRegisteredWithParents()) {
                    registerChild(variantDocumentEditor);
                }
                editors.put("variantDocuments", variantDocumentEditor);
                displayedEditors.add("variantDocuments");
            }
            if (featureSelectionEditor != null) {
                if (!featureSelectionEditor.isRegisteredWithParents()) {
                    registerChild(featureSelectionEditor);
                }
                editors.put(data.getFeatureSelectionId(), featureSelectionEditor);
                displayedEditors.add(data.getFeatureSelectionId());
            }
            
        }
        workItemModel.setLayouterModel(layouter.getModel());
        // The placeholder layout is prepared again when creating an item or when the type changes.
        preparePDI(isCreateMode() || typeChange);
        return workItemModel;
    }
}
