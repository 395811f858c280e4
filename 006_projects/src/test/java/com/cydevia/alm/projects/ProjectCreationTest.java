package com.cydevia.alm.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

/** Creating a project from a template kept in the repository, and reading it back. */
public class ProjectCreationTest {

    @Test
    public void projectFromTemplateIsCreatedAndReadBack() throws Exception {
        TestPlatform platform = TestPlatform.get();
        String templates = "/.cydevia/projects/templates/simple/";
        // readme.txt is listed under process, and its %project-id% must come out as the new
        // project's id.
        platform.writeRepoFile(templates + "template.properties", "name=Simple\nprocess=readme.txt\n");
        platform.writeRepoFile(templates + "readme.txt", "Project %project-id%\n");
        platform.writeRepoFile(templates + "access.template", "[groups]\n{$project_id}-admins = {$current_user}\n");
        ILocation location = Location.getLocationWithRepository("default", "/Demo");

        // Runs as admin, inside a transaction that commits when the lambda returns, so the project
        // can be read back afterwards.
        platform.as("admin", () -> {
            platform.inTx(() -> platform.projectService.getLifecycleManager().createProject(location, "demo", "simple",
                    Collections.singletonMap("tracker-prefix", "DM")));
            return null;
        });

        IProject project = platform.projectService.getProject("demo");
        assertEquals("demo", project.getName());
        assertTrue(project.isActive());
        assertEquals(location, project.getLocation());
        assertEquals(project, platform.projectService.getProjectAtLocation(location));
        assertTrue(platform.projectService.getRootProjectGroup().getContainedProjects().contains(project));
        // /Demo sits directly under the repository root, so the project's group is the root
        // project group.
        assertEquals(platform.projectService.getRootProjectGroup(), project.getProjectGroup());
        // Reads the file back from the repository to check that the template parameter was
        // substituted, not just copied.
        String readme = new String(platform.repositoryService.getReadOnlyConnection(location).getContent(location.append("readme.txt"))
                .readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("Project demo\n", readme);
    }
}
