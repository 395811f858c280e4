/*
 * Metadata for an extractor: its id, label, tooltip and argument kind.
 */
package com.cydevia.alm.tracker.importer.docanalysis.rules;

public interface IValueExtractorDescriptor {
    String getId();
    String getName();
    String getTooltip();
    ArgumentType getArgumentType();
}
