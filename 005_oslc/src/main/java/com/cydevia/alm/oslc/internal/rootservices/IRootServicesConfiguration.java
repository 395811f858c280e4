/*
 * Declares read access to a parsed OSLC root services document: OAuth endpoint URLs, consumer key
 * and approval URLs, catalog URLs, and a factory for an OAuth client built from those endpoints.
 */
package com.cydevia.alm.oslc.internal.rootservices;

import com.cydevia.alm.oslc.internal.oauth.IOslcOAuthClient;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface IRootServicesConfiguration {
    @NotNull
    IOslcOAuthClient initOAuthClient(@NotNull String consumerKey, @NotNull String secret, @NotNull String callback);

    @NotNull
    String getRequestConsumerKeyUrl();

    @NotNull
    String getConsumerApprovalUrl();

    @NotNull
    Collection<String> getCatalogUrls();

    @NotNull
    String getRootServicesURL();
}
