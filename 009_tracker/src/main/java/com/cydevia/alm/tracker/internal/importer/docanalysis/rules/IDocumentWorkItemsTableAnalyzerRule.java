/*
 * Contract for a table analyzer rule: decide whether a table holds work items, report whether the
 * table is replaced, and turn the table's rows into work item data.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IDocumentContext;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.ITableInfo;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IWorkItemData;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Defines work item rules for tables.
 */
public interface IDocumentWorkItemsTableAnalyzerRule extends IAnalyzerRule {

    /**
     * Decides from the table paragraph, the document context and the table info whether the
     * table's rows should become work items.
     */
    boolean isWorkItemsTable(@NotNull IParagraph paragraph,
                             @NotNull IDocumentContext context,
                             @NotNull ITableInfo tableInfo);

    boolean isReplaceTable();

    /**
     * Builds work item data from rows given as lists of cell paragraphs, with column ids matched
     * by index to those cells; never returns null.
     */
    @NotNull
    List<IWorkItemData> processWorkItemsTable(@NotNull IParagraph tableParagraph,
                                              @NotNull List<String> columns,
                                              @NotNull List<List<IParagraph>> tableRowsToCells,
                                              @NotNull IDocumentContext context);

}
