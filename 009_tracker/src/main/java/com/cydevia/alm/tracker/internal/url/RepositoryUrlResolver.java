/*
 * Reads the content of URLs that belong to one of the configured repositories. canResolve parses
 * the string as a URI and asks each repository whether it owns it. resolve maps the URI to a
 * repository location and reads it through the default read-only connection.
 */
package com.cydevia.alm.tracker.internal.url;

import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class  RepositoryUrlResolver implements IUrlResolver {

    @NotNull
    private final IRepositoryService repoService;

    public RepositoryUrlResolver(@NotNull IRepositoryService repoService) {
        this.repoService = repoService;
    }

    @Override
    public boolean canResolve(String urlStr) {
        // A string that is not valid URI syntax is logged in getUri and treated as not resolvable.
        URI uri = getUri(urlStr);
        if (uri != null) {
            Collection<IRepositoryInfo> repos = repoService.getRepositories();
            for (IRepositoryInfo repo : repos) {
                if (repo.ownsURI(uri)) {
                    return true;
                }
            }
        } 
        return false;
    }

    @Override
    public InputStream resolve(@Nullable final String urlStr) {
        // Null input, which HyperlinkDownloadUrlResolver passes for a URL it cannot rewrite,
        // returns before any connection is opened.
        if (urlStr == null) {
            return null;
        }
        
        IRepositoryReadOnlyConnection connection = repoService.getReadOnlyConnection("default");
        URI uri = getUri(urlStr);
        if (uri != null) {
            ILocation location = repoService.getLocationForAccessibleURL(uri);
            return connection.getContent(location);
        } else {
            return null;
        }
    }

    @Nullable
    private URI getUri(@Nullable final String urlStr) {
        if (urlStr != null) {
            try {
                return new URI(urlStr);
            } catch (URISyntaxException ex) {
                Logger.getLogger(this).warn("Failed to load resource: " + urlStr, ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reads the repo system property, trimmed and without a trailing slash, so callers can append
     * /path to it. The property must be set.
     */
    @NotNull
    protected static String getRepoUrl() {
        String repoUrl = System.getProperty("repo").trim();
        repoUrl = StringUtils.removeSuffix(repoUrl, "/");
        return repoUrl;
    }
}
