package com.cydevia.alm.ui.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Name of a project or project group as shown in lists, and its full path for the tooltip.
 */
public class ProjectData implements IsSerializable {

    private String name;
    private String fullPath;

    /**
     * Both fields stay null until set.
     */
    public ProjectData() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    /**
     * Uses the same text as name and as full path.
     */
    public void setAllData(String text) {
        // Both fields get the same text, so the tooltip repeats the name.
        this.name = text;
        this.fullPath = text;
    }
}
