/*
 * One tree table row: a raw map of cell markup, a raw list of children and an expanded flag.
 */
package com.cydevia.reina.web.shared.widgetsdata.treetable;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;
import java.util.Map;

public class JSTreeTableRowData implements IsSerializable {
    public Map cellsHTML;
    public List children;
    public boolean expanded;

    public JSTreeTableRowData() {
    }

    /**
     * Leaves children null and expanded false, so the row has no child list at all.
     */
    public JSTreeTableRowData(Map cellsHTML) {
        this.cellsHTML = cellsHTML;
    }

    public JSTreeTableRowData(Map cellsHTML, List children, boolean expanded) {
        this.cellsHTML = cellsHTML;
        this.children = children;
        this.expanded = expanded;
    }
}
