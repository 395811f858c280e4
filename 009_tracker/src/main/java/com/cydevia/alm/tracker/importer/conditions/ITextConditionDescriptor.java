package com.cydevia.alm.tracker.importer.conditions;

/**
 * Describes a registered text condition: its id and whether it takes an argument.
 */
public interface ITextConditionDescriptor {

    String getId();

    boolean hasArgument();
}
