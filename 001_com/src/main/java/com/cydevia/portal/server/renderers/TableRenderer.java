/*
 * Renders query results, or a given list of UI values, as one HTML table whose markup is produced
 * by the items themselves. The query path first widens the requested columns with the fields
 * needed for rendering. It then queries and passes the loaded items to the list renderer.
 */
package com.cydevia.portal.server.renderers;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TableRenderer {

    public static String renderTable (String prototype, IScope scope, String query, List<String> columnsIds, String sorting, boolean withLinks, boolean wrap){
        List<String> queryColumnIds = getNeededFieldIs(prototype, columnsIds);
        JSUIOTableData data = PObjectTableDataProvider.queryInstances(prototype, query, sorting, queryColumnIds, Collections.<String>emptyList(), -1, true, scope, null);
        List<? extends IJSUIValue> items =  data.fullLoadedItems;
        return renderTable(items, columnsIds, withLinks, wrap);
    }

    public static String renderTable(List<? extends IJSUIValue> items, List<String> columnsIds, boolean withLinks, boolean wrap){
        IHTMLBuilder builder = (IHTMLBuilder) ServerUiContext.getInstance().createHtmlBuilderFor().forFrame();
        // The first item writes the table start and header row, every item writes a data row, and
        // the last item writes the table end. A single item does all three, and an empty list
        // writes no table markup.
        for (int i=0; i < items.size(); i++){
            IJSUIValue jsobject = items.get(i);
            if (i == 0){
                jsobject.renderTableStart(builder);
                jsobject.renderTableHeaderRow(builder, columnsIds, wrap);
            }
            jsobject.renderTableDataRow(builder, columnsIds, withLinks, wrap);
            if (i == items.size()-1){
                jsobject.renderTableEnd(builder);
            }
        }
        return builder.toString();
    }


    public static List<String> getNeededFieldIs(String prototype, List<String> columnsIds){
        // LinkedHashSet keeps the column order and drops duplicates; for WorkItem, the rendering
        // fields are appended after the requested columns.
        Set<String> set = new LinkedHashSet<String>(columnsIds);
        if ("WorkItem".equals(prototype)){
            set.addAll(new JSWorkItem().getFieldIdsForRendering());
        }
        List<String> queryColumnIds = new ArrayList<String>(set);
        return queryColumnIds;
    }

}
