// Stand-in for the host platform's context service: the repository root is the root context; below it, the folders that a nature provider calls projects are project contexts, named by their project id.
package com.cydevia.platform.repository.internal.context;

import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextListener;
import com.cydevia.platform.context.IContextNatureProvider;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RepositoryContextService implements IContextService {

    private static final String CLUSTER = "default";

    private final IRepositoryService repositoryService;
    private final List<IContextNatureProvider> providers = new CopyOnWriteArrayList<>();
    private final List<IContextListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<IContextId, Ctx> byId = new ConcurrentHashMap<>();
    private final Map<ILocation, Ctx> byLocation = new ConcurrentHashMap<>();
    private final Ctx root;

    public RepositoryContextService(IRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
        this.root = new Ctx(ContextId.getGlobalContextId(CLUSTER), CLUSTER, Location.getLocationWithRepository(CLUSTER, "/"),
                ContextNature.REPOSITORY_NATURE, null);
        add(root);
    }

    /** The project id of a project context (its context name); null for the global context. */
    public static String getProjectIdFromContextId(IContextId contextId) {
        return contextId.getContextName();
    }

    /** Stand-in only: the start registers the providers that tell project folders. */
    public void registerNatureProvider(IContextNatureProvider provider) {
        providers.add(provider);
    }

    /** Stand-in only: walks the repository once the providers are registered and creates the contexts found. */
    public void initContexts() {
        scan(root.location, repositoryService.getReadOnlyConnection(root.location));
    }

    private void scan(ILocation folder, IRepositoryReadOnlyConnection conn) {
        for (ILocation sub : conn.getSubLocations(folder, false)) {
            if (!conn.isFolder(sub)) {
                continue;
            }
            ContextNature nature = natureOf(sub);
            if (ContextNature.PROJECT_NATURE.equals(nature)) {
                createProjectContext(sub);
            } else if (nature == null) {
                scan(sub, conn);
            }
        }
    }

    private ContextNature natureOf(ILocation loc) {
        IContext candidate = new Ctx(null, loc.getLastComponent(), loc, null, null);
        ContextNature result = ContextNature.IGNORE_NATURE;
        for (IContextNatureProvider p : providers) {
            ContextNature n = p.determineContextNature(candidate);
            if (n == null) {
                result = null;
            } else if (!ContextNature.IGNORE_NATURE.equals(n)) {
                return n;
            }
        }
        return result;
    }

    private String projectIdOf(ILocation loc) {
        for (IContextNatureProvider p : providers) {
            String id = p.getProjectIdForLocation(loc);
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    private Ctx createProjectContext(ILocation loc) {
        String projectId = projectIdOf(loc);
        if (projectId == null) {
            return null;
        }
        Ctx parent = (Ctx) getLocationContext(loc, true);
        Ctx ctx = new Ctx(ContextId.getContextIdFromClusterAndContext(CLUSTER, projectId), loc.getLastComponent(), loc,
                ContextNature.PROJECT_NATURE, parent.id);
        add(ctx);
        return ctx;
    }

    private void add(Ctx ctx) {
        byId.put(ctx.id, ctx);
        byLocation.put(ctx.location, ctx);
    }

    private static ILocation normalize(ILocation loc) {
        ILocation l = loc.removeRevision();
        return l.getRepositoryName() == null ? Location.getLocationWithRepository(CLUSTER, l.getLocationPath()) : l;
    }

    @Override
    public IContextId getRootContextId() {
        return root.id;
    }

    @Override
    public IContext getContextforId(IContextId id) {
        return byId.get(id);
    }

    @Override
    public IContext getLocationContext(ILocation location, boolean owning) {
        ILocation loc = normalize(location);
        Ctx ctx = byLocation.get(loc);
        while (ctx == null && owning && loc != null) {
            loc = loc.getParentLocation();
            ctx = loc == null ? null : byLocation.get(loc);
        }
        return ctx;
    }

    @Override
    public List<IContextId> getDirectSubcontextIds(IContextId id) {
        List<IContextId> result = new ArrayList<>();
        for (Ctx c : byId.values()) {
            if (id.equals(c.parent)) {
                result.add(c.id);
            }
        }
        return result;
    }

    @Override
    public List<IContextId> getAllSubcontextIds(IContextId id) {
        List<IContextId> result = new ArrayList<>();
        for (IContextId sub : getDirectSubcontextIds(id)) {
            result.add(sub);
            result.addAll(getAllSubcontextIds(sub));
        }
        return result;
    }

    @Override
    public IContextId getParentContextId(IContextId id) {
        Ctx c = byId.get(id);
        return c == null ? null : c.parent;
    }

    @Override
    public void reconsiderLocation(ILocation location) {
        ILocation loc = normalize(location);
        Ctx existing = byLocation.get(loc);
        ContextNature nature = natureOf(loc);
        if (existing != null && existing != root && !ContextNature.PROJECT_NATURE.equals(nature)) {
            byId.remove(existing.id);
            byLocation.remove(loc);
            for (IContextListener l : listeners) {
                l.contextRemoved(existing.id);
            }
        } else if (existing == null && ContextNature.PROJECT_NATURE.equals(nature)) {
            Ctx ctx = createProjectContext(loc);
            if (ctx != null) {
                for (IContextListener l : listeners) {
                    l.contextCreated(ctx.id);
                }
            }
        }
    }

    @Override
    public void addContextListener(IContextListener listener) {
        listeners.add(listener);
    }

    private static final class Ctx implements IContext {
        private final IContextId id;
        private final String name;
        private final ILocation location;
        private final ContextNature nature;
        private final IContextId parent;

        Ctx(IContextId id, String name, ILocation location, ContextNature nature, IContextId parent) {
            this.id = id;
            this.name = name;
            this.location = location;
            this.nature = nature;
            this.parent = parent;
        }

        @Override
        public IContextId getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public ILocation getLocation() {
            return location;
        }

        @Override
        public ContextNature getNature() {
            return nature;
        }

        @Override
        public String toString() {
            return id + "@" + location;
        }
    }

    @Override
    public boolean contextExists(IContextId id) {
        return getContextforId(id) != null;
    }
}
