package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.reindexer.IIndexRefresherJobUnit;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.UserRoleAccessProxy;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.internal.JobService;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.persistence.IAuthSrcPermissionService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.security.internal.SecurityService;
import com.cydevia.platform.spi.security.AuthenticationSourcePermission;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the host registers from the parts' plug-in configuration, as the start joins it: job scope handlers, the users
 * enumeration, dynamic roles, the access checks of 009 and the index refresher's persistence listener.
 */
public class ContributionsTest {

    /**
     * One server serves the whole class, and state persists between tests. The author test, for
     * one, leaves jdoe assigned to A-1.
     */
    private static TrackerServerFixture server;
    private static IProjectService projectService;
    private static IProject alpha;
    private static IProject beta;

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-contributions-test");
        projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
        alpha = server.createProject("alpha");
        beta = server.createProject("beta");
        // Work items need these enumerations before they are saved. "task" is the type given to
        // saveWorkItem, and "parent" is the link role the module test wraps.
        for (String project : new String[] { "alpha", "beta" }) {
            server.writeEnumeration(project, "type", "<option id=\"task\" name=\"Task\" default=\"true\"/>");
            server.writeEnumeration(project, "status", "<option id=\"open\" name=\"Open\" default=\"true\"/>");
            server.writeEnumeration(project, "workitem-link-role", "<option id=\"parent\" name=\"has parent\" default=\"true\"/>");
        }
        // Everything made here is saved by admin, so admin is the author of A-1, as the dynamic
        // role test expects.
        server.asAdmin(() -> {
            server.inTx(() -> {
                server.saveWorkItem(alpha, "A-1", "First", "task");
                server.saveWorkItem(beta, "B-1", "Second", "task");
                server.saveWorkItem(beta, "B-2", "Third", "task");
                for (String[] user : new String[][] { { "jdoe", "John Doe" }, { "asmith", "Anna Smith" } }) {
                    IUser account = projectService.createUser(user[0]);
                    account.setName(user[1]);
                    account.save();
                }
            });
            return null;
        });
        // Only jdoe and asmith get the role "user", so admin is absent from the users enumeration.
        // ISO-8859-1 is the encoding java.util.Properties reads by default.
        Files.write(new File(System.getProperty("alm.data"), "roles.properties").toPath(),
                "admin=admin\njdoe=user\nasmith=user\n".getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Runs index.refresher on the work items of the scope a schedule names, as the scheduler runs it; returns its log. */
    private static String refreshInScope(String jobScope) throws Exception {
        // parseJobScope is reached through the implementation, hence the cast.
        IContextId scope = ((JobService) PlatformContext.getPlatform().lookupService(IJobService.class)).parseJobScope(jobScope);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put(IIndexRefresherJobUnit.INDEX, "WorkItem");
        parameters.put("scope", scope);
        IJob job = server.asAdmin(() -> PlatformContext.getPlatform().lookupService(IJobSchedulerService.class)
                .scheduleImmediately(new JobExecutionRequest(IIndexRefresherJobUnit.JOB_NAME, "refresh", parameters)));
        job.join();
        // The status message becomes the assertion text, so a failed job shows its reason.
        assertEquals(job.getStatus().getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, job.getStatus().getType());
        return new String(Files.readAllBytes(new File(System.getProperty("alm.data"), "jobs/" + job.getId() + "/log.txt").toPath()),
                StandardCharsets.UTF_8);
    }

    /** A job scoped "project:<id>" or "path:<path>" works on that project's work items only. */
    @Test
    public void jobScopesOfProjectsAndPathsLimitTheJobToTheirProject() throws Exception {
        String alphaLog = refreshInScope("project:alpha");
        // alpha holds only A-1, so the refresher finds 1 object.
        assertTrue(alphaLog, alphaLog.contains("Using query: project.id:alpha"));
        assertTrue(alphaLog, alphaLog.contains("Found 1 objects"));
        // A path scope resolves to the project at that path: beta, with B-1 and B-2, so 2 objects.
        String betaLog = refreshInScope("path:/beta");
        assertTrue(betaLog, betaLog.contains("Found 2 objects"));
    }

    /** The users enumeration lists the users with the role "user", by name. */
    @Test
    public void usersEnumerationListsTheUsers() {
        List<?> options = PlatformContext.getPlatform().lookupService(IDataService.class)
                .getEnumerationForEnumId(TypeFactory.getInstance().getEnumType("@user"), alpha.getContextId()).getAllOptions();
        List<String> ids = new ArrayList<>();
        for (Object option : options) {
            ids.add(((IEnumOption) option).getId());
        }
        // Either order by id or by name puts asmith first: "Anna Smith" sorts before "John Doe".
        assertEquals(Arrays.asList("asmith", "jdoe"), ids);
        assertEquals("Anna Smith", ((IEnumOption) options.get(0)).getName());
    }

    /** A work item's author (who made it) and assignee, and a user on his own account, hold the dynamic roles of the object. */
    @Test
    public void authorsAssigneesAndAccountOwnersGetTheirDynamicRoles() {
        IWorkItem workItem = server.trackerService.getWorkItem("alpha", "A-1");
        server.asAdmin(() -> {
            server.inTx(() -> {
                // Adding jdoe as assignee is what gives him "assignee" on A-1; he never becomes
                // its author.
                workItem.addAssignee(projectService.getUser("jdoe"));
                workItem.save();
            });
            return null;
        });
        SecurityService securityService = (SecurityService) server.securityService;

        assertTrue(securityService.getRolesForUserOnObject("admin", workItem).contains("author"));
        assertTrue(securityService.getRolesForUserOnObject("jdoe", workItem).contains("assignee"));
        assertFalse(securityService.getRolesForUserOnObject("jdoe", workItem).contains("author"));
        assertTrue(securityService.getRolesForUserOnObject("jdoe", projectService.getUser("jdoe")).contains("self"));
        assertFalse(securityService.getRolesForUserOnObject("asmith", projectService.getUser("jdoe")).contains("self"));
    }

    /** The access file's read-only rules for a user hold for a document and for the project's role assignments. */
    @Test
    public void accessFileRestrictsDocumentsAndRoleAssignmentsOfTheUserItNames() throws Exception {
        ILinkRoleOpt parentRole = server.trackerService.getTrackerProject(alpha).getWorkItemLinkRoleEnum().wrapOption("parent");
        IModule module = server.asAdmin(() -> {
            // A one-slot array carries the module out of the lambda, which cannot assign a local.
            IModule[] made = new IModule[1];
            server.inTx(() -> {
                made[0] = server.trackerService.getModuleManager().createModule(alpha, Location.getLocation("Specs"), "Valve", "Valve",
                        new ArrayList<>(), parentRole, false);
                made[0].save();
            });
            return made[0];
        });
        // The sections name the module's path (Specs/Valve in alpha) and alpha's user-roles file,
        // each read-only for jdoe. asmith is named in neither, so he keeps read-write.
        Files.write(new File(System.getProperty("alm.data"), "access").toPath(),
                ("[/alpha/modules/Specs/Valve]\njdoe = r\n\n[/alpha/.cydevia/security/user-roles.xml]\njdoe = r\n")
                        .getBytes(StandardCharsets.UTF_8));

        IAuthSrcPermissionService documents = PlatformContext.getPlatform().lookupService(IAuthSrcPermissionService.class);
        assertEquals(AuthenticationSourcePermission.READ, documents.getAuthSrcPermission("jdoe", module));
        assertEquals(AuthenticationSourcePermission.READ_WRITE, documents.getAuthSrcPermission("asmith", module));
        UserRoleAccessProxy roleAssignments = PlatformContext.getPlatform().lookupService(UserRoleAccessProxy.class);
        // A read-only user-roles file means jdoe cannot change alpha's role assignments.
        assertFalse(roleAssignments.canModify("jdoe", alpha.getContextId()));
        assertTrue(roleAssignments.canModify("asmith", alpha.getContextId()));
    }

    /**
     * A category's new name and a time point's new earliest start reach the index refresher: a refresh of the work items
     * in that category or at that time point in the project.
     */
    @Test
    public void renamedCategoryAndMovedTimePointRefreshTheirWorkItems() throws Exception {
        // Creation and change go in separate transactions, so the rename and the move are changes
        // to saved objects. Only such changes should yield a refresh; the creations add no query.
        server.asAdmin(() -> {
            server.inTx(() -> {
                ICategory category = server.trackerService.getTrackerProject(alpha).createCategory("ui");
                category.setName("UI");
                category.save();
            });
            server.inTx(() -> {
                ICategory category = server.trackerService.getTrackerProject(alpha).getCategory("ui");
                category.setName("User interface");
                category.save();
            });
            server.inTx(() -> server.trackerService.getTrackerProject(alpha).createTimePoint("m1", new DateOnly(LocalDate.of(2026, 3, 1))).save());
            server.inTx(() -> {
                ITimePoint timePoint = server.trackerService.getTrackerProject(alpha).getTimePoint("m1");
                timePoint.setEarliestPlannedStart(new DateOnly(LocalDate.of(2026, 2, 1)));
                timePoint.save();
            });
            return null;
        });

        List<String> queries = new ArrayList<>();
        // Every job the manager holds is scanned; only refresher jobs with a query count. Their
        // order is not fixed, hence the sort.
        for (IJob job : PlatformContext.getPlatform().lookupService(IJobService.class).getJobManager().getJobs()) {
            if (job.getJobUnit() instanceof IIndexRefresherJobUnit && ((IIndexRefresherJobUnit) job.getJobUnit()).getQuery() != null) {
                queries.add(((IIndexRefresherJobUnit) job.getJobUnit()).getQuery());
            }
        }
        Collections.sort(queries);
        // The queries name the category and time point by id, so "ui" still matches after the
        // rename.
        assertEquals(Arrays.asList("(categories.id:ui AND project.id:alpha)", "(timePoint.id:m1 AND (projectId:alpha))"), queries);
    }

    /**
     * When a Maven build ends, 009's xUnit extender runs: with the import enabled in the build properties it takes the
     * build's surefire reports and stops at the licence check with the code's message.
     */
    @Test
    public void finishedBuildRunsTheXUnitExtenderUpToTheLicenceCheck() throws Exception {
        // the project's files come with its template: the builder recognizes its build artifact when the project is made
        String template = "/.cydevia/projects/templates/maven/";
        // The folder name "maven" is the template name the project is created with below.
        server.writeRepoFile(template + "template.properties", "name=Maven\n");
        // Fixed plug-in versions make the embedded build resolve the same plug-ins on every run.
        String plugins = "<build><plugins>"
                + "<plugin><artifactId>maven-resources-plugin</artifactId><version>2.2</version></plugin>"
                + "<plugin><artifactId>maven-compiler-plugin</artifactId><version>2.0.2</version></plugin>"
                + "<plugin><artifactId>maven-surefire-plugin</artifactId><version>2.3</version></plugin>"
                + "<plugin><artifactId>maven-jar-plugin</artifactId><version>2.1</version></plugin>"
                + "</plugins></build>";
        server.writeRepoFile(template + "pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>test</groupId><artifactId>xunit</artifactId>"
                + "<version>1.0</version><packaging>jar</packaging>" + plugins + "</project>");
        // A ready surefire report in the template, which the extender picks up after the build.
        server.writeRepoFile(template + "target/surefire-reports/TEST-demo.xml",
                "<testsuite name=\"demo\" tests=\"1\"><testcase classname=\"demo\" name=\"passes\"/></testsuite>");
        File settings = new File(System.getProperty("alm.data"), "settings.xml");
        String central = "<id>central</id><url>https://repo.maven.apache.org/maven2</url>";
        // The local repository under target keeps downloaded artifacts between runs. Central is
        // reached over https through an always-active profile; the first run needs the network.
        Files.write(settings.toPath(), ("<settings><localRepository>" + new File("target/maven2-repo").getAbsolutePath() + "</localRepository>"
                + "<profiles><profile><id>central-https</id><repositories><repository>" + central + "</repository></repositories>"
                + "<pluginRepositories><pluginRepository>" + central + "</pluginRepository></pluginRepositories></profile></profiles>"
                + "<activeProfiles><activeProfile>central-https</activeProfile></activeProfiles></settings>").getBytes(StandardCharsets.UTF_8));
        // Backslashes become slashes because a properties file reads the backslash as an escape.
        // The xUnit import flag is what turns the extender on.
        server.writeRepoFile(template + ".cydevia/builder/build.properties", "cydevia.build.maven.executor=embedded\n"
                + "cydevia.build.maven.settings.location=" + settings.getAbsolutePath().replace('\\', '/') + "\ncydevia.build.goals=package\n"
                + "cydevia.build.xUnit.import.enabled=true\n");
        server.asAdmin(() -> {
            server.inTx(() -> projectService.getLifecycleManager().createProject(Location.getLocationWithRepository("default", "/xunit"), "xunit",
                    "maven", new HashMap<String, String>()));
            return null;
        });
        IProject project = projectService.getProject("xunit");
        IBuilderService builderService = PlatformContext.getPlatform().lookupService(IBuilderService.class);

        IBuild build = server.asAdmin(() -> {
            // The template yields a single build artifact, recognized when the project was made.
            IBuildArtifact artifact = (IBuildArtifact) builderService.getBuildArtifactsForProject(project).get(0);
            IBuild started = builderService.runBuild(artifact, "_default", null, null, null, new Properties());
            // Waits for the build to end before its log is read.
            builderService.getJobForBuild(started).join();
            return started;
        });

        // A build's log lives under alm.data/bir at the build's BIR location.
        File bir = new File(new File(System.getProperty("alm.data"), "bir"), build.getBIRLocation().getLocationPath());
        String log = new String(Files.readAllBytes(new File(bir, "log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("xUnit build extender is enabled"));
        assertTrue(log, log.contains("surefire-reports]"));
        // The message key shows the run stopped at the licence check.
        assertTrue(log, log.contains("permission.denied.executeTestRun.importXUnit"));
    }
}
