/*
 * Client-side navigation hub for a GWT portal: it turns browser history tokens, links, scopes,
 * hats, perspectives and shortcuts into page requests and shows the resulting page in a working
 * area. A single shared instance registers a history handler, so every token change goes through
 * navigate(String). That method rewrites "page:" and "action:" hashes, resolves a
 * NavigationContext, asks the Portal for the page by RPC and passes the reply to navigate(IPage,
 * ...) inside a GWT split point. There the page either updates an already displayed JS widget,
 * builds a new widget, shows an HTML URL or shows the inaccessible page, and pageLoaded then
 * records it, writes the hash back, remembers the last URL and notifies listeners. The fields
 * currentPage, currentContext and insidePageInitialization are shared by all these paths, and a
 * WorkingAreaAccessor must be set before any navigation because most paths call it without a null
 * check.
 */
package com.cydevia.portal.js.navigation;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.History;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.BooleanSharedUiData;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.ScopeUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.EasyURLPart;
import com.cydevia.portal.internal.shared.navigation.HTMLPage;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.internal.shared.navigation.JSPage;
import com.cydevia.portal.internal.shared.navigation.Portal;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.navigation.ExtParamString;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IPortalSite;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.portal.shared.navigation.NavigationContext;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NavigationControler {

    /**
     * Paths equal to "workitems" or starting with this prefix count as work item topics in
     * isWorkItemTopic.
     */
    private static final String WORK_ITEM_TOPIC_URL_PREFIX_SLASH = "workitems/";
    /**
     * Key under which pageLoaded stores the last visited hash in UI customization data;
     * navigateFirst reads it back at startup.
     */
    private static final String LAST_URL = "lastUrl";
    private static final String INACCESIBLE_PAGE_WIDGET = "com.cydevia.portal.js.navigation.InaccesiblePage";

    /**
     * Prefix used to navigate to a page inside the current context.
     */
    @SuppressWarnings("TypeMayBeWeakened")
    public static final String PAGE_NAVIGATION_PREFIX = "page:";

    /**
     * Prefix of an url that executes an action in the working area instead of navigating.
     */
    public static final String ACTION_PREFIX = "action:";

    /**
     * Wiki topic paths start with this prefix; together with the plain "wiki" path it drives the
     * wiki module and space home page checks.
     */
    public static final String WIKI_TOPIC_PREFIX = "wiki/";

    /**
     * Returns the same shared instance as getInstance.
     */
    @Deprecated
    public static NavigationControler getTopInstance() {
        return getInstance();
    }

    /**
     * Creates the shared instance lazily on first call; since the constructor registers the
     * history handler, this first call is also when hash changes start being handled.
     */
    public static NavigationControler getInstance() {
        if (instance == null) {
            instance = new NavigationControler();
        }
        return instance;
    }

    /**
     * True only after getInstance has created the shared instance; calling the public constructor
     * directly does not set it.
     */
    public static boolean isInitialized() {
        if (instance != null) {
            return true;
        }
        return false;
    }

    /**
     * Last page given to updateCurrentPage; null until the first navigation, and helpers such as
     * the shortcut name and icon methods assume it is set.
     */
    private IPage currentPage;
    /**
     * Context of the current page, or the context resolved during URL navigation; always written
     * through setCurrentContext so the context-changed callback can run.
     */
    private PortalSiteContext currentContext;
    /**
     * Display side supplied from outside through setWorkingAreaAccessor or this public field;
     * navigation code calls it without a null check.
     */
    public WorkingAreaAccessor workingAreaAccessor;
    /**
     * Notified by fireListeners each time pageLoaded(IPage) records a non-null page.
     */
    private List<IListener> listeners = new ArrayList<>();

    private JSUser currentUser;

    private static NavigationControler instance;

    /**
     * Every history token change, including back and forward in the browser, is routed into
     * navigate(String); setUrlHash passes false to History.newItem so the code's own hash updates
     * do not come back through here.
     */
    public NavigationControler() {
        History.addValueChangeHandler(new ValueChangeHandler<String>() {
            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                navigate(event.getValue());
            }
        });
    }

    /*
   * call to change page with different set of parameters
   */
    public void navigateToCurrentPageWithParameters(Map<String, String> parameters) {
        // Builds a variant of the current page with a null sub path, the given parameters and the
        // current extended parameters, then navigates without merging, so the given map replaces
        // the widget's parameters instead of being combined with them.
        IPage customizedPage = currentPage.getCustomizedPage(null, parameters, currentPage.getExtendedParameters());
        navigate(customizedPage, false);
    }

    /**
     * Copies the current parameters in insertion order and overwrites one entry; for example
     * {query=a, sort=id} with ("query", "b") gives {query=b, sort=id}. Requires a current page.
     */
    public void navigateToCurrentPageWithParameter(String paramName, String paramValue) {
        Map<String, String> params = new LinkedHashMap<>();
        if (currentPage.getParameters() != null) {
            params.putAll(currentPage.getParameters());
        }
        // put the parameter which needs to be overwritten.
        params.put(paramName, paramValue);
        navigateToCurrentPageWithParameters(params);
    }

    /**
     * Given to each newly displayed widget; the widget calls it after changing its own parameters
     * so that the current page and URL follow the widget.
     */
    private IJSCallback paramsChangedCallback = new IJSCallback() {
		@Override
		public void callBack()  {
			jsPageParametersChanged();
		}
	};

    /**
     * True while a page widget is being initialized; navigate(IPage, ...) and
     * jsPageParametersChanged return at once while it is set, so parameter changes a widget makes
     * during its own setup do not start nested navigation. It is cleared by initFinishedCallback
     * or at the end of the same-widget branch.
     */
    private boolean insidePageInitialization;

    public void navigate(IPage page) {
        navigate(page, false);
    }

    /**
     * With mergePageParamsIfSameWidget, a target shown by the widget already on screen takes that
     * widget's current parameters rather than its own. Returns false only when the user refuses to
     * discard changes.
     */
    public boolean navigate(IPage page, boolean mergePageParamsIfSameWidget) {
        return navigate(page, mergePageParamsIfSameWidget, false);
    }

    /**
     * When true, the next navigateFromFrame2 call is dropped and the flag is cleared.
     */
    private boolean ignoreNextNavigateFromFrame;

    @SuppressWarnings("ConstantConditions")
    private boolean navigate(IPage page, boolean mergePageParamsIfSameWidget, final boolean forceRefreshPage) {
        return navigate(page, mergePageParamsIfSameWidget, forceRefreshPage, null);
    }

    /**
     * Displays an already resolved page; previousSite, when given, replaces the current context as
     * the reference for deciding whether the project or group scope changed.
     */
    private boolean navigate(final IPage page, boolean mergePageParamsIfSameWidget, final boolean forceRefreshPage, @Nullable IPortalSite previousSite) {
        // A null page does nothing and still reports success; navigateAsync passes null only to
        // create the navigator while the real page is still being requested.
        if (page == null) {
            return true;
        }

        // Requests arriving while a widget is initializing are ignored but reported as accepted,
        // so callers do not restore the hash.
        if (insidePageInitialization) {
            return true;
        }

        final IPageWidget actualWidget = workingAreaAccessor.getActualWidget();
        JSPageWidgetEnum newWidgetEnum = null;
        boolean sameJSWidget = false;

        if (page instanceof JSPage) {
            newWidgetEnum = getWidgetEnum(page);
            // forceRefreshPage disables reuse, so a baseline switch rebuilds the widget even when
            // the widget type is unchanged.
            sameJSWidget = !forceRefreshPage && isSameWidget(actualWidget, newWidgetEnum);
        }

        if (actualWidget != null) {
            // The displayed widget decides whether this parameter change needs its unsaved edits
            // discarded; if it does and the user declines, the hash of the still current page is
            // written back without a history event, currentPage stays as it is and false is
            // returned.
            if (actualWidget.checkDiscardChangesOnParametersChange(page.getParameters()) && !actualWidget.checkDiscardChanges()) {
                setUrlHash(currentPage.getUrlHash());
                return false;
            }
        }

        /*
    if we are changing context such as project/project, or topic etc we should change the default query or at least
    notify the user that he must do it.
     */
        IPage oldPage = currentPage;

        // find out if we are changing the project or group scope
        boolean sameContext = false;

        // Compares the project-or-group scope string of the target with that of previousSite when
        // given, otherwise with the current context; any exception, for example from a null site,
        // context or scope, leaves sameContext false.
        try {
            IScope scope = page.getPortalSite().getContext().getScope();
            if (StringUtils.areEqual(convertScopeToString(scope), previousSite != null ? convertScopeToString(previousSite.getContext().getScope()) : convertScopeToString(currentContext.getScope()))) {
                sameContext = true;
            }
        } catch (Exception e) {
            //nothing to do, maybe the scope is null...
        }

        // currentPage is switched before the widget is touched, so the topic change checks further
        // down read the new page from currentPage while oldPage holds the previous one.
        updateCurrentPage(page);

        final boolean sameJSWidget2 = sameJSWidget;

		// Runs when a widget reports that its initialization has finished, which may happen later
		// and asynchronously; it ends the initialization window and records the page.
		IJSCallback initFinishedCallback = new IJSCallback() {
			@Override
	    	public void callBack()  {
				insidePageInitialization = false;
				pageLoaded(page);
	    	}
	    };

        /*
            IMPORTANT: insidePageInitialization must remain TRUE asynchronously, therefore it is necessary to call initFinishedCallback in the end of widget initialization!
         */

        if (page.getInaccesibleMsg() == null) {
            // Pages with a widget type take the widget branch; any other page is cast to HTMLPage,
            // so a non-JS page must be an HTMLPage.
            if (newWidgetEnum != null) {
                // Set before parameters reach the widget so that paramsChangedCallback calls fired
                // during setup are ignored.
                insidePageInitialization = true;
                PortalSiteContext context = page.getPortalSite().getContext();

                // The same widget type is already shown: new parameters are pushed into it and the
                // page it returns is recorded synchronously; the finally block ends the
                // initialization window even if the widget throws.
                if (actualWidget instanceof JSPageWidget && sameJSWidget2) {
                    JSPageWidget widget = (JSPageWidget) actualWidget;
                    try {
                        IPage page2 = setParamsToWidget(page, mergePageParamsIfSameWidget, context, widget, oldPage, sameContext);

                        pageLoaded(page2);
                    } finally {
                        insidePageInitialization = false;
                    }
                } else {
                    // A different widget type or a forced refresh: the accessor builds a new
                    // widget, and insidePageInitialization stays true until that widget calls
                    // initFinishedCallback.
                    workingAreaAccessor.displayPageWidget(newWidgetEnum, paramsChangedCallback, context, page.getSubPath(), page.getParameters(), page.getExtendedParameters(),
                            initFinishedCallback);
                }
            } else {
                // HTML pages are shown by URL and recorded at once, with no initialization window.
                HTMLPage htmlPage = (HTMLPage) page;
                workingAreaAccessor.displayURL(htmlPage.getWorkingAreaUrl());
                pageLoaded(page);
            }
        } else {
            // A page carrying an inaccessibility message shows the inaccessible widget with no
            // context or parameters; initFinishedCallback still records the requested page, so the
            // URL keeps pointing at it.
            workingAreaAccessor.displayPageWidget(JSPageWidgetEnum.Inaccesible, null, null, null, null, null, initFinishedCallback);
        }
        // True means the navigation was accepted, even if the new widget finishes displaying
        // later.
        return true;
    }

    @NotNull
    private String convertScopeToString(IScope scope) {
        return ScopeUtils.getProjectOrGroupScopeInString(new ScopeImpl(scope));
    }

    @SuppressWarnings("NullableProblems")
    protected void updateCurrentPage(IPage page) {
        currentPage = page;
        setCurrentContext(page != null ? page.getPortalSite().getContext() : null);
    }

    /**
     * The callback runs only for a non-null context that is not equal to the previous one; the
     * field is updated first so the callback already sees the new context through
     * getCurrentContext.
     */
    private void setCurrentContext(@Nullable PortalSiteContext context) {
        boolean run = contextChangedCallback != null && context != null && !context.equals(currentContext);
        currentContext = context;
        if (run) {
            contextChangedCallback.run();
        }
    }

    /**
     * True only when the displayed widget is a JSPageWidget whose non-null widget type equals the
     * requested one.
     */
    private boolean isSameWidget(IPageWidget actualWidget, JSPageWidgetEnum newWidgetEnum) {
        if (actualWidget instanceof JSPageWidget) {
            JSPageWidget widget = (JSPageWidget) actualWidget;
            JSPageWidgetEnum actualWidgetEnum = widget.getWidgetEnum();
            if (actualWidgetEnum != null && actualWidgetEnum.equals(newWidgetEnum)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * In merge mode the widget's current parameters and extended parameters are copied, keys the
     * widget lists for removal are dropped, all plain parameters are cleared if the widget asks
     * for that on this context, topic change handling is applied, and a customized page carrying
     * the merged maps is returned so the URL matches the widget; the target page's own parameters
     * are not added. Otherwise the page's own maps are used, empty maps stand in for null, and the
     * same page is returned.
     */
    private IPage setParamsToWidget(final IPage page, boolean mergePageParamsIfSameWidget, PortalSiteContext context, JSPageWidget widget,
                                    @NotNull IPage oldPage,
                                    boolean sameProject) {
        if (mergePageParamsIfSameWidget) {
            Map<String, String> parameters = new HashMap<>();
            Map<String, IExtendedParameter> extendedParameters = new HashMap<>();
            mergeParameters(parameters, extendedParameters, widget);

            Set<String> removeParams = widget.removeParametersAtNavigationToAnotherPage();
            if (removeParams != null) {
                for (String key : removeParams) {
                    parameters.remove(key);
                }
            }

            // Runs after the per-key removal, so it overrides it whenever the widget asks for a
            // full reset on this context.
            if (widget.removeParametersOnContextChange(context)) {
                parameters.clear();
            }
            // handle changing project or changing topic
            handleQueryParametersForTopicChange(oldPage, sameProject, parameters, extendedParameters, context);

            widget.setExtednedParameters(context, extendedParameters);
            widget.setParameters(context, page.getSubPath(), parameters);
            IPage customizedPage = page.getCustomizedPage(page.getSubPath(), parameters, extendedParameters);
            return customizedPage;
        } else {
            Map<String, String> parameters = page.getParameters();
            // Clears the map returned by the page itself before handing it to the widget.
            if (widget.removeParametersOnContextChange(context) && parameters != null) {
                parameters.clear();
            }

            Map extendedParameters = page.getExtendedParameters();
            if (extendedParameters == null) {
                extendedParameters = new HashMap<>();
            }

            if (parameters == null) {
                parameters = new HashMap<>();
            }

            // handle changing project or changing topic
            handleQueryParametersForTopicChange(oldPage, sameProject, parameters, extendedParameters, context);

            widget.setExtednedParameters(context, extendedParameters);
            widget.setParameters(context, page.getSubPath(), parameters);

            return page;
        }
    }

    /*
 * we are changing topic, so clear the default query?
 */
    @SuppressWarnings("ConstantConditions")
    private void handleQueryParametersForTopicChange(@NotNull IPage oldPage, boolean sameProject, @NotNull Map<String, String> parameters, @NotNull Map<String, IExtendedParameter> extendedParameters,
                                                     @NotNull PortalSiteContext context) {
        // The page was already made current, so currentPage here is the target. Pages opened from
        // a shortcut keep their parameters. Otherwise a work item sub-topic or project change, a
        // move between a wiki module and work items, or a move between two different wiki paths
        // reads the user's reset-query preference for that kind of change: undefined adds a
        // warning extended parameter, true sets "query" to the context's default query, and false
        // leaves the parameters as they are.
        if (currentPage != null && currentPage.getShortcutData() != null) {
            // if we came from shortcut it must have saved any state already.
            return;
        }
        String oldPagePath = oldPage.getPath();
        boolean workItemSubTopicChanged = isWorkItemSubTopicOrProjectChanged(oldPagePath, sameProject);
        if (workItemSubTopicChanged || isBetweenModuleWIViewAndWorkItemsView(oldPagePath) || isModuleTopicChanged(oldPagePath)) {
            BooleanSharedUiData resetQueryProperty = getResetQueryProperty(sameProject, workItemSubTopicChanged);

            // if we have a value for this property switched to true or false, we should clear or not clear the query parameter
            // as the user indicates. If switched is === undefined, we should show a message with warning that we can't switch.
            if (!resetQueryProperty.isDefined()) {
                // Warning kind: a work item change in the same project is SUB_TOPIC, a work item
                // change across projects is CONTEXT, and any other triggering change is TOPIC.
                QPBlockBubbleWI.ResetQueryContext resetQueryContext;
                if (workItemSubTopicChanged) {
                    if (sameProject) {
                        resetQueryContext = QPBlockBubbleWI.ResetQueryContext.SUB_TOPIC;
                    } else {
                        resetQueryContext = QPBlockBubbleWI.ResetQueryContext.CONTEXT;
                    }
                } else {
                    resetQueryContext = QPBlockBubbleWI.ResetQueryContext.TOPIC;
                }
                // The warning reaches the widget as an extended parameter whose string value is
                // the enum constant name.
                extendedParameters.put("showResetQueryWarning", new ExtParamString(resetQueryContext.name()));
            } else {
                if (resetQueryProperty.isTrue()) {
                    parameters.put("query", context.getDefaultQuery());
                }
            }
        }
    }

    @NotNull
    private BooleanSharedUiData getResetQueryProperty(boolean sameProject, boolean workItemSubTopicChanged) {
        // Preference key: a different project reads CONTEXT; within the same project a work item
        // sub-topic change reads SUB_TOPIC and anything else TOPIC.
        QPBlockBubbleWI.ResetQueryContext context = sameProject ?
                workItemSubTopicChanged ?
                        QPBlockBubbleWI.ResetQueryContext.SUB_TOPIC :
                        QPBlockBubbleWI.ResetQueryContext.TOPIC :
                QPBlockBubbleWI.ResetQueryContext.CONTEXT;
        return ClientUiContext.getInstance().uiData().getProperties().getResetQuerySwitched(context);
    }

    /**
     * True when moving between a wiki module path and a work item topic in either direction; for
     * example "wiki/Team/Page" to "workitems" gives true.
     */
    private boolean isBetweenModuleWIViewAndWorkItemsView(@Nullable String oldPagePath) {
        if (currentPage == null) {
            return false;
        }
        boolean wasModule = isWikiModule(oldPagePath);
        String currentPath = currentPage.getPath();
        boolean workItemTopic = isWorkItemTopic(currentPath);
        if ((wasModule && workItemTopic) || (isWikiModule(currentPath) && isWorkItemTopic(oldPagePath))) {
            return true;
        }
        return false;
    }

    /**
     * Matches the exact path "wiki" or anything under "wiki/"; a path such as "wikis" does not
     * match.
     */
    private boolean isWikiModule(@Nullable String oldPagePath) {
        if (StringUtils.areEqual("wiki", oldPagePath) || StringUtils.startsWith(oldPagePath, WIKI_TOPIC_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * Both the old and new paths are wiki paths and differ; "wiki/A/Home" to "wiki/B/Home" gives
     * true, "wiki" to "wiki" gives false.
     */
    private boolean isModuleTopicChanged(@Nullable String oldPagePath) {
        if (currentPage == null) {
            return false;
        }
        String currentPagePath = currentPage.getPath();
        if (isWikiModule(currentPagePath) && isWikiModule(oldPagePath)) {
            if (!StringUtils.areEqual(currentPagePath, oldPagePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when both paths are work item topics and either the type part or the project differs;
     * for example "workitems/defect" to "workitems/task" in one project, or "workitems" to
     * "workitems" across projects.
     */
    private boolean isWorkItemSubTopicOrProjectChanged(@Nullable String oldPagePath, boolean sameProject) {
        if (currentPage == null) {
            return false;
        }
        String currentPagePath = currentPage.getPath();
        // Despite its name this holds whether the old path is a work item topic.
        boolean sameTopic = isWorkItemTopic(oldPagePath);
        boolean sameWorkItemTypes = StringUtils.areEqual(getWorkItemType(currentPagePath), getWorkItemType(oldPagePath));

        if (isWorkItemTopic(currentPagePath) && sameTopic && (!sameWorkItemTypes || !sameProject)) {
            return true;
        }
        return false;
    }

    private boolean isWorkItemTopic(@Nullable String path) {
        if (StringUtils.areEqual("workitems", path) || StringUtils.startsWith(path, WORK_ITEM_TOPIC_URL_PREFIX_SLASH)) {
            return true;
        }
        return false;
    }

    @Nullable
    private String getWorkItemType(@Nullable String path) {
        // Returns the text after "workitems", for example "workitems/defect" gives "/defect" and
        // "workitems" gives ""; any path not starting with "workitems" gives null. The result is
        // only compared for equality.
        String result = null;
        if (StringUtils.startsWith(path, "workitems")) {
            result = ObjectUtils.notNull(path).substring("workitems".length());
            if (StringUtils.startsWith("/", result)) {
                result = result.substring(0);
            }
            return result;
        }
        return null;
    }

    /**
     * Copies the widget's parameter maps into the given maps, then drops the extended parameter
     * keys the widget lists for removal; removing from keySet removes the entries from the map
     * itself.
     */
    private void mergeParameters(Map<String, String> parameters, Map<String, IExtendedParameter> extendedParameters, JSPageWidget widget) {
        Map<String, IExtendedParameter> widgetExtendedParameters = widget.getExtendedParameters();
        Map<String, String> widgetParameters = widget.getParameters();
        if (widgetExtendedParameters != null) {
            extendedParameters.putAll(widgetExtendedParameters);
        }
        if (widgetParameters != null) {
            parameters.putAll(widgetParameters);
        }
        extendedParameters.keySet().removeAll(widget.removeExtendedParametersAtNavigationToAnotherPage());
    }

    public void navigate(@NotNull PortalLink link) {
        // The link is encoded to an anchor and decoded again, so it enters the same string path as
        // a typed hash.
        navigateToEncodedAcnhor(link.toEncodedAnchor());
    }

    public void navigateToEncodedAcnhor(@NotNull String encodedAnchor) {
        navigate(URL.decode(encodedAnchor));
    }

    public void navigate(EasyURLPart urlHash) {
        // Decodes the URL part and navigates through the string entry point.
        navigate(URL.decode(urlHash.toEncodedURL()));
    }

    public void navigate(String urlHash) {
        navigate(urlHash, false);
    }

    public void navigate(String urlHash, boolean forceUsingHead) {
        navigate(urlHash, forceUsingHead, false);
    }

    /**
     * Central entry for hash navigation, also reached from the history handler. forceUsingHead
     * drops any baseline from the resolved context; forceRequestPage is handed to the portal
     * request.
     */
    public void navigate(String urlHash, boolean forceUsingHead, boolean forceRequestPage) {
        // A leading "#" is stripped, so "#home" and "home" behave the same.
        if (urlHash != null && urlHash.startsWith("#")) {
            urlHash = urlHash.substring(1);
        }

        // A "page:" hash is resolved against the current context. For "page:workitems?query=x" the
        // path is "workitems?query=x" (17 characters) and the query part "query=x" (7), so the
        // path is cut to its first 17 - 7 - 1 = 9 characters, "workitems", removing the separator
        // too.
        if (urlHash != null && urlHash.startsWith(PAGE_NAVIGATION_PREFIX)) {
            String pagePath = urlHash.substring(PAGE_NAVIGATION_PREFIX.length());
            String queryPart = DynURL.getQueryPart(urlHash);
            Map<String, String> params = null;
            if (queryPart != null) {
                pagePath = pagePath.substring(0, (pagePath.length() - queryPart.length() - 1));
                params = DynURL.parseQueryPart(queryPart);
            }
            urlHash = getPortal().createUrlHash(getCurrentContext(), pagePath, params);
        }

        // An "action:" hash does not navigate: the hash is restored to the current page's, or
        // emptied, without a history event, and the action runs in the working area with the
        // current scope, or null without a context.
        if (urlHash != null && urlHash.startsWith(ACTION_PREFIX)) {
            String action = urlHash.substring(ACTION_PREFIX.length());
            if (currentPage != null) {
                setUrlHash(currentPage.getUrlHash());
            } else {
                // reset the hash
                setUrlHash("");
            }

            PortalSiteContext currentContext = getCurrentContext();
            workingAreaAccessor.executeAction(currentContext != null ? currentContext.getScope() : null, action);

            return;
        }
        // The site shown before this navigation; the portal uses it when resolving the request,
        // and it later becomes previousSite for the scope comparison.
        IPortalSite actualSite;
        if (currentPage != null) {
            actualSite = currentPage.getPortalSite();
        } else {
            actualSite = null;
        }

        // Resolves the hash together with the stored hat and filtering setting.
        NavigationContext navigationContext = getNavigationContext(urlHash);

        // ---------------------------------------------------------------------------------------------
        PortalSiteContext context = navigationContext.context;
        if (context != null) {
            if (forceUsingHead) {
                // Asking for baseline null gives the head revision of the same context.
                context = context.getContextForBaseline(null);
                navigationContext.context = context;
            }
            // When the scope has a data source path the user may not read (documents for module
            // paths, live docs otherwise), the context is replaced by the project scope of the
            // same project.
            IScope scope = context.getScope();
            if (scope != null) {
                String dsPath = scope.getDSPath();
                if (dsPath != null && dsPath.length() > 0) {
                    InitData initData = Workbench.getInstance().getInitData();
                    boolean changeToProject = false;
                    if (PortalService.getPortal().isModulesPath(dsPath)) {
                        changeToProject = !initData.canReadDocuments;
                    } else {
                        changeToProject = !initData.canBrowseLiveDocs;
                    }
                    if (changeToProject) { // we don't have rights to browse requested data switch us to Projects
                        navigationContext.context = context.getContextForScope(new ProjectScope(scope.getProjectId()));
                    }
                }
            }
        }
        // ---------------------------------------------------------------------------------------------
        setCurrentContext(navigationContext.context);

        final IPortalSite actualSite2 = actualSite;

        // forceRefreshPage is true exactly when one of the old and new baselines is null and the
        // other is not, such as entering or leaving a baseline; head to head or baseline to
        // baseline gives false.
        String oldBaseline = actualSite == null ? null : actualSite.getContext().getBaseline();
        String newBaseline = navigationContext.context.getBaseline();
        final boolean forceRefreshPage = (oldBaseline != null) ^ (newBaseline != null);
        navigationContext.forceRequestPage = forceRequestPage;
        // The parameter hide_navigator=true hides the navigation panel; any other value, or none,
        // shows it.
        workingAreaAccessor.showNavigationPanel(!"true".equals(navigationContext.parameters.get("hide_navigator")));
        // The page arrives asynchronously and is displayed with the refresh flag and the previous
        // site computed above.
        getPortal().requestPage(navigationContext, actualSite, new RPCCallback<IPage>() {
            @Override
            public void callback(IPage result) {
                navigateAsync(result, forceRefreshPage, actualSite2);
            }
        });
        // creates the navigator while the page is being requested
        navigateAsync(null, false, actualSite2);
    }

    /**
     * Runs the display inside a GWT split point so its code can load on demand; a null page only
     * creates the navigator, and a load failure shows a localized error with the exception.
     */
    private void navigateAsync(final IPage page, final boolean forceRefreshPage, final @Nullable IPortalSite previousSite) {
        GWT.runAsync(NavigationControler.class, new RunAsyncCallback() {
            @Override
            public void onSuccess() {
                if (page == null) {
                    Workbench.getInstance().createNavigator();
                }
                navigate(page, false, forceRefreshPage, previousSite);
            }

            @Override
            public void onFailure(Throwable reason) {
                CydeviaGWTUtil.alertException(Localization.getString("navigation.errorLoadingCode") + Localization.getString("definition.colon") + " ", reason);
            }
        });
    }

    @NotNull
    public NavigationContext getNavigationContext(String urlHash) {
        String pdiFilteringStr = (String) UICustomizationManager.getData("filtering");
        boolean pdiFiltering = false;
        if (pdiFilteringStr != null) {
            pdiFiltering = Portal.yesNoToboolean(pdiFilteringStr);
        }

        return getPortal().getContext(urlHash, (String) UICustomizationManager.getData("hat"), pdiFiltering);
    }

    /**
     * Exposes three static methods as window functions, wrapped in $entry, so frames and scripts
     * can report loaded pages, ask for navigation and read the current role.
     */
    public static native void publishFunctions() /*-{
        $wnd.navigationcontroler_pageLoaded = $entry(@com.cydevia.portal.js.navigation.NavigationControler::pageLoaded2(Ljava/lang/String;));
        $wnd.navigationcontroler_navigateFromFrame = $entry(@com.cydevia.portal.js.navigation.NavigationControler::navigateFromFrame(Ljava/lang/String;));
        $wnd.getRole = $entry(@com.cydevia.portal.js.navigation.NavigationControler::getUiRole());
    }-*/;

    /**
     * Entry for frames reporting their loaded hash; delegates to the shared instance.
     */
    protected static void pageLoaded2(String hash) {
        NavigationControler.getInstance().pageLoaded(hash);
    }

    // called from JavaScript
    public static void navigateFromFrame(String hash) {
        // The hash comes URL-encoded from JavaScript; null is passed on unchanged.
        if (hash != null) {
            hash = URL.decode(hash);
        }

        NavigationControler.getInstance().navigateFromFrame2(hash);
    }

    /**
     * Returns the role of the current context; called from JavaScript.
     */
    @Nullable
    private static String getUiRole() {
        final PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        return context != null ? context.getRole() : null;
    }

    /**
     * Navigation is deferred by a 10 ms timeout so it runs after the calling script has returned.
     */
    public void navigateFromFrame2(final String hash) {
    	if (ignoreNextNavigateFromFrame) {
            ignoreNextNavigateFromFrame = false;
            return;
        }
        // navigate asynchronously
        JSContext.setJSTimeout(new IJSCallback() {
			@Override
			public void callBack() {
				navigate(hash);
			}
		}, 10);
    }

	/**
	 * Final step of a displayed page: the hash is written without a history event, the last URL is
	 * stored unless init data forbids it or the page has track_url=false, the page becomes current
	 * (possibly running the context callback) and listeners are notified.
	 */
	public void pageLoaded(IPage page) {
        if (page == null) {
            return;
        }
        setUrlHash(page.getUrlHash());
        boolean track = true;
        if (page.getParameters() != null) {
            if ("false".equals(page.getParameters().get("track_url"))) {
                track = false;
            }
        }
        // Without init data the last URL is not stored.
        InitData initData = Workbench.getInstance().getInitData();
        if (initData != null && !initData.dontRememberLastURL && track) {
            UICustomizationManager.setData(LAST_URL, page.getUrlHash());
        }
        updateCurrentPage(page);
        fireListeners();
    }

    /**
     * A frame reporting the hash of the current page is ignored; any other hash is requested and
     * recorded through pageLoaded without displaying a widget again.
     */
    public void pageLoaded(String urlHash) {
        if (urlHash != null && urlHash.startsWith("#")) {
            urlHash = urlHash.substring(1);
        }

        IPortalSite actualSite = null;
        if (currentPage != null) {
            if (urlHash != null && urlHash.equals(currentPage.getUrlHash())) {
                return;
            }
            actualSite = currentPage.getPortalSite();
        }

        getPortal().requestPage(getNavigationContext(urlHash), actualSite, new RPCCallback<IPage>() {
            @Override
            public void callback(IPage result) {
                pageLoaded(result);
            }
        });
    }

    public void navigateToHat(String hat, boolean filtering) {
        // Does nothing unless the role or the filtering flag differs from the current context;
        // otherwise it navigates to the same full path and parameters under a context built for
        // the new hat and filtering.
        if (!isHatChanged(hat) && !isPDIFilteringChanged(filtering)) {
            return;
        }

        if (currentPage == null || getCurrentContext() == null) {
            return;
        }

        navigate(getPortal().createUrlHash(getCurrentContext().getContextForPDIFiltering(hat, filtering), currentPage.getFullPath(), currentPage.getParameters()));
    }

    public void navigateToHat(String hat) {
        // Keeps the current filtering flag and changes only the hat.
        final PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        if (context != null) {
            navigateToHat(hat, context.isPDIFilteringChecked());
        }
    }

    public void navigateToHat(boolean filtering) {
        // Keeps the current role and changes only the filtering flag.
        final PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        if (context != null) {
            navigateToHat(context.getRole(), filtering);
        }
    }

    /**
     * Without a current context no hat counts as changed.
     */
    private boolean isHatChanged(String role) {
        if (getCurrentContext() != null) {
            return !JSSharedUtil.areEqual(role, getCurrentContext().getRole());
        }
        return false;
    }

    private boolean isPDIFilteringChanged(boolean isPDIFiltering) {
        if (getCurrentContext() != null) {
            // Exclusive or: true only when the requested and current flags differ.
            return isPDIFiltering ^ getCurrentContext().isPDIFilteringChecked();
        }
        return false;
    }

    /**
     * Stores the flag as yes/no for later URL resolution and updates the live context, but does
     * not navigate.
     */
    public void setPDIFiltering(boolean filtering) {
        UICustomizationManager.setData("filtering", Portal.booleanToYesNoString(filtering));
        if (getCurrentContext() != null) {
            getCurrentContext().setPDIFiltering(filtering);
        }
    }

    public void navigateToScope(IScope scope) {
        // Navigates only with a current context and a scope that differs from the current one, or
        // when no page is shown yet; the current page decides whether the sub path is kept.
        if (scope != null && getCurrentContext() != null && (currentPage == null || !scope.equals(getCurrentContext().getScope()))) {
            navigate(getUrlToScope(scope, currentPage != null ? currentPage.isDiscardSubPathWhenScopeChange() : false));
        }
    }

    public String getUrlToScope(IScope scope) {
        return getUrlToScope(scope, false);
    }

    /**
     * Keeps the current page's path across a scope change with some rewrites: wiki paths lose
     * their parameters, and any path starting with "wiki" other than "wiki" itself becomes "home";
     * "workitem" becomes "workitems"; "plan" becomes "plans" with parameters cleared. For example
     * "wiki/Team/Page" gives "home" with no parameters. Clearing affects the map returned by the
     * current page.
     */
    private String getUrlToScope(IScope scope, boolean discardSubPath) {
        String fullPath = null;
        Map<String, String> parameters = null;
        if (currentPage != null) {
            fullPath = discardSubPath ? currentPage.getPath() : currentPage.getFullPath();
            parameters = currentPage.getParameters();

            if (fullPath != null && fullPath.startsWith("wiki")) {
                if (parameters != null) {
                    parameters.clear();
                }
                if (!"wiki".equals(fullPath)) {
                    fullPath = "home";
                }
            }

            if ("workitem".equals(fullPath)) {
                fullPath = "workitems";
            } else if ("plan".equals(fullPath)) {
                fullPath = "plans";
                if (parameters != null) {
                    parameters.clear();
                }
            }
        }
        return getPortal().createUrlHash(getCurrentContext().getContextForScope(scope), fullPath, parameters);
    }

    /**
     * A null hash means there is nothing to change.
     */
    public void navigateToPerspective(String perspective) {
        String url = getUrlHashToPerspective(perspective);
        if (url == null) {
            return;
        }
        navigate(url);
    }

    @Nullable
    public String getUrlHashToPerspective(String perspective) {
        // Hash for the current context switched to the perspective, with no path or parameters;
        // null when the perspective is null, there is no context, or a page is shown and it is
        // already the current perspective.
        if (perspective != null && getCurrentContext() != null && (currentPage == null || !perspective.equals(getCurrentContext().getPerspective()))) {
            return getPortal().createUrlHash(getCurrentContext().getContextForPerspective(perspective), null, null);
        }
        return null;
    }

    public void navigateToShortcut(JSShortcutData shortcut, boolean newTab) {
        // A new tab opens the portal root with the shortcut hash in another window; otherwise
        // navigation happens here.
        if (shortcut != null && getCurrentContext() != null) {
            String urlHash = getPortal().createShortcutUrlHash(getCurrentContext(), shortcut);
            if (newTab) {
                JSUtil.openInNewWindow("/cydevia/#" + urlHash, null);
            } else {
                navigate(urlHash);
            }
        }
    }

    /**
     * Called through paramsChangedCallback when a widget changes its own parameters. Outside
     * initialization, if the displayed widget still has the current page's widget type, a
     * customized page is built from the widget's sub path and parameters and recorded through
     * pageLoaded, which updates the hash without redisplaying. For "documents" and "modules" a
     * null widget sub path falls back to the page's own.
     */
    protected void jsPageParametersChanged() {
        if (insidePageInitialization) {
            return;
        }
        IPageWidget actualWidget = workingAreaAccessor.getActualWidget();
        if (actualWidget instanceof JSPageWidget) {
            JSPageWidget widget = (JSPageWidget) actualWidget;
            JSPageWidgetEnum actualWidgetEnum = widget.getWidgetEnum();
            if (currentPage != null && actualWidgetEnum != null && actualWidgetEnum.equals(getWidgetEnum(currentPage))) {
                String subPath = widget.getSubPath();
                if (subPath == null && ("documents".equals(currentPage.getPath()) || "modules".equals(currentPage.getPath()))) {
                    subPath = currentPage.getSubPath();
                }
                pageLoaded(currentPage.getCustomizedPage(subPath, widget.getParameters(), widget.getExtendedParameters()));
            }
        }
    }

    private Portal getPortal() {
        // The portal from PortalService is cast to Portal, so any other implementation fails with
        // a ClassCastException.
        return (Portal) PortalService.getPortal();
    }

    private void fireListeners() {
        // Each listener runs in its own try block: an exception is logged and the remaining
        // listeners still run.
        for (IListener listener : listeners) {
            try {
                listener.newPageDisplayed();
            } catch (Exception e) {
                Logger.error("Error firing listener.", e);
            }
        }
    }

    public interface IListener {
        /**
         * Called when a new page has been loaded.
         */
        void newPageDisplayed();
    }

    /**
     * Implemented by the display side; this class decides what to show and the accessor shows it.
     */
    public interface WorkingAreaAccessor {
        /**
         * @param paramsChangedCallback called by the widget when it changes its page parameters
         * @param initFinishedCallback  must be called when the widget initialization is finished
         */
        void displayPageWidget(JSPageWidgetEnum pageEnum, IJSCallback paramsChangedCallback, PortalSiteContext context, String subPath,
                               Map<String, String> parameters, Map<String, IExtendedParameter> extendedParameters,
                               IJSCallback initFinishedCallback);

        IPageWidget getActualWidget();

        void displayURL(String workingAreaUrl);

        void executeAction(IScope scope, String action);

        void showNavigationPanel(boolean show);
    }

    // ------------------------------------------------------------------------------------------------------

    public static void logout() {
        // Replaces the current window with the logout page.
        JSUtil.openInWindow("/cydevia/login/logout", "_self", null);
    }

    public void addListener(IListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IListener listener) {
        listeners.remove(listener);
    }

    public IPage getCurrentPage() {
        return currentPage;
    }

    /**
     * Passing false updates the hash without a ValueChangeEvent, so the constructor's handler does
     * not navigate again; JavaScript exceptions from history are ignored.
     */
    private void setUrlHash(String urlHash) {
        try {
            History.newItem(urlHash, false);
        } catch (JavaScriptException e) {
            //ignore
        }
    }

    public String getUrlHashWithParams(Map<String, String> params) {
        // Parses the current token and replaces its query part with the given parameters.
        DynURL dynUrl = DynURL.parse(NavigationControler.getInstance().getUrlHash());
        dynUrl.setQueryData(params);
        return dynUrl.toString();
    }

    public String getUrlHash() {
        // The history token as GWT reports it, without the leading "#".
        return History.getToken();
    }

    /**
     * With an empty or missing token at startup the default hash from init data is used, replaced
     * by the remembered last URL unless that is turned off, with "" as a final fallback; without
     * init data the token is navigated as is.
     */
    public void navigateFirst() {
        String urlHash = getUrlHash();
        if (urlHash == null || "".equals(urlHash)) {
            InitData initData = Workbench.getInstance().getInitData();
            if (initData != null) {
                urlHash = initData.defaultURLHash;
                if (!initData.dontRememberLastURL) {
                    String lastUrl = (String) UICustomizationManager.getData(LAST_URL);
                    if (lastUrl != null) {
                        urlHash = lastUrl;
                    }
                }
                if (urlHash == null) {
                    urlHash = "";
                }
            }
        }
        navigate(urlHash);
    }

    public void refreshPage() {
        // Navigates to the same hash with forceRequestPage set.
        navigate(getUrlHash(), false, true);
    }

    /**
     * Null for any page that is not a JSPage.
     */
    private JSPageWidgetEnum getWidgetEnum(IPage page) {
        if (page instanceof JSPage) {
            JSPage jsPage = (JSPage) page;
            return jsPage.getWidgetEnum();
        }
        return null;
    }

    // -------------------------------------------------------------------------------------------
    public JSUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(JSUser actualUser) {
        currentUser = actualUser;
    }

    public PortalSiteContext getCurrentContext() {
        return currentContext;
    }

    public void setWorkingAreaAccessor(WorkingAreaAccessor workingAreaAccessor) {
        this.workingAreaAccessor = workingAreaAccessor;
    }

    // --------------------------------------------------------------------------------------------
    public JSShortcutData getShortcutForSave() {
        // An empty shortcut results when there is no accessor, page, widget or context. Extended
        // parameters come from the live widget for JS pages and from the page otherwise; the
        // perspective is left out when it is null or "projects".
        JSShortcutData result = new JSShortcutData();
        if (workingAreaAccessor != null && currentPage != null) {
            IPageWidget actualWidget = workingAreaAccessor.getActualWidget();
            if (actualWidget != null && getCurrentContext() != null) {
                result.name = getCurrentPageNameForShortcuts();
                result.icon = getCurrentPageIconForShortcuts();
                if (actualWidget instanceof JSPageWidget) {
                    JSPageWidget widget = (JSPageWidget) actualWidget;
                    result.setExtendedParameters(widget.getExtendedParameters());
                } else {
                    result.setExtendedParameters(currentPage.getExtendedParameters());
                }
                result.scope = getCurrentContext().getScope();
                String perspective = getCurrentContext().getPerspective();
                if (perspective != null && !"projects".equals(perspective)) {
                    result.perspective = perspective;
                }
                result.pagePath = currentPage.getPath();
                result.subPath = currentPage.getSubPath();
                result.setParameters(currentPage.getParameters());
            }
        }
        return result;
    }

    private String getCurrentPageNameForShortcuts() {
        // Wiki pages use the space title for a space home page and the title or name otherwise;
        // "_index" pages are prefixed with their parent's name when that parent has a parent, e.g.
        // "Parent/Page"; plan pages use their "id" parameter, which may be null; anything else
        // uses the title or name.
        if (isOrInDocumentsAndPages()) {
            if (isSpacePage()) {
                return currentPage.getSpaceTitle();
            }
            return currentPage.getTitleOrName();
        } else if ("_index".equals(currentPage.getID())) {
            INode parent = currentPage.getParent();
            if (parent != null && parent.getParent() != null) {
                return parent.getName() + '/' + currentPage.getName();
            } else {
                return currentPage.getName();
            }
        } else if (isPlan(currentPage)) {
            // plan pages use the id parameter as title
            Map<String, String> parameters = currentPage.getParameters();
            if (parameters != null) {
                return parameters.get("id");
            }
        }
        return currentPage.getTitleOrName();
    }

    private String getCurrentPageIconForShortcuts() {
        // Order of precedence: space icon for space home pages, then the widget's own shortcut
        // icon, then the wiki icon for wiki pages with a sub path, then the page's icon.
        if (isSpacePage()) {
            return "/cydevia/ria/images/topicIcons/space.png";
        }

        String widgetIcon = workingAreaAccessor.getActualWidget().getShortcutIcon();
        if (widgetIcon != null) {
            return widgetIcon;
        } else if (isWikiPage()) {
            return "/cydevia/ria/images/topicIcons/wiki1.png";
        }
        return currentPage.getIconUrl();
    }

    private boolean isOrInDocumentsAndPages() {
        // True for the "wiki" page ID or any full path under "wiki/".
        if ("wiki".equals(currentPage.getID()) || currentPage.getFullPath().startsWith(WIKI_TOPIC_PREFIX)) {
            return true;
        }
        return false;
    }

    private boolean isSpacePage() {
        String fullPath = currentPage.getFullPath();
        // A space home page has a path like "wiki/Team/Home".
        if (fullPath.startsWith(WIKI_TOPIC_PREFIX) && fullPath.endsWith("/Home")) {
            return true;
        }
        return false;
    }

    private boolean isWikiPage() {
        // A wiki page here is one with the "wiki" ID that is not a space home page and has a sub
        // path.
        if ("wiki".equals(currentPage.getID()) && !isSpacePage()) {
            if (currentPage.getSubPath() != null) {
                return true;
            }
        }
        return false;
    }

    public Map<String, PortalSite.IContextData> getContextData() {
        // Null without a current page; otherwise the site is cast to PortalSite.
        if (currentPage == null) {
            return null;
        }
        return ((PortalSite) currentPage.getPortalSite()).getContextData();
    }

    public boolean isRepositoryContext() {
        // Repository level means a scope with a blank group path and no project ID.
        if (currentContext != null && currentContext.getScope() != null && StringUtils.isEmptyTrimmed(currentContext.getScope().getProjectGroupPath()) && currentContext.getScope()
                .getProjectId() == null) {

            return true;
        }

        return false;
    }

    public static boolean isPlan(IPage page) {
        // Plan pages are identified by the page ID "plan"; null gives false.
        if (page != null && "plan".equals(page.getID())) {
            return true;
        }
        return false;
    }

    public static boolean isFavoritesSpace(@NotNull JSShortcutData shortcutData) {
        // Same rule as isSpacePage, applied to a shortcut's full path.
        String fullPath = shortcutData.getFullPath();
        if (fullPath.startsWith(WIKI_TOPIC_PREFIX) && fullPath.endsWith("/Home")) {
            return true;
        }
        return false;
    }

    @Nullable
    public static String getFavoriteSpaceName(@NotNull JSShortcutData shortcutData) {
        // Takes the text between the first and last slash: "wiki/Team/Home" gives start 5 and end
        // 9, so "Team"; "wiki/A/B/Home" gives "A/B". Non-space shortcuts give null.
        if (isFavoritesSpace(shortcutData)) {
            String fullPath = shortcutData.getFullPath();
            int spaceStartIndex = fullPath.indexOf("/") + 1;
            int spaceEndIndex = fullPath.lastIndexOf("/");
            return spaceStartIndex > spaceEndIndex ? null : fullPath.substring(spaceStartIndex, spaceEndIndex);
        }
        return null;
    }

    /**
     * Run by setCurrentContext whenever the context changes to a different non-null value.
     */
    private Runnable contextChangedCallback;

    /**
     * @param contextChangedCallback will be executed on portal site context changes, pass null to stop callback execution
     */
    public void setPortalContextChangedCallback(@Nullable Runnable contextChangedCallback) {
        this.contextChangedCallback = contextChangedCallback;
    }
}
