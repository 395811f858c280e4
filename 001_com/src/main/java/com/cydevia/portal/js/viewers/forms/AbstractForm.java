/*
 * A base GWT form widget that shows the fields of one UI object, either as rendered read-only
 * values or as editors that are created lazily and swapped into the layout one field at a time.
 * prepareForEdit builds a fresh form model from the data, wires field relations back to getEditor,
 * adds constant required and read-only conditions, and attaches the single shared listener. That
 * listener then displays editors when fields become modified or required, and creates editors when
 * the model asks for a field model. Validation joins failed constraints, missing required fields
 * and editor messages into one text, and editor save and print requests go through optional
 * callbacks.
 */
package com.cydevia.portal.js.viewers.forms;

import com.google.gwt.core.client.JavaScriptException;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.model.HasReference;
import com.cydevia.alm.shared.api.model.ModelEntityReference;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.rte.HasPrintCallback;
import com.cydevia.alm.shared.rte.HasSaveCallback;
import com.cydevia.alm.shared.rte.RichTextEditorBridge;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionWidget;
import com.cydevia.portal.js.editors.JSUIMOEditorFactory;
import com.cydevia.portal.js.internal.JSErrorDialog;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSFeatureSelection;
import com.cydevia.portal.shared.forms.condition.ConstantCondition;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSSingleEditor;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is the shown data object, U its form model and L the layouter that places field content. Most
 * render, validate and listener paths read the data, model and layouter fields at call time, so
 * they act on whichever instances are current.
 */
public abstract class AbstractForm<T extends IJSUIObject, U extends FormModel, L extends AbstractFormLayouter> extends HTMLJsContainerWidget {
    /**
     * Some methods guard against null data (labels, tooltips, create mode, activation), but
     * renderField, getFieldMessage and the required and read-only fallbacks read it directly.
     */
    protected T data;
    protected U model;
    protected FormModel.Listener modelListener;
    /**
     * At most one editor per field id, filled by createEditor; getEditor creates and caches on a
     * miss.
     */
    protected Map<String, IJSEditor> editors = new HashMap<String, IJSEditor>();
    /**
     * Field ids whose editor HTML has already replaced the field's content in the layouter;
     * displayEditor skips these.
     */
    protected Set<String> displayedEditors = new HashSet<String>();
    protected L layouter;
    protected boolean editMode;
    protected boolean bulkMode;
    /**
     * The last field activated by tryActivate; handleOverField deactivates it when another field
     * is entered, and tryActivate2 displays its editor.
     */
    protected String previousOverId;
    /**
     * Set by tryActivate and consumed and reset by tryActivate2, so a focus request applies to one
     * activation only.
     */
    private boolean focusActivatedField;
    /**
     * Only read by isModified through registeredExtensionsModified; createModelListener empties
     * it.
     */
    protected Set<FormExtensionWidget> registeredExtensions = new HashSet<FormExtensionWidget>();

    @Nullable
    private Runnable saveCallback;

    @Nullable
    protected Runnable printCallback;

    /**
     * The listener is built once here, so the same instance can be added to and removed from each
     * model that prepareForEdit creates.
     */
    public AbstractForm() {
        createModelListener();
    }

    public abstract String getPrototypeName();

    public String getLocalizedPrototypeName() {
        return JSSharedUtil.getFieldLabel(getPrototypeName(), null);
    }

    public boolean isEditorDisplayed(String fieldId) {
        return displayedEditors.contains(fieldId);
    }

    /**
     * Clears registered extensions before replacing the listener. The anonymous listener reads the
     * model and layouter fields when an event arrives, not when it is created.
     */
    protected void createModelListener() {
        clearExtensions();
        modelListener = new FormModel.Listener() {

            @Override
            public void allowedValuesChanged(String fieldId) {
            }

            @Override
            public void dataChanged(String fieldId) {
                // The subclass hook runs first, then button states are recomputed; a modified
                // field then gets its editor displayed, which does nothing in edit mode or if it
                // is already shown.
                dataChanged2(fieldId);
                updateButtonStates();
                JSEditorModel fieldModel = model.getFieldModel(fieldId);
                if (fieldModel.isModified()) {
                    displayEditor(fieldId);
                }
            }

            @Override
            public void oldDataChanged(String fieldId) {
                updateButtonStates();
                if (model.getFieldModel(fieldId).isModified()) {
                    displayEditor(fieldId);
                }
            }

            @Override
            public void readOnlyChanged(String fieldId) {
            }

            // The layouter refreshes the field's required marker. If the editor is not shown yet,
            // it is displayed and a single-field editor is asked to activate.
            @Override
            public void requiredChanged(String fieldId) {
                layouter.requiredChanged(fieldId);
                if (!displayedEditors.contains(fieldId)) {
                    displayEditor(fieldId);
                    IJSEditor editor = editors.get(fieldId);
                    if (editor != null && editor instanceof JSSingleEditor) {
                        final JSSingleEditor se = (JSSingleEditor) editor;
                        se.tryActivate();

                    }
                }
            }

            // Creating the editor also hands its model to the form model through setFieldModel, so
            // a second request for the same field finds it in the map.
            @Override
            public void fieldModelRequested(String fieldId) {
                if (!editors.containsKey(fieldId)) {
                    createEditor(fieldId);
                }
            }
        };

    }

    protected void dataChanged2(String fieldId) {

    }

    protected abstract void updateButtonStates();

    /**
     * Prefers the live field model and falls back to the data's own flag when there is no model or
     * no field model for this field yet.
     */
    public boolean isFieldRequired(String fieldId) {
        if (model != null && model.getFieldModel(fieldId) != null) {
            return model.getFieldModel(fieldId).isRequired();
        }
        return data.isRequired(fieldId);
    }

    public boolean isFieldReadOnly(String fieldId) {
        if (model != null && model.getFieldModel(fieldId) != null) {
            return model.getFieldModel(fieldId).isReadOnly();
        }

        return data.isReadOnly(fieldId);
    }

    /**
     * Returns null, not an empty set, when no data is loaded.
     */
    public Set<String> getCustomFieldIds() {
        return data != null ? data.getCustomFieldIds() : null;
    }

    /**
     * True only when the current value is a JSText flagged as HTML; no data or any other value
     * type gives false.
     */
    public boolean isRichTextField(final String fieldId) {
        if (data != null) {
            Object value = data.getValue(fieldId);
            if (value instanceof JSText) {
                final JSText text = (JSText) value;
                return text.isHtml();

            }
        }
        return false;
    }

    public boolean isFeatureSelectionField(@NotNull final String fieldId) {
        if (data != null) {
            Object value = data.getValue(fieldId);
            return value instanceof JSFeatureSelection;
        }
        return false;
    }

    /**
     * An editor, when one applies, takes precedence. Otherwise a List value goes to the table
     * renderer and everything else to the scalar renderer, and both of those check renderEditor
     * again with the same outcome.
     */
    public void renderField(IHTMLBuilder builder, String fieldId) {
        if (!renderEditor(builder, fieldId)) {
            Object value = data.getValue(fieldId);
            if (value instanceof List<?>) {
                renderListField(builder, fieldId);
            } else {
                renderScalarField(builder, fieldId);
            }
        }
    }

    /**
     * Editors are used for every field in edit mode, and otherwise only for fields already swapped
     * in. Returns false only when no editor can be obtained, so the caller renders the plain value
     * instead.
     */
    protected boolean renderEditor(IHTMLBuilder builder, String fieldId) {
        if (editMode || isEditorDisplayed(fieldId)) {
            IJSEditor editor = getEditor(fieldId);
            if (editor == null) {
                return false;
            }
            // The cast relies on the editor for this field being a VariantDocumentsEditor. Without
            // a project value nothing is rendered, yet true is still returned, so no plain value
            // is rendered either.
            if (fieldId.equals("variantDocuments") && data instanceof JSWorkItem) {
                VariantDocumentsEditor vEditor = (VariantDocumentsEditor) editor;
                Object project = data.getValue("project");
                if (project != null) {
                    vEditor.setVariant((JSWorkItem) data);
                    vEditor.render(data.getValue("type"), builder);
                }
            } else {
                // The callbacks call this form's save and print, which run whatever callbacks are
                // set on the form at that moment, so a later setSaveCallback or setPrintCallback
                // still takes effect.
                if (editor instanceof HasSaveCallback) {
                    ((HasSaveCallback) editor).setSaveCallback(new Runnable() {

                        @Override
                        public void run() {
                            save();
                        }
                    });
                }
                if (editor instanceof HasPrintCallback) {
                    ((HasPrintCallback) editor).setPrintCallback(new Runnable() {

                        @Override
                        public void run() {
                            print();
                        }
                    });
                }
                editor.render(builder);
            }
            return true;
        }
        return false;
    }

    protected final void renderAsLink(IHTMLBuilder builder, String fieldId) {
        // Same renderer call as in renderScalarField, differing only in the third argument (true
        // here, false there).
        JSRendererFactory.getInstance().render(builder, data.getValue(fieldId), true, true);
    }

    /**
     * Reached directly or from renderField; an editor still takes precedence. Fields marked as
     * description are rendered as escaped text, and all others go through the shared renderer.
     */
    public void renderScalarField(IHTMLBuilder builder, String fieldId) {
        if (!renderEditor(builder, fieldId)) {
            if (isDescription(fieldId)) {
                renderAsText(builder, fieldId);
            } else {
                JSRendererFactory.getInstance().render(builder, data.getValue(fieldId), false, true);
            }
        }
    }

    protected boolean isDescription(String fieldId) {
        return false;
    }

    protected void renderAsText(IHTMLBuilder builder, String fieldId) {
        // The value is cast to String and escaped twice: once for the title attribute and once,
        // with formatting, for the visible body.
        String value = (String) data.getValue(fieldId);
        builder.appendElementStart("span", null, null,
                "title=\"" + builder.escapeForAttribute(value) + "\"");
        builder.appendHTML(builder.escapeWithFormatting(value));
        builder.appendElementEnd("span");
    }

    /**
     * A null or empty list renders nothing. The first non-null item opens the table and writes the
     * header, every non-null item adds a data row, and the first item closes the table. For [null,
     * a, b] one error is logged, a writes the header, rows a and b follow, and a writes the end.
     */
    public void renderListField(IHTMLBuilder builder, String fieldId) {
        if (!renderEditor(builder, fieldId)) {
            @SuppressWarnings("unchecked")
            List<IJSUIValue> list = (List<IJSUIValue>) data.getValue(fieldId);
            if (list != null && list.size() > 0) {
                try {
                    IJSUIValue firstItem = null;
                    for (IJSUIValue item : list) {
                        if (item != null) {
                            if (firstItem == null) {
                                item.ensureTableDebugId(fieldId);
                                item.renderTableStart(builder);
                                item.renderTableHeaderRow(builder, null, false);
                                firstItem = item;
                            }
                            item.renderTableDataRow(builder, null, true, false);
                        } else {
                            Logger.error("Null item in list in field:" + fieldId);
                        }
                    }
                    if (firstItem != null) {
                        firstItem.renderTableEnd(builder);
                    }
                } catch (JavaScriptException e) {
                    // On a script error the list's text is appended after whatever partial table
                    // HTML was already written.
                    Logger.error("Error during rendering of the list field: " + fieldId, e);
                    builder.appendText(list.toString());
                }
            }
        }
    }

    protected void createSpecialEditors() {

    }

    /**
     * Data without a URI counts as not yet saved, but bulk mode never counts as create mode.
     */
    public boolean isCreateMode() {
        if (!bulkMode && data != null && data.getUri() == null) {
            return true;
        }
        return false;
    }

    /**
     * Without a model this is false even if a registered extension reports changes.
     */
    protected boolean isModified() {
        if (model != null && (model.isModified() || registeredExtensionsModified())) {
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

    protected abstract U createFormModel();

    protected abstract boolean isRightInstance(IJSUIObject uiObject);

    /**
     * Without a model an empty map is returned; otherwise the model chooses the values and is told
     * whether the form is in create mode.
     */
    protected Map<String, Object> getValuesForSave() {
        if (model != null) {
            return model.getValuesForSave(isCreateMode());
        }
        return new HashMap<String, Object>();
    }

    /**
     * Outside edit mode editors are created with the read-only flag set, for inline activation. A
     * created editor is registered as a child widget, its model is handed to the form model so
     * listener events apply to it, and it is cached. On a null model or a null editor nothing is
     * cached, so a later getEditor tries again.
     */
    public IJSEditor createEditor(String fieldId) {
        if (model == null) {
            Logger.error("Unable to create editor for " + fieldId + " because the model is null.");
            return null;
        }
        final IJSEditor editor = JSUIMOEditorFactory.getUIMOInstance().createEditor(data, fieldId, !editMode, bulkMode);
        if (editor != null) {
            registerChild(editor);
            model.setFieldModel(fieldId, editor.getModel());
            editors.put(fieldId, editor);
            if (editor instanceof RichTextEditorBridge && data instanceof HasReference) {
                final RichTextEditorBridge rtEditor = (RichTextEditorBridge) editor;
                final ModelEntityReference reference = ((HasReference) data).getReference();
                // The rich text editor gets the object reference only when the data is not a bulk
                // edit across projects and the reference is a ModelObjectReference.
                if (!data.isBulkEditFromDifferentProjects() && reference instanceof ModelObjectReference) {
                    rtEditor.setCurrentReference((ModelObjectReference) reference);

                }
            }
        } else {
            Logger.error("Unable to create editor for " + fieldId);
        }
        return editor;
    }

    protected IJSEditor getEditor(String fieldId) {
        IJSEditor editor = editors.get(fieldId);
        if (editor == null) {
            editor = createEditor(fieldId);
        }
        return editor;
    }

    /**
     * Without data the label comes from the prototype name and field id alone.
     */
    public String getLabel(String fieldId) {
        if (data == null) {
            return JSSharedUtil.getFieldLabel(getPrototypeName(), fieldId);
        }
        return data.getLabel(fieldId);
    }

    public String getTooltip(String fieldId) {
        if (data == null) {
            return null;
        }
        return data.getTooltip(fieldId);
    }

    public String getFieldMessage(String fieldId) {
        return data.getFieldMessage(fieldId);
    }

    /**
     * removeCurrentModel must run first, because discardEditors clears editors only while the
     * model is null. Field relations fetch editors through getEditor, so running a relation can
     * create editors lazily. The required and read-only conditions are set before the listener is
     * attached, and special editors are created last, once the model is complete.
     */
    protected void prepareForEdit() {
        removeCurrentModel();
        discardEditors();

        model = createFormModel();

        model.setUri(data.getUri());
        model.initializeFieldRelations(data.getFieldRelations(), new JSFieldRelationExecuter.FieldEditorProvider() {

            @Override
            public IJSEditor<?> getFieldEditor(String fieldId) {
                return AbstractForm.this.getEditor(fieldId);
            }
        });

        prepareReadOnlyAndRequired();

        model.addListener(modelListener);
        model.setConstraints(data.getConstraints());

        createSpecialEditors();
    }

    /**
     * Each required field gets a constant TRUE required condition, and each read-only field a
     * constant TRUE read-only condition. Required fields that are empty and originally visible are
     * collected. For example, an existing item with an empty required field has that field passed
     * to setIgnoreRequiredOnCheck; in create or bulk mode the list is built but not passed.
     */
    private void prepareReadOnlyAndRequired() {
        List<String> ignoreRequiredOnCheck = new ArrayList<String>();
        for (String fieldId : data.getFieldIds()) {
            if (data.isRequired(fieldId)) {
                model.addRequiredFieldCondition(fieldId, ConstantCondition.TRUE);
                if (!model.isFilled(data.getValue(fieldId)) && isOriginallyVisible(fieldId)) {
                    ignoreRequiredOnCheck.add(fieldId);
                }
            }
            if (data.isReadOnly(fieldId)) {
                model.addReadOnlyFieldCondition(fieldId, ConstantCondition.TRUE);
            }
        }
        if (!isCreateMode() && !isBulkMode()) {
            model.setIgnoreRequiredOnCheck(ignoreRequiredOnCheck);
        }
    }

    /**
     * Hook used by prepareReadOnlyAndRequired; here every field counts as originally visible.
     */
    protected boolean isOriginallyVisible(String fieldId) {
        return true;
    }

    /**
     * Detaches the shared listener and the layouter model before the reference is dropped.
     */
    protected void removeCurrentModel() {
        if (model != null) {
            model.removeListener(modelListener);
            model.removeLayouterModel();
        }
        model = null;
    }

    protected void clearExtensions() {
        registeredExtensions.clear();
    }

    /**
     * Does nothing while a model is set. Otherwise it unregisters the editors as child widgets and
     * empties both the editor map and the displayed set.
     */
    protected void discardEditors() {
        if (model == null) {
            if (editors != null) {
                unRegisterChildren(editors.values());
            }
            editors.clear();
            displayedEditors.clear();
        }
    }

    protected void layoutSwitched() {

    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean isBulkMode() {
        return bulkMode;
    }

    protected void doRevert() {
        // Requires a model, so it is only meaningful after prepareForEdit.
        model.revertChanges();
    }

    public boolean isFieldVisible(String fieldId) {
        return true;
    }

    /**
     * Fields that are not among the data's field ids are ignored. When moving from one field to
     * another, the old field's editor is deactivated, and the new field is activated without
     * focus.
     */
    public void handleOverField(String fieldId) {
        if (data != null) {
            if (!data.getFieldIds().contains(fieldId)) {
                return;
            }
        }
        if (previousOverId != null) {
            if (!previousOverId.equals(fieldId)) {
                tryDeactive(previousOverId);
            }
        }
        tryActivate(fieldId, false);
    }

    /**
     * No data, data that cannot be modified, and unresolvable data all forbid editing.
     */
    public boolean canEdit() {
        if (data == null || data.cannotModify() || data.isUnresolvable()) {
            return false;
        }
        return true;
    }

    /**
     * Returns at once in edit mode, for a null id, without data, and for read-only or invisible
     * fields. With a model, activation happens now. Without one, the loadEditorData hook is called
     * with no callback, and discardEditors is scheduled after 20 ms; it only clears if the model
     * is still null by then.
     */
    public void tryActivate(String fieldId, boolean focus) {
        if (editMode || fieldId == null || data == null || isFieldReadOnly(fieldId) || !isFieldVisible(fieldId)) {
            return;
        }
        previousOverId = fieldId;
        focusActivatedField = focus;
        if (model != null) {
            tryActivate2();
        } else {
            loadEditorData(null);
            JSContext.setJSTimeout(new IJSCallback() {
                @Override
                public void callBack() {
                    discardEditors();
                }
            }, 20);
        }
    }

    protected void loadEditorData(IJSCallback callback) {

    }

    /**
     * Shows the editor of the remembered field, activates it if it is a single editor, and focuses
     * it if focus was requested. The focus flag is reset whether or not a field was remembered.
     */
    protected void tryActivate2() {
        if (previousOverId != null) {
            displayEditor(previousOverId);
            final IJSEditor editor = editors.get(previousOverId);
            if (editor instanceof JSSingleEditor) {
                JSSingleEditor singleEditor = (JSSingleEditor) editor;
                singleEditor.tryActivate();
            }

            if (focusActivatedField && editor != null) {
                focusEditor(editor);
            }
        }

        focusActivatedField = false;
    }

    /**
     * In edit mode the editor is fetched, created if needed, and focused directly; otherwise it
     * goes through activation with focus requested.
     */
    protected void focusField(String key) {
        if (isEditMode()) {
            IJSEditor editor = getEditor(key);
            if (editor != null) {
                focusEditor(editor);
            }
        } else {
            tryActivate(key, true);
        }
    }

    /**
     * The focus call runs asynchronously 200 ms later rather than during the current call.
     */
    protected void focusEditor(final IJSEditor editor) {
        if (editor != null) {
            JSContext.setJSTimeout(new IJSCallback() {
                @Override
                public void callBack() {
                    editor.focus();
                }
            }, 200);
        }

    }

    /**
     * Does nothing in edit mode or for a null id; only single editors can be deactivated, and
     * previousOverId is left unchanged.
     */
    private void tryDeactive(String fieldId) {
        if (editMode || fieldId == null) {
            return;
        }
        final IJSEditor editor = editors.get(fieldId);
        if (editor instanceof JSSingleEditor) {
            JSSingleEditor singleEditor = (JSSingleEditor) editor;
            singleEditor.tryDeactivate();
        }
    }

    protected void displayEditor(String fieldId) {
        displayEditor(fieldId, true);
    }

    /**
     * Skips in edit mode when checkEditMode is true, and skips fields already shown. The editor is
     * rendered into a fresh builder, its HTML replaces the field content, the required marker is
     * refreshed and the field is recorded as shown; panel editors also refresh button states. If
     * no editor exists, nothing is recorded, so a later call retries.
     */
    protected void displayEditor(String fieldId, boolean checkEditMode) {
        if (checkEditMode && editMode) {
            return;
        }
        if (displayedEditors.contains(fieldId)) {
            return;
        }
        IJSEditor editor = getEditor(fieldId);
        if (editor != null) {
            HTMLBuilder builder = (HTMLBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
            editor.render(builder);

            layouter.replaceFieldContent(fieldId, builder.toString());
            layouter.requiredChanged(fieldId);
            displayedEditors.add(fieldId);
            if (layouter.isPanelEditor(fieldId)) {
                updateButtonStates();
            }
        }
    }

    protected String validateEditors() {
        return validateEditors(editors.values());
    }

    /**
     * Returns null when no editor reports a message; otherwise each message is followed by a blank
     * line, so "A" and "B" give "A\n\nB\n\n".
     */
    public static String validateEditors(Collection<IJSEditor> editors) {
        String message = null;
        for (final IJSEditor editor : editors) {
            final String mess = editor.validate();
            if (mess != null) {
                if (message == null) {
                    message = "";
                }
                message += mess;
                message += "\n\n";
            }
        }
        return message;
    }

    public String validate() {
        // Requires a model, since constraints and required fields are both checked through it.
        return validate2(editors.values(), model.checkConstraints(), checkRequiredFields());
    }

    /**
     * Builds up to three sections separated by a blank line and returns null when all are empty.
     * For constraints [c1, c2], required [x, y] and no editor messages the result is "c1\nc2", a
     * blank line, then the localized heading and colon, a newline, and "x,\ny".
     */
    public static String validate2(Collection<IJSEditor> editors, List<String> failedConstraints, List<String> requiredFields) {
        String message = null;
        if (failedConstraints != null && failedConstraints.size() > 0) {
            message = JSSharedUtil.join(failedConstraints, "\n");
        }
        if (requiredFields != null && requiredFields.size() > 0) {
            if (message == null) {
                message = "";
            } else {
                message += "\n\n";
            }
            message += Localization.getString("form.fillRequiredFields.message")
                    + Localization.getString("definition.colon")
                    + "\n"
                    + JSSharedUtil.join(requiredFields, ",\n");
        }
        final String eMessage = validateEditors(editors);
        if (eMessage != null && eMessage.length() > 0) {
            if (message == null) {
                message = "";
            } else {
                message += "\n\n";
            }
            message += eMessage;
        }
        return message;
    }

    protected List<String> checkRequiredFields() {
        // A null argument is passed, so the model decides which required fields to check.
        return model.checkRequiredFields(null);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // The layouter must be set before rendering, since the form writes no HTML of its own
        // here.
        layouter.render(builder);
    }

    /**
     * Nothing is rendered without data or without a created value. The created value is cast to
     * JSDate, and each part is a bold span kept in params.
     */
    public void renderCreatedUpdated(IHTMLBuilder builder, String keyCreated, String keyUpdated) {
        try {
            if (data != null && data.getValue(keyCreated) != null) {
                List<String> params = new ArrayList<String>(3);
                IHTMLBuilder b = builder.createNewBuilder();
                b.appendElementStart("span", null, "font-weight:bold", null);
                b.appendText(((JSDate) data.getValue(keyCreated)).formatDateAndTime());
                b.appendElementEnd("span");
                params.add(b.toString());
                String html = Localization.getString("field.created.label");
                html += Localization.getString("definition.colon");
                html += " ";
                html += params.get(0);
                // Each later part rebuilds the whole text from the start and reads params by
                // index. The revision part includes the updated part only when keyUpdated was
                // present.
                if (data.getValue(keyUpdated) != null) {
                    b = builder.createNewBuilder();
                    b.appendElementStart("span", null, "font-weight:bold", null);
                    // The updated date is formatted through JSSharedUtil from its raw date, unlike
                    // the created date, which formats itself.
                    b.appendText(JSSharedUtil.formatDateAndTime(((JSDate) data.getValue(keyUpdated)).getDate()));
                    b.appendElementEnd("span");
                    params.add(b.toString());
                    html = Localization.getString("field.created.label");
                    html += Localization.getString("definition.colon");
                    html += " ";
                    html += params.get(0);
                    html += Localization.getString("definition.commaSpace");
                    html += Localization.getString("field.updated.label");
                    html += Localization.getString("definition.colon");
                    html += " ";
                    html += params.get(1);
                }

                final String revision = getRevision();
                if (revision != null) {
                    b = builder.createNewBuilder();
                    b.appendElementStart("span", null, "font-weight:bold", null);
                    b.appendText(revision);
                    b.appendElementEnd("span");
                    params.add(b.toString());
                    html = Localization.getString("field.created.label");
                    html += Localization.getString("definition.colon");
                    html += " ";
                    html += params.get(0);
                    // With created, updated and revision present, params holds three entries, so
                    // the updated part is used; with only created and revision it holds two, and
                    // the revision comes from params[1] through size - 1.
                    if (params.size() > 2) {
                        html += Localization.getString("definition.commaSpace");
                        html += Localization.getString("field.updated.label");
                        html += Localization.getString("definition.colon");
                        html += " ";
                        html += params.get(1);
                    }
                    html += Localization.getString("definition.commaSpace");
                    html += Localization.getString("definition.revision");
                    html += Localization.getString("definition.colon");
                    html += " ";
                    html += params.get(params.size() - 1);
                }
                builder.appendHTML(html);
            }
        } catch (final JavaScriptException e) {
            final String msg = Localization.getString("form.message.error.updatecreated");
            JSErrorDialog.getInstance().handleError(e, false);
            Logger.error(msg, e);
        }
    }

    /**
     * Hook for subclasses; null leaves out the revision part of renderCreatedUpdated.
     */
    @Nullable
    protected String getRevision() {
        return null;
    }

    @NotNull
    public String getFieldIcon(@NotNull final String fieldId) {
        if (isFeatureSelectionField(fieldId)) {
            return JSFeatureSelection.getSectionIconUrl();
        }
        return JSWorkItem.getFieldIcon(fieldId);
    }

    public void setSaveCallback(@Nullable final Runnable saveCallback) {
        this.saveCallback = saveCallback;
    }

    /**
     * Does nothing when no callback is set; editors reach this through the callback installed in
     * renderEditor.
     */
    public void save() {
        if (saveCallback != null) {
            saveCallback.run();
        }
    }

    public void setPrintCallback(@Nullable final Runnable printCallback) {
        this.printCallback = printCallback;
    }

    /**
     * Does nothing when no callback is set; editors reach this through the callback installed in
     * renderEditor.
     */
    public void print() {
        if (printCallback != null) {
            printCallback.run();
        }
    }

}
