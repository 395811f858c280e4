/*
 * Decides whether a document table should be imported as work items and turns its rows into work
 * item data. isWorkItemsTable filters tables, then processWorkItemsTable sends each row through
 * processRow. processRow picks the first configured row rule whose start condition accepts the row
 * and lets its nested row analyzer build the item from the column-to-field mapping. The table
 * start condition and the row analyzers are built on first use and cached in fields for the life
 * of this rule. In preview mode, rows that yield no item are highlighted in the HTML.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IDocumentContext;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.ITableInfo;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IWorkItemData;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ICondition;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemRowRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemsTableRule;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphConditionDescriptor;
import com.cydevia.alm.tracker.importer.docanalysis.rules.WorkItemData;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.xml.CSSStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * Defines work item rules for tables
 */
public class DocumentWorkItemsTableAnalyzerRule
        extends AbstractAnalyzerRule<IWorkItemsTableRule>
        implements IDocumentWorkItemsTableAnalyzerRule {

    /**
     * Parsed table start condition, filled on the first call to getStartTableCondition; stays null
     * when the configured rule has no table condition.
     */
    @Nullable
    private IAnalyzerCondition startTableCondition;
    /**
     * Row analyzers wrapping the configured row rules, in configured order; null until
     * getWorkItemRules first builds them.
     */
    private List<DocumentWorkItemTableRowAnalyzerRule> wiRules = null;

    public DocumentWorkItemsTableAnalyzerRule(@NotNull IWorkItemsTableRule rule,
                                              @NotNull DocumentAnalyzer documentAnalyzer) {
        super(documentAnalyzer, rule);
    }

    /**
     * Checks run in order: tables with merged cells are rejected outright, then the rule must be
     * active for the paragraph's heading number, and only then is the start condition evaluated.
     * With no configured condition, every table passing the first two checks qualifies. The
     * HEADING_ROW scope tests the table's header paragraph instead of the table paragraph; if the
     * table has no header paragraph, the condition receives an empty list.
     */
    @Override
    public boolean isWorkItemsTable(@NotNull IParagraph paragraph,
                                    @NotNull IDocumentContext context,
                                    @NotNull ITableInfo tableInfo) {
        if (tableInfo.hasAnyMergedCells()) {
            return false;
        }
        if (!isActive(paragraph.getHeadingNumber())) {
            return false;
        }
        IAnalyzerCondition condition = getStartTableCondition();
        if (condition == null) {
            return true;
        }
        List<IParagraph> toProcess;
        if (rule.getTableConditionScope() == IWorkItemsTableRule.TableConditionScope.HEADING_ROW) {
            IParagraph tableHeaderPar = tableInfo.getTableWithHeaderPar();
            toProcess = tableHeaderPar == null ? Collections.EMPTY_LIST : Collections.singletonList(tableHeaderPar);
        } else {
            toProcess = Collections.singletonList(paragraph);
        }
        return condition.isSatisfied(toProcess);
    }

    @Override
    public boolean isReplaceTable() {
        return rule.isReplaceTable();
    }

    /**
     * Parses the rule's table condition once and caches it; when the rule has none, it returns
     * null and checks the rule again on later calls.
     */
    @Nullable
    private IAnalyzerCondition getStartTableCondition() {
        if (startTableCondition == null) {
            ICondition tableCondition = rule.getTableCondition();
            if (tableCondition != null) {
                startTableCondition = parseCondition(tableCondition);
            }
        }
        return startTableCondition;
    }

    /**
     * Condition ids used by this rule resolve against the component factory's table conditions and
     * table condition descriptors rather than any other set.
     */
    @Override
    @NotNull
    protected IParagraphConditionDescriptor getParagraphConditionDescriptor(@NotNull String id) {
        return ObjectUtils.notNull(componentFactory.getTableConditionDescriptor(id));
    }

    @Override
    @NotNull
    protected IParagraphCondition getParagraphCondition(@NotNull String id) {
        return componentFactory.getTableCondition(id);
    }

    /**
     * The nesting level is computed once from the table paragraph, so every item from this table
     * gets the same level. Rows are processed in order and the result keeps row order. A row with
     * no matching rule or no mapped content adds nothing and, in preview only, has its cells
     * highlighted.
     */
    @Override
    @NotNull
    public List<IWorkItemData> processWorkItemsTable(@NotNull IParagraph tableParagraph,
                                                     @NotNull List<String> columns,
                                                     @NotNull List<List<IParagraph>> tableRowsToCells,
                                                     @NotNull IDocumentContext context) {
        List<IWorkItemData> result = new ArrayList<>();
        int level = DocumentWorkItemCreator.countWorkItemLevel(Collections.singletonList(tableParagraph));
        for (List<IParagraph> rowCells : tableRowsToCells) {
            WorkItemData workItemData = processRow(rowCells, columns, context);
            if (workItemData != null) {
                workItemData.setLevel(level);
                result.add(workItemData);
            } else if (context.isPreview()) {
                highlightRow(rowCells);
            }
        }
        return result;
    }

    private void highlightRow(@NotNull List<IParagraph> rowCells) {
        rowCells.forEach(cell -> {
            Element htmlElement = cell.getHtmlElement();

            highlightCell(htmlElement);
        });
    }

    /**
     * Parses the element's existing inline style, sets a fixed background-color rule on it and
     * writes the style back to the element's style attribute.
     */
    public static void highlightCell(@NotNull Element htmlElement) {
        String style = htmlElement.getAttribute("style");
        CSSStyle cssStyle = CSSStyle.parse(style);
        cssStyle.setRule(new CSSStyle.Rule("background-color", "#ffe9e9"));
        cssStyle.saveToElement(htmlElement);
    }

    /**
     * Only the first row rule, in configured order, whose start condition is satisfied or which
     * has no start condition is used. If that rule returns null, for example because no mapped
     * column has text, the row yields null and later rules are not tried. Returns null also when
     * no rule matches or the rule list is empty.
     */
    @Nullable
    private WorkItemData processRow(@NotNull List<IParagraph> rowCells,
                                    @NotNull List<String> columns,
                                    @NotNull IDocumentContext context) {
        List<DocumentWorkItemTableRowAnalyzerRule> workItemRules = getWorkItemRules();
        for (DocumentWorkItemTableRowAnalyzerRule workItemRule : workItemRules) {
            IAnalyzerCondition startCondition = workItemRule.getStartCondition();
            if (startCondition != null) {
                if (startCondition.isSatisfied(rowCells)) {
                    return createWorkItem(workItemRule, columns, rowCells, context);
                }
            } else {
                return createWorkItem(workItemRule, columns, rowCells, context);
            }
        }
        return null;
    }

    @Nullable
    private WorkItemData createWorkItem(@NotNull DocumentWorkItemTableRowAnalyzerRule workItemRule,
                                        @NotNull List<String> columns,
                                        @NotNull List<IParagraph> rowParagraph,
                                        @NotNull IDocumentContext context) {
        return workItemRule.createWorkItemFromTableRow(rowParagraph,
                columns,
                context);
    }

    /**
     * Row-level analyzer that maps table cells to work item fields through the row rule's
     * column-to-field mapping, resolving conditions against table conditions like its outer rule.
     */
    private static class DocumentWorkItemTableRowAnalyzerRule
            extends DocumentWorkItemParagraphAnalyzerRule<IWorkItemRowRule> {

        public DocumentWorkItemTableRowAnalyzerRule(@NotNull IWorkItemRowRule workItemRule,
                                                    @NotNull DocumentAnalyzer documentAnalyzer) {
            super(workItemRule, documentAnalyzer);
        }

        @Nullable
        public WorkItemData createWorkItemFromTableRow(@NotNull List<IParagraph> rowParagraphs,
                                                       @NotNull List<String> columns,
                                                       @NotNull IDocumentContext context) {
            // Keys are lowercased into a new order-preserving map, while column ids are looked up
            // as given. With mapping {"Title" -> "title"}, a column id "title" matches and "Title"
            // does not. If two keys differ only in case, the later one in iteration order wins.
            Map<String, String> columnToFieldMapping = rule.getColumnToFieldMapping();
            Map<String, String> columnToFieldMappingLowerCase = new LinkedHashMap<>();
            columnToFieldMapping.forEach((key, value) -> columnToFieldMappingLowerCase.put(key.toLowerCase(), value));
            // a row is imported only if at least one mapped column has content
            if (!checkHasAnyMappedNotEmptyColumn(columns, rowParagraphs, columnToFieldMappingLowerCase)) {
                return null;
            }
            return new DocumentWorkItemCreator(rule, this, context)
                    .createWorkItemFromTableRow(rowParagraphs, columns, columnToFieldMappingLowerCase);
        }

        /**
         * Scans column indices left to right and stops at the first column that is mapped to a
         * field and whose cell has text. Cells are taken by the column's index, so the row must
         * have a cell at each index reached for a mapped column.
         */
        private boolean checkHasAnyMappedNotEmptyColumn(@NotNull List<String> columns,
                                                        @NotNull List<IParagraph> rowParagraphs,
                                                        @NotNull Map<String, String> columnToFieldMapping) {
            return IntStream.range(0, columns.size()).anyMatch(idx -> {
                String columnId = columns.get(idx);
                if (columnToFieldMapping.get(columnId) != null) {
                    if (checkCellNotEmpty(rowParagraphs, idx)) {
                        return true;
                    }
                }
                return false;
            });
        }

        /**
         * A cell counts as empty when its plain-text content is empty after trimming, so a cell
         * holding only whitespace does not qualify.
         */
        private boolean checkCellNotEmpty(@NotNull List<IParagraph> rowParagraphs, int idx) {
            if (StringUtils.getNullIfEmptyTrimmed(WorkItemFieldsFiller.convertCellToText(rowParagraphs.get(idx))
                    .convertToPlainText().getContent()) != null) {
                return true;
            }
            return false;
        }

        @Override
        @NotNull
        protected IParagraphConditionDescriptor getParagraphConditionDescriptor(@NotNull String id) {
            return ObjectUtils.notNull(componentFactory.getTableConditionDescriptor(id));
        }

        @Override
        @NotNull
        protected IParagraphCondition getParagraphCondition(@NotNull String id) {
            return componentFactory.getTableCondition(id);
        }

    }

    /**
     * Builds the row analyzers once, in the order of the configured row rules, each getting the
     * document properties and component factory this rule holds at that moment. Every configured
     * row rule must be an IWorkItemRowRule, or the cast fails.
     */
    @NotNull
    private List<DocumentWorkItemTableRowAnalyzerRule> getWorkItemRules() {
        if (wiRules == null) {
            wiRules = new ArrayList<>();
            for (IWorkItemRule wiRule : rule.getRowRules()) {
                DocumentWorkItemTableRowAnalyzerRule wiAnalyzerRule =
                        new DocumentWorkItemTableRowAnalyzerRule((IWorkItemRowRule) wiRule, documentAnalyzer);
                wiAnalyzerRule.setDocumentProperties(documentProperties);
                wiAnalyzerRule.setRuleComponentFactory(componentFactory);
                wiRules.add(wiAnalyzerRule);
            }
        }
        return wiRules;
    }

}
