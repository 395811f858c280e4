/*
 * Edits the values of one condition field as a two-column table: an operation combo and a text box
 * per row. Each row is a JSEnumOption whose id holds the operation and whose name holds the text,
 * the same shape the serializer reads. The two columns share a map from row to its text box, so a
 * change of operation can clear and disable that row's text. Subclasses choose how an empty new
 * row starts through createEmptyDataInstance.
 */
package com.cydevia.alm.ui.shared.wiki.autoassign;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.JConstantItemsWidthComboBox;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JSAutoAssignFieldsListEditor extends JSListEditor<JSEnumOption> {    
    /**
     * Text box per row, filled by the value column and read by the operation combo's listener.
     */
    private Map<JSEnumOption, JTextBox> textBoxes;
    /**
     * Operation choices supplied by the owning editor, used for every row's combo.
     */
    private List<JComboBox.ComboBoxItem<String>> fieldTypes;
    
    public JSAutoAssignFieldsListEditor(List<JComboBox.ComboBoxItem<String>> fieldTypes) {
        super(16);
        this.fieldTypes = fieldTypes;
        this.textBoxes = new HashMap<JSEnumOption, JTextBox>();
    }
    
    @Override
    protected boolean areRequiredFieldsFilled(JSEnumOption data, boolean isLastItem) {
        // A blank last row passes as the empty adding row. Any other row fails only when its text
        // is empty and its operation is not no-value: a middle contains row with no text fails, a
        // middle no-value row passes.
        if ((data.name != null && !"".equals(data.name.trim())) || !isLastItem) {
            if ((data.name == null || "".equals(data.name)) && !AutoAssignXMLSerializer.OP_NO_VALUE.equals(data.id)) {
                return false;
            }
            return true;
        }

        return true;
    }

    @Override
    protected void createColumnModels() {
        this.columnsModel.columns().add(new JSTableColumnModel<JSEnumOption>(this.columnsModel, true, false, false, 100, false, "left") {
            
            @Override
            public String getId() {
                return "id";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSEnumOption data, IHTMLJsContainerWidget container) {
                if (isAddingRow(data)) {
                    final JComboBox<String> combo =
                            new JConstantItemsWidthComboBox<String>("", 
                                                                    fieldTypes, 
                                                                    -1, 
                                                                    false, 
                                                                    false);
                    // Starts on the row's current operation, for example contains for a fresh row.
                    combo.selectByValue(data.id);
                    combo.addListener(new JComboBox.Listener() {
                        @Override
                        public void selectionChanged() {
                            // The operation is stored on the row before the text box is changed.
                            data.id = combo.getValue();
                            if (AutoAssignXMLSerializer.OP_NO_VALUE.equals(data.id)) {
                                // Choosing no-value empties and disables the row's text box, and
                                // choosing any other operation enables it again. Both lookups
                                // assume the value column has already stored a text box for this
                                // row.
                                textBoxes.get(data).setValue("");
                                textBoxes.get(data).setDisabled(true);
                            }
                            else {
                                textBoxes.get(data).setDisabled(false);
                            }
                            
                            fireElementChanged(data);
                        }

                        @Override
                        public void openChanged() {
                        }
                    });
                    registerChild(combo);
                    combo.render(builder);
                }
                else {
                    // Shows the localized operation label, which is null for an id without one.
                    HTMLTextWidget idLabel = new HTMLTextWidget(AutoAssignXMLSerializer.getLabelTextForOperationId(data.id));
                    idLabel.render(builder);
                }
            }
        });
            
        // Second column holding the value text; its id is "Contains" whatever the row's operation
        // is.
        this.columnsModel.columns().add(new JSTableColumnModel<JSEnumOption>(this.columnsModel, true, false, false, 200, false, "left") {   
            
            @Override
            public String getId() {
                return "Contains";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSEnumOption data, IHTMLJsContainerWidget container) {
                if (isAddingRow(data)) {
                    JTextBox textBox = textBoxes.get(data);
                    // The text box is created once per row and reused, so the operation listener
                    // can reach the box currently on screen.
                    if (textBox == null) {
                        // The third argument is true exactly when the row's operation is no-value,
                        // matching the disabled state the combo listener sets.
                        textBox = new JTextBox(Localization.getString("administration.workItems.values"), data.name, AutoAssignXMLSerializer.OP_NO_VALUE.equals(data.id), false, null);
                        textBox.setFullSize();
                        final JTextBox fin = textBox;
                        textBox.setHandler("keyup", new IJSEventHandler() {
                            @Override
                            public void handleEvent(Event event, Node target) {
                                // Text is copied into the row's name on every keyup, the field the
                                // serializer writes as the value.
                                data.name = fin.getValue();
                                fireElementChanged(data);
                            }
                            
                        }, true);
                        textBoxes.put(data, textBox);
                        registerChild(textBox);
                    }
                    textBox.render(builder);
                }
                else {
                    HTMLTextWidget idLabel = new HTMLTextWidget(data.name);
                    idLabel.render(builder);
                }
            }
        });        
    }

    @Override
    protected abstract JSEnumOption createEmptyDataInstance();

    @Override
    public void setEditOnDemand(boolean newValue) {
        super.setEditOnDemand(newValue);
        // Applied after the superclass call, so every call leaves autoresize and the header off
        // for the nested table.
        this.table.setAutoresize(false);
        this.table.setDisplayHeader(false);
    }
}
