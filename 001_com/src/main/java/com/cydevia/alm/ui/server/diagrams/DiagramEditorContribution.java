/*
 * Holds the IDiagramEditor implementation class of one contribution; DiagramEditorsRegistry
 * instantiates it through the global injector.
 */
package com.cydevia.alm.ui.server.diagrams;

public class DiagramEditorContribution {

    private final Class<? extends IDiagramEditor> extensionClass;

    public DiagramEditorContribution(Class<? extends IDiagramEditor> extensionClass) {
        this.extensionClass = extensionClass;
    }

    public Class<? extends IDiagramEditor> getExtensionClass() {
        return extensionClass;
    }

}
