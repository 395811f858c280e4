// Stand-in for the host platform's configuration service: configuration "id" of a context is the file <context folder>/.cydevia/<file> named at registration, read by the registered data handler, outer contexts first.
package com.cydevia.platform.repository.internal.config;

import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IConfigListener;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RepositoryConfigService implements IRepositoryConfigService, IDataHandlerContext {

    private final IRepositoryService repositoryService;
    private final IContextService contextService;
    private final Map<String, IDataHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, String> files = new ConcurrentHashMap<>();

    public RepositoryConfigService(IRepositoryService repositoryService, IContextService contextService) {
        this.repositoryService = repositoryService;
        this.contextService = contextService;
    }

    /** Stand-in only: the start registers each configuration's file (below a context's .cydevia folder) and handler. */
    public void registerDataHandler(String configId, String fileName, IDataHandler handler) {
        handlers.put(configId, handler);
        files.put(configId, fileName);
    }

    /** The configurations whose data handler reads a single file: the context's own or the nearest outer one. */
    private final java.util.Set<String> singleFile = ConcurrentHashMap.newKeySet();

    /**
     * Stand-in only: as registerDataHandler; where merged is false, reading hands the handler one location, the innermost
     * file there is or, where there is none, the context's own file (which the handler reads as missing).
     */
    public void registerDataHandler(String configId, String fileName, IDataHandler handler, boolean merged) {
        registerDataHandler(configId, fileName, handler);
        if (!merged) {
            singleFile.add(configId);
        }
    }

    @Override
    public IRepositoryService getRepositoryService() {
        return repositoryService;
    }

    @Override
    public IConfig getReadConfiguration(String configId, IContextId contextId) {
        IDataHandler handler = handlers.get(configId);
        if (handler == null) {
            throw new RepositoryException("No data handler registered for configuration " + configId);
        }
        LinkedList<ILocation> locations = new LinkedList<>();
        for (IContextId id = contextId; id != null; id = contextService.getParentContextId(id)) {
            IContext ctx = contextService.getContextforId(id);
            ILocation loc = ctx == null ? null : ctx.getLocation().append(".cydevia").append(files.get(configId));
            // only the files there are, as the handlers read each location they are given
            if (loc != null && repositoryService.getReadOnlyConnection(loc).exists(loc)) {
                locations.addFirst(loc);
            }
        }
        if (singleFile.contains(configId)) {
            IContext own = contextService.getContextforId(contextId);
            ILocation only = !locations.isEmpty() ? locations.getLast()
                    : own == null ? null : own.getLocation().append(".cydevia").append(files.get(configId));
            locations.clear();
            if (only != null) {
                locations.add(only);
            }
        }
        try {
            return new Config<>(handler.readLocations(locations, this));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException("Cannot read configuration " + configId + " of " + contextId, e);
        }
    }

    @Override
    public void saveConfiguration(String configId, IContextId contextId, Object data) {
        IDataHandler handler = handlers.get(configId);
        if (handler == null) {
            throw new RepositoryException("No data handler registered for configuration " + configId);
        }
        IContext ctx = contextService.getContextforId(contextId);
        if (ctx == null) {
            throw new RepositoryException("No context " + contextId);
        }
        handler.writeLocation(ctx.getLocation().append(".cydevia").append(files.get(configId)), data, this);
    }

    private final Map<IConfigListener, java.util.List<com.cydevia.platform.service.repository.IFileChangesListener>> configListeners = new ConcurrentHashMap<>();

    /** Listens to the repository for changes of the configuration's file in the context's .cydevia folder. */
    @Override
    public void addConfigurationListener(final String configId, final String prefix, final IContextId contextId, final IConfigListener listener) {
        IContext ctx = contextService.getContextforId(contextId);
        if (ctx == null || !files.containsKey(configId)) {
            throw new IllegalArgumentException("Unknown context " + contextId + " or configuration " + configId);
        }
        final ILocation file = ctx.getLocation().append(".cydevia").append(files.get(configId));
        com.cydevia.platform.service.repository.IFileChangesListener repoListener = new com.cydevia.platform.service.repository.IFileChangesListener() {
            private void changed() {
                listener.configurationChanged(configId, prefix, contextId);
            }

            @Override
            public void resourceCreated(ILocation loc) {
                changed();
            }

            @Override
            public void resourceModified(ILocation loc) {
                changed();
            }

            @Override
            public void resourceDeleted(ILocation loc) {
                changed();
            }
        };
        configListeners.computeIfAbsent(listener, l -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(repoListener);
        repositoryService.addFileChangesListener(repoListener, java.util.Collections.singletonList(file));
    }

    @Override
    public void removeConfigurationListener(String configId, String prefix, IContextId contextId, IConfigListener listener) {
        java.util.List<com.cydevia.platform.service.repository.IFileChangesListener> repoListeners = configListeners.remove(listener);
        if (repoListeners != null) {
            for (com.cydevia.platform.service.repository.IFileChangesListener l : repoListeners) {
                repositoryService.removeFileChangesListener(l);
            }
        }
    }

    /** The global configuration file: <repository root>/.cydevia/<file>. */
    private ILocation globalConfigLocation(String configId) {
        return com.cydevia.subterra.base.location.Location.getLocation("default", "/", null).append(".cydevia").append(files.get(configId));
    }

    /** A user's own configuration file: <repository root>/.cydevia/users/<user>/<file>. */
    private ILocation userConfigLocation(String configId, String userId) {
        if (userId == null) {
            return globalConfigLocation(configId);
        }
        return com.cydevia.subterra.base.location.Location.getLocation("default", "/", null).append(".cydevia").append("users").append(userId).append(files.get(configId));
    }

    private IDataHandler handlerOf(String configId) {
        IDataHandler handler = handlers.get(configId);
        if (handler == null) {
            throw new RepositoryException("No data handler registered for configuration " + configId);
        }
        return handler;
    }

    @Override
    public IConfig getReadUserConfiguration(String configId, String userId) {
        IDataHandler handler = handlerOf(configId);
        // The user's own file first, so that data handlers letting earlier files win keep the user's settings.
        LinkedList<ILocation> locations = new LinkedList<>();
        if (userId != null) {
            locations.add(userConfigLocation(configId, userId));
        }
        locations.add(globalConfigLocation(configId));
        try {
            return new Config<>(handler.readLocations(locations, this));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException("Cannot read configuration " + configId + " of user " + userId, e);
        }
    }

    @Override
    public Object getUserConfigurationForUpdate(String configId, String userId) {
        try {
            return handlerOf(configId).readLocations(java.util.Collections.singletonList(userConfigLocation(configId, userId)), this);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException("Cannot read configuration " + configId + " of user " + userId, e);
        }
    }

    @Override
    public void saveUserConfiguration(String configId, String userId, Object data) {
        handlerOf(configId).writeLocation(userConfigLocation(configId, userId), data, this);
    }

    /** The context's own configuration file, "<prefix>-<file>" where a prefix is given. */
    private ILocation contextConfigLocation(String configId, String prefix, IContextId contextId) {
        IContext ctx = contextService.getContextforId(contextId);
        if (ctx == null) {
            throw new RepositoryException("No context " + contextId);
        }
        String file = files.get(configId);
        if (prefix != null) {
            int slash = file.lastIndexOf('/');
            file = file.substring(0, slash + 1) + prefix + "-" + file.substring(slash + 1);
        }
        return ctx.getLocation().append(".cydevia").append(file);
    }

    @Override
    public IConfig getReadConfiguration(String configId, String prefix, IContextId contextId) {
        IDataHandler handler = handlerOf(configId);
        java.util.List<ILocation> found = new java.util.ArrayList<>();
        for (IContextId id = contextId; id != null && found.isEmpty(); id = contextService.getParentContextId(id)) {
            if (contextService.getContextforId(id) == null) {
                continue;
            }
            for (String p : prefix != null ? new String[] { prefix, null } : new String[] { null }) {
                ILocation loc = contextConfigLocation(configId, p, id);
                if (found.isEmpty() && repositoryService.getReadOnlyConnection(loc).exists(loc)) {
                    found.add(loc);
                }
            }
        }
        try {
            return new Config<>(handler.readLocations(found, this));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException("Cannot read configuration " + configId + " (" + prefix + ") of " + contextId, e);
        }
    }

    @Override
    public Object getConfigurationForUpdate(String configId, String prefix, IContextId contextId) {
        ILocation loc = contextConfigLocation(configId, prefix, contextId);
        if (!repositoryService.getReadOnlyConnection(loc).exists(loc)) {
            return null;
        }
        try {
            return handlerOf(configId).readLocation(loc, this);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException("Cannot read configuration " + loc, e);
        }
    }

    @Override
    public Object getConfigurationForUpdate(String configId, IContextId contextId) {
        return getConfigurationForUpdate(configId, null, contextId);
    }

    @Override
    public void saveConfiguration(String configId, String prefix, IContextId contextId, Object data) {
        ILocation loc = contextConfigLocation(configId, prefix, contextId);
        if (data == null) {
            if (repositoryService.getReadOnlyConnection(loc).exists(loc)) {
                repositoryService.getConnection(loc).delete(loc);
            }
            return;
        }
        handlerOf(configId).writeLocation(loc, data, this);
    }

    @Override
    public IConfig getExistingPrefixes(String configId, IContextId contextId) {
        String file = files.get(configId);
        String suffix = "-" + file.substring(file.lastIndexOf('/') + 1);
        final java.util.Set<String> prefixes = new java.util.TreeSet<>();
        for (IContextId id = contextId; id != null; id = contextService.getParentContextId(id)) {
            if (contextService.getContextforId(id) == null) {
                continue;
            }
            ILocation folder = contextConfigLocation(configId, null, id).getParentLocation();
            com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(folder);
            if (conn.exists(folder)) {
                for (ILocation loc : conn.getSubLocations(folder, false)) {
                    String name = loc.getLastComponent();
                    if (name.endsWith(suffix) && name.length() > suffix.length()) {
                        prefixes.add(name.substring(0, name.length() - suffix.length()));
                    }
                }
            }
        }
        return new Config<>(prefixes);
    }

    @Override
    public boolean isConfigurationDefined(String configId) {
        return handlers.containsKey(configId);
    }

    /** Registers the handler and the file; the path's leading ".cydevia/" is dropped, as files lie below a context's .cydevia folder. */
    @Override
    public void defineConfiguration(String configId, boolean inherited, boolean mergeable, String path, IDataHandler handler) {
        String file = path.startsWith("/") ? path.substring(1) : path;
        if (file.startsWith(".cydevia/")) {
            file = file.substring(".cydevia/".length());
        }
        registerDataHandler(configId, file, handler);
    }

    @Override
    public ILocation getUserConfigurationLocationForUpload(String configId, String userId) {
        return userConfigLocation(configId, userId);
    }

    @Override
    public String validateConfiguration(String configId, String prefix, IContextId contextId, Object data) {
        IDataHandler handler = handlerOf(configId);
        if (!(handler instanceof com.cydevia.platform.repository.config.IValidatingDataHandler)) {
            return null;
        }
        return ((com.cydevia.platform.repository.config.IValidatingDataHandler) handler)
                .validate(contextConfigLocation(configId, prefix, contextId), data, this);
    }
}
