/*
 * Describes one available diagram editor for GWT RPC: its id, icon, label, description, URL and
 * image file extension, none of which change after construction.
 */
package com.cydevia.alm.ui.shared.diagrams;

import com.google.gwt.user.client.rpc.IsSerializable;

public class JSDiagramEditor implements IsSerializable {

    /**
     * Matched against the editor id parsed from diagram file names, and embedded in the names of
     * new data files.
     */
    private String id;
    private String icon;
    private String label;
    private String description;
    private String url;
    /**
     * Appended after the data file name to form a new image file name.
     */
    private String imageExtension;


    public JSDiagramEditor() {
    }

    public JSDiagramEditor(String id, String icon, String label, String description, String url,
            String imageExtension) {
        this.id = id;
        this.icon = icon;
        this.label = label;
        this.description = description;
        this.url = url;
        this.imageExtension = imageExtension;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getImageExtension() {
        return imageExtension;
    }

}
