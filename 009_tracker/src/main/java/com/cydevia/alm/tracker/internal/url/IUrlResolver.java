/*
 * Resolvers report whether they handle a URL and open its content.
 */
package com.cydevia.alm.tracker.internal.url;

import java.io.InputStream;

public interface IUrlResolver {
    boolean canResolve(String url);

    InputStream resolve(String url);
}
