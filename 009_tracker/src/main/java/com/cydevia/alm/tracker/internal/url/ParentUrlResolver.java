/*
 * Delegates each call to the first child resolver whose canResolve accepts the URL, so the list
 * order decides precedence.
 */
package com.cydevia.alm.tracker.internal.url;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class ParentUrlResolver implements IUrlResolver {
    /**
     * When the constructor gets a null list this stays empty, so canResolve is false and resolve
     * returns null for every URL.
     */
    private List<IUrlResolver> childResolvers = Collections.emptyList();

    public ParentUrlResolver(List<IUrlResolver> childResolvers) {
        if (childResolvers != null) {
            this.childResolvers = childResolvers;
        }
    }

    @Override
    public boolean canResolve(String url) {
        IUrlResolver resolver = findResolver(url);
        if (resolver != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public InputStream resolve(String url) {
        IUrlResolver resolver = findResolver(url);
        if (resolver != null) {
            return resolver.resolve(url);
        } else {
            return null;
        }
    }
    
    /**
     * Returns null when no child accepts the URL; the list is scanned afresh on every call.
     */
    private IUrlResolver findResolver(String url) {
        for (IUrlResolver resolver : childResolvers) {
            if (resolver.canResolve(url)) {
                return resolver;
            }
        }
        return null;
    }    
}
