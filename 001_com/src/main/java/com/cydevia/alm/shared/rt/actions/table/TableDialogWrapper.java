/*
 * Drives the table insert and properties dialog and turns its values into wiki table markup.
 * show() picks the mode from whether a table was given. With no table it opens an empty insert
 * dialog; otherwise it may first ask for confirmation, then fills the dialog from the table's
 * rows, cells and id-encoded macro parameters. When the dialog calls back, its values become a
 * table macro, built fresh or rebuilt from the converted existing table and resized to the
 * requested counts, and the rendered HTML goes to a subclass hook. The page and dialog fields hold
 * values only between showDialog and that callback.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.cydevia.portal.js.editors.richtext.RTFTableDialogPage;
import com.cydevia.portal.js.wiki.editor.IDOM2WikiConvertor;
import com.cydevia.portal.js.wiki.editor.WikiEditor;
import com.cydevia.portal.shared.wiki.WikiEditHelper;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.portal.shared.wiki.WikiPage;
import com.cydevia.portal.shared.wiki.WikiTableCell;
import com.cydevia.portal.shared.wiki.WikiTableRow;
import com.cydevia.portal.shared.wiki.WikiText;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class TableDialogWrapper {
    /**
     * Null means insert mode; otherwise this is the table being edited, which is also passed to
     * the subclass as the context node.
     */
    private final TableElement selectedTable;
    @NotNull
    private final IHTMLJsContainerWidget parentWidget;
    private Dialog<RTFTableDialogPage> dialog;
    private RTFTableDialogPage page;
    /**
     * Set only when the header state is read from the table.
     */
    private NodeList<TableRowElement> rows;

    public TableDialogWrapper(@Nullable TableElement selectedTable, @NotNull IHTMLJsContainerWidget parentWidget) {
        this.parentWidget = parentWidget;
        this.selectedTable = selectedTable;
    }

    @NotNull
    public TableElement getSelectedTable() {
        return this.selectedTable;
    }

    public void show() {
        if (this.selectedTable == null) {
            showDialog();
        } else if (!isSelectedTableCreatedByCydevia(selectedTable) && !JSSharedUtil.confirm(Localization.getString("dialog.inserttable.tableStyleNotCompatible.message"), true)) {
            return;
        } else {
            // showDialog must run first because it creates the page that the setters write to; the
            // header flag from the first row is applied last, so it overrides the header value
            // taken from the macro parameters.
            showDialog();
            setColumnsAndRowsCountToDialog();
            setMacroParamsToDialog();
            setHeaderCheckedToDialog();
        }
    }

    private void setHeaderCheckedToDialog() {
        this.rows = this.selectedTable.getRows();
        if (this.rows.getLength() > 0) {
            // Only the first row's first child node decides: a th node means headed, anything else
            // means not headed, and an empty first row leaves the dialog value unchanged.
            Node firstChild = this.rows.getItem(0).getFirstChild();
            if (firstChild == null) {
                return;
            }
            this.page.setHeaded(firstChild.getNodeName().equalsIgnoreCase("th"));
        }
    }

    /**
     * Returns true for the fixed test steps table id, or for a wiki node id whose node name is
     * macro and whose name parameter is table; a null table or any other id gives false.
     */
    public static boolean isSelectedTableCreatedByCydevia(TableElement selectedTable) {
        if (selectedTable == null) {
            return false;
        }

        String id = selectedTable.getId();
        if ("cydevia_teststeps_table".equals(id)) {
            return true;
        }

        if (WikiEditHelper.isCydeviaWikiNodeId(id)) {
            String nodeName = WikiEditHelper.getCydeviaWikiNodeNameFromId(id);
            if ("macro".equals(nodeName)) {
                Map<String, String> params = WikiEditHelper.parseParamsFromId(id);
                return ("table".equals(params.get("name")));
            }
        }

        return false;
    }

    private void setColumnsAndRowsCountToDialog() {
        // An empty table leaves both the row and column fields unset.
        if (this.selectedTable.getRows().getLength() == 0) {
            return;
        }

        this.page.setRows(String.valueOf(this.selectedTable.getRows().getLength()));

        // A value of -1 marks that no row has been counted yet.
        int columnCount = -1;

        for (int i = 0; i < this.selectedTable.getRows().getLength(); i++) {

            TableRowElement tr = this.selectedTable.getRows().getItem(i);
            int rowCellsCount = tr.getCells().getLength();

            if (columnCount == -1) {
                columnCount = rowCellsCount;
            } else if (rowCellsCount != columnCount) {
                this.page.setColumns("");
                return;
            }
        }

        this.page.setColumns(String.valueOf(columnCount));
    }

    private void showDialog() {
        // A dialog left over from an earlier show is unregistered before a new one replaces it.
        if (this.dialog != null) {
            this.parentWidget.unRegisterChild(this.dialog);
        }

        // The first argument tells the page whether it edits an existing table; the callback runs
        // the matching action, then unregisters the dialog and clears both fields so the next show
        // starts from nothing.
        this.page = new RTFTableDialogPage(this.selectedTable != null, new IJSCallback() {

            @Override
            public void callBack() {
                if (selectedTable != null) {
                    editTableProperties();
                } else {
                    insertTable();
                }

                parentWidget.unRegisterChild(dialog);

                dialog = null;
                page = null;
            }
        });

        this.dialog = new Dialog<RTFTableDialogPage>(this.page,
                this.selectedTable != null ? Localization.getString("dialog.inserttable.tablePropertiesDialog") : Localization.getString("dialog.inserttable.insertTable"), true);
        this.dialog.setWidth(500);
        this.dialog.setHeight(330);

        this.parentWidget.registerChild(this.dialog);
        this.dialog.show();
    }

    private void editTableProperties() {
        WikiPage page = new WikiPage();
        Map<String, String> params = WikiEditHelper.parseParamsFromId(this.selectedTable.getId());
        // The existing table is converted to a wiki macro using the parameters from its id; the
        // converter keeps each node's inner HTML verbatim as html text instead of converting it
        // further.
        WikiMacro convertedTable = WikiEditor.convertTable2(page, this.selectedTable, params, new IDOM2WikiConvertor() {

            @Override
            public void convert(Element parentDomNode, WikiNode parentWikiNode) {
                parentWikiNode.addChild(new WikiText(parentDomNode.getInnerHTML(), "html"));
            }
        });
        // The parameters come from the dialog, so only the converted rows are carried over from
        // the old macro.
        WikiMacro newTable = new WikiMacro("table", createParamsMap());

        newTable.addChildren(convertedTable.getChildren());

        adjustRowsAndColumns(newTable);

        IHTMLBuilder builder = new HTMLBuilder();
        newTable.render(builder);

        // The old table is passed on together with the new HTML, and the subclass decides how to
        // put it in place.
        editTablePropertiesImpl(this.selectedTable, builder.toString());
    }

    protected abstract void editTablePropertiesImpl(@NotNull Element userContextNode, @NotNull String html);

    @NotNull
    private Element replaceTableWithHtml(@NotNull String html) {
        Element div = this.selectedTable.getOwnerDocument().createDivElement();
        div.setInnerHTML(html);
        Element newTable = (Element) div.getFirstChild();
        Element parentElement = this.selectedTable.getParentElement();
        parentElement.replaceChild(newTable, this.selectedTable);
        return newTable;
    }

    private void adjustRowsAndColumns(WikiMacro newTable) {
        // Integer.parseInt throws NumberFormatException if the rows field is not a whole number.
        int rowsCount = Integer.parseInt(this.page.getRows());

        List<WikiNode> rows = newTable.getChildren();

        int existingRowsCount = rows.size();

        if (rowsCount < existingRowsCount) {
            // Extra rows are removed from the end; for example, 5 existing rows with 3 requested
            // removes indices 4 and then 3.
            for (int i = existingRowsCount - 1; i >= rowsCount; i--) {
                rows.remove(i);
            }
        }

        // Columns are adjusted before any rows are added, so rows added later are not trimmed or
        // padded here and get their cells from addRows instead.
        int columnCount = adjustColumns(rows);

        if (rowsCount > existingRowsCount) // if rowsCount < existingRowCount we
                                           // removed rows from list and no need
                                           // to addRows
        {
            if (columnCount < 0 && existingRowsCount > 0) // if no column in Dialog specified, we get it
                                 // from last row, and if there is no row,
                                 // columnCount stays equal to -1
            {
                WikiTableRow lastRow = (WikiTableRow) rows.get(existingRowsCount - 1);
                // For example, with a blank column field and a last row of 4 cells, each added row
                // gets 4 cells.
                columnCount = lastRow.getChildren().size();
            }
            // If columnCount is still -1, the inner loop in addRows runs zero times, so the added
            // rows have no cells.
            addRows(newTable, rowsCount - existingRowsCount, columnCount);
        }
    }

    private int adjustColumns(List<WikiNode> rows) {
        // A null or empty columns field keeps every row's cells as they are, and -1 signals this
        // to the caller.
        if (this.page.getColumns() == null || this.page.getColumns().length() <= 0) {
            return -1;
        }

        int columnCount = Integer.parseInt(this.page.getColumns());

        for (WikiNode wikiNode : rows) {
            WikiTableRow row = (WikiTableRow) wikiNode;
            List<WikiNode> cols = row.getChildren();

            int existingCellCount = cols.size();
            // Each row is trimmed from the end or padded up to columnCount; for example, with 4
            // requested a row of 2 gets two empty cells, and unlike addRows these cells hold no
            // zero width space.
            if (columnCount < existingCellCount) {
                for (int i = existingCellCount - 1; i >= columnCount; i--) {
                    cols.remove(i);
                }
            } else if (columnCount > existingCellCount) {
                for (int i = existingCellCount; i < columnCount; i++) {
                    WikiTableCell cell = new WikiTableCell();
                    row.addChild(cell);
                }
            }
        }

        return columnCount;
    }

    private void insertTable() {
        int rows = Integer.parseInt(this.page.getRows());
        // Both fields must parse as integers, so a blank columns field throws
        // NumberFormatException here.
        int cols = Integer.parseInt(this.page.getColumns());

        WikiMacro table = new WikiMacro("table", createParamsMap());
        addRows(table, rows, cols);

        IHTMLBuilder builder = new HTMLBuilder(true, false);
        // The inserted HTML has a line break before and after the table.
        builder.appendHTML("<br/>");
        table.render(builder);
        builder.appendHTML("<br/>");

        insertTableImpl(builder.toString());
    }

    protected abstract void insertTableImpl(@NotNull String html);

    private void addRows(@NotNull WikiMacro table, int rows, int cols) {
        // Builds rows times cols cells; a zero or negative count adds nothing on that axis.
        for (int i = 0; i < rows; i++) {
            WikiTableRow row = new WikiTableRow();
            table.addChild(row);
            for (int j = 0; j < cols; j++) {
                WikiTableCell cell = new WikiTableCell();
                row.addChild(cell);
                // zero width space keeps the cell from being empty
                cell.addChild(new WikiText("\u200B"));
            }
        }
    }

    private void setMacroParamsToDialog() {
        Map<String, String> params = WikiEditHelper.parseParamsFromId(this.selectedTable.getId());
        if (params == null) {
            // When no parameters are parsed from the id, an empty map is used, so every field
            // below takes its default.
            params = new LinkedHashMap<String, String>();
        } else {
            // Otherwise the parsed parameters are rebuilt into a macro and read back as named
            // parameters, with an empty map as the fallback.
            WikiMacro macro = new WikiMacro(params);
            params = macro.parseParametersAsNamed();
            if (params == null) {
                params = new LinkedHashMap<String, String>();
            }
        }

        // Header and border default to on unless set to no, page breaking is off unless
        // noPageBreak is yes, and the remaining values pass through unchanged, possibly as null.
        this.page.setHeaded(!"no".equals(params.get("header")));
        this.page.setBorder(!("no".equals(params.get("border"))));
        this.page.setNoPageBreakInside("yes".equals(params.get("noPageBreak")));
        this.page.setBoldColumns(params.get("bold"));
        this.page.setTextAlign(params.get("align"));
        this.page.setTableAlign(params.get("table-align"));
        this.page.setVAlign(params.get("valign"));

        // Width and padding are set only when present, so otherwise the page keeps the value it
        // already holds.
        if (params.containsKey("width")) {
            this.page.setWidth(params.get("width"));
        }
        if (params.containsKey("padding")) {
            this.page.setPadding(params.get("padding"));
        }
    }

    @Nullable
    private LinkedHashMap<String, String> createParamsMap() {
        // Mirrors setMacroParamsToDialog by storing only values that differ from the defaults:
        // header or border off, noPageBreak on, non-blank bold columns, text align other than
        // left, table align other than center, valign other than top, width other than 80% and
        // padding other than 5px.
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        if (!this.page.getHeader()) {
            result.put("header", "no");
        }
        if (!this.page.getBorder()) {
            result.put("border", "no");
        }
        if (this.page.getNoPageBreakInside()) {
            result.put("noPageBreak", "yes");
        }
        String boldColumns = this.page.getBoldColumns();
        // Bold columns are stored trimmed, while width and padding are checked in trimmed form but
        // stored as entered.
        if (boldColumns != null && boldColumns.trim().length() > 0) {
            result.put("bold", boldColumns.trim());
        }
        String textAlign = this.page.getTextAlign();
        if (textAlign != null && !textAlign.equals("left")) {
            result.put("align", textAlign);
        }

        String align = this.page.getTableAlign();
        if (align != null && !align.equals("center")) {
            result.put("table-align", align);
        }

        String valign = this.page.getVAlign();
        if (valign != null && !valign.equals("top")) {
            result.put("valign", valign);
        }
        String width = this.page.getWidth();
        if (width != null && width.trim().length() > 0 && !width.equals("80%")) {
            result.put("width", width);
        }
        String padding = this.page.getPadding();
        if (padding != null && padding.trim().length() > 0 && !padding.equals("5px")) {
            result.put("padding", padding);
        }

        // An empty map becomes null; for example, a dialog with every value at its default yields
        // a table macro created with null parameters.
        if (result.size() == 0) {
            result = null;
        }

        return result;
    }

}
