/*
 * Reads enumeration settings for one Scope: field mappings between enumerations from the
 * repository configuration, and enum options from the data service. Each public method turns the
 * scope into an IContextId through the ScopeImpl's old IScope, then fetches platform objects. It
 * converts them through the portal transformers into the shared FieldMapping and EnumOption types,
 * returned in immutable lists. Both services are looked up once in the constructor; nothing else
 * is cached, so every call reads the configuration again.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.EnumOption;
import com.cydevia.alm.shared.api.config.internal.EnumOptionImpl;
import com.cydevia.alm.shared.api.config.internal.EnumerationConfiguration;
import com.cydevia.alm.shared.api.config.internal.FieldMapping;
import com.cydevia.alm.shared.api.config.internal.FieldMappingImpl;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.internal.EnumerationMapping;
import com.cydevia.platform.persistence.internal.EnumerationMappings;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.server.transformer.FieldMappingTransformer;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSFieldMapping;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumerationConfigurationImpl implements EnumerationConfiguration {

    @NotNull
    private Scope scope;
    
    /**
     * Repository configuration service, passed to EnumerationMappings to read the context's
     * mapping configuration.
     */
    @NotNull
    private IRepositoryConfigService rcs;
    
    /**
     * Supplies the IEnumeration objects used for option lookups.
     */
    @NotNull
    private IDataService dataService;

    public EnumerationConfigurationImpl(@NotNull Scope scope) {
        this.scope = scope;
        this.rcs = (IRepositoryConfigService) PlatformContext.getPlatform()
                .lookupService(IRepositoryConfigService.class);
        dataService = (IDataService) PlatformContext.getPlatform()
                .lookupService(IDataService.class);
    }

    @Override
    @Nullable
    public FieldMapping getMapping(@NotNull String mappingId) {
        // Returns null in two cases: when the context has no mapping configuration at all, and
        // when it has no mapping with mappingId.
        IContextId contextId = getContextIdFromScope();
        EnumerationMappings mappingConfigurations = EnumerationMappings.getConfiguration(contextId, rcs);
        if (mappingConfigurations == null) {
            return null;
        }
        EnumerationMapping mappingConfiguration = mappingConfigurations.getMapping(mappingId);
        if (mappingConfiguration == null) {
            return null;
        }
        return transformToFieldMapping(mappingConfiguration);
    }

    @NotNull
    private FieldMappingImpl transformToFieldMapping(EnumerationMapping mappingConfiguration) {
        JSFieldMapping transformedMappingConf = new FieldMappingTransformer(mappingConfiguration).transformToJS();
        FieldMappingImpl transformed = new FieldMappingImpl(transformedMappingConf);
        return transformed;
    }

    @Override
    @NotNull
    public ImmutableStrictList<FieldMapping> getAllMappings() {
        StrictListImpl<FieldMapping> result = new StrictListImpl<FieldMapping>();
        IContextId contextId = getContextIdFromScope();
        EnumerationMappings mappingConfigurations = EnumerationMappings.getConfiguration(contextId, rcs);
        if (mappingConfigurations != null) {
            for (EnumerationMapping mapping : mappingConfigurations.getMappings()) {
                result.add(transformToFieldMapping(mapping));
            }
        }
        return result.toImmutable();
    }

    @NotNull
    private IScope getOldScope() {
        IScope oldScope = ((ScopeImpl)scope).getOldScope();
        return oldScope;
    }

    @NotNull
    protected IEnumeration getEnumeration(@NotNull IContextId contextId, @NotNull String enumId) {
        return dataService.getEnumerationForEnumId(TypeFactory.getInstance().getEnumType(enumId), contextId);
    }
    
    @Override
    @NotNull
    public ImmutableStrictList<EnumOption> getAllOptions(@NotNull String enumId) {
        IEnumeration enumerationOptions = getEnumeration(getContextIdFromScope(), enumId);
        // Returns every option, with no control key applied.
        List<IEnumOption> allOptions = enumerationOptions.getAllOptions(); 
        return tranformEnumOptions(allOptions).toImmutable();
    }
    
    @NotNull
    private IContextId getContextIdFromScope() {
        return PObjectDataProvider.scopeToContextId(getOldScope());
    }

    @Override
    @NotNull
    public ImmutableStrictList<EnumOption> getAvailableOptions(@NotNull String enumId, @Nullable String controlKey) {
        IEnumeration enumerationOptions = getEnumeration(getContextIdFromScope(), enumId);
        // controlKey may be null. Which options pass is decided by the IEnumeration's
        // getAvailableOptions.
        List<IEnumOption> allOptions = enumerationOptions.getAvailableOptions(controlKey); 
        return tranformEnumOptions(allOptions).toImmutable();        
    }
    
    @NotNull
    private StrictListImpl<EnumOption> tranformEnumOptions(@NotNull List<IEnumOption> allOptions) {
        StrictListImpl<EnumOption> result = new StrictListImpl<EnumOption>();
        ArrayList<JSEnumOption> transformedEnumItems = AbstractTransformer.transformEnumCollectionToJS(allOptions);
        for (JSEnumOption enumOption : transformedEnumItems) {
            result.add(new EnumOptionImpl(enumOption));
        }
        return result;
    }

}
