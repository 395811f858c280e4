/*
 * GWT-serializable set of tree query parameters (query strings, sorting, depth, role IDs, module
 * paths, revision and several boolean switches), all public and left at their defaults by the
 * constructor.
 */
package com.cydevia.alm.tracker.web.internal.shared.tree;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class WITreeQuery implements IsSerializable {
    public boolean moduleStructure;
    public ArrayList<String> moduleDSPaths;
    public String query;
    public String queryWithoutType;
    public String sorting;
    public boolean flat;
    public ArrayList<String> roleIds;
    public int depth;
    public boolean direct;
    public boolean revisions;
    public boolean filterAllLevels;
    public boolean eachItemOnlyOnce;
    public String typeID;
    public boolean loadTableConfig;
    public String revision;

    public WITreeQuery() {
    }
}
