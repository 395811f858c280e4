/*
 * Gathers a table's cells as paragraphs row by row, then has the document analyzer recognize work
 * items in those rows and rewrites the HTML to match. Callers must start a row before its cells.
 * For each cell they call startTableCell, then addCellParagraphMap for each inner paragraph map,
 * then endTableCell; processWorkItemsTable runs once the rows are collected. Recognized items
 * become work item elements placed right after the table, with their elements and levels kept in
 * two maps. The table is then removed or, in preview, recorded as partially imported.
 */
package com.cydevia.alm.tracker.internal.importers.word;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IDocumentContext;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IWisTableData;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IWorkItemData;
import com.cydevia.alm.tracker.internal.importer.ModulePageTool;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.wml.ListItemNumber;
import com.cydevia.ooxml.wml.StyleInspector;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.WmlNode;
import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor;
import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor.IParagraphMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

class TableProcessor {
    /**
     * The definitive information regarding the each row and its cells arrangement
     */
    @NotNull
    private List<List<IParagraph>> rowsToCells;

    /**
     * The temporary information to store the paragraph maps of the current cell in right order
     */
    @Nullable
    private List<IParagraphMap> tableRowCellsParagraphMap;

    @NotNull
    private StyleInspector styleInspector;

    @NotNull
    private WmlDocument wmlDoc;

    @NotNull
    private IDocumentAnalyzer analyzer;
    
    @NotNull
    private IDocumentContext context;

    // map from work items to their created HTML elements
    @NotNull
    private final Map<WorkItemId, Element> workItemElementsMap = new HashMap<WorkItemId, Element>();
    
    // map from work items to their levels
    @NotNull
    private final Map<WorkItemId, Integer> workItemLevels = new HashMap<WorkItemId, Integer>();

    // these are the html ids of the tables that are imported only partially
    @NotNull
    private List<String> partiallyImportedTableIds;

    public TableProcessor(@NotNull WmlDocument wmlDoc, @NotNull IDocumentAnalyzer analyzer, @NotNull IDocumentContext context, @NotNull StyleInspector styleInspector) {
        this.wmlDoc = wmlDoc;
        this.analyzer = analyzer;
        this.context = context;
        this.styleInspector = styleInspector;

        rowsToCells = new ArrayList<List<IParagraph>>();
        partiallyImportedTableIds = new ArrayList<String>();
    }

    /**
     * endTableCell always appends to the last row list, so a cell ending before any row has
     * started fails with an index error.
     */
    public void startTableRow() {
        rowsToCells.add(new ArrayList<IParagraph>());
    }

    /**
     * Opens the per-cell buffer; while it is null, addCellParagraphMap drops maps, so only maps
     * reported between this call and endTableCell are kept.
     */
    public void startTableCell() {
        tableRowCellsParagraphMap = new ArrayList<Wml2HtmlVisitor.IParagraphMap>();
    }

    public void endTableCell(@NotNull WmlNode<Tc> cell, @NotNull Element cellElement, @Nullable ListItemNumber lastHeadingNumber) {
        // Copied because the buffer is cleared at the end of this method.
        List<IParagraphMap> rowCells = new ArrayList<Wml2HtmlVisitor.IParagraphMap>(tableRowCellsParagraphMap);
        IParagraphMap parMap = DocumentVisitor.createTableParagraphMap(cell, cellElement, rowCells);
        WmlParagraph par = new WmlParagraph(parMap, lastHeadingNumber, -1, true, styleInspector);

        // split rowCells paragraphMaps to additional paragraphs
        List<IParagraph> subParagraphs = rowCells.stream().map(x -> new WmlParagraph(x, lastHeadingNumber, -2, true, styleInspector)).collect(Collectors.toList());
        par.setSubParagraphs(subParagraphs);
        rowsToCells.get(rowsToCells.size() - 1).add(par);

        tableRowCellsParagraphMap = null;
    }

    @NotNull
    List<List<IParagraph>> getRowToCells() {
        // A read-only view, not a copy, so it reflects rows added later.
        return Collections.unmodifiableList(rowsToCells);
    }

    void processWorkItemsTable(@NotNull WmlNode<Tbl> table, @NotNull IParagraph tableParagraph, int lastHeadingLevel) {
        TablesVisitor tableVisitor = new TablesVisitor(wmlDoc);
        wmlDoc.acceptVisitor(table, tableVisitor);

        // Copied so that dropping the header row below leaves rowsToCells intact.
        List<List<IParagraph>> rowsData = new ArrayList<List<IParagraph>>(rowsToCells);

        // Column names come from a fresh TablesVisitor pass over this table and are lowercased
        // before the analyzer sees them.
        List<String> columns = tableVisitor.getResults().stream().map(it -> it.name.toLowerCase()).collect(Collectors.toList());
        if (hasHeadingRow(rowsData, tableVisitor)) {
            rowsData.remove(0);
        }

        analyzer.processWorkItemsTable(tableParagraph, columns, rowsData, context);

        IWisTableData lastWisTableData = (IWisTableData) ObjectUtils.notNull(analyzer.getLastWisTableData());
        List<IWorkItemData> workItems = lastWisTableData.getRecognizedWorkItems();
        Element tableElement = tableParagraph.getHtmlElement();
        // Items are inserted while the table is still in the tree, since their position is taken
        // from the table's parent and next sibling; only then may removeTable detach it.
        insertWorkItems(tableElement, workItems, lastHeadingLevel);
        removeTable(rowsData, lastWisTableData, workItems, tableElement);
    }

    @NotNull
    public List<String> getPartiallyImportedTableIds() {
        return partiallyImportedTableIds;
    }

    private boolean hasHeadingRow(@NotNull List<List<IParagraph>> rowsData, @NotNull TablesVisitor tableVisitor) {
        // Only the first header flag is consulted, which belongs to the visited table itself as
        // the first outermost table met; with no rows there is nothing to drop.
        if (!rowsData.isEmpty() && tableVisitor.getTablesHeader().get(0) == Boolean.TRUE) {
            return true;
        }
        return false;
    }

    private void removeTable(List<List<IParagraph>> rowsData, @NotNull IWisTableData lastWisTableData, @NotNull List<IWorkItemData> workItems, @NotNull Element tableElement) {
        // Compares data rows (header already removed) with recognized items: 5 rows and 3 items
        // means a partial import.
        boolean allRowsImported = rowsData.size() == workItems.size();

        if (context.isPreview() && !allRowsImported) {
            partiallyImportedTableIds.add(setTableId(tableElement));
        }

        // The table is removed only when the analyzer asks to replace it and found at least one
        // item; in preview a partial table stays and is tagged with an id instead.
        if (lastWisTableData.isReplaceTable() && !workItems.isEmpty() && (!context.isPreview() || allRowsImported)) {
            tableElement.getParentNode().removeChild(tableElement);
        }
    }

    @NotNull
    public String setTableId(@NotNull Element tableElement) {
        // An existing non-empty id is reused; otherwise a new one is created and written to the
        // table.
        String id = DOMHelper.getAttributeValue(tableElement, "id");
        if (StringUtils.getNullIfEmpty(id) == null) {
            id = wmlDoc.getRoundTripDataManager().createHtmlId();
            tableElement.setAttribute("id", id);
        }
        return id;
    }

    private void insertWorkItems(@NotNull Element tableElement, @NotNull List<IWorkItemData> workItems, int lastHeadingLevel) {
        // Each new element goes right after the previous one, so items follow the table in the
        // analyzer's order; with no next sibling, insertBefore appends at the end.
        Element insertAfter = tableElement;
        Element parent = (Element) tableElement.getParentNode();
        for (IWorkItemData workItemData : workItems) {
            WorkItemId workItemId = DocumentVisitor.createWorkItemId(workItemData);
            int realLevel = DocumentVisitor.getRealLevel(lastHeadingLevel, workItemData);
            Element workItemEl = parent.getOwnerDocument().createElement(ModulePageTool.getWorkItemTag());
            ModulePageTool.setWorkItemElementId(workItemEl, 
                    new ModuleWorkItemReference(workItemId, workItemData.getLayout(), realLevel, false, null), workItemId.getProjectId());
            parent.insertBefore(workItemEl, insertAfter.getNextSibling());
            insertAfter = workItemEl;

            // Keyed by WorkItemId, so a repeated id keeps only the last element and level.
            workItemLevels.put(workItemId, realLevel);
            workItemElementsMap.put(workItemId, workItemEl);
        }
    }

    @NotNull
    public Map<WorkItemId, Element> getWorkItemElementsMap() {
        return workItemElementsMap;
    }

    @NotNull
    public Map<WorkItemId, Integer> getWorkItemLevels() {
        return workItemLevels;
    }

    public void addCellParagraphMap(@NotNull IParagraphMap parMap) {
        if (null != tableRowCellsParagraphMap)
            tableRowCellsParagraphMap.add(parMap);
    }
}
