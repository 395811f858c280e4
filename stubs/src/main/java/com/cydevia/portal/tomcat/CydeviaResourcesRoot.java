// Stand-in for the host portal's web resources root: Tomcat's standard root whose folder listings go through a names collector.
package com.cydevia.portal.tomcat;

import java.io.File;

import org.apache.catalina.WebResource;
import org.apache.catalina.webresources.StandardRoot;

public class CydeviaResourcesRoot extends StandardRoot {

    private volatile ResourceNamesCollector resourceNamesCollector = new ResourceNamesCollector();

    public void setResourceNamesCollector(ResourceNamesCollector collector) {
        this.resourceNamesCollector = collector;
    }

    /** The names of a folder backed by a file system folder are chosen by the collector. */
    @Override
    public String[] list(String path) {
        WebResource resource = getResource(path);
        File folder = resource != null && resource.isDirectory() && resource.getCanonicalPath() != null
                ? new File(resource.getCanonicalPath()) : null;
        File[] files = folder != null ? folder.listFiles() : null;
        if (files == null) {
            return super.list(path);
        }
        String relative = path.startsWith("/") ? path.substring(1) : path;
        if (relative.endsWith("/")) {
            relative = relative.substring(0, relative.length() - 1);
        }
        return resourceNamesCollector.collectResourceNames(relative, files);
    }
}
