/*
 * Changes enumeration mappings for one Scope. mappingConfiguration hands out an updater that edits
 * or creates a single mapping. deleteMappingConfiguration removes a mapping by id and writes the
 * whole mapping set back through EnumerationMappings.persist.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.EnumerationsConfigurationUpdater;
import com.cydevia.alm.shared.api.config.internal.MappingConfigurationUpdater;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.internal.EnumerationMapping;
import com.cydevia.platform.persistence.internal.EnumerationMappings;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;

public class EnumerationsConfigurationUpdaterImpl implements EnumerationsConfigurationUpdater {

    @NotNull
    private final Scope scope;

    public EnumerationsConfigurationUpdaterImpl(@NotNull Scope scope) {
        this.scope = scope;
    }

    @Override
    @NotNull
    public MappingConfigurationUpdater mappingConfiguration(@NotNull String mappingId) {
        // Each call builds a new updater, which reads the context's mappings when it is
        // constructed.
        return new MappingConfigurationUpdaterImpl(scope, mappingId);
    }

    @Override
    public void deleteMappingConfiguration(@NotNull String id) {
        IRepositoryConfigService rcs = (IRepositoryConfigService) PlatformContext.getPlatform()
                .lookupService(IRepositoryConfigService.class);
        IContextId contextId = getContextId(scope);
        EnumerationMappings mappings = EnumerationMappings.getConfigurationForUpdate(contextId, rcs);
        if (mappings != null) {
            EnumerationMapping mapping = mappings.getMapping(id);
            if (mapping != null) {
                mappings.deleteMapping(mapping);
            }
        }
        EnumerationMappings.persist(contextId, rcs, mappings);        
    }

    @NotNull
    private IContextId getContextId(Scope scope) {
        // The scope must be a ScopeImpl; its old IScope is turned into the context id.
        return PObjectDataProvider.scopeToContextId(((ScopeImpl) scope).getOldScope());
    }

}
