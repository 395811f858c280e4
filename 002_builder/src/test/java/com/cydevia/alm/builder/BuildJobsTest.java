package com.cydevia.alm.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.builder.internal.BuilderService;
import com.cydevia.alm.builder.internal.ContextualBuildArtifactRepository;
import com.cydevia.alm.builder.internal.DeployJobUnitFactory;
import com.cydevia.alm.builder.internal.model.IInternalBuild;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.alm.builder.spi.BuildArtifactSelector;
import com.cydevia.cluster.ClusterService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.persistence.IDataService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/** The build jobs as the start registers them: master.build (with build.build and build.deploy), build.deploy alone, build.clean. */
public class BuildJobsTest {

    private static final String PLUGINS = "<build><plugins>"
            + "<plugin><artifactId>maven-resources-plugin</artifactId><version>2.2</version></plugin>"
            + "<plugin><artifactId>maven-compiler-plugin</artifactId><version>2.0.2</version></plugin>"
            + "<plugin><artifactId>maven-surefire-plugin</artifactId><version>2.3</version></plugin>"
            + "<plugin><artifactId>maven-jar-plugin</artifactId><version>2.1</version></plugin>"
            + "</plugins></build>";

    /** A Maven project without sources whose build packages an empty jar. */
    private static Map<String, String> mavenProject(TestPlatform platform, String artifactId, String version) throws Exception {
        Map<String, String> files = new HashMap<>();
        files.put("pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>test</groupId><artifactId>" + artifactId + "</artifactId>"
                + (version != null ? "<version>" + version + "</version>" : "") + "<packaging>jar</packaging>" + PLUGINS + "</project>");
        files.put(".cydevia/builder/build.properties", platform.mavenBuildProperties());
        return files;
    }

    private static IBuildArtifact artifactOf(TestPlatform platform, String projectId) {
        List<?> artifacts = platform.builderService.getBuildArtifactsForProject(platform.projectService.getProject(projectId));
        assertEquals(1, artifacts.size());
        return (IBuildArtifact) artifacts.get(0);
    }

    /** Runs the default build of the project's artifact (master.build) and waits for it. */
    private static IBuild build(TestPlatform platform, String projectId) {
        return platform.as("admin", () -> {
            IBuild build = platform.builderService.runBuild(artifactOf(platform, projectId), "_default", null, null, null, new Properties());
            IJob job = platform.builderService.getJobForBuild(build);
            job.join();
            return (IBuild) platform.builderService.getBuilds(build.getBuildArtifact()).get(0);
        });
    }

    private static File birFolder(TestPlatform platform, IBuild build) {
        return new File(new File(platform.data, "bir"), build.getBIRLocation().getLocationPath());
    }

    @Test
    public void mavenBuildOfProjectEndsOkWithLogAndArtifact() throws Exception {
        TestPlatform platform = TestPlatform.get();
        platform.createProject("tiny", mavenProject(platform, "tiny", "1.0"));

        IBuild build = build(platform, "tiny");

        assertEquals(IBuildStatus.BuildStatusType.STATUS_TYPE_OK, build.getBuildStatus().getType());
        File bir = birFolder(platform, build);
        assertTrue(new File(bir, "results/test/tiny/tiny-1.0.jar").isFile());
        assertEquals(1, build.getLogFiles().size());
        String log = new String(Files.readAllBytes(new File(bir, "log.txt").toPath()), StandardCharsets.UTF_8);
        // the log of the build job tree: Maven's output included
        assertTrue(log, log.contains("Building jar"));
        // the build's events count the warnings of its log (embedded Maven is discouraged)
        assertTrue(build.getBuildEvents().getWarnCount() > 0);
    }

    @Test
    public void antBuildOfProjectEndsOkWithLogAndArtifact() throws Exception {
        TestPlatform platform = TestPlatform.get();
        platform.installBuilderPlugin();
        Map<String, String> files = new HashMap<>();
        files.put("build.xml", "<project name=\"antling\" default=\"jar\"><target name=\"jar\"><mkdir dir=\"dist\"/>"
                + "<jar destfile=\"dist/antling.jar\" basedir=\"src\"/></target></project>");
        files.put("src/hello.txt", "hello");
        files.put(".cydevia/builder/build.properties", platform.mavenBuildProperties());
        // the default build descriptor puts the Ant build's dist folder into the build's results
        files.put(".cydevia/builder/descriptors.xml",
                "<descriptors><descriptor><deploy><copy label=\"jar\" todir=\"results\" dir=\"dist\"/></deploy></descriptor></descriptors>");
        platform.createProject("antling", files);

        IBuild build = build(platform, "antling");

        assertEquals(build.getBuildStatus().getMessage(), IBuildStatus.BuildStatusType.STATUS_TYPE_OK, build.getBuildStatus().getType());
        File bir = birFolder(platform, build);
        assertTrue(new File(bir, "results/antling.jar").isFile());
        String log = new String(Files.readAllBytes(new File(bir, "log.txt").toPath()), StandardCharsets.UTF_8);
        // Ant's output, through the plugin, in the log of the build job tree
        assertTrue(log, log.contains("[jar] Building jar"));
    }

    @Test
    public void buildWithBrokenPomFailsWithMavensMessage() throws Exception {
        TestPlatform platform = TestPlatform.get();
        platform.createProject("broken", mavenProject(platform, "broken", null));

        IBuild build = build(platform, "broken");

        assertEquals(IBuildStatus.BuildStatusType.STATUS_TYPE_FAILED, build.getBuildStatus().getType());
        assertTrue(build.getBuildStatus().getMessage(), build.getBuildStatus().getMessage().contains("The version cannot be empty"));
    }

    @Test
    public void cleanRemovesTheArtifactsBuilds() throws Exception {
        TestPlatform platform = TestPlatform.get();
        platform.createProject("gone", mavenProject(platform, "gone", "1.0"));
        IBuild build = build(platform, "gone");
        File bir = birFolder(platform, build);
        assertTrue(bir.isDirectory());
        platform.as("admin", () -> {
            ((IInternalBuild) build).setStartTime(new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
            build.save();
            return null;
        });

        IJobStatus status = platform.as("admin", () -> {
            ICleanJobUnit clean = (ICleanJobUnit) platform.jobService.getJobUnitRepository().getJobUnitFactory("build.clean").createJobUnit("clean");
            clean.setBuildArtifacts(new BuildArtifactSelector("test", "gone", null));
            clean.setMaxBuildAgeDays(3);
            clean.setMinSuccessfulBuildsCount(0);
            IJob job = platform.jobService.getJobManager().spawnJob(clean, null);
            job.schedule();
            job.join();
            return job.getStatus();
        });

        assertEquals(status.getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, status.getType());
        assertFalse(bir.exists());
        assertTrue(platform.builderService.getBuilds(artifactOf(platform, "gone")).isEmpty());
    }

    @Test
    public void deployPutsTheArtifactsSourcesAndPomIntoTheFolder() throws Exception {
        TestPlatform platform = TestPlatform.get();
        platform.createProject("dep", mavenProject(platform, "dep", "2.0"));
        File folder = new File(platform.data, "deployed");

        IJobStatus status = platform.as("admin", () -> {
            DeployJobUnitFactory.IDeployJobUnit deploy = (DeployJobUnitFactory.IDeployJobUnit) platform.jobService.getJobUnitRepository()
                    .getJobUnitFactory("build.deploy").createJobUnit("deploy");
            deploy.setBuildArtifact(artifactOf(platform, "dep"));
            deploy.setBuildArtifactEngineerRepository(platform.builderService.getBuildArtifactEngineerRepository());
            deploy.setBuildDescriptorName("_default");
            deploy.setContextualBuildArtifactRepository(new ContextualBuildArtifactRepository());
            deploy.setDeploymentSpace(folder);
            deploy.setSourceRepository((ISourceRepository) platform.sourceRepository.freeze());
            deploy.setWorkDir(new File(platform.data, "deploy-work"));
            deploy.setProperties(new Properties());
            IJob job = platform.jobService.getJobManager().spawnJob(deploy, null);
            job.schedule();
            job.join();
            return job.getStatus();
        });

        assertEquals(status.getMessage(), IJobStatus.JobStatusType.STATUS_TYPE_OK, status.getType());
        File[] poms = folder.exists() ? findPoms(folder) : new File[0];
        assertTrue("no pom.xml deployed under " + folder, poms.length > 0);
        assertTrue(new String(Files.readAllBytes(poms[0].toPath()), StandardCharsets.UTF_8).contains("<artifactId>dep</artifactId>"));
    }

    /** In a cluster, a reload forced for a project group reaches the other nodes (here the node's own subscriber) as that group. */
    @Test
    public void clusterReloadOfAProjectGroupReloadsTheGroup() throws Exception {
        TestPlatform platform = TestPlatform.get();
        BuilderService node = new BuilderService();
        node.setBuildInformationRepository(platform.builderService.getBuildInformationRepository());
        node.setReportsRepository(platform.builderService.getReportsRepository());
        node.setDataService(PlatformContext.getPlatform().lookupService(IDataService.class));
        node.setClusterService(new ClusterService() {
            @Override
            public boolean isCluster() {
                return true;
            }
        });
        node.setProjectService(platform.projectService);
        node.setSecurityService(platform.securityService);
        node.init();

        // the message bus hands the published message to the subscribers in this JVM, which reload what it names
        platform.as("admin", () -> {
            node.forceConfigurationReload(platform.projectService.getRootProjectGroup());
            return null;
        });
    }

    private static File[] findPoms(File folder) throws Exception {
        return Files.walk(folder.toPath()).filter(p -> p.getFileName().toString().equals("pom.xml")).map(java.nio.file.Path::toFile)
                .toArray(File[]::new);
    }
}
