package com.cydevia.alm.server.util.scss;

import com.cydevia.alm.ui.server.ScssPermutation;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.eclipse.BundleHelper;

import java.io.File;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Compiles a style sheet of the web front when it is asked for (GWTServlet serves CSS through it where it is present):
 * the permutation's SCSS file, which sets its browser and compact-mode variables and imports the style sheet, is
 * compiled with the style sheets' folder of the UI bundle on the import path.
 */
public final class CydeviaScssCompiler {

    private CydeviaScssCompiler() {
    }

    public static void serveCssInDevelopment(@NotNull ScssPermutation permutation, @NotNull OutputStream outputStream) throws Exception {
        // The style sheets are read from the UI bundle in place, and their folder is passed as the
        // import path so the permutation's file can import them.
        File styleSheets = new File(BundleHelper.getPath("com.cydevia.alm.ui", "war/gwt/cydevia"));
        // Each call works in a temp folder of its own, which the finally block deletes even when
        // compiling throws.
        File tempFolder = FileHelper.createTempDir("cydeviaScss", null, null);
        try {
            permutation.createTempFile(tempFolder);
            // The file compiled is the permutation's file name with ".scss" appended, in the temp
            // folder.
            CydeviaScssWrapperExecutor.getInstance().compile(new File(tempFolder, permutation.getPermutationFileName() + ".scss"), outputStream,
                    styleSheets);
        } finally {
            FileHelper.delete(tempFolder);
        }
    }
}
