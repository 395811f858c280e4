/*
 * Extends the tree query with loaded tree data and field IDs.
 */
package com.cydevia.alm.tracker.web.internal.shared.tree;

import java.util.ArrayList;

public class WITreePrintData extends WITreeQuery {
    public WITreeData data;
    public ArrayList<String> fieldIds;

    public WITreePrintData() {
    }
}
