/*
 * Builds the context menu for a rich-text table: a flat list of top-level entries, most of which
 * open submenus, whose click handlers each forward to one method of the RTFTable formatter. The
 * constructor fills menuItems in a fixed order and calls the create*Menu helpers. Each helper
 * builds a ContextSubMenu and also stores every child item in a field, so each entry stays
 * reachable after construction. The menu itself never edits the table; the edit is left to the
 * formatter when an item is clicked.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuSplitter;
import com.cydevia.reina.web.js.widgets.menu.ContextSubMenu;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

/**
 * Render table menu.
 */
public class RTFTableMenu {

    /**
     * Receives every click. Handlers built in the create*Menu helpers read this field when
     * clicked, so it is assigned before they are built and nothing in this class reassigns it.
     */
    private RTFTable formatter;

    /**
     * Top-level entries in display order: insert table, Insert, Move, Delete, Align (only when
     * enabled), then Properties. That makes five or six entries, depending on showAllignActions.
     */
    protected List<IContextMenuItem> menuItems;

    /**
     * Parent entry of the insert submenu. Like moveMenuItem, deleteMenuItem and alignMenuItem, it
     * has no click handler of its own.
     */
    protected ContextMenuItem insertMenuItem;
    /**
     * Top-level entry that inserts a whole new table; it sits beside the Insert submenu rather
     * than inside it.
     */
    protected ContextMenuItem insertTableItem;
    protected ContextMenuItem insertColumnLeftItem;
    protected ContextMenuItem insertColumnRightItem;
    protected ContextMenuItem insertRowAboveItem;
    protected ContextMenuItem insertRowBelowItem;

    protected ContextMenuItem moveMenuItem;
    protected ContextMenuItem moveColumnToStartItem;
    protected ContextMenuItem moveColumnLeftItem;
    protected ContextMenuItem moveColumnRightItem;
    protected ContextMenuItem moveColumnToEndItem;
    protected ContextMenuItem moveRowToStartItem;
    protected ContextMenuItem moveRowAboveItem;
    protected ContextMenuItem moveRowBelowItem;
    protected ContextMenuItem moveRowToEndItem;

    protected ContextMenuItem deleteMenuItem;
    protected ContextMenuItem deleteTableItem;
    protected ContextMenuItem deleteColumnItem;
    protected ContextMenuItem deleteRowItem;

    /**
     * Always created, and always the last entry in menuItems.
     */
    protected ContextMenuItem propertiesMenuItem;
    /**
     * Stays null when the menu is built with showAllignActions false.
     */
    protected ContextMenuItem alignMenuItem;

    /**
     * Set only by createAlignMenu, so like alignMenuItem it stays null when align actions are off.
     */
    private ContextMenuItem alignLeftTableItem;
    private ContextMenuItem alignCenterTableItem;
    private ContextMenuItem alignRightTableItem;
    /**
     * Set by createInsertMenu. These are the only insert children that carry a tooltip.
     */
    private ContextMenuItem insertParagraphAboveItem;
    private ContextMenuItem insertParagraphBelowItem;

    /**
     * Init table menu.
     * @param formatter table formatter.
     * @param showAllignActions should show align actions
     */
    public RTFTableMenu(RTFTable formatter, boolean showAllignActions) {
        // Handlers created directly in this constructor capture the parameter, while those built
        // in the helpers read this field; both refer to the same formatter object.
        this.formatter = formatter;
        menuItems = new ArrayList<IContextMenuItem>();

        insertTableItem = new ContextMenuItem(Localization
                .getString("richtext.toolbar.table.insertTable.label"), null, null, new IJSEventHandler() { //$NON-NLS-1$
            @Override
            public void handleEvent(Event event, Node target) {
                formatter.insertTable();
            }
        });
        // Added first, so insert table heads the top-level list.
        menuItems.add(insertTableItem);

        // A null last argument means clicking the parent runs nothing itself; its children come
        // from the submenu attached next.
        insertMenuItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.insert.label"), null, null, //$NON-NLS-1$
                null);
        insertMenuItem.setSubMenu(createInsertMenu());
        menuItems.add(insertMenuItem);

        moveMenuItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.move.label"), null, null, //$NON-NLS-1$
                null);
        moveMenuItem.setSubMenu(createMoveMenu());
        menuItems.add(moveMenuItem);

        deleteMenuItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.delete.label"), null, //$NON-NLS-1$
                null, null);
        deleteMenuItem.setSubMenu(createDeleteMenu());
        menuItems.add(deleteMenuItem);

        // The Align submenu is optional. When the flag is false, alignMenuItem and the three align
        // child fields stay null, so any code that touches them must allow for null.
        if (showAllignActions) {
            alignMenuItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.align.label"), null, //$NON-NLS-1$
                    null, null);
            alignMenuItem.setSubMenu(createAlignMenu());
            menuItems.add(alignMenuItem);
        }
        // Unlike most entries, this one passes a tooltip as its third argument.
        propertiesMenuItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.properties.label"), //$NON-NLS-1$
                null, Localization.getString("richtext.toolbar.table.properties.tooltip"), //$NON-NLS-1$
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        formatter.editTableProperties();
                    }
                });
        menuItems.add(propertiesMenuItem);

    }

    /**
     * Builds the Insert submenu in three groups separated by splitters: columns (left, right),
     * rows (above, below), then paragraphs (above, below). It stores each item in its field as it
     * goes.
     */
    private ContextSubMenu createInsertMenu() {
        ArrayList<IContextMenuItem> items = new ArrayList<IContextMenuItem>();

        insertColumnLeftItem = new ContextMenuItem(Localization
                .getString("richtext.toolbar.table.insert.columnLeft.label"), null, null, //$NON-NLS-1$
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        // true places the new column to the left; the right-hand item passes
                        // false.
                        formatter.insertColumn(true);
                    }
                });
        items.add(insertColumnLeftItem);
        insertColumnRightItem = new ContextMenuItem(Localization
                .getString("richtext.toolbar.table.insert.columnRight.label"), null, null, //$NON-NLS-1$
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        formatter.insertColumn(false);
                    }
                });
        items.add(insertColumnRightItem);
        // The splitter only separates the column group from the row group visually; it has no
        // action.
        items.add(new ContextMenuSplitter());

        insertRowAboveItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.insert.rowAbove.label"), //$NON-NLS-1$
                null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // true inserts above the current row, and false, in the next item, inserts below.
                formatter.insertRow(true);
            }
        });
        items.add(insertRowAboveItem);
        insertRowBelowItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.insert.rowBelow.label"), //$NON-NLS-1$
                null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                formatter.insertRow(false);
            }
        });
        items.add(insertRowBelowItem);
        
        //Add insert new paragraph actions
        items.add(new ContextMenuSplitter());
        // true asks the formatter for a new paragraph above, and the next item passes false for
        // below.
        insertParagraphAboveItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.insert.paragraphAbove.label"), //$NON-NLS-1$
                null, Localization.getString("richtext.toolbar.table.insert.paragraphAbove.tooltip"),  //$NON-NLS-1$
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        formatter.insertNewParagraph(true);
                    }
                });
        items.add(insertParagraphAboveItem); 
        insertParagraphBelowItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.insert.paragraphBelow.label"), //$NON-NLS-1$
                null, Localization.getString("richtext.toolbar.table.insert.paragraphBelow.tooltip"),  //$NON-NLS-1$
                    new IJSEventHandler() {
                        @Override
                        public void handleEvent(Event event, Node target) {
                            formatter.insertNewParagraph(false);
                        }
                    });
        items.add(insertParagraphBelowItem); 

        // The order of items in the list is the order shown in the submenu, splitters included.
        return new ContextSubMenu(items);
    }

    /**
     * Builds the Move submenu: four column moves, a splitter, then four row moves. Both moveColumn
     * and moveRow take two booleans. The first selects the direction: true means toward the start
     * (left or up). The second selects the extent: true jumps all the way to that end instead of
     * moving one step.
     */
    private ContextSubMenu createMoveMenu() {
        ArrayList<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
        moveColumnToStartItem = new ContextMenuItem(Localization
                .getString("richtext.toolbar.table.move.columnToStart.label"), null, null, //$NON-NLS-1$
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        // Worked example of the encoding: (true, true) moves to the start, (true,
                        // false) one step left, (false, false) one step right, and (false, true)
                        // to the end.
                        formatter.moveColumn(true, true);
                    }
                });
        items.add(moveColumnToStartItem);
        moveColumnLeftItem = new ContextMenuItem(Localization
                .getString("richtext.toolbar.table.move.columnToLeft.label"), null, null, new IJSEventHandler() { //$NON-NLS-1$
            @Override
            public void handleEvent(Event event, Node target) {
                formatter.moveColumn(true, false);
            }
        });
        items.add(moveColumnLeftItem);
        moveColumnRightItem = new ContextMenuItem(Localization
                .getString("richtext.toolbar.table.move.columnToRight.label"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                formatter.moveColumn(false, false);
            }
        });
        items.add(moveColumnRightItem);
        moveColumnToEndItem = new ContextMenuItem(Localization
                .getString("richtext.toolbar.table.move.columnToEnd.label"), null, null, new IJSEventHandler() { //$NON-NLS-1$
            @Override
            public void handleEvent(Event event, Node target) {
                formatter.moveColumn(false, true);
            }
        });
        items.add(moveColumnToEndItem);

        // Separates the column moves from the row moves.
        items.add(new ContextMenuSplitter());

        moveRowToStartItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.move.rowToStart.label"), //$NON-NLS-1$
                null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Rows use the same two-flag encoding as columns: (true, true) to the top, (true,
                // false) up one, (false, false) down one, (false, true) to the bottom.
                formatter.moveRow(true, true);
            }
        });
        items.add(moveRowToStartItem);
        moveRowAboveItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.move.rowAbove.label"), //$NON-NLS-1$
                null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                formatter.moveRow(true, false);
            }
        });
        items.add(moveRowAboveItem);
        moveRowBelowItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.move.rowBelow.label"), //$NON-NLS-1$
                null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                formatter.moveRow(false, false);
            }
        });
        items.add(moveRowBelowItem);
        moveRowToEndItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.move.rowToEnd.label"), //$NON-NLS-1$
                null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                formatter.moveRow(false, true);
            }
        });
        items.add(moveRowToEndItem);

        return new ContextSubMenu(items);
    }

    /**
     * Builds the Delete submenu with three entries and no splitter: the whole table, the column,
     * then the row. Each handler calls a formatter method without arguments.
     */
    private ContextSubMenu createDeleteMenu() {
        ArrayList<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
        deleteTableItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.delete.table.label"), //$NON-NLS-1$
                null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                formatter.deleteTable();
            }
        });
        items.add(deleteTableItem);
        deleteColumnItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.delete.column.label"), //$NON-NLS-1$
                null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                formatter.deleteColumn();
            }
        });
        items.add(deleteColumnItem);
        deleteRowItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.row.label"), null, null, //$NON-NLS-1$
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        formatter.deleteRow();
                    }
                });
        items.add(deleteRowItem);
        return new ContextSubMenu(items);
    }

    /**
     * Only called when showAllignActions is true. Each of the three entries forwards to one
     * formatter alignment method for the whole table.
     */
    private ContextSubMenu createAlignMenu() {
        ArrayList<IContextMenuItem> items = new ArrayList<IContextMenuItem>();

        alignLeftTableItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.align.left.label"), //$NON-NLS-1$
                null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                formatter.alignLeftTable();
            }
        });
        items.add(alignLeftTableItem);
        alignCenterTableItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.align.center.label"), //$NON-NLS-1$
                null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                formatter.alignCenterTable();
            }
        });
        items.add(alignCenterTableItem);
        alignRightTableItem = new ContextMenuItem(Localization.getString("richtext.toolbar.table.align.right.label"), //$NON-NLS-1$
                null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                formatter.alignRightTable();
            }
        });
        items.add(alignRightTableItem);

        return new ContextSubMenu(items);
    }
}
