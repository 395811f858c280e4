/*
 * Cursor over plan work-item query rows: next moves to a row, and each getter reads one nullable
 * value from it.
 */
package com.cydevia.alm.tracker.internal.model;

import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public interface PlanQueryResultCollector {

    boolean next() throws SQLException;

    @Nullable
    String getWiUri() throws SQLException;

    @Nullable
    String getWiType() throws SQLException;

    @Nullable
    String getProjectId() throws SQLException;

    @Nullable
    String getWiPk() throws SQLException;

}
