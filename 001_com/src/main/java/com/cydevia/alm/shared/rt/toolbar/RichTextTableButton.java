/*
 * Toolbar item that shows a table drop-down button and hands its menu to a TableMenu working
 * through a RichTextTableMenuProxy for the editor. getUiProxy creates the button and menu once and
 * returns the same button afterwards. update and handleShortcut use the button and menu without
 * checks, so getUiProxy must run first. executeInsertRowBelow checks for the menu itself.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.toolbar.RichTextTableMenuProxy;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.table.TableMenu;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;

import org.jetbrains.annotations.NotNull;

public class RichTextTableButton implements RichTextToolbarItem<RteEventContext> {

    @NotNull
    private final RichTextEditor editor;
    private SharedMenuButton button;
    private TableMenu menu;

    public RichTextTableButton(@NotNull RichTextEditor editor) {
        this.editor = editor;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (button == null) {
            button = context.create().button().menuButton().withArrow();
            button.setEnabled(false);
            button.setIcon("/cydevia/ria/images/dle/table.png").setStylePrimaryName("cydevia-dle-toolbar-ButtonWithMenu");
            button.setTitle(context.localization().getString("richtext.toolbar.table.tooltip"));
            createMenu(context);
        }
        return button;
    }

    public void executeInsertRowBelow() {
        // Does nothing until getUiProxy has built the menu.
        if (menu != null) {
            menu.executeInsertRowBelow();
        }
    }

    private void createMenu(@NotNull UiContext context) {
        menu = new TableMenu(context, new RichTextTableMenuProxy(editor));
        menu.buildMenu(button);
    }

    @Override
    public void update(@NotNull final RteEventContext eventContext) {
        // Each update enables the button and closes any open menu. It then passes the current
        // selection and whether the model is editable, so the menu can set its entries.
        button.setEnabled(true);
        button.hideMenu();
        HtmlRange selection = eventContext.getSelection();
        menu.update(selection, !editor.getModel().isReadOnly());
    }

    @Override
    public boolean handleShortcut(@NotNull SharedEvent event) {
        return menu.handleShortcut(event);
    }
}
