package com.cydevia.alm.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.internal.AutocreateDataHandler;
import com.cydevia.alm.projects.internal.PathJobScopeHandler;
import com.cydevia.alm.projects.internal.ProjectDynamicRolesProvider;
import com.cydevia.alm.projects.internal.ProjectFactory;
import com.cydevia.alm.projects.internal.ProjectGroupFactory;
import com.cydevia.alm.projects.internal.ProjectJobScopeHandler;
import com.cydevia.alm.projects.internal.ProjectLifecycleManager;
import com.cydevia.alm.projects.internal.ProjectManagementJobUnitFactory;
import com.cydevia.alm.projects.internal.ProjectRecognizer;
import com.cydevia.alm.projects.internal.ProjectService;
import com.cydevia.alm.projects.internal.ProjectsModule;
import com.cydevia.alm.projects.internal.ProjectsPersitenceModule;
import com.cydevia.alm.projects.internal.UserDynamicRolesProvider;
import com.cydevia.alm.projects.internal.UserEnumFactory;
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

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;

import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * Joins part 006 to the host stand-in: creates its classes and registers them where the host would.
 * It also boots the host stand-in's own services (security, transactions, repository, contexts,
 * data, configuration, jobs), which the parts started after it rely on.
 */
final class Part006 {

    private static final Logger log = Logger.getLogger(Part006.class);

    private Part006() {
    }

    /**
     * Services are created in dependency order, each after those its constructor or setters take.
     * The starts that run afterwards look these services up on the platform, so this method must
     * run before them.
     */
    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        // Base folder for file data comes from the JVM property alm.data, else "data" relative to
        // the working directory. Projects persist in <alm.data>/projects, e.g. data/projects when
        // the property is unset.
        File data = new File(System.getProperty("alm.data", "data"));

        SecurityService securityService = new SecurityService();
        Registration.service(log, platform, ISecurityService.class, securityService);
        // The policy is built on the very SecurityService instance registered above, not on a
        // second one.
        Registration.service(log, platform, ILoginPolicy.class, new LoginPolicy(securityService));
        Registration.service(log, platform, IAuthenticationSource.class, new AccessFile());
        TransactionService txService = new TransactionService();
        Registration.service(log, platform, ITransactionService.class, txService);
        FileRepositoryService repositoryService = new FileRepositoryService();
        Registration.service(log, platform, IRepositoryService.class, repositoryService);
        // The repository comes before contexts, and contexts before data and configuration: each
        // constructor takes the services created on the lines before it.
        RepositoryContextService contextService = new RepositoryContextService(repositoryService);
        Registration.service(log, platform, IContextService.class, contextService);
        DataService dataService = new DataService(contextService, repositoryService);
        Registration.service(log, platform, IDataService.class, dataService);
        RepositoryConfigService configService = new RepositoryConfigService(repositoryService, contextService);
        Registration.service(log, platform, IRepositoryConfigService.class, configService);
        JobService jobService = new JobService();
        Registration.service(log, platform, IJobService.class, jobService);
        // The LDAP synchronization below takes its client from the platform rather than from this
        // line, so this registration must come first.
        Registration.service(log, platform, ILDAPClient.class, new JNDILDAPClient());

        LDAPDataHandler ldapDataHandler = new LDAPDataHandler();
        // The bind password comes from the JVM property alm.ldap.bindPassword; System.getProperty
        // gives null when it is not set.
        ldapDataHandler.setBindPassword(System.getProperty("alm.ldap.bindPassword"));
        configService.registerDataHandler("ldap", "ldap.xml", ldapDataHandler);
        log.info("registered data handler LDAPDataHandler for configuration ldap (.cydevia/ldap.xml)");
        configService.registerDataHandler("autocreate", "autocreate.xml", new AutocreateDataHandler());
        log.info("registered data handler AutocreateDataHandler for configuration autocreate (.cydevia/autocreate.xml)");

        ProjectFactory projectFactory = new ProjectFactory();
        projectFactory.setContextService(contextService);
        dataService.registerPrototype("Project", projectFactory);
        dataService.registerContextObjectFile("Project", ".cydevia/cydevia-project.xml");
        dataService.registerPrototype("User", new UserFactory());
        dataService.registerPrototype("ProjectGroup", new ProjectGroupFactory());
        log.info("registered prototypes Project, User, ProjectGroup");

        ProjectRecognizer projectRecognizer = new ProjectRecognizer(txService, repositoryService, securityService, dataService);
        projectRecognizer.setContextService(contextService);
        // The recognizer is registered as nature provider before initContexts, so the contexts
        // that call sets up can already be recognized as projects.
        contextService.registerNatureProvider(projectRecognizer);
        contextService.initContexts();
        log.info("registered context nature provider ProjectRecognizer");
        // A project's projectGroup value is taken from its parent context through the recognizer.
        dataService.registerParentContextObjectValue("Project", "projectGroup", projectRecognizer);
        log.info("registered context object mapper ProjectRecognizer (value projectGroup of Project)");
        dataService.registerModule(new ProjectsPersitenceModule(new File(data, "projects").getPath(), projectRecognizer, contextService));
        log.info("registered persistence module ProjectsPersitenceModule");

        // The lifecycle manager and the project service need each other; the manager gets a proxy
        // that forwards to the service once it exists, as the host's service proxies do.
        AtomicReference<IProjectService> target = new AtomicReference<>();
        // Until target is set below, target.get() is null, and Method.invoke on a null target of
        // an instance method throws NullPointerException. The ProjectLifecycleManager constructor
        // therefore must not call the service. equals, hashCode and toString on the proxy go
        // through this handler too.
        IProjectService projectServiceProxy = (IProjectService) Proxy.newProxyInstance(Part006.class.getClassLoader(),
                new Class<?>[] { IProjectService.class }, (proxy, method, args) -> {
                    try {
                        return method.invoke(target.get(), args);
                    } catch (InvocationTargetException e) {
                        // Rethrows what the service itself threw. If the InvocationTargetException
                        // were thrown instead, it is checked and undeclared, so the caller would
                        // get an UndeclaredThrowableException.
                        throw e.getCause();
                    }
                });
        ProjectLifecycleManager lifecycleManager = new ProjectLifecycleManager(repositoryService, projectRecognizer, projectServiceProxy);
        ProjectService projectService = new ProjectService(dataService, contextService, lifecycleManager, projectRecognizer);
        projectService.setConfigService(configService);
        projectService.setSecurityService(securityService);
        projectService.setTransactionService(txService);
        // From here on the proxy forwards to projectService. This happens before IProjectService
        // is registered and before the lifecycle manager can be reached through it.
        target.set(projectService);

        LDAPUserSynchronization ldapSync = new LDAPUserSynchronization();
        ldapSync.setProjectService(projectService);
        ldapSync.setTransactionService(txService);
        ldapSync.setConfigService(configService);
        // Returns the JNDILDAPClient registered above, as the log line below states.
        ldapSync.setLdapClient(platform.lookupService(ILDAPClient.class));
        // Set before IProjectService is registered, so the synchronization is in place when the
        // service is first looked up.
        projectService.setLdapUserSynchronization(ldapSync);
        log.info("created LDAPUserSynchronization with ILDAPClient JNDILDAPClient");
        Registration.service(log, platform, IProjectService.class, projectService);
        Registration.service(log, platform, UserAuthenticationProvider.class, new UserAuthenticationProviderImpl());

        // ProjectsModule must hand out the very instance registered on the platform. If it does
        // not, the start fails here rather than letting Guice users and platform users hold
        // different project services.
        Injector injector = Guice.createInjector(new ProjectsModule());
        if (injector.getInstance(IProjectService.class) != projectService) {
            throw new IllegalStateException("ProjectsModule does not provide the registered IProjectService");
        }
        log.info("registered Guice module ProjectsModule");

        ProjectManagementJobUnitFactory jobFactory = new ProjectManagementJobUnitFactory();
        jobFactory.setProjectService(projectService);
        jobFactory.setTransactionService(txService);
        jobFactory.setRepositoryService(repositoryService);
        Registration.jobUnit(log, jobService, jobFactory);

        // job scopes as schedules name them: "project:<id>" and "path:[<repository>:]<path>"
        ProjectJobScopeHandler projectScopes = new ProjectJobScopeHandler();
        projectScopes.setProjectService(projectService);
        jobService.registerScopeHandler(projectScopes);
        PathJobScopeHandler pathScopes = new PathJobScopeHandler();
        pathScopes.setContextService(contextService);
        jobService.registerScopeHandler(pathScopes);
        log.info("registered job scope handlers ProjectJobScopeHandler (project:), PathJobScopeHandler (path:)");

        // the users enumeration, under the object-based id the web front names ("@user")
        dataService.registerEnumFactory("@user", new UserEnumFactory(securityService, projectService)::getEnumeration);
        // The method reference above evaluates new UserEnumFactory(...) once, at registration;
        // every lookup of @user calls getEnumeration on that single instance.
        log.info("registered enumeration factory UserEnumFactory (@user)");

        // Keyed by the same prototype ids, "User" and "Project", that the prototypes were
        // registered under above.
        securityService.registerDynamicRolesProvider("User", new UserDynamicRolesProvider());
        securityService.registerDynamicRolesProvider("Project", new ProjectDynamicRolesProvider());
        log.info("registered dynamic roles providers UserDynamicRolesProvider (User: self), ProjectDynamicRolesProvider (Project: lead)");
    }
}
