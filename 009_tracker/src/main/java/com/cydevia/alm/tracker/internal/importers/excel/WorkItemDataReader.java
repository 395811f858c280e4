/*
 * Turns the rows of one configured spreadsheet sheet into work item data records, one record per
 * call to next(). The setters supply the configuration, document, condition registry and logger,
 * and they must be called first, because init() resolves the sheet, column layout and
 * LogicalRowReader on first use. next() pulls logical rows through a push-back buffer and picks
 * the first rule whose condition matches. It fills type, level, fields, images and native
 * comments, and may then absorb following rows as test step rows. Test step fields are collected
 * as cell regions, and processTestSteps reads those regions as tables through TableReader.
 */
package com.cydevia.alm.tracker.internal.importers.excel;

import com.cydevia.alm.tracker.importer.conditions.IConditionsRegistry;
import com.cydevia.alm.tracker.importer.conditions.ITextCondition;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration.CellCondition;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration.DocumentLevel;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration.FieldRule;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration.RowCondition;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration.RuleCondition;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration.WorkItemRule;
import com.cydevia.alm.tracker.importer.excel.IExcelImportService.IColumnInfo;
import com.cydevia.alm.tracker.importer.excel.IExcelImportService.IExcelDocument;
import com.cydevia.alm.tracker.importer.excel.IExcelImportService.ITableInfo;
import com.cydevia.alm.tracker.internal.roundtrip.excel.importer.ExcelWorkItemData;
import com.cydevia.alm.tracker.internal.roundtrip.excel.importer.ExcelWorkItemData.CommentData;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.ooxml.sml.ImageInfo;
import com.cydevia.ooxml.sml.ImageTable;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.ooxml.sml.SmlCell.SmlComment;
import com.cydevia.ooxml.sml.SmlCellRange;
import com.cydevia.ooxml.sml.SmlCellReference;
import com.cydevia.ooxml.sml.SmlSheet;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.ILogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Keeps cursor state between calls, so one instance reads its sheet once; because init() runs only
 * a single time, setter calls made after the first read no longer change anything.
 */
public class WorkItemDataReader {
    private ExcelImportConfiguration configuration;
    private IConditionsRegistry conditionsRegistry;
    private ILogger log;

    private IExcelDocument excelDocument;
    private SmlSheet sheet;
    private ImageTable imageTable;

    /**
     * Guards init() so the sheet, reader and row counters are set up once and are not reset by
     * later getColumnsInfo() or next() calls.
     */
    private boolean initialized;

    private List<IColumnInfo> columnsInfo;
    /**
     * Row index of the configured start cell; next() measures doneRows from this base.
     */
    private int startRowIndex;
    private LogicalRowReader reader;
    /**
     * Computed as the last row index minus the start row index, e.g. start row 2 and last row 102
     * give 100.
     */
    private int totalRows;
    private int doneRows;

    /**
     * A buffer for pre-read rows.
     * <p>
     * Rows read from {@link #reader} pass through this buffer; a row pushed back by {@link #next()}
     * is returned again first on the following read.
     * </p>
     */
    private List<Map<String, LogicalCell>> rows = new ArrayList<Map<String, LogicalCell>>();

    /** The current work item data structure that is being filled during processing of some sequence of rows. */
    private ExcelWorkItemData currentWorkItemData;

    /**
     * Accumulates regions for work item test steps fields (keyed by subfield id) for
     * the last read work item data.
     */
    private LinkedHashMap<String, SmlCellRange> currentTestStepRegions = new LinkedHashMap<String, SmlCellRange>();

    public void setConfiguration(ExcelImportConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setExcelDocument(IExcelDocument excelDocument) {
        this.excelDocument = excelDocument;
    }

    public void setConditionsRegistry(IConditionsRegistry conditionsRegistry) {
        this.conditionsRegistry = conditionsRegistry;
    }

    public void setLog(ILogger log) {
        this.log = log;
    }

    /**
     * Casts excelDocument to ExcelDocument, so any other IExcelDocument implementation fails here
     * with a ClassCastException.
     */
    public void init() {
        if (!initialized) {
            initialized = true;
            sheet = ((ExcelDocument) excelDocument).getSheet(configuration.getSheetName());
            imageTable = sheet.getImageTable();

            ((ExcelDocument) excelDocument).setSplitValues(configuration.isSplitValues());
            String startCell = configuration.getStartCell();
            boolean tableWithHeader = configuration.isTableWithHeader();
            // The table info supplies the column descriptions that LogicalRowReader uses to group
            // physical cells into the logical rows read by next().
            ITableInfo tableInfo = excelDocument.getTableInfo(sheet.getName(), startCell, tableWithHeader);

            columnsInfo = tableInfo.getColumnsInfo();
            SmlCellReference startRef = SmlCellReference.get(startCell);
            startRowIndex = startRef.getRowIndex();

            reader = new LogicalRowReader(sheet, startRef, columnsInfo);

            totalRows = sheet.getLastRowIdx() - startRef.getRowIndex();
            doneRows = 0;
        }
    }

    public List<IColumnInfo> getColumnsInfo() {
        init();
        return columnsInfo;
    }

    public ExcelWorkItemData next() {
        init();
        // Reset first so that null is returned when the sheet is exhausted or no remaining row
        // matches any rule.
        currentWorkItemData = null;

        WorkItemRule previousRule = null;
        boolean done = false;
        while (!done) {
            Map<String, LogicalCell> rowData = popRow();
            if (rowData != null) {
                WorkItemRule rule = selectRule(rowData);
                // previousRule is non-null only while an item whose rule allows test steps from
                // separate rows is still open; a row that matches no rule while nothing is open is
                // skipped silently.
                if (rule != null && previousRule == null) {
                    // New rule was found and we have no current work item -> we start a new work item for this rule
                    log.info(" - applying rule: " + configuration.getWorkItemRules().indexOf(rule));
                    currentWorkItemData = new ExcelWorkItemData(configuration.isSplitValues());
                    readWorkItemData(rowData, rule, false);
                    // Leaving done false keeps the loop running, and because previousRule becomes
                    // this rule, the following rows are checked as possible test step rows.
                    if (canImportTestSepsFromNextRow(rule)) {
                        // Continue with the same rule and try to find rows with test steps
                    } else {
                        done = true;
                    }
                } else {
                    // Either rules did not apply or we are continuing the same rule from the previous row
                    if (previousRule != null) {
                        // Similar work item for previous row. Test if current is about test steps
                        if (rule == null && isTestStepsRow(previousRule, rowData)) {
                            rule = previousRule;
                            readWorkItemData(rowData, previousRule, true);
                        } else {
                            // Current row is something different, let's finish here so that the work item is returned
                            pushRow(rowData);
                            done = true;
                        }
                    }
                }
                previousRule = rule;
            } else {
                // Nothing to do anymore
                done = true;
            }
        }

        // Measured from what the reader has consumed, so a row pushed back into the buffer is
        // already counted as done.
        doneRows = reader.getPreviousRowIndex() - startRowIndex;
        return currentWorkItemData;
    }

    public int getProgress() {
        // The float cast avoids integer division, e.g. 25 of 100 rows gives 25. With totalRows 0,
        // 0/0f is NaN and rounds to 0, while a positive doneRows gives Infinity, which rounds to
        // Integer.MAX_VALUE and is capped at 100.
        return Math.min(Math.round(100 * doneRows / (float) totalRows), 100);
    }

    /**
     * @return '''null''' if no rule was found
     */
    private WorkItemRule selectRule(Map<String, LogicalCell> rowData) {
        // The first applicable rule wins, so the order of rules in the configuration sets their
        // priority.
        for (WorkItemRule rule : configuration.getWorkItemRules()) {
            if (isRuleApplicable(rule, rowData)) {
                return rule;
            }
        }
        return null;
    }

    private boolean canImportTestSepsFromNextRow(WorkItemRule rule) {
        if (rule.getTestStepsImport() == null) {
            return false;
        }
        return rule.getTestStepsImport().isImportFromSeparateRows();
    }

    /**
     * @return '''true''' if {@code rowData} for given {@code rule} fulfills the condition for test steps row
     */
    private boolean isTestStepsRow(WorkItemRule rule, Map<String, LogicalCell> rowData) {
        if (rule.getTestStepsImport() == null) {
            return false;
        }
        // Test step rows use a separate row condition from the rule condition that starts an item.
        RowCondition rowCondition = rule.getTestStepsImport().getCondition();
        if (rowCondition != null) {
            if (!isSatisfied(rowCondition, rowData)) {
                return false;
            }
        } else {
            // No condition means any row is a test steps row
        }
        return true;
    }

    /**
     * The reader is consulted only when the buffer is empty; the log line is written even when the
     * reader has no further row.
     */
    private Map<String, LogicalCell> popRow() {
        if (rows.isEmpty()) {
            Map<String, LogicalCell> rowData = reader.readNextRow();
            log.info("Processing logical row starting at index: " + reader.getPreviousRowIndex());
            if (rowData != null) {
                pushRow(rowData);
            }
        }
        // pushRow inserts at index 0 and this removes index 0, so the buffer behaves as a stack
        // and the most recently pushed-back row is returned first.
        return !rows.isEmpty() ? rows.remove(0) : null;
    }

    private void pushRow(Map<String, LogicalCell> rowData) {
        rows.add(0, rowData);
    }

    private boolean isRuleApplicable(WorkItemRule rule, Map<String, LogicalCell> rowData) {
        RuleCondition ruleCondition = rule.getRuleCondition();
        if (ruleCondition != null) {
            // Condition must be satisfied for selecting the rule
            if (!isSatisfied(ruleCondition, rowData)) {
                return false;
            }
        } else {
            // No condition means the rule always applies
        }
        return true;
    }

    /**
     * Reads work item data for the given {@code rule} taking data from {@code rowData}
     * @param testStepsOnly import fields from test step section only
     */
    private void readWorkItemData(Map<String, LogicalCell> rowData, WorkItemRule rule, boolean testStepsOnly) {
        // Continuation rows skip type and level so they cannot overwrite values taken from the
        // item's first row.
        if (!testStepsOnly) {
            currentWorkItemData.setValue("type", rule.getWorkItemTypeId());
            importLevel(rowData, rule);
        }

        // Cleared for every row so that processTestSteps reads only the test step regions of the
        // row just processed.
        currentTestStepRegions.clear();
        if (rule.getFieldRules() != null) {
            for (FieldRule fieldRule : rule.getFieldRules()) {
                ExportField field = ExportField.fromString(fieldRule.getField());
                // In continuation rows only test step fields are read; all other mapped columns of
                // that row are ignored.
                if (testStepsOnly && !field.isTestStepField()) {
                    continue;
                }
                fillField(rowData, field, fieldRule);
                importNativeComments(field.getFieldId(), rowData.get(fieldRule.getColumn()));
            }
        }

        processTestSteps();
    }

    /**
     * Imports the work item hierarchy level from indentation or leading empty cells.
     */
    private void importLevel(Map<String, LogicalCell> rowData, WorkItemRule rule) {
        // Determine level based on indentation / empty cells
        DocumentLevel documentLevel = rule.getDocumentLevel();
        // The level stays 0 when the type matches neither indentation nor empty cells.
        if (documentLevel != null) {
            int level = 0;
            LogicalCell levelColumnCell = rowData.get(documentLevel.getColumn());

            if (DocumentLevel.TYPE_INDENT.equals(documentLevel.getType())) {
                // Indentation
                SmlCell cell = levelColumnCell.getRepresentantCell();
                if (cell != null) {
                    level = (int) cell.getIndent();
                }
            }
            if (DocumentLevel.TYPE_EMPTY_CELLS.equals(documentLevel.getType())) {
                // Empty cells
                for (SmlCell cell : levelColumnCell.getCells()) {
                    if (SmlCell.isEmptyCell(cell)) {
                        level++;
                    } else {
                        break;
                    }
                }
            }

            currentWorkItemData.setLevel(level);
        }
    }

    /**
     * Fills a single field from the row, or records the region of a test step field.
     */
    private void fillField(Map<String, LogicalCell> rowData, ExportField field, FieldRule fieldRule) {
        // Mapping any column to id is rejected for every rule, with a localized error that aborts
        // the read.
        if ("id".equals(field.getFieldId())) {
            throw new UserFriendlyRuntimeException(Localization.getString("core.import.excel.errorMappingToId"));
        }

        String column = fieldRule.getColumn();
        LogicalCell cell = rowData.get(column);
        if (!field.isTestStepField()) {
            Text content = cell.getText();
            LinkedHashMap<String, String> mapping = fieldRule.getMapping();
            // With a mapping, the representant cell's value as a string is stored when one exists,
            // otherwise the rich text is stored, and the mapping is recorded under the same field
            // id.
            if (mapping != null && !mapping.isEmpty()) {
                if (cell.getRepresentantCell() != null) {
                    String value = ExcelDocument.getCellValueAsString(cell.getRepresentantCell());
                    currentWorkItemData.setValue(field.getFieldId(), value);
                } else {
                    currentWorkItemData.setValue(field.getFieldId(), content);
                }
                currentWorkItemData.setValueMapping(field.getFieldId(), mapping);
            } else if ("comments".equals(fieldRule.getField())) {
                if (content != null && !ObjectUtils.emptyString(content.getContent())) {
                    String title = fieldRule.getCommentTitle();
                    if (ObjectUtils.emptyString(title)) {
                        title = fieldRule.getColumn();
                    }
                    currentWorkItemData.addCreatedComment(new CommentData(content, title));
                }
            } else {
                // The representant cell's own value replaces the text when such a cell exists, so
                // the stored value keeps the cell's type rather than its text.
                Object value = content;
                if (cell.getRepresentantCell() != null) {
                    value = cell.getRepresentantCell().getValue();
                }
                currentWorkItemData.setValue(field.getFieldId(), value);
            }
            // Images anchored within the cell's region are attached to the field in every branch,
            // including mapped and comment fields.
            List<ImageInfo> images = imageTable.getImages(cell.getRegion());
            for (ImageInfo image : images) {
                currentWorkItemData.addImage(field.getFieldId(), image);
            }
        } else {
            // Test step fields are not written yet; only their region is kept, keyed by subfield
            // id, and a duplicate subfield id replaces the earlier region.
            currentTestStepRegions.put(field.getSubfieldId(), cell.getRegion());
        }
    }

    private void importNativeComments(String fieldId, LogicalCell cell) {
        // Each physical cell of the logical cell is checked for a sheet comment; null cells are
        // skipped, and a missing author is recorded as an empty string.
        for (SmlCell smlCell: cell.getCells()) {
            if (smlCell != null) {
                SmlComment comment = sheet.getComment(smlCell.getRow(), smlCell.getColumn());
                if (comment != null) {
                    String author = comment.getAuthor() != null ? comment.getAuthor() : "";
                    currentWorkItemData.addFieldComment(fieldId, author, comment.getText());
                }
            }
        }
    }

    /**
     * It's like filling fields, but in this case importing of tables results in series of data,
     * where each element in the series contains values for a single test step.
     */
    private void processTestSteps() {
        // Rules without test step fields add no test step data at all.
        if (currentTestStepRegions.isEmpty()) {
            return;
        }

        List<TestStepData> testSteps = new ArrayList<TestStepData>();

        // TableReader walks the collected regions row by row, giving one map per table row keyed
        // by subfield id.
        TableReader reader = new TableReader(sheet, currentTestStepRegions);
        LinkedHashMap<String, LogicalCell> rowData;
        while ((rowData = reader.nextRow()) != null) {
            TestStepData testStepData = new TestStepData();

            boolean filled = false;

            for (Entry<String, LogicalCell> tuple : rowData.entrySet()) {
                String column = tuple.getKey();
                LogicalCell cell = tuple.getValue();
                Text content = cell.getText();
                if (!SmlCell.isEmptyCellValue(content)) {
                    filled = true;
                    testStepData.setValue(column, content);
                }
                List<ImageInfo> images = imageTable.getImages(cell.getRegion());
                for (ImageInfo image : images) {
                    filled = true;
                    testStepData.addImage(column, image);
                }
            }

            // A table row with neither text nor images is dropped, so blank rows inside the
            // regions produce no step.
            if (filled) {
                testSteps.add(testStepData);
            }
        }

        // Called once for each processed row, so an item continued over several test step rows
        // passes one list per row.
        currentWorkItemData.addTestStepsData(testSteps);
    }

    /**
     * @return '''true''' if the conditions are satisfied, '''false''' if the conditions are not satisfied
     */
    private boolean isSatisfied(RowCondition rowCondition, Map<String, LogicalCell> rowData) {
        List<CellCondition> cellConditions = rowCondition.getCellConditions();
        if (cellConditions == null || cellConditions.isEmpty()) {
            // Empty set of conditions is always true
            return true;
        }
        // allRequired selects AND or OR: under OR the first satisfied condition returns true, and
        // under AND the first unsatisfied one returns false, e.g. AND over [true, false] fails at
        // the second condition.
        boolean allRequired = rowCondition.isAllRequired();
        boolean allConditionsSatisfied = false;
        for (CellCondition cellCondition : cellConditions) {
            ITextCondition textCondition = conditionsRegistry.getTextCondition(cellCondition.getId());
            // An unknown condition id aborts the import with a localized error naming the id.
            if (textCondition == null) {
                throw new UserFriendlyRuntimeException(Localization.getString("core.import.excel.errorConditionDoesNotExist")
                        + Localization.getString("definition.colon") + " " + cellCondition.getId());
            }
            String column = cellCondition.getColumn();
            LogicalCell cell = rowData.get(column);
            if (cell == null) {
                throw new UserFriendlyRuntimeException(
                        Localization.getString("core.import.excel.errorConditionColumnDoesNotExist")
                        + Localization.getString("definition.colon") + " " + cellCondition.getColumn());
            }
            Text cellData = cell.getText();
            boolean isSatisfied = textCondition.isSatisfied(cellData, cellCondition.getArgument());
            // A negative condition inverts the registry result before the AND/OR decision.
            if (cellCondition.isNegative()) {
                isSatisfied = !isSatisfied;
            }
            if (isSatisfied) {
                if (!allRequired) {
                    return true;
                }
                allConditionsSatisfied = true;
            } else {
                if (allRequired) {
                    return false;
                }
            }
        }
        // Reached only when AND found every condition satisfied, giving true, or when OR found
        // none satisfied, giving false because the flag was never set.
        return allConditionsSatisfied;
    }
}
