/*
 * Signature manager for one document, which binds the base manager to the
 * "DocumentWorkflowSignature" type. It lists the users allowed to sign that document: it collects
 * the global roles and the document context's roles that grant SignDocumentPermission, then asks
 * UserCollector for the users holding those roles. The static overload does the same for any
 * permission and context without a manager instance.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.internal.UserCollector;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignaturesManager;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.SignDocumentPermission;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DocumentWorkflowSignaturesManager extends WorkflowSignaturesManager<IDocumentWorkflowSignature> implements IDocumentWorkflowSignaturesManager {

    public DocumentWorkflowSignaturesManager(@NotNull IModule document) {
        super(document, "DocumentWorkflowSignature");
    }

    @NotNull
    @Override
    public IPObjectList<IUser> getDocumentSigners() {
        // The project service is looked up from the platform on every call rather than held in a
        // field.
        IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
        return getDocumentSigners(new SignDocumentPermission(target), target.getContextId(), projectService);
    }

    @NotNull
    public static IPObjectList<IUser> getDocumentSigners(@NotNull SignDocumentPermission signPermission, @NotNull IContextId contextId,
            @NotNull IProjectService projectService) {
        IDataService dataService = projectService.getDataService();
        // Global and context roles are gathered separately because UserCollector receives them as
        // two distinct lists.
        List<String> globalSignRoles = getRolesWithPermission(signPermission, dataService, contextId, true);
        List<String> contextSignRoles = getRolesWithPermission(signPermission, dataService, contextId, false);
        UserCollector collector = new UserCollector(projectService);
        return collector.getUsersByRoles(globalSignRoles, contextSignRoles, contextId);
    }

    @NotNull
    private static List<String> getRolesWithPermission(@NotNull IPermission permission, @NotNull IDataService dataService, @NotNull IContextId contextId,
            boolean global) {
        ISecurityService securityService = dataService.getSecurityService();
        Collection<String> roles;
        if (global) {
            roles = securityService.getGlobalRoles();
        } else {
            roles = securityService.getContextRoles(contextId);
        }
        List<String> result = new ArrayList<>();
        for (String role : roles) {
            // Each role is tested alone as a singleton set, so it is kept only if that role by
            // itself grants the permission in this context.
            if (securityService.hasPermission(Collections.singleton(role), permission, contextId)) {
                result.add(role);
            }
        }
        // The order follows the security service's role collection, and the list is empty when no
        // role qualifies.
        return result;
    }
}
