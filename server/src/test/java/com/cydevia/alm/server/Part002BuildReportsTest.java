package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.model.IBuildLinkedWorkItemStruct;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 009's build work item reports, as the start joins them: when a build that a report configuration matches finishes, the
 * work items the report's query finds are linked to the build with the report's role.
 */
public class Part002BuildReportsTest {

    private static final String TEMPLATE = "/.cydevia/projects/templates/reports/";

    private static TrackerServerFixture server;
    private static IProjectService projectService;
    private static IBuilderService builderService;

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-build-reports-test");
        projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
        builderService = PlatformContext.getPlatform().lookupService(IBuilderService.class);
        // the project's files come with its template: the builder recognizes its Maven build artifact when the project is made
        server.writeRepoFile(TEMPLATE + "template.properties", "name=Reports\n");
        server.writeRepoFile(TEMPLATE + "pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>test</groupId>"
                + "<artifactId>reports</artifactId><version>1.0</version><packaging>pom</packaging></project>");
        File settings = new File(System.getProperty("alm.data"), "settings.xml");
        Files.write(settings.toPath(), ("<settings><localRepository>" + new File("target/maven2-repo").getAbsolutePath()
                + "</localRepository></settings>").getBytes(StandardCharsets.UTF_8));
        server.writeRepoFile(TEMPLATE + ".cydevia/builder/build.properties", "cydevia.build.maven.executor=embedded\n"
                + "cydevia.build.maven.settings.location=" + settings.getAbsolutePath().replace('\\', '/') + "\ncydevia.build.goals=validate\n");
        server.writeRepoFile(TEMPLATE + ".cydevia/tracker/fields/type-enum.xml", "<enumeration><option id=\"task\" name=\"Task\"/></enumeration>");
        server.writeRepoFile(TEMPLATE + ".cydevia/tracker/fields/status-enum.xml", "<enumeration><option id=\"open\" name=\"Open\"/></enumeration>");
        // a global report configuration, which a project's own one replaces
        server.writeRepoFile("/.cydevia/builder/workitem-reports.xml", "<workitem-reports><workitem-report>"
                + "<linkRole>global</linkRole><query>id:R-2</query></workitem-report></workitem-reports>");
    }

    /** A project made from the template, with the given report configuration and the work items. */
    private static IProject createProject(String id, String reportsXml) {
        server.asAdmin(() -> {
            server.inTx(() -> projectService.getLifecycleManager().createProject(Location.getLocationWithRepository("default", "/" + id), id,
                    "reports", new HashMap<String, String>()));
            return null;
        });
        server.writeRepoFile("/" + id + "/.cydevia/builder/workitem-reports.xml", reportsXml);
        IProject project = projectService.getProject(id);
        server.asAdmin(() -> {
            server.inTx(() -> {
                server.saveWorkItem(project, "R-1", "Fixed", "task");
                server.saveWorkItem(project, "R-2", "Left open", "task");
            });
            return null;
        });
        return project;
    }

    /** Runs the project's build (descriptor _default) to its end; returns the build. */
    private static IBuild build(IProject project) {
        return server.asAdmin(() -> {
            IBuildArtifact artifact = (IBuildArtifact) builderService.getBuildArtifactsForProject(project).get(0);
            IBuild started = builderService.runBuild(artifact, "_default", null, null, null, new Properties());
            builderService.getJobForBuild(started).join();
            return started;
        });
    }

    private static String log(IBuild build) throws Exception {
        File bir = new File(new File(System.getProperty("alm.data"), "bir"), build.getBIRLocation().getLocationPath());
        return new String(Files.readAllBytes(new File(bir, "log.txt").toPath()), StandardCharsets.UTF_8);
    }

    /** A finished build that the report matches links the work items of its query, with the report's role (the project's reports only). */
    @Test
    public void finishedBuildLinksTheReportsWorkItemsWithItsRole() throws Exception {
        IProject project = createProject("reports", "<workitem-reports><workitem-report buildDescriptor=\"_default\">"
                + "<linkRole>fixedIn</linkRole><title>Fixed in</title><query>id:R-1</query></workitem-report>"
                + "<workitem-report buildDescriptor=\"nightly\"><linkRole>nightly</linkRole><query>id:R-2</query></workitem-report>"
                + "</workitem-reports>");
        IBuild build = build(project);

        String log = log(build);
        IBuild stored = (IBuild) builderService.queryBuilds(project, "buildStamp:" + build.getBuildStamp(), null).get(0);
        List<String> links = new ArrayList<>();
        for (Object link : (Collection<?>) stored.getValue("linkedWorkItems")) {
            IBuildLinkedWorkItemStruct struct = (IBuildLinkedWorkItemStruct) link;
            links.add(struct.getLinkedItem().getId() + " " + struct.getLinkRole().getId() + " " + struct.getLinkRole().getName());
        }
        assertEquals(log, "[R-1 fixedIn Fixed in]", links.toString());
    }

    /** A report with neither a query nor a resolved* constraint is a configuration error: no report of the build links anything. */
    @Test
    public void reportWithoutQueryOrResolvedConstraintStopsTheReports() throws Exception {
        IProject project = createProject("unbounded", "<workitem-reports><workitem-report><linkRole>any</linkRole><query/></workitem-report>"
                + "<workitem-report><linkRole>fixedIn</linkRole><query>id:R-1</query></workitem-report></workitem-reports>");
        IBuild build = build(project);

        String log = log(build);
        assertTrue(log, log.contains("Report configuration error - At least one of resolved* attributes has to be set"));
        IBuild stored = (IBuild) builderService.queryBuilds(project, "buildStamp:" + build.getBuildStamp(), null).get(0);
        assertTrue(log, ((Collection<?>) stored.getValue("linkedWorkItems")).isEmpty());
    }
}
