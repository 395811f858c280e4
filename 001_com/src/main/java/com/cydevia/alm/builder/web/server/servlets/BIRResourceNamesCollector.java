package com.cydevia.alm.builder.web.server.servlets;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.portal.tomcat.ResourceNamesCollector;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * When listing the "projects" folder of the BIR, only the project folders whose
 * project is resolvable and grants read and BIR download permissions are listed.
 * Other folders are handled by the default collector.
 */
public class BIRResourceNamesCollector extends ResourceNamesCollector {
    
    @NotNull
    @Override
    public String[] collectResourceNames(@NotNull String path, @NotNull File[] resources) {
        ILocation location = Location.getLocation(path);
        int projectsIndex = location.getComponents().indexOf("projects");
        
        // Only a request for the bare "projects" folder is filtered; any deeper path or other
        // folder goes to the default collector.
        if (projectsIndex == 0 && location.getComponentCount() == 1) {
            List<String> result = new ArrayList<String>();
            for (File child : resources) {
                // Plain files are never listed here, because a project entry is a folder.
                if (!child.isFile()) {
                    String projectId = child.getName();
                    IProject project = ProjectUtils.getProject(projectId);
    
                    // A folder name that resolves to no project is left out, and so is a project
                    // where the user lacks read or BIR download rights.
                    if (!project.isUnresolvable()
                            && BIRServlet.hasBuildsPermissions(project.getContextId())) {
                        result.add(projectId);
                    }
                }
            }
            // An empty list gives an empty array rather than null.
            String[] resultArray = new String[result.size()];
            return result.toArray(resultArray);
        }
        return super.collectResourceNames(path, resources);
    }
}
