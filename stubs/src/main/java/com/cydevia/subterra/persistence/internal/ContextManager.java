// Stand-in for the host persistence's context manager: the contexts of the platform's context service; a context's object URI comes from the IContextObjectMapper service.
package com.cydevia.subterra.persistence.internal;

import com.cydevia.platform.context.IContextListener;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.spi.context.IContextObjectMapper;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.context.IContext;
import com.cydevia.subterra.persistence.context.IContextChangesListener;
import com.cydevia.subterra.persistence.context.IContextManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContextManager implements IContextManager {

    private final IContextService contextService;

    public ContextManager(IContextService contextService) {
        this.contextService = contextService;
    }

    @Override
    public IContext getContext(IContextId id) {
        com.cydevia.platform.context.IContext context = contextService.getContextforId(id);
        if (context == null) {
            throw new IllegalArgumentException("Unknown context " + id);
        }
        return wrap(context);
    }

    private static IContext wrap(final com.cydevia.platform.context.IContext context) {
        return new IContext() {
            @Override
            public IContextId getId() {
                return context.getId();
            }

            @Override
            public ILocation getLocation() {
                return context.getLocation();
            }

            @Override
            public SubterraURI getSubterraURI() {
                return PlatformContext.getPlatform().lookupService(IContextObjectMapper.class).getContextObjectURI(context.getId());
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof IContext && getId().equals(((IContext) o).getId());
            }

            @Override
            public int hashCode() {
                return getId().hashCode();
            }

            @Override
            public String toString() {
                return String.valueOf(getId());
            }
        };
    }

    @Override
    public Collection getContextIds() {
        List<IContextId> ids = new ArrayList<>();
        ids.add(contextService.getRootContextId());
        ids.addAll(contextService.getAllSubcontextIds(contextService.getRootContextId()));
        return ids;
    }

    @Override
    public IContextId getParentContextId(IContextId id) {
        return contextService.getParentContextId(id);
    }

    @Override
    public Collection getSubContextIds(IContextId id) {
        return contextService.getDirectSubcontextIds(id);
    }

    @Override
    public void addContextChangesListener(final IContextChangesListener listener) {
        contextService.addContextListener(new IContextListener() {
            @Override
            public void contextCreated(IContextId id) {
                listener.contextCreated(id);
            }

            @Override
            public void contextRemoved(IContextId id) {
                listener.contextRemoved(id);
            }

            @Override
            public void contextsMoved(List contextPairs) {
                for (Object pair : contextPairs) {
                    com.cydevia.platform.context.IContext[] p = (com.cydevia.platform.context.IContext[]) pair;
                    listener.contextMoved(wrap(p[0]), wrap(p[1]));
                }
            }
        });
    }
}
