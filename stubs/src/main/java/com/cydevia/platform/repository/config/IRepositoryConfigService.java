// Stand-in for the host platform's configuration service: configuration files in the repository, read by their registered data handlers.
package com.cydevia.platform.repository.config;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface IRepositoryConfigService {

    /** The configuration of the context, merged from the global one down to the context's own. */
    IConfig getReadConfiguration(String configId, IContextId contextId);

    /** Writes the configuration's data to its file in the context's own folder, through its data handler. */
    void saveConfiguration(String configId, IContextId contextId, Object data);

    /** The listener is told when the configuration's file of the context changes (prefix may be null: the whole configuration). */
    void addConfigurationListener(String configId, String prefix, IContextId contextId, IConfigListener listener);

    void removeConfigurationListener(String configId, String prefix, IContextId contextId, IConfigListener listener);

    /** The user's configuration: the user's own merged with the global one (repository root); a null user gives the global one alone. */
    IConfig getReadUserConfiguration(String configId, String userId);

    /** The data of the user's own configuration file (the global one for a null user), to be changed and saved; null where there is none. */
    Object getUserConfigurationForUpdate(String configId, String userId);

    /** Writes the data to the user's own configuration file (the global one for a null user), through its data handler. */
    void saveUserConfiguration(String configId, String userId, Object data);

    /** A prefixed configuration (file "<prefix>-<file>", e.g. one per type) of the context: the innermost existing file of the context chain, the prefixed one before the plain one; a null prefix takes the plain files only. */
    IConfig getReadConfiguration(String configId, String prefix, IContextId contextId);

    /** The data of the context's own (prefixed) configuration file, to be changed and saved; null where there is none. */
    Object getConfigurationForUpdate(String configId, String prefix, IContextId contextId);

    /** The data of the context's own configuration file, to be changed and saved; null where there is none. */
    Object getConfigurationForUpdate(String configId, IContextId contextId);

    /** Writes the data to the context's own (prefixed) configuration file; null data deletes the file. */
    void saveConfiguration(String configId, String prefix, IContextId contextId, Object data);

    /** Drops what is cached of the configuration file at the location; the stand-in reads the files each time and caches nothing. */
    default void invalidateLocation(com.cydevia.subterra.base.location.ILocation location) {
    }

    /** The prefixes of the prefixed configuration files ("<prefix>-<file>") in the context and its parents; the data is a collection of strings. */
    IConfig getExistingPrefixes(String configId, IContextId contextId);

    /** Whether a data handler is registered for the configuration. */
    boolean isConfigurationDefined(String configId);

    /**
     * Registers the configuration's file (path below the repository root or a context, e.g. ".cydevia/hats/x/roles.xml")
     * and data handler; inherited: whether a context without its own file takes its parent's; mergeable: whether the
     * files of the context chain are read together.
     */
    void defineConfiguration(String configId, boolean inherited, boolean mergeable, String path, IDataHandler handler);

    /** Where the user's own configuration file lies (the global one for a null user). */
    com.cydevia.subterra.base.location.ILocation getUserConfigurationLocationForUpload(String configId, String userId);

    /** Why the data can't be the context's (prefixed) configuration, by the configuration's validating data handler; null where it can. */
    String validateConfiguration(String configId, String prefix, IContextId contextId, Object data);
}
