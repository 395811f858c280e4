/*
 * Adds a table button and popup menu to the rich text toolbar and applies table edits to the
 * edited document. Each selection change clears the remembered table, row and cell in
 * startUpdateState, records them in readStateFrom and uses them in finishUpdateState to enable or
 * disable the menu items. Inserting a table or editing its properties goes through a dialog. The
 * dialog callback builds a "table" WikiMacro from the dialog values, renders it to HTML, and then
 * either inserts that HTML at the cursor or replaces the old table with it. Row and column insert
 * and delete work directly on the DOM and call actionStart before the change and actionEnd after
 * it. Moving a row or column swaps or rotates the content of cells and rows, and the table nodes
 * stay where they are.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.cydevia.alm.ui.client.gwt.RangySelection;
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
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rich text toolbar formatter for table manipulation.
 */
public class RTFTable extends RichTextFormatter {
    
    /**
     * Holds the menu items that are handed to the toolbar button; finishUpdateState switches their
     * disabled flags after every selection update.
     */
    private RTFTableMenu menu = new RTFTableMenu(this,false);
    
    /**
     * The dialog and its page exist only while a table dialog is open. The dialog callback sets
     * both back to null, so createParamsMap, adjustRowsAndColumns and the other readers of page
     * can only run inside that callback or right after showTableDialog.
     */
    private Dialog<RTFTableDialogPage> dialog;
    private RTFTableDialogPage page;
    private ToolbarPopupButton tableButton;
    
    /**
     * The table, row and cell recorded by readStateFrom. At most one of the three is set per
     * update pass, because readStateFrom ignores further nodes once any of them is set.
     * getSelectedTable and getSelectedRow work out the missing levels by walking up from whichever
     * one is set.
     */
    private TableElement lastSelectedTable;
    private TableRowElement lastSelectedRow;
    private TableCellElement lastSelectedCell;
    /**
     * Set when a node seen during the update pass is a heading node. It disables table insertion
     * and is passed on when a saved selection is restored after a delete.
     */
    private boolean isLastSelectedHeading;
    
    /**
     * Creates the popup button over the menu's items and adds it to the toolbar. It then runs
     * finishUpdateState while all selection fields are still null, so the menu starts in the state
     * for a selection outside any table.
     */
    public RTFTable(JSRichTextEditor editor, JSRichTextToolbar rtToolbar) {
        super(editor, null, rtToolbar);
        tableButton = new ToolbarPopupButton(null,
                "/cydevia/ria/images/RTF/UI_table.gif", Localization.getString("richtext.toolbar.table.tooltip"), menu.menuItems,null);
        rtToolbar.getToolbar().addControl(tableButton);
        this.finishUpdateState();
    }
    
    /**
     * Shared start of an editing action: hides the popup, activates the editor, and takes an undo
     * snapshot before anything changes. On IE the saved selection is restored only when restoreIE
     * is true, which is the case for inserts and property edits but not for deletes. Other
     * browsers just get focus back.
     */
    private void actionStart(boolean restoreIE) {
        tableButton.hide();
        editor.activate();
        if (JSUtil.isMSIE) {
            // restore the IE selection only when asked to
            if (restoreIE) {
                editor.restoreIESelection();
                rtToolbar.handleSelectionChange();   // refresh the enabled state of the menu items
            }
        } else {
            editor.focus();
        }
        if (editor.undoRedoHandler != null) {
            editor.undoRedoHandler.snapshot();
        }
    }
    
    /**
     * Shared end of an editing action. It refreshes which menu items are enabled for the new DOM,
     * reports a size change because the table's dimensions may have changed, and returns focus to
     * the editor.
     */
    private void actionEnd() {
        rtToolbar.handleSelectionChange();   // refresh the enabled state of the menu items
        editor.sizeChanged();
        editor.focus();
    }
    

    /**
     * Returns true unconditionally, so insertTable always goes on to open the dialog.
     */
    private boolean canInsertTable() {
        // no restrictions here
        return true;
    }
    
    /**
     * Opens dialog Insert table.<br>
     * Adds table into given cursor position.<br>
     */
    protected void insertTable() {
        // The IE selection is restored before the dialog opens, so the cursor position is in place
        // when insertTable2 later inserts at the cursor.
        editor.restoreIESelection();
        if (!canInsertTable()) {
            JSRichTextToolbar.alertActionDenied();
            return;
        }
        showTableDialog(false);
    }
    
    /**
     * Any earlier dialog is unregistered before a new page replaces the page field. The callback
     * decides between insert and edit through the captured edit flag, then unregisters the dialog
     * and clears both fields, so a dialog is handled at most once.
     */
    private void showTableDialog(final boolean edit) {
        tableButton.hide();
        if (dialog != null) {
            rtToolbar.unRegisterChild(dialog);
        }
        page = new RTFTableDialogPage(edit, new IJSCallback() {
            public void callBack() {
                if (edit) {
                    editTableProperties2();
                } else {
                    insertTable2();
                }
                rtToolbar.unRegisterChild(dialog);
                dialog = null;
                page = null;
            }
        });

        // The dialog is given a fixed 460 by 330 size even though it is built with autosize set.
        dialog = new Dialog<RTFTableDialogPage>(page, edit ? Localization.getString("dialog.inserttable.tablePropertiesDialog")
                                                    : Localization.getString("dialog.inserttable.insertTable"), true /*autosize*/);
        dialog.setWidth(460);
        dialog.setHeight(330);
        rtToolbar.registerChild(dialog);
        dialog.show();
    }
    
    public void editTableProperties() {
        // Opens the properties dialog only when a table can be found from the current selection.
        // The dialog is shown first, because the two setters below write into the page field that
        // showTableDialog creates.
        if (getSelectedTable() == null) {
            return;
        }
        // A table whose id is not recognized by isSelectedTableCreatedByCydevia needs the user to
        // confirm first; if they decline, the dialog is never shown.
        if (!isSelectedTableCreatedByCydevia() &&
             !JSSharedUtil.confirm(Localization.getString("dialog.inserttable.tableStyleNotCompatible.message"),true)) {
            // do not show the dialog page
            return;
        }
        
        showTableDialog(true);
        
        
        setColumnsAndRowsCountToDialog();
        setMacroParamsToDialog();
    }
    
    /**
     * Copies the row count to the dialog, and the column count only if every row has the same
     * number of cells. For example, rows with 3, 3 and 2 cells give an empty columns field, which
     * adjustColumns later reads as "leave each row's cells alone". A table with zero rows leaves
     * both fields untouched.
     */
    private void setColumnsAndRowsCountToDialog() {
        TableElement tab = getSelectedTable();
        if (tab.getRows().getLength() == 0) {
            return;
        }
        page.setRows("" + tab.getRows().getLength());
        int columnsCount = -1;
        for (int index = 0 ; index < tab.getRows().getLength(); ++index) {
            TableRowElement tr = tab.getRows().getItem(index);
            int rowCellsCount = tr.getCells().getLength();
            if (columnsCount == -1) {
                columnsCount = rowCellsCount;
            } else if (rowCellsCount != columnsCount) {
                page.setColumns("");
                return;
            }
        }
        page.setColumns("" + columnsCount);
    }

    /**
     * The table is looked up again because it may have been removed while the dialog was open. The
     * edit then converts the table to wiki form, applies the dialog values and replaces the DOM
     * table with the re-rendered HTML.
     */
    private void editTableProperties2() {
        if (getSelectedTable() == null) {
            // the table may have been removed while the dialog was open
            return;
        }
        
        actionStart(true);
        
        WikiPage tmpPage = new WikiPage();
        // convert the edited table to wiki (to wiki macro)
        TableElement tableElement = getSelectedTable();
        
        // The table's wiki parameters are encoded in its element id, so they are read from there
        // for the conversion.
        Map<String, String> tableParameters = WikiEditHelper.parseParamsFromId(tableElement.getId());
        
        // The converter keeps each cell's DOM content unchanged by adding its inner HTML as a
        // single text node tagged "html". This is how formatted cell content survives the round
        // trip through the macro.
        WikiMacro tmpTable = WikiEditor.convertTable2(tmpPage, tableElement, tableParameters, new IDOM2WikiConvertor() {
            public void convert(Element parentDomNode, WikiNode parentWikiNode) {
                parentWikiNode.addChild(new WikiText(parentDomNode.getInnerHTML(), "html"));
            }
        });
        
        // create the destination macro and copy children from the temporary macro
        WikiMacro macro = new WikiMacro("table", createParamsMap());
        macro.addChildren(tmpTable.getChildren());
        
        adjustRowsAndColumns(macro); // add or delete columns or rows in the table macro, according to the dialog values

        // convert macro back to html
        IHTMLBuilder builder = new HTMLBuilder();
        macro.render(builder);
        
        // The old table element is swapped for the freshly rendered HTML, so the new parameters,
        // rows and columns replace the old table in one step.
        replaceNodeWithHTML(tableElement, builder.toString());
        
        actionEnd();
    }

    /**
     * Surplus rows are removed from the end first, so adjustColumns only touches rows that are
     * kept. New rows are appended with the dialog's column count. If that field is empty, they
     * copy the cell count of the last original row. Example: a 2x3 table, dialog rows "4" and
     * columns "" gives columnsCount -1, reads 3 cells from row 1, and appends 2 rows of 3 empty
     * cells. A non-numeric rows value makes Integer.parseInt throw NumberFormatException.
     */
    private void adjustRowsAndColumns(WikiMacro macro) {
        int newRowsCount = Integer.parseInt(page.getRows());
        List<WikiNode> tmpTableRows = macro.getChildren();
        int existingRowsCount = tmpTableRows.size();
        if (newRowsCount < existingRowsCount) {
            // delete the extra rows in the macro
            for (int index = existingRowsCount - 1; index >= newRowsCount; --index) {
                tmpTableRows.remove(index);
            }
        }
        int columnsCount = adjustColumns(tmpTableRows);
        if (newRowsCount > existingRowsCount) {
            if (columnsCount < 0) {
                WikiTableRow wtr = (WikiTableRow)tmpTableRows.get(existingRowsCount - 1);
                columnsCount = wtr.getChildren().size();
            }
            addRows(macro, newRowsCount - existingRowsCount, columnsCount);
        }
    }
    
    /**
     * Returns -1 without changing anything when the columns field is null or empty. Otherwise
     * every row is trimmed or padded with empty WikiTableCells to the requested count, and that
     * count is returned. Removal runs from the highest index down so the indexes still to be
     * removed stay valid. Example: new count 2 and a row of 4 cells removes indexes 3 and then 2.
     */
    private int adjustColumns(List<WikiNode> tmpTableRows) {
        if (page.getColumns() == null || page.getColumns().length() <= 0) {
            return -1;
        }
        int newColumnsCount = Integer.parseInt(page.getColumns());
        for (WikiNode tableRowNode : tmpTableRows) {
            // adjust columns count
            WikiTableRow wtr = (WikiTableRow)tableRowNode;
            
            List<WikiNode> tmpTableCells = wtr.getChildren();
            int existingColumnsCount = tmpTableCells.size();
            if (newColumnsCount < existingColumnsCount) {
                // delete the extra columns in the macro
                for (int index = existingColumnsCount - 1; index >= newColumnsCount; --index) {
                    tmpTableCells.remove(index);
                }
            } else if (newColumnsCount > existingColumnsCount) {
                for (int index = existingColumnsCount; index < newColumnsCount; ++index) {
                    WikiNode tmpTableCell = new WikiTableCell();
                    wtr.addChild(tmpTableCell);
                }
            }
        }
        return newColumnsCount;
    }
    
    /**
     * Builds a fresh table macro with the dialog's rows times columns of empty cells, renders it
     * between two line breaks and inserts it at the cursor. The second restoreIESelection runs
     * right before the insert so the HTML lands at the position saved before the dialog opened.
     */
    private void insertTable2() {
        actionStart(true);
        
        int rowsCount = Integer.parseInt(page.getRows());
        int columnsCount = Integer.parseInt(page.getColumns());
        WikiMacro tableMacro = new WikiMacro("table", createParamsMap());
        
        addRows(tableMacro, rowsCount, columnsCount);

        IHTMLBuilder builder = new HTMLBuilder(true, false);
        builder.appendHTML("<br/>");
        tableMacro.render(builder);
        builder.appendHTML("<br/>");
        editor.restoreIESelection();
        insertHTMLAtCursor(builder.toString(), null);
        
        actionEnd();
    }

    /**
     * Hands the paragraph insertion before or after the selected table to ModuleHomeMacroUtil; it
     * does nothing when no table is found.
     */
    protected void insertNewParagraph(boolean after) {
        TableElement table = getSelectedTable();
        if (table == null) {
            return;
        }
        ModuleHomeMacroUtil.insertNewParagraph(editor, table, after);
    }

    /**
     * Appends rowsCount new rows after any rows the macro already has, each with columnsCount
     * empty cells. A count of zero or less adds nothing.
     */
    private void addRows(WikiMacro tableMacro, int rowsCount, int columnsCount) {
        for (int index = 0; index < rowsCount; ++index) {
            WikiTableRow tmpTableRow = new WikiTableRow();
            tableMacro.addChild(tmpTableRow);
            for (int columnIndex = 0; columnIndex < columnsCount; ++columnIndex) {
                tmpTableRow.addChild(new WikiTableCell());
            }
        }
    }

    /**
     * Fills the dialog from the parameters encoded in the table id. When the id carries
     * parameters, they are wrapped in a WikiMacro and re-read as named parameters. A missing map
     * at either step becomes an empty map, so every field below gets its default.
     */
    private void setMacroParamsToDialog() {
        // load the wiki macro parameters from the html table tag to the dialog 
        TableElement table = getSelectedTable();
        Map<String, String> map = WikiEditHelper.parseParamsFromId(table.getId());
        if (map == null) {
            map = new LinkedHashMap<String, String>();
        } else {
            WikiMacro tableMacro = new WikiMacro(map);
            map = tableMacro.parseParametersAsNamed();
            if (map == null) {
                map = new LinkedHashMap<String, String>();
            }
        }
        // set the values to the dialog fields
        page.setHeaded(!"no".equals(map.get("header")));
        page.setBorder(!"no".equals(map.get("border")));
        page.setNoPageBreakInside("yes".equals(map.get("noPageBreak")));
        page.setBoldColumns(map.get("bold"));
        page.setTextAlign(map.get("align"));
        page.setTableAlign(map.get("table-align"));
        page.setVAlign(map.get("valign"));
        // Width and padding are set only when present, so the dialog keeps its own defaults for
        // tables that never stored them.
        if (map.containsKey("width")) {
            page.setWidth(map.get("width"));
        }
        if (map.containsKey("padding")) {
            page.setPadding(map.get("padding"));
        }
    }

    /**
     * Reverses setMacroParamsToDialog: only values that differ from the defaults are stored. The
     * defaults are header and border on, page break off, left text, centered table, top valign,
     * 80% width and 5px padding. Example: header off and width "100%" gives {header=no,
     * width=100%}. An all-default dialog returns null instead of an empty map. Bold is stored
     * trimmed; width and padding are stored as typed.
     */
    private LinkedHashMap<String, String> createParamsMap() {
        LinkedHashMap<String, String> macroParameters = new LinkedHashMap<String, String>();
        if (!page.getHeader()) {
            macroParameters.put("header", "no");
        }
        if (!page.getBorder()) {
            macroParameters.put("border", "no");
        }
        if (page.getNoPageBreakInside()) {
            macroParameters.put("noPageBreak", "yes");
        }
        String boldColumns = page.getBoldColumns();
        if (boldColumns != null && boldColumns.trim().length() > 0) {
            macroParameters.put("bold", boldColumns.trim());
        }
        String textAlign = page.getTextAlign();
        if (textAlign != null && !textAlign.equals("left")) {
            macroParameters.put("align", textAlign);
        }
        String tableAlign = page.getTableAlign();
        if (tableAlign != null && !tableAlign.equals("center")) {
            macroParameters.put("table-align", tableAlign);
        }
        String valign = page.getVAlign();
        if (valign != null && !valign.equals("top")) {
            macroParameters.put("valign", valign);
        }
        String width = page.getWidth();
        if (width != null && width.trim().length() > 0 &&
                !width.equals("80%")) {
            macroParameters.put("width", width);
        }
        String padding = page.getPadding();
        if (padding != null && padding.trim().length() > 0 &&
                !padding.equals("5px")) {
            macroParameters.put("padding", padding);
        }
        if (macroParameters.size() == 0) {
            macroParameters = null;
        }
        return macroParameters;
    }
    

    /**
     * Inserts a column at the selected cell's index in every row that has a cell at that index;
     * shorter rows are skipped.
     */
    protected void insertColumn(boolean before) {
        TableElement table = getSelectedTable();
        if (lastSelectedCell == null || table == null || table.getRows() == null) {
            return;
        }
        
        actionStart(true);
        
        // The index comes from the selected cell's position within its own row and is reused for
        // every other row.
        int index = lastSelectedCell.getCellIndex();
        NodeList<TableRowElement> rows = table.getRows();
        for (int i = 0; i < rows.getLength(); i++) {
            TableRowElement row = rows.getItem(i);
            NodeList<TableCellElement> cells = row.getCells();
            if (cells != null && cells.getLength() > index) {
                TableCellElement cell = cells.getItem(index);
                // A shallow clone keeps the cell's tag and attributes but none of its content. The
                // &nbsp; keeps the new cell from being empty.
                final Element newColumn = (Element) cell.cloneNode(false);
                newColumn.setInnerHTML("&nbsp;");
                Element parentNode = (Element) cell.getParentNode();
                if (before) {
                    parentNode.insertBefore(newColumn, cell);
                } else {
                    // Inserting after means inserting before the next sibling, or appending when
                    // the cell is the last child.
                    Node next = cell.getNextSibling();
                    if (next != null) {
                        parentNode.insertBefore(newColumn, next);
                    } else {
                        parentNode.appendChild(newColumn);
                    }
                }
            }
        }
        
        actionEnd();
    }

    /**
     * Inserts a row above or below the selected row. It returns the new row, or null when no row
     * can be found from the selection.
     */
    public TableRowElement insertRow(boolean before) {
        // returns null when no row is selected (nothing happened)
        TableRowElement lastRow = getSelectedRow();
        if (lastRow == null) {
            return null;
        }
        
        actionStart(true);
        
        // A deep clone copies the row's cells with their tags and attributes, so the new row
        // matches the old one's cell count. The loop below then replaces every cell's content with
        // &nbsp;.
        TableRowElement newRow = (TableRowElement) lastRow.cloneNode(true);
        Element parentNode = (Element) lastRow.getParentNode();
        if (before) {
            parentNode.insertBefore(newRow, lastRow);
        } else {
            Node next = lastRow.getNextSibling();
            if (next != null) {
                parentNode.insertBefore(newRow, next);
            } else {
                parentNode.appendChild(newRow);
            }
        }
        
        NodeList<TableCellElement> cells = newRow.getCells();
        TableCellElement firstCell = null;
        for (int i = 0; i < cells.getLength(); i++) {
            TableCellElement cell = cells.getItem(i);
            cell.setInnerHTML("&nbsp;");
            // remember the first cell of the new row
            if (firstCell == null) {
                firstCell = cell;
            }
        }
        // The cursor is moved into the first cell of the new row, unless the cloned row has no
        // cells.
        if (firstCell != null) {
            // move cursor to the new row
            editor.getSelectionHelper().moveCursorToElement(firstCell, true);
        }
        
        actionEnd();
        
        return newRow;
    }
    
    /**
     * Adds a row below the selected row.
     */
    public void addRow() {
        insertRow(false);
    }

    /**
     * Uses the recorded row if there is one. Otherwise it walks up the parents of the recorded
     * cell to the nearest tr, stopping at body. It returns null when only a table was recorded, or
     * when no tr lies below body.
     */
    private TableRowElement getSelectedRow() {
        TableRowElement lastRow = lastSelectedRow;
        if (lastSelectedRow != null) {
            return lastRow;
        }
        Element cell = lastSelectedCell;
        while (cell != null && !"body".equalsIgnoreCase(cell.getNodeName())) {
            if ("tr".equalsIgnoreCase(cell.getNodeName())) {
                lastRow = (TableRowElement) cell;
                break;
            }
            cell = (Element) cell.getParentNode();
        }
        return lastRow;
    }

    /**
     * Passes false so the saved IE selection is not restored. The cursor is moved in front of the
     * table before the table is removed, so the selection never points into the removed node.
     */
    public void deleteTable() {
        // hide tool button
        actionStart(false);
        
        TableElement table = getSelectedTable();
        if (table != null) {
            editor.getSelectionHelper().moveCursorBeforeNode(table);
            JSUtil.removeChild(table);
        }
        actionEnd();
    }

    /**
     * Uses the recorded table if there is one. Otherwise it walks up from the recorded row, or
     * else the recorded cell, to the nearest table element, stopping at body, and returns null if
     * none is found.
     */
    private TableElement getSelectedTable() {
        TableElement lastTable = lastSelectedTable;
        if (lastSelectedTable != null) {
            return lastTable;
        }
        Element cell = lastSelectedRow;
        if (cell == null) {
            cell = lastSelectedCell;
        }
        while (cell != null && !"body".equalsIgnoreCase(cell.getNodeName())) {
            if ("table".equalsIgnoreCase(cell.getNodeName())) {
                lastTable = (TableElement) cell;
                break;
            }
            cell = (Element) cell.getParentNode();
        }
        return lastTable;
    }
    
    /**
     * Removes the cell at the selected cell's index from every row long enough to have one. The
     * index is read before the cursor moves, and the cursor is moved to a neighbouring cell first
     * so it does not sit in a removed cell.
     */
    public void deleteColumn() {
        actionStart(false);

        TableElement table = getSelectedTable();
        if (lastSelectedCell == null || table == null || table.getRows() == null) {
            return;
        }

        int index = lastSelectedCell.getCellIndex();
        moveCursorToPreviousOrNextCell(table); // move the cursor out of the column being removed

        // Selection markers are saved around the removal and restored in finally, so the selection
        // is put back and the markers cleaned up even if a removal throws.
        RangySelection.SavedSelection saveSelection = editor.saveSelection();
        try {
            NodeList<TableRowElement> rows = table.getRows();
            for (int i = 0; i < rows.getLength(); i++) {
                TableRowElement row = rows.getItem(i);
                NodeList<TableCellElement> cells = row.getCells();
                if (cells != null && cells.getLength() > index) {
                    TableCellElement cell = cells.getItem(index);
                    JSUtil.removeChild(cell);
                }
            }
        } finally {
            saveSelection.restoreSelection(isLastSelectedHeading);
            saveSelection.removeMarkers();
        }
        actionEnd();
    }

    /**
     * Moves the cursor to the previous sibling cell, or to the next one when there is none. When
     * that sibling is missing or is not an element, such as a text node, the cursor goes in front
     * of the table. lastSelectedCell must be non-null.
     */
    public void moveCursorToPreviousOrNextCell(TableElement table) {
        // move the cursor to a sibling cell, or before the table when there is none
        Node previousCell = lastSelectedCell.getPreviousSibling();
        if (previousCell == null) {
            previousCell = lastSelectedCell.getNextSibling();
        }
        if (previousCell != null && Element.is(previousCell)) {
            editor.getSelectionHelper().moveCursorToElement(Element.as(previousCell), true);
        } else {
            editor.getSelectionHelper().moveCursorBeforeNode(table);
        }
    }

    /**
     * Moves the cursor to the first child element of the previous row, or of the next row, or else
     * in front of the table. Only then is the row removed, with the selection saved and restored
     * around the removal as in deleteColumn.
     */
    public void deleteRow() {
        actionStart(false);
        TableRowElement tableRow = getSelectedRow();
        if (tableRow != null) {
            Node previousRow = tableRow.getPreviousSibling();
            if (previousRow == null) {
                previousRow = tableRow.getNextSibling();
            }
            if (previousRow != null && Element.is(previousRow)) {
                // move the cursor to the first cell of a sibling row
                editor.getSelectionHelper().moveCursorToElement(Element.as(previousRow).getFirstChildElement(), true);
            } else {
                // no sibling row, move the cursor before the table
                editor.getSelectionHelper().moveCursorBeforeNode(getSelectedTable());
            }
            RangySelection.SavedSelection saveSelection = editor.saveSelection();
            try {
                JSUtil.removeChild(tableRow);
            } finally {
                saveSelection.restoreSelection(isLastSelectedHeading);
                saveSelection.removeMarkers();
            }
        }
        
        actionEnd();
    }
    
    // state update
    @Override
    public void startUpdateState() {
        // Clears the recorded selection so that readStateFrom can record the table, row or cell
        // for the new selection from scratch.
        lastSelectedTable = null;
        lastSelectedRow = null;
        lastSelectedCell = null;
        isLastSelectedHeading = false;
    }
    
    
    /**
     * Records the first table, row or cell node it is given and ignores every later node once one
     * is recorded. That includes the heading check, so a heading node only counts if it arrives
     * before any table part. The casts assume nodeName is given in lower case.
     */
    @Override
    public void readStateFrom(Element node, String nodeName) {
        if (lastSelectedTable != null || lastSelectedRow != null || lastSelectedCell != null) {
            return;
        }
        if ("td".equals(nodeName) || "th".equals(nodeName)) {
            lastSelectedCell = (TableCellElement)node;
        } else if ("tr".equals(nodeName)) {
            lastSelectedRow = (TableRowElement) node;
        } else if ("table".equals(nodeName)) {
            lastSelectedTable = (TableElement) node;
        }
        if (ModuleHomeMacroUtil.isHeadingWIorNewHeadingWINode(node)) {
            isLastSelectedHeading = true;
        }
    }
    
    /**
     * Hides the popup if it is shown and recomputes every menu item from the recorded selection.
     * isCell is true when no cell is recorded, and isRow is true when neither a cell nor a row is
     * recorded; items are disabled when these flags are true.
     */
    @Override
    public void finishUpdateState() {
        if (tableButton != null && tableButton.isRegisteredWithParents()) {
            tableButton.hide();
        }
        
        boolean isInTableOrRow = lastSelectedTable != null || lastSelectedRow != null || lastSelectedCell != null;
        
        // Table insertion is off inside any table part, inside a heading node, or while the
        // toolbar reports the selection is inside a heading.
        menu.insertTableItem.setDisabled(isLastSelectedHeading || isInTableOrRow || rtToolbar.isSelectionInsideHeading());
        menu.insertMenuItem.setDisabled(!isInTableOrRow);
        menu.propertiesMenuItem.setDisabled(getSelectedTable() == null);
        
        // column
        boolean isCell = lastSelectedCell == null;
        menu.insertColumnLeftItem.setDisabled(isCell);
        menu.insertColumnRightItem.setDisabled(isCell);
        // row
        boolean isRow = isCell && lastSelectedRow == null;
        menu.insertRowAboveItem.setDisabled(isRow);
        menu.insertRowBelowItem.setDisabled(isRow);
        
        // move
        menu.moveMenuItem.setDisabled(isRow && isCell);
        if (menu.alignMenuItem != null) {
            menu.alignMenuItem.setDisabled(isRow && isCell);
        }
        
        // to be able to disable move to a edge, eg. move a column to the first or last position
        TableElement sTable = getSelectedTable();
        // Column move limits come from the selected cell's index. The last column is judged
        // against the first row's cell count: with 4 cells in row 0, a cell at index 3 disables
        // move right and move to end.
        int index = lastSelectedCell != null ? lastSelectedCell.getCellIndex() : -1;
        
        boolean isFirstCell = index == 0;
        menu.moveColumnToStartItem.setDisabled(isCell || isFirstCell);
        menu.moveColumnLeftItem.setDisabled(isCell  || isFirstCell);

        boolean isLastCell = isCell || (sTable != null && sTable.getRows() != null && sTable.getRows().getLength() > 0 && 
                sTable.getRows().getItem(0).getCells() != null && index == sTable.getRows().getItem(0).getCells().getLength() - 1);
        menu.moveColumnRightItem.setDisabled(isCell || isLastCell);
        menu.moveColumnToEndItem.setDisabled(isCell || isLastCell);
        
        // If reading the row index throws, the exception is swallowed and rowIndex stays -1, so
        // the row is treated as neither first nor last for a table with rows.
        int rowIndex = -1;
        try {
            TableRowElement sRow = getSelectedRow();
            if (sRow != null) {
                rowIndex = sRow.getRowIndex();
            }
        } catch (Exception e) {
            // the row index is not available, keep -1
        }
        boolean isFirstRow = rowIndex == 0;
        menu.moveRowToStartItem.setDisabled(isRow || isFirstRow);
        menu.moveRowAboveItem.setDisabled(isRow || isFirstRow);

        boolean isLastRow = sTable != null && sTable.getRows() != null && rowIndex == sTable.getRows().getLength() - 1;
        menu.moveRowBelowItem.setDisabled(isRow || isLastRow);
        menu.moveRowToEndItem.setDisabled(isRow || isLastRow);

        // delete
        menu.deleteMenuItem.setDisabled(!isInTableOrRow && isCell && isRow);
        menu.deleteTableItem.setDisabled(!isInTableOrRow);
        menu.deleteColumnItem.setDisabled(isCell);
        menu.deleteRowItem.setDisabled(isRow);
    }
    
    /**
     * Returns true when the table's id equals the fixed test-steps table id, or when the id
     * encodes a wiki macro node whose "name" parameter is "table". No table, or any other id,
     * gives false.
     */
    private boolean isSelectedTableCreatedByCydevia() {
        TableElement table = getSelectedTable();
        if (table == null) {
            return false;
        }
        String id = table.getId();
        if ("cydevia_teststeps_table".equals(id)) {
            return true;
        }
        if (WikiEditHelper.isCydeviaWikiNodeId(id)) {
            String nodeName = WikiEditHelper.getCydeviaWikiNodeNameFromId(id);
            if ("macro".equals(nodeName)) {
                Map<String, String> parameters = WikiEditHelper.parseParamsFromId(id);
                return "table".equals(parameters.get("name"));
            }
        }
        return false;
    }
    
    /**
     * Returns false for every browser.
     */
    @Override
    public boolean isSupportedByBrowser() {
        return false;
    }
    
    // tables are not treated as formatting nodes
    @Override
    public WikiNode createWikiNodeFrom(Element node, String name, Map<String, String> attributes) {
        return null;
    }
    /**
     * Table elements are never treated as formatting nodes, so this always returns false.
     */
    @Override
    public boolean isFormatingNode(Element domNode, String nodeName) {
            return false;
    }
    @Override
    public boolean isNotDefaultFormatingNode(Element domNode, String nodeName,boolean isMSIE) {
        return false;
    }

    /**
     * Turns the whole table menu on or off through the button.
     */
    public void setEnabled(boolean enabled) {
        tableButton.setDisabledMenu(!enabled);
    }
    
    /**
     * Moves the selected column one step, or all the way to the first or last position. It does
     * this by rotating inner HTML inside each row, so cells keep their attributes where they are.
     * Moving right needs a cell after the index in that row, and rows without one are skipped.
     * Moving left from index 0 is already excluded above. This method makes no undo snapshot and
     * does not call actionStart or actionEnd.
     */
    public void moveColumn(boolean left, boolean atEnd) {
        if (lastSelectedCell == null) {
            return;
        }
        TableElement table = getSelectedTable();
        if (table == null || table.getRows() == null || table.getRows().getLength() == 0) {
            return;
        }
        int index = lastSelectedCell.getCellIndex();
        if (left && index == 0) {
            return;
        }
        for (int i=0; i < table.getRows().getLength(); i++) {
            TableRowElement tr = table.getRows().getItem(i);
            NodeList<TableCellElement> cells = tr.getCells();
            if (cells != null && index < cells.getLength() - (left ? 0 : 1)) {
                move(cells, index, left, atEnd, INNER_HTML_ACCESSOR);
            }
        }
    }

    /**
     * Reads and writes an element's inner HTML. A null element gives null content and ignores
     * writes, and null content is written as an empty string.
     */
    private static final IAccessor<Element, String> INNER_HTML_ACCESSOR = new IAccessor<Element, String>() {
        @Override
        public String getContent(Element element) {
            return element != null ? element.getInnerHTML() : null;
        }

        @Override
        public void setContent(Element element, String content) {
            if (element != null) {
                if (content == null) {
                    content = "";
                }
                element.setInnerHTML(content);
            }
        }
    };
    /**
     * Treats a row's content as an array of its cells' inner HTML and writes it back cell by cell
     * into the existing cells. Cell elements and their attributes stay in place; only their
     * content moves. A row without a cell list reads as null.
     */
    private static final IAccessor<TableRowElement, String[]> TABLE_CELLS_ACCESSOR = new IAccessor<TableRowElement, String[]>() {
        @Override
        public String[] getContent(TableRowElement element) {
            NodeList<TableCellElement> cells = element.getCells();
            if (cells == null) {
                return null;
            }
            String[] result = new String[cells.getLength()];
            for (int i = 0; i < result.length; i++) {
                TableCellElement cell = cells.getItem(i);
                if (cell != null) {
                    result[i] = cell.getInnerHTML();
                }
            }
            return result;
        }

        @Override
        public void setContent(TableRowElement element, String[] content) {
            NodeList<TableCellElement> cells = element.getCells();
            if (cells == null) {
                return;
            }
            for (int i = 0; i < content.length; i++) {
                TableCellElement cell = cells.getItem(i);
                if (cell != null) {
                    cell.setInnerHTML(content[i]);
                }
            }
        }
    };

    /**
     * Rotates the contents of the items between the current index and its neighbour or the start/end.
     * @param accessor accessor to act on content of the items
     * @param left move towards the start
     * @param atEnd move all the way to the start or end
     */
    private void move(NodeList<? extends Element> cells, int currentIndex, boolean left, boolean atEnd, IAccessor accessor) {
        // Works out the index range to rotate. Moving left covers the cell before the current one,
        // or everything from 0, up to the current index. Moving right covers the current index up
        // to the next cell, or the last one. A right move that starts at the last index returns
        // without change.
        int startIndex, endIndex;
        if (left) {
            startIndex = atEnd ? 0 : currentIndex -1;
            endIndex = currentIndex;
        } else {
            startIndex = currentIndex;
            endIndex = atEnd ? cells.getLength() - 1 : currentIndex + 1;
            if (startIndex == endIndex) {
                // nothing to do
                return;
            }
        }
        // All contents in the range are read first, so the writes below cannot overwrite something
        // not yet read. Example: moving left to the start from index 3 reads c0..c3 and then
        // writes positions 1..3 as c0, c1, c2 and position 0 as c3. Moving right one step from
        // index 1 swaps c1 and c2.
        int length = endIndex - startIndex + 1;
        Object[] items = new Object[length];
        for (int i=0; i<items.length; i++) {
            items[i] = accessor.getContent(cells.getItem(startIndex + i));
        }
        for (int i=0; i<items.length - 1; i++) {
            if (left) {
                accessor.setContent(cells.getItem(startIndex + 1 + i), items[i]);
            } else {
                accessor.setContent(cells.getItem(startIndex + i), items[i+1]);
            }
        }
        if (left) {
            accessor.setContent(cells.getItem(startIndex), items[items.length - 1]);
        } else {
            accessor.setContent(cells.getItem(endIndex), items[0]);
        }
    }

    /**
     * Moves the selected row up or down one step, or to the first or last position, by rotating
     * row content through move. Moving the first row up or the last row down does nothing.
     */
    public void moveRow(boolean up, boolean toStartOrEnd) {
        TableRowElement tableRow = getSelectedRow();
        if (tableRow == null) {
            return;
        }
        TableElement table = getSelectedTable();
        if (table == null || table.getRows() == null || table.getRows().getLength() == 0) {
            return;
        }
        int rowIndex = tableRow.getRowIndex();
        NodeList<TableRowElement> rows = table.getRows();
        if (up && rowIndex == 0 || (!up && rowIndex == rows.getLength() - 1)) {
            // nothing to do
            return;
        }
        // moveToIndex only decides which accessor is used. move works out its own range from the
        // up and toStartOrEnd flags.
        int moveToIndex;
        if (toStartOrEnd) {
            moveToIndex = up ? 0 : rows.getLength() - 1;
        } else {
            moveToIndex = up ? rowIndex - 1 : rowIndex + 1;
        }
        IAccessor accessor;
        // On IE, and whenever the first row is the source or target, the content is moved cell by
        // cell through TABLE_CELLS_ACCESSOR. Otherwise each row's whole inner HTML is swapped.
        if (JSUtil.isMSIE||rowIndex==0||moveToIndex==0) {
            accessor = TABLE_CELLS_ACCESSOR; // move the contents cell by cell
        } else {
            accessor = INNER_HTML_ACCESSOR;
        }
        move(rows, rowIndex, up, toStartOrEnd, accessor);
    }

    /**
     * Needs a selected cell and a table with rows. It takes an undo snapshot and clears all
     * margins, so the table falls back to its default left placement.
     */
    public void alignLeftTable() {
        if (lastSelectedCell == null) {
            return;
        }
        TableElement table = getSelectedTable();
        if (table == null || table.getRows() == null || table.getRows().getLength() == 0) {
            return;
        }
        if (editor.undoRedoHandler != null) {
            editor.undoRedoHandler.snapshot();
        }
        table.getStyle().clearMarginLeft();
        table.getStyle().clearMarginRight();
        table.getStyle().clearMargin();
        updateAfterChange(table);
    }
    
    /**
     * Writes the editor's current DOM back to its model and refreshes the toolbar after a direct
     * style change. The table argument is not read.
     */
    private void updateAfterChange(TableElement table) {
        editor.copyValueToModel();
        editor.updateToolbar();
    }

    /**
     * Clears the side margins and sets margin auto, which centers the table horizontally.
     */
    public void alignCenterTable() {
        if (lastSelectedCell == null) {
            return;
        }
        TableElement table = getSelectedTable();
        if (table == null || table.getRows() == null || table.getRows().getLength() == 0) {
            return;
        }
        if (editor.undoRedoHandler != null) {
            editor.undoRedoHandler.snapshot();
        }
        table.getStyle().clearMarginLeft();
        table.getStyle().clearMarginRight();
        table.getStyle().setProperty("margin", "auto");
        updateAfterChange(table);
    }

    /**
     * Sets margin auto and then a zero right margin, so only the automatic left margin remains and
     * pushes the table to the right edge.
     */
    public void alignRightTable() {
        if (lastSelectedCell == null) {
            return;
        }
        TableElement table = getSelectedTable();
        if (table == null || table.getRows() == null || table.getRows().getLength() == 0) {
            return;
        }
        if (editor.undoRedoHandler != null) {
            editor.undoRedoHandler.snapshot();
        }
        table.getStyle().clearMarginLeft();
        table.getStyle().clearMarginRight();
        table.getStyle().setProperty("margin", "auto");
        table.getStyle().setMarginRight(0, Style.Unit.PX);
        updateAfterChange(table);
    }
    
    /**
     * Reads and writes one element's content in a chosen form, so move can rotate cell HTML for
     * columns and either whole row HTML or per-cell arrays for rows.
     */
    private interface IAccessor<T extends Element, U> {
        U getContent(T element);
        void setContent(T element, U content);
    }

}
