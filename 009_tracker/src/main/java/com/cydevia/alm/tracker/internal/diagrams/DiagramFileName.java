package com.cydevia.alm.tracker.internal.diagrams;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server side of the diagram file names (the UI's diagrams.DiagramFileName holds the same
 * conventions): a diagram image attachment has a companion data attachment. Old style
 * "diagram_5.png" goes with "diagram_5.mxg"; new style "diagram_a.drawio.png" goes with
 * "diagram_a.drawio".
 */
public final class DiagramFileName {

    /**
     * Every recognized diagram file name starts with this prefix.
     */
    private static final String PREFIX = "diagram_";

    /**
     * Editor of the diagrams named by the old convention.
     */
    private static final String OLD_STYLE_EDITOR_ID = "mxg";

    @NotNull
    private final String dataFileName;

    private DiagramFileName(@NotNull String dataFileName) {
        this.dataFileName = dataFileName;
    }

    /**
     * Returns null for a name that is no diagram image.
     */
    @Nullable
    public static DiagramFileName fromImageFileName(@Nullable String imageFileName) {
        if (imageFileName == null) {
            return null;
        }
        // The last dot ends the base name, whatever the image extension is.
        int lastDotIndex = imageFileName.lastIndexOf('.');
        if (lastDotIndex < 0) {
            return null;
        }
        String baseName = imageFileName.substring(0, lastDotIndex);
        // The prefix check is case-sensitive.
        if (!baseName.startsWith(PREFIX)) {
            return null;
        }
        int suffixDotIndex = baseName.lastIndexOf('.');
        // "diagram_5.png" gives "diagram_5.mxg", "diagram_a.3.png" gives "diagram_a.3.mxg", and
        // "diagram_a.drawio.png" gives "diagram_a.drawio".
        if (suffixDotIndex < 0 || isNumber(baseName.substring(suffixDotIndex + 1))) {
            // old naming convention: no suffix or a numeric one
            return new DiagramFileName(baseName + "." + OLD_STYLE_EDITOR_ID);
        }
        // new naming convention: the base name is the data file, its suffix the editor id
        return new DiagramFileName(baseName);
    }

    private static boolean isNumber(@NotNull String text) {
        try {
            // parseInt also accepts a signed value such as "-1"; digits beyond the int range count
            // as not numeric.
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @NotNull
    public String getDataFileName() {
        return dataFileName;
    }

}
