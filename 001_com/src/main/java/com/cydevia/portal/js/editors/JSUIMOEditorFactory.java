/*
 * Builds the editor widget for one field of a UI model object by reading the field's editor kind,
 * value, label, allowed values, relations and permissions from that object and passing them to the
 * inherited createEditor overload. Work items get extra handling: test-steps fields return as soon
 * as the editor is built, a "variantDocuments" field is switched to the variant-documents editor,
 * code-mirror editors are configured with the item's editor properties and project, and rich-text
 * and comments editors are bound to the item. Editors built on the general path may then get
 * mapping support, file overwriting for test-run attachments, or a debug id. A JavaScriptException
 * during creation is reported and replaced by a read-only no-editor. One lazily created instance
 * is shared through getUIMOInstance and getInstance.
 */
package com.cydevia.portal.js.editors;

import com.google.gwt.core.client.JavaScriptException;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.editors.attachmentseditor.JSAttachmentsEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.JSCommentsEditor;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.portal.js.internal.JSErrorDialog;
import com.cydevia.portal.js.viewers.forms.VariantDocumentsEditor;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSCodeMirrorEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorFactory;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class JSUIMOEditorFactory extends JSEditorFactory {
    /**
     * Created on the first call to getUIMOInstance and reused afterwards.
     */
    private static JSUIMOEditorFactory instance;
	
	/**
	 * Protected, so outside callers go through getUIMOInstance and share one instance.
	 */
	protected JSUIMOEditorFactory() {
    }

    public static JSUIMOEditorFactory getUIMOInstance() {
        if (instance == null) {
            instance = new JSUIMOEditorFactory();
        }
        return instance;
    }

    /**
     * Returns null only for a null model object; otherwise an editor is returned, and a creation
     * failure yields a read-only no-editor. bulkEdit makes list values reach the editor as copies.
     */
    public IJSEditor createEditor(final IJSUIObject modelObject, final String fieldId, final boolean editOnDemand, boolean bulkEdit) {
       if(modelObject==null) {
            return null;
       }
        try {
            JSEditorEnum editorEnum = modelObject.getEditorEnum(fieldId);
            // A field without an editor kind is forced read-only, whatever the object itself
            // reports.
            boolean readOnly = modelObject.isReadOnly(fieldId) || editorEnum == null;
            if (modelObject instanceof JSWorkItem) {
                JSWorkItem workitem = (JSWorkItem) modelObject;
                // Test-steps fields skip the code-mirror, rich-text, comments, mapping, attachment
                // and debug-id steps.
                if (workitem.getTestStepsFieldIds().contains(fieldId)) {
                    IJSEditor editor = createEditor(
                            editorEnum,
                            getValue(modelObject, fieldId, bulkEdit),
                            modelObject.getLabel(fieldId),
                            modelObject.getAllowedValues(fieldId),
                            modelObject.getFieldRelations(),
                            readOnly,
                            modelObject.canAdd(fieldId),
                            modelObject.canRemove(fieldId),
                            modelObject.isRequired(fieldId),
                            editOnDemand);
                    return editor;
                } else if (fieldId.equals("variantDocuments")) {
                    editorEnum = JSEditorEnum.JSVariantDocuments;
                    // Here read-only depends only on whether the work item has a revision,
                    // replacing the field's own read-only flag.
                    readOnly = ((JSWorkItem)modelObject).revision != null;
                }
                if(editorEnum == JSEditorEnum.JSCodeMirrorEditor) {
                    IJSEditor editor = createEditor(
                            editorEnum,
                            getValue(modelObject, fieldId, bulkEdit),
                            modelObject.getLabel(fieldId),
                            modelObject.getAllowedValues(fieldId),
                            modelObject.getFieldRelations(),
                            readOnly,
                            modelObject.canAdd(fieldId),
                            modelObject.canRemove(fieldId),
                            modelObject.isRequired(fieldId),
                            editOnDemand);
                    // The cast relies on the inherited factory returning a JSCodeMirrorEditor for
                    // this editor kind; properties are set before init.
                    JSCodeMirrorEditor codeMirrorEditor = (JSCodeMirrorEditor) editor;
                    codeMirrorEditor.setEditorProperties(((JSWorkItem) modelObject).getEditorProperties());
                    codeMirrorEditor.init(((JSWorkItem) modelObject).getProjectId());
                    return editor;
                }

                IJSEditor editor = createEditor(
                        editorEnum,
                        getValue(modelObject, fieldId, bulkEdit),
                        modelObject.getLabel(fieldId),
                        modelObject.getAllowedValues(fieldId),
                        modelObject.getFieldRelations(),
                        readOnly,
                        modelObject.canAdd(fieldId),
                        modelObject.canRemove(fieldId),
                        modelObject.isRequired(fieldId),
                        editOnDemand);
                // Rich-text, comments and variant-documents editors return here; other editor
                // types for a work item continue to the general path below.
                if (editor instanceof JSRichTextEditor) {
                    ((JSRichTextEditor) editor).setWorkItem((JSWorkItem) modelObject);
                    return editor;
                } else if (editor instanceof JSCommentsEditor) {
                    ((JSCommentsEditor)editor).setContainerAndCreateNewThreadSection((JSWorkItem) modelObject);
                    return editor;
                } else if (editor instanceof VariantDocumentsEditor) {
                    return editor;
                }
            }
            IJSEditor editor = createEditor(
                    editorEnum,
                    getValue(modelObject, fieldId, bulkEdit),
                    modelObject.getLabel(fieldId),
                    modelObject.getAllowedValues(fieldId),
                    modelObject.getFieldRelations(),
                    readOnly,
                    modelObject.canAdd(fieldId),
                    modelObject.canRemove(fieldId),
                    modelObject.isRequired(fieldId),
                    editOnDemand);
            // A comments editor on a non-work-item object returns before the mapping, attachment
            // and debug-id steps.
            if (editor instanceof JSCommentsEditor) {
                ((JSCommentsEditor)editor).setContainerAndCreateNewThreadSection(modelObject);
                return editor;
            }
            // Mapping support is switched on when at least one field relation names this field as
            // its related field.
            if (!modelObject.getFieldRelations().getRelationsForRelatedField(fieldId).isEmpty()) {
                editor.enableMappingSupport();
            }
            
            if (modelObject instanceof JSTestRun && editor instanceof JSAttachmentsEditor) {                
                ((JSAttachmentsEditor) editor).allowOverwriteFiles();
            }
            
            // The debug id is the field id plus "Editor", so a field "status" gets "statusEditor".
            if (editor instanceof JSListEditor) {
            	((JSListEditor)editor).ensureDebugId(fieldId + "Editor");
            }
            return editor;
        } catch (JavaScriptException e) {
            // The fallback uses the raw value rather than getValue, so no bulk-edit copy is made,
            // and passes read-only as true.
            String msg = Localization.getString("form.message.editor.errorCreatingEditor", fieldId);
            JSErrorDialog.getInstance().handleError(e, false);
            Logger.error(msg, e);
            return createEditor(JSEditorEnum.JSNoEditor, modelObject.getValue(fieldId), modelObject.getLabel(fieldId), modelObject.getAllowedValues(fieldId), modelObject.getFieldRelations(),
                                true, modelObject.canAdd(fieldId), modelObject.canRemove(fieldId), modelObject.isRequired(fieldId), editOnDemand);
        }

    }

    /**
     * Refreshes an existing editor model using the same read-only rule and value copying as
     * createEditor; label and field relations are left as they are.
     */
    public static void updateEditorModel(JSEditorModel model, IJSUIObject modelObject, String fieldId, boolean bulkEdit) {
        model.setCanAdd(modelObject.canAdd(fieldId));
        model.setReadOnly(modelObject.isReadOnly(fieldId) || modelObject.getEditorEnum(fieldId) == null);
        model.setAllowedValues(modelObject.getAllowedValues(fieldId));
        model.setCanRemove(modelObject.canRemove(fieldId));
        model.setData(getValue(modelObject, fieldId, bulkEdit));
        model.setRequired(modelObject.isRequired(fieldId));
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object getValue(IJSUIObject modelObject, String fieldId, boolean bulkEdit) {
        Object value = modelObject.getValue(fieldId);
        if(bulkEdit && value instanceof List) {
            List clone = new ArrayList();
            clone.addAll((List)value);
            value = clone;
        }
        return value;
    }
    
    /**
     * Returns the same shared instance as getUIMOInstance, typed as the base factory.
     */
    public static JSEditorFactory getInstance() {
        return getUIMOInstance();
    }
}
