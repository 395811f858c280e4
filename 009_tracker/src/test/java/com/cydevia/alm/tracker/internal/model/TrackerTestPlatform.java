package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.internal.ProjectFactory;
import com.cydevia.alm.projects.internal.ProjectGroupFactory;
import com.cydevia.alm.projects.internal.ProjectLifecycleManager;
import com.cydevia.alm.projects.internal.ProjectRecognizer;
import com.cydevia.alm.projects.internal.ProjectService;
import com.cydevia.alm.projects.internal.ProjectsPersitenceModule;
import com.cydevia.alm.projects.internal.UserFactory;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.Activator;
import com.cydevia.alm.tracker.internal.AdapterFactory;
import com.cydevia.alm.tracker.internal.AttachmentFactory;
import com.cydevia.alm.tracker.internal.CommentFactory;
import com.cydevia.alm.tracker.internal.FolderManager;
import com.cydevia.alm.tracker.internal.LanguagesConfiguration;
import com.cydevia.alm.tracker.internal.LanguagesConfigurationDataHandler;
import com.cydevia.alm.tracker.internal.LinkedWorkItemFactory;
import com.cydevia.alm.tracker.internal.ModuleFactory;
import com.cydevia.alm.tracker.internal.ModuleManager;
import com.cydevia.alm.tracker.internal.ModuleOutlineNumberingDefStructFactory;
import com.cydevia.alm.tracker.internal.ModuleRenderingLayoutFactory;
import com.cydevia.alm.tracker.internal.PriorityEnumerationFactory;
import com.cydevia.alm.tracker.internal.StructureNodeStructFactory;
import com.cydevia.alm.tracker.internal.TestRecordFactory;
import com.cydevia.alm.tracker.internal.TestRunFactory;
import com.cydevia.alm.tracker.internal.TimePointsManager;
import com.cydevia.alm.tracker.internal.TrackerService;
import com.cydevia.alm.tracker.internal.WiLinkRoleEnumerationFactory;
import com.cydevia.alm.tracker.internal.WorkItemFactory;
import com.cydevia.alm.tracker.internal.WorkItemLinkRolesManager;
import com.cydevia.alm.tracker.internal.postcommit.PostCommitContext;
import com.cydevia.alm.tracker.internal.workflow.ContributionsManager;
import com.cydevia.alm.tracker.internal.workflow.WorkflowManager;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.internal.TransactionService;
import com.cydevia.platform.internal.service.repository.FileRepositoryService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumFactory;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.persistence.spi.RepoBasedEnumeration;
import com.cydevia.platform.persistence.spi.StructureRegistry;
import com.cydevia.platform.postcommit.IPostCommitContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.repository.internal.context.RepositoryContextService;
import com.cydevia.platform.security.ILoginPolicy;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.internal.AccessFile;
import com.cydevia.platform.security.internal.LoginPolicy;
import com.cydevia.platform.security.internal.SecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.security.auth.Subject;

/**
 * Joins parts 006 and 009 to the host stand-in the way the start (server Part006.start and
 * Part009.start) does, once per test run, on a fresh data folder; the tests then go through the
 * registered services.
 */
final class TrackerTestPlatform {

    /** As the start: the folder below a context's .cydevia folder with the enumeration files. */
    static final String FIELDS_CONFIG_PATH = "tracker/fields";

    /**
     * The single platform for the JVM. Its services go into the process-wide PlatformContext and
     * its folder into the "alm.data" system property, so every test class shares it. Created
     * lazily by get().
     */
    private static TrackerTestPlatform instance;

    final File data;
    final SecurityService securityService;
    final ITransactionService txService;
    final IRepositoryService repositoryService;
    final DataService dataService;
    final ProjectService projectService;
    final TrackerService trackerService;

    private TrackerTestPlatform() throws Exception {
        // A fresh temporary folder per run, so project ids from earlier runs cannot collide.
        // Nothing here deletes it.
        data = Files.createTempDirectory("alm-009-test").toFile();
        // Set before any service is created, so a service that reads alm.data while it is built
        // sees this folder.
        System.setProperty("alm.data", data.getPath());
        IPlatform platform = PlatformContext.getPlatform();

        // Built first: the login policy, the project recognizer and the project service all take
        // this instance.
        securityService = new SecurityService();
        platform.registerService(ISecurityService.class, securityService);
        platform.registerService(IAuthenticationSource.class, new AccessFile());
        platform.registerService(ILoginPolicy.class, new LoginPolicy(securityService));
        TransactionService tx = new TransactionService();
        txService = tx;
        platform.registerService(ITransactionService.class, tx);
        FileRepositoryService rs = new FileRepositoryService();
        repositoryService = rs;
        platform.registerService(IRepositoryService.class, rs);
        // The order follows the constructor arguments: the context service needs the repository
        // service, and the data and config services need both.
        RepositoryContextService cs = new RepositoryContextService(rs);
        platform.registerService(IContextService.class, cs);
        dataService = new DataService(cs, rs);
        platform.registerService(IDataService.class, dataService);
        final RepositoryConfigService configService = new RepositoryConfigService(rs, cs);
        platform.registerService(IRepositoryConfigService.class, configService);

        ProjectFactory projectFactory = new ProjectFactory();
        projectFactory.setContextService(cs);
        dataService.registerPrototype("Project", projectFactory);
        dataService.registerContextObjectFile("Project", ".cydevia/cydevia-project.xml");
        dataService.registerPrototype("User", new UserFactory());
        dataService.registerPrototype("ProjectGroup", new ProjectGroupFactory());
        ProjectRecognizer recognizer = new ProjectRecognizer(tx, rs, securityService, dataService);
        recognizer.setContextService(cs);
        // The recognizer becomes a nature provider before initContexts, so it takes part when the
        // contexts are first set up.
        cs.registerNatureProvider(recognizer);
        cs.initContexts();
        dataService.registerParentContextObjectValue("Project", "projectGroup", recognizer);
        // Project persistence lives under <data>/projects.
        dataService.registerModule(new ProjectsPersitenceModule(new File(data, "projects").getPath(), recognizer, cs));
        // Breaks a construction cycle. The lifecycle manager needs an IProjectService, and
        // ProjectService needs the lifecycle manager. The proxy forwards each call to whatever
        // target holds. Before target is set it invokes on null, which fails with a
        // NullPointerException.
        AtomicReference<IProjectService> target = new AtomicReference<>();
        IProjectService proxy = (IProjectService) Proxy.newProxyInstance(TrackerTestPlatform.class.getClassLoader(),
                new Class<?>[] { IProjectService.class }, (p, method, args) -> {
                    try {
                        return method.invoke(target.get(), args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper so callers see the project service's own
                        // exception. A checked exception the interface does not declare still
                        // reaches them as an UndeclaredThrowableException.
                        throw e.getCause();
                    }
                });
        ProjectLifecycleManager lifecycleManager = new ProjectLifecycleManager(rs, recognizer, proxy);
        projectService = new ProjectService(dataService, cs, lifecycleManager, recognizer);
        projectService.setConfigService(configService);
        projectService.setSecurityService(securityService);
        projectService.setTransactionService(tx);
        // Set only after every setter has run; from here on the proxy is usable.
        target.set(projectService);
        platform.registerService(IProjectService.class, projectService);

        // Part009.start
        new Activator().start(null);
        TypeFactory types = TypeFactory.getInstance();
        // Each of these keys takes the enum type with the same id, e.g. WorkItem.status uses the
        // enum "status".
        for (String key : new String[] { "type", "status", "priority", "severity", "resolution" }) {
            dataService.registerKeyType("WorkItem", key, types.getEnumType(key));
        }
        // The link role is registered both on the WorkItem list path and on the LinkedWorkItem
        // structure itself. The tests look the enumeration up by "linkedWorkItems.LIST.role".
        dataService.registerKeyType("WorkItem", "linkedWorkItems.LIST.role", types.getEnumType("workitem-link-role"));
        dataService.registerKeyType("LinkedWorkItem", "role", types.getEnumType("workitem-link-role"));
        dataService.registerKeyType("TestRecord", "result", types.getEnumType(ITestRecord.TEST_RESULT_ENUM_ID));
        dataService.registerKeyType("TestRun", "records.LIST.result", types.getEnumType(ITestRecord.TEST_RESULT_ENUM_ID));
        dataService.registerKeyType("TestRun", "status", types.getEnumType(ITestRun.ENUM_ID_STATUS));
        dataService.registerKeyType("TestRun", "selectTestCasesBy", types.getEnumType("testrun-selectTestCasesBy"));
        // Link roles and priorities have their own factories. The options of "type" and "status"
        // are wrapped as TypeOpt and StatusOpt, while the "*" factory passes options through
        // unwrapped. Every enumeration is read from FIELDS_CONFIG_PATH below the context.
        dataService.registerEnumFactory("workitem-link-role", new WiLinkRoleEnumerationFactory(configService, FIELDS_CONFIG_PATH));
        dataService.registerEnumFactory("priority", new PriorityEnumerationFactory(configService, FIELDS_CONFIG_PATH));
        dataService.registerEnumFactory("type", typed(configService, TypeOpt::new));
        dataService.registerEnumFactory("status", typed(configService, StatusOpt::new));
        dataService.registerEnumFactory("*", typed(configService, option -> option));
        configService.registerDataHandler(LanguagesConfiguration.CONFIG_ID, "portal/languages.xml", new LanguagesConfigurationDataHandler());

        trackerService = new TrackerService();
        trackerService.setDataService(dataService);
        trackerService.setProjectService(projectService);
        trackerService.setConfigService(configService);
        trackerService.setFolderManager(new FolderManager(dataService, projectService));
        trackerService.setWorkItemLinkRolesManager(new WorkItemLinkRolesManager(dataService));
        trackerService.setTimePointsManager(new TimePointsManager(trackerService));
        ModuleManager moduleManager = new ModuleManager(dataService);
        moduleManager.setDataService(dataService);
        moduleManager.setTrackerService(trackerService);
        trackerService.setModuleManager(moduleManager);
        platform.registerService(ITrackerService.class, trackerService);
        WorkItemFactory workItemFactory = new WorkItemFactory();
        workItemFactory.setTrackerService(trackerService);
        workItemFactory.setRepositoryConfigService(configService);
        dataService.registerPrototype("WorkItem", workItemFactory);
        dataService.registerPrototype("Attachment", new AttachmentFactory());
        CommentFactory commentFactory = new CommentFactory();
        commentFactory.setTrackerService(trackerService);
        dataService.registerPrototype("Comment", commentFactory);
        ModuleFactory moduleFactory = new ModuleFactory();
        moduleFactory.setTrackerService(trackerService);
        dataService.registerPrototype("Module", moduleFactory);
        // Each list of structures is registered three ways: under its element path (".LIST"),
        // under the field itself, and as a list field. The same triple is used below for records
        // and linkedWorkItems.
        StructureRegistry.registerField("Module", "rootNode", "ModuleStructureNode");
        StructureRegistry.registerField("ModuleStructureNode", "children.LIST", "ModuleStructureNode");
        StructureRegistry.registerField("ModuleStructureNode", "children", "ModuleStructureNode");
        StructureRegistry.registerListField("ModuleStructureNode", "children");
        StructureRegistry.registerFactory("ModuleStructureNode", new StructureNodeStructFactory());
        StructureRegistry.registerField("Module", "renderingLayouts.LIST", "ModuleRenderingLayout");
        StructureRegistry.registerFactory("ModuleRenderingLayout", new ModuleRenderingLayoutFactory());
        StructureRegistry.registerField("Module", "outlineNumbering", "ModuleOutlineNumberingDef");
        StructureRegistry.registerFactory("ModuleOutlineNumberingDef", new ModuleOutlineNumberingDefStructFactory());
        TestRunFactory testRunFactory = new TestRunFactory();
        testRunFactory.setTrackerService(trackerService);
        dataService.registerPrototype("TestRun", testRunFactory);
        StructureRegistry.registerField("TestRun", "records.LIST", "TestRecord");
        StructureRegistry.registerField("TestRun", "records", "TestRecord");
        StructureRegistry.registerListField("TestRun", "records");
        // workflowSignatures is only marked a list field and has no structure type of its own.
        StructureRegistry.registerListField("TestRun", "workflowSignatures");
        StructureRegistry.registerListField("Module", "workflowSignatures");
        StructureRegistry.registerFactory("TestRecord", new TestRecordFactory());
        // A comment sits in its work item's "comments" container and refers to both the project
        // and the work item as context.
        dataService.registerAnnotation("Comment", "com.cydevia.platform.persistence.container.backref", "comments");
        dataService.registerAnnotation("Comment", "com.cydevia.platform.persistence.context.ref", "project");
        dataService.registerAnnotation("Comment", "com.cydevia.platform.persistence.context.ref", "workItem");
        // WorkItem.comments and WorkItem.attachments are derived from the comments and attachments
        // whose workItem points at the item. The read-back tests rely on this.
        dataService.registerBackReference("WorkItem", "comments", "Comment", "workItem");
        dataService.registerBackReference("WorkItem", "attachments", "Attachment", "workItem");
        StructureRegistry.registerField("WorkItem", "linkedWorkItems.LIST", "LinkedWorkItem");
        StructureRegistry.registerField("WorkItem", "linkedWorkItems", "LinkedWorkItem");
        StructureRegistry.registerListField("WorkItem", "linkedWorkItems");
        StructureRegistry.registerFactory("LinkedWorkItem", new LinkedWorkItemFactory());
        // id and title are typed as plain strings.
        IType string = types.getPrimitiveType(String.class);
        dataService.registerKeyType("WorkItem", "id", string);
        dataService.registerKeyType("WorkItem", "title", string);
        AdapterFactory adapterFactory = new AdapterFactory();
        adapterFactory.setTrackerService(trackerService);
        adapterFactory.setContextService(cs);
        adapterFactory.setRepositoryConfigService(configService);
        dataService.registerAdapterFactory(adapterFactory);
        trackerService.setWorkflowManager(new WorkflowManager(trackerService, configService, new ContributionsManager()));
        // As TrackerModule binds it; the module itself needs a JVM that opens java.lang to Guice. The project
        // service as Part009 binds it for Guice, as the host's platform module does.
        GuicePlatform.installModules(binder -> binder.bind(IPostCommitContext.class).toInstance(new PostCommitContext(tx)),
                binder -> binder.bind(IProjectService.class).toInstance(projectService));

        // Gives the user "admin", used by as("admin") throughout the tests, the admin role. The
        // folder is fresh, so this is the file's only line.
        appendLine("roles.properties", "admin=admin");
    }

    /** Runs the action in a transaction that commits when it returns. */
    void inTx(Runnable action) {
        // fail starts true, so an exception or Error from the action ends the transaction as
        // failed and still propagates. Only a normal return ends it with false.
        txService.beginTx();
        boolean fail = true;
        try {
            action.run();
            fail = false;
        } finally {
            txService.endTx(fail);
        }
    }

    /** As the start: enumerations read from the configuration files, options wrapped as the field's option type. */
    private static IEnumFactory typed(final IRepositoryConfigService configService, final Function<IEnumOption, IEnumOption> wrapper) {
        // Builds a new enumeration for each (enumId, contextId) asked for, and wraps every option
        // it reads with the given function.
        return (enumId, contextId) -> new RepoBasedEnumeration(configService, FIELDS_CONFIG_PATH, enumId, contextId) {
            @Override
            protected IEnumOption createTypedWrapper(IEnumOption option) {
                return wrapper.apply(option);
            }
        };
    }

    /**
     * Synchronized, so test classes running in parallel build one instance. If construction
     * throws, instance stays null and the next call tries again. That retry takes a new temporary
     * folder and registers the services again.
     */
    static synchronized TrackerTestPlatform get() throws Exception {
        if (instance == null) {
            instance = new TrackerTestPlatform();
        }
        return instance;
    }

    private void appendLine(String dataFile, String line) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(data, dataFile), true)) {
            // ISO-8859-1 writes one byte per character, and characters outside it become '?'. The
            // file is opened for appending.
            out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** Runs the action as the user, whose subject the test sets up itself (as after a login). */
    <T> T as(String userId, Callable<T> action) {
        // The subject is made directly for the id, with no password check. Unchecked exceptions
        // pass through unchanged. Checked ones are wrapped in IllegalStateException because a
        // PrivilegedAction cannot throw them.
        Subject subject = securityService.createSubject(userId);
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
        // Paths are absolute within the "default" repository, and content is stored as UTF-8.
        ILocation loc = Location.getLocationWithRepository("default", path);
        repositoryService.getConnection(loc).setContent(loc, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** A project at /<id>, created by the project service from a template with nothing but its files. */
    IProject createProject(String id) {
        // The template files are written on every call, so each project created here comes from
        // the same "empty" template.
        writeRepoFile("/.cydevia/projects/templates/empty/template.properties", "name=Empty\n");
        writeRepoFile("/.cydevia/projects/templates/empty/access.template", "[groups]\n{$project_id}-admins = {$current_user}\n");
        ILocation location = Location.getLocationWithRepository("default", "/" + id);
        // Runs as admin, who has the admin role from roles.properties. The transaction ends as
        // failed if createProject throws, and the exception then reaches the caller wrapped by
        // as().
        as("admin", () -> {
            txService.beginTx();
            boolean fail = true;
            try {
                projectService.getLifecycleManager().createProject(location, id, "empty", Collections.<String, String>emptyMap());
                fail = false;
            } finally {
                txService.endTx(fail);
            }
            return null;
        });
        // Read after the transaction has ended, outside admin's subject.
        return projectService.getProject(id);
    }
}
