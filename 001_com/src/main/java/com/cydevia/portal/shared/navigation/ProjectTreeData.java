/*
 * Serializable payload holding flat and hierarchic project tree roots, a list of JSSlave entries
 * and a projects revision string.
 */
package com.cydevia.portal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.internal.shared.navigation.JSSlave;

import java.util.ArrayList;

public class ProjectTreeData implements IsSerializable {
    public ProjectTreeNode flat;
    public ProjectTreeNode hierarchic;
    public ArrayList<JSSlave> slaves;
    public String projectsLastRevision;
}
