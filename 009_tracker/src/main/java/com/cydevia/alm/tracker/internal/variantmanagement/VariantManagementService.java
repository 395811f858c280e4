/*
 * Generates a variant document in five steps: a license check through the tracker policy, a
 * provider call for the work item ids that belong to the variant, branching the source document
 * into the variant's project, filtering the branch to those ids, and linking the result to the
 * variant and saving it. The provider comes from Guice member injection in the no-argument
 * constructor or from the other constructor. trackerService is set only through setTrackerService,
 * which must happen before generating.
 */
package com.cydevia.alm.tracker.internal.variantmanagement;

import com.google.inject.Inject;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IModuleBrancher;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.spi.variantmanagement.IVariantManagementProvider;
import com.cydevia.alm.tracker.variantmanagement.IVariantManagementConfiguration;
import com.cydevia.alm.tracker.variantmanagement.IVariantManagementService;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

public class VariantManagementService implements IVariantManagementService {

    private ITrackerService trackerService;
    private IVariantManagementProvider provider;

    public VariantManagementService() {
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    public VariantManagementService(@NotNull IVariantManagementProvider provider) {
        this.provider = provider;
    }

    @Inject
    public void setProvider(@NotNull IVariantManagementProvider provider) {
        this.provider = provider;
    }

    public void setTrackerService(@NotNull ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    @NotNull
    @SneakyThrows
    public IModule generateSpecificationsForVariant(@NotNull IModule sourceDocument, @NotNull IWorkItem variant, @NotNull ILocation targetLocation, @NotNull String targetName) {
        if (!trackerService.getTrackerPolicy().canUseVariantManagement()) {
            // The current user is looked up only to build the denial exception.
            String currentUser = trackerService.getDataService().getSecurityService().getCurrentUser();
            throw new PermissionDeniedException(currentUser, null, null, Localization.getString("variants.documents.noLicense"));
        }
        Collection<String> filteredIds = provider.generateSpecificationsForVariant(sourceDocument, variant);
        // Builds an OR query over the ids; for ids A-1 and A-2 the result is id:"A-1" OR id:"A-2",
        // and the separator is added only before the second and later ids.
        StringBuilder targetQuery = new StringBuilder();
        for (String id : filteredIds) {
            if (targetQuery.length() > 0) {
                targetQuery.append(" OR ");
            }
            targetQuery.append("id:\"").append(id).append("\"");
        }
        IProject targetProject = variant.getProject();
        IModuleBrancher brancher;
        // only the branching itself runs inside the variant management context
        try (VariantManagementContext context = new VariantManagementContext()) {
            brancher = trackerService.getModuleManager().branchModule(sourceDocument, targetProject, targetLocation, targetName);
        }
        // The filter is applied to the brancher before execute, so the branched document contains
        // only the selected items.
        IModule branched = brancher.filterBy(targetQuery.toString()).execute();
        branched.setVariant(variant);
        // The variant link is set before saving so that it is persisted together with the branch.
        branched.save();
        return branched;
    }

    @Override
    @NotNull
    public IVariantManagementConfiguration getConfiguration() {
        // A new instance per call means system property changes are picked up on the next call.
        return new PropertyConfiguration();
    }
}
