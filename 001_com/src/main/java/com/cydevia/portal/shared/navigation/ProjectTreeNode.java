/*
 * Serializable node of the project navigation tree, typed by one of the TYPE_ constants, with a
 * child list that starts empty. Whether a node is visible depends on the perspective, and equality
 * compares only type and id.
 */
package com.cydevia.portal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class ProjectTreeNode implements IsSerializable {

    public ProjectTreeNode() {
    }

    public ProjectTreeNode(int type, String id, String label, String description, String documentType,
            String icon, boolean isCurrentUserAssigned) {
        this.type = type;
        this.id = id;
        this.label = label;
        this.description = description;
        this.documentType = documentType;
        this.icon = icon;
        this.isCurrentUserAssigned = isCurrentUserAssigned;
    }

    /**
     * Folder, document, source-code and Java subsystem, package and class nodes are hidden in the
     * administration perspective; project nodes, group nodes and any other type value are visible
     * in every perspective.
     */
    public boolean isVisible(String perspectiveId) {
        if (type == TYPE_DS_FOLDER || type == TYPE_DOCUMENT || type == TYPE_SOURCE_CODE || type == TYPE_JAVA_CLASS || type == TYPE_JAVA_PACKAGE || type == TYPE_JAVA_SUBSYSTEM) {
            return !Perspective.PERSP_ADMINISTRATION_ID.equals(perspectiveId);
        } else {
            return true;
        }
    }

    public boolean isSelectable(String perspectiveId) {
        return true;
    }

    public static final int TYPE_PROJECT = 1;
    public static final int TYPE_PROJECT_GROUP = 2;
    public static final int TYPE_DS_FOLDER = 3;
    public static final int TYPE_DOCUMENT = 4;
    public static final int TYPE_SOURCE_CODE = 5;
    public static final int TYPE_JAVA_SUBSYSTEM = 6;
    public static final int TYPE_JAVA_PACKAGE = 7;
    public static final int TYPE_JAVA_CLASS = 8;

    public static final String REPOSITORY_ID = "";

    public int type;

    public String id;
    public String label;
    public String description;
    public String documentType;
    public String icon;

    public ArrayList<ProjectTreeNode> children = new ArrayList<ProjectTreeNode>();

    public boolean isCurrentUserAssigned;

    @Override
    public boolean equals(Object obj) {
        // Equal only when obj is a ProjectTreeNode of the same type with a non-null, equal id. A
        // failed cast is caught and returns false, and a node with a null id is never equal, not
        // even to itself.
        try {
            ProjectTreeNode other = (ProjectTreeNode) obj;
            return other != null && type == other.type && id != null && id.equals(other.id);
        } catch (Exception e) {
            return false;
        }
    }
}
