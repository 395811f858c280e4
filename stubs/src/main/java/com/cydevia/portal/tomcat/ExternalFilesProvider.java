// Stand-in for the portal's registry of files that extensions contribute to the web side (served by name).
package com.cydevia.portal.tomcat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ExternalFilesProvider {

    private ExternalFilesProvider() {
    }

    /** The files in the folder named by the setting alm.web.externalFiles (none where it is not set). */
    public static List<File> getAllContributedFiles() {
        List<File> result = new ArrayList<File>();
        String folder = System.getProperty("alm.web.externalFiles");
        if (folder != null) {
            File[] files = new File(folder).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        result.add(f);
                    }
                }
            }
        }
        return result;
    }
}
