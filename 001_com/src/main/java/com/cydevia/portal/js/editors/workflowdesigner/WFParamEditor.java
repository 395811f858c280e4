/*
 * Edits a list of WFParamInfo rows as a two-column table of name and value, where every cell is a
 * text box. Each box copies its text into the row object on the DOM change event and then calls
 * fireElementChanged, so the list model hears of the edit. When canModify is false the boxes are
 * read-only. Rows added through the editor come from createEmptyDataInstance already flagged as
 * added.
 */
package com.cydevia.portal.js.editors.workflowdesigner;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.workflowdesigner.WFParamInfo;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.localization.Localization;

public class WFParamEditor extends JSListEditor<WFParamInfo> {
    /**
     * Set only in the constructor; every text box rendered later reads it for its read-only state.
     */
    private boolean canModify;

    public WFParamEditor(boolean canModify) {
        this.canModify = canModify;
    }

    @Override
    protected boolean areRequiredFieldsFilled(WFParamInfo elem, boolean fromButton) {
        // Every row counts as complete, so a blank name or value never blocks it.
        return true;
    }

    @Override
    protected void createColumnModels() {
        columnsModel.columns().add(new JSTableColumnModel<WFParamInfo>(columnsModel, true, false, true, 200, false, "left") {
            @Override
            public String getId() {
                return "name";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.name"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final WFParamInfo data, IHTMLJsContainerWidget container) {
                // A new box is made on each render of the cell, seeded from the row's current
                // name, and registered as a child before it writes its markup.
                final JTextBox box = new JTextBox("", data.name, false, true, "cydevia-WideInput");
                box.setReadOnly(!canModify);
                IJSEventHandler handler = new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        // The box is read when the event fires, so the row gets the committed text
                        // rather than the value it had at render time.
                        data.name = box.getValue();
                        fireElementChanged(data);
                    }
                };
                box.setHandler("change", handler, false);
                registerChild(box);
                box.render(builder);
            }
        });
        columnsModel.columns().add(new JSTableColumnModel<WFParamInfo>(columnsModel, true, false, true, 200, false, "left") {
            @Override
            public String getId() {
                return "value";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.customizeQueries.field.value"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final WFParamInfo data, IHTMLJsContainerWidget container) {
                // Same pattern as the name column, bound to value instead.
                final JTextBox box = new JTextBox("", data.value, false, true, "cydevia-WideInput");
                box.setReadOnly(!canModify);
                IJSEventHandler handler = new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        data.value = box.getValue();
                        fireElementChanged(data);
                    }
                };
                box.setHandler("change", handler, false);
                registerChild(box);
                box.render(builder);
            }
        });
    }

    @Override
    public void setEditOnDemand(boolean newValue) {
        super.setEditOnDemand(newValue);
        // Whatever the superclass does with the flag, the table height is set back to 200
        // afterwards.
        table.setHeight(200);
    }

    @Override
    protected WFParamInfo createEmptyDataInstance() {
        WFParamInfo res = new WFParamInfo();
        // New rows carry the added flag from the start; name and value are left unset here.
        res.setAdded(true);
        return res;
    }
}
