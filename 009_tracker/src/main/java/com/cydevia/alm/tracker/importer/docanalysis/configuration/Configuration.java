/*
 * Mutable bean implementations of the import configuration interfaces, filled through setters and
 * then read by the analysis through the getters. Configuration holds the ordered top-level rules.
 * Workitem rules and workitems-table rules share a list-number scope through AbstractRule, and a
 * workitems-table rule holds row rules, which are workitem rules with a column-to-field map.
 * Conditions form a tree of simple and compound nodes, each with an id. None of the setters
 * validate or copy what they receive.
 */
package com.cydevia.alm.tracker.importer.docanalysis.configuration;

import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.ooxml.wml.ListItemNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Configuration implements IConfiguration {

    /**
     * Starts as an empty list, so a configuration whose rules were never set yields no rules
     * rather than null.
     */
    @NotNull private List<IImportRule> importRules = new ArrayList<>();
    
    /**
     * Keeps the caller's list itself, so later changes to that list show through getImportRules.
     * Its order is the rule order the configuration reports.
     */
    public void setImportRules(@NotNull List<IImportRule> workItemRules) {
        this.importRules = workItemRules;
    }

    @Override
    @NotNull
    public List<IImportRule> getImportRules() {
        return importRules;
    }

    /**
     * Scope stays null until setScope is called, and the list is stored as passed.
     */
    public abstract static class AbstractRule implements IImportRule {

        private List<ListItemNumber> scope;

        @Override
        public List<ListItemNumber> getScope() {
            return scope;
        }

        public void setScope(List<ListItemNumber> scope) {
            this.scope = scope;
        }

    }

    /**
     * Inherits type, conditions, field rules and layout from WorkItemRule. The column map starts
     * empty to keep the non-null contract of getColumnToFieldMapping.
     */
    public static class WorkItemRowRule extends WorkItemRule implements IWorkItemRowRule {

        @NotNull private Map<String, String> columnToFieldMapping = new HashMap<>();

        @Override
        @NotNull
        public Map<String, String> getColumnToFieldMapping() {
            return columnToFieldMapping;
        }
        
        public void setColumnToFieldMapping(@NotNull Map<String, String> columnToFieldMapping) {
            this.columnToFieldMapping = columnToFieldMapping;
        }
    }

    /**
     * All parts stay null until their setters are called, so readers must expect missing
     * conditions, field rules or layout.
     */
    public static class WorkItemRule extends AbstractRule implements IWorkItemRule {

        private ITypeOpt workitemType;
        private ICondition startCondition;
        private ICondition continueCondition;
        private List<IFieldRule> fieldRules;
        private ILayout layout;

        @Override
        public ITypeOpt getWorkItemType() {
            return workitemType;
        }

        public void setWorkItemType(ITypeOpt workitemType) {
            this.workitemType = workitemType;
        }

        @Override
        public ICondition getStartCondition() {
            return startCondition;
        }

        public void setStartCondition(ICondition conditon) {
            this.startCondition = conditon;
        }

        @Override
        public ICondition getContinueCondition() {
            return continueCondition;
        }

        public void setContinueCondition(ICondition continueCondition) {
            this.continueCondition = continueCondition;
        }

        @Override
        public List<IFieldRule> getFieldRules() {
            return fieldRules;
        }

        public void setFieldRules(List<IFieldRule> fieldRules) {
            this.fieldRules = fieldRules;
        }

        @Override
        public ILayout getLayout() {
            return layout;
        }

        public void setLayout(ILayout layout) {
            this.layout = layout;
        }
    }

    /**
     * Defaults to keeping the table and to no row rules. The table condition and its scope stay
     * null until set, which is why their getters are nullable although the setters take non-null
     * values.
     */
    public static class WorkItemsTableRule extends AbstractRule implements IWorkItemsTableRule {

        private boolean replaceTable;
        private List<IWorkItemRowRule> rowRules = new ArrayList<>();
        private ICondition tableCondition;
        private TableConditionScope tableScope;

        @Override
        public boolean isReplaceTable() {
            return replaceTable;
        }

        public void setReplaceTable(boolean replaceTable) {
            this.replaceTable = replaceTable;
        }

        @Override
        @NotNull
        public List<IWorkItemRowRule> getRowRules() {
            return rowRules;
        }

        /**
         * Stores the given list directly, replacing the initial empty one.
         */
        public void setRowRules(@NotNull List<IWorkItemRowRule> rowRules) {
            this.rowRules = rowRules;
        }

        @Override
        @Nullable
        public ICondition getTableCondition() {
            return tableCondition;
        }

        public void setTableCondition(@NotNull ICondition tableCondition) {
            this.tableCondition = tableCondition;
        }

        public void setTableConditionScope(@NotNull TableConditionScope tableScope) {
            this.tableScope = tableScope;
        }

        @Override
        @Nullable
        public TableConditionScope getTableConditionScope() {
            return tableScope;
        }
    }

    /**
     * Shared id holder for both condition kinds; the id is null until set.
     */
    public abstract static class AbstractCondition implements ICondition {
        private String id;

        @Override
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * Leaf condition with a single untyped argument, package-visible and null by default.
     */
    public static class SimpleCondition extends AbstractCondition implements ICondition.ISimpleCondition {

        Object argument;

        @Override
        public Object getArgument() {
            return argument;
        }

        public void setArgument(Object argument) {
            this.argument = argument;
        }
    }

    /**
     * Inner node whose children are themselves simple or compound conditions, so conditions nest
     * to any depth; the list is null until set.
     */
    public static class CompoundCondition extends AbstractCondition implements ICondition.ICompoundCondition {

        private List<ICondition> subconditions;

        @Override
        public List<ICondition> getSubconditions() {
            return subconditions;
        }

        public void setSubconditions(List<ICondition> subconditions) {
            this.subconditions = subconditions;
        }
    }

    /**
     * Package-visible fields, all null until set, including the optional condition guarding the
     * rule.
     */
    public static class FieldRule implements IFieldRule {

        String field;
        Object value;
        String extractorId;
        Object extractorArgument;
        ICondition condition;

        @Override
        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        @Override
        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        @Override
        public String getExtractorId() {
            return extractorId;
        }

        public void setExtractorId(String extractorId) {
            this.extractorId = extractorId;
        }

        @Override
        public Object getExtractorArgument() {
            return extractorArgument;
        }

        public void setExtractorArgument(Object extractorArgument) {
            this.extractorArgument = extractorArgument;
        }

        @Override
        public ICondition getCondition() {
            return condition;
        }

        public void setCondition(ICondition condition) {
            this.condition = condition;
        }

    }
    
    /**
     * The title-and-description flag defaults to false. As ILayout describes, the start and end
     * strings hold comma-separated ids of metadata rules and stay null until set.
     */
    public static class Layout implements ILayout {
        boolean isTitleAndDescription;
        String fieldsAtStart;
        String fieldsAtEnd;
        
        @Override
        public boolean isTitleAndDescription() {
            return isTitleAndDescription;
        }
        
        public void setTitleAndDescription(boolean isTitleAndDescription) {
            this.isTitleAndDescription = isTitleAndDescription;
        }
        
        @Override
        public String getFieldsAtStart() {
            return fieldsAtStart;
        }
        
        public void setFieldsAtStart(String fields) {
            this.fieldsAtStart = fields;
        }
        
        @Override
        public String getFieldsAtEnd() {
            return fieldsAtEnd;
        }
        
        public void setFieldsAtEnd(String fields) {
            this.fieldsAtEnd = fields;
        }
        
    }
}
