/*
 * Plain bean for a spreadsheet import setup. It records which sheet and start cell hold the table,
 * whether the first row is a header, whether values are split, and the target document's name,
 * space, type and title. Each WorkItemRule groups a row condition, a work item type id, per-column
 * field rules, an optional level source and optional test step settings. IExcelImportService
 * reads, writes and imports with this object. Nothing here validates values, so nulls and empty
 * strings pass through unchanged.
 */
package com.cydevia.alm.tracker.importer.excel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ExcelImportConfiguration {
    private String sheetName;
    private String startCell;
    private boolean tableWithHeader;
    private boolean splitValues;
    private String documentName;
    private String documentSpace;
    private String documentType;
    private String documentTitle;

    /**
     * Starts as an empty list rather than null, so callers can iterate or add without a check.
     * setWorkItemRules can still replace it with any list, including null.
     */
    private List<WorkItemRule> workItemRules = new ArrayList<>();

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public @Nullable String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(@Nullable String documentType) {
        this.documentType = documentType;
    }

    public String getStartCell() {
        return startCell;
    }

    public void setStartCell(String startCell) {
        this.startCell = startCell;
    }

    public boolean isTableWithHeader() {
        return tableWithHeader;
    }

    public void setTableWithHeader(boolean tableWithHeader) {
        this.tableWithHeader = tableWithHeader;
    }

    public boolean isSplitValues() {
        return splitValues;
    }

    public void setSplitValues(boolean splitValues) {
        this.splitValues = splitValues;
    }

    public List<WorkItemRule> getWorkItemRules() {
        return workItemRules;
    }

    public void setWorkItemRules(List<WorkItemRule> workItemRules) {
        this.workItemRules = workItemRules;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public String getDocumentSpace() {
        return documentSpace;
    }

    public void setDocumentSpace(String documentSpace) {
        this.documentSpace = documentSpace;
    }


    /**
     * Groups a row condition, a work item type id, field rules, a document level source and test
     * step settings. All of these stay null until they are set.
     */
    public static class WorkItemRule {
        private RuleCondition ruleCondition;
        private String workItemTypeId;
        private List<FieldRule> fieldRules;
        private DocumentLevel documentLevel;
        private TestStepsImport testStepsImport;


        public String getWorkItemTypeId() {
            return workItemTypeId;
        }

        public void setWorkItemTypeId(String workItemTypeId) {
            this.workItemTypeId = workItemTypeId;
        }

        public RuleCondition getRuleCondition() {
            return ruleCondition;
        }

        /**
         * Sets the value that getRuleCondition returns.
         */
        public void setCondition(RuleCondition ruleCondition) {
            this.ruleCondition = ruleCondition;
        }

        public List<FieldRule> getFieldRules() {
            return fieldRules;
        }

        public void setFieldRules(List<FieldRule> fieldRules) {
            this.fieldRules = fieldRules;
        }

        public DocumentLevel getDocumentLevel() {
            return documentLevel;
        }

        public void setDocumentLevel(DocumentLevel documentLevel) {
            this.documentLevel = documentLevel;
        }

        /**
         * Creates an empty TestStepsImport on the first call, with importFromSeparateRows false
         * and condition null, and keeps it. Later calls and getTestStepsImport then return that
         * same instance. Before the first call, getTestStepsImport returns null.
         */
        public TestStepsImport getOrCreateTestStepsImport() {
            if (testStepsImport == null) {
                testStepsImport = new TestStepsImport();
            }
            return testStepsImport;
        }

        public TestStepsImport getTestStepsImport() {
            return testStepsImport;
        }

        public void setTestStepsImport(TestStepsImport testStepsImport) {
            this.testStepsImport = testStepsImport;
        }
    }

    /**
     * Holds a list of cell conditions, which starts null, and an allRequired flag, which defaults
     * to false.
     */
    public static class RowCondition {
        private boolean allRequired;
        private List<CellCondition> cellConditions;

        public boolean isAllRequired() {
            return allRequired;
        }

        public void setAllRequired(boolean allRequired) {
            this.allRequired = allRequired;
        }

        public List<CellCondition> getCellConditions() {
            return cellConditions;
        }

        public void setCellConditions(List<CellCondition> cellConditions) {
            this.cellConditions = cellConditions;
        }
    }

    /**
     * These empty subclasses give the rule condition and the test step condition distinct types
     * while sharing RowCondition's fields.
     */
    public static class RuleCondition extends RowCondition {
    }

    public static class TestStepsRowCondition extends RowCondition {
    }

    public static class TestStepsImport {
        private boolean importFromSeparateRows;
        private TestStepsRowCondition condition;

        public TestStepsImport(boolean importFromSeparateRows, TestStepsRowCondition condition) {
            this.importFromSeparateRows = importFromSeparateRows;
            this.condition = condition;
        }

        public TestStepsImport() {
        }

        public boolean isImportFromSeparateRows() {
            return importFromSeparateRows;
        }

        public void setImportFromSeparateRows(boolean importFromSeparateRows) {
            this.importFromSeparateRows = importFromSeparateRows;
        }

        public TestStepsRowCondition getCondition() {
            return condition;
        }

        public void setCondition(TestStepsRowCondition condition) {
            this.condition = condition;
        }
    }

    /**
     * Raw strings for a condition id, a column and an argument, plus the negative flag, which
     * defaults to false. Nothing here checks the strings.
     */
    public static class CellCondition {
        private String id;
        /**
         * Package-private, unlike the other fields, so classes in this package can read or write
         * it directly.
         */
        boolean negative;
        private String column;
        private String argument;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public boolean isNegative() {
            return negative;
        }

        public void setNegative(boolean negative) {
            this.negative = negative;
        }

        public String getColumn() {
            return column;
        }

        public void setColumn(String column) {
            this.column = column;
        }

        public String getArgument() {
            return argument;
        }

        public void setArgument(String argument) {
            this.argument = argument;
        }
    }

    /**
     * Ties a column to a field, with an optional comment title and an optional value mapping.
     */
    public static class FieldRule {
        private String column;
        private String field;
        private String commentTitle;
        private LinkedHashMap<String, String> mapping;

        public String getColumn() {
            return column;
        }

        public void setColumn(String column) {
            this.column = column;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public LinkedHashMap<String, String> getMapping() {
            return mapping;
        }

        /**
         * Copies the given map into a new LinkedHashMap, so later edits to the caller's map do not
         * reach the rule. The copy keeps the source map's iteration order, and null stays null.
         * getMapping returns this copy itself, so edits made through it do change the rule.
         */
        public void setMapping(Map<String, String> mapping) {
            this.mapping = mapping != null ? new LinkedHashMap<>(mapping) : null;
        }

        public String getCommentTitle() {
            return commentTitle;
        }

        public void setCommentTitle(String commentTitle) {
            this.commentTitle = commentTitle;
        }
    }

    public static class DocumentLevel {
        /**
         * Named values for the type field. The constructor accepts any string, so these are not
         * enforced.
         */
        public static String TYPE_INDENT = "indent";
        public static String TYPE_EMPTY_CELLS = "emptyCells";

        private String type;
        private String column;

        /**
         * Leaves type and column null. There are no setters, so only the two-argument constructor
         * fills them in normal code.
         */
        public DocumentLevel() {
        }

        public DocumentLevel(String type, String column) {
            this.type = type;
            this.column = column;
        }

        public String getType() {
            return type;
        }

        public String getColumn() {
            return column;
        }
    }
}
