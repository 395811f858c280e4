/*
 * Defines the surface the rule model drives. The model calls the setters to push its type,
 * operators, conditions, columns and hierarchy, and reads hierarchy choices back through the
 * getters. connect gives the view the model, so user actions can call its handlers such as
 * typeChanged or addCondition.
 */
package com.cydevia.alm.ui.shared.importer;

import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public interface ExcelImportWorkItemRuleView {
    /**
     * The model's connect calls this before any setter.
     */
    void connect(ExcelImportWorkItemRuleModel model);

    void setTypeAndAllowed(String type, ArrayList<JSTypeOption> allowedTypes);

    void setConditionOperatorAndAllowed(ExcelImportWorkItemRuleModel.ConditionOperator operator,
                                        LinkedHashMap<ExcelImportWorkItemRuleModel.ConditionOperator, String> allowedOperators);

    void setTestStepsConditionOperatorAndAllowed(ExcelImportWorkItemRuleModel.ConditionOperator operator,
            LinkedHashMap<ExcelImportWorkItemRuleModel.ConditionOperator, String> allowedOperators);

    void setConditionsVisible(boolean visible);

    void setTestStepsConditionsVisible(boolean visible);

    /**
     * Receives the model's live list, which later add and remove calls change.
     */
    void setConditions(ArrayList<ExcelImportConditionModel> conditions);

    void setTestStepsConditions(ArrayList<ExcelImportConditionModel> conditions);

    /**
     * Must return one column view per name, in the same order, because the model pairs them by
     * position.
     */
    List<ExcelImportColumnRuleView> setColumns(List<String> columns);

    void setHierarchy(ExcelImportWorkItemRuleModel.HierarchyType hierarchyType, String hierarchyColumn);

    /**
     * Read by the model in readStateFromView to replace its stored hierarchy type and column.
     */
    ExcelImportWorkItemRuleModel.HierarchyType getHierarchyType();

    String getHierarchyColumn();

    void setImportFollowingRowsCheckbox(boolean checked);
}
