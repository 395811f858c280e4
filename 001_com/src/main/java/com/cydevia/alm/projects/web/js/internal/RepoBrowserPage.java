/*
 * Embeds a repository web client in a frame and keeps the portal's navigation hash in step with
 * what that frame shows. On registration it asks the server, after a 100 ms timeout, for a map
 * from project ids to repository paths and a set of group paths. These are kept in static fields
 * that all instances share. setParameters turns the current scope, sub-path and parameters into
 * the frame URL, and waits until those paths have arrived. In the other direction, messages on the
 * "browser_page_loaded" topic are matched to a project or group scope by path prefix and reported
 * to the navigation controller.
 */
package com.cydevia.alm.projects.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.projects.web.shared.RepoBrowserData;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.JFrame;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.Map;
import java.util.Set;

public class RepoBrowserPage extends JSPageWidget {
    private static final String TOPIC = "browser_page_loaded"; 
    /**
     * Page name that gets no "tab" parameter when a frame navigation is reported back.
     */
    private static final String DEFAULT_PAGE = "directoryContent.jsp"; 
    /**
     * Added to a tab name that has no dot when the frame URL is built, and stripped from page
     * names when navigation is reported back.
     */
    private static final String REMOVE_SUFFIX = ".jsp"; 
    
    /**
     * Static, so all instances share it; null until the first server reply. Matching in
     * handleBrowserPageLoaded only works for values in the leading-slash form that normalizePath
     * produces.
     */
    private static Map<String, String> projectPaths;
    private static Set<String> groupPaths;

    private final PortalDataServiceAsync service = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));
    private boolean waitingForResponse;
    private boolean subscribed;
    private JSClientMessageHandler.ISubscriber<String[]> subscriber;
    private JFrame frame;
    private PortalSiteContext lastContext;
    private String lastSubPath;
    private Map<String, String> lastParameters;

    /**
     * Set when setParameters runs before projectPaths is loaded, so that dataLoaded can replay
     * handleSetParameters.
     */
    private boolean handleSetParametersPending;
    
    public RepoBrowserPage(JSPageWidgetEnum pageEnum) {
        super(pageEnum);
        frame = new JFrame(null);
    }
    
    @Override
    public boolean removeParametersOnContextChange(PortalSiteContext newContext) {
        if (lastContext != null) {
            String lastProjectName = lastContext.getScope().getProjectId();
            String newProjectName = newContext.getScope().getProjectId();
            return !JSSharedUtil.areEqual(lastProjectName, newProjectName);
        } else {
            return false;
        }
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        // Stored even when building the URL is deferred, so the later replay uses the latest
        // values.
        lastContext = context;
        lastSubPath = subPath;
        lastParameters = parameters;
        if (projectPaths != null) {
            handleSetParameters();
        } else {
            handleSetParametersPending = true; 
        }
    }
    
    /**
     * Needs lastContext set, and projectPaths loaded for a project scope. The "tab" query
     * parameter becomes the last path part: "fileContent" becomes "fileContent.jsp", while
     * "x.html" stays as is.
     */
    public void handleSetParameters() {
        EasyURL url = new EasyURL();
        url.addQueryParams(lastParameters);
        url.addPathPart("cydevia");
        url.addPathPart("svnwebclient");
        String page = url.removeQueryParam("tab");
        if (page != null) {
            if (page.indexOf('.') < 0) {
                page += REMOVE_SUFFIX;
            }
            url.addPathPart(page);
        }
        // Path comes from the project's mapped path, or else from the group path. A project id
        // missing from the map yields null here.
        String path = ""; 
        String projectId = lastContext.getScope().getProjectId();
        String projectGroupPath = lastContext.getScope().getProjectGroupPath();
        if (projectId != null && projectId.length() > 0) {
            path = projectPaths.get(projectId);
        } else if (projectGroupPath != null && projectGroupPath.length() > 0) {
            path = projectGroupPath; 
        }
        if (lastSubPath != null) {
        	// A null path counts as empty, so the sub-path is still appended.
        	path = (path != null ? path : "") + "/" + JSSharedUtil.removeSlashes(lastSubPath); 
        }
        // Strips every leading slash so the "url" value is relative: "/repo/proj/trunk" becomes
        // "repo/proj/trunk".
        while (path != null && path.startsWith("/")) {  //$NON-NLS-1$
            path = path.substring(1);
        }
        // With no path there is no "url" parameter, and the frame opens its default page.
        if (path != null && path.length() > 0) {
            url.setQueryParam("url", path); 
        }
        frame.setEasyURL(url);
        handleSetParametersPending = false;
    }

    @Override
    public void render(IHTMLJsBuilder html) {
        frame.render(html);
    }

    @Override
    public void registered() {
        super.registered();
        // Only one path request may be in flight; the flag is cleared when the reply arrives.
        if (!waitingForResponse) {
            waitingForResponse = true;
            JSContext.setJSTimeout(new IJSCallback() {
                @Override
                public void callBack() {
                    service.getProjectPaths(new RPCRegisteredCallback<RepoBrowserData>() {
                        @Override
                        public void callback(RepoBrowserData result) {
                            waitingForResponse = false;
                            if (!isRegisteredWithParents()) {
                                return;
                            }
                            dataLoaded(result);
                        }
                    });
                }
            }, 100);
        }
        if (!subscribed) {
            // Created once and reused, so unsubscribe removes the same instance that subscribe
            // added.
            if (subscriber == null) {
                subscriber = new JSClientMessageHandler.ISubscriber<String[]>() {
                    @Override
                    public void message(String[] o) {
                        handleBrowserPageLoaded(o);
                    }
                };
            }
            JSClientMessageHandler.getInstance().subscribe(TOPIC, subscriber);
            subscribed = true;
        }
    }

    @Override
    public void unregistered() {
        if (subscribed) {
            JSClientMessageHandler.getInstance().unsubscribe(TOPIC, subscriber);
            subscribed = false;
        }
        super.unregistered();
    }

    /**
     * Overwrites the shared path data for all instances, then replays a deferred setParameters.
     */
    protected void dataLoaded(RepoBrowserData data) {
        if (!isRegisteredWithParents()) {
            return;
        }
        projectPaths = data.projectPaths;
        groupPaths = data.groupPaths;
        if (handleSetParametersPending) {
            handleSetParameters();
        }
    }

    /**
     * info holds the page name, the frame path and its query string. "url" is removed because the
     * path is carried as the sub-path instead. "fileContent.jsp" gives tab "fileContent", while
     * the default page gives no tab.
     */
    protected void handleBrowserPageLoaded(String[] info) {
        if (!isRegisteredWithParents()) {
            return;
        }
        String page = info[0];
        String url = normalizePath(info[1]);
        Map<String, String> parameters = DynURL.parseQueryPart(info[2]);
        parameters.remove("url"); 
        if (!DEFAULT_PAGE.equals(page)) {
            if (page.endsWith(REMOVE_SUFFIX)) {
                page = page.substring(0, page.length() - REMOVE_SUFFIX.length());
            }
            parameters.put("tab", page); 
        }
        // Project paths are tried before group paths, and the first match in iteration order wins.
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        PortalSiteContext newContext = null;
        if (projectPaths != null) {
            for (String projectId : projectPaths.keySet()) {
                String projectUrl = projectPaths.get(projectId);
                if (isParentOrSamePath(url, projectUrl)) {
                    newContext = context.getContextForScope(new ProjectScope(projectId));
                    // Keeps only the remainder after the prefix: "/repo/proj/trunk" under
                    // "/repo/proj" gives "/trunk", and an exact match gives "".
                    url = url.substring(projectUrl.length());
                    break;
                }
            }
        }
        if (newContext == null && groupPaths != null) {
            for (String groupUrl : groupPaths) {
                if (isParentOrSamePath(url, groupUrl)) {
                    String groupId = groupUrl;
                    // The group id is the group path without its leading slashes.
                    while (groupId.startsWith("/")) { //$NON-NLS-1$
                        groupId = groupId.substring(1);
                    }
                    newContext = context.getContextForScope(new ProjectGroupScope(groupId));
                    url = url.substring(groupUrl.length());
                    break;
                }
            }
        }
        // If no project or group path matches, the top-level group scope with an empty id is used.
        if (newContext == null) {
            // path not found => use the top-level group
            newContext = context.getContextForScope(new ProjectGroupScope("")); //$NON-NLS-1$
        }
        // Stored so that removeParametersOnContextChange compares against this scope. The hash
        // sub-path becomes, for example, "repository/browser/trunk".
        lastContext = newContext;
        lastSubPath = url;
        lastParameters = parameters;
        NavigationControler.getInstance().pageLoaded(PortalService.getPortal().createUrlHash(newContext, "repository/browser" + url, parameters)); //$NON-NLS-1$
    }

    
    /**
     * Matches only on a separator boundary: "/a/b" is a parent of "/a/b/c" but not of "/a/bc".
     * charAt cannot overrun, because a string that starts with parentPath and is not equal to it
     * is longer.
     */
    private boolean isParentOrSamePath(String url, String parentPath) {
    	return url.equals(parentPath) 
    			|| (url.startsWith(parentPath) 
    					&& url.charAt(parentPath.length()) == '/');
    }
    
    /**
     * Prefixes one slash to what removeSlashes returns.
     */
    private String normalizePath(String url) {
    	url = JSSharedUtil.removeSlashes(url);
    	return "/" + url; //$NON-NLS-1$
    }

    @Override
    public String getShortcutIcon() {
        return "/cydevia/ria/images/topicIcons/repository.png"; //$NON-NLS-1$
    }
    
}
