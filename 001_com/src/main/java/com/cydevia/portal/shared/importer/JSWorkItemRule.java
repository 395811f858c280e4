/*
 * Describes how one work item type is picked out during import: a start junction with start
 * conditions, a continue junction with continue conditions, field rules, a column-to-field mapping
 * and section-layout settings. The condition lists and field rules start empty and have getters
 * only, so callers fill them in place; the mapping can also be replaced whole. The static is()
 * check lets code holding a plain ImportRule tell this kind apart.
 */
package com.cydevia.portal.shared.importer;

import com.cydevia.portal.shared.JSEnumOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSWorkItemRule extends ImportRule {

    private JSEnumOption wiType;
    private JSConditionsJunction startJunction;
    private List<JSCondition> startConditions = new ArrayList<JSCondition>();
    private JSConditionsJunction continueJunction;
    private List<JSCondition> continueConditions = new ArrayList<JSCondition>();
    private List<JSFieldRule> fieldRules = new ArrayList<JSFieldRule>();
    /**
     * A LinkedHashMap keeps entries in insertion order, so iteration follows the order in which
     * columns were mapped.
     */
    private Map<String, String> columnToFieldMapping = new LinkedHashMap<String, String>();
    private boolean sectionLayout;
    private String layoutFieldsAtStart;
    private String layoutFieldsAtEnd;

    public void setWorkItemType(JSEnumOption wiType) {
        this.wiType = wiType;
    }

    public JSEnumOption getWorkItemType() {
        return wiType;
    }

    public void setStartJunction(JSConditionsJunction conditionsJunction) {
        startJunction = conditionsJunction;
    }

    public JSConditionsJunction getStartJunction() {
        return startJunction;
    }

    public List<JSCondition> getStartConditions() {
        return startConditions;
    }

    public void setContinueJunction(JSConditionsJunction conditionsJunction) {
        continueJunction = conditionsJunction;
    }

    public JSConditionsJunction getContinueJunction() {
        return continueJunction;
    }

    public List<JSCondition> getContinueConditions() {
        return continueConditions;
    }

    public List<JSFieldRule> getFieldRules() {
        return fieldRules;
    }

    public boolean isSectionLayout() {
        return sectionLayout;
    }

    public void setSectionLayout(boolean sectionLayout) {
        this.sectionLayout = sectionLayout;
    }

    public String getLayoutFieldsAtStart() {
        return layoutFieldsAtStart;
    }

    public void setLayoutFieldsAtStart(String layoutFieldsAtStart) {
        this.layoutFieldsAtStart = layoutFieldsAtStart;
    }

    public String getLayoutFieldsAtEnd() {
        return layoutFieldsAtEnd;
    }

    public void setLayoutFieldsAtEnd(String layoutFieldsAtEnd) {
        this.layoutFieldsAtEnd = layoutFieldsAtEnd;
    }

    @NotNull
    public Map<String, String> getColumnToFieldMapping() {
        return columnToFieldMapping;
    }

    /**
     * Stores the caller's map itself, not a copy, replacing the initial empty one.
     */
    public void setColumnToFieldMapping(@NotNull Map<String, String> columnToFieldMapping) {
        this.columnToFieldMapping = columnToFieldMapping;
    }

    /**
     * Type test on the ImportRule hierarchy; it returns false for any other subclass.
     */
    public static boolean is(@NotNull ImportRule rule) {
        return rule instanceof JSWorkItemRule;
    }
}
