/*
 * Keeps a list of columns, each an id with an integer width, and converts it to and from text such
 * as "name:120,title:80". inititFromSerialized starts from a fresh empty list, splits on commas
 * and keeps each piece that ColumnInfo accepts; serialize joins them back with commas. The format
 * assumes ids contain neither ':' nor ','.
 */
package com.cydevia.portal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.List;

public class ExtParameterColumns implements IExtendedParameter {
    public static class ColumnInfo implements IsSerializable {

        public String id;
        public int width;

        public ColumnInfo() {
            // serialization constructor
        }

        public ColumnInfo(String id, int width) {
            this.id = id;
            this.width = width;
        }

        public String serialize() {
            return id + ":" + width;
        }

        /**
         * Needs at least two ':'-separated parts, and extra parts are ignored: "a:10:x" gives id a
         * and width 10, while "a" is rejected and leaves the instance unchanged.
         */
        public boolean inititFromSerialized(String str) {
            String[] parts = str.split(":");
            if (parts.length < 2) {
                return false;
            }

            id = parts[0];
            try {
                width = Integer.parseInt(parts[1]);
            } catch (final NumberFormatException e) {
                // A width that is not an integer falls back to 40, so "title:abc" yields width 40
                // instead of being dropped.
                width = 40;
            }
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ColumnInfo) {
                ColumnInfo info = (ColumnInfo)obj;
                if (JSSharedUtil.areEqual(id, info.id) && width == info.width) {
                    return true;
                }
            }
            return false;
        }
    }

    private ArrayList<ColumnInfo> columns;

    @Override
    public void inititFromSerialized(String str) {
        // Resetting first means a null input leaves an empty list, never the previous columns; an
        // empty string also yields one, since its single empty piece is rejected.
        setColumns(new ArrayList<ColumnInfo>());
        if (str == null) {
            return;
        }
        String[] parts = str.split(",");
        for (String columnStr : parts) {
            ColumnInfo ci = new ColumnInfo();
            if (ci.inititFromSerialized(columnStr)) {
                getColumns().add(ci);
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
            res += ci.serialize();
        }
        return res;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ExtParameterColumns) {
            if (JSSharedUtil.areEqual(getColumns(), ((ExtParameterColumns)other).getColumns())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same join as serialize but with ", " and a placeholder when the list is null or empty, so
     * the result is for display, not for parsing back.
     */
    @Override
    public String toString() {
        String res = "";
        if (getColumns() == null || getColumns().size() == 0) {
            return "{Empty Columns}";
        }

        boolean first = true;
        for (final Object element : getColumns()) {
            ColumnInfo ci = (ColumnInfo)element;
            if (first) {
                first = false;
            } else {
                res += ", ";
            }
            res += ci.serialize();
        }
        return res;
    }

    public void setColumns(List<ColumnInfo> columns) {
        // Copies the given list into a new ArrayList, so later changes to the caller's list do not
        // reach this parameter; null stays null.
        this.columns = (columns == null ? null : new ArrayList<ColumnInfo>(columns));
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }
}
