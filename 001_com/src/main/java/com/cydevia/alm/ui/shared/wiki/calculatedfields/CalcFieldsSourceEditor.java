/*
 * Provides a two-column list editor for rows of JSAutoAssignEnumOption, holding a name and a field
 * type. Only the row being added gets widgets: a text box for the name and a combo of the supplied
 * field types. Each edit is written straight into the row object and reported through
 * fireElementChanged. Other rows render as padded plain text, with the type resolved to a display
 * name. A row counts as complete once its name is non-empty. css2 injects the stylesheet lazily on
 * first use.
 */
package com.cydevia.alm.ui.shared.wiki.calculatedfields;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.shared.wiki.autoassign.JSAutoAssignEnumOption;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;

import java.util.List;

public class CalcFieldsSourceEditor extends JSListEditor<JSAutoAssignEnumOption> {

    /**
     * Static, so one bundle is shared by every instance; it is created and injected on the first
     * css2 call.
     */
    private static CssBundle CSSB;

    private List<JComboBox.ComboBoxItem<String>> fieldTypes;

    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * The same list is used for every combo this editor creates.
     */
    public CalcFieldsSourceEditor(List<JComboBox.ComboBoxItem<String>> fieldTypes2) {
        this.fieldTypes = fieldTypes2;
    }

    @Override
    protected boolean areRequiredFieldsFilled(final JSAutoAssignEnumOption data, boolean isLastItem) {
        // Only the name is checked; a row with no type chosen still counts as filled.
        if (data.name == null || "".equals(data.name)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void createColumnModels() {
        // The name column: 150 wide, id "label", with an empty header renderer.
        columnsModel.columns().add(
                new JSTableColumnModel<JSAutoAssignEnumOption>(columnsModel, true, false, false, 150, false, "left") {

                    @Override
                    public String getId() {
                        return "label";
                    }

                    @Override
                    public void renderColumnHeader(IHTMLJsBuilder builder) {
                    }

                    @Override
                    public void renderColumnValue(IHTMLJsBuilder builder, final JSAutoAssignEnumOption data, IHTMLJsContainerWidget container) {
                        // Only the adding row is editable; existing rows show read-only text.
                        if (isAddingRow(data)) {
                            final JTextBox textBox = new JTextBox("", data.name, false, false, null);
                            textBox.setFullSize();
                            // Every keyup copies the whole text box value into data.name and fires
                            // a change, so the row object stays current while typing.
                            textBox.setHandler("keyup", new IJSEventHandler() {

                                @Override
                                public void handleEvent(Event event, Node target) {
                                    data.name = textBox.getValue();
                                    fireElementChanged(data);
                                }
                            }, true);
                            registerChild(textBox);
                            textBox.render(builder);
                        } else {
                            CalcFieldsSourceEditor.renderColumnValue(builder, data.name);
                        }
                    }
                });

        // The type column: 100 wide, id "id", storing the selected type value in data.id.
        columnsModel.columns().add(
                new JSTableColumnModel<JSAutoAssignEnumOption>(columnsModel, true, false, false, 100, false, "left") {

                    @Override
                    public String getId() {
                        return "id";
                    }

                    @Override
                    public void renderColumnHeader(IHTMLJsBuilder builder) {
                    }

                    @Override
                    public void renderColumnValue(IHTMLJsBuilder builder, final JSAutoAssignEnumOption data, IHTMLJsContainerWidget container) {
                        if (isAddingRow(data)) {
                            // A combo 95 wide over the shared fieldTypes, preselected with the
                            // row's current id.
                            final JComboBox<String> combo = new JConstantItemsWidthComboBox<String>("", fieldTypes, 95, false, false);
                            combo.selectByValue(data.id);
                            combo.addListener(new JComboBox.Listener() {

                                @Override
                                public void openChanged() {
                                }

                                @Override
                                public void selectionChanged() {
                                    // A selection replaces data.id with the combo's value and
                                    // reports the change.
                                    String value = combo.getValue();
                                    data.id = value;
                                    fireElementChanged(data);
                                }
                            });
                            registerChild(combo);
                            combo.render(builder);
                        } else {
                            // Stored ids are shown through
                            // CalculatedFieldsDataEditor.resolveFieldName instead of raw values.
                            CalcFieldsSourceEditor.renderColumnValue(builder, CalculatedFieldsDataEditor.resolveFieldName(data.id));
                        }

                    }
                });
    }

    @Override
    protected JSAutoAssignEnumOption createEmptyDataInstance() {
        return new JSAutoAssignEnumOption("field", "", null);
    }

    @Override
    public void setEditOnDemand(boolean newValue) {
        // Runs after the superclass on every edit-on-demand change, so the table keeps fixed
        // sizing and shows no header row; this matches the columns' empty header renderers.
        super.setEditOnDemand(newValue);
        table.setAutoresize(false);
        table.setDisplayHeader(false);
    }

    /**
     * Null text renders as empty; each cell is a container with 3px padding.
     */
    private static void renderColumnValue(IHTMLJsBuilder buffer, String string) {
        HTMLContainer operationLabel = new HTMLContainer();
        operationLabel.setStyles("padding:3px;");
        operationLabel.setContent(new HTMLTextWidget(string == null ? "" : string));
        operationLabel.render(buffer);
    }

    protected static interface CssBundle extends ClientBundle {

        /**
         * Style classes come from CustomFieldsEditor.css.
         */
        @Source("CustomFieldsEditor.css")
        CSS css();
    }

    public interface CSS extends CssResource {

        String IconEdit();

        String Box();

        String RowRemoved();

        String EditorDiv();

        String Row();

        String Cell2();
    }
}
