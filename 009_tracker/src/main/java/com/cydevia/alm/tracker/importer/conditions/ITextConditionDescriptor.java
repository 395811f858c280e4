package com.cydevia.alm.tracker.importer.conditions;

/**
 * Describes a registered text condition: its id, whether it takes an argument, and the names and
 * tooltips shown for it and for its negation.
 */
public interface ITextConditionDescriptor {

    String getId();

    boolean hasArgument();

    String getName();

    String getTooltip();

    /**
     * Labels for the negated form of the condition.
     */
    String getNegativeName();

    String getNegativeTooltip();
}
