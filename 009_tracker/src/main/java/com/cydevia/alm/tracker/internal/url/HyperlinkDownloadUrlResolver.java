/*
 * Resolves hyperlink download URLs by rewriting them into repository URLs and letting
 * RepositoryUrlResolver read the content.
 */
package com.cydevia.alm.tracker.internal.url;

import com.cydevia.platform.service.repository.IRepositoryService;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HyperlinkDownloadUrlResolver extends RepositoryUrlResolver {

    public HyperlinkDownloadUrlResolver(@NotNull IRepositoryService repoService) {
        super(repoService);
    }

    @Override
    public boolean canResolve(String url) {
    	// Accepts a URL by its prefix alone, without asking whether a repository owns the
    	// rewritten URL.
    	if (getRepoUrlIfSvnWebClientUrl(url) != null) {
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    private static String getRepoUrlIfSvnWebClientUrl(@Nullable String url) {
        if (url == null) {
            return null;
        } else {
        	return getRepoUrlIfHyperlinkDownloadUrl(url, GenericUrlResolver.getBaseUrl(), getRepoUrl());
        }
    }

    @Nullable
	public static String getRepoUrlIfHyperlinkDownloadUrl(@Nullable String url, @NotNull String baseUrl, @NotNull String repoUrl) {
    	if (url == null) {
    		return null;
    	}
    	if (url.startsWith("/")) {
            url = baseUrl + url;
        }
    	String prefix = baseUrl + "/cydevia/hyperlinks/download/";
        if (!url.startsWith(prefix)) {
            return null;
        } else {
            return repoUrl + "/" + url.substring(prefix.length()).trim();
        }
    }

    @Override
    public InputStream resolve(String urlStr) {
        return super.resolve(getRepoUrlIfSvnWebClientUrl(urlStr));
    }
}
