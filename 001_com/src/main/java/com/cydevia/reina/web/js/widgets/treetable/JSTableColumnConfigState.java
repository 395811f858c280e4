/*
 * A context-menu entry for one table column. Its text is the column's rendered header and its icon
 * is a check mark while the column is visible. Clicking toggles visibility when allowed, updates
 * the icon and then runs the change callback.
 */
package com.cydevia.reina.web.js.widgets.treetable;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;

public class JSTableColumnConfigState extends ContextMenuItem {
    private JSTableColumnModel column;

    private IJSCallback changeCallback;

    /**
     * When false, clicks do nothing: visibility, icon and callback all stay unchanged.
     */
    private boolean canBeChanged;

    public JSTableColumnConfigState(JSTableColumnModel column, boolean canBeChanged, IJSCallback changeCallback) {
        super("", null, null, null);
        this.column = column;
        this.changeCallback = changeCallback;
        this.canBeChanged = canBeChanged;

        // The icon is set from the visibility at construction time; after that only
        // changeVisibility refreshes it.
        this.icon.setSrc(getCheckBoxIcon(column.visible));

        IHTMLJsBuilder b = new HTMLBuilder();
        // The header is rendered into a separate builder so the same markup can serve as the menu
        // text.
        column.renderColumnHeader(b);
        setText(b.toString());

        onClickHandler = new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                changeVisibility();
            }

        };
    }

    private String getCheckBoxIcon(boolean checked) {
        if (checked) {
            return "/cydevia/ria/images/columns_checked.gif";
        } else {
            return "/cydevia/ria/images/blank.gif";
        }
    }

    private void changeVisibility() {
        if (canBeChanged) {
            if (column.visible) {
                column.setVisible(false);
            } else {
                column.setVisible(true);
            }
            // The icon is read back from column.visible after the toggle, so it shows the state
            // the column actually ended up in.
            icon.setSrc(getCheckBoxIcon(column.visible));

            // Runs after the column has fired its own visibility event; a null callback is
            // skipped.
            if (changeCallback != null) {
                changeCallback.callBack();
            }
        }
    }
}
