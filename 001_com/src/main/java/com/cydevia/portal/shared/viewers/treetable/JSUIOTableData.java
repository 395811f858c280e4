/*
 * Carries the data for one table result as public fields with no logic of its own: default columns
 * and sort order, fully loaded items, remaining item URIs, hard-limit information, column tooltips
 * and a module revision.
 */
package com.cydevia.portal.shared.viewers.treetable;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class JSUIOTableData implements IsSerializable {

    public String resultId;
    public ArrayList<JSTableColumn> defaultColumns;
    public ArrayList<JSTableSortColumn> defaultSortColumns;
    public ArrayList<IJSUIObject> fullLoadedItems;
    public ArrayList<String> remainingItemUris;
    public boolean hardLimitApplied;
    public int hardLimit;
    public LinkedHashMap<String, String> columnTooltips;
    public String moduleRevision;

}
