package com.cydevia.alm.tracker.importer.docanalysis.configuration;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Header names in the table must match the keys of this mapping for the row to be imported.
 */
public interface IWorkItemRowRule extends IWorkItemRule {

    /**
     * Return mapping from column names to field ID's
     * 
     * @return non-null, mapping from columns to fields. Mapping may be empty.
     */
    @NotNull
    Map<String, String> getColumnToFieldMapping();
}
