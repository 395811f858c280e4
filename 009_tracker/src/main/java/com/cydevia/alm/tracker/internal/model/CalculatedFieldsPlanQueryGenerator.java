/*
 * Builds one SQL query over plan work items. generate splits the collected primary keys by whether
 * their project and type have calculated field configs. It then calls three subclass hooks in a
 * fixed order and returns the text intermediateQuery holds afterwards. The hooks receive, in turn,
 * each project and type group with its pk-to-URI map, the pks without config, and every pk from
 * the full pk-to-URI mapping.
 */
package com.cydevia.alm.tracker.internal.model;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class CalculatedFieldsPlanQueryGenerator {

    @NotNull
    protected final PlanStatisticsCalculator statisticsCalculator;

    @NotNull
    protected final WithCalculatedFieldConfigurationQueryBuilder intermediateQuery;

    public CalculatedFieldsPlanQueryGenerator(@NotNull PlanStatisticsCalculator statisticsCalculator, @NotNull WithCalculatedFieldConfigurationQueryBuilder intermediateQuery) {
        this.statisticsCalculator = statisticsCalculator;
        this.intermediateQuery = intermediateQuery;
    }

    @NotNull
    public String generate(@NotNull PlanQueryResultCollector resultCollector) throws SQLException {
        PlanUrisResultSet results = new PlanUrisResultSet(resultCollector, statisticsCalculator);
        results.splitUris();
        buildAllWithConfiguration(results);
        buildAllWithoutConfiguration(results.getPksWithoutConfiguration());
        buildAll(results.getMappingPksUris().keySet());
        return intermediateQuery.toString();
    }

    private void buildAllWithConfiguration(@NotNull PlanUrisResultSet results) {
        Map<String/* proj */, Map<String/* type */, Set<String>>/* pks */> pksWithConfiguration = results.getMappingWithConfigurations();
        for (String project : pksWithConfiguration.keySet()) {
            Map<String, Set<String>> type2uris = pksWithConfiguration.get(project);
            for (String type : type2uris.keySet()) {
                buildWithConfiguration(project, type, filter(type2uris.get(type), results.getMappingPksUris()));
            }
        }
    }

    /**
     * Restricts pks2uris to the given pks. A pk missing from pks2uris is kept with a null URI,
     * e.g. pks {1,2} with map {1→u1} give {1→u1, 2→null}.
     */
    @NotNull
    private Map<String, String> filter(@NotNull Set<String> specificTypePks, @NotNull Map<String, String> pks2uris) {
        Map<String, String> result = new HashMap<String, String>();
        for (String pk : specificTypePks)
            result.put(pk, pks2uris.get(pk));
        return result;
    }

    protected abstract void buildWithConfiguration(@NotNull String projectId, @NotNull String typeId, @NotNull Map<String, String> pksToUris);

    protected abstract void buildAllWithoutConfiguration(@NotNull Set<String> pks);

    protected abstract void buildAll(@NotNull Set<String> pks);

}
