package com.cydevia.alm.tracker.importer.conditions;

import java.util.List;

/**
 * The text conditions that import rules can name by id.
 */
public interface IConditionsRegistry {

    /**
     * Null for an unknown id.
     */
    ITextCondition getTextCondition(String id);

    /**
     * In ConditionsRegistry, these come in registration order.
     */
    List<ITextConditionDescriptor> getTextConditionDescriptors();
}
