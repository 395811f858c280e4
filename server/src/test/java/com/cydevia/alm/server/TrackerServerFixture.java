package com.cydevia.alm.server;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TestManagementService;
import com.cydevia.alm.tracker.internal.exporters.LiveDocExporter;
import com.cydevia.alm.tracker.internal.testing.TestManagementPolicy;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.internal.SecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.security.auth.Subject;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;

/**
 * The server as the part 009 tests use it: started by Main.start on a temp data folder (admin in the
 * admin role), the services they look up, and what they do with them as admin.
 */
class TrackerServerFixture {

    final ISecurityService securityService;
    final ITrackerService trackerService;
    final IRepositoryService repositoryService;
    final ITransactionService txService;
    /** The server's Tomcat, not started (the tests that call it over HTTP start it). */
    Tomcat tomcat;

    /**
     * The services are looked up from the running platform, so a fixture is only built after
     * Main.start or Main.boot has run.
     */
    private TrackerServerFixture() {
        securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);
        repositoryService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        txService = PlatformContext.getPlatform().lookupService(ITransactionService.class);
    }

    /** Starts the server on a new temp data folder named after the given prefix. */
    static TrackerServerFixture start(String dataFolderPrefix) throws Exception {
        // newDataFolder sets alm.data before Main.start runs, and the Tomcat base and the context
        // folder both sit in this data folder.
        File data = newDataFolder(dataFolderPrefix);
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(data, "tomcat").getPath());
        Context web = tomcat.addContext("", new File(data, "tomcat").getPath());
        Main.start(web);
        // The fixture is built only after Main.start, because its constructor looks the services
        // up.
        TrackerServerFixture fixture = new TrackerServerFixture();
        fixture.tomcat = tomcat;
        return fixture;
    }

    /** Starts the server as Main does, serving HTTP on a free port of 127.0.0.1, on a new temp data folder; returns the running server. */
    static Tomcat boot(String dataFolderPrefix) throws Exception {
        newDataFolder(dataFolderPrefix);
        // Both system properties are JVM-wide, so they stay set for later tests in the same JVM
        // until another call overwrites them.
        System.setProperty("alm.port", "0");
        return Main.boot();
    }

    /** The services of the server that start or boot started. */
    static TrackerServerFixture started() {
        return new TrackerServerFixture();
    }

    private static File newDataFolder(String dataFolderPrefix) throws Exception {
        File data = Files.createTempDirectory(dataFolderPrefix).toFile();
        // Each call overwrites alm.data. builtProject reads it back, so its settings.xml goes into
        // the latest data folder.
        System.setProperty("alm.data", data.getPath());
        // This gives user admin the admin role, which asAdmin relies on.
        Files.write(new File(data, "roles.properties").toPath(), "admin=admin\n".getBytes(StandardCharsets.ISO_8859_1));
        return data;
    }

    /** A project "built" made from a template whose Maven build (goal validate, by the embedded Maven) is run once; returns the build. */
    IBuild builtProject() throws Exception {
        String template = "/.cydevia/projects/templates/built/";
        writeRepoFile(template + "template.properties", "name=Built\n");
        writeRepoFile(template + "pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>test</groupId>"
                + "<artifactId>built</artifactId><version>1.0</version><packaging>pom</packaging></project>");
        File settings = new File(System.getProperty("alm.data"), "settings.xml");
        // The local Maven repository is made absolute, so it does not depend on the folder the
        // build runs in.
        Files.write(settings.toPath(), ("<settings><localRepository>" + new File("target/maven2-repo").getAbsolutePath()
                + "</localRepository></settings>").getBytes(StandardCharsets.UTF_8));
        // In a .properties value a backslash is an escape character, so Windows paths are written
        // with forward slashes.
        writeRepoFile(template + ".cydevia/builder/build.properties", "cydevia.build.maven.executor=embedded\n"
                + "cydevia.build.maven.settings.location=" + settings.getAbsolutePath().replace('\\', '/') + "\ncydevia.build.goals=validate\n");
        IProjectService projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
        IBuilderService builderService = PlatformContext.getPlatform().lookupService(IBuilderService.class);
        return asAdmin(() -> {
            // The project is created in its own transaction, which ends before the build looks up
            // the project's artifacts.
            inTx(() -> projectService.getLifecycleManager().createProject(Location.getLocationWithRepository("default", "/built"), "built",
                    "built", Collections.<String, String>emptyMap()));
            // Only the first artifact is built; if the project has none, get(0) throws
            // IndexOutOfBoundsException.
            IBuildArtifact artifact = (IBuildArtifact) builderService.getBuildArtifactsForProject(projectService.getProject("built")).get(0);
            IBuild started = builderService.runBuild(artifact, "_default", null, null, null, new Properties());
            // The call waits for the build's job, so the returned build has already run.
            builderService.getJobForBuild(started).join();
            return started;
        });
    }

    void inTx(Runnable action) {
        txService.beginTx();
        // fail stays true unless the action returns normally, so endTx(true) runs on any
        // exception, which then propagates.
        boolean fail = true;
        try {
            action.run();
            fail = false;
        } finally {
            txService.endTx(fail);
        }
    }

    void writeRepoFile(String path, String content) {
        ILocation loc = Location.getLocationWithRepository("default", path);
        // The path is in repository "default", and the content is written as UTF-8.
        repositoryService.getConnection(loc).setContent(loc, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** Writes the project's enumeration file /<projectId>/.cydevia/tracker/fields/<enumerationId>-enum.xml with the given options. */
    void writeEnumeration(String projectId, String enumerationId, String optionsXml) {
        // optionsXml goes in unescaped, so the caller must pass well-formed option elements.
        writeRepoFile("/" + projectId + "/.cydevia/tracker/fields/" + enumerationId + "-enum.xml", "<enumeration>" + optionsXml + "</enumeration>");
    }

    /** A project at /<id>, created by the project service from a template with nothing but its files. */
    IProject createProject(String id) {
        // The template files are written on every call, so several projects can be created in one
        // test.
        writeRepoFile("/.cydevia/projects/templates/empty/template.properties", "name=Empty\n");
        writeRepoFile("/.cydevia/projects/templates/empty/access.template", "[groups]\n{$project_id}-admins = {$current_user}\n");
        IProjectService projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
        asAdmin(() -> {
            inTx(() -> projectService.getLifecycleManager().createProject(Location.getLocationWithRepository("default", "/" + id), id,
                    "empty", Collections.<String, String>emptyMap()));
            return null;
        });
        // The project is looked up outside asAdmin.
        return projectService.getProject(id);
    }

    /** Saves a work item of the given type, status open, in the project (inside a transaction the caller opened). */
    void saveWorkItem(IProject project, String id, String title, String typeId) {
        IWorkItem wi = trackerService.createWorkItem(project);
        wi.setValue("id", id);
        wi.setTitle(title);
        wi.setEnumerationValue("type", typeId);
        wi.setEnumerationValue("status", "open");
        wi.save();
    }

    /** Waits until every job the job manager holds has ended. */
    static void waitForJobs() throws InterruptedException {
        // Only the jobs known at this moment are waited for; jobs started later are not. A null
        // status counts as still running, polled every 100 ms with no timeout.
        for (IJob job : PlatformContext.getPlatform().lookupService(IJobService.class).getJobManager().getJobs()) {
            while (job.getStatus() == null) {
                Thread.sleep(100);
            }
        }
    }

    /** A valve that serves each request as admin, his principal and subject set by the test itself (as after a log-in). */
    ValveBase asAdminValve() {
        return new ValveBase() {
            @Override
            public void invoke(Request request, Response response) {
                // The principal is set before the rest of the pipeline runs, so later valves and
                // servlets see admin. Their checked exceptions come out wrapped in
                // IllegalStateException by asAdmin.
                request.setUserPrincipal(new SecurityService.UserPrincipal("admin"));
                asAdmin(() -> {
                    getNext().invoke(request, response);
                    return null;
                });
            }
        };
    }

    /** Runs the action as admin, whose subject the test sets up itself (as after a login). */
    <T> T asAdmin(Callable<T> action) {
        // The cast requires the SecurityService implementation. A new subject is created on every
        // call.
        Subject subject = ((SecurityService) securityService).createSubject("admin");
        return securityService.doAsUser(subject, (PrivilegedAction<T>) () -> {
            try {
                return action.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The tracker service as a licensed installation has it: its policy grants the named feature
     * checks, so an exporter's or importer's own code runs behind them (the stand-in licence manager
     * grants none).
     */
    ITrackerService licensedFor(String... featureChecks) {
        ITrackerPolicy policy = trackerService.getTrackerPolicy();
        List<String> granted = Arrays.asList(featureChecks);
        // Any policy method whose name is listed returns TRUE, whatever its arguments and
        // overloads, so only boolean checks should be named. All other methods go to the real
        // policy.
        ITrackerPolicy granting = (ITrackerPolicy) Proxy.newProxyInstance(TrackerServerFixture.class.getClassLoader(),
                new Class<?>[] { ITrackerPolicy.class }, (p, method, args) -> granted.contains(method.getName()) ? Boolean.TRUE
                        : invoke(method, policy, args));
        // Only getTrackerPolicy is replaced; every other call reaches the real tracker service.
        return (ITrackerService) Proxy.newProxyInstance(TrackerServerFixture.class.getClassLoader(), new Class<?>[] { ITrackerService.class },
                (p, method, args) -> "getTrackerPolicy".equals(method.getName()) ? granting : invoke(method, trackerService, args));
    }

    /**
     * Gives the test management service the policy of a licensed installation (the tests grant the
     * licence checks they begin behind; the stand-in licence manager grants none); returns the policy it had.
     */
    TestManagementPolicy setTestManagementPolicy(TestManagementPolicy policy) throws Exception {
        Field field = TestManagementService.class.getDeclaredField("policy");
        field.setAccessible(true);
        // The instance must be a TestManagementService, or field.get throws
        // IllegalArgumentException. The caller restores the policy with the returned value.
        Object testService = GuicePlatform.getGlobalInjector().getInstance(ITestManagementService.class);
        TestManagementPolicy previous = (TestManagementPolicy) field.get(testService);
        field.set(testService, policy);
        return previous;
    }

    /** Runs the action with the LiveDoc exporters' tracker service (kept in a static field) licensed for LiveDoc exports. */
    <T> T withLiveDocExportLicensed(Callable<T> action) throws Exception {
        Field field = LiveDocExporter.class.getDeclaredField("trackerService");
        field.setAccessible(true);
        // The field is static, so the licensed service is seen by every thread until the finally
        // block puts the previous one back, even if the action throws.
        Object previous = field.get(null);
        field.set(null, licensedFor("canUseExportToLivedocs"));
        try {
            return action.call();
        } finally {
            field.set(null, previous);
        }
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            // The cause is rethrown rather than the InvocationTargetException. A checked exception
            // the interface method does not declare would reach the proxy's caller as
            // UndeclaredThrowableException.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
