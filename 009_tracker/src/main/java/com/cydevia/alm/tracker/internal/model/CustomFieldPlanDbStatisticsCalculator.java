/*
 * Computes plan statistics for plans estimated by a custom field. The constructor passes a query
 * generator, a row collector and the single planning field to calculateResult, and keeps the
 * statistics that result returns. The collector turns value rows and resolution rows into resolved
 * and unresolved counts and done and to-do sums. The column name constants are shared with the
 * query builders so that the generated SQL and the collector agree on names.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanStatistics;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.index.IDb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomFieldPlanDbStatisticsCalculator extends AbstractPlanDbStatisticsCalculator {

    static final String valueColumn = "groupedValue";
    static final String fieldNameColumn = "C_NAME";
    static final String wiUriColumn = "C_URI";
    static final String wiResolutionColumn = "C_RESOLUTION";
    static final String customFieldFlag = "customFieldFlag";
    //order is important!
    static final List<String> customFields = Arrays.asList("C_LONG_VALUE", "C_FLOAT_VALUE",
            "C_CURRENCY_VALUE", "C_DURATIONTIME_VALUE");
    @NotNull
    protected final String customFieldId;
    @NotNull
    private final IPlanStatistics result;

    public CustomFieldPlanDbStatisticsCalculator(@NotNull IPlan plan, @Nullable Long revision) {
        super(plan, revision);
        // Assigned before calculateResult because getPlanningFields reads it; a plan without an
        // estimation field fails here.
        customFieldId = ObjectUtils.notNull(plan.getEstimationField());
        result = calculateResult(new CustomFieldBasedCalculatedFieldsPlanQueryGenerator(this,
                plan, new WithCalculatedFieldConfigurationQueryBuilder()), createFinalDbWorker(),
                getPlanningFields());
    }

    @NotNull
    @Override
    public IPlanStatistics result() {
        return result;
    }

    @NotNull
    private IDb.DbWorker<IPlanStatistics> createFinalDbWorker() {
        return new DbWorkerImpl() {

            @Override
            protected void collectData(@NotNull ResultSet resultSet) throws Exception {
                // Keyed by the row's URI object, so a later value row for the same URI replaces
                // the earlier value.
                final Map<Object, Float> urisWithCF2Value = new LinkedHashMap<Object, Float>();

                while (resultSet.next()) {
                    Object uri = resultSet.getObject(wiUriColumn);
                    // Value rows only record a value, and resolution rows look it up, so a value
                    // counts only if its row came first. For example, value 5 for item A, then A's
                    // row with a non-null resolution, gives resolved 1 and doneValue 5. Item B
                    // with no value row adds the default estimate, or 0 when none is defined.
                    if (1 == resultSet.getInt(customFieldFlag)) {
                        urisWithCF2Value.put(uri, getValue(resultSet));
                    } else {
                        Float value = urisWithCF2Value.get(uri);
                        if (value == null) {
                            value = isDefaultEstimateDefined() ?
                                    getDefaultEstimate() : 0F;
                        }
                        if (isResolved(resultSet)) {
                            resolved++;
                            doneValue += value;
                        } else {
                            todoValue += value;
                            unresolved++;
                        }
                    }
                }
            }

            @Override
            protected boolean isResolved(@NotNull ResultSet resultSet) throws SQLException {
                // Any non-null resolution, including an empty string, counts as resolved.
                if (resultSet.getObject(wiResolutionColumn) != null) {
                    return true;
                }
                return false;
            }

            private float getValue(@NotNull ResultSet resultSet) throws SQLException {
                return resultSet.getFloat(valueColumn);
            }
        };
    }

    @NotNull
    @Override
    protected String buildQuery() {
        // Builds the plain query for the plan with a fresh generator.
        return new CustomFieldBasedCalculatedFieldsPlanQueryGenerator(
                this, plan, new WithCalculatedFieldConfigurationQueryBuilder()).buildCFQuery();
    }

    @NotNull
    @Override
    public Set<String> getPlanningFields() {
        // The estimation field is the only planning field.
        Set<String> fields = new HashSet<String>();
        fields.add(customFieldId);
        return fields;
    }
}
