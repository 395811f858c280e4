/*
 * GWT-serializable table data for a tree of WITreeNode roots, extending JSUIOTableData with node
 * and root counts, module settings, soft and hard tree limits, and a trimmed flag.
 */
package com.cydevia.alm.tracker.web.internal.shared.tree;

import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;

public class WITreeData extends JSUIOTableData {

    public ArrayList<WITreeNode> treeNodes; //roots of the trees
    public int nodeCount;
    public int rootCount;
    public int workItemsMatchinQueryCount; // number of work items matching the query
    public JSLinkRoleOpt moduleStructureLinkRole;
    public boolean moduleUsesOutlineNumbering;
    public boolean moduleIsDerived;
    public String moduleOutlineNumberPrefix;
    public int treeSoftLimit;
    public int treeHardLimit;
    public boolean isTrimmed;
}
