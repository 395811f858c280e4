/*
 * Defines a list editor for saved queries with three columns: name, query and scope. Each column
 * renders an input widget for the row being added and plain text for existing rows. The input
 * widgets write straight into the JSSavedQuery they render: text boxes copy their value on every
 * change and keyup, and the scope combo box copies the integer of the selected item. Scope is
 * stored as 1, 2 or 3, mapped to the global, project and user captions both in the combo items and
 * in the read-only text. createEmptyDataInstance and areRequiredFieldsFilled override JSListEditor
 * to supply a blank JSSavedQuery and the required-field rule.
 */
package com.cydevia.portal.js.widgets;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSSavedQuery;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

public class QueriesEditor extends JSListEditor<JSSavedQuery> {

    @Override
    protected void createColumnModels() {
        columnsModel.columns().add(new JSTableColumnModel<JSSavedQuery>(columnsModel, true, false, true, 150,
                false, "left") {

            @Override
            public String getId() {
                return "name";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder b) {
                b.appendText(Localization.getString("definition.name"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder b, final JSSavedQuery data, IHTMLJsContainerWidget rowWidget) {
                // Only the row being added gets an editable text box, which is registered as a
                // child of the editor before it is rendered into the builder.
                if (QueriesEditor.this.isAddingRow(data)) {
                    final JTextBox tb = new JTextBox("", "", false, true, null);
                    QueriesEditor.this.registerChild(tb);
                    // One handler serves both events, so data.name is current after each keystroke
                    // as well as when the box commits a change.
                    IJSEventHandler handler = new IJSEventHandler() {
                        @Override
                        public void handleEvent(Event e, Node origTarget) {
                            data.name = tb.getValue();
                        }
                    };
                    tb.setHandler("change", handler, true);
                    tb.setHandler("keyup", handler, false);
                    tb.render(b);
                } else {
                    // Existing rows show the stored name through appendText rather than as raw
                    // HTML.
                    b.appendText(data.name);
                }
            }
        });
        columnsModel.columns().add(new JSTableColumnModel<JSSavedQuery>(columnsModel, true, false, true, 320,
                false, "left") {

            @Override
            public String getId() {
                return "query";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder b) {
                b.appendText(Localization.getString("dialog.customizeQueries.field.query"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder b, final JSSavedQuery data, IHTMLJsContainerWidget rowWidget) {
                if (QueriesEditor.this.isAddingRow(data)) {
                    final JTextBox tb = new JTextBox("", "", false, true, null);
                    tb.setWidth(290);
                    QueriesEditor.this.registerChild(tb);
                    // Same pattern as the name column: the handler copies the box value into
                    // data.query on change and on every keyup.
                    IJSEventHandler handler = new IJSEventHandler() {
                        @Override
                        public void handleEvent(Event e, Node origTarget) {
                            data.query = tb.getValue();
                        }
                    };
                    tb.setHandler("change", handler, true);
                    tb.setHandler("keyup", handler, false);
                    // The query text box sits inside a one-row, one-cell table opened by
                    // appendTable and raw HTML, and the closing tags below must match these
                    // opening ones.
                    b.appendTable("0", "0", null, null);
                    b.appendHTML("<tr><td>");
                    tb.render(b);
                    b.appendHTML("</td></tr></table>");
                } else {
                    b.appendText(data.query);
                }
            }
        });
        columnsModel.columns().add(new JSTableColumnModel<JSSavedQuery>(columnsModel, true, false, true, 80,
                false, "left") {

            @Override
            public String getId() {
                return "scope";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder b) {
                b.appendText(Localization.getString("definition.scope"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder b, final JSSavedQuery data, IHTMLJsContainerWidget rowWidget) {
                if (QueriesEditor.this.isAddingRow(data)) {
                    // The data values 1, 2 and 3 here must match the integers that the read-only
                    // branch below maps back to captions, so the two lists must stay in step.
                    ArrayList<JComboBox.ComboBoxItem<Integer>> items = new ArrayList<JComboBox.ComboBoxItem<Integer>>();
                    items.add(new JComboBox.ComboBoxItem<Integer>(Localization.getString("definition.global"), null, null, null, 1, null));
                    items.add(new JComboBox.ComboBoxItem<Integer>(Localization.getString("definition.project"), null, null, null, 2, null));
                    items.add(new JComboBox.ComboBoxItem<Integer>(Localization.getString("definition.user"), null, null, null, 3, null));
                    final JComboBox<Integer> combo = new JComboBox<Integer>("", items, 70, false, false);
                    combo.addListener(new JComboBox.Listener() {
                        @Override
                        public void selectionChanged() {
                            data.scope = combo.getSelectedItem().getData();
                        }
                        @Override
                        public void openChanged() {
                        }
                    });
                    // Sets the adding row's scope to 1 on each render, so an item whose combo
                    // selection never changes is kept as global, and a later selectionChanged
                    // overwrites it.
                    data.scope = 1;
                    QueriesEditor.this.registerChild(combo);
                    combo.render(b);
                } else {
                    // Any scope other than 1, 2 or 3 leaves the caption empty.
                    String caption = "";
                    if (data.scope == 1) {
                        caption = Localization.getString("definition.global");
                    } else if (data.scope == 2) {
                        caption = Localization.getString("definition.project");
                    } else if (data.scope == 3) {
                        caption = Localization.getString("definition.user");
                    }
                    b.appendText(caption);
                }
            }
        });
    }

    /**
     * Only existing rows are checked: they need a non-null, non-empty name and query, so name
     * "Open bugs" with query "" returns false. The adding row returns true here whatever its
     * fields hold.
     */
    @Override
    protected boolean areRequiredFieldsFilled(JSSavedQuery dataItem, boolean addingRow) {
        if (!addingRow) {
            return dataItem.name != null && dataItem.name.length() > 0 && dataItem.query != null && dataItem.query.length() > 0;
        }
        return true;
    }

    @Override
    protected JSSavedQuery createEmptyDataInstance() {
        return new JSSavedQuery();
    }
}
