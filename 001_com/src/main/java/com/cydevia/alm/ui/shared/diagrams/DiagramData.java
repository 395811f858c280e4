/*
 * Carries a diagram's source text with a string map of editor state over GWT RPC. The private
 * no-argument constructor lets GWT RPC instantiate it, while other code must supply both values.
 * Only the editor state can be replaced afterwards.
 */
package com.cydevia.alm.ui.shared.diagrams;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Map;

public class DiagramData implements IsSerializable {

    private String diagramSource;
    private Map<String, String> editorState;

    private DiagramData() {
    }

    public DiagramData(String diagramSource, Map<String, String> editorState) {
        this.diagramSource = diagramSource;
        this.editorState = editorState;
    }

    public String getDiagramSource() {
        return diagramSource;
    }

    public Map<String, String> getEditorState() {
        return editorState;
    }

    public void setEditorState(Map<String, String> editorState) {
        this.editorState = editorState;
    }

}
