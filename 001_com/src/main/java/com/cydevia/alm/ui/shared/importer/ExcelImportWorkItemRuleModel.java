/*
 * Holds the editable import rule for one work item type in an Excel import: the chosen type, the
 * filter conditions for items and for test steps, one mapping model per sheet column, and the
 * document hierarchy settings. The constructor builds the allowed types, the column models and a
 * default condition from the oracles it is given. load fills the rule from a Loader and persist
 * writes it to a Persistor, so the two form a round trip. connect binds a view and pushes the
 * current state into it. After that, the change handlers and readStateFromView keep model and view
 * in sync, and they expect a connected view.
 */
package com.cydevia.alm.ui.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExcelImportWorkItemRuleModel implements IsSerializable {
    // shared
    private ArrayList<JSTypeOption> types;
    /**
     * Keyed by type id and holding only allowed types, in the iteration order of the map passed to
     * the constructor.
     */
    private LinkedHashMap<String, ExcelImportFieldOracle> fieldOraclesMap;
    /**
     * Keyed by column name; its key order fixes the order of columnModels and the positional
     * pairing with column views in connect.
     */
    private Map<String, ExcelImportColumnInfo> columnsInfo;
    private ExcelImportConditionOracle conditionOracle;

    /**
     * ALWAYS means no conditions are applied or written out; ANY and ALL become the
     * Loader/Persistor "all required" flag as false and true.
     */
    public static enum ConditionOperator implements IsSerializable {
        ALWAYS, ANY, ALL
    }

    /**
     * Stored and persisted together with hierarchyColumn without being interpreted here.
     */
    public static enum HierarchyType {
        NOT_IMPORTED, DERIVED_FROM_CELLS, DERIVED_FROM_INDENTATION
    }

    // load/persist

    public static interface Loader {
        String getType();
        /**
         * May return null; load replaces a null result with an empty list.
         */
        ArrayList<ExcelImportConditionModel> getConditions(ExcelImportConditionOracle conditionOracle);
        ArrayList<ExcelImportConditionModel> getTestStepsConditions(ExcelImportConditionOracle conditionOracle);
        boolean isAllConditionsRequired();
        boolean isAllTestStepConditionsRequired();
        boolean isImportFromFollowingRows();
        List<String> getColumns();
        HierarchyType getDocumentHierarchyType();
        String getDocumentHierarchyColumn();
        /**
         * May return null, in which case that column keeps the state it already has.
         */
        ExcelImportColumnRuleModel.Loader getColumnLoader(String column);
    }

    public static interface Persistor {
        void setType(String typeId);
        void setAllConditionsRequired(boolean value);
        void setAllTestStepConditionsRequired(boolean value);
        void setImportFromFollowingRows(boolean value);
        void setDocumentHierarchy(HierarchyType hierarchyType, String column);
        /**
         * Called once per condition, in list order, and each call yields a fresh persistor for
         * that condition.
         */
        ExcelImportConditionModel.Persistor addCondition();
        ExcelImportConditionModel.Persistor addTestStepsCondition();
        ExcelImportColumnRuleModel.Persistor getColumnPersistor(String column);
    }

    /**
     * load recomputes both operators from whether the loaded lists are empty.
     */
    private ConditionOperator conditionOperator = ConditionOperator.ALWAYS;
    private ConditionOperator testStepsConditionOperator = ConditionOperator.ALWAYS;

    /**
     * Template: the first allowed column and first allowed condition id, with a null argument; the
     * instance itself becomes the only condition when the operator leaves ALWAYS with an empty
     * list.
     */
    private ExcelImportConditionModel defaultCondition;
    private ExcelImportConditionModel defaultTestStepsCondition;
    private ArrayList<ExcelImportConditionModel> conditionModels = new ArrayList<ExcelImportConditionModel>();
    private ArrayList<ExcelImportConditionModel> testStepsConditionModels = new ArrayList<ExcelImportConditionModel>();
    /**
     * Key order follows columnsInfo.
     */
    private LinkedHashMap<String, ExcelImportColumnRuleModel> columnModels = new LinkedHashMap<String, ExcelImportColumnRuleModel>();
    /**
     * Columns named in a loaded configuration that are not among the current sheet columns; null
     * until load runs.
     */
    private ArrayList<String> ignoredColumsInConfiguration;
    /**
     * Columns reported as ignored by the loaded item and test-step conditions; null until load
     * runs.
     */
    private ArrayList<String> ignoredColumsInConditions;
    private HierarchyType hierarchyType;
    private String hierarchyColumn;

    // shared
    private String type;

    // view
    private transient ExcelImportWorkItemRuleView view;
    /**
     * Forced to false whenever the selected type's oracle has no test steps.
     */
    private boolean importFromFollowingRows = false;

    /**
     * Leaves the non-initialized fields null; myClone builds on it.
     */
    @SuppressWarnings("unused")
    public ExcelImportWorkItemRuleModel() {
        // serialization
    }

    /**
     * The first allowed type met in fieldOracles order becomes the initial type. Example:
     * allowedTypes [task, requirement] and oracle order {defect, requirement, task} give types
     * [requirement, task] with type = requirement. If no type is allowed, type stays null and the
     * column models receive a null oracle.
     */
    public ExcelImportWorkItemRuleModel(ArrayList<String> allowedTypes,
                                       Map<JSTypeOption, ExcelImportFieldOracle> fieldOracles,
                                       Map<String, ExcelImportColumnInfo> columnsInfo,
                                       ExcelImportConditionOracle conditionOracle) {
        this.conditionOracle = conditionOracle;
        types = new ArrayList<JSTypeOption>();
        fieldOraclesMap = new LinkedHashMap<String, ExcelImportFieldOracle>();
        for (Map.Entry<JSTypeOption, ExcelImportFieldOracle> entry: fieldOracles.entrySet()) {
            JSTypeOption typeOption = entry.getKey();
            if (allowedTypes.contains(typeOption.id)) {
                if (type == null) {
                    type = typeOption.id;
                }
                types.add(typeOption);
                fieldOraclesMap.put(typeOption.id, entry.getValue());
            }
        }
        this.columnsInfo = columnsInfo;
        // Order matters: the column models need type set above, and the default condition needs
        // conditionOracle.
        createDefaultColumnModels();
        createDefaultCondition();
    }

    public ExcelImportConditionModel getConditionTemplate() {
        return defaultCondition;
    }

    public ExcelImportConditionModel getTestStepsConditionTemplate() {
        return defaultTestStepsCondition;
    }

    private void createDefaultCondition() {
        defaultCondition = new ExcelImportConditionModel(conditionOracle);
        defaultCondition.load(new ExcelImportConditionModel.Loader() {
            @Override
            public String getColumn() {
                // Requires the oracle to offer at least one allowed column.
                return conditionOracle.getAllowedColumns().get(0);
            }

            @Override
            public String getConditionId() {
                // Takes the first key in the map's iteration order, so at least one allowed
                // condition must exist.
                return conditionOracle.getAllowedConditions().keySet().iterator().next();
            }

            @Override
            public String getArgument() {
                return null;
            }
        });
        // A separate copy, so edits to the test-step template do not change the item template.
        defaultTestStepsCondition = defaultCondition.myClone();
    }

    private void createDefaultColumnModels() {
        ExcelImportFieldOracle oracle = fieldOraclesMap.get(type);
        for (Map.Entry<String, ExcelImportColumnInfo> info: columnsInfo.entrySet()) {
            columnModels.put(info.getKey(), new ExcelImportColumnRuleModel(info.getValue(), oracle));
        }
    }

    /**
     * Types, oracles and column info are shared by reference, while conditions and column models
     * are cloned, so editing the copy leaves this rule unchanged. The view, the ignored-column
     * lists and importFromFollowingRows are not carried over, so the clone starts with false for
     * that flag.
     */
    public ExcelImportWorkItemRuleModel myClone() {
        ExcelImportWorkItemRuleModel result = new ExcelImportWorkItemRuleModel();
        result.types = types;
        result.fieldOraclesMap = fieldOraclesMap;
        result.columnsInfo = columnsInfo;
        result.conditionOracle = conditionOracle;
        result.type = type;
        result.conditionOperator = conditionOperator;
        result.testStepsConditionOperator = testStepsConditionOperator;
        result.defaultCondition = defaultCondition != null ? defaultCondition.myClone() : null;
        result.defaultTestStepsCondition = defaultTestStepsCondition != null ? defaultTestStepsCondition.myClone() : null;
        result.hierarchyColumn = hierarchyColumn;
        result.hierarchyType = hierarchyType;
        result.conditionModels = new ArrayList<ExcelImportConditionModel>();
        for (ExcelImportConditionModel conditionModel: this.conditionModels) {
            result.conditionModels.add(conditionModel.myClone());
        }
        result.testStepsConditionModels = new ArrayList<ExcelImportConditionModel>();
        for (ExcelImportConditionModel conditionModel: this.testStepsConditionModels) {
            result.testStepsConditionModels.add(conditionModel.myClone());
        }
        result.columnModels = new LinkedHashMap<String, ExcelImportColumnRuleModel>();
        for (Map.Entry<String, ExcelImportColumnRuleModel> entry: this.columnModels.entrySet()) {
            result.columnModels.put(entry.getKey(), entry.getValue().myClone());
        }
        return result;
    }

    // assumes that columns are same
    public void load(Loader loader) {
        // Runs first so the column models are converted to the loaded type's oracle before the
        // column loaders fill them. Any clearing of importFromFollowingRows here is then
        // overridden by the loader value below.
        typeChanged(loader.getType());
        hierarchyType = loader.getDocumentHierarchyType();
        hierarchyColumn = loader.getDocumentHierarchyColumn();
        conditionModels = loader.getConditions(conditionOracle);
        testStepsConditionModels = loader.getTestStepsConditions(conditionOracle);
        importFromFollowingRows = loader.isImportFromFollowingRows();
        if (conditionModels == null) {
            conditionModels = new ArrayList<ExcelImportConditionModel>();
        }
        if (testStepsConditionModels == null) {
            testStepsConditionModels = new ArrayList<ExcelImportConditionModel>();
        }
        // The operator is derived from list emptiness: an empty list gives ALWAYS whatever the
        // flag says, so a saved ANY or ALL rule without conditions reloads as ALWAYS.
        if (conditionModels.isEmpty()) {
            conditionOperator = ConditionOperator.ALWAYS;
        } else {
            conditionOperator = loader.isAllConditionsRequired() ? ConditionOperator.ALL : ConditionOperator.ANY;
        }
        if (testStepsConditionModels.isEmpty()) {
            testStepsConditionOperator = ConditionOperator.ALWAYS;
        } else {
            testStepsConditionOperator = loader.isAllTestStepConditionsRequired() ? ConditionOperator.ALL : ConditionOperator.ANY;
        }
        // Loaded columns minus current columns. Example: loader [A, B, X] against columns {A, B,
        // C} gives [X].
        ignoredColumsInConfiguration = new ArrayList<String>(loader.getColumns());
        ignoredColumsInConfiguration.removeAll(columnModels.keySet());
        ignoredColumsInConditions = new ArrayList<String>();
        if (conditionModels != null) {
            for (ExcelImportConditionModel conditionModel: conditionModels) {
                ignoredColumsInConditions.addAll(conditionModel.getIgnoredColumnsInConfiguration());
            }
        }
        if (testStepsConditionModels != null) {
            for (ExcelImportConditionModel conditionModel: testStepsConditionModels) {
                ignoredColumsInConditions.addAll(conditionModel.getIgnoredColumnsInConfiguration());
            }
        }
        // Only current columns are loaded, so settings for columns missing from the sheet are
        // dropped.
        for (Map.Entry<String, ExcelImportColumnRuleModel> entry: columnModels.entrySet()) {
            ExcelImportColumnRuleModel.Loader columnLoader = loader.getColumnLoader(entry.getKey());
            if (columnLoader != null) {
                entry.getValue().loadFrom(columnLoader);
            }
        }
    }

    /**
     * Conditions are written only when their operator is not ALWAYS, so switching to ALWAYS
     * discards the list on save. Column rules are written only when shouldBePersisted is true.
     */
    public void persist(Persistor persistor) {
        persistor.setType(type);
        persistor.setDocumentHierarchy(hierarchyType, hierarchyColumn);
        if (conditionOperator != ConditionOperator.ALWAYS) {
            persistor.setAllConditionsRequired(conditionOperator == ConditionOperator.ALL);
            for (ExcelImportConditionModel conditionModel: conditionModels) {
                ExcelImportConditionModel.Persistor conditionPersistor = persistor.addCondition();
                conditionModel.persist(conditionPersistor);
            }
        }
        persistor.setImportFromFollowingRows(importFromFollowingRows);
        if (testStepsConditionOperator != ConditionOperator.ALWAYS) {
            persistor.setAllTestStepConditionsRequired(testStepsConditionOperator == ConditionOperator.ALL);
            for (ExcelImportConditionModel conditionModel: testStepsConditionModels) {
                ExcelImportConditionModel.Persistor conditionPersistor = persistor.addTestStepsCondition();
                conditionModel.persist(conditionPersistor);
            }
        }
        for (Map.Entry<String, ExcelImportColumnRuleModel> entry: columnModels.entrySet()) {
            ExcelImportColumnRuleModel columnModel = entry.getValue();
            if (columnModel.shouldBePersisted()) {
                ExcelImportColumnRuleModel.Persistor columnPersistor = persistor.getColumnPersistor(entry.getKey());
                columnModel.persist(columnPersistor);
            }
        }
    }

    // view
    public void connect(ExcelImportWorkItemRuleView view) {
        // Stored before anything else because the handlers called below write to this.view.
        this.view = view;
        view.connect(this);
        // set initial state/description
        view.setTypeAndAllowed(type, types);
        view.setConditionOperatorAndAllowed(conditionOperator, getAllowedOperators());
        view.setTestStepsConditionOperatorAndAllowed(testStepsConditionOperator, getAllowedOperators());
        // Runs after the operators are pushed, and may insert the default condition before the
        // condition list is shown.
        handleConditionOperatorChange(); // handle default condition
        handleTestStepConditionOperatorChange(); // handle default test step condition
        handleImportFollowingRows(importFromFollowingRows);
        // The returned views are expected in the same order as the names passed, because the loop
        // pairs them with columnsInfo keys by position. If there are more views than columns,
        // iterator.next throws NoSuchElementException.
        List<ExcelImportColumnRuleView> columnViews = view.setColumns(new ArrayList<String>(columnsInfo.keySet()));
        view.setHierarchy(hierarchyType, hierarchyColumn);
        Iterator<String> iterator = columnsInfo.keySet().iterator();
        for (ExcelImportColumnRuleView columnRuleView: columnViews) {
            String column = iterator.next();
            columnModels.get(column).connect(columnRuleView);
        }
    }

    /**
     * The LinkedHashMap keeps ALWAYS, ANY, ALL as the display order, with localized labels.
     */
    private LinkedHashMap<ConditionOperator, String> getAllowedOperators() {
        LinkedHashMap<ConditionOperator, String> result = new LinkedHashMap<ConditionOperator, String>();
        result.put(ConditionOperator.ALWAYS, Localization.getString("dialog.excelImport.page2.conditionsOperator.always.label"));
        result.put(ConditionOperator.ANY, Localization.getString("dialog.excelImport.page2.conditionsOperator.any.label"));
        result.put(ConditionOperator.ALL, Localization.getString("dialog.excelImport.page2.conditionsOperator.all.label"));
        return result;
    }

    // handlers

    public void typeChanged(String type) {
        // An equal type is a no-op, so the column models are not converted again.
        if (JSSharedUtil.areStringsEqual(this.type, type)) {
            return;
        }
        this.type = type;
        // type must be a key of fieldOraclesMap, because the oracle is dereferenced below.
        ExcelImportFieldOracle oracle = fieldOraclesMap.get(type);
        Collection<ExcelImportColumnRuleModel> values = columnModels.values();
        for (ExcelImportColumnRuleModel columnModel: values) {
            columnModel.convert(oracle);
        }
        // Clears the flag and, if a view is connected, the checkbox when the new type has no test
        // steps.
        if (!oracle.hasTestSteps()) {
            importFromFollowingRows = false;
            if (view != null) {
                view.setImportFollowingRowsCheckbox(false);
            }
        }
    }

    public void conditionOperatorChanged(ConditionOperator value) {
        conditionOperator = value;
        handleConditionOperatorChange();
    }

    public void testStepConditionOperatorChanged(ConditionOperator value) {
        testStepsConditionOperator = value;
        handleTestStepConditionOperatorChange();
    }

    /**
     * Adds the template instance itself rather than a copy, so later edits to that row also change
     * defaultCondition.
     */
    private void handleConditionOperatorChange() {
        boolean visible = conditionOperator != ConditionOperator.ALWAYS;
        if (visible && conditionModels.isEmpty()) {
            conditionModels.add(defaultCondition);
        }
        view.setConditionsVisible(visible);
        handleConditionsStateChange();
    }

    private void handleTestStepConditionOperatorChange() {
        boolean visible = testStepsConditionOperator != ConditionOperator.ALWAYS;
        if (visible && testStepsConditionModels.isEmpty()) {
            testStepsConditionModels.add(defaultTestStepsCondition);
        }
        view.setTestStepsConditionsVisible(visible);
        handleTestStepsConditionsStateChange();
    }

    /**
     * Reads the edits in both condition lists from the view before re-rendering, so changes not
     * yet read are not lost.
     */
    private void handleConditionsStateChange() {
        readConditionsStateFromView();
        view.setConditions(conditionModels);
    }

    private void handleTestStepsConditionsStateChange() {
        readConditionsStateFromView();
        view.setTestStepsConditions(testStepsConditionModels);
    }

    private void handleImportFollowingRows(boolean checked) {
        view.setImportFollowingRowsCheckbox(checked);
    }

    public void addCondition() {
        // Requires a non-empty list: get(-1) throws on an empty one. The last row's view state is
        // read first, so the new row starts as a copy of its current values.
        ExcelImportConditionModel last = conditionModels.get(conditionModels.size() - 1);
        last.readStateFromView();
        conditionModels.add(last.myClone());
        handleConditionsStateChange();
    }

    public void removeCondition(ExcelImportConditionModel condition) {
        // Removal uses equals; removing the last row leaves the list empty without changing the
        // operator.
        conditionModels.remove(condition);
        handleConditionsStateChange();
    }

    public void addTestStepsCondition() {
        // Same rule as addCondition: the list must be non-empty, and the new row copies the last
        // row's current view values.
        ExcelImportConditionModel last = testStepsConditionModels.get(testStepsConditionModels.size() - 1);
        last.readStateFromView();
        testStepsConditionModels.add(last.myClone());
        handleTestStepsConditionsStateChange();
    }

    public void removeTestStepsCondition(ExcelImportConditionModel condition) {
        testStepsConditionModels.remove(condition);
        handleTestStepsConditionsStateChange();
    }

    // helpers

    public void readStateFromView() {
        // Pulls conditions, column mappings and hierarchy from the view into the model; a
        // connected view is required.
        readConditionsStateFromView();
        for (ExcelImportColumnRuleModel columnModel: columnModels.values()) {
            columnModel.readStateFromView();
        }
        readWorkItemHierarchy();
    }

    private void readWorkItemHierarchy() {
        hierarchyType = view.getHierarchyType();
        hierarchyColumn = view.getHierarchyColumn();
    }

    private void readConditionsStateFromView() {
        for (ExcelImportConditionModel conditionModel: conditionModels) {
            conditionModel.readStateFromView();
        }
        for (ExcelImportConditionModel conditionModel: testStepsConditionModels) {
            conditionModel.readStateFromView();
        }
    }

    // validation

    public void validate(List<String> messages) {
        // Each check returns a localized message or null; addValidationMessage skips nulls and
        // messages already in the list.
        addValidationMessage(messages, checkTitleOrDecsriptionSelected());
        addValidationMessage(messages, checkDuplicateFieldMapping());
    }

    private void addValidationMessage(List<String> messages, String message) {
        if (message != null && !messages.contains(message)) {
            messages.add(message);
        }
    }

    private String checkTitleOrDecsriptionSelected() {
        List<String> fieldIds = new ArrayList<String>();
        for (ExcelImportColumnRuleModel columnModel : columnModels.values()) {
            if (columnModel.isFieldSelected()) {
                String fieldId = columnModel.getFieldId();
                fieldIds.add(fieldId);
            }
        }
        // Passes when either field id is mapped by any column.
        if (!fieldIds.contains("title") && !fieldIds.contains("description")) {
            return Localization.getString("dialog.excelImport.page2.mapTitleOrDescription");
        }
        return null;
    }

    /**
     * Every occurrence after the first is recorded, except for "comments". Example: title, status,
     * status, comments, comments, status gives [status, status], so the message names the status
     * label twice.
     */
    private String checkDuplicateFieldMapping() {
        List<String> fieldIds = new ArrayList<String>();
        List<String> duplicateFieldIds = new ArrayList<String>();
        for (ExcelImportColumnRuleModel columnModel : columnModels.values()) {
            if (columnModel.isFieldSelected()) {
                String fieldId = columnModel.getFieldId();
                if (!fieldIds.contains(fieldId)) {
                    fieldIds.add(fieldId);
                } else if (!"comments".equals(fieldId)) {
                    duplicateFieldIds.add(fieldId);
                }
            }
        }
        if (!duplicateFieldIds.isEmpty()) {
            // The joining separator is localized too.
            String separator = Localization.getString("definition.commaSpace");
            Collection<String> duplicateFieldNames = new ArrayList<String>();
            for (String fieldId : duplicateFieldIds) {
                duplicateFieldNames.add(JSSharedUtil.getFieldLabel("WorkItem", fieldId));
            }
            return Localization.getString("dialog.excelImport.page2.duplicateFieldMapping",
                    JSSharedUtil.join(duplicateFieldNames, separator));
        }
        return null;
    }

    // accessors
    public ArrayList<String> getIgnoredColumsInConfiguration() {
        // Null until load runs.
        return ignoredColumsInConfiguration;
    }

    public ArrayList<String> getIgnoredColumsInConditions() {
        return ignoredColumsInConditions;
    }

    public HierarchyType getHierarchyType() {
        return hierarchyType;
    }

    public String getHierarchyColumn() {
        return hierarchyColumn;
    }

    public ExcelImportFieldOracle getOracle(String type) {
        return fieldOraclesMap.get(type);
    }

    /**
     * Changes only the model; unlike typeChanged, it does not update the view checkbox.
     */
    public void setImportFromFollowingRows(boolean importFromFollowingRows) {
        this.importFromFollowingRows = importFromFollowingRows;
    }
}
