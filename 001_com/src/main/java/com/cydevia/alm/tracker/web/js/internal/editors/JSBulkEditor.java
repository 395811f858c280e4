/*
 * Wraps another field editor for bulk editing: render draws a one-row table with a checkbox cell
 * followed by the wrapped editor's cell. The checkbox and IBulkEditModel stay in sync in both
 * directions, through a model listener and a checkbox callback. changeByMe stops the model's echo
 * of the checkbox's own change from being written back. When the user checks a field whose bulk
 * data lists work items with differing values, a warning dialog names some of them. Model,
 * edit-on-demand and tab-index calls go to the wrapped editor.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.TableElement;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.portal.js.viewers.forms.IBulkEditModel;
import com.cydevia.portal.shared.BulkEditData;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

public class JSBulkEditor extends HTMLJsContainerWidget implements IJSEditor {

    /**
     * Maximum number of work item IDs named in the overwrite warning; any others are summarized as
     * a count.
     */
    private static final int WORKITEM_IDS_COUNT_IN_BULKEDIT_OVERWRITED_FILEDS_DIALOG = 3;

    private IJSEditor editor;
    private IBulkEditModel bulkEditModel;
    private String fieldId;

    private JSCheckBox checkbox;

    /**
     * True only while the checkbox callback is pushing its own value into the model.
     */
    private boolean changeByMe;

    /**
     * Id from the last render, used to look up the table element lazily; table caches the result
     * of that lookup.
     */
    private String tableId;
    private TableElement table;
    private BulkEditData bulkData;

    public JSBulkEditor(IJSEditor editor, IBulkEditModel bulkEditModel, String fieldId, BulkEditData bulkData) {
        this.editor = editor;
        this.bulkEditModel = bulkEditModel;
        this.fieldId = fieldId;
        this.bulkData = bulkData;
        // Initial checked and read-only states come from the model for this field.
        this.checkbox = new JSCheckBox(null, bulkEditModel.isFieldChecked(fieldId), bulkEditModel.isCheckboxDisabled(fieldId));
        registerChild(checkbox);
        addListeners();
    }

    private void addListeners() {
        this.bulkEditModel.addBulkListener(new IBulkEditModel.IBulkListener() {

            @Override
            public void checkboxDisabledChanged(String fieldId2) {
                // The model listener hears about every field, so only events for this editor's
                // field are applied.
                if (fieldId2.equals(fieldId)) {
                    boolean disabled = bulkEditModel.isCheckboxDisabled(fieldId2);
                    checkbox.setReadOnly(disabled);
                    // The title is set only once the table exists in the document.
                    if (getJDOM() != null) {
                        if (disabled) {
                            getJDOM().setTitle(Localization.getString("form.workitem.label.fieldCantBeChanged"));
                        } else {
                            getJDOM().setTitle("");
                        }
                    }
                }
            }

            @Override
            public void fieldCheckedChanged(String fieldId2) {
                // Skipped while changeByMe is set, because the checkbox already holds that value.
                if (!changeByMe && fieldId2.equals(fieldId)) {
                    checkbox.setChecked(bulkEditModel.isFieldChecked(fieldId2));
                }
            }
        });
        this.checkbox.setValueChangedCallback(new IJSCallback() {

            @Override
            public void callBack() {
                // The finally block resets the guard even if setFieldChecked throws, so later
                // model events still reach the checkbox.
                changeByMe = true;
                try {
                    bulkEditModel.setFieldChecked(fieldId, checkbox.isChecked());
                } finally {
                    changeByMe = false;
                }

                // The dialog appears only when the field is being checked, has at least one
                // overwritten work item ID, and its entry allows the dialog.
                if (bulkData.workitemFieldsMap.containsKey(fieldId)) {
                    List<String> workItemIDsOfOverwritedFields = bulkData.workitemFieldsMap.get(fieldId).getWorkItemIDsOfOverwritedFields();

                    if (checkbox.isChecked() && fieldId.equals(fieldId) && bulkData.workitemFieldsMap.containsKey(fieldId)
                            && !workItemIDsOfOverwritedFields.isEmpty() && bulkData.workitemFieldsMap.get(fieldId).displayOverwritedFieldsDialog) {

                        displayBulkEditOverwritedFieldsDialog(workItemIDsOfOverwritedFields);
                    }
                }
            }
        });
    }

    private void displayBulkEditOverwritedFieldsDialog(List<String> valuesToDisplay) {

        String message = Localization.getString("form.workitem.bulkEditOverwritedFieldsDialog.label.differentValuesForFollowingWorkItems") + Localization.getString("definition.colon") + "\n";

        int count = 0;
        // Loops over all IDs but appends only the first three, so count ends equal to the list
        // size. With five IDs, three are listed, value is 2 and the plural text is used. With four
        // IDs, value is 1 and the singular text is used. With three or fewer, no summary line is
        // added.
        for (; count < valuesToDisplay.size(); count++) {
            if (count < WORKITEM_IDS_COUNT_IN_BULKEDIT_OVERWRITED_FILEDS_DIALOG) {
                message += "\n\t" +  valuesToDisplay.get(count);
            }
        }
        int value = count - WORKITEM_IDS_COUNT_IN_BULKEDIT_OVERWRITED_FILEDS_DIALOG;
        if (value == 1 ) {
            message += "\n\t" + Localization.getString("form.workitem.bulkEditOverwritedFieldsDialog.label.andOther", String.valueOf(value));
        }
        if (value > 1 ) {
            message += "\n\t" + Localization.getString("form.workitem.bulkEditOverwritedFieldsDialog.label.andOthers", String.valueOf(value));
        }
        message += "\n\n" + Localization.getString("form.workitem.bulkEditOverwritedFieldsDialog.label.valuesWillBeOwerwritten");

        // The OK callback does nothing, because the field was already marked checked in the model
        // before the dialog opened.
        ConfirmDialog.warning(Localization.getString("form.workitem.bulkEditOverwritedFieldsDialog.title"),
                message, Localization.getString("definition.ok"), "bulkEditOverwritedFieldsDialog",
                new IJSCallback() {

                    @Override
                    public void callBack() {
                    }
        });

    }

    @Override
    public Element getJDOM() {
        // Cached after the first successful lookup; render clears the cache because each render
        // issues a new element id.
        if (this.table == null) {
            this.table = (TableElement) Document.get().getElementById(tableId);
        }
        return this.table;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        String title = null;
        // The title attribute is built as raw text, and only when the checkbox is disabled at
        // render time.
        if (this.bulkEditModel.isCheckboxDisabled(this.fieldId)) {
            title = "title=\"" + Localization.getString("form.workitem.label.fieldCannotBeChanged") + "\"";
        }
        table = null;
        tableId = builder.appendElementStart("table", null, "width:100%", title, true, null);
        builder.appendElementStart("tr", null, null, null);

        builder.appendElementStart("td", null, "width:15px", null);
        checkbox.render(builder);
        builder.appendElementEnd("td");
        builder.appendElementStart("td", null, "width:100%", null);
        editor.render(builder);
        builder.appendElementEnd("td");

        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
    }

    @Override
    public JSEditorModel createModel(Object data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
        return this.editor.createModel(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
    }

    @Override
    public JSEditorModel getModel() {
        return this.editor.getModel();
    }

    @Override
    public boolean isEditOnDemand() {
        return this.editor.isEditOnDemand();
    }

    @Override
    public void setEditOnDemand(boolean newValue) {
        this.editor.setEditOnDemand(newValue);
    }

    /**
     * No validation message is produced at this level; focus, setMultiEditStyle and
     * enableMappingSupport are also empty here.
     */
    @Override
    public String validate() {
        return null;
    }

    @Override
    public void focus() {
    }

    @Override
    public void setTabIndex(int index) {
        this.editor.setTabIndex(index);
    }

    @Override
    public void setMultiEditStyle() {
    }

    @Override
    public void enableMappingSupport() {
    }
}
