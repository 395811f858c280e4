/*
 * Metadata for a condition: its id, labels and tooltips for plain and negated forms, and its
 * argument kind.
 */
package com.cydevia.alm.tracker.importer.docanalysis.rules;

public interface IParagraphConditionDescriptor {
    String getId();
    String getName();
    String getTooltip();
    String getNegativeName();
    String getNegativeTooltip();
    ArgumentType getArgumentType();
}
