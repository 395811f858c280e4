// Stand-in for the host portal's choice of the names a folder listing of the web resources shows: by default all.
package com.cydevia.portal.tomcat;

import java.io.File;

public class ResourceNamesCollector {

    /** The names to list of the files in the folder at the path. */
    public String[] collectResourceNames(String path, File[] resources) {
        String[] names = new String[resources.length];
        for (int i = 0; i < resources.length; i++) {
            names[i] = resources[i].getName();
        }
        return names;
    }
}
