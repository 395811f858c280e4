package com.cydevia.alm.tracker.importer.docanalysis.configuration;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Rule order is kept; the analyzer sees rules in list order.
 */
public interface IConfiguration {

    /**
     * Get the ordered list of workitem rules defined in the configuration
     * 
     * @return non-null, list of rules
     */
    @NotNull
    List<IImportRule> getImportRules();

}
