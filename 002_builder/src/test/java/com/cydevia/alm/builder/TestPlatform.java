package com.cydevia.alm.builder;

import com.cydevia.alm.builder.internal.BuildArtifactEngineerRepository;
import com.cydevia.alm.builder.internal.BuildArtifactRecognizerRepository;
import com.cydevia.alm.builder.internal.BuildExtenderRepository;
import com.cydevia.alm.builder.internal.BuildJobUnitFactory;
import com.cydevia.alm.builder.internal.BuildStatusTypeIndexFunction;
import com.cydevia.alm.builder.internal.BuilderService;
import com.cydevia.alm.builder.internal.CleanJobUnitFactory;
import com.cydevia.alm.builder.internal.DeployJobUnitFactory;
import com.cydevia.alm.builder.internal.FactBaseRepositoryInitializer;
import com.cydevia.alm.builder.internal.IBuilderPersistenceModule;
import com.cydevia.alm.builder.internal.LocalBuildInformationRepository;
import com.cydevia.alm.builder.internal.LocalReportsRepository;
import com.cydevia.alm.builder.internal.MasterBuildJobUnitFactory;
import com.cydevia.alm.builder.internal.MavenRunner;
import com.cydevia.alm.builder.internal.MultiSourceRepository;
import com.cydevia.alm.builder.internal.SVNSourceRepositoryCreator;
import com.cydevia.alm.builder.internal.config.ArtifactsDataHandler;
import com.cydevia.alm.builder.internal.config.BuildDescriptorsDataHandler;
import com.cydevia.alm.builder.internal.config.CalculationDescriptorsDataHandler;
import com.cydevia.alm.builder.internal.model.BuildArtifactFactory;
import com.cydevia.alm.builder.internal.model.BuildDeploymentArtifactFactory;
import com.cydevia.alm.builder.internal.model.BuildEventsFactory;
import com.cydevia.alm.builder.internal.model.BuildFactory;
import com.cydevia.alm.builder.internal.model.BuildTestResultsFactory;
import com.cydevia.alm.builder.internal.persistence.BuilderPersistenceModule;
import com.cydevia.alm.builder.spi.ConfigurationBuildExtender;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.internal.AutocreateDataHandler;
import com.cydevia.alm.projects.internal.GroupEntityIndexFunction;
import com.cydevia.alm.projects.internal.ProjectFactory;
import com.cydevia.alm.projects.internal.ProjectGroupFactory;
import com.cydevia.alm.projects.internal.ProjectLifecycleManager;
import com.cydevia.alm.projects.internal.ProjectRecognizer;
import com.cydevia.alm.projects.internal.ProjectService;
import com.cydevia.alm.projects.internal.ProjectsPersitenceModule;
import com.cydevia.alm.projects.internal.UserFactory;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.TransactionService;
import com.cydevia.platform.internal.service.repository.FileRepositoryService;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.internal.JobService;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.internal.JobSchedulerService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.persistence.spi.StructureRegistry;
import com.cydevia.platform.persistence.spi.context.IContextObjectMapper;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.repository.internal.context.RepositoryContextService;
import com.cydevia.platform.repository.spi.config.PropertiesDataHandler;
import com.cydevia.platform.security.ILoginPolicy;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.internal.AccessFile;
import com.cydevia.platform.security.internal.LoginPolicy;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.platform.security.internal.SecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.Subject;

import org.w3c.dom.Element;

/**
 * Joins parts 006 and 002 to the host stand-in the way the start does (server Part006.start, Part002.start), once per
 * test run on a fresh data folder; the tests then go through the registered services and job units.
 */
final class TestPlatform {

    /**
     * Shared by every test in the JVM and never reset, so services and static registrations reach
     * the global platform only once.
     */
    private static TestPlatform instance;

    final File data;
    final SecurityService securityService;
    final ITransactionService txService;
    final IRepositoryService repositoryService;
    final ProjectService projectService;
    final IJobService jobService;
    final BuilderService builderService;
    final MultiSourceRepository sourceRepository;

    private TestPlatform() throws Exception {
        // A new temporary folder on each run, so projects and state files from earlier runs never
        // carry over. The alm.data property is set before any service below is created.
        data = Files.createTempDirectory("alm-002-test").toFile();
        System.setProperty("alm.data", data.getPath());
        IPlatform platform = PlatformContext.getPlatform();

        // part 006, as Part006.start
        securityService = new SecurityService();
        platform.registerService(ISecurityService.class, securityService);
        platform.registerService(ILoginPolicy.class, new LoginPolicy(securityService));
        platform.registerService(IAuthenticationSource.class, new AccessFile());
        TransactionService tx = new TransactionService();
        txService = tx;
        platform.registerService(ITransactionService.class, tx);
        FileRepositoryService rs = new FileRepositoryService();
        repositoryService = rs;
        platform.registerService(IRepositoryService.class, rs);
        RepositoryContextService cs = new RepositoryContextService(rs);
        platform.registerService(IContextService.class, cs);
        DataService ds = new DataService(cs, rs);
        platform.registerService(IDataService.class, ds);
        RepositoryConfigService configService = new RepositoryConfigService(rs, cs);
        platform.registerService(IRepositoryConfigService.class, configService);
        JobService js = new JobService();
        jobService = js;
        platform.registerService(IJobService.class, js);
        configService.registerDataHandler("autocreate", "autocreate.xml", new AutocreateDataHandler());
        ProjectFactory projectFactory = new ProjectFactory();
        projectFactory.setContextService(cs);
        ds.registerPrototype("Project", projectFactory);
        ds.registerContextObjectFile("Project", ".cydevia/cydevia-project.xml");
        ds.registerPrototype("User", new UserFactory());
        ds.registerPrototype("ProjectGroup", new ProjectGroupFactory());
        ProjectRecognizer recognizer = new ProjectRecognizer(tx, rs, securityService, ds);
        recognizer.setContextService(cs);
        cs.registerNatureProvider(recognizer);
        // The recognizer is registered as a nature provider before the contexts are initialized,
        // in the same order as Part006.start.
        cs.initContexts();
        ds.registerParentContextObjectValue("Project", "projectGroup", recognizer);
        ds.registerModule(new ProjectsPersitenceModule(new File(data, "projects").getPath(), recognizer, cs));
        AtomicReference<IProjectService> target = new AtomicReference<>();
        // ProjectLifecycleManager needs an IProjectService before ProjectService exists, because
        // ProjectService takes the lifecycle manager in its constructor. The proxy breaks the
        // cycle by forwarding each call to whatever target holds at call time.
        IProjectService proxy = (IProjectService) Proxy.newProxyInstance(TestPlatform.class.getClassLoader(),
                new Class<?>[] { IProjectService.class }, (p, method, args) -> {
                    try {
                        return method.invoke(target.get(), args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the exception the service threw, not the reflection wrapper, so
                        // callers through the proxy see the same exception types as direct
                        // callers.
                        throw e.getCause();
                    }
                });
        projectService = new ProjectService(ds, cs, new ProjectLifecycleManager(rs, recognizer, proxy), recognizer);
        projectService.setConfigService(configService);
        projectService.setSecurityService(securityService);
        projectService.setTransactionService(tx);
        // Calls through the proxy before this line reach a null target.
        target.set(projectService);
        platform.registerService(IProjectService.class, projectService);

        // part 002, as Part002.start
        String birDir = new File(data, "bir").getPath();
        String rrDir = new File(data, "rr").getPath();
        // These system properties name the same folders that are passed to the repositories and to
        // the master factory below, so all of them agree.
        System.setProperty("BIRDir", birDir);
        System.setProperty("RRDir", rrDir);
        ClusterService clusterService = new ClusterService();
        platform.registerService(ClusterService.class, clusterService);
        platform.registerService(IJobSchedulerService.class, new JobSchedulerService(js, cs));
        platform.registerService(IObjectResolver.class, ds);
        platform.registerService(IContextObjectMapper.class, contextId -> projectService.getGroupEntityForContextId(contextId).getUri());
        ds.registerPrototype("Build", new BuildFactory());
        ds.registerPrototype("BuildArtifact", new BuildArtifactFactory());
        // StructureRegistry is called statically, so these registrations hold for the whole JVM.
        // Running them only once is what the single instance in get() ensures.
        StructureRegistry.registerField("Build", "buildEvents", "BuildEvents");
        StructureRegistry.registerField("Build", "buildTestResults", "BuildTestResults");
        StructureRegistry.registerField("Build", "deployedArtifacts", "BuildDeploymentArtifact");
        StructureRegistry.registerField("BuildArtifact", "typeSpecificData", "TypeSpecificData");
        StructureRegistry.registerFactory("BuildEvents", new BuildEventsFactory());
        StructureRegistry.registerFactory("BuildEvent", new BuildEventsFactory());
        StructureRegistry.registerFactory("BuildTestResults", new BuildTestResultsFactory());
        StructureRegistry.registerFactory("BuildDeploymentArtifact", new BuildDeploymentArtifactFactory());
        StructureRegistry.registerListField("Build", "logFiles");
        StructureRegistry.registerListField("BuildEvents", "events");
        StructureRegistry.registerListField("Build", "deployedArtifacts");
        ds.registerIndexingFunction("groupEntity.id", new GroupEntityIndexFunction(ds), "groupEntity");
        ds.registerIndexingFunction("buildStatus.type", new BuildStatusTypeIndexFunction(), "buildStatus");
        ArtifactsDataHandler artifactsHandler = new ArtifactsDataHandler();
        artifactsHandler.setRepositoryService(rs);
        configService.registerDataHandler("builder:artifacts", "builder/artifacts.xml", artifactsHandler);
        configService.registerDataHandler("builder:buildProperties", "builder/build.properties", new PropertiesDataHandler());
        configService.registerDataHandler("builder:buildDescriptors", "builder/descriptors.xml", new BuildDescriptorsDataHandler());
        configService.registerDataHandler("builder:calculationProperties", "reports/calculation.properties", new PropertiesDataHandler());
        configService.registerDataHandler("builder:calculationDescriptors", "reports/descriptors.xml", new CalculationDescriptorsDataHandler());

        BuildArtifactEngineerRepository engineers = new BuildArtifactEngineerRepository();
        BuildArtifactRecognizerRepository recognizers = new BuildArtifactRecognizerRepository();
        BuildExtenderRepository extenders = new BuildExtenderRepository();
        // The engineers, recognizers and extenders are created here, so create() can inject only
        // services registered above this line. IBuilderService, ISourceRepository and
        // IBuilderPersistenceModule are registered later and are never injected into them.
        readBuilderXml(platform, engineers, recognizers, extenders);

        builderService = new BuilderService();
        builderService.setBuildInformationRepository(new LocalBuildInformationRepository(birDir));
        builderService.setReportsRepository(new LocalReportsRepository(rrDir));
        builderService.setDataService(ds);
        builderService.setJobService(js);
        builderService.setBuildArtifactEngineerRepository(engineers);
        builderService.setBuildArtifactRecognizerRepository(recognizers);
        builderService.setBuildExtenderRepository(extenders);
        builderService.setClusterService(clusterService);
        builderService.setProjectService(projectService);
        builderService.setSecurityService(securityService);
        // init() runs only after every setter above has been called.
        builderService.init();
        platform.registerService(IBuilderService.class, builderService);
        new FactBaseRepositoryInitializer(clusterService);

        sourceRepository = new MultiSourceRepository();
        sourceRepository.setRepositoryService(rs);
        sourceRepository.setSourceRepositoryCreators(Collections.singletonList(new SVNSourceRepositoryCreator(rs, securityService)));
        platform.registerService(ISourceRepository.class, sourceRepository);
        BuilderPersistenceModule persistenceModule = new BuilderPersistenceModule();
        persistenceModule.setStateFile(new File(data, "builder.state").getPath());
        platform.registerService(IBuilderPersistenceModule.class, persistenceModule);
        ds.registerModule(persistenceModule);

        MasterBuildJobUnitFactory master = new MasterBuildJobUnitFactory();
        master.setBuilderService(builderService);
        master.setDataService(ds);
        master.setSecurityService(securityService);
        master.setProjectService(projectService);
        master.setJobService(js);
        master.setMavenRunner(new MavenRunner(null, null));
        master.setSourceRepository(sourceRepository);
        master.setSharedLocalDeploymentSpaceRoot(null);
        master.setBirDirectory(birDir);
        master.setRrDirectory(rrDir);
        // Job units are created through these factories, so each factory must be fully configured
        // before it is registered.
        js.getJobUnitRepository().registerFactory(master);
        BuildJobUnitFactory build = new BuildJobUnitFactory();
        build.setJobService(js);
        build.setBuilderService(builderService);
        build.setSecurityService(securityService);
        js.getJobUnitRepository().registerFactory(build);
        js.getJobUnitRepository().registerFactory(new DeployJobUnitFactory());
        CleanJobUnitFactory clean = new CleanJobUnitFactory();
        clean.setBuilderService(builderService);
        clean.setDataService(ds);
        clean.setSharedLocalDeploymentSpaceRoot(null);
        js.getJobUnitRepository().registerFactory(clean);

        try (OutputStream out = new FileOutputStream(new File(data, "roles.properties"))) {
            out.write("admin=admin\n".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Synchronized, so tests running in parallel share one instance. If construction throws,
     * instance stays null and the next call builds everything again.
     */
    static synchronized TestPlatform get() throws Exception {
        if (instance == null) {
            instance = new TestPlatform();
        }
        return instance;
    }

    /** As Part002.readBuilderXml: the engineers, recognizers and extenders described in META-INF/cydevia/builder.xml. */
    private static void readBuilderXml(IPlatform platform, BuildArtifactEngineerRepository engineers, BuildArtifactRecognizerRepository recognizers,
            BuildExtenderRepository extenders) throws Exception {
        // Keyed by the name attribute. A later builder.xml with the same name replaces the earlier
        // engineer, and an element without the attribute is stored under ""
        // (Element.getAttribute).
        Map<String, Object> engineerMap = new HashMap<>();
        List<Object> recognizerList = new ArrayList<>();
        List<Object> extenderList = new ArrayList<>();
        // Every builder.xml on the class path, in class loader order. The entries of all of them
        // are collected into one map and two lists.
        Enumeration<URL> files = TestPlatform.class.getClassLoader().getResources("META-INF/cydevia/builder.xml");
        while (files.hasMoreElements()) {
            Element root;
            try (InputStream in = files.nextElement().openStream()) {
                root = DOMHelper.parseDocument(in, null).getDocumentElement();
            }
            for (Element el : DOMHelper.getContainedElements(root, "buildEngineer")) {
                engineerMap.put(el.getAttribute("name"), create(platform, el.getTextContent().trim()));
            }
            for (Element el : DOMHelper.getContainedElements(root, "buildRecognizer")) {
                recognizerList.add(create(platform, el.getTextContent().trim()));
            }
            for (Element el : DOMHelper.getContainedElements(root, "extender")) {
                ConfigurationBuildExtender extender = new ConfigurationBuildExtender();
                extender.setHooks(DOMHelper.getElementValue(el, "hooks", null));
                extender.setService((com.cydevia.alm.builder.spi.IBuildExtender) create(platform, DOMHelper.getElementValue(el, "service", "").trim()));
                extenderList.add(extender);
            }
        }
        engineers.setBuildArtifactEngineers(engineerMap);
        recognizers.setBuildArtifactRecognizers(recognizerList);
        extenders.setBuildExtenders(extenderList);
    }

    private static Object create(IPlatform platform, String className) throws Exception {
        // Needs an accessible no-argument constructor. A class that lacks one makes the whole
        // platform construction fail.
        Object object = Class.forName(className).getDeclaredConstructor().newInstance();
        for (Method m : object.getClass().getMethods()) {
            // getMethods returns only public methods, inherited ones included. Setters taking a
            // class type rather than an interface are never called.
            if (m.getName().startsWith("set") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface()) {
                try {
                    // Only a failed lookup is caught here. An exception thrown inside the setter
                    // arrives wrapped in InvocationTargetException and propagates.
                    m.invoke(object, platform.lookupService(m.getParameterTypes()[0]));
                } catch (IllegalStateException notRegistered) {
                    // the platform has no such service
                }
            }
        }
        return object;
    }

    /** Runs the action as the user, whose subject the test sets up itself (as after a login). */
    <T> T as(String userId, Callable<T> action) {
        Subject subject = securityService.createSubject(userId);
        // PrivilegedAction.run cannot throw checked exceptions, so these are wrapped in
        // IllegalStateException. Runtime exceptions, assertion failures included, pass through
        // unchanged.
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

    void writeRepoFile(String path, String content) {
        // Paths are absolute within the "default" repository, for example "/p/pom.xml".
        ILocation loc = Location.getLocationWithRepository("default", path);
        repositoryService.getConnection(loc).setContent(loc, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** Creates the project (as admin) at /id from a template of the same id holding its files (path to content). */
    void createProject(String id, Map<String, String> files) {
        // Keys of files are paths relative to the template folder. For example, id "p" with key
        // "pom.xml" writes "/.cydevia/projects/templates/p/pom.xml".
        String template = "/.cydevia/projects/templates/" + id + "/";
        writeRepoFile(template + "template.properties", "name=" + id + "\n");
        // Written verbatim, placeholders included.
        writeRepoFile(template + "access.template", "[groups]\n{$project_id}-admins = {$current_user}\n");
        for (Map.Entry<String, String> f : files.entrySet()) {
            writeRepoFile(template + f.getKey(), f.getValue());
        }
        as("admin", () -> {
            txService.beginTx();
            // The flag becomes false only once createProject has returned, so endTx(true) runs on
            // every exception and the transaction is always ended.
            boolean fail = true;
            try {
                // The project's location, id and name all come from the same id.
                projectService.getLifecycleManager().createProject(Location.getLocationWithRepository("default", "/" + id), id, id,
                        Collections.emptyMap());
                fail = false;
            } finally {
                txService.endTx(fail);
            }
            return null;
        });
    }

    /**
     * Installs the plugin of the Ant builds (com.cydevia.maven:maven-builder-plugin, a test dependency) from its jar into
     * the local repository of {@link #mavenBuildProperties()}, with its POM and the metadata that names its version.
     */
    void installBuilderPlugin() throws IOException {
        // Maven packaging puts pom.properties and pom.xml of an artifact under this path inside
        // its jar.
        String path = "META-INF/maven/com.cydevia.maven/maven-builder-plugin/";
        URL pomProperties = TestPlatform.class.getClassLoader().getResource(path + "pom.properties");
        if (pomProperties == null) {
            throw new IllegalStateException("maven-builder-plugin's jar is not on the class path (it is packaged by mvn package)");
        }
        Properties props = new Properties();
        try (InputStream in = pomProperties.openStream()) {
            props.load(in);
        }
        String version = props.getProperty("version");
        // Relative to the working directory. It must name the same folder as the localRepository
        // written by mavenBuildProperties().
        File folder = new File("target/maven2-repo/com/cydevia/maven/maven-builder-plugin");
        File versionFolder = new File(folder, version);
        versionFolder.mkdirs();
        // Works only when the resource comes from a jar. If it is read from a class folder, the
        // cast throws ClassCastException.
        File jar = new File(((JarURLConnection) pomProperties.openConnection()).getJarFileURL().getPath());
        // REPLACE_EXISTING lets a second run overwrite the files copied by the first.
        Files.copy(jar.toPath(), new File(versionFolder, "maven-builder-plugin-" + version + ".jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (InputStream in = TestPlatform.class.getClassLoader().getResourceAsStream(path + "pom.xml")) {
            Files.copy(in, new File(versionFolder, "maven-builder-plugin-" + version + ".pom").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The one installed version is named as both latest and release, so a POM that gives no
        // version for this plugin resolves to it.
        String metadata = "<metadata><groupId>com.cydevia.maven</groupId><artifactId>maven-builder-plugin</artifactId><versioning><latest>" + version
                + "</latest><release>" + version + "</release><versions><version>" + version + "</version></versions></versioning></metadata>";
        // Written at artifact level, beside the version folder, not inside it.
        Files.write(new File(folder, "maven-metadata-local.xml").toPath(), metadata.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The build properties of an embedded Maven 2.0.4 build: Maven's settings name a local repository under target/ and,
     * as a profile, the central repository over https (the 2.0.4 embedder applies no mirrors); the plugin registry fixes
     * the version of the plugins that a POM names without one (the POMs of Ant builds name maven-antrun-plugin, whose
     * newest versions Maven 2.0.4 can't read).
     */
    String mavenBuildProperties() throws IOException {
        File registry = new File(data, "plugin-registry.xml");
        // updateInterval never keeps Maven from checking for a newer antrun version, and
        // useVersion pins it to 1.1.
        String plugins = "<updateInterval>never</updateInterval><plugins><plugin><groupId>org.apache.maven.plugins</groupId>"
                + "<artifactId>maven-antrun-plugin</artifactId><lastChecked>2006-04-01.00:00:00 +0000</lastChecked><useVersion>1.1</useVersion>"
                + "</plugin></plugins>";
        Files.write(registry.toPath(), ("<pluginRegistry>" + plugins + "</pluginRegistry>").getBytes(StandardCharsets.UTF_8));
        File settings = new File(data, "settings.xml");
        String repo = "<id>central</id><url>https://repo.maven.apache.org/maven2</url>";
        // The absolute form of the same relative folder that installBuilderPlugin() fills.
        String xml = "<settings><localRepository>" + new File("target/maven2-repo").getAbsolutePath() + "</localRepository>"
                + "<usePluginRegistry>true</usePluginRegistry>"
                + "<profiles><profile><id>central-https</id><repositories><repository>" + repo + "</repository></repositories>"
                + "<pluginRepositories><pluginRepository>" + repo + "</pluginRepository></pluginRepositories></profile></profiles>"
                + "<activeProfiles><activeProfile>central-https</activeProfile></activeProfiles></settings>";
        Files.write(settings.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // Properties.load treats a backslash as an escape, so Windows separators would be lost if
        // they were not turned into slashes.
        return "cydevia.build.maven.executor=embedded\ncydevia.build.maven.settings.location=" + settings.getAbsolutePath().replace('\\', '/')
                + "\ncydevia.build.maven.plugin.registry.location=" + registry.getAbsolutePath().replace('\\', '/') + "\ncydevia.build.goals=package\n";
    }
}
