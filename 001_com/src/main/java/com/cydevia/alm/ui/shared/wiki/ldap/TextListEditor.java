/*
 * Edits a list of JSEnumOption rows through one text column. Each keystroke copies the text into
 * both the id and the name of the row. Every row except the last must have a non-null name, and
 * new rows start as empty options.
 */
package com.cydevia.alm.ui.shared.wiki.ldap;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;

public class TextListEditor extends JSListEditor<JSEnumOption> {

    @Override
    protected boolean areRequiredFieldsFilled(JSEnumOption data, boolean isLastItem) {
        // The last row is exempt and may stay blank; in a three-row list, rows one and two need a
        // name and row three does not.
        if (isLastItem) {
            return true;
        }
        // Only null counts as missing, so an empty string left after deleting the text still
        // passes.
        if (data.name != null) {
            return true;
        }
        return false;
    }

    @Override
    protected void createColumnModels() {
        // A single left-aligned column with the id "label", 200 pixels wide; its header renders
        // nothing, so no header text appears.
        columnsModel.columns().add(new JSTableColumnModel<JSEnumOption>(columnsModel, true, false, false, 200, false,
                "left") {
            @Override
            public String getId() {
                return "label";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSEnumOption data,
                    IHTMLJsContainerWidget container) {
                // Each row gets its own text box, started with the option's current name.
                final JTextBox textBox = new JTextBox("", data.name, false, false, null);
                textBox.setHandler("keyup", new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        // Id and name get the same text on each keyup, so after any edit the id
                        // equals the name.
                        data.id  = textBox.getValue();
                        data.name = textBox.getValue();
                    }
                }, true);
                // The box is registered with the editor before it renders, which puts it in the
                // editor's widget tree so its keyup handler can run.
                TextListEditor.this.registerChild(textBox);
                textBox.render(builder);
            }
        });
    }

    @Override
    protected JSEnumOption createEmptyDataInstance() {
        // New rows start from a default-constructed option whose fields hold their defaults.
        return new JSEnumOption();
    }

}
