/*
 * Turns hyperlink requests under the download or info prefixes into HTTP redirects, either to the
 * repository browser or to the SVN web client's file-download page. invoke strips the matched
 * prefix and takes the revision from the "r" parameter, falling back to "p", or from an embedded
 * "/!svn/bc/<rev>/" segment. It then hands the remaining repository path to downloadLink or
 * infoLink. Both ask isFile whether the decoded path is a file at that revision, build the target
 * URL, append the revision and send the redirect. A request matching neither prefix gets no
 * redirect and is not passed on through the valve context.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.jetspeed.pipeline.PipelineException;
import org.apache.jetspeed.pipeline.valve.AbstractValve;
import org.apache.jetspeed.pipeline.valve.ValveContext;
import org.apache.jetspeed.request.RequestContext;
import org.apache.log4j.Logger;

public class HyperlinksValve extends AbstractValve {
    
    private static final Logger log = Logger.getLogger(HyperlinksValve.class);
    
    private static final String INTERNAL_SVN_REVISION_PREFIX = "/!svn/bc/";
    private static final String REPOSITORY_BROWSER_PATH = "/cydevia/#/repository/browser";
    private static final String HYPERLINKS_DOWNLOAD_LINK = "/cydevia/hyperlinks/download"; //$NON-NLS-1$
    private static final String HYPERLINKS_INFO_LINK = "/cydevia/hyperlinks/info"; //$NON-NLS-1$
    private static final String SVNWEBCLIENT_PATH = "/cydevia/svnwebclient/";
    private static final String FILE_DOWNLOAD_JSP = "fileDownload.jsp"; //$NON-NLS-1$
    
    private static final String URL_QUERY_URL = "url="; //$NON-NLS-1$
    private static final String URL_QUERY_ATTACHMENT = "attachment="; //$NON-NLS-1$
    private static final String URL_QUERY_TAB = "tab="; //$NON-NLS-1$
    private static final String URL_QUERY_TAB_FILE_CONTENT = "fileContent"; //$NON-NLS-1$
    
    public void invoke(RequestContext request, ValveContext context) throws PipelineException {
        String uri = request.getRequest().getRequestURI();
        String revision = request.getRequest().getParameter("r");
        // An empty "r" counts as absent, so "p" is consulted instead; if both are missing, no crev
        // is appended later.
        if (revision == null || revision.isEmpty()) {
            revision = request.getRequest().getParameter("p");
        }
        
        boolean isDownload = false;
        boolean isInfo = false;
        
        // Everything up to and including the prefix is dropped, so a context path before it is
        // tolerated: /x/cydevia/hyperlinks/download/trunk/a.txt leaves /trunk/a.txt.
        if (uri.contains(HYPERLINKS_DOWNLOAD_LINK)) {
            uri = uri.substring(uri.indexOf(HYPERLINKS_DOWNLOAD_LINK) + HYPERLINKS_DOWNLOAD_LINK.length());
            isDownload = true;
        } else if (uri.contains(HYPERLINKS_INFO_LINK)) {
            uri = uri.substring(uri.indexOf(HYPERLINKS_INFO_LINK) + HYPERLINKS_INFO_LINK.length());
            isInfo = true;
        }
        
        if (uri.startsWith(INTERNAL_SVN_REVISION_PREFIX)) {
            uri = uri.substring(INTERNAL_SVN_REVISION_PREFIX.length());
            int indexOfSlash = uri.indexOf("/");
            revision = uri.substring(0, indexOfSlash);
            uri = uri.substring(indexOfSlash, uri.length());
        }
        
        if(isDownload) {
            downloadLink(request, uri, revision);
        } else if (isInfo) {
            infoLink(request, uri, revision);
        }
    }

    private void downloadLink(final RequestContext request, String uri, final String revision) {
        try {
            String redirectLink = SVNWEBCLIENT_PATH;
            // isFile gets the decoded path, while the redirect keeps the still-encoded uri. A
            // literal & is escaped to %26 so that it stays inside the url= value instead of
            // starting a new query parameter.
            if (isFile(URLDecoder.decode(uri, "UTF-8"), revision)) {
                uri = uri.replaceAll("&", "%26");
                redirectLink += FILE_DOWNLOAD_JSP + "?" + URL_QUERY_URL + uri + "&" + URL_QUERY_ATTACHMENT + "true";
            } else {
                // Anything isFile rejects, such as a folder, goes to the repository browser
                // instead of the download page.
                redirectLink = REPOSITORY_BROWSER_PATH + uri;
            }
            redirectLink = addRevisionToLink(revision, redirectLink);
            createResponse(request, redirectLink);
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }
    }
    
    /**
     * Picks "?" or "&" depending on whether the link already has a query. With revision 7, a
     * browser link ending in /trunk becomes /trunk?crev=7, and the download link gains &crev=7
     * after attachment=true.
     */
    private String addRevisionToLink(final String revision, String link) {
        if (revision != null && !revision.isEmpty()) {
            if (!link.contains("?")) {
                link += "?";
            } else {
                link += "&";
            }
            link += "crev=" + revision;
        }
        return link;
    }
    
    /**
     * Always targets the repository browser; files also get tab=fileContent, so /trunk/a.txt at
     * revision 5 ends in /trunk/a.txt?tab=fileContent&crev=5.
     */
    private void infoLink(final RequestContext request, String uri, String revision) {
        try {
            String redirectLink = REPOSITORY_BROWSER_PATH + uri;
            if (isFile(URLDecoder.decode(uri, "UTF-8"), revision)) {
                redirectLink += "?" + URL_QUERY_TAB + URL_QUERY_TAB_FILE_CONTENT;
            }
            redirectLink = addRevisionToLink(revision, redirectLink);
            createResponse(request, redirectLink);
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }
    }
    
    /**
     * A failure to send the redirect is only logged, and the pipeline sees no exception.
     */
    private void createResponse(RequestContext request, String redirectUrl) {
        HttpServletResponse response = request.getResponse();
        try {
            response.sendRedirect(redirectUrl);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }
    
    /**
     * Looks the path up in the "default" repository through a read-only connection, pinned to the
     * revision when one is given; the repository service is looked up on every call.
     */
    private boolean isFile(final String url, final String revision) {
        ILocation location = Location.getLocationWithRepository("default", "/" + url);
        if(revision != null && !revision.isEmpty()) {
            location = location.setRevision(revision);
        }
        IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        return repositoryService.getReadOnlyConnection(location).isFile(location);
    }

}
