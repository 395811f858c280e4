package com.cydevia.alm.ui.server.diagrams;

import java.io.OutputStream;
import java.util.Map;

/**
 * This interface serves as an extension point for the diagram editor plugins.
 * 
 */
public interface IDiagramEditor {

    /**
     * Diagram editor id. A unique id of the editor.
     * 
     * @return editor id
     */
    public String getId();

    /**
     * String representing an editor logo.
     * 
     * @return editor logo
     */
    public String getIcon();

    /**
     * String representing an editor name.
     * 
     * @return editor name
     */
    public String getLabel();

    /**
     * String representing an editor description.
     * 
     * @return editor description
     */
    public String getDescription();

    /**
     * String representing an url of a new diagram.
     * 
     * @return url of a new diagram
     */
    public String getEditorUrl();

    /**
     * Diagram image file extension.
     * 
     * @return diagram image file extension
     */
    public String getDiagramImageFileExtension();

    /**
     * Converts the diagram model to a diagram image.
     * 
     * @param properties - properties send by the client
     * @param outputStream - output stream where the image will be generated
     */
    public void convertDiagramToImage(Map<String, String> properties, OutputStream outputStream) throws Exception;

}
