/*
 * Keeps an ordered list of sort columns, each an id with a direction, and converts it to and from
 * text such as "name,~date", where a leading '~' marks descending. inititFromSerialized starts
 * from a fresh empty list, splits on commas, skips empty pieces and lets each ColumnInfo parse the
 * rest; serialize writes the same form directly from the fields.
 */
package com.cydevia.portal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.List;

public class ExtParameterSorting implements IExtendedParameter {
    public static class ColumnInfo implements IsSerializable {

        public String id;
        public boolean ascendingSort;

        public ColumnInfo() {
            // serialization constructor
        }

        public ColumnInfo(String id, boolean ascendingSort) {
            this.id = id;
            this.ascendingSort = ascendingSort;
        }

        public String serialize() {
            return ascendingSort ? id : "~" + id;
        }

        /**
         * Relies on being called on a new instance: a '~' prefix sets only the id and leaves
         * ascendingSort at its default false. A lone "~" or an empty string is rejected.
         */
        public boolean inititFromSerialized(String str) {
            if (str.length() == 0) {
                return false;
            }

            if (str.startsWith("~")) {
                if (str.length() == 1) {
                    return false;
                }
                id = str.substring(1);
            } else {
                ascendingSort = true;
                id = str;
            }
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ColumnInfo) {
                ColumnInfo info = (ColumnInfo)obj;
                if (JSSharedUtil.areEqual(id, info.id) && ascendingSort == info.ascendingSort) {
                    return true;
                }
            }
            return false;
        }
    }

    private ArrayList<ColumnInfo> columns;

    @Override
    public void inititFromSerialized(String str) {
        // Reset before the null check, so null input gives an empty list rather than keeping old
        // columns.
        setColumns(new ArrayList<ColumnInfo>());
        if (str == null) {
            return;
        }

        // Example: "name,~date,,~" yields name ascending and date descending; the empty piece is
        // skipped and the lone '~' rejected.
        String[] parts = str.split(",");

        for (String columnStr : parts) {
            if (columnStr.length() > 0) {
                ColumnInfo ci = new ColumnInfo();
                if (ci.inititFromSerialized(columnStr)) {
                    getColumns().add(ci);
                }
            }
        }
    }

    @Override
    public String serialize() {
        String res = "";
        boolean first = true;
        for (final Object element : getColumns()) {
            ColumnInfo ci = (ColumnInfo)element;
            if (first) {
                first = false;
            } else {
                res += ",";
            }
            // Writes the same form as ColumnInfo.serialize, so the text parses back into equal
            // columns as long as ids hold no ',' and do not begin with '~'.
            if (!ci.ascendingSort) {
                res += "~";
            }
            res += ci.id;
        }
        return res;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ExtParameterSorting) {
            if (JSSharedUtil.areEqual(getColumns(), ((ExtParameterSorting)other).getColumns())) {
                return true;
            }
        }
        return false;
    }

    public void setColumns(List<ColumnInfo> columns) {
        // Copies into a new ArrayList; null stays null.
        this.columns = (columns == null ? null : new ArrayList<ColumnInfo>(columns));
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

}
