/*
 * Supplies Velocity runtimes. The filter binds a newly created runtime to the request thread for
 * the length of the request. getVelocityInstance returns that runtime, or the global
 * RuntimeSingleton when sharing is on or the calling thread has no bound runtime, e.g. outside a
 * filtered request.
 */
package com.cydevia.alm.server.util;

import com.cydevia.portal.velocity.CydeviaVelocityFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.jetbrains.annotations.NotNull;

/**
 * Gives each request thread its own Velocity runtime, unless the com.cydevia.wiki.sharedVelocity
 * property is true, in which case the global singleton is used.
 */
public class VelocityInstanceFilter implements Filter {

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case; it is
     * read once at class load.
     */
    private static boolean sharedInstance = Boolean.getBoolean("com.cydevia.wiki.sharedVelocity");

    @NotNull
    private final static ThreadLocal<RuntimeInstance> threadLocalVelocity = new ThreadLocal<RuntimeInstance>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (sharedInstance) {
            chain.doFilter(request, response);
            return;
        }
        try {
            // Any exception from creating the runtime or from further down the chain is wrapped in
            // a new ServletException.
            threadLocalVelocity.set(CydeviaVelocityFactory.createInstance());
            chain.doFilter(request, response);
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            // Removed in finally so that a pooled thread does not carry this runtime into later
            // requests.
            threadLocalVelocity.remove();
        }
    }

    @Override
    public void destroy() {
    }

    @NotNull
    public static RuntimeInstance getVelocityInstance() throws Exception {
        if (sharedInstance) {
            return RuntimeSingleton.getRuntimeInstance();
        }
        RuntimeInstance instance = threadLocalVelocity.get();
        if (instance == null) {
            return RuntimeSingleton.getRuntimeInstance();
        }
        return instance;
    }

}
