package com.cydevia.alm.projects;

import com.cydevia.alm.projects.internal.AutocreateDataHandler;
import com.cydevia.alm.projects.internal.ProjectFactory;
import com.cydevia.alm.projects.internal.ProjectGroupFactory;
import com.cydevia.alm.projects.internal.ProjectLifecycleManager;
import com.cydevia.alm.projects.internal.ProjectManagementJobUnitFactory;
import com.cydevia.alm.projects.internal.ProjectRecognizer;
import com.cydevia.alm.projects.internal.ProjectService;
import com.cydevia.alm.projects.internal.ProjectsPersitenceModule;
import com.cydevia.alm.projects.internal.UserFactory;
import com.cydevia.alm.projects.internal.auth.UserAuthenticationProviderImpl;
import com.cydevia.alm.projects.internal.ldap.ILDAPClient;
import com.cydevia.alm.projects.internal.ldap.JNDILDAPClient;
import com.cydevia.alm.projects.internal.ldap.LDAPDataHandler;
import com.cydevia.alm.projects.internal.ldap.LDAPUserSynchronization;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.TransactionService;
import com.cydevia.platform.internal.service.repository.FileRepositoryService;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.internal.JobService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.repository.internal.context.RepositoryContextService;
import com.cydevia.platform.security.ILoginPolicy;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.auth.UserAuthenticationProvider;
import com.cydevia.platform.security.internal.AccessFile;
import com.cydevia.platform.security.internal.LoginPolicy;
import com.cydevia.platform.security.internal.SecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.spi.security.IAuthenticationSource;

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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.Subject;

/**
 * Joins part 006 to the host stand-in the way the start (server Part006.start) does, once per test
 * run, on a fresh data folder; the tests then go through the registered services.
 */
final class TestPlatform {

    /**
     * Shared by the in-memory LDAP server and the LDAP data handler, so the bind in the
     * synchronization test succeeds.
     */
    static final String LDAP_BIND_PASSWORD = "bind-secret";

    /**
     * One instance for the whole JVM: all tests share its data folder and services, so users and
     * projects created by one test stay visible to the others.
     */
    private static TestPlatform instance;

    final File data;
    final SecurityService securityService;
    final ITransactionService txService;
    final IRepositoryService repositoryService;
    final ProjectService projectService;
    final IJobService jobService;

    private TestPlatform() throws IOException {
        data = Files.createTempDirectory("alm-006-test").toFile();
        // Points the data folder at the new temporary directory, where users.properties and
        // roles.properties are written.
        System.setProperty("alm.data", data.getPath());
        System.setProperty("alm.ldap.bindPassword", LDAP_BIND_PASSWORD);
        IPlatform platform = PlatformContext.getPlatform();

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
        platform.registerService(ILDAPClient.class, new JNDILDAPClient());

        LDAPDataHandler ldapDataHandler = new LDAPDataHandler();
        // The bind password comes from the system property, not from ldap.xml, which the
        // synchronization test writes without one.
        ldapDataHandler.setBindPassword(System.getProperty("alm.ldap.bindPassword"));
        configService.registerDataHandler("ldap", "ldap.xml", ldapDataHandler);
        configService.registerDataHandler("autocreate", "autocreate.xml", new AutocreateDataHandler());

        ProjectFactory projectFactory = new ProjectFactory();
        projectFactory.setContextService(cs);
        // "Project" must match IProject.PROTO; the context object file below names where each
        // project's record lives inside its folder.
        ds.registerPrototype("Project", projectFactory);
        ds.registerContextObjectFile("Project", ".cydevia/cydevia-project.xml");
        ds.registerPrototype("User", new UserFactory());
        ds.registerPrototype("ProjectGroup", new ProjectGroupFactory());

        ProjectRecognizer recognizer = new ProjectRecognizer(tx, rs, securityService, ds);
        recognizer.setContextService(cs);
        cs.registerNatureProvider(recognizer);
        cs.initContexts();
        ds.registerParentContextObjectValue("Project", "projectGroup", recognizer);
        ds.registerModule(new ProjectsPersitenceModule(new File(data, "projects").getPath(), recognizer, cs));

        // ProjectLifecycleManager needs an IProjectService while ProjectService needs the
        // lifecycle manager. The proxy breaks that cycle by forwarding to target, which is filled
        // only further down; a call through the proxy before then has no target.
        AtomicReference<IProjectService> target = new AtomicReference<>();
        IProjectService proxy = (IProjectService) Proxy.newProxyInstance(TestPlatform.class.getClassLoader(),
                new Class<?>[] { IProjectService.class }, (p, method, args) -> {
                    try {
                        return method.invoke(target.get(), args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the exception the service threw, so callers see it unwrapped,
                        // as with a direct call.
                        throw e.getCause();
                    }
                });
        ProjectLifecycleManager lifecycleManager = new ProjectLifecycleManager(rs, recognizer, proxy);
        projectService = new ProjectService(ds, cs, lifecycleManager, recognizer);
        projectService.setConfigService(configService);
        projectService.setSecurityService(securityService);
        projectService.setTransactionService(tx);
        // Set only after the service is fully configured.
        target.set(projectService);

        LDAPUserSynchronization ldapSync = new LDAPUserSynchronization();
        ldapSync.setProjectService(projectService);
        ldapSync.setTransactionService(tx);
        ldapSync.setConfigService(configService);
        // Looked up from the platform, so it gets the JNDILDAPClient registered above.
        ldapSync.setLdapClient(platform.lookupService(ILDAPClient.class));
        projectService.setLdapUserSynchronization(ldapSync);
        platform.registerService(IProjectService.class, projectService);
        platform.registerService(UserAuthenticationProvider.class, new UserAuthenticationProviderImpl());

        ProjectManagementJobUnitFactory jobFactory = new ProjectManagementJobUnitFactory();
        jobFactory.setProjectService(projectService);
        jobFactory.setTransactionService(tx);
        jobFactory.setRepositoryService(rs);
        js.getJobUnitRepository().registerFactory(jobFactory);

        // Gives the user "admin" the admin role that as("admin", ...) relies on.
        appendLine("roles.properties", "admin=admin");
    }

    /**
     * Synchronized, so tests running in parallel cannot build two platforms over two data folders.
     */
    static synchronized TestPlatform get() throws IOException {
        if (instance == null) {
            instance = new TestPlatform();
        }
        return instance;
    }

    void appendLine(String dataFile, String line) throws IOException {
        // Opened in append mode, so repeated calls add lines instead of replacing the file.
        try (OutputStream out = new FileOutputStream(new File(data, dataFile), true)) {
            out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** Runs the action as the user, whose subject the test sets up itself (as after a login). */
    <T> T as(String userId, Callable<T> action) {
        // The subject is created directly, without any password check.
        Subject subject = securityService.createSubject(userId);
        return securityService.doAsUser(subject, (PrivilegedAction<T>) () -> {
            try {
                return action.call();
            } catch (RuntimeException e) {
                // Runtime exceptions pass through unchanged; checked ones are wrapped, because a
                // PrivilegedAction cannot throw them.
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Runs the action in a transaction that commits when it returns. */
    void inTx(Runnable action) {
        txService.beginTx();
        // Stays true if the action throws, so endTx is told the transaction failed; it becomes
        // false only after the action has returned.
        boolean fail = true;
        try {
            action.run();
            fail = false;
        } finally {
            txService.endTx(fail);
        }
    }

    void writeRepoFile(String path, String content) {
        com.cydevia.subterra.base.location.ILocation loc = com.cydevia.subterra.base.location.Location.getLocationWithRepository("default", path);
        repositoryService.getConnection(loc).setContent(loc, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** Creates a user record the way the user management does (the password goes to the users file). */
    void createUser(String userId, String password) throws IOException {
        // Without a password no users-file line is written, so the user has no password to log in
        // with here.
        if (password != null) {
            appendLine("users.properties", userId + "=" + password);
        }
        // Created as admin inside a transaction, the same way the tests create projects.
        as("admin", () -> {
            inTx(() -> {
                com.cydevia.alm.projects.model.IUser user = projectService.createUser(userId);
                user.setName(userId);
                user.save();
            });
            return null;
        });
    }
}
