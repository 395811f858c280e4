/*
 * Holds GWT-serializable plan tree data: a list of root nodes, never null at construction, and a
 * node count that is set separately.
 */
package com.cydevia.alm.tracker.web.internal.shared.tree;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;

public class PlansTreeTableData implements IsSerializable {
    @NotNull
    public StrictListImpl<PlansTreeTableNode> rootNodes = new StrictListImpl<PlansTreeTableNode>();
    public int nodesCount;
}
