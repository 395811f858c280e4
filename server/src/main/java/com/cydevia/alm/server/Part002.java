package com.cydevia.alm.server;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.ISourceRepository;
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
import com.cydevia.alm.builder.spi.IBuildArtifactEngineer;
import com.cydevia.alm.builder.spi.IBuildArtifactRecognizer;
import com.cydevia.alm.builder.spi.IBuildExtender;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.internal.GroupEntityIndexFunction;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.internal.JobSchedulerService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.persistence.spi.StructureRegistry;
import com.cydevia.platform.persistence.spi.context.IContextObjectMapper;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.spi.config.PropertiesDataHandler;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IObjectResolver;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Joins part 002 to the host stand-in: creates its classes and registers them where the host would.
 * Settings: BIRDir (build information repository, default &lt;alm.data&gt;/bir), RRDir (reports repository,
 * default &lt;alm.data&gt;/rr), alm.builder.deploymentSpaces (shared local deployment spaces, default none),
 * alm.builder.mavenConfig (folder of Maven's settings.xml and plugin-registry.xml, default none).
 */
final class Part002 {

    private static final Logger log = Logger.getLogger(Part002.class);

    /** Where each part describes its build artifact engineers, recognizers and extenders. */
    private static final String BUILDER_XML = "META-INF/cydevia/builder.xml";

    private Part002() {
    }

    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        File data = new File(System.getProperty("alm.data", "data"));
        // The persistence module reads the BIR folder from this setting, as under the host.
        String birDir = setting("BIRDir", new File(data, "bir"));
        String rrDir = setting("RRDir", new File(data, "rr"));
        String deploymentSpaces = System.getProperty("alm.builder.deploymentSpaces");

        DataService dataService = (DataService) platform.lookupService(IDataService.class);
        IJobService jobService = platform.lookupService(IJobService.class);
        ISecurityService securityService = platform.lookupService(ISecurityService.class);
        IRepositoryService repositoryService = platform.lookupService(IRepositoryService.class);
        IContextService contextService = platform.lookupService(IContextService.class);
        IProjectService projectService = platform.lookupService(IProjectService.class);

        // host services the builder looks up; the start registers them here unless an earlier part did
        ClusterService clusterService = registerIfAbsent(platform, ClusterService.class, new ClusterService());
        registerIfAbsent(platform, IJobSchedulerService.class, new JobSchedulerService(jobService, contextService));
        // The data service itself serves as the object resolver.
        registerIfAbsent(platform, IObjectResolver.class, dataService);
        // The group entity is looked up on each mapping call, not once at start.
        registerIfAbsent(platform, IContextObjectMapper.class, contextId -> projectService.getGroupEntityForContextId(contextId).getUri());

        // The Build and BuildArtifact types and their nested structures are declared before any
        // builder component that stores them is created.
        dataService.registerPrototype("Build", new BuildFactory());
        dataService.registerPrototype("BuildArtifact", new BuildArtifactFactory());
        StructureRegistry.registerField("Build", "buildEvents", "BuildEvents");
        StructureRegistry.registerField("Build", "buildTestResults", "BuildTestResults");
        StructureRegistry.registerField("Build", "deployedArtifacts", "BuildDeploymentArtifact");
        StructureRegistry.registerField("BuildArtifact", "typeSpecificData", "TypeSpecificData");
        StructureRegistry.registerFactory("BuildEvents", new BuildEventsFactory());
        // The container type and the single event use the same factory class.
        StructureRegistry.registerFactory("BuildEvent", new BuildEventsFactory());
        StructureRegistry.registerFactory("BuildTestResults", new BuildTestResultsFactory());
        StructureRegistry.registerFactory("BuildDeploymentArtifact", new BuildDeploymentArtifactFactory());
        StructureRegistry.registerListField("Build", "logFiles");
        StructureRegistry.registerListField("BuildEvents", "events");
        // deployedArtifacts is declared twice: above with its element structure, here as a list.
        StructureRegistry.registerListField("Build", "deployedArtifacts");
        // The first name is the indexed field and the last is the stored field it is computed
        // from.
        dataService.registerIndexingFunction("groupEntity.id", new GroupEntityIndexFunction(dataService), "groupEntity");
        dataService.registerIndexingFunction("buildStatus.type", new BuildStatusTypeIndexFunction(), "buildStatus");
        log.info("registered prototypes Build, BuildArtifact with their structures, lists and indexed fields groupEntity.id, buildStatus.type");

        RepositoryConfigService configService = (RepositoryConfigService) platform.lookupService(IRepositoryConfigService.class);
        ArtifactsDataHandler artifactsHandler = new ArtifactsDataHandler();
        artifactsHandler.setRepositoryService(repositoryService);
        configService.registerDataHandler("builder:artifacts", "builder/artifacts.xml", artifactsHandler);
        // Each properties configuration gets its own handler instance.
        configService.registerDataHandler("builder:buildProperties", "builder/build.properties", new PropertiesDataHandler());
        configService.registerDataHandler("builder:buildDescriptors", "builder/descriptors.xml", new BuildDescriptorsDataHandler());
        configService.registerDataHandler("builder:calculationProperties", "reports/calculation.properties", new PropertiesDataHandler());
        configService.registerDataHandler("builder:calculationDescriptors", "reports/descriptors.xml", new CalculationDescriptorsDataHandler());
        log.info("registered data handlers of configurations builder:artifacts, builder:buildProperties, builder:buildDescriptors,"
                + " builder:calculationProperties, builder:calculationDescriptors (.cydevia/builder, .cydevia/reports)");

        BuildArtifactEngineerRepository engineers = new BuildArtifactEngineerRepository();
        BuildArtifactRecognizerRepository recognizers = new BuildArtifactRecognizerRepository();
        BuildExtenderRepository extenders = new BuildExtenderRepository();
        // Builder objects are created and injected here, so services registered above, like
        // IJobSchedulerService and IObjectResolver, reach them. A service registered after this
        // point would not be injected.
        readBuilderXml(platform, dataService, engineers, recognizers, extenders);

        BuilderService builderService = new BuilderService();
        builderService.setBuildInformationRepository(new LocalBuildInformationRepository(birDir));
        builderService.setReportsRepository(new LocalReportsRepository(rrDir));
        builderService.setDataService(dataService);
        builderService.setJobService(jobService);
        builderService.setBuildArtifactEngineerRepository(engineers);
        builderService.setBuildArtifactRecognizerRepository(recognizers);
        builderService.setBuildExtenderRepository(extenders);
        builderService.setClusterService(clusterService);
        builderService.setProjectService(projectService);
        builderService.setSecurityService(securityService);
        // init runs only after every setter is called.
        builderService.init();
        Registration.service(log, platform, IBuilderService.class, builderService);

        new FactBaseRepositoryInitializer(clusterService);
        log.info("created FactBaseRepositoryInitializer");

        MultiSourceRepository sourceRepository = new MultiSourceRepository();
        sourceRepository.setRepositoryService(repositoryService);
        // SVN is the only source repository kind created here.
        sourceRepository.setSourceRepositoryCreators(Collections.singletonList(new SVNSourceRepositoryCreator(repositoryService, securityService)));
        Registration.service(log, platform, ISourceRepository.class, sourceRepository);

        BuilderPersistenceModule persistenceModule = new BuilderPersistenceModule();
        persistenceModule.setStateFile(new File(data, "builder.state").getPath());
        Registration.service(log, platform, IBuilderPersistenceModule.class, persistenceModule);
        dataService.registerModule(persistenceModule);
        log.info("registered persistence module BuilderPersistenceModule");


        MasterBuildJobUnitFactory master = new MasterBuildJobUnitFactory();
        master.setBuilderService(builderService);
        master.setDataService(dataService);
        master.setSecurityService(securityService);
        master.setProjectService(projectService);
        master.setJobService(jobService);
        // Both arguments may be null; alm.builder.mavenConfig is null when unset.
        master.setMavenRunner(new MavenRunner(null, System.getProperty("alm.builder.mavenConfig")));
        master.setSourceRepository(sourceRepository);
        // Null when alm.builder.deploymentSpaces is unset. The clean job unit gets the same value.
        master.setSharedLocalDeploymentSpaceRoot(deploymentSpaces);
        master.setBirDirectory(birDir);
        master.setRrDirectory(rrDir);
        Registration.jobUnit(log, jobService, master);

        BuildJobUnitFactory build = new BuildJobUnitFactory();
        build.setJobService(jobService);
        build.setBuilderService(builderService);
        build.setSecurityService(securityService);
        Registration.jobUnit(log, jobService, build);

        // The deploy job unit gets no services here.
        Registration.jobUnit(log, jobService, new DeployJobUnitFactory());

        CleanJobUnitFactory clean = new CleanJobUnitFactory();
        clean.setBuilderService(builderService);
        clean.setDataService(dataService);
        clean.setSharedLocalDeploymentSpaceRoot(deploymentSpaces);
        Registration.jobUnit(log, jobService, clean);
    }

    /**
     * Only a missing property takes the default, which is then written back, so later readers of
     * the same property see this path. With BIRDir and alm.data unset, the value is "data/bir" on
     * Unix, relative to the working directory.
     */
    private static String setting(String name, File defaultValue) {
        String value = System.getProperty(name);
        if (value == null) {
            value = defaultValue.getPath();
            System.setProperty(name, value);
        }
        return value;
    }

    /**
     * Reads every META-INF/cydevia/builder.xml on the class path: buildEngineer (name = artifact type, text = class),
     * buildRecognizer (text = class) and extender (hooks, service) elements. The classes are made with their no-argument
     * constructor and get the platform's services through their setters.
     */
    private static void readBuilderXml(IPlatform platform, IDataService dataService, BuildArtifactEngineerRepository engineers,
            BuildArtifactRecognizerRepository recognizers, BuildExtenderRepository extenders) {
        Map<String, Object> engineerMap = new HashMap<>();
        List<Object> recognizerList = new ArrayList<>();
        List<Object> extenderList = new ArrayList<>();
        try {
            // getResources returns one URL per class path entry holding the file. With none, the
            // repositories get an empty map and empty lists.
            Enumeration<URL> files = Part002.class.getClassLoader().getResources(BUILDER_XML);
            while (files.hasMoreElements()) {
                URL file = files.nextElement();
                Element root;
                try (InputStream in = file.openStream()) {
                    root = DOMHelper.parseDocument(in, null).getDocumentElement();
                }
                for (Element el : DOMHelper.getContainedElements(root, "buildEngineer")) {
                    // The loader may return the same engineer name in several files. HashMap.put
                    // keeps the last one read, so class path order decides which engineer wins.
                    engineerMap.put(el.getAttribute("name"), create(platform, el.getTextContent().trim(), IBuildArtifactEngineer.class));
                }
                for (Element el : DOMHelper.getContainedElements(root, "buildRecognizer")) {
                    recognizerList.add(create(platform, el.getTextContent().trim(), IBuildArtifactRecognizer.class));
                }
                for (Element el : DOMHelper.getContainedElements(root, "extender")) {
                    ConfigurationBuildExtender extender = new ConfigurationBuildExtender();
                    // Hooks stay null when the hooks element is absent.
                    extender.setHooks(DOMHelper.getElementValue(el, "hooks", null));
                    // Without a service element the class name is empty, create fails and the read
                    // stops.
                    extender.setService(create(platform, DOMHelper.getElementValue(el, "service", "").trim(), IBuildExtender.class));
                    extenderList.add(extender);
                }
                log.info("read " + file);
            }
        } catch (Exception e) {
            // One unreadable file, unknown class or failing setter stops the whole start. The
            // repositories stay unset because their setters run only after the loop.
            throw new IllegalStateException("Cannot read " + BUILDER_XML, e);
        }
        engineers.setBuildArtifactEngineers(engineerMap);
        recognizers.setBuildArtifactRecognizers(recognizerList);
        extenders.setBuildExtenders(extenderList);
        log.info("registered build artifact engineers " + engineerMap.keySet() + ", " + recognizerList.size() + " recognizers, "
                + extenderList.size() + " extenders");
    }

    private static <T> T create(IPlatform platform, String className, Class<T> type) throws Exception {
        // Class.forName uses the loader that defined Part002, and the class needs an accessible
        // no-argument constructor. type.cast throws ClassCastException when the class does not
        // implement the expected interface.
        T object = type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        for (Method m : object.getClass().getMethods()) {
            // getMethods yields only public setters, inherited ones included. Setters whose single
            // parameter is a class rather than an interface, such as a String setter, are left
            // uncalled.
            if (m.getName().startsWith("set") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface()) {
                Object service;
                try {
                    service = platform.lookupService(m.getParameterTypes()[0]);
                } catch (IllegalStateException notRegistered) {
                    // A service that is not registered leaves its setter uncalled and raises no
                    // error, so it must be registered before readBuilderXml runs.
                    continue;
                }
                m.invoke(object, service);
            }
        }
        return object;
    }

    /**
     * An earlier registration wins and is returned in place of the argument, so callers must use
     * the returned instance, as the cluster service above does.
     */
    private static <T> T registerIfAbsent(IPlatform platform, Class<T> type, T service) {
        try {
            return platform.lookupService(type);
        } catch (IllegalStateException notRegistered) {
            Registration.service(log, platform, type, service);
            return service;
        }
    }
}
