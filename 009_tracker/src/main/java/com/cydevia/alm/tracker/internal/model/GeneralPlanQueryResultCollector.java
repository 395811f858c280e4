/*
 * Adapts a JDBC ResultSet to PlanQueryResultCollector by reading fixed column labels from the
 * current row. Callers must get true from next() before reading; SQLException passes through, and
 * the result set is not closed here.
 */
package com.cydevia.alm.tracker.internal.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GeneralPlanQueryResultCollector implements PlanQueryResultCollector {

    @NotNull
    private final ResultSet results;

    public GeneralPlanQueryResultCollector(@NotNull ResultSet results) {
        this.results = results;
    }

    @Override
    public boolean next() throws SQLException {
        return results.next();
    }
    
    @Nullable
    @Override
    public String getWiUri() throws SQLException {
        // getString returns null for SQL NULL, hence the Nullable getters.
        return results.getString("uriValue");
    }
    
    @Nullable
    @Override
    public String getWiType() throws SQLException {
        return results.getString("typeValue");
    }
    
    @Nullable
    @Override
    public String getProjectId() throws SQLException {
        return results.getString("projectId");
    }
    
    @Nullable
    @Override
    public String getWiPk() throws SQLException {
        return results.getString("pkValue");
    }
}
