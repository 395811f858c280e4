/*
 * GWT-serializable tree node: a URI and its child nodes, forming a recursive structure.
 */
package com.cydevia.alm.tracker.web.internal.shared.tree;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class WITreeNode implements IsSerializable {

    public String uri;
    public ArrayList<WITreeNode> children;

    public WITreeNode() {
    }
}
