/*
 * Keeps the client-side state of the work items embedded in a module home document. For each work
 * item id it holds the loaded data, the user's changed field values (used by undo), the values to
 * send on save, type changes, deletions and validation messages. Only one work item is edited at a
 * time. startEditMode builds a WorkItemModel and field editors from the loaded data and replays
 * stored changes into them; stopEditMode copies the model's values back into the maps, validates
 * and drops the model. currentState snapshots the maps for undo/redo, while fillDataForSave and
 * validate first end edit mode so that pending edits reach the maps. The link helpers change the
 * "linkedWorkItems" list either through the live editor model or directly in the stored maps.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rte.HasSaveCallback;
import com.cydevia.alm.shared.rte.RichTextEditorBridge;
import com.cydevia.alm.shared.tracker.linking.CreatedIdsMap;
import com.cydevia.alm.shared.tracker.linking.ExtemporaryIdsManager;
import com.cydevia.alm.shared.tracker.linking.LinkingModel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.alm.tracker.web.js.internal.editors.JSLinkedWIEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.attachmentseditor.JSAttachmentsEditor;
import com.cydevia.alm.tracker.web.js.internal.forms.RichTextEditorDelegate;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemModel;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.shared.FieldRenderType;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.js.editors.JSUIMOEditorFactory;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.portal.js.editors.richtext.ModuleHomeWIRenderer;
import com.cydevia.portal.js.editors.richtext.RichTextDOMUtils;
import com.cydevia.portal.js.editors.richtext.RichTextUndoRedoHandler;
import com.cydevia.portal.js.internal.editors.JSRevisionsEditor;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.AbstractForm;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.JSFieldRelationExecuter;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.forms.condition.ConstantCondition;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSNoEditor;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Document load, save, modification, validation and undo hooks arrive through the overridden
 * methods. Everything else is driven by the mediator and the properties panel calling the public
 * methods below.
 */
public class MHPEWorkItems extends AbstractModuleHomePartEditor {

    /**
     * RPC proxy made with GWT.create and configured by CydeviaRPCRB.setTo; it is used only to load
     * a work item for editing and to load editor data for a type change.
     */
    private final ModulesDataServiceAsync service = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));

    /**
     * Told only that its size changed, and only when the validation bar message actually changes.
     */
    @SuppressWarnings("rawtypes")
    private IHTMLJsContainerWidget parentWidget;
    /**
     * Supplies the scope, layouts, DOM lookups, the properties panel, the undo snapshots and the
     * validation bar to this editor.
     */
    private ModuleHomeMediatorProxy mediator;
    /**
     * Ids of already saved work items removed from the document; new work items are never put
     * here. The linked set ignores duplicates and keeps the deletion order, which is the order
     * fillDataForSave passes on.
     */
    private LinkedHashSet<JSObjectId> deleteWIIds = new LinkedHashSet<JSObjectId>();
    /**
     * Cache of loaded work item data per id: server data, a template clone for a new item, or data
     * for a changed type. A hit here lets loadDataForEditingExistingWI answer without an RPC, and
     * startEditMode needs the entry to exist.
     */
    private Map<JSObjectId, JSWorkItem> editingWIData = new LinkedHashMap<JSObjectId, JSWorkItem>();
    /**
     * Work items whose type was changed, each mapped to the data loaded for the new type. An entry
     * makes storeValuesForSave add "type" and makes fillDataForSave reuse that object instead of
     * building a new one.
     */
    private Map<JSObjectId, JSWorkItem> changedWITypes = new LinkedHashMap<JSObjectId, JSWorkItem>();
    /**
     * Work item templates keyed by type id; prepareForEditingNewWI clones one for each new work
     * item.
     */
    private Map<String, JSWorkItem> templates = new LinkedHashMap<String, JSWorkItem>();
    /**
     * Id of the work item now in edit mode, or null when none is; every edit-mode field below is
     * set and cleared together with it.
     */
    private JSObjectId editingWIId;
    private Element editingWIElement;
    /**
     * Exists only between startEditMode and stopEditMode; code that reads it outside edit mode
     * must accept null.
     */
    private WorkItemModel formModel;
    private FormModel.DefaultListener formModelListener;
    /**
     * True only while startEditMode builds the model and replays stored values, so that
     * requiredChanged events fired during setup do not reach the properties panel.
     */
    private boolean ignoreRequiredChanged;
    /**
     * Editors by field id for the edited work item; created with the form model and set to null in
     * stopEditMode.
     */
    private Map<String, IJSEditor> editors;
    /**
     * Last field changed by the user in the current edit session. A run of changes to one field
     * produces a single undo snapshot; the first change to a different field starts a new one.
     */
    private String lastChangedField;
    private Map<JSObjectId, Map<String, Object>> wiChangedValues = new LinkedHashMap<JSObjectId, Map<String, Object>>(); // all changed values (used by undo)
    private Map<JSObjectId, Map<String, Object>> wiValuesForSave = new LinkedHashMap<JSObjectId, Map<String, Object>>(); // initial values + copied changed values (used on save)
    /**
     * Validation result per work item, recorded by stopEditMode. An empty string means the item
     * was validated and passed; getValidationError turns it into null.
     */
    private Map<JSObjectId, String> validationMessages = new LinkedHashMap<>();
    /**
     * Current auto-suspect setting of the document, first taken from the loaded data.
     */
    private boolean autoSuspect;
    /**
     * Set by setAutoSuspect even when the value does not change; it alone decides whether
     * fillDataForSave sends the setting.
     */
    private boolean autoSuspectChanged;
    /**
     * Given to each editor that implements HasSaveCallback when the editors are built. Changing it
     * later reaches only editors built after the change.
     */
    @Nullable
    private Runnable saveCallback;

    @SuppressWarnings("rawtypes")
    public MHPEWorkItems(IHTMLJsContainerWidget parentWidget, ModuleHomeMediatorProxy mediator) {
        this.parentWidget = parentWidget;
        this.mediator = mediator;
    }

    /**
     * Resets all per-work-item state for a newly loaded document. The templates map is replaced by
     * the loaded one, not copied.
     */
    @Override
    public void dataLoaded(JSModuleHomeData data) {
        // clear it all, no changes allowed on document open
        deleteWIIds.clear();
        wiChangedValues.clear();
        wiValuesForSave.clear();
        validationMessages.clear();
        editingWIData.clear();
        changedWITypes.clear();
        templates = data.wiTemplates;
        autoSuspect = data.isAutoSuspect;
        autoSuspectChanged = false;
    }

    public boolean isAutoSuspect() {
        return autoSuspect;
    }

    /**
     * Marks the setting as changed even if the value stays the same, so isModified becomes true
     * and the next save sends "true" or "false".
     */
    public void setAutoSuspect(boolean autoSuspect) {
        this.autoSuspect = autoSuspect;
        autoSuspectChanged = true;
        fireModifiedChangeCallback();
    }

    /**
     * Order matters here: deselecting and stopEditMode push the edited item's values into
     * wiValuesForSave, then links to temporary work items no longer in the document are dropped.
     * Only after that are the stored values merged into the payload.
     */
    @Override
    public void fillDataForSave(JSModuleHomeSaveData data) {
        mediator.getPropertiesPanel().setWorkItemId(null, null); // no highlight,
                                                                 // deselect
        stopEditMode(); // also stores changes for save
        removeLinksToUnmarkedTemporaryWorkItems();
        if (data.deleteWIIds == null) {
            data.deleteWIIds = new LinkedHashSet<JSObjectId>();
        }
        data.deleteWIIds.addAll(deleteWIIds);
        if (autoSuspectChanged) {
            data.autoSuspect = autoSuspect ? "true" : "false";
        }
        if (data.workItems == null) {
            data.workItems = new LinkedHashMap<JSObjectId, JSWorkItem>();
        }
        // For each id with save values: a work item already in the payload (workItems, then
        // headings) gets the values copied in. Otherwise an existing item that has been loaded is
        // added, either as its changed-type object with the values copied in or as a fresh
        // JSWorkItem made from the values alone. Loaded new items (no uri) not already in the
        // payload are skipped here.
        for (Map.Entry<JSObjectId, Map<String, Object>> entry : wiValuesForSave.entrySet()) {
            JSObjectId id = entry.getKey();
            Map<String, Object> values = entry.getValue();
            if (values != null) {
                JSWorkItem wi = data.workItems.get(id);
                if (wi == null) {
                    wi = data.headings.get(id);
                }
                if (wi == null) {
                    JSWorkItem editingWI = editingWIData.get(id);
                    // isNew is true only for a loaded work item without a uri, so this branch
                    // handles saved items that the payload does not carry yet.
                    if (editingWI != null && !isNew(editingWI)) {
                        JSWorkItem workItemWithChangedType = changedWITypes.get(id);
                        
                        if (workItemWithChangedType != null) {
                            wi = workItemWithChangedType;
                            copyValues(values, wi);
                        } else {
                            wi = new JSWorkItem(null, values); // recreate it
                        }
                        
                        data.workItems.put(id, wi);
                    }
                } else {
                    copyValues(values, wi);
                }
            }
        }
    }

    /**
     * Shallow copy: callers can change the map but share the JSWorkItem objects.
     */
    @NotNull
    public Map<JSObjectId, JSWorkItem> getChangedTypes() {
        return new HashMap<>(changedWITypes);
    }

    /**
     * Copies every stored value into the work item, except the "_internal_testSteps" entry, which
     * is never copied.
     */
    private void copyValues(@NotNull Map<String, Object> values, @NotNull JSWorkItem wi) {
        for (Map.Entry<String, Object> valueEntry : values.entrySet()) {
            // skip special field
            if ("_internal_testSteps".equals(valueEntry.getKey())) {
                continue;
            }
            // copy each field
            wi.setValue(valueEntry.getKey(), valueEntry.getValue());
        }
    }

    /**
     * An id in wiChangedValues counts even with an empty map, as left by clearWorkItemData or a
     * type change. A type change alone therefore makes the document modified.
     */
    @Override
    public boolean isModified() {
        if (deleteWIIds.size() > 0 || (formModel != null && formModel.isModified()) || autoSuspectChanged || !wiChangedValues.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Copies the outer map and every inner map, and copies ArrayList values (their elements stay
     * shared). In-place list changes made later, such as adding links, then do not alter a stored
     * undo snapshot.
     */
    private Map<JSObjectId, Map<String, Object>> cloneMap(Map<JSObjectId, Map<String, Object>> map) {
        Map<JSObjectId, Map<String, Object>> result = new LinkedHashMap<JSObjectId, Map<String, Object>>();
        for (Map.Entry<JSObjectId, Map<String, Object>> entry : map.entrySet()) {
            result.put(entry.getKey(), cloneMap2(entry.getValue()));
        }
        return result;
    }

    private Map<String, Object> cloneMap2(Map<String, Object> map) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), cloneValue(entry.getValue()));
        }
        return result;
    }

    /**
     * Only ArrayList values get a new list; any other value, including other List types, is
     * returned as the same object.
     */
    @SuppressWarnings("unchecked")
    private Object cloneValue(Object value) {
        if (value instanceof ArrayList) {
            return new ArrayList<Object>((ArrayList<Object>) value);
        }
        return value;
    }
    
    /**
     * The instance initializer takes the snapshot at the moment this method is called. Work item
     * data and changed-type objects are copied by reference only, while value maps go through
     * cloneMap.
     */
    @Override
    public RichTextUndoRedoHandler.State currentState() {
        return new RichTextUndoRedoHandler.State() {

            LinkedHashSet<JSObjectId> state_deleteWIIds;
            Map<JSObjectId, Map<String, Object>> state_wiChangedValues;
            Map<JSObjectId, Map<String, Object>> state_wiValuesForSave;
            Map<JSObjectId, String> state_validationMessages;
            JSObjectId state_editingWIId;
            Map<JSObjectId, JSWorkItem> state_editingWIData;
            Map<JSObjectId, JSWorkItem> state_changedWITypes;
            {
                state_deleteWIIds = new LinkedHashSet<JSObjectId>(deleteWIIds); 
                state_wiChangedValues = cloneMap(wiChangedValues);
                state_wiValuesForSave = cloneMap(wiValuesForSave);
                state_validationMessages = new LinkedHashMap<>(validationMessages);
                state_editingWIId = editingWIId;
                state_editingWIData = new LinkedHashMap<>(editingWIData);
                state_changedWITypes = new LinkedHashMap<>(changedWITypes);
            }
            
            @Override
            public void prepareBeforeApply(boolean redo) {
            }
            
            // Replaces the contents of the live maps in place, so other holders of these map
            // objects see the restored state.
            private void restoreValues() {
                
                deleteWIIds.clear();
                deleteWIIds.addAll(state_deleteWIIds);
                
                wiChangedValues.clear();
                wiChangedValues.putAll(state_wiChangedValues);
                
                wiValuesForSave.clear();
                wiValuesForSave.putAll(state_wiValuesForSave);
                
                validationMessages.clear();
                validationMessages.putAll(state_validationMessages);
                
                editingWIData.clear();
                editingWIData.putAll(state_editingWIData);
                
                changedWITypes.clear();
                changedWITypes.putAll(state_changedWITypes);
            }
            
            // Undo/redo entry point. Edit mode is stopped first when the snapshot had no edited
            // item or a different one. The previously edited element and the snapshot's edited
            // element are then re-rendered from the restored values.
            @Override
            public void apply(boolean redo) {
                JSObjectId wasEditingWIId = editingWIId;
                Element wasEditingWIElement = editingWIElement;
                if (state_editingWIId == null || (state_editingWIId != null && editingWIId != null && !state_editingWIId.equals(editingWIId))) {
                    // currently edited WI is not the same; stop edit no matter what else
                    // (we will restore new editing WI at the end)
                    stopEditMode();
                }
                // XOR of the type-change state before and after restoring. For example, undoing a
                // type change (entry present, then gone) gives true and forces a full editor
                // rebuild instead of a plain value copy.
                boolean newType = changedWITypes.containsKey(editingWIId);
                restoreValues();
                boolean typeChanged = changedWITypes.containsKey(editingWIId) ^ newType;
                if (wasEditingWIElement != null && wasEditingWIId != null) {
                    updateRenderedFieldsInWI2(wasEditingWIElement, wasEditingWIId); // from appropriate source (changed/original values)
                }
                if (state_editingWIId != null) {
                    // The snapshot's edited work item is assumed to still have an element in the
                    // document; notNull enforces that.
                    editingWIElement = ObjectUtils.<Element> notNull(mediator.findWIElement(state_editingWIId));
                    updateRenderedFieldsInWI2(editingWIElement, state_editingWIId); // from appropriate source (changed/original values)
                    // Same item and same type: the existing editors get the restored values, and
                    // fields without a stored change are reverted. Otherwise the properties panel
                    // rebuilds the edit from the restored loaded data.
                    if (state_editingWIId.equals(editingWIId) && !typeChanged) {
                        // just values change
                        copyChangedValuesToEditors(true);
                    } else {
                        // start edit mode for some other WI than originally - values may be present in different place so update editor model
                        JSWorkItem workItem = getLoadedWorkItem(state_editingWIId);
                        mediator.getPropertiesPanel().restoreEdit(workItem, editingWIElement, state_editingWIId);
                    }
                }
            }
        };
    }

    /**
     * Returns null outside edit mode, and also for a field without an editor.
     */
    public IJSEditor getEditor(String key) {
        if (editors != null) {
            return editors.get(key);
        }
        return null;
    }

    /**
     * Only saved items are recorded for deletion on the server; both kinds lose all cached data
     * through unmarkWorkItem, and listeners are told of the change.
     */
    public void deleteWorkItem(JSObjectId id, boolean newWI) {
        if (!newWI) {
            deleteWIIds.add(id);
        }
        unmarkWorkItem(id);
        fireModifiedChangeCallback();
    }

    /**
     * Takes the id out of the deletion set, so the next save no longer deletes that work item.
     */
    public void removeWorkItemFromDeleted(JSObjectId id) {
        deleteWIIds.remove(id);
        fireModifiedChangeCallback();
    }

    /**
     * Clears the selection, drops every piece of per-id state, then runs a quick validation so the
     * validation bar stops counting this item.
     */
    public void unmarkWorkItem(JSObjectId id) {
        mediator.getPropertiesPanel().setWorkItemId(null, null); // no
                                                                 // highlight,
                                                                 // deselect
        wiValuesForSave.remove(id);
        wiChangedValues.remove(id);
        editingWIData.remove(id);
        changedWITypes.remove(id);
        validationMessages.remove(id);
        validateInternal(true);
    }

    /**
     * Returns only data already loaded or prepared; it does not fetch anything.
     */
    public JSWorkItem getLoadedWorkItem(JSObjectId id) {
        return editingWIData.get(id);
    }

    /**
     * A cached item is passed to the callback at once. Otherwise an editable item with no revision
     * requested is loaded for editing at its current state (revision null). Any other case loads
     * read-only, at the given revision or else at the document's revision. The result is cached
     * before the caller's callback runs.
     */
    public void loadDataForEditingExistingWI(final JSObjectId id, String revision, RPCCallback<JSWorkItem> callback) {
        if (editingWIData.containsKey(id)) {
            callback.onSuccess(editingWIData.get(id));
            return;
        }
        IScope scope = mediator.getScope();
        String hat = NavigationControler.getInstance().getCurrentContext().getRole();
        boolean readOnly;
        if (mediator.isWIEditable(id) && JSSharedUtil.isEmptyString(revision)) {
            readOnly = false;
            revision = null;
        } else {
            readOnly = true;
            if (JSSharedUtil.isEmptyString(revision)) {
                revision = mediator.getRevision();
            }
        }
        service.loadWorkItemForEdit(id, hat, scope, revision, readOnly, new RPCCallback<JSWorkItem>(callback) {
            @Override
            public void callback(JSWorkItem result) {
                dataForEditingLoaded(id, result);
                executeParentCallback(result);
            }
        });
    }

    /**
     * No RPC is made when the loaded item already has the target layout's type. Otherwise the
     * server's data for the new type is recorded as a type change with an empty change map.
     */
    public void loadDataForWIChangedLayout(final JSObjectId id, int layout, RPCCallback<JSWorkItem> callback) {
        JSWorkItem loadedWorkItem = getLoadedWorkItem(id);
        final JSEnumOption targetWiType = mediator.getLayout(layout).type;
        if (loadedWorkItem != null && loadedWorkItem.getType().equals(targetWiType)) {
            callback.onSuccess(loadedWorkItem);
            return;
        }
        String hat = NavigationControler.getInstance().getCurrentContext().getRole();
        service.loadEditorDataForTypeChange(id, layout, hat, new RPCCallback<JSWorkItem>(callback) {
            @Override
            public void callback(JSWorkItem result) {
                changedWITypes.put(id, result);
                wiChangedValues.put(id, new HashMap<String, Object>());
                dataForEditingLoaded(id, result);
                // One start/stop cycle on the element held in editingWIElement builds a model for
                // the new data, then records its save values and validation result without leaving
                // an editor open.
                startEditMode(id, editingWIElement);
                stopEditMode();
                executeParentCallback(result);
            }
        });
    }

    /**
     * Caches the loaded data; later loads for the same id are answered from this map.
     */
    private void dataForEditingLoaded(JSObjectId id, JSWorkItem workItem) {
        editingWIData.put(id, workItem);
    }

    /**
     * Returns null outside edit mode.
     */
    public JSEditorModel<?> getFieldModel(String fieldId) {
        if (formModel == null) {
            return null;
        }
        return formModel.getFieldModel(fieldId);
    }

    /**
     * Switching to another id stops the previous edit first, so its values are stored. Reopening
     * the same id rebuilds the model without storing. The id's data must already be in
     * editingWIData, because createModelAndEditors reads from it without a null check.
     */
    public void startEditMode(JSObjectId id, Element wiElemen) {
        if (editingWIId != null && !editingWIId.equals(id)) {
            stopEditMode();
        }
        lastChangedField = null;
        editingWIId = id;
        editingWIElement = wiElemen;
        if (editingWIId != null) {
            JSWorkItem wi = editingWIData.get(id);
            ignoreRequiredChanged = true;
            try {
                // ignoreRequiredChanged stays true while stored changes are replayed, and finally
                // clears it even when setup throws.
                createModelAndEditors(wi);
                copyChangedValuesToEditors(false);
            } finally {
                ignoreRequiredChanged = false;
            }
        }
    }

    /**
     * The empty change map still makes isModified report a change, but getChangedWorkItemIds
     * leaves the id out because the map is empty.
     */
    public void clearWorkItemData(@NotNull JSObjectId wiId) {
        // drop all cached data of the work item, keeping an empty set of changed values
        changedWITypes.remove(wiId);
        wiChangedValues.put(wiId, new HashMap<>());
        editingWIData.remove(wiId);
        wiValuesForSave.remove(wiId);
        validationMessages.remove(wiId);
    }

    /**
     * Registers the given work item as loaded with a changed type and runs one start/stop cycle so
     * its save values and validation are recorded. The HtmlElement must be a ClientHtmlElement.
     */
    public void addWorkItemWithTypeChange(JSWorkItem wi, HtmlElement htmlElement) {
        JSObjectId objectId = wi.getObjectId();
        dataForEditingLoaded(objectId, wi);
        changedWITypes.put(objectId, wi);
        wiChangedValues.put(objectId, new HashMap<>());
        startEditMode(objectId, ((ClientHtmlElement) htmlElement).getElement());
        stopEditMode();
    }

    /**
     * Setup order: model uri and auto-suspect flag, the initial workflow action operations, the
     * field relations, the listener, then the editors. The relation provider looks editors up
     * through getEditor when it is called, so editors created after this point are still found.
     */
    private WorkItemModel createModelAndEditors(JSWorkItem wi) {
        editors = new HashMap<String, IJSEditor>();
        formModel = new WorkItemModel();
        formModel.setUri(wi.getUri());
        // Auto-suspect is on for the model whenever the work item has any non-null "autoSuspect"
        // value, whatever that value is.
        formModel.isAutoSuspect = wi.getValue("autoSuspect") != null;
        // === set initial values
        formModel.executeOperations(wi.getInitialWorkflowActionOperations());
        // === set field relations
        formModel.initializeFieldRelations(wi.getFieldRelations(), new JSFieldRelationExecuter.FieldEditorProvider() {
            @Override
            public IJSEditor<?> getFieldEditor(String fieldId) {
                return getEditor(fieldId);
            }
        });
        formModelListener = new FormModel.DefaultListener() {

            @Override
            public void dataChanged(String fieldId) {
                fireModifiedChangeCallback();
                updateRenderedFieldAfterChange(editingWIElement, fieldId, getValue(fieldId), null);
                if (!mediator.isInsideUndoOrRedo()) {
                    if (lastChangedField == null || !lastChangedField.equals(fieldId)) {
                        mediator.snapshot();
                    }
                    storeChangedFieldValue(fieldId);
                    lastChangedField = fieldId;
                }
            }

            // Reads the live editor's data; this assumes the field has an editor.
            private Object getValue(String fieldId) {
                return getEditor(fieldId).getModel().getData();
            }

            @Override
            public void oldDataChanged(final String fieldId) {
                fireModifiedChangeCallback();
                updateRenderedFieldAfterChange(editingWIElement, fieldId, getValue(fieldId), null);
            }

            @Override
            public void requiredChanged(String fieldId) {
                if (!ignoreRequiredChanged) {
                    mediator.getPropertiesPanel().requiredStateChanged(fieldId);
                }
            }
        };
        // === create editors
        formModel.addListener(formModelListener);
        createEditors(wi);
        return formModel;
    }

    /**
     * A field whose editor is no longer modified is removed from the change map. The map may then
     * be empty, which still counts as a change in isModified until stopEditMode replaces or
     * removes the entry.
     */
    private void storeChangedFieldValue(String fieldId) {
        Map<String, Object> changedValues = wiChangedValues.get(editingWIId);
        if (changedValues == null) {
            changedValues = new LinkedHashMap<String, Object>();
            wiChangedValues.put(editingWIId, changedValues);
        }
        JSEditorModel fieldModel = formModel.getFieldModel(fieldId);
        if (fieldModel.isModified()) {
            changedValues.put(fieldId, fieldModel.getData());
        } else {
            // apparently user have undone the change - now it must be deleted, not stored
            changedValues.remove(fieldId);
        }
    }

    /**
     * Re-renders one field inside a work item element. Nothing happens without an element or a
     * field element. Title and id are rendered only for new items. A field not listed in the
     * layout's render types uses style -1.
     */
    private void updateRenderedFieldAfterChange(Element workItemElement, String fieldId, Object value, Map<String, FieldRenderType> fieldRenderTypes) {
        if (workItemElement == null) {
            return;
        }
        if (!createIdHandler(workItemElement).isNew() && ("title".equals(fieldId) || "id".equals(fieldId))) {
            // id and title are rendered only for new work items
            return;
        }
        Element fieldElement = ModuleHomeWIRenderer.getFieldElement(workItemElement, fieldId);
        if (fieldElement != null) {
            if (fieldRenderTypes == null) {
                fieldRenderTypes = getFieldRenderTypes(workItemElement);
            }
            FieldRenderType style = fieldRenderTypes.get(fieldId);
            int renderStyle = style != null ? style.getRenderStyle() : -1;
            IHTMLBuilder builder = new HTMLBuilder();
            // Renders the value into fresh HTML, allowing an N/A rendering; the HTML then goes
            // through replaceCaptionHash before the mediator puts it into the field element.
            JSRendererFactory.getInstance().renderWithNA(builder, value, false, true, renderStyle);
            mediator.setFieldElementHtml(fieldElement, replaceCaptionHash(builder));
        }
    }

    @NotNull
    private String replaceCaptionHash(@NotNull IHTMLBuilder builder) {
        // remove the first "#" in each span with attribute data-sequence containing sequence name
        String source = builder.toString();
        RegExp pattern = RegExp.compile("<span[^<]+?data-sequence=\\\"([^\\\"]+)\\\"?[^<]+?>[^<]*?</span>", "g");
        for (MatchResult result = pattern.exec(source); result != null; result = pattern.exec(source)) {
            String group0 = result.getGroup(0);
            source = source.replace(group0, group0.replaceFirst("#", ""));
        }
        return source;
    }

    /**
     * Render types come from the layout's "fieldsAtStart" and "fieldsAtEnd" properties, with
     * entries from fieldsAtEnd overriding duplicates. A missing layout or missing properties gives
     * an empty map, so nothing is re-rendered.
     */
    private Map<String, FieldRenderType> getFieldRenderTypes(Element workItemElement) {
        int layoutNumber = createIdHandler(workItemElement).getLayout();
        JSModuleRenderingLayout layout = mediator.getLayout(layoutNumber);
        if (layout != null && layout.properties != null) {
            String fieldsAtStart = layout.properties.get("fieldsAtStart");
            String fieldsAtEnd = layout.properties.get("fieldsAtEnd");
            Map<String, FieldRenderType> map = JSModuleRenderingLayout.parseFieldsProperty(fieldsAtStart);
            map.putAll(JSModuleRenderingLayout.parseFieldsProperty(fieldsAtEnd));
            return map;
        }
        return new LinkedHashMap<String, FieldRenderType>();
    }

    /**
     * Parses the element's DOM id in the current project; this gives the layout number, whether
     * the item is new, and its reference.
     */
    @NotNull
    private DocumentWorkItemElementIdHandler createIdHandler(@NotNull Element workItemElement) {
        return new DocumentWorkItemElementIdHandler(workItemElement.getId(), mediator.getScope().getProjectId());
    }

    /**
     * Replays stored changes into the editors. Status goes first, so the stored values of other
     * fields are written after any change that setting status makes to them. With undo set,
     * modified fields without a stored value are reverted, and with no stored map the whole model
     * is reverted.
     */
    private void copyChangedValuesToEditors(boolean undo) {
        Map<String, Object> changedValues = wiChangedValues.get(editingWIId);
        if (changedValues != null) {
            if (changedValues.containsKey("status")) {
                formModel.setFieldData("status", changedValues.get("status"));
            } else if (undo) {
                formModel.getFieldModel("status").revertChanges();
            }
            copyChangedValuesToEditors2(changedValues);
            if (undo) {
                for (String fieldId : formModel.getFieldIds()) {
                    JSEditorModel fieldModel = formModel.getFieldModel(fieldId);
                    if (fieldModel.isModified() && !changedValues.containsKey(fieldId)) {
                        fieldModel.revertChanges();
                    }
                }
            }
        } else if (undo) {
            formModel.revertChanges();
        }
    }

    /**
     * Writes every stored value except status, which the caller has already handled.
     */
    private void copyChangedValuesToEditors2(Map<String, Object> changedValues) {
        for (String key : changedValues.keySet()) {
            if (!"status".equals(key)) {
                formModel.setFieldData(key, changedValues.get(key));
            }
        }
    }

    /**
     * Clears the ignore-required list, creates one editor per field id of the work item, links the
     * time-tracking editors, then gives the rich text editors their attachment manager.
     */
    private void createEditors(@NotNull JSWorkItem wi) {
        // this is the place where special logic puts fields that are required
        // but should not be stored as requierd instantly
        formModel.clearIgnoreRequiredOnCheck();
        Iterator<String> iter = wi.getFieldIds().iterator();
        while (iter.hasNext()) {
            String fieldId = iter.next();
            createFieldEditor(fieldId, wi);
        }
        WorkItemPreview.setupTimeEditors( //
                                          editors.get("initialEstimate"), //
                                          editors.get("timeSpent"), //
                                          editors.get("remainingEstimate"), //
                                          editors.get("workRecords"), //
                                          wi.lockWorkRecordsDate, // lockWorkRecordsDate
                                          wi.liveDocURL != null // liveDoc
                                  );
        setUpRichTextEditors(wi);
    }

    /**
     * Required fields get a constant required condition. For a saved, non-type-changed item whose
     * value is empty, the field is also excluded from the required check, so opening such an item
     * does not flag it. New and type-changed items are checked in full.
     */
    public void createFieldEditor(@NotNull String fieldId, @NotNull JSWorkItem wi) {
        if (wi.isRequired(fieldId)) {
            // if it by default should be required but at the moment is not set
            // then it is not required by default
            // we indicate that by on-check ignore option
            formModel.addRequiredFieldCondition(fieldId, ConstantCondition.TRUE);
            if (!formModel.isFilled(wi.getValue(fieldId)) && !isNew(wi) && !changedWITypes.containsKey(wi.getObjectId())) {
                formModel.addIgnoreRequiredOnCheck(fieldId);
            }
        }
        if (wi.isReadOnly(fieldId)) {
            formModel.addReadOnlyFieldCondition(fieldId, ConstantCondition.TRUE);
        }
        // The editor is stored even when createEditor returns null, so later lookups may give
        // null.
        IJSEditor<?> editor = createEditor(formModel, fieldId, wi);
        editors.put(fieldId, editor);
    }

    /**
     * All rich text editors of one work item share one attachment manager. The data provider
     * offers only field models and the work item; its editor lookup and editor creation return
     * null.
     */
    private void setUpRichTextEditors(JSWorkItem wi) {
        AttachmentsManager attachmentManager = RichTextEditorDelegate.createAttachmentManager(new RichTextEditorDelegate.RichTextDataProvider() {
            @Override
            public JSEditorModel getFieldModel(String key) {
                return formModel.getFieldModel(key);
            }

            @Override
            public IJSEditor getEditor(String key) {
                return null;
            }

            @Override
            public JSWorkItem getData() {
                return wi;
            }

            @Override
            public IJSEditor createEditor(String key) {
                return null;
            }
        });
        for (Map.Entry<String, IJSEditor> editorEntry : editors.entrySet()) {
            IJSEditor editor = editorEntry.getValue();
            if (editor instanceof JSRichTextEditor) {
                ((JSRichTextEditor) editor).setAttachementsManager(attachmentManager);
                ((JSRichTextEditor) editor).setWorkItem(wi);
            } else if (editor instanceof RichTextEditorBridge) {
                // Bridge editors get a map holding only this work item's reference, plus the same
                // manager as the primary one and the current reference.
                Map<ModelObjectReference, AttachmentsManager> attachmentManagers = new HashMap<ModelObjectReference, AttachmentsManager>();
                attachmentManagers.put(wi.getReference(), attachmentManager); // custom fields also may have attachments
                ((RichTextEditorBridge) editor).setAttachmentManagers(attachmentManagers);
                ((RichTextEditorBridge) editor).setPrimaryAttachmentManager(attachmentManager);
                ((RichTextEditorBridge) editor).setCurrentReference(wi.getReference());
            }
            // in both cases
            if (editor instanceof HasSaveCallback) {
                ((HasSaveCallback) editor).setSaveCallback(getSaveCallback());
            }
        }
    }

    /**
     * Applies field-specific settings to the linked revisions, linked work items and attachments
     * editors; the JSNoEditor check comes before each cast. A null editor is logged and its field
     * model is not registered in the form model.
     */
    private IJSEditor<?> createEditor(FormModel model, String fieldId, JSWorkItem workItem) {
        @SuppressWarnings("deprecation")
        IJSEditor<?> editor = JSUIMOEditorFactory.getUIMOInstance().createEditor(workItem, fieldId, false, false);
        if ("linkedRevisions".equals(fieldId) && !(editor instanceof JSNoEditor)) {
            JSRevisionsEditor e = (JSRevisionsEditor) editor;
            e.setWorkItem(workItem);
        }
        if ("linkedWorkItems".equals(fieldId) && !(editor instanceof JSNoEditor)) {
            JSLinkedWIEditor e = (JSLinkedWIEditor) editor;
            e.setAllowBacklinksFromOtherProjects(true);
        }
        if ("attachments".equals(fieldId) && !(editor instanceof JSNoEditor)) {
            JSAttachmentsEditor e = (JSAttachmentsEditor) editor;
            e.allowInstantUpload = true;
        }
        if (editor != null) {
            model.setFieldModel(fieldId, editor.getModel());
        } else {
            Logger.error("Unable to create editor for " + fieldId);
        }
        return editor;
    }

    /**
     * Does nothing outside edit mode. When more than the page text is editable, it stores save and
     * changed values, checks constraints and required fields, and records the validation message.
     * In every case the model, listener, editors and edited id/element are then released.
     */
    public void stopEditMode() {
        if (editingWIId != null) {
            if (mediator.areOtherThingsThanPageEditable()) {
                // storeChanges NEEDS workitem model as it stores changed values
                storeValuesForSave();
                storeChangedValues();
                // model must be present
                List<String> failedConstraints = formModel.checkConstraints();
                List<String> requiredFields = formModel.checkRequiredFields(null);
                // Description is required-checked against the document through the mediator and
                // added to the required fields when empty there.
                if (formModel.getRequiredFields().contains("description") && mediator.isWorkItemDescriptionEmpty(editingWIId)) {
                    requiredFields.add("description");
                }
                if (editors != null) {
                    // Records the combined message from validate2; an empty result marks the item
                    // as validated without errors.
                    validationMessages.put(editingWIId, AbstractForm.validate2(editors.values(), failedConstraints, requiredFields));
                }
                validateInternal(true);
            }
            formModel.removeListener(formModelListener);
            formModel = null;
            formModelListener = null;
            if (editors == null) {
                Logger.error("Stop edit mode: editors == null");
            }
            editors = null;
            editingWIId = null;
            editingWIElement = null;
        }
    }

    @Override
    public String validate() {
        mediator.getPropertiesPanel().setWorkItemId(null, null); // no highlight,
                                                                 // deselect
        stopEditMode(); // also stores changes for save
        String msg = validateInternal(false);
        if (msg != null) {
            mediator.validationBarNavigate(false, true);
        }
        return msg;
    }

    /**
     * Counts items with a non-empty message; for example, two items with messages and one with ""
     * give 2. Full mode first drops results for ids no longer referred to in the document and
     * names the count, while quick mode uses a generic text. The bar gets the generic text, or
     * null to clear it.
     */
    private String validateInternal(boolean quick) {
        if (!quick && !validationMessages.isEmpty()) {
            // check if all validated workitems are existing - it happens if user undo changes after validation
            List<JSObjectId> allIds = mediator.getReferredWorkItemIds();
            validationMessages.keySet().retainAll(allIds);
        }
        int failedWorkItemCount = 0;
        for (JSObjectId id : validationMessages.keySet()) {
            String workItemMsg = validationMessages.get(id);
            if (workItemMsg != null && !workItemMsg.isEmpty()) {
                failedWorkItemCount++;
            }
        }
        String msg = null;
        String validationBarMsg = null;
        if (failedWorkItemCount > 0) {
            if (!quick) {
                msg = Localization.getString("richtext.validationbar.thereAreValidationErrorsIn", Integer.toString(failedWorkItemCount));
            } else {
                msg = Localization.getString("richtext.validationbar.thereAreValidationErrorsInWorkItems");
            }
            validationBarMsg = Localization.getString("richtext.validationbar.thereAreValidationErrorsInWorkItems");
        }
        updateValidationBar(validationBarMsg);
        return msg;
    }

    /**
     * The parent is resized only when the mediator reports that the bar message changed.
     */
    private void updateValidationBar(String msg) {
        if (mediator.setValidationBarMessage(msg)) {
            parentWidget.sizeChanged();
        }
    }

    // SHOULD work well without stopEditMode()
    // (if edit mode active must call stopEditMode() first)
    public boolean hasValidationError(JSObjectId workItemId) {
        if (getValidationError(workItemId) != null) {
            return true;
        }
        return false;
    }

    // SHOULD work well without stopEditMode()
    // (if edit mode active must call stopEditMode() first)
    public String getValidationError(JSObjectId workItemId) {
        // An empty stored message means the item passed validation, so it is returned as null,
        // like an id that was never validated.
        String workItemMsg = validationMessages.get(workItemId);
        if (workItemMsg != null && workItemMsg.isEmpty()) {
            workItemMsg = null;
        }
        return workItemMsg;
    }

    
    /**
     * True while the work item has a type change that has not been cleared or undone.
     */
    public boolean hasChangeType(@NotNull JSObjectId workItemId) {
        return changedWITypes.containsKey(workItemId);
    }
    
    /**
     * Takes the model's save values, which depend on whether the item is new. A workflow action is
     * replaced by its copy for save, and a plain status has its operations cleared. A changed type
     * adds "type". An empty result removes the entry, so save sends nothing for the item.
     */
    private void storeValuesForSave() {
        JSWorkItem workItem = editingWIData.get(editingWIId);
        Map<String, Object> values = formModel.getValuesForSave(isNew(workItem));
        Object statusValue = values.get("status");
        if (statusValue instanceof JSWorkflowAction) {
            JSWorkflowAction wfAction = (JSWorkflowAction) statusValue;
            if (!wfAction.isStatus()) {
                // workflow action - make copy without operations for reducing data
                values.put("status", wfAction.getCopyForSave());
            } else {
                // sole status - remove operations
                wfAction.operations = null;
            }
        }
        JSWorkItem changedWI = changedWITypes.get(editingWIId);
        if (changedWI != null) {
            // type was changed, send it back to server
            values.put("type", changedWI.getType());
        }
        if (values.size() == 0) {
            wiValuesForSave.remove(editingWIId);
        } else {
            wiValuesForSave.put(editingWIId, values);
        }
    }

    /**
     * New means loaded without a uri; a null work item counts as not new.
     */
    private boolean isNew(JSWorkItem workItem) {
        if (workItem != null && workItem.getUri() == null) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the whole stored change map with the model's current changed values; an empty
     * result removes the id so it no longer counts as modified.
     */
    private void storeChangedValues() {
        if (formModel == null) {
            return;
        }
        Map<String, Object> changedValues = formModel.getChangedValues();
        if (changedValues.size() == 0) {
            wiChangedValues.remove(editingWIId);
        } else {
            wiChangedValues.put(editingWIId, changedValues);
        }
    }

    /**
     * Returns null outside edit mode.
     */
    public WorkItemModel getFormModel() {
        return formModel;
    }

    /**
     * The id comes from the element's DOM id. When a template exists for the item's type, one
     * start/stop cycle records its initial save values and validation result without leaving an
     * editor open.
     */
    public void newWorkItemCreated(Element div) {
        DocumentWorkItemElementIdHandler idHandler = createIdHandler(div);
        JSObjectId id = JSObjectId.createFromReference(idHandler.getWorkItemReference());
        JSWorkItem template = prepareForEditingNewWI(div, id, idHandler);
        if (template != null) {
            startEditMode(id, div);
            stopEditMode();
        }
    }
    
    /**
     * Creates WI object in memory and returns it if there is layout (template)
     * for the WI, otherwise null.
     * It does not render it in the document.
     */
    @Nullable
    public JSWorkItem prepareForEditingNewWI(Element workItemElement, JSObjectId id, @NotNull DocumentWorkItemElementIdHandler idHandler) {
        // Headings get a fixed "heading" type. Other items take their type from the layout named
        // in the element id, and a layout that does not exist gives null.
        JSEnumOption type;
        if (RichTextDOMUtils.isHeading(workItemElement)) {
            type = new JSEnumOption("heading", Localization.getString("richtext.validationbar.label.heading"), null);
        } else {
            int layoutNumber = idHandler.getLayout();
            JSModuleRenderingLayout layout = mediator.getLayout(layoutNumber);
            if (layout == null) {
                return null;
            }
            type = layout.type;
        }
        return prepareForEditingNewWI(workItemElement, id, type);
    }

    /**
     * Returns cached data when present. Otherwise it clones the template for the type, makes "id"
     * read-only and sets the id, renders the layout fields into the element, and caches the clone;
     * a missing template gives null.
     */
    @Nullable
    private JSWorkItem prepareForEditingNewWI(Element workItemElement, JSObjectId id, JSEnumOption type) {
        JSWorkItem workItem = editingWIData.get(id);
        if (workItem != null) {
            return workItem;
        }
        String typeId = type.getId();
        JSWorkItem template = templates.get(typeId);
        if (template == null) {
            return null;
        }
        workItem = (JSWorkItem) template.myClone();
        workItem.setReadOnly("id");
        workItem.setId(id.getId());
        updateRenderedFieldsInWI(workItemElement, workItem);
        editingWIData.put(id, workItem); // data for save
        return workItem;
    }

    /**
     * Renders every layout field with a non-null value except title; id is later skipped for saved
     * items by updateRenderedFieldAfterChange.
     */
    public void updateRenderedFieldsInWI(Element workItemElement, JSWorkItem workItem) {
        Map<String, FieldRenderType> fieldRenderTypes = getFieldRenderTypes(workItemElement);
        for (String field : fieldRenderTypes.keySet()) {
            Object value = workItem.getValue(field);
            if (!"title".equals(field) && value != null) // title should not be changed
                updateRenderedFieldAfterChange(workItemElement, field, value, fieldRenderTypes);
        }
    }

    /**
     * Re-renders layout fields from stored changed values where present, else from the loaded
     * data. Id and title are skipped, and so is a field whose chosen value is null, which keeps
     * its current rendering.
     */
    private void updateRenderedFieldsInWI2(Element workItemElement, JSObjectId id) {
        JSWorkItem workItem = getLoadedWorkItem(id);
        if (workItem == null) {
            return;
        }
        Map<String, Object> changedValues = wiChangedValues.get(id);
        Map<String, FieldRenderType> fieldRenderTypes = getFieldRenderTypes(workItemElement);
        for (String field : fieldRenderTypes.keySet()) {
            boolean hasChangedValue = changedValues != null && changedValues.containsKey(field);
            Object value = hasChangedValue ? changedValues.get(field) : workItem.getValue(field);
            if (!"id".equals(field) && !"title".equals(field) && value != null)
                // id and title should not be changed
                updateRenderedFieldAfterChange(workItemElement, field, value, fieldRenderTypes);
        }
    }

    /**
     * Replaces the templates map with the given one; it is used for work items prepared after this
     * call.
     */
    public void wiTemplatesLoaded(LinkedHashMap<String, JSWorkItem> wiTemplates) {
        this.templates = wiTemplates;
    }

    /**
     * Returns the live set, so changes made by callers affect what the next save deletes.
     */
    public LinkedHashSet<JSObjectId> getDeleteWIIds() {
        return deleteWIIds;
    }

    /**
     * Adds links without duplicates by target uri and role; for example, adding A/parent and
     * B/relates to a list already holding A/parent adds only B. The list comes from the live
     * editor when the item is being edited, else from stored save values, else the work item's own
     * list, which is then changed in place.
     */
    public void addWorkItemLinks(JSWorkItem workItem, List<JSLinkedWorkItem> linkedWorkItems) {
        JSObjectId workItemId = workItem.getObjectId();
        List<IJSListItem> saveData;
        JSListEditorModel fieldModel = null;
        boolean editing = editingWIId != null && editingWIId.equals(workItemId);
        if (editing) {
            fieldModel = (JSListEditorModel) getFieldModel("linkedWorkItems");
            saveData = (List) fieldModel.getData();
        } else {
            Map<String, Object> values = wiValuesForSave.get(workItemId);
            saveData = (values != null ? (List<IJSListItem>) values.get("linkedWorkItems") : null);
            if (saveData == null) {
                saveData = (List) workItem.getLinkedWorkItemsStructsDirect();
            }
        }
        // With no list at all nothing is added; listeners are still told to refresh the modified
        // state.
        if (saveData == null) {
            fireModifiedChangeCallback();
            return;
        }
        // check if such link is not present already
        linkedWorkItems = new ArrayList<JSLinkedWorkItem>(linkedWorkItems);
        for (IJSListItem item : saveData) {
            JSLinkedWorkItem link = (JSLinkedWorkItem) item;
            Iterator<JSLinkedWorkItem> iterator = linkedWorkItems.iterator();
            while (iterator.hasNext()) {
                JSLinkedWorkItem linkedWorkItem = iterator.next();
                if (JSSharedUtil.areEqual(linkedWorkItem.workitemURI, link.workitemURI) && JSSharedUtil.areEqual(linkedWorkItem.role, link.role)) {
                    iterator.remove();
                }
            }
        }
        if (linkedWorkItems.isEmpty()) {
            return;
        }
        // make a snapshot in case we are not in per-field undo/redo mode, only once for all links added
        if (!editing && !mediator.isInsideUndoOrRedo()) {
            mediator.snapshot();
        }
        for (JSLinkedWorkItem linkedWorkItem : linkedWorkItems) {
            linkedWorkItem.setAdded(true);
        }
        // add new links before the adding row at the end of saveData, if there is one
        if (saveData.size() != 0 && saveData.get(saveData.size() - 1).isAddingRow()) {
            saveData.addAll(saveData.size() - 1, linkedWorkItems);
        } else {
            saveData.addAll(linkedWorkItems);
        }
        if (editing) {
            fieldModel.fireDataChanged();
        } else {
            // The updated list is stored as the save value, and the item's change map is created
            // if needed so that isModified and undo see the change.
            Map<String, Object> valuesForSave = wiValuesForSave.get(workItemId);
            if (valuesForSave == null) {
                valuesForSave = new HashMap<String, Object>();
                wiValuesForSave.put(workItemId, valuesForSave);
            }
            valuesForSave.put("linkedWorkItems", saveData);
            Map<String, Object> values = wiChangedValues.get(workItemId);
            if (values == null) {
                values = new HashMap<String, Object>();
                wiChangedValues.put(workItemId, values);
            }
            List<IJSListItem> changedData = (List<IJSListItem>) values.get("linkedWorkItems");
            if (changedData == null) {
                // A copy of saveData, which already holds the new links, becomes the changed-value
                // list, so the two maps do not share one list object.
                changedData = new ArrayList<IJSListItem>(saveData);
                values.put("linkedWorkItems", changedData);
            } else if (changedData.size() != 0 && changedData.get(changedData.size() - 1).isAddingRow()) {
                // add new links before the adding row at the end of changedData, if there is one
                changedData.addAll(changedData.size() - 1, linkedWorkItems);
            } else {
                changedData.addAll(linkedWorkItems);
            }
            fireModifiedChangeCallback();
        }
    }

    /**
     * Finds the link with the old uri and role. If one exists, a copy with the new role and
     * backlink flag and cleared flags goes through addWorkItemLinks, which marks it added. The old
     * link is removed only when it was itself added in this session. The work item must be loaded.
     */
    public void updateLinkRole(LinkingModel.Link oldLink, LinkingModel.Link newLink, JSObjectId workItemId) {
        JSWorkItem workItem = getLoadedWorkItem(workItemId);
        String oldLinkUri = JSWorkItem.getSubteraURI(oldLink.getId().getJSObjectId());
        JSLinkRoleOpt oldLinkRole = oldLink.getRole();
        JSLinkedWorkItem oldLinkedWorkItem = removeAddedLink(workItem, oldLinkUri, oldLinkRole);
        if (oldLinkedWorkItem != null) {
            JSLinkedWorkItem newLinkedWorkItem = oldLinkedWorkItem.myClone();
            newLinkedWorkItem.role = newLink.getRole();
            newLinkedWorkItem.backLink = newLink.isBacklink();
            newLinkedWorkItem.setAdded(false);
            newLinkedWorkItem.setRemoved(false);
            addWorkItemLinks(workItem, Collections.singletonList(newLinkedWorkItem));
        }
    }

    /**
     * Returns the first link matching uri and role, or null. It removes the link only when it is
     * marked as added, and also from the stored change list, dropping empty entries. When not
     * editing, it first makes sure a save-values entry exists, seeded with the work item's own
     * list.
     */
    private JSLinkedWorkItem removeAddedLink(JSWorkItem workItem, String linkUri, JSLinkRoleOpt linkRole) {
        JSObjectId workItemId = workItem.getObjectId();
        List<IJSListItem> saveData;
        JSListEditorModel fieldModel = null;
        boolean editing = editingWIId != null && editingWIId.equals(workItemId);
        if (editing) {
            fieldModel = (JSListEditorModel) getFieldModel("linkedWorkItems");
            saveData = (List) fieldModel.getData();
        } else {
            Map<String, Object> values = wiValuesForSave.get(workItemId);
            if (values == null) {
                values = new HashMap<String, Object>();
                wiValuesForSave.put(workItemId, values);
            }
            saveData = (List<IJSListItem>) values.get("linkedWorkItems");
            if (saveData == null) {
                saveData = (List) workItem.getLinkedWorkItemsStructsDirect();
                if (saveData != null) {
                    values.put("linkedWorkItems", saveData);
                }
            }
        }
        if (saveData == null) {
            return null;
        }
        JSLinkedWorkItem existingLink = null;
        for (IJSListItem item : saveData) {
            JSLinkedWorkItem link = (JSLinkedWorkItem) item;
            if (JSSharedUtil.areEqual(linkUri, link.workitemURI) && JSSharedUtil.areEqual(linkRole, link.role)) {
                existingLink = link;
                break;
            }
        }
        if (existingLink != null && existingLink.isAdded()) {
            saveData.remove(existingLink);
            if (editing) {
                fieldModel.fireDataChanged();
            } else {
                Map<String, Object> values = wiChangedValues.get(workItemId);
                if (values != null) {
                    List<IJSListItem> changedData = (List<IJSListItem>) values.get("linkedWorkItems");
                    if (changedData != null) {
                        changedData.remove(existingLink);
                        if (changedData.isEmpty()) {
                            values.remove("linkedWorkItems");
                        }
                        if (values.isEmpty()) {
                            wiChangedValues.remove(workItemId);
                        }
                        fireModifiedChangeCallback();
                    }
                }
            }
        }
        return existingLink;
    }

    /**
     * After a save, rewrites links in every loaded work item that point at temporary ids the
     * server has replaced, and notifies listeners once if any link changed.
     */
    public void updateLinkTargets(CreatedIdsMap createdIds) {
        boolean changed = false;
        for (JSObjectId workItemId : editingWIData.keySet()) {
            if (updateLinkTargets(workItemId, createdIds)) {
                changed = true;
            }
        }
        if (changed) {
            fireModifiedChangeCallback();
        }
    }

    /**
     * For added links: a target with a created id gets the new uri. A target with a temporary id
     * from the saved window and no created id is removed, since that object was not created.
     * Removals alone do not make the result true.
     */
    private boolean updateLinkTargets(JSObjectId workItemId, CreatedIdsMap createdIds) {
        String savedWindowId = createdIds.getSavedWindowId();
        List<IJSListItem> saveData = null;
        JSListEditorModel fieldModel = null;
        boolean editing = editingWIId != null && editingWIId.equals(workItemId);
        if (editing) {
            fieldModel = (JSListEditorModel) getFieldModel("linkedWorkItems");
            saveData = (List) fieldModel.getData();
        } else {
            Map<String, Object> values = wiValuesForSave.get(workItemId);
            if (values != null) {
                saveData = (List<IJSListItem>) values.get("linkedWorkItems");
            }
        }
        boolean changed = false;
        if (saveData == null) {
            return false;
        }
        Iterator iterator = saveData.iterator();
        while (iterator.hasNext()) {
            JSLinkedWorkItem link = (JSLinkedWorkItem) iterator.next();
            if (link.isAdded() && link.workitemURI != null) {
                JSObjectId linkWorkItemId = JSWorkItem.getObjectIDFromSubterraURI(link.workitemURI);
                JSObjectId newWorkItemId = createdIds.getCreatedIds().get(linkWorkItemId);
                if (newWorkItemId != null) {
                    updateLinkTarget(link, newWorkItemId);
                    changed = true;
                } else if (ExtemporaryIdsManager.isExtemporaryId(linkWorkItemId) && ExtemporaryIdsManager.isFromWindow(linkWorkItemId, savedWindowId)) {
                    iterator.remove(); // no object, no link
                }
            }
        }
        // same for changed values
        Map<String, Object> values = wiChangedValues.get(workItemId);
        if (values != null) {
            List<IJSListItem> changedData = (List<IJSListItem>) values.get("linkedWorkItems");
            if (changedData != null) {
                Iterator changedIterator = changedData.iterator();
                while (changedIterator.hasNext()) {
                    JSLinkedWorkItem link = (JSLinkedWorkItem) changedIterator.next();
                    if (link.isAdded() && link.workitemURI != null) {
                        JSObjectId linkWorkItemId = JSWorkItem.getObjectIDFromSubterraURI(link.workitemURI);
                        JSObjectId newWorkItemId = createdIds.getCreatedIds().get(linkWorkItemId);
                        if (newWorkItemId != null) {
                            updateLinkTarget(link, newWorkItemId);
                            changed = true;
                        } else if (ExtemporaryIdsManager.isExtemporaryId(linkWorkItemId) && ExtemporaryIdsManager.isFromWindow(linkWorkItemId, savedWindowId)) {
                            changedIterator.remove(); // no object, no link
                        }
                    }
                }
            }
        }
        if (changed && editing) {
            fieldModel.fireDataChanged();
        }
        return changed;
    }

    /**
     * Points the link at the created work item and clears the typed id; the embedded work item, if
     * any, gets the new id.
     */
    private void updateLinkTarget(JSLinkedWorkItem link, JSObjectId newWorkItemId) {
        link.workitemURI = JSWorkItem.getSubteraURI(newWorkItemId);
        link.enteredWIID = null;
        if (link.workitem != null) {
            link.workitem.setId(newWorkItemId.getId());
        }
    }

    /**
     * With links to temporary ids outside this document, the user must confirm. On yes those links
     * are removed and save goes on; on no it returns false and nothing changes.
     */
    public boolean checkCanSave() {
        boolean proceed = true;
        if (hasExternalTemporaryLinks()) {
            proceed = JSSharedUtil.confirm(Localization.getString("linking.linkPanel.saveAnywayIfDocumentContainsExternalTemporaryLinks"), true);
            if (proceed) {
                removeExternalTemporaryLinks();
            }
        }
        return proceed;
    }

    /**
     * Checks only stored save values, and counts an added link to any temporary id, whatever
     * window it came from.
     */
    public boolean hasExternalTemporaryLinks() {
        for (Map<String, Object> values : wiValuesForSave.values()) {
            List<JSLinkedWorkItem> links = (List<JSLinkedWorkItem>) values.get("linkedWorkItems");
            if (links != null) {
                for (JSLinkedWorkItem link : links) {
                    if (link.isAdded() && link.workitemURI != null) {
                        JSObjectId linkWorkItemId = JSWorkItem.getObjectIDFromSubterraURI(link.workitemURI);
                        if (ExtemporaryIdsManager.isExtemporaryId(linkWorkItemId)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void removeExternalTemporaryLinks() {
        boolean changed = false;
        // Both maps are cleaned because their link lists may be separate objects.
        if (removeExternalTemporaryLinks(wiValuesForSave)) {
            changed = true;
        }
        if (removeExternalTemporaryLinks(wiChangedValues)) {
            changed = true;
        }
        if (changed) {
            fireModifiedChangeCallback();
        }
    }

    /**
     * Removes added links whose target is a temporary id and reports whether any was removed.
     */
    private boolean removeExternalTemporaryLinks(Map<JSObjectId, Map<String, Object>> valuesMap) {
        boolean changed = false;
        for (Map<String, Object> values : valuesMap.values()) {
            List<JSLinkedWorkItem> links = (List<JSLinkedWorkItem>) values.get("linkedWorkItems");
            if (links != null) {
                Iterator iterator = links.iterator();
                while (iterator.hasNext()) {
                    JSLinkedWorkItem link = (JSLinkedWorkItem) iterator.next();
                    if (link.isAdded() && link.workitemURI != null) {
                        JSObjectId linkWorkItemId = JSWorkItem.getObjectIDFromSubterraURI(link.workitemURI);
                        if (ExtemporaryIdsManager.isExtemporaryId(linkWorkItemId)) {
                            iterator.remove();
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    private void removeLinksToUnmarkedTemporaryWorkItems() {
        new Remover().removeLinksToUnmarkedTemporaryWorkItems();
    }

    /**
     * Single-use helper for one save: the referred ids are fetched from the mediator at most once
     * and reused for every link checked.
     */
    private class Remover {

        private List<JSObjectId> referredIds;
        private final String projectId;

        private Remover() {
            projectId = mediator.getScope().getProjectId();
        }

        public void removeLinksToUnmarkedTemporaryWorkItems() {
            removeLinksToUnmarkedTemporaryWorkItems(wiValuesForSave);
            removeLinksToUnmarkedTemporaryWorkItems(wiChangedValues);
        }

        /**
         * Removes added links whose typed id, resolved in the current project, is temporary, not
         * from another window, and no longer referred to in the document, meaning its work item
         * was taken out before saving.
         */
        private void removeLinksToUnmarkedTemporaryWorkItems(@NotNull Map<JSObjectId, Map<String, Object>> valuesMap) {
            for (Map<String, Object> values : valuesMap.values()) {
                List<JSLinkedWorkItem> links = (List<JSLinkedWorkItem>) values.get("linkedWorkItems");
                if (links != null) {
                    Iterator iterator = links.iterator();
                    while (iterator.hasNext()) {
                        JSLinkedWorkItem link = (JSLinkedWorkItem) iterator.next();
                        if (link.isAdded() && !JSSharedUtil.isEmptyStringTrimmed(link.enteredWIID)) {
                            JSObjectId linkWorkItemId = JSObjectId.fromIds(projectId, link.enteredWIID);
                            if (linkWorkItemId.isTemporary() && !ExtemporaryIdsManager.isExtemporaryId(linkWorkItemId) && !isReferred(linkWorkItemId)) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }

        private boolean isReferred(@NotNull JSObjectId id) {
            if (referredIds == null) {
                referredIds = mediator.getReferredWorkItemIds();
            }
            return referredIds.contains(id);
        }
    }

    /**
     * Ids with a non-empty stored change map, plus the edited item when its live model has unsaved
     * changes.
     */
    @NotNull
    public Set<WorkItemReference> getChangedWorkItemIds() {
        Set<WorkItemReference> items = new HashSet<>();
        for (Map.Entry<JSObjectId, Map<String, Object>> entry : wiChangedValues.entrySet()) {
            Map<String, Object> value = entry.getValue();
            if (value != null && !value.isEmpty()) {
                items.add(entry.getKey().toReference());
            }
        }
        if (formModel != null && formModel.isModified()) {
            items.add(editingWIId.toReference());
        }
        return items;
    }

    /**
     * Takes effect only for editors created later; see setUpRichTextEditors.
     */
    public void setSaveCallback(@Nullable Runnable saveCallback) {
        this.saveCallback = saveCallback;
    }

    @Nullable
    public Runnable getSaveCallback() {
        return saveCallback;
    }
}
