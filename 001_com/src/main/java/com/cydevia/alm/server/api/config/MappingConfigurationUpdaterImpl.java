/*
 * Edits one enumeration mapping of a context and saves it. The constructor loads the context's
 * mappings for update. When the set or the mapping for mappingId is missing, it creates an empty
 * one, so the setters, addRelation and clear always have a mapping to work on. Changes stay in
 * memory until save, which checks the mapping and then persists the whole mapping set, not just
 * this entry.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.MappingConfigurationUpdater;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.internal.EnumerationMapping;
import com.cydevia.platform.persistence.internal.EnumerationMappings;
import com.cydevia.platform.persistence.internal.ValueMapping;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;

public class MappingConfigurationUpdaterImpl implements MappingConfigurationUpdater {

    @NotNull
    private final Scope scope;
    @NotNull
    private final IRepositoryConfigService rcs;
    /**
     * The mapping being edited. It is also held inside mappings, so persisting mappings writes
     * these edits.
     */
    private EnumerationMapping mapping;
    /**
     * The full mapping set of the context; save writes all of it back.
     */
    private EnumerationMappings mappings;

    public MappingConfigurationUpdaterImpl(@NotNull Scope scope, @NotNull String mappingId) {
        this.scope = scope;
        this.rcs = (IRepositoryConfigService) PlatformContext.getPlatform()
                .lookupService(IRepositoryConfigService.class);
        this.mappings = EnumerationMappings.getConfigurationForUpdate(getContextId(scope), this.rcs);
        if (this.mappings == null) {
            this.mappings = new EnumerationMappings();
        }
        mapping = this.mappings.getMapping(mappingId);
        if (mapping == null) {
            mapping = new EnumerationMapping(mappingId, null, "", "");
            // A newly created mapping joins the set at once, so save stores it along with the
            // existing mappings.
            this.mappings.addMapping(mapping);
        }

    }

    @NotNull
    private IContextId getContextId(Scope scope) {
        return PObjectDataProvider.scopeToContextId(((ScopeImpl) scope).getOldScope());
    }

    @Override
    public void addRelation(@NotNull String from, @NotNull String to) {
        // Appends a from-to value pair. clear removes all pairs, so later addRelation calls start
        // from an empty list.
        mapping.addItem(new ValueMapping(from, to));
    }

    @Override
    public void clear() {
        mapping.clearItems();
    }

    @Override
    public void save() {
        // An invalid mapping throws IllegalStateException carrying the mapping's string form, and
        // nothing is persisted.
        if (!mapping.isValid()) {
            throw new IllegalStateException(mapping.toString());
        }
        // The context id is worked out again from the scope at save time rather than kept from the
        // constructor.
        EnumerationMappings.persist(getContextId(), rcs, mappings);
    }

    @NotNull
    private IContextId getContextId() {
        return PObjectDataProvider.scopeToContextId(((ScopeImpl) scope).getOldScope());
    }

    @Override
    public void setFromTypeId(@NotNull String fromEnumId) {
        mapping.setFrom(fromEnumId);
    }

    @Override
    public void setToTypeId(@NotNull String toEnumId) {
        mapping.setTo(toEnumId);
    }

    @Override
    public void setName(@NotNull String configurationName) {
        mapping.setName(configurationName);        
    }

}
