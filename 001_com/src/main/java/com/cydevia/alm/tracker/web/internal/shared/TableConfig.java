package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the column layout and sort order of a tracker table. The ID constants are the setting
 * keys, for example "com.cydevia.tracker.tableSettings.columns" for the columns.
 */
public class TableConfig implements Serializable {

    public static final String CONFIG_ID = "com.cydevia.tracker.tableSettings";
    public static final String COLS_ID = CONFIG_ID + ".columns";
    public static final String SORT_ID = CONFIG_ID + ".sort";
    
    public ArrayList<JSTableColumn> columns;
    public ArrayList<JSTableSortColumn> sortColumns;
}
