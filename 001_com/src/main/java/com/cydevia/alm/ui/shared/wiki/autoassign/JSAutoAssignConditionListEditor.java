/*
 * Edits one condition as a table of fields, each row holding a field id, an include/exclude choice
 * and a nested editor for that field's values. Three column models are built, and the values
 * column lazily creates one JSAutoAssignFieldsListEditor per field, kept in valuesEditors. Edits
 * in any column write straight into the row's JSAutoAssignField and call fireElementChanged.
 * Validation reads the nested editors from that map, so a field's values column must have rendered
 * before its row is validated. The operation and include/exclude choices are built once in the
 * constructor from the serializer's constants and shared by every row.
 */
package com.cydevia.alm.ui.shared.wiki.autoassign;

import com.google.gwt.dom.client.Node;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.JConstantItemsWidthComboBox;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSAutoAssignConditionListEditor extends JSListEditor<JSAutoAssignField> {
    /**
     * Include and exclude choices, in that order, shared by the negation combo of every row; the
     * order is what the index-based select in the negation column relies on.
     */
    private ArrayList<JComboBox.ComboBoxItem<String>> excludeComboTypes;
    /**
     * Operation choices handed to every nested values editor, in the order equals, contains,
     * starts, ends, no-value.
     */
    private ArrayList<JComboBox.ComboBoxItem<String>> operationTypes;
    /**
     * One nested values editor per field row, created on first render and reused afterwards, so
     * widgets and edits survive a re-render.
     */
    private Map<JSAutoAssignField, JSAutoAssignFieldsListEditor> valuesEditors;
    /**
     * Passed to each nested values editor when its model is created.
     */
    boolean hasModifyPermission;
    
    public JSAutoAssignConditionListEditor(boolean hasModifyPermission) {
        // Called before any field is set here, so the list built below is not yet in place while
        // init runs.
        super.init();

        this.validateAll = true;
        this.hasModifyPermission = hasModifyPermission;
        
        this.excludeComboTypes = new ArrayList<JComboBox.ComboBoxItem<String>>();
        this.excludeComboTypes.add(new JComboBox.ComboBoxItem<String>(AutoAssignXMLSerializer.getLabelTextForOperationId(AutoAssignXMLSerializer.INCLUDE), AutoAssignXMLSerializer.INCLUDE, null, null, null, null));
        this.excludeComboTypes.add(new JComboBox.ComboBoxItem<String>(AutoAssignXMLSerializer.getLabelTextForOperationId(AutoAssignXMLSerializer.EXCLUDE), AutoAssignXMLSerializer.EXCLUDE, null, null, null, null));

        this.operationTypes = new ArrayList<JComboBox.ComboBoxItem<String>>();
        this.operationTypes.add(new JComboBox.ComboBoxItem<String>(AutoAssignXMLSerializer.getLabelTextForOperationId(AutoAssignXMLSerializer.OP_EQUALS), AutoAssignXMLSerializer.OP_EQUALS, null, null, null, null));
        this.operationTypes.add(new JComboBox.ComboBoxItem<String>(AutoAssignXMLSerializer.getLabelTextForOperationId(AutoAssignXMLSerializer.OP_CONTAINS), AutoAssignXMLSerializer.OP_CONTAINS, null, null, null, null));
        this.operationTypes.add(new JComboBox.ComboBoxItem<String>(AutoAssignXMLSerializer.getLabelTextForOperationId(AutoAssignXMLSerializer.OP_STARTS_WITH), AutoAssignXMLSerializer.OP_STARTS_WITH, null, null, null, null));
        this.operationTypes.add(new JComboBox.ComboBoxItem<String>(AutoAssignXMLSerializer.getLabelTextForOperationId(AutoAssignXMLSerializer.OP_ENDS_WITH), AutoAssignXMLSerializer.OP_ENDS_WITH, null, null, null, null));
        this.operationTypes.add(new JComboBox.ComboBoxItem<String>(AutoAssignXMLSerializer.getLabelTextForOperationId(AutoAssignXMLSerializer.OP_NO_VALUE), AutoAssignXMLSerializer.OP_NO_VALUE, null, null, null, null));
        
        this.valuesEditors = new HashMap<JSAutoAssignField, JSAutoAssignFieldsListEditor>();
    }
    
    @Override
    protected boolean hasWrapStyle() {
        return true;
    }

    @Override
    protected boolean areRequiredFieldsFilled(JSAutoAssignField data, boolean isLastItem) {
        // The outer test lets a fully blank last row pass as the empty adding row; any other row,
        // or a last row with an id or a value, needs both a non-blank id and one filled value.
        // Example: a last row with id "status" and no values returns false.
        if ((data.id != null && !"".equals(data.id.trim())) || isAtLeastOneFilled(data, data.complexValues) || !isLastItem) {
            if (data.id == null || "".equals(data.id.trim())) {
                return false;
            }
            
            // Reached only with a non-blank id, so the result depends on the values alone.
            return isAtLeastOneFilled(data, data.complexValues);
        }
        
        return true;
    }

    /**
     * Reads the rows from the field's nested editor model rather than the complexValues argument,
     * and throws if that editor was never created for this field.
     */
    private boolean isAtLeastOneFilled(JSAutoAssignField data, List<IJSListItem> complexValues) {
        JSAutoAssignFieldsListEditor valuesEditor = this.valuesEditors.get(data);
        
        for (IJSListItem item : valuesEditor.getModel().getData()) {
            JSEnumOption value = (JSEnumOption) item;
            // A row counts as filled when it has non-empty text, or when its operation is
            // no-value, which needs no text.
            if ((value.name != null && !"".equals(value.name)) && !AutoAssignXMLSerializer.OP_NO_VALUE.equals(value.id)) {
                return true;
            }   
            else if (AutoAssignXMLSerializer.OP_NO_VALUE.equals(value.id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void createColumnModels() {
        // The order of these calls sets the column order: id, include/exclude, values.
        createIdColumnModel();
        createNegationColumnModel();
        createValuesColumnModel();
    }

    private void createIdColumnModel() {
        this.columnsModel.columns().add(new JSTableColumnModel<JSAutoAssignField>(this.columnsModel, true, false, true, 160, false, "left") {
            @Override
            public String getId() {
                return "id";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.workItems.fieldId"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSAutoAssignField data, IHTMLJsContainerWidget container) {
                // Only the adding row gets an editable box; other rows show the id as a label.
                if (isAddingRow(data)) {
                    final JTextBox idBox = new JTextBox(Localization.getString("definition.fields"), data.id, false, false, null);
                    idBox.setFullSize();
                    idBox.setHandler("keyup", new IJSEventHandler() {
                        @Override
                        public void handleEvent(Event event, Node target) {
                            // The id is copied on every keyup, so the model stays current without
                            // a separate commit step.
                            data.id = idBox.getValue();
                            fireElementChanged(data);
                        }
                        
                    }, true);
                    registerChild(idBox);
                    builder.appendElementStart("div", null, "height:100%; padding-top:5px;", null);
                    idBox.render(builder);
                    builder.appendElementEnd("div");
                }
                else {
                    HTMLContainer idLabel = new HTMLContainer();
                    idLabel.setStyles("padding:3px; font-weight: bold;");
                    // The id is HTML-escaped before being set as HTML content, so it shows as
                    // literal text.
                    idLabel.setHTMLContent(data.id == null ? null : SafeHtmlUtils.htmlEscape(data.id));
                    idLabel.render(builder);
                }
            }
        });        
    }

    private void createNegationColumnModel() {
        this.columnsModel.columns().add(new JSTableColumnModel<JSAutoAssignField>(this.columnsModel, true, false, true, 111, false, "left") {
            @Override
            public String getId() {
                return "negation";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.workItems.fieldCondition"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSAutoAssignField data, IHTMLJsContainerWidget container) {
                if (isAddingRow(data)) {
                    final JComboBox<String> negationCombo = new JConstantItemsWidthComboBox<String>(Localization.getString("administration.workItems.negation"),
                                                                               excludeComboTypes,  -1, false, false);
                    // Starts on exclude, the second entry, when data.negative is set, otherwise on include.
                    negationCombo.select(data.negative ? 1 : 0);
                    negationCombo.addListener(new JComboBox.Listener() {
                        @Override
                        public void selectionChanged() {
                            // negative is true only when the exclude entry is selected; choosing
                            // include clears it.
                            data.negative = AutoAssignXMLSerializer.EXCLUDE.equals(negationCombo.getSelectedItem().getValue());
                            fireElementChanged(data);
                        }

                        @Override
                        public void openChanged() {
                            
                        }
                    });
                    registerChild(negationCombo);
                    builder.appendElementStart("div", null, "height:100%; padding-top:5px;", null);
                    negationCombo.render(builder);
                    builder.appendElementEnd("div");
                }
                else {
                    HTMLContainer negationLabel = new HTMLContainer();
                    negationLabel.setStyles("padding:3px;");
                    // Shows the localized satisfies-none text for negative fields and
                    // satisfies-any text otherwise.
                    negationLabel.setHTMLContent(data.negative ? AutoAssignXMLSerializer.getLabelTextForOperationId(AutoAssignXMLSerializer.EXCLUDE) : AutoAssignXMLSerializer.getLabelTextForOperationId(AutoAssignXMLSerializer.INCLUDE));
                    negationLabel.render(builder);
                }
            }
        });        
    }
    
    private void createValuesColumnModel() {
        this.columnsModel.columns().add(new JSTableColumnModel<JSAutoAssignField>(this.columnsModel, true, false, true, 325, false, "left") {
            @Override
            public String getId() {
                return "values";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("administration.workItems.values"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSAutoAssignField data, IHTMLJsContainerWidget container) {
                // Looks up the cached editor first; a new one is created and registered only the
                // first time this field is rendered.
                JSAutoAssignFieldsListEditor valuesEditor = valuesEditors.get(data);
                if (valuesEditor == null) {
                    valuesEditor = new JSAutoAssignFieldsListEditor(operationTypes) {
                        @Override
                        protected JSEnumOption createEmptyDataInstance() {
                            // New value rows start with the contains operation and no text.
                            return new JSAutoAssignEnumOption(AutoAssignXMLSerializer.OP_CONTAINS, null, null);
                        }                        
                    };
                    // The nested editor is built on this field's current complexValues, so values
                    // already loaded are shown.
                    valuesEditor.createModel(data.complexValues, Localization.getString("administration.workItems.fieldsEditor"), null, false, hasModifyPermission, hasModifyPermission, false);
                    final JSAutoAssignFieldsListEditor fin = valuesEditor;
                    valuesEditor.getModel().addListener(new JSEditorModel.DefaultListener() {
                        @Override
                        public void dataChanged() {
                            // The nested model's list replaces complexValues on each change, so
                            // the serializer and validation see the editor's current rows.
                            data.complexValues = fin.getModel().getData();
                            fireElementChanged(data);
                        }
                    });
                    valuesEditor.setDisplayHeader(false);
                    // The override of this method in the values editor also turns off its table's
                    // autoresize and header.
                    valuesEditor.setEditOnDemand(false);
                    valuesEditors.put(data, valuesEditor);
                    registerChild(valuesEditor);
                }                
                valuesEditor.render(builder);
            }
        });        
    }
    
    @Override
    protected JSAutoAssignField createEmptyDataInstance() {
        // A new field has a null id, an empty value list and negative false, so it starts as
        // include with nothing filled.
        JSAutoAssignField field = new JSAutoAssignField();
        return field;
    }        
}
