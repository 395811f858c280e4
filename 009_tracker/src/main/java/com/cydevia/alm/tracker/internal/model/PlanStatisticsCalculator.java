/*
 * Supplies the per-project configuration that plan statistics depend on: calculated field settings
 * for a work item type, parent role ids, custom field ids and the planning field ids. All results
 * are non-null.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface PlanStatisticsCalculator {

    @NotNull
    public Map<String, CalculatedFieldsConfig.CalculatedFieldConfig> getCalculatedFieldsConfigurations(@NotNull String projectId,
	    @NotNull String typeId);
    
    @NotNull
    public Set<String> getParentRoles(@NotNull String projectId);

    @NotNull
    public Set<String> getCustomFieldIds(@NotNull String projectId);

    @NotNull
    public Set<String> getPlanningFields();

}
