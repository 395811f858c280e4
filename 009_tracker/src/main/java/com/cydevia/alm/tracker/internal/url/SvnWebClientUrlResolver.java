/*
 * Turns links to the SVN web client's file download page into repository URLs and passes them to
 * the inherited repository resolver. A link qualifies only when it starts with the download page
 * path and carries a url query parameter; a link that starts with "/" is first given the server
 * base URL. The parameter's value is then decoded and re-encoded segment by segment under the
 * repository root.
 */
package com.cydevia.alm.tracker.internal.url;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.service.repository.IRepositoryService;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SvnWebClientUrlResolver extends RepositoryUrlResolver {

    public SvnWebClientUrlResolver(@NotNull IRepositoryService repoService) {
        super(repoService);
    } 
    
    @Override
    public boolean canResolve(String url) {
        // A URL is accepted exactly when the extraction below produces a repository URL.
        if (getRepoUrlIfSvnWebClientUrl(url) != null) {
            return true;
        }
        return false;
    }
    
    @Nullable
    private static String getRepoUrlIfSvnWebClientUrl(@Nullable String url) {
        if (url == null) {
            return null;
        }
        return getRepoUrlIfSvnWebClientUrl(url, GenericUrlResolver.getBaseUrl(), getRepoUrl());
    }

    @Nullable
    public static String getRepoUrlIfSvnWebClientUrl(@Nullable String url, @NotNull String baseUrl, @NotNull String repoUrl) {
        if (url == null) {
            return null;
        }
        if (url.startsWith("/")) {
            url = baseUrl + url;
        }
            
        String prefix = baseUrl + "/cydevia/svnwebclient/fileDownload.jsp"; //$NON-NLS-1$
        if (!url.startsWith(prefix)) {
            return null;
        }
        url = url.substring(prefix.length()).trim();
        // Both markers are five characters long, so the one substring below works whichever marker
        // matched. "&url=" is only searched when "?url=" is absent.
        int index = url.indexOf("?url="); //$NON-NLS-1$
        if (index < 0) {
            index = url.indexOf("&url="); //$NON-NLS-1$
        }
            
        if (index < 0) {
            return null;
        }
        url = url.substring(index + "?url=".length()); //$NON-NLS-1$
        // The parameter value ends at the next '&'; for example "?url=trunk%2Fa%20b.txt&rev=3"
        // leaves "trunk%2Fa%20b.txt".
        index = url.indexOf('&');
        if (index >= 0) {
            url = url.substring(0, index);
        }
    
        return reEncode(ObjectUtils.notNull(url), repoUrl);
    }
    

    @Nullable
    private static String reEncode(@NotNull String url, @NotNull String repoUrl) {
        try {
            // Decoding turns "trunk%2Fa%20b.txt" into "trunk/a b.txt". Each segment is then
            // encoded on its own, so the "/" separators stay literal, and the form-style "+" for
            // spaces becomes "%20". The result is repoUrl + "/trunk/a%20b.txt".
            String[] parts = URLDecoder.decode(url, "UTF-8").split("/"); //$NON-NLS-1$ //$NON-NLS-2$
            StringBuilder builder = new StringBuilder();
            builder.append(repoUrl).append('/');
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (i > 0) {
                    builder.append('/');
                }
                builder.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            return builder.toString();

        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    @Override
    public InputStream resolve(String urlStr) {
        return super.resolve(getRepoUrlIfSvnWebClientUrl(urlStr));
    }

}
