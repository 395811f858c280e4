package com.cydevia.alm.ui.shared.diagrams;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Names of the diagram-related files. Both the old and the new naming convention are recognized.
 */
public class DiagramFileName implements IsSerializable {

    /**
     * Every recognized diagram file name starts with this prefix.
     */
    private static final String PREFIX = "diagram_";
    private String editorId;
    private String imageFileName;
    private String dataFileName;

    private DiagramFileName() {
    }

    private DiagramFileName(String editorId, String imageFileName, String dataFileName) {
        this.editorId = editorId;
        this.imageFileName = imageFileName;
        this.dataFileName = dataFileName;
    }

    public static DiagramFileName fromImageFileName(String imageFileName) {
        // Names without a dot, or whose base lacks the prefix, give null.
        int lastDotIndex = imageFileName.lastIndexOf('.');
        if (lastDotIndex >= 0) {
            String baseName = imageFileName.substring(0, lastDotIndex);
            if (!baseName.startsWith(DiagramFileName.PREFIX)) {
                return null;
            }
            // Old style: the base has no dot or ends in a number, for example "diagram_5.png"
            // gives editor "mxg" and data file "diagram_5.mxg".
            if (isOldStyleBaseName(baseName)) {
                // The old naming convention applies:
                String editorId = "mxg";
                String dataFileName = baseName + "." + editorId;
                return new DiagramFileName(editorId, imageFileName, dataFileName);
            } else {
                // Presumably the new naming convention applies:
                String baseNameSuffix, editorId, dataFileName;
                // New style: for "diagram_a.drawio.png", the base "diagram_a.drawio" is itself the
                // data file name and "drawio" is the editor id.
                lastDotIndex = baseName.lastIndexOf('.');
                baseNameSuffix = lastDotIndex >= 0 ? baseName.substring(lastDotIndex + 1) : null;
                if (baseNameSuffix != null) {
                    editorId = baseName.substring(lastDotIndex + 1);
                    dataFileName = baseName;
                    return new DiagramFileName(editorId, imageFileName, dataFileName);
                }
            }
        }
        return null;
    }

    /**
     * A missing suffix also counts as old style.
     */
    private static boolean isOldStyleBaseName(String baseName) {
        // Old style names have no suffix or a numeric suffix; new style names end with .editorId
        int lastDotIndex = baseName.lastIndexOf('.');
        if (lastDotIndex >= 0) {
            String baseNameSuffix = baseName.substring(lastDotIndex + 1);
            try {
                Integer.parseInt(baseNameSuffix);
                // The base name ends with a dot followed by an integer:
                // Old naming convention.
                return true;
            } catch (NumberFormatException exception) {
                // Dot followed by an arbitrary string: new naming convention.
                return false;
            }
        }
        return true;
    }

    /**
     * For name "a", editor id "mxg" and extension "png": data file "diagram_a.mxg", image
     * "diagram_a.mxg.png".
     */
    public static DiagramFileName createNew(JSDiagramEditor editor, String uniqueDiagramName) {
        String dataFileName = PREFIX + uniqueDiagramName + '.' + editor.getId();
        return new DiagramFileName(editor.getId(), dataFileName + '.' + editor.getImageExtension(), dataFileName);
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public String getDataFileName() {
        return dataFileName;
    }

    public String getEditorId() {
        return editorId;
    }

}
