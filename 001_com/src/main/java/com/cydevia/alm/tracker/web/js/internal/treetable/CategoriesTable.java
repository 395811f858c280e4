/*
 * Configures a query-driven tree table of categories. It supplies a lazily built, ordered set of
 * default columns and makes sure "id" and "name" are always among the requested field ids. Rows
 * sort by id unless told otherwise, and every scope change reruns the query from an empty query
 * string. The constructor calls createDefaultTable and then init, after the superclass
 * constructor.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.cydevia.alm.tracker.web.internal.shared.JSCategory;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class CategoriesTable extends JSUIOQueryTable<JSCategory> {
    
    /**
     * Static, so every CategoriesTable shares one map; it is filled on the first getDefaultColumns
     * call, which also resolves the localized headers only once.
     */
    private static Map<String, JSUIOQueryTable.ColumnInfo> defaultColumns;
    
    public CategoriesTable() {
        super();
        createDefaultTable();
        init();
    }

    @Override
    protected Map<String, JSUIOQueryTable.ColumnInfo> getDefaultColumns() {
        if (defaultColumns == null) {
            // LinkedHashMap keeps insertion order, so the columns appear as id, name, description,
            // with widths 90, 90 and 300.
            defaultColumns = new LinkedHashMap<String, JSUIOQueryTable.ColumnInfo>();
            defaultColumns.put("id", new ColumnInfo("id", Localization.getString("definition.id"), true, true, 90, "left"));
            defaultColumns.put("name", new ColumnInfo("name", Localization.getString("definition.name"), true, false, 90, "left"));
            defaultColumns.put("description", new ColumnInfo("description", Localization.getString("definition.description"), true, false, 300, "left"));
        }
        return defaultColumns;
    }
    
    @Override
    protected ArrayList<String> getFieldIds() {
        // Appends "id" and "name" only when they are absent, so a list that already holds them
        // gets no duplicates.
        ArrayList<String> result = super.getFieldIds();
        if (!result.contains("id")) {
            result.add("id");
        }
        if (!result.contains("name")) {
            result.add("name");
        }
        return result;
    }
    
    @Override
    protected String[] getDefaultSortingKeys() {
        return new String[] { "id" };
    }

    @Override
    protected JTreeModelNode<JSCategory> createNodeForRemaining(String uri) {
        return new JTreeModelNode<JSCategory>(uri, "", "", true, null, true, null, null);
    }

    @Override
    public void setScope(IScope scope) {
        super.setScope(scope);
        // The query is cleared before doQuery, so the table for the new scope is loaded unfiltered
        // rather than with the old scope's query.
        actualQuery = "";
        doQuery();
    }

    @Override
    protected String getPrototypeName() {
        return "Category";
    }
    
}
