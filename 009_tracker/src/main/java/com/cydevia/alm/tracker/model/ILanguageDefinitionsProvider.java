package com.cydevia.alm.tracker.model;

import java.util.Collection;

/**
 * Lookup of language definitions by id; isGlobal tells whether this provider is global or local.
 */
public interface ILanguageDefinitionsProvider {
    
    /**
     * @return default language definition
     */
    ILanguageDefinition getDefaultLanguageDefinition();

    /**
     * @return all available language definitions
     */
    Collection<ILanguageDefinition> getLanguageDefinitions();
    
    /**
     * @param id language definition id
     * @return language definition by id
     */
    ILanguageDefinition getLanguageDefinition(String id);

    /**
     * This implementation is global or local.
     * 
     * @return global or local.
     */
    boolean isGlobal();

}
