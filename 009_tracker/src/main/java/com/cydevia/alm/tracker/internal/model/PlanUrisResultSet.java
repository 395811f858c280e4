/*
 * Consumes the rows of a plan query once and sorts the work-item keys they carry into two groups.
 * splitUris walks the collector and records each key's URI. It then asks the statistics calculator
 * whether the row's project and type have a calculated-field configuration for at least one
 * planning field. Matching keys are grouped by project and then by type, and the rest go into a
 * flat set. The three getters return the internal collections themselves, so they are filled only
 * after splitUris has run.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PlanUrisResultSet {
    @NotNull
    private final Map<String, Map<String, Set<String>>> pksWithConfiguration = new HashMap<>();
    /**
     * Maps every row's key to its URI, whichever group the key lands in; a key seen twice keeps
     * the last URI.
     */
    private final Map<String, String> pks2uris = new HashMap<>();
    @NotNull
    private final Set<String> pksWithoutConfiguration = new HashSet<>();
    @NotNull
    private final PlanQueryResultCollector results;

    @NotNull
    private final PlanStatisticsCalculator statisticsCalculator;
    @NotNull
    private final Set<String> planningFields;

    public PlanUrisResultSet(@NotNull PlanQueryResultCollector results,
                             @NotNull PlanStatisticsCalculator statisticsCalculator) {
        super();
        this.results = results;
        this.statisticsCalculator = statisticsCalculator;
        // Fetched once here and reused for every row that hasConfiguration checks.
        planningFields = statisticsCalculator.getPlanningFields();
    }

    public void splitUris() throws SQLException {
        while (results.next()) {
            String wiType = results.getWiType();
            String uriValue = ObjectUtils.notNull(results.getWiUri());
            String pkValue = ObjectUtils.notNull(results.getWiPk());

            String projectId = ObjectUtils.notNull(results.getProjectId());

            pks2uris.put(pkValue, uriValue);
            // A row without a type cannot be looked up in the configuration, so its key goes
            // straight to the unconfigured set.
            if (wiType != null) {
                splitUrisWithType(wiType, pkValue, projectId);
            } else {
                pksWithoutConfiguration.add(pkValue);
            }
        }
    }

    private void splitUrisWithType(@NotNull String wiType, @NotNull String pkValue, @NotNull String projectId) {
        Map<String, CalculatedFieldsConfig.CalculatedFieldConfig> configurations = statisticsCalculator.getCalculatedFieldsConfigurations(projectId, wiType);
        if (hasConfiguration(configurations)) {
            addToMapWithConfiguration(pkValue, projectId, wiType);
        } else {
            pksWithoutConfiguration.add(pkValue);
        }
    }

    private boolean hasConfiguration(@NotNull Map<String, CalculatedFieldsConfig.CalculatedFieldConfig> configurations) {
        // Returns true as soon as one planning field has a config; for example, fields {a, b} with
        // only b configured give true. An empty planning-field set always gives false.
        for(String field : planningFields) {
            CalculatedFieldsConfig.CalculatedFieldConfig config = configurations.get(field);
            if(config != null) {
                return true;
            }
        }
        return false;
    }

    private void addToMapWithConfiguration(@NotNull String pk, @NotNull String projectId, @NotNull String wiType) {
        Map<String, Set<String>> type2uris = getType2Uris(projectId);
        Set<String> pks = type2uris.get(wiType);
        if (pks == null) {
            pks = new HashSet<>();
            type2uris.put(wiType, pks);
        }
        pks.add(pk);
    }

    @NotNull
    private Map<String, Set<String>> getType2Uris(@NotNull String projectId) {
        Map<String, Set<String>> type2uris = pksWithConfiguration.get(projectId);
        if (type2uris == null) {
            type2uris = new LinkedHashMap<>();
            pksWithConfiguration.put(projectId, type2uris);
        }
        return type2uris;
    }

    @NotNull
    public Map<String, Map<String, Set<String>>> getMappingWithConfigurations() {
        return pksWithConfiguration;
    }

    @NotNull
    public Map<String, String> getMappingPksUris() {
        return pks2uris;
    }

    @NotNull
    public Set<String> getPksWithoutConfiguration() {
        return pksWithoutConfiguration;
    }

}
