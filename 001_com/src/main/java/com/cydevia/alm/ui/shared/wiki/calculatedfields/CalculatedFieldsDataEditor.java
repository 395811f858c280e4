/*
 * Builds a three-column list editor for calculated-field rows: an editable target field ID, an
 * operation picked from the allowed set, and a nested editor for source fields. Each row is a
 * JSCalculatedFieldsDetailItem. Widgets write user input straight back into that item and then
 * call fireElementChanged. Per-row text boxes and source editors are cached in maps keyed by the
 * item, so a re-render reuses them instead of building new ones. The listener given to
 * setComboEditorListener is attached only to source editors created after it is set.
 */
package com.cydevia.alm.ui.shared.wiki.calculatedfields;

import com.google.gwt.dom.client.Node;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.shared.wiki.autoassign.JSAutoAssignEnumOption;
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
import java.util.Set;

public class CalculatedFieldsDataEditor extends JSListEditor<JSCalculatedFieldsDetailItem> {

    /**
     * Codes for the two kinds of source field; they are the values of the fieldTypes combo items,
     * and resolveFieldName maps each one to a localized label.
     */
    private static final String FIELD = "field";

    private static final String CHILD_FIELD = "childField";

    /**
     * One target text box per row, keyed by the row item. JSCalculatedFieldsDetailItem equality is
     * identity, so each row object gets its own entry and a cloned item would get a new box.
     */
    private Map<JSCalculatedFieldsDetailItem, JTextBox> targetFieldMap = new HashMap<JSCalculatedFieldsDetailItem, JTextBox>();

    /**
     * One nested source-field editor per row, cached so that a re-render keeps the same editor
     * together with its data.
     */
    private Map<JSCalculatedFieldsDetailItem, CalcFieldsSourceEditor> subEditors = new HashMap<JSCalculatedFieldsDetailItem, CalcFieldsSourceEditor>();

    /**
     * Operation choices, one per allowed operation, each using the operation string as both its
     * label and its value.
     */
    private List<JComboBox.ComboBoxItem<String>> allowedOperations = new ArrayList<JComboBox.ComboBoxItem<String>>();

    /**
     * Shared by every nested source editor as its list of choices for the kind of a source field
     * (field or child field).
     */
    private List<JComboBox.ComboBoxItem<String>> fieldTypes;

    /**
     * Attached to each source editor's model when that editor is created; it stays null until
     * setComboEditorListener is called.
     */
    private JSEditorModel.DefaultListener comboEditorListener;

    /**
     * Passed to each nested editor's createModel in the same two positions where the outer editor
     * receives this flag.
     */
    private boolean hasModifyPermission;

    /**
     * Builds the operation choices from the set in its iteration order, plus the two source-kind
     * choices labelled by resolveFieldName. An empty set leaves the operation combo with no items.
     */
    public CalculatedFieldsDataEditor(Set<String> allowedOperations, boolean hasModifyPermission) {
        this.hasModifyPermission = hasModifyPermission;
        for (String operation : allowedOperations) {
            this.allowedOperations.add(new JComboBox.ComboBoxItem<String>(operation, operation, null, null, null, null));
        }

        fieldTypes = new ArrayList<JComboBox.ComboBoxItem<String>>();
        fieldTypes.add(new JComboBox.ComboBoxItem<String>(
                                                          resolveFieldName(FIELD),
                                                          FIELD,
                                                          null,
                                                          null,
                                                          null,
                                                          null));
        fieldTypes.add(new JComboBox.ComboBoxItem<String>(
                                                          resolveFieldName(CHILD_FIELD),
                                                          CHILD_FIELD,
                                                          null,
                                                          null,
                                                          null,
                                                          null));
    }

    @Override
    protected boolean hasWrapStyle() {
        return true;
    }

    /**
     * Decides whether a row is complete from its target ID and its source fields. A row that is
     * not last needs a target ID. The last row passes when both parts are empty or both are
     * filled, and fails when only one is. For example, target "total" with no named source fails,
     * and an empty target with one source named "cost" also fails.
     */
    @Override
    protected boolean areRequiredFieldsFilled(JSCalculatedFieldsDetailItem data, boolean isLastItem) {
        // Only null or zero length counts as empty here, so a target made of spaces counts as
        // filled.
        boolean targetNotFilled = (data.targetField == null || data.targetField.length() == 0);
        if (!isLastItem && targetNotFilled) {
            return false;
        }
        if (isLastItem && targetNotFilled && atLeastOneFieldIsFilled(data)) {
            return false;
        }
        if (isLastItem && !targetNotFilled && !atLeastOneFieldIsFilled(data)) {
            return false;
        }
        return true;
    }

    /**
     * Adding rows skip validation. Other rows need at least one named source field, and the
     * localized message then names the source field IDs column. Null means the row is valid.
     */
    @Override
    protected String validateElement(JSCalculatedFieldsDetailItem data) {
        if (isAddingRow(data)) {
            return null;
        }
        return atLeastOneFieldIsFilled(data) ? null : Localization.getString("administration.workItems.pleaseFillAtLeastOneValue",
                                                                             Localization.getString("administration.workItems.sourceFieldIDs"));
    }

    /**
     * A source counts only if its name is non-null and not blank after trimming; an empty list
     * gives false.
     */
    private boolean atLeastOneFieldIsFilled(JSCalculatedFieldsDetailItem data) {
        for (JSEnumOption opt : data.sourceFields) {
            if (opt.name != null && !"".equals(opt.name.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * New rows start with the sum operation.
     */
    @Override
    protected JSCalculatedFieldsDetailItem createEmptyDataInstance() {
        JSCalculatedFieldsDetailItem item = new JSCalculatedFieldsDetailItem();
        item.selectedOperation = "sum";
        return item;
    }

    /**
     * The order of these calls sets the left-to-right column order: target, then operation, then
     * sources.
     */
    @Override
    protected void createColumnModels() {
        createTargetFieldColumn();
        createCalculateActionTypeColumn();
        createSourceFieldsColumn();
    }

    /**
     * Adds the source-fields column, 100 wide; each of its cells hosts that row's nested editor.
     */
    private void createSourceFieldsColumn() {
        columnsModel.columns().add(new JSTableColumnModel<JSCalculatedFieldsDetailItem>(
                                                                                        columnsModel, true, false, false, 100, true, "left") {

                                       @Override
                                       public String getId() {
                                           return "sourceFields";
                                       }

                                       @Override
                                       public void renderColumnHeader(IHTMLJsBuilder builder) {
                                           HTMLContainer title = new HTMLContainer();
                                           title.setStyles("width: 100%; height: 100%;");
                                           // The header is set as raw HTML: two localized labels,
                                           // with the second shifted right by a 50px margin.
                                           title.setHTMLContent(Localization.getString("administration.workItems.sourceFieldIDs")
                                                                                     + "<span style='margin-left: 50px;'>"
                                                                                     + Localization.getString("administration.workItems.fieldFrom")
                                                                                     + "</span>");
                                           title.render(builder);
                                       }

                                       @Override
                                       public void renderColumnValue(IHTMLJsBuilder builder, final JSCalculatedFieldsDetailItem data, IHTMLJsContainerWidget container) {
                                           // Only the first render of a row builds an editor;
                                           // later renders reuse the cached one, so edits in
                                           // progress are kept.
                                           CalcFieldsSourceEditor comboEditor = subEditors.get(data);
                                           if (comboEditor == null) {
                                               comboEditor = new CalcFieldsSourceEditor(fieldTypes);
                                               // The nested editor receives a copy of the row's
                                               // source list, so its edits reach the row only
                                               // through the dataChanged listener below.
                                               comboEditor.createModel(
                                                                       new ArrayList(data.sourceFields),
                                                                       Localization.getString("administration.workItems.sourceFieldIDs"),
                                                                       null,
                                                                       false,
                                                                       hasModifyPermission,
                                                                       hasModifyPermission,
                                                                       false);

                                               // The outside listener lets the page react to any
                                               // source-field edit in any row.
                                               comboEditor.getModel().addListener(comboEditorListener);
                                               final CalcFieldsSourceEditor sourceEditor = comboEditor;
                                               comboEditor.getModel().addListener(new JSEditorModel.DefaultListener() {

                                                   @Override
                                                   public void dataChanged() {
                                                       // Replaces the row's source list with the editor's
                                                       // current items, each of which must be a
                                                       // JSAutoAssignEnumOption.
                                                       data.sourceFields = parseSourceFields((List) sourceEditor.getModel().getData());
                                                       fireElementChanged(data);
                                                   }
                                               });
                                               comboEditor.setDisplayHeader(false);
                                               comboEditor.setEditOnDemand(false);
                                               // Caching here lets the next render of this row skip
                                               // the creation branch.
                                               subEditors.put(data, comboEditor);
                                               registerChild(comboEditor);
                                           }
                                           comboEditor.render(builder);
                                           // This fires on every render, not only on edits, so
                                           // list-editor listeners are notified each time the row
                                           // is drawn.
                                           fireElementChanged(data);
                                       }
                                   });
    }

    /**
     * Copies the editor items into a new list. An item of any other type makes the cast throw
     * ClassCastException.
     */
    private List<JSEnumOption> parseSourceFields(List<IJSListItem> data) {
        List<JSEnumOption> options = new ArrayList<JSEnumOption>();
        for (IJSListItem item : data) {
            options.add((JSAutoAssignEnumOption) item);
        }
        return options;
    }

    /**
     * Adds the operation column, 80 wide. Adding rows get a combo of the allowed operations; other
     * rows show the operation as plain text.
     */
    private void createCalculateActionTypeColumn() {
        columnsModel.columns().add(new JSTableColumnModel<JSCalculatedFieldsDetailItem>(
                                                                                        columnsModel, true, false, false, 80, true, "left") {

                                       @Override
                                       public void renderColumnValue(IHTMLJsBuilder builder, final JSCalculatedFieldsDetailItem data, IHTMLJsContainerWidget container) {
                                           if (isAddingRow(data)) {
                                               // The combo is 75 wide and is rebuilt on every
                                               // render without caching. It is not given
                                               // data.selectedOperation.
                                               final JComboBox<String> combo = new JConstantItemsWidthComboBox<String>("", allowedOperations, 75, false, false);
                                               combo.addListener(new JComboBox.Listener() {

                                                   @Override
                                                   public void selectionChanged() {
                                                       // Copies the choice into the row and notifies
                                                       // listeners, the same way the target text box does.
                                                       data.selectedOperation = combo.getValue();
                                                       fireElementChanged(data);

                                                   }

                                                   @Override
                                                   public void openChanged() {
                                                   }
                                               });
                                               registerChild(combo);
                                               combo.render(builder);
                                           } else {
                                               // The operation is shown in the padded label, not
                                               // bold.
                                               CalculatedFieldsDataEditor.renderColumnValue(builder, data.selectedOperation, false);
                                           }
                                       }

                                       @Override
                                       public void renderColumnHeader(IHTMLJsBuilder builder) {
                                           builder.appendText(Localization.getString("definition.calculation"));
                                       }

                                       @Override
                                       public String getId() {
                                           return "calculation";
                                       }

                                   });
    }

    /**
     * Adds the target column, 150 wide. It is the only column whose editable cells are cached in
     * targetFieldMap.
     */
    private void createTargetFieldColumn() {
        columnsModel.columns().add(new JSTableColumnModel<JSCalculatedFieldsDetailItem>(
                                                                                        columnsModel, true, false, false, 150, true, "left") {

                                       @Override
                                       public void renderColumnValue(IHTMLJsBuilder builder, final JSCalculatedFieldsDetailItem data, IHTMLJsContainerWidget container) {
                                           if (isAddingRow(data)) {
                                               // Reuses the row's box, so typed text survives a
                                               // re-render.
                                               JTextBox textBox = targetFieldMap.get(data);
                                               if (textBox == null) {
                                                   textBox = new JTextBox(null, data.targetField, false, true, null);
                                                   textBox.setFullSize();
                                                   final JTextBox finalTextBox = textBox;
                                                   targetFieldMap.put(data, textBox);
                                                   // Each key release stores the trimmed box value into
                                                   // the row, so the model holds the target without
                                                   // surrounding spaces.
                                                   textBox.setHandler("keyup", new IJSEventHandler() {

                                                       @Override
                                                       public void handleEvent(Event event, Node n) {
                                                           data.targetField = finalTextBox.getValue().trim();
                                                           fireElementChanged(data);
                                                       }
                                                   }, true);
                                                   registerChild(textBox);
                                               }
                                               textBox.render(builder);
                                           } else {
                                               // Other rows show the ID HTML-escaped and in bold; a
                                               // null ID is passed as null content.
                                               CalculatedFieldsDataEditor.renderColumnValue(builder, data.targetField == null ? null : SafeHtmlUtils.htmlEscape(data.targetField), true);
                                           }
                                       }

                                       @Override
                                       public void renderColumnHeader(IHTMLJsBuilder builder) {
                                           builder.appendText(Localization.getString("administration.workItems.calculatedFieldId"));
                                       }

                                       @Override
                                       public String getId() {
                                           return "targetField";
                                       }

                                   });
    }

    /**
     * Wraps the text in a container with 3px padding, bold on request. The text is set as HTML, so
     * callers escape it where needed.
     */
    private static void renderColumnValue(IHTMLJsBuilder builder, String text, boolean bold) {
        HTMLContainer operationLabel = new HTMLContainer();
        operationLabel.setStyles("padding:3px;" + (bold ? "font-weight: bold;" : ""));
        operationLabel.setHTMLContent(text);
        operationLabel.render(builder);
    }

    /**
     * Maps a source-kind code to its localized label; any other code, including null, gives null.
     */
    public static String resolveFieldName(String code) {
        if (FIELD.equals(code)) {
            return Localization.getString("administration.workItems.parentField");
        }
        if (CHILD_FIELD.equals(code)) {
            return Localization.getString("administration.workItems.childField");
        }
        return null;
    }

    /**
     * Source editors built after this call get the listener; editors built earlier keep whatever
     * listener was set when they were made.
     */
    public void setComboEditorListener(JSEditorModel.DefaultListener modelListener) {
        comboEditorListener = modelListener;
    }

}
