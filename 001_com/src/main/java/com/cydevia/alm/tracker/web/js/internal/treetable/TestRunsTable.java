/*
 * Configures a multi-select query table for test runs. It supplies the config ids under which
 * column and sort settings are kept, a default column set that is built once, a default sort on
 * "created", and a field list that always holds "id". The constructor turns on multi-select before
 * the table is built and initialized, then registers the column-change callback. Loaded data
 * reaches the base handler only when it answers the current query. updateTable replaces a query
 * that JSSharedUtil reports as empty with "" before handing it on.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunsTable extends CustomizableTable<JSTestRun> {

    /**
     * Static cache shared by every TestRunsTable instance: filled on the first
     * generateDefaultColumns call and returned unchanged afterwards, so any change made to this
     * map is seen by all tables.
     */
    private static Map<String, JSUIOQueryTable.ColumnInfo> defaultColumns;

    @NotNull
    @Override
    protected String getColumnsConfigId() {
        return "com.cydevia.tracker.tableSettings.testrun.columns";
    }

    @NotNull
    @Override
    protected String getSortConfigId() {
        return "com.cydevia.tracker.tableSettings.testrun.sort";
    }

    public TestRunsTable() {
        // Set on the model before createDefaultTable and init run, so the table is built with
        // multi-select already on.
        this.model.setMultiselectable(true);
        createDefaultTable();
        init();
        addColumnChangedCallback();
    }

    @Override
    protected void dataLoaded(JSUIOTableData data) {
        // ignore results of queries that are no longer the current one
        if (actualQuery != null && !actualQuery.equals(data.resultId)) return;
        super.dataLoaded(data);
    }

    @NotNull
    @Override
    protected Map<String, JSUIOQueryTable.ColumnInfo> generateDefaultColumns() {
        // The LinkedHashMap keeps insertion order, so the default columns appear as status, id,
        // title, type, groupId, author, created, finishedOn, with labels read from the TestRun
        // field labels.
        if (defaultColumns == null) {
            defaultColumns = new LinkedHashMap<>();
            defaultColumns.put("status", new JSUIOQueryTable.ColumnInfo("status", JSSharedUtil.getFieldLabel("TestRun", "status"), true, false, 90, "left"));
            defaultColumns.put("id", new JSUIOQueryTable.ColumnInfo("id", JSSharedUtil.getFieldLabel("TestRun", "id"), true, true, 200, "left"));
            defaultColumns.put("title", new JSUIOQueryTable.ColumnInfo("title", JSSharedUtil.getFieldLabel("TestRun", "title"), true, true, 390, "left"));
            defaultColumns.put("type", new JSUIOQueryTable.ColumnInfo("type", JSSharedUtil.getFieldLabel("TestRun", "type"), true, false, 90, "left"));
            defaultColumns.put("groupId", new JSUIOQueryTable.ColumnInfo("groupId", JSSharedUtil.getFieldLabel("TestRun", "groupId"), true, false, 150, "left"));
            defaultColumns.put("author", new JSUIOQueryTable.ColumnInfo("author", JSSharedUtil.getFieldLabel("TestRun", "author"), true, false, 120, "left"));
            defaultColumns.put("created", new JSUIOQueryTable.ColumnInfo("created", JSSharedUtil.getFieldLabel("TestRun", "created"), true, false, 120, "left"));
            defaultColumns.put("finishedOn", new JSUIOQueryTable.ColumnInfo("finishedOn", JSSharedUtil.getFieldLabel("TestRun", "finishedOn"), true, false, 120, "left"));
        }
        return defaultColumns;
    }

    @Override
    protected JSTableColumnModel<JSTestRun> createColumnModel(@NotNull String key, @Nullable String label) {
        // Only the "records" key gets a column model built here from the configured visibility,
        // width and alignment; every other key uses the base implementation.
        if ("records".equals(key)) {
            return new JSUIOQueryTable.JSTableColumnModelImpl(this.columnsModel, getConfiguredColVisible(key), false, false, getConfiguredColWidth(key), false,
                    getConfiguredColAlign(key), key, label);
        } else {
            return super.createColumnModel(key, label);
        }
    }

    @Override
    protected ArrayList<String> getFieldIds() {
        ArrayList<String> result = super.getFieldIds();
        // Appends "id" only when it is absent, so no duplicate is added: ["title"] becomes
        // ["title", "id"], and ["id", "title"] is left as is.
        if (!result.contains("id")) {
            result.add("id");
        }
        return result;
    }

    @Override
    protected String[] getDefaultSortingKeys() {
        return new String[] {"created" };
    }

    @Override
    protected String getPrototypeName() {
        return "TestRun";
    }

    @Override
    public void updateTable(String query) {
        String result = "";
    // Example: null or "" turns into "", while "status:open" is passed through unchanged.
    if (!JSSharedUtil.isEmptyString(query)) {
            result = query;
    }
        super.updateTable(result);
    }

}
