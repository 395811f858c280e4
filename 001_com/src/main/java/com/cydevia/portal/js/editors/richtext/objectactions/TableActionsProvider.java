/*
 * Offers a single add-row action when the clicked element is a table whose own contentEditable
 * attribute is empty or inherit. A fresh action list is built on each call. The action calls the
 * toolbar's table formatter and never uses the element it was offered for.
 */
package com.cydevia.portal.js.editors.richtext.objectactions;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.portal.js.editors.richtext.RichTextDOMUtils;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class TableActionsProvider implements IObjectActionsProvider {
    private final JSRichTextEditor editor;

    public TableActionsProvider(JSRichTextEditor editor) {
        this.editor = editor;
    }

    /**
     * 1 px on Firefox, Chrome or IE, and 0 on other browsers.
     */
    @Override
    public int getOffset() {
        if (JSUtil.isFF) {
            return 1;
        } else if (JSUtil.isChrome || JSUtil.isMSIE) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns null when the table is not eligible; the manager treats null the same as an empty
     * list and moves on.
     */
    @Override
    public List<IObjectAction> getActions(Element objectElement) {
        if (isEditableTable(objectElement)) {
            List<IObjectAction> actions = new ArrayList<IObjectAction>();
            actions.add(new AddRowAction(editor));
            return actions;
        }

        return null;
    }

    /**
     * A table with contentEditable "false" is rejected. One whose attribute is empty (by
     * JSSharedUtil.isEmptyString) or "inherit" is accepted.
     */
    protected boolean isEditableTable(Element objectElement) {
        final String cE = objectElement.getAttribute("contentEditable");
        final boolean isNotContentEditable = (JSSharedUtil.isEmptyString(cE) || "inherit".equals(cE));
        if (RichTextDOMUtils.isTable(objectElement) && isNotContentEditable) {
            return true;
        }
        return false;
    }

    private static class AddRowAction implements IObjectAction {

        private final JSRichTextEditor editor;

        public AddRowAction(JSRichTextEditor editor) {
            this.editor = editor;
        }

        @Override
        public String getLabel() {
            return Localization.getString("richtext.objectActions.table.addRow");
        }

        @Override
        public void execute() {
            editor.getToolbar().getTableFormater().addRow();
        }
    }
}
