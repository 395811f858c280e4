/*
 * Base for table actions that appear as menu entries. Each instance builds its menu item, adds it
 * to a target menu, and sends both clicks and a matching keyboard shortcut through handle() to the
 * proxy. update() combines editability with the subclass check isEnabledFor(), and execute()
 * repeats that check before calling executeImpl(). The static and package helpers find the
 * selected cell, row, rows or table in an HtmlRange and unwrap client elements into GWT table
 * elements for subclasses that edit the DOM directly.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeTreeIterator;
import com.cydevia.alm.shared.rt.events.Shortcut;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TableMenuItem {
    @NotNull
    protected final UiContext context;
    @NotNull
    protected final SharedMenuItem item;
    @NotNull
    protected final TableMenuProxy proxy;
    @Nullable
    private Shortcut shortcut;

    /**
     * The menu item is created and registered inside the constructor, so a subclass label must
     * already exist when super() runs; the subclasses do this with static getLabel helpers. A
     * shortcut, when given, only adds a sub-label here, and matching happens in handleShortcut.
     */
    public TableMenuItem(@NotNull UiContext context, @NotNull TableMenuProxy proxy, @NotNull WithMenu target,
                    @NotNull String label, @Nullable Shortcut shortcut) {
        this.context = context;
        this.proxy = proxy;
        this.shortcut = shortcut;

        item = context.create().button().menuItem(label).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                handle();
            }
        });
        if (shortcut != null) {
            item.setSubLabel(shortcut.getLabel(context));
        }
        target.addMenuItem(item);
    }

    /**
     * Returns true only when the event matches this item's shortcut, after preventing the default
     * action and running the item as if it were clicked; without a shortcut it always returns
     * false.
     */
    protected boolean handleShortcut(@NotNull SharedEvent event) {
        if (shortcut != null && shortcut.is(event)) {
            event.preventDefault();
            handle();
            return true;
        }
        return false;
    }

    protected void handle() {
        proxy.execute(this);
    }

    /**
     * The item is disabled without calling isEnabledFor when the editor is not editable or there
     * is no selection; the result is returned so a submenu can tell whether any child is enabled.
     */
    public final boolean update(@Nullable HtmlRange selection, boolean isEditable) {
        boolean enabled = isEditable && selection != null && isEnabledFor(selection);
        item.setEnabled(enabled);
        return enabled;
    }

    abstract boolean isEnabledFor(@NotNull HtmlRange selection);

    /**
     * True only if a table is found for the selection and its id equals the fixed test-steps id;
     * the move items use this to refuse some moves.
     */
    public static boolean isTestStepsTable(@NotNull HtmlRange selection) {
        HtmlElement table = getSelectedTable(selection);
        if (table != null) {
            String id = table.getId();
            return "cydevia_teststeps_table".equals(id);
        }
        return false;
    }

    /**
     * Checks isEnabledFor against this exact selection, so executeImpl only runs on a selection it
     * accepts and null is returned otherwise; editability is not checked here.
     */
    @Nullable
    public final HtmlRange execute(@NotNull HtmlRange selection) {
        if (isEnabledFor(selection)) {
            return executeImpl(selection);
        } else {
            return null;
        }
    }

    abstract HtmlRange executeImpl(@NotNull HtmlRange selection);

    /**
     * Searches upward from the common ancestor of the range, so a selection that spans several
     * cells has a row or table as its ancestor and finds no cell.
     */
    @Nullable
    HtmlElement getSelectedCell(@NotNull HtmlRange selection) {
        return (HtmlElement) selection.analyze().getCommonAncestorContainer().findAncestor(HtmlUtils.TABLE_CELL_SELECTOR);
    }

    @Nullable
    HtmlElement getSelectedRow(@NotNull HtmlRange selection) {
        return (HtmlElement) selection.analyze().getCommonAncestorContainer().findAncestor(new HtmlNodeSelectorTag(HtmlTag.tr));
    }

    /**
     * Returns the element children of one row container from the start row to the end row,
     * inclusive. A boundary outside any row widens the range to that end of the container:
     * starting in the row at child index 2 and ending after the table gives indexes 2 to
     * childCount-1. If neither boundary is in a row, the table's first element child is used as
     * the container and all of it is returned. Returns null if the two rows have different parents
     * or no container is found.
     */
    @Nullable
    StrictList<HtmlElement> getSelectedRows(@NotNull HtmlRange selection) {
        HtmlNode startRow = selection.getStart().getContainer().findAncestor(HtmlUtils.TABLE_ROW_SELECTOR);
        HtmlNode endRow = selection.getEnd().getContainer().findAncestor(HtmlUtils.TABLE_ROW_SELECTOR);

        HtmlElement body = null;
        if (startRow == null && endRow == null) {
            HtmlElement table = getSelectedTable(selection);
            if (table != null) {
                for (int i = 0; i < table.getChildCount(); i++) {
                    HtmlNode child = table.getChild(i);
                    if (child.isElement()) {
                        body = child.asElement();
                        break;
                    }
                }
            }
        }

        int startIndex = -1;
        int endIndex = -1;
        if (startRow != null) {
            body = startRow.getParent();
            if (body != null) {
                startIndex = body.getIndexOfChild(startRow);
            }
        }
        // When both ends are in rows, both rows must share the same container; otherwise no
        // consistent range exists and null is returned.
        if (endRow != null) {
            if (startRow != null && body != null && !body.equals(endRow.getParent())) {
                return null;
            }
            body = endRow.getParent();
            if (body != null) {
                endIndex = body.getIndexOfChild(endRow);
            }
        }
        if (body != null) {
            startIndex = startIndex == -1 ? 0 : startIndex;
            endIndex = endIndex == -1 ? body.getChildCount() - 1 : endIndex;

            StrictList<HtmlElement> result = new StrictListImpl<HtmlElement>();

            // The indexes count every child node, so text and other non-element children inside
            // the span are skipped.
            for (int i = startIndex; i < endIndex + 1; i++) {
                HtmlNode child = body.getChild(i);
                if (child.isElement()) {
                    result.add(child.asElement());
                }
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * First looks for a table that encloses the whole selection; failing that, walks the nodes
     * inside the range and takes a table found there without descending into it. Returns null when
     * neither search finds one.
     */
    @Nullable
    public static HtmlElement getSelectedTable(@NotNull HtmlRange selection) {
        HtmlElement possibleTable = (HtmlElement) selection.analyze().getCommonAncestorContainer().findAncestor(
                        new HtmlNodeSelectorTag(HtmlTag.table));
        if (possibleTable == null) {
            HtmlRangeTreeIterator iterator = new HtmlRangeTreeIterator(selection);
            // A one-element array is used because the anonymous visitor can only capture final
            // locals; shouldGoDeep overwrites it with each table it reaches.
            final HtmlElement[] result = new HtmlElement[1];
            iterator.visit(new HtmlRangeTreeIterator.Visitor() {
                @Override
                public boolean visit(@NotNull HtmlNode node) {
                    return false;
                }

                @Override
                public boolean shouldGoDeep(@NotNull HtmlNode node) {
                    if (node.is().table()) {
                        result[0] = node.asElement();
                        return false;
                    }
                    return true;
                }
            });
            possibleTable = result[0];
        }
        return possibleTable;
    }

    /**
     * The element must be a td or th and must be a ClientHtmlElement; otherwise this throws
     * IllegalStateException, or the cast throws ClassCastException.
     */
    @NotNull
    TableCellElement asTableCell(@NotNull HtmlElement element) {
        if (element.is().td() || element.is().th()) {
            return (TableCellElement) ((ClientHtmlElement) element).getElement();
        } else {
            throw new IllegalStateException("element is not a table cell, but: " + element.getTagName());
        }
    }

    @NotNull
    TableRowElement asTableRow(@NotNull HtmlElement element) {
        if (element.is().tr()) {
            return (TableRowElement) ((ClientHtmlElement) element).getElement();
        } else {
            throw new IllegalStateException("element is not a table row, but: " + element.getTagName());
        }
    }

    @NotNull
    TableElement asTable(@NotNull HtmlElement element) {
        if (element.is().table()) {
            return (TableElement) ((ClientHtmlElement) element).getElement();
        } else {
            throw new IllegalStateException("element is not a table,  but: " + element.getTagName());
        }
    }

    /**
     * The cell or row must sit inside a table; the nearest table ancestor goes through
     * ObjectUtils.notNull before the cast.
     */
    @NotNull
    HtmlElement getTable(@NotNull HtmlElement cellOrRow) {
        return (HtmlElement) ObjectUtils.notNull(cellOrRow.findAncestor(new HtmlNodeSelectorTag(HtmlTag.table)));
    }
}
