/*
 * Import rule for a table of work items, holding an optional scope and junction, table conditions,
 * new and replace-table flags, and the JSWorkItemRule entries it contains. Most fields are public
 * and also have accessors, so direct writes and setter calls change the same state.
 */
package com.cydevia.portal.shared.importer;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSWorkItemsTableRule extends ImportRule {

    @Nullable
    private String tableScope;
    @Nullable
    public JSConditionsJunction tableJunction;
    @NotNull
    public List<JSCondition> tableConditions = new ArrayList<JSCondition>();
    /**
     * isNew has no accessor; it is read and written only as a field.
     */
    public boolean isNew;
    public boolean isReplaceTable;
    /**
     * Starts empty; setWiRules replaces the instance rather than copying into it.
     */
    @NotNull
    public StrictList<JSWorkItemRule> wiRules = new StrictListImpl<JSWorkItemRule>();

    public void setTableScope(@Nullable String tableScope) {
        this.tableScope = tableScope;
    }

    public void setTableJunction(@Nullable JSConditionsJunction tableJunction) {
        this.tableJunction = tableJunction;
    }

    @Nullable
    public JSConditionsJunction getTableJunction() {
        return tableJunction;
    }

    public boolean isReplaceTable() {
        return isReplaceTable;
    }

    public void setReplaceTable(boolean isReplaceTable) {
        this.isReplaceTable = isReplaceTable;
    }

    @NotNull
    public List<JSCondition> getTableConditions() {
        return tableConditions;
    }

    public void setTableConditions(@NotNull List<JSCondition> tableConditions) {
        this.tableConditions = tableConditions;
    }

    @NotNull
    public StrictList<JSWorkItemRule> getWiRules() {
        return wiRules;
    }

    public void setWiRules(@NotNull StrictList<JSWorkItemRule> wiRules) {
        this.wiRules = wiRules;
    }

    /**
     * Lets code holding a plain ImportRule tell a table rule apart from other subclasses.
     */
    public static boolean is(@NotNull ImportRule rule) {
        return rule instanceof JSWorkItemsTableRule;
    }

    @Nullable
    public String getTableScope() {
        return tableScope;
    }

}
