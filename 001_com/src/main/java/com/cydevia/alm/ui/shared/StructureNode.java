/*
 * Serializable tree node holding outline text, level and a heading flag, with a parent link and a
 * child list. It also has optional DOM node and work item references.
 */
package com.cydevia.alm.ui.shared;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;

import java.util.ArrayList;

public class StructureNode implements IsSerializable {
    public String titleAndOutline;
    public String outlineNumber;
    public int level;
    public boolean isHeading;
    public String elementId;
    public Node node;
    public StructureNode parent;
    /**
     * Starts empty, never null, so children can be added at once; neither constructor sets parent.
     */
    public ArrayList<StructureNode> children = new ArrayList<StructureNode>();
    public JSWorkItem wi;

    public StructureNode() {
    }

    public StructureNode(boolean isHeading) {
        this.isHeading = isHeading;
    }
}
