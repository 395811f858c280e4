/*
 * Computes the OSLC service base URI and catalog URI from the configured base URL and keeps them
 * in a shared instance that is created lazily.
 */
package com.cydevia.alm.oslc.provider;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.IConfiguration;
import com.cydevia.core.util.ObjectUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OslcUris {

    @Nullable private static OslcUris instance;
    @NotNull private final URI oslcBaseURI;
    @NotNull private final URI catalogURI;

    @NotNull public static OslcUris getInstance() {
        // The instance is built on first use from the global configuration; reset clears it so the
        // next call reads the configuration again.
        if (instance == null) {
            instance = new OslcUris(Configuration.getInstance());
        }
        return ObjectUtils.notNull(instance);
    }

    public OslcUris(IConfiguration configuration) {
        try {
            // Resolving an absolute path replaces any path in the base URL, so a base ending in
            // /app still yields /cydevia/oslc/services/. The trailing slash makes catalog resolve
            // to /cydevia/oslc/services/catalog.
            oslcBaseURI = configuration.getBaseURL().toURI().resolve("/cydevia/oslc/services/");
            catalogURI = oslcBaseURI.resolve("catalog");
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to initialize OSLC configuration.", e);
        }
    }

    @NotNull public URI getOslcBaseURI() {
        return oslcBaseURI;
    }

    @NotNull public URI getCatalogURI() {
        return catalogURI;
    }

    /**
     * After this call, the next getInstance builds a new instance from the current configuration.
     */
    public static void reset() {
        instance = null;
    }
}
