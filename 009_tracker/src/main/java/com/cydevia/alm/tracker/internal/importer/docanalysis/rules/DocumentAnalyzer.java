/*
 * Walks a document one paragraph at a time and matches each paragraph against the configured
 * rules. A match either starts or extends a work item that spans consecutive paragraphs, or marks
 * a table whose rows become work items. setConfiguration builds the rule list and records the
 * module. visitParagraph is then called per paragraph, and finishAnalysis closes a work item still
 * open at the end. processWorkItemsTable must follow the visit that returned WORKITEMS_TABLE,
 * because it fills the most recently registered table. getRecognizedWorkItems returns the
 * table-derived items followed by the paragraph-derived items.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IConfiguration;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IImportRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemsTableRule;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IRuleComponentFactory;
import com.cydevia.alm.tracker.model.IModule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentAnalyzer implements IDocumentAnalyzer {

    /**
     * Kept in configuration order, and visitParagraph stops at the first rule that matches, so
     * earlier rules take priority.
     */
    private @NotNull List<IAnalyzerRule> rules;
    /**
     * Non-null only while a paragraph-based work item is open; startWorkItem sets it together with
     * currentWorkItemParagraphs, and endWorkItem clears both.
     */
    private IDocumentWorkItemParagraphAnalyzerRule currentRule;
    private List<IParagraph> currentWorkItemParagraphs;
    private @NotNull List<IWorkItemData> workItemsData;
    
    /**
     * Table description passed to visitParagraph; a table has a header row exactly when a header
     * paragraph was supplied.
     */
    public static class TableInfo implements  ITableInfo {
        
        private boolean hasMergedCells;
        private @Nullable IParagraph headerPar;  

        public TableInfo(boolean hasMergedCells, @Nullable IParagraph headerPar) {
            this.hasMergedCells = hasMergedCells;
            this.headerPar = headerPar; 
        }

        @Override
        public boolean hasAnyMergedCells() {
            return this.hasMergedCells;
        }

        @Override
        public boolean hasHeaderRow() {
            if (headerPar != null) {
                return true;
            }
            return false;
        }

        @Override
        public @Nullable IParagraph getTableWithHeaderPar() {
            return this.headerPar;
        }
        
    }
    
    /**
     * Links a table matched in visitParagraph to the rule that matched it, and collects the work
     * items that rule later builds from the table's rows.
     */
    private class WisTableData implements IWisTableData {
        
        private final @NotNull IDocumentWorkItemsTableAnalyzerRule rule;
        private final List<IWorkItemData> recognizedWorkItems = new ArrayList<>();

        private WisTableData(@NotNull IDocumentWorkItemsTableAnalyzerRule rule) {
            this.rule = rule;
        }

        @Override
        public boolean isReplaceTable() {
            return rule.isReplaceTable();
        }

        private @NotNull IDocumentWorkItemsTableAnalyzerRule getRule() {
            return this.rule;
        }

        /**
         * Appends rather than replaces, so a second call for the same table adds to the items
         * already recorded.
         */
        public void setRecognizedWorkItems(@NotNull List<IWorkItemData> recognizedWorkItems) {
            this.recognizedWorkItems.addAll(recognizedWorkItems);
        }

        @Override
        public @NotNull List<IWorkItemData> getRecognizedWorkItems() {
            return recognizedWorkItems;
        }
    }
    
    /**
     * One entry per matched table, in document order; the last entry is the one
     * processWorkItemsTable fills.
     */
    private List<IWisTableData> wiTables = new ArrayList<>();
    
    
    /**
     * Becomes true as soon as the configuration contains at least one work-items-table rule.
     */
    private boolean hasWorkItemTableRule = false;

    public DocumentAnalyzer() {
        workItemsData = new ArrayList<>(); 
        rules = new ArrayList<>();
    }

    private IModule module;

    /**
     * Only work item rules and work-items-table rules produce analyzer rules; other import rule
     * kinds are skipped. Each rule receives the component factory before it is added. The module
     * stored here is needed later by removeDefaultRenderingLayouts.
     */
    public void setConfiguration(@NotNull IModule module, @NotNull IConfiguration config,
            @NotNull IRuleComponentFactory componentFactory) {
        this.module = module;
        for (IImportRule importRule: config.getImportRules()) {
            AbstractAnalyzerRule rule = null;
            if (importRule instanceof IWorkItemRule) {
                rule = new DocumentWorkItemParagraphAnalyzerRule<>((IWorkItemRule) importRule, this);
            } else if (importRule instanceof IWorkItemsTableRule) {
                hasWorkItemTableRule = true;
                rule = new DocumentWorkItemsTableAnalyzerRule((IWorkItemsTableRule) importRule, this);
            }
            if (rule != null) {
                rule.setRuleComponentFactory(componentFactory);
                rules.add(rule);
            }
        }
    }

    @Override
    public @NotNull ParagraphFlag visitParagraph(@NotNull IParagraph paragraph,
            @NotNull IDocumentContext context) {
        // Passing null table info means table rules are never tried, so only paragraph rules can
        // match.
        return visitParagraph(paragraph, context, null);
    }

    @Override
    public boolean hasWorkItemTableRule() {
        return hasWorkItemTableRule;
    }
    
    @Override
    public @NotNull ParagraphFlag visitParagraph(@NotNull IParagraph paragraph,
            @NotNull IDocumentContext context, @Nullable ITableInfo tableInfo) {
        // While a work item is open, the continuation test runs first, so a paragraph that
        // continues the item is never tested as a new start. A paragraph that fails the test
        // closes the item and is then checked against the start rules.
        if (currentRule != null) {
            if (currentRule.isWorkItemContinuation(paragraph, context)) {
                continueWorkItem(paragraph);
                return ParagraphFlag.WORKITEM_PART;
            } else {
                endWorkItem(context);
            }
        }
        // First match wins. For example, with rules [paragraph A, table B] and non-null table
        // info, if A accepts the paragraph the result is WORKITEM_START and B is never asked.
        for (IAnalyzerRule commonRule: rules) { 
            if (commonRule instanceof IDocumentWorkItemParagraphAnalyzerRule) {
                IDocumentWorkItemParagraphAnalyzerRule rule = (IDocumentWorkItemParagraphAnalyzerRule) commonRule;
                if (rule.isWorkItemStart(paragraph, context)) {
                    startWorkItem(paragraph, rule);
                    return ParagraphFlag.WORKITEM_START;
                }
            } else if (tableInfo != null) {
                if (commonRule instanceof IDocumentWorkItemsTableAnalyzerRule) {
                    IDocumentWorkItemsTableAnalyzerRule rule = (IDocumentWorkItemsTableAnalyzerRule) commonRule;
                    if (rule.isWorkItemsTable(paragraph, context, tableInfo)) { 
                        wiTables.add(new WisTableData(rule));
                        return ParagraphFlag.WORKITEMS_TABLE;
                    }
                }
            }
        }
        return ParagraphFlag.NONE;
    }

    @Override
    public void finishAnalysis(IDocumentContext context) {
        // Without this, a work item that runs to the end of the document would never be created.
        if (currentRule != null) {
            endWorkItem(context);
        }
    }

    private void startWorkItem(IParagraph paragraph, IDocumentWorkItemParagraphAnalyzerRule rule) {
        currentRule = rule;
        currentWorkItemParagraphs = new ArrayList<>();
        currentWorkItemParagraphs.add(paragraph);
    }

    private void continueWorkItem(IParagraph paragraph) {
        currentWorkItemParagraphs.add(paragraph);
    }

    private void endWorkItem(IDocumentContext context) {
        // The rule receives every paragraph collected since the start, in document order.
        workItemsData.add(currentRule.createWorkItem(currentWorkItemParagraphs, context));
        currentRule = null;
        currentWorkItemParagraphs = null;
    }

    @Override
    public IWorkItemData getLastWorkItemData() {
        // Only paragraph-based items are stored in workItemsData, so table-derived items are never
        // returned here; the result is null before the first work item is closed.
        if (!workItemsData.isEmpty()) {
            return workItemsData.get(workItemsData.size() - 1);
        }
        return null;
    }
    
    @Override
    public @NotNull List<IWorkItemData> getRecognizedWorkItems() {
        // Builds a new list on each call: items from tables in table order come first, then
        // paragraph-based items in the order they were closed.
        Stream<IWorkItemData> tableWisStream = wiTables.stream().flatMap(x -> x.getRecognizedWorkItems().stream());
        return Stream.concat(tableWisStream, workItemsData.stream()).collect(Collectors.toList());
    }

    @Override
    public IModule getModule() {
        return this.module;
    }

    private boolean defaultRenderingLayoutsRemoved = false; 
    
    /**
     * Clears the module's rendering layouts only once per analyzer. DocumentWorkItemCreator calls
     * this before adding its own layouts, so those layouts are not wiped by later calls.
     */
    public void removeDefaultRenderingLayouts() {
        if (!defaultRenderingLayoutsRemoved) {
            module.getRenderingLayouts().clear();
            defaultRenderingLayoutsRemoved = true;
        }
    }

    @Override
    public void setDocumentProperties(IDocumentProperties documentProperties) {
        // Passes the same properties object on to every configured rule.
        for (IAnalyzerRule rule : rules) {
            rule.setDocumentProperties(documentProperties);
        }
    }
    
    @Override
    public @Nullable IWisTableData getLastWisTableData() {
        return wiTables.isEmpty() ? null : wiTables.get(wiTables.size() - 1);
    }

    @Override
    public void processWorkItemsTable(@NotNull IParagraph tableParagraph,
                                      @NotNull List<String> columns,
                                      @NotNull List<List<IParagraph>> tableRowsToCells,
                                      @NotNull IDocumentContext context) {
        // The cast holds because wiTables only ever receives WisTableData. If no table has been
        // registered, the call does nothing.
        WisTableData lastData = (WisTableData) getLastWisTableData(); 
        if (lastData != null) {
            IDocumentWorkItemsTableAnalyzerRule rule = lastData.getRule();
            lastData.setRecognizedWorkItems(rule.processWorkItemsTable(tableParagraph, columns, tableRowsToCells, context));
        }
    }

}
