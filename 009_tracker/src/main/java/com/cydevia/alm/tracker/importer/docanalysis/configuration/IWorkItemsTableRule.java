package com.cydevia.alm.tracker.importer.docanalysis.configuration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IWorkItemsTableRule extends IImportRule {

    /**
     * Where the table condition is evaluated: against the whole table or only its header row.
     */
    enum TableConditionScope {
        TABLE, HEADING_ROW
    }

    boolean isReplaceTable();

    @NotNull
    List<IWorkItemRowRule> getRowRules();

    /** Condition under which the whole table must be imported(partially or fully).
     * If the condition fails, the table will not be imported and no workitems will be generated.
     */
    @Nullable
    ICondition getTableCondition();

    /**
     * Null when no scope is set. It only matters together with getTableCondition().
     */
    @Nullable
    TableConditionScope getTableConditionScope();

}
