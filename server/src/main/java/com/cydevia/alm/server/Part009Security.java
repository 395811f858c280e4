package com.cydevia.alm.server;

import com.cydevia.alm.tracker.internal.AuthSrcPermissionService;
import com.cydevia.alm.tracker.internal.UserRoleAccessImpl;
import com.cydevia.alm.tracker.internal.persistence.AttachmentDynamicRolesProvider;
import com.cydevia.alm.tracker.internal.persistence.CommentDynamicRolesProvider;
import com.cydevia.alm.tracker.internal.persistence.DocumentDynamicRolesProvider;
import com.cydevia.alm.tracker.internal.persistence.RichPageDynamicRolesProvider;
import com.cydevia.alm.tracker.internal.persistence.WorkItemDynamicRolesProvider;
import com.cydevia.alm.tracker.internal.persistence.WorkRecordDynamicRolesProvider;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.UserRoleAccessProxy;
import com.cydevia.platform.persistence.IAuthSrcPermissionService;
import com.cydevia.platform.persistence.spi.IDynamicRolesProvider;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.internal.SecurityService;
import com.cydevia.platform.spi.security.IAuthenticationSource;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;

/**
 * Joins part 009_tracker's security contributions to the host stand-in: the dynamic roles its objects give
 * (author, assignee, comment and document authors), the check of who may change a project's role assignments
 * and what the access file allows a user on a document, page or work item.
 */
final class Part009Security {

    private static final Logger log = Logger.getLogger(Part009Security.class);

    private Part009Security() {
    }

    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        // The cast throws ClassCastException unless the platform's ISecurityService is a
        // SecurityService, the type that takes dynamic roles providers by prototype.
        SecurityService securityService = (SecurityService) platform.lookupService(ISecurityService.class);
        registerRoles(securityService, new WorkItemDynamicRolesProvider(), "WorkItem");
        // One provider instance serves all three comment prototypes, so any state it holds is
        // shared among them.
        registerRoles(securityService, new CommentDynamicRolesProvider(), "Comment", "ModuleComment", "TestRunComment");
        registerRoles(securityService, new AttachmentDynamicRolesProvider(), "Attachment");
        registerRoles(securityService, new WorkRecordDynamicRolesProvider(), "WorkRecord");
        registerRoles(securityService, new DocumentDynamicRolesProvider(), "Module");
        registerRoles(securityService, new RichPageDynamicRolesProvider(), "RichPage");

        // UserRoleAccessProxy is registered with an implementation built here from no other
        // service.
        platform.registerService(UserRoleAccessProxy.class, new UserRoleAccessImpl());
        log.info("registered service UserRoleAccessProxy (UserRoleAccessImpl)");
        AuthSrcPermissionService authSrcPermissionService = new AuthSrcPermissionService();
        // Both setters look up what the platform has registered at this moment, so the context
        // service and authentication source must already be registered before this start runs.
        authSrcPermissionService.setContextService(platform.lookupService(IContextService.class));
        authSrcPermissionService.setAuthenticationSource(platform.lookupService(IAuthenticationSource.class));
        // The service is registered only after both setters, so anyone who looks it up gets it
        // fully set.
        platform.registerService(IAuthSrcPermissionService.class, authSrcPermissionService);
        log.info("registered service IAuthSrcPermissionService (AuthSrcPermissionService)");
    }

    /**
     * Every given prototype gets the same provider. With no prototypes nothing is registered, but
     * the line is still logged.
     */
    private static void registerRoles(SecurityService securityService, IDynamicRolesProvider provider, String... prototypes) {
        for (String prototype : prototypes) {
            securityService.registerDynamicRolesProvider(prototype, provider);
        }
        log.info("registered dynamic roles provider " + provider.getClass().getSimpleName() + " for " + String.join(", ", prototypes));
    }
}
