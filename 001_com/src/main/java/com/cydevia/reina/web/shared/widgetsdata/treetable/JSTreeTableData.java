/*
 * Bundles a tree table's column and row lists for GWT transfer, with an image URL and a treeMode
 * flag. The lists are raw, so element types are not checked.
 */
package com.cydevia.reina.web.shared.widgetsdata.treetable;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public class JSTreeTableData implements IsSerializable {
    public List columns;
    public List rows;
    public String treeImagesUrl;
    public boolean treeMode;

    public JSTreeTableData() {
    }

    /**
     * Leaves treeImagesUrl null and treeMode false.
     */
    public JSTreeTableData(List columns, List rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public JSTreeTableData(List columns, List rows, String treeImagesUrl, boolean treeMode) {
        this.columns = columns;
        this.rows = rows;
        this.treeImagesUrl = treeImagesUrl;
        this.treeMode = treeMode;
    }
}
