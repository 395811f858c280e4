/*
 * Assembles the table menu from four submenus, cut, copy and paste row items, an insert-table item
 * and a table-properties item, and routes keyboard shortcuts to them. The constructor creates the
 * submenus and gathers their items into shortcutItems. buildMenu or buildMenuForEditor then adds
 * the menu entries and creates the row and properties items. update refreshes enabled states only
 * after a build has created the properties item, and handleShortcut offers an event to the
 * gathered items in order.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableMenu {

    @NotNull
    private final UiContext ui;

    @NotNull
    private final TableMenuProxy proxy;

    /**
     * Fixed order of insert, move, delete and align, used both for building the menu and for
     * updates.
     */
    @NotNull
    private final ImmutableStrictList<TableSubMenu> subMenus;

    private final TableInsertSubMenu insertSubMenu;

    /**
     * Set only by buildMenu, so it stays null after buildMenuForEditor alone.
     */
    private SharedMenuItem insertTableItem;

    private SharedMenuItem editTableItem;

    private TableMenuItem cutRowsItem;

    private TableMenuItem copyRowsItem;

    private TableMenuItem pasteRowsItem;

    /**
     * Filled with submenu items in the constructor and with the cut, copy and paste items on each
     * build, so every build adds three more entries.
     */
    private StrictList<TableMenuItem> shortcutItems = new StrictListImpl<TableMenuItem>();


    public TableMenu(@NotNull UiContext ui, @NotNull TableMenuProxy proxy) {
        this.ui = ui;
        this.proxy= proxy;
        insertSubMenu = new TableInsertSubMenu(ui, proxy);

        // Items are gathered in insert, delete, move, align order, which is the order
        // handleShortcut tries them; each submenu's subItems are read right after that submenu is
        // constructed.
        shortcutItems.addAll(insertSubMenu.subItems);
        TableDeleteSubMenu tableDeleteSubMenu = new TableDeleteSubMenu(ui, proxy);
        shortcutItems.addAll(tableDeleteSubMenu.subItems);
        TableMoveSubMenu tableMoveSubMenu = new TableMoveSubMenu(ui, proxy);
        shortcutItems.addAll(tableMoveSubMenu.subItems);
        TableAlignSubMenu tableAlignSubMenu = new TableAlignSubMenu(ui, proxy);
        shortcutItems.addAll(tableAlignSubMenu.subItems);

        subMenus = new ImmutableStrictList<TableSubMenu>(
            new TableSubMenu[] {
                insertSubMenu,
                tableMoveSubMenu,
                tableDeleteSubMenu,
                tableAlignSubMenu
        });
    }

    public void executeInsertRowBelow() {
        insertSubMenu.executeInsertRowBelow();
    }

    public void update(@Nullable HtmlRange selection, boolean isEditable) {
        // buildMenuImpl creates editTableItem last, after the cut, copy and paste items, so a
        // non-null value means those three are set too.
        if (editTableItem != null) {
            cutRowsItem.update(selection, isEditable);
            copyRowsItem.update(selection, isEditable);
            pasteRowsItem.update(selection, isEditable);
            if (insertTableItem != null) {
                // Enabled only when the content is editable and a newly created insert action
                // reports itself enabled; the properties item below follows the same rule with the
                // edit action.
                insertTableItem.setEnabled(isEditable && proxy.createInsertAction().isEnabled());
            }
            for (TableSubMenu subMenu : subMenus) {
                subMenu.update(selection, isEditable);
            }
            editTableItem.setEnabled(isEditable && proxy.createEditAction().isEnabled());
        }
    }

    public void buildMenu(@NotNull WithMenu target) {
        createInsertTableItem(target);
        target.addSeparator();
        buildMenuImpl(target);
    }

    public void buildMenuForEditor(@NotNull WithMenu target) {
        buildMenuImpl(target);

        target.addSeparator();
        // A disabled text entry that wraps and shows the shortcut hint at the end of the editor
        // menu.
        SharedMenuItem info = ui.create().button().menuItem(ui.localization().getString("richtext.toolbar.table.shortcut.hint")).setStyleAttribute("white-space: normal;font-size:11px;font-weight:normal;height:15px;").setEnabled(false);
        target.addMenuItem(info);
    }

    private void buildMenuImpl(WithMenu target) {
        createCopyRowsTableItem(target);
        target.addSeparator();
        for (TableSubMenu subMenu : subMenus) {
            subMenu.buildMenu(target);
        }
        target.addSeparator();
        createEditTableItem(target);
    }

    private void createCopyRowsTableItem(WithMenu target) {
        cutRowsItem = new CopyPasteRowItem(ui, proxy, target, CopyCutPasteDeleteRowCommand.Action.CUT);
        shortcutItems.add(cutRowsItem);
        copyRowsItem = new CopyPasteRowItem(ui, proxy, target, CopyCutPasteDeleteRowCommand.Action.COPY);
        shortcutItems.add(copyRowsItem);
        pasteRowsItem = new CopyPasteRowItem(ui, proxy, target, CopyCutPasteDeleteRowCommand.Action.PASTE);
        shortcutItems.add(pasteRowsItem);
    }

    private void createInsertTableItem(@NotNull WithMenu target) {
        String label = ui.localization().getString("richtext.toolbar.table.insertTable.label");
        insertTableItem = ui.create().button().menuItem(label).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                proxy.createInsertAction().execute(false);
            }
        });
        target.addMenuItem(insertTableItem);
    }

    private void createEditTableItem(@NotNull WithMenu target) {
        String label = ui.localization().getString("richtext.toolbar.table.properties.label");
        String tooltip = ui.localization().getString("richtext.toolbar.table.properties.tooltip");
        editTableItem = ui.create().button().menuItem(label).setTooltip(tooltip).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                proxy.createEditAction().execute(false);
            }
        });
        target.addMenuItem(editTableItem);
    }

    public boolean handleShortcut(@NotNull SharedEvent event) {
        // Stops at the first item that reports handling the event, so an earlier entry wins over
        // later ones with the same shortcut.
        for (TableMenuItem tableMenuItem : shortcutItems) {
            if (tableMenuItem.handleShortcut(event)) {
                return true;
            }
        }
        return false;
    }
}
