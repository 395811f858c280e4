// Stand-in for the host synchronizer's node of the content tree of a DOORS project: a folder or a module.
package com.cydevia.synchronizer.proxy.doors;

import java.util.ArrayList;
import java.util.List;

public class ProjectNode {

    private final String id;
    private final String name;
    private final boolean module;
    private final List<ProjectNode> childNodes = new ArrayList<ProjectNode>();

    public ProjectNode(String id, String name, boolean module) {
        this.id = id;
        this.name = name;
        this.module = module;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Whether the node is a module (a specification) rather than a folder. */
    public boolean isModule() {
        return module;
    }

    public List<ProjectNode> getChildNodes() {
        return childNodes;
    }
}
