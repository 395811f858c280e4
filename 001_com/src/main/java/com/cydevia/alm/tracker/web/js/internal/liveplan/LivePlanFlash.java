/*
 * Embeds a Flash live-plan viewer in a GWT widget with a scale toolbar and a status footer.
 * update() runs a read-policy check for the scope, then updateChart() fetches plan data over RPC,
 * and dataLoaded() writes the embed markup or, once an embed exists, pushes new filters into it.
 * Clicks inside the Flash arrive as messages on four topics and turn into portal navigation or a
 * work-item preview. The chosen day scale is the only saved parameter, and it round-trips through
 * getParameters() and setParameters().
 */
package com.cydevia.alm.tracker.web.js.internal.liveplan;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.reports.web.js.IPolicyChecker;
import com.cydevia.alm.reports.web.js.ReportPolicyChecker;
import com.cydevia.alm.reports.web.js.ReportStatusFooter;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.web.internal.shared.LivePlanFlashData;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.navigation.INavigationAwareWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The inline flag set at construction picks the layout, the message topics, how navigation happens
 * and where the scope comes from, so one class serves the work-item table, wiki pages and the
 * widget.
 */
public class LivePlanFlash extends HTMLJsContainerWidget implements INavigationAwareWidget {

    /**
     * Shared by all instances and created lazily by css(), so the stylesheet is built and injected
     * once per page.
     */
    private static CssBundle CSSB;
    
    /**
     * The first call creates the bundle and injects its CSS before any class name is handed out,
     * so styles exist by the time init() uses them.
     */
    public static final CSS css(){
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }


    /**
     * Topic names the embedded plan publishes to; registered() subscribes to them. Show and
     * resource payloads are "a,b" pairs, a timepoint payload is one string, and a height payload
     * is an integer.
     */
    public static String SHOW_WI_TOPIC = "live_plan_flash_show_wi";
    public static String RESOURCE_CLICKED_TOPIC = "live_plan_flash_resource_clicked";
    public static String TIMEPOINT_CLICKED_TOPIC = "live_plan_flash_timepoint_clicked";
    public static String CONTENT_HEIGHT_CHANGED_TOPIC = "live_plan_flash_content_height_changed";

    private static final String embedIdPrefix = "LivePlan";
    /**
     * The static counter gives each instance its own embededId, so two plans on one page get
     * distinct element ids such as "LivePlan0" and "LivePlan1", and getObject() finds the right
     * one.
     */
    private static int counter = 0;
    private int embededId = counter++;

    private boolean inline; // rendered outside the portal navigation (wiki page, RP widget) - navigates through the frame

    /**
     * Value 2 counts as "no parameter": getParameters() omits it, and handleShow() passes a null
     * scale for it.
     */
    private static int DEFAULT_SCALE = 2; // default scale initially - & also when reset parameters are used
    private int scaleDays = DEFAULT_SCALE;

    /**
     * When set, update() uses this scope in place of the one from navigation or the page path.
     */
    private @Nullable
    IScope definedScope; // used in RP

    private ToolbarButton button1Day;
    private ToolbarButton button2Days;
    private ToolbarButton button1Week;

    /**
     * Stays null until setDefinedHeight() gets a positive value; once set, dataLoaded() applies it
     * and handleHeight() ignores height messages.
     */
    private @Nullable
    Double definedHeight;

    private HTMLComposite composite;
    private JSToolbar bar;
    private HTMLContainer container;
    private ReportStatusFooter footer;
    private IJSCallback parametersCallback;

    private boolean subscribed;
    /**
     * The subscribers belong to each instance. Each one calls the handler of the instance that
     * created it, because the anonymous class captures that instance.
     */
    private JSClientMessageHandler.ISubscriber<Object> showSubscriber;
    /**
     * True once embed markup has been written for the current render pass. render() clears it so
     * the next data load rebuilds the embed instead of calling into an old one.
     */
    private boolean rendered;
    private JSClientMessageHandler.ISubscriber<Object> resourceSubscriber;
    private JSClientMessageHandler.ISubscriber<Object> timepointSubscriber;
    private JSClientMessageHandler.ISubscriber<Object> heightSubscriber;

    /**
     * Last data received. The container's render and refresh() reuse it, so it must be set before
     * either can act.
     */
    private LivePlanFlashData data;
    public ReportPolicyChecker policyChecker;
    private WorkItemPreview preview;

    /**
     * One RPC proxy per widget, used for plan data in updateChart() and for the rebuild request in
     * updateReport().
     */
    private final WorkItemDataServiceAsync service = CydeviaRPCRB.setTo((WorkItemDataServiceAsync) GWT.create(WorkItemDataService.class));

    /**
     * Not inline, so navigation goes through NavigationControler; clicked work items open in the
     * given preview instead of navigating.
     */
    public static LivePlanFlash forWiTable(@NotNull WorkItemPreview preview) {
        return new LivePlanFlash(false, preview, null, DEFAULT_SCALE);
    }

    /**
     * Inline with no fixed scope: the scope is read from the page path, and navigation goes
     * through the frame.
     */
    public static LivePlanFlash forWikiPage() {
        return new LivePlanFlash(true, null, null, DEFAULT_SCALE);
    }

    /**
     * Inline with a fixed scope and a starting scale taken from the widget's own settings.
     */
    public static LivePlanFlash forRPWidget(@NotNull IScope scope, int scaleDays) {
        return new LivePlanFlash(true, null, scope, scaleDays);
    }

    private LivePlanFlash(boolean inline, @Nullable WorkItemPreview preview, @Nullable IScope scope, int scaleDays) {
        this.inline = inline;
        this.preview = preview;
        this.definedScope = scope;
        this.scaleDays = scaleDays;
        // scaleDays must be assigned before init(), because createToolbar() reads it to set the
        // initial button toggles.
        init();
    }

    /**
     * The policy checker and composite have to exist before the footer and container are built,
     * since the footer gets the checker and both are added to the composite.
     */
    private void init() {
        this.policyChecker = new ReportPolicyChecker();
        this.composite = new HTMLComposite();
        registerChild(composite);
        this.container = new HTMLContainer() {
            @Override
            public void render(IHTMLJsBuilder builder) {
                // Data that arrived before this render pass is written into the container here.
                if (data != null) {
                    // This rebuild comes first so the content is in place before super.render
                    // writes it. render() has cleared rendered, so dataLoaded builds fresh embed
                    // markup rather than calling setFilter.
                    dataLoaded(data, 0);
                }
                super.render(builder);
            }
        };

        // The footer's action only asks the server to rebuild the plan; it does not reload the
        // chart.
        this.footer = new ReportStatusFooter(new IJSCallback() {
            @Override
            public void callBack() {
                updateReport();
            }
        }, null, policyChecker, inline ? css().FooterInline() : css().Footer());
        // Inline gets a row layout of toolbar then plan, and the footer is never added, though
        // dataLoaded still updates it. Otherwise a border layout puts the toolbar on top, the plan
        // in the middle and the footer at the bottom.
        if (inline) {
            composite.setLayout(new RowLayout(
                    true,
                    "0",
                    null,
                    "width:100%"));
            createToolbar(inline);
            container.setCssClass(css().PlanDivCssInline());
            composite.addChild(container, new RowLayout.Data(css().PlanTdCss()));
        } else {
            composite.setLayout(new JSBorderLayout(null, null));
            createToolbar(inline);
            container.setCssClass(css().PlanDivCss());
            composite.addChild(container, new BorderLayout.Data("middle", null, "height:100%"));
            composite.addChild(footer, new BorderLayout.Data("bottom", null, "padding-bottom:2px"));
        }
    }

    /**
     * Writes an object tag for MSIE and an embed tag elsewhere. The id and name attribute match
     * how getObject() finds the element on each browser.
     */
    private void renderEmbed(IHTMLBuilder builder, LivePlanFlashData data) {
        String buildId = GWT.getPermutationStrongName();
        String fullEmbedId = embedIdPrefix + embededId;
        String src = "/cydevia/ria/liveplan/LivePlan.swf";
        // The permutation's strong name is attached to the SWF URL so each build has its own URL.
        src = JSSharedUtil.addBuildIdToUrl(src, buildId);

        // flashVars is a query string. Report URL, scale and visible work-item and timepoint ids
        // all come from data or widget state, and the rest are fixed paths and settings.
        String flashVars = "sLivePlanDataPath=" + data.reportUrl;
        flashVars += "&iRefreshPeriodSec=600&iResourcesWidth=auto&bAllowWheel=true";
        flashVars += "&sCalendar=/cydevia/plan_calendars/calendars.xml";

        flashVars += "&sTimeScale=" + scaleDays;
        flashVars += "&sColorPath=/cydevia/ria/liveplan/ColorConfig.xml";
        flashVars += "&sVisibleTasks=" + data.wiIds;
        flashVars += "&sVisibleIterations=" + data.timePointIds;
        flashVars += "&sLocalization=" + LivePlanLocalizationStringBuilder.getLocalization();
        if (JSUtil.isMSIE) {
            builder.appendHTML("<object id='" + fullEmbedId + "' type='application/x-shockwave-flash' data='" + src + "'");
            builder.appendHTML("codebase='http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=9,0,0,0'");
            builder.appendHTML("allowScriptAccess='always'");
            builder.appendHTML(" height='100%' width='100%'>");
            // In print mode the MSIE object leaves out the transparent wmode and keeps full size.
            if (!"print".equals(this.mode)){
                builder.appendHTML("<param name='wmode' value='transparent'/>");
            }
            builder.appendHTML("<param name='src' value='" + src + "'/>");
            builder.appendHTML("<param name='flashVars' value='");
            builder.appendHTML(flashVars);
            builder.appendHTML("'/></object>");
        } else {
            builder.appendHTML("<embed name='" + fullEmbedId + "' src='" + src + "' ");
            builder.appendHTML("pluginspage='http://www.macromedia.com/shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash' ");
            // In print mode the embed gets a fixed 500x300 size and no transparent wmode;
            // otherwise it fills the container.
            if ("print".equals(this.mode)) {
                builder.appendHTML("allowScriptAccess='always'");
                builder.appendHTML("  width='500px' height='300px'");
            } else {
                builder.appendHTML("allowScriptAccess='always' wmode='transparent'");
                builder.appendHTML(" height='100%' width='100%' ");
            }
            builder.appendHTML("flashVars='");
            builder.appendHTML(flashVars);
            builder.appendHTML("'/>");
        }
    }

    @Override
    public void registered() {
        // The subscribed flag stops a second registration from subscribing twice. Subscribers are
        // made once and kept, so unregistered() passes the same objects it subscribed.
        if (!subscribed) {
            if (showSubscriber == null) {
                showSubscriber = new JSClientMessageHandler.ISubscriber<Object>() {
                    @Override
                    public void message(Object message) {
                        handleShow(message.toString().split(","));
                    }
                };
            }
            if (resourceSubscriber == null) {
                resourceSubscriber = new JSClientMessageHandler.ISubscriber<Object>() {
                    @Override
                    public void message(Object message) {
                        handleResource(message.toString().split(","));
                    }
                };
            }
            if (timepointSubscriber == null) {
                timepointSubscriber = new JSClientMessageHandler.ISubscriber<Object>() {
                    @Override
                    public void message(Object message) {
                        handleTimepoint(message.toString());
                    }
                };
            }
            // The height subscriber exists only inline, which matches the only branch that
            // subscribes and unsubscribes it.
            if (inline && heightSubscriber == null) {
                heightSubscriber = new JSClientMessageHandler.ISubscriber<Object>() {
                    @Override
                    public void message(Object message) {
                        handleHeight(message.toString());
                    }
                };
            }

            JSClientMessageHandler.getInstance().subscribe(RESOURCE_CLICKED_TOPIC, resourceSubscriber);
            JSClientMessageHandler.getInstance().subscribe(TIMEPOINT_CLICKED_TOPIC, timepointSubscriber);

            // Show and the two click topics are subscribed in both modes; only inline adds the
            // height topic.
            if (inline) {
                JSClientMessageHandler.getInstance().subscribe(SHOW_WI_TOPIC, showSubscriber);
                JSClientMessageHandler.getInstance().subscribe(CONTENT_HEIGHT_CHANGED_TOPIC, heightSubscriber);
            } else {
                JSClientMessageHandler.getInstance().subscribe(SHOW_WI_TOPIC, showSubscriber);
            }

            subscribed = true;
        }
        super.registered();
    }

    @Override
    public void unregistered() {
        // Mirrors registered() topic for topic and clears the flag so a later registration
        // subscribes again.
        if (subscribed) {
            JSClientMessageHandler.getInstance().unsubscribe(RESOURCE_CLICKED_TOPIC, resourceSubscriber);
            JSClientMessageHandler.getInstance().unsubscribe(TIMEPOINT_CLICKED_TOPIC, timepointSubscriber);
            if (inline) {
                JSClientMessageHandler.getInstance().unsubscribe(CONTENT_HEIGHT_CHANGED_TOPIC, heightSubscriber);
                JSClientMessageHandler.getInstance().unsubscribe(SHOW_WI_TOPIC, showSubscriber);
            } else {
                JSClientMessageHandler.getInstance().unsubscribe(SHOW_WI_TOPIC, showSubscriber);
            }
            subscribed = false;
        }
        super.unregistered();
    }

    private void handleShow(String[] message) {
        // Expects "projectId,workItemId", e.g. "P1,WI-7"; any other element count is ignored.
        if (message != null && message.length == 2) {
            String projectId = message[0];
            String wiId = message[1];
            // With a preview, as for the work-item table, the item opens in place and no
            // navigation happens.
            if (preview != null) {
            	preview.displayWorkItem(projectId, wiId, null, false, false);
            } else {
	            // A scale of 7 gives "7" in the URL hash; the default 2 gives null, so no scale is
	            // added.
	            String scale = scaleDays == DEFAULT_SCALE ? null : ("" + scaleDays);
	            String urlHash = PortalService.getPortal().createWorkItemUnderLPUrlHash(projectId, wiId, scale);
	            navigate(urlHash);
            }
        }
    }
    
    private void handleResource(String[] message) {
        // Expects "id,isProject". An empty id is dropped before any URL is built.
        if (message != null && message.length == 2) {
            String id = message[0];
            if (id == null || id.length() == 0) {
                return;
            }
            String isProject = message[1];
            String urlHash;
            // "true" opens the unresolved, unassigned items of that project. Otherwise the current
            // user's id opens their assigned items in the current scope, and any other id filters
            // by "assignee.id:" plus the id. For example "u5,false" with current user "u1" gives
            // the query "assignee.id:u5".
            if ("true".equals(isProject)) {
                urlHash = PortalService.getPortal().createTrackerTableUrlHash(id, "unresolved", null, "unassigned", "~priority");
            } else if (id.equals(getCurrentUserId())) {
                urlHash = PortalService.getPortal().createTrackerTableUrlHash(getContext(), "unresolved", null, "assigned", "~priority");
            } else {
                urlHash = PortalService.getPortal().createTrackerTableUrlHash(getContext(), "unresolved", "assignee.id:" + id, null, "~priority");
            }
            navigate(urlHash);
        }
    }

    private String getCurrentUserId() {
        // Inline returns null, so handleResource never takes its "assigned" branch there and
        // always filters by assignee id.
        if (inline) {
            return null;
        }
        return NavigationControler.getInstance().getCurrentUser().getId();
    }

    private void navigate(String urlHash) {
        if (inline) {
            navigateFromFrame(urlHash);
        } else {
            NavigationControler.getInstance().navigate(urlHash);
        }
    }

    /**
     * Inline widgets sit outside portal navigation, so their scope comes from the page path.
     */
    private IScope getContext() {
        if (inline) {
            return getInlineScope();
        }
        return NavigationControler.getInstance().getCurrentContext().getScope();
    }
    
    private void handleTimepoint(String message) {
        if (message != null) {
            // lastIndexOf splits at the final separator: "alpha-timepoint-beta" gives project
            // "alpha" and timepoint "beta".
            int index = message.lastIndexOf("-timepoint-");
            String projectId = message.substring(0, index);
            String tpId = message.substring(index + "-timepoint-".length());
            String urlHash = PortalService.getPortal().createTrackerTableUrlHash(projectId, "unresolved", "timePoint.id:" + tpId, null, "~priority");
            navigate(urlHash);
        }
    }
    
    private void handleHeight(String message) {
        // A positive defined height takes precedence, so height messages are ignored once one is
        // set. A message that is not a whole number makes parseInt throw.
        if (message != null && definedHeight == null) {
            int height = Integer.parseInt(message);
            // The plan's height is clamped to at least 160 px and at most the body height less 50
            // (with a floor of 160). With a body of 700, a message of 100 gives 160 and 900 gives
            // 650.
            int max = Math.max(160, Document.get().getBody().getClientHeight() - 50);
            height = Math.min(max, Math.max(160, height));
            container.getJDOM().getStyle().setHeight(height, Style.Unit.PX);
            
            // Print mode outside MSIE doubles the clamped height on the container and on its first
            // child, cast as a table. Exceptions are swallowed, so the single-height style stays
            // if the cast fails.
            if ("print".equals(this.mode) && !JSUtil.isMSIE) {
            	try {
	            	container.getJDOM().getStyle().setHeight(2*height, Style.Unit.PX);
	            	((TableElement) container.getJDOM().getFirstChild()).getStyle().setHeight(2*height, Style.Unit.PX);
            	} catch (Exception e) {
            	}
            }
        }
    }

    private void createToolbar(boolean inline) {
        bar = new JSToolbar();
        // Inline adds the toolbar with no layout data because the row layout stacks children in
        // order; the border layout needs "top".
        composite.addChild(bar, inline ? null : new BorderLayout.Data("top"));

        bar.addControl(new HTMLStyledTextWidget(Localization.getString("definition.scale") + Localization.getString("definition.colon"), null));
        this.button1Day = new ToolbarButton(Localization.getString("form.liveplan.scale1day"), null, null,
        		new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        setScale(1);
                    }
                }, false);
        bar.addControl(button1Day);

        this.button2Days = new ToolbarButton(Localization.getString("form.liveplan.scale2days"), null, null,
        		new IJSEventHandler() {
		            @Override
		            public void handleEvent(Event event, Node target) {
		                setScale(2);
		            }
		        }, false);
        bar.addControl(button2Days);
        this.button1Week = new ToolbarButton(Localization.getString("form.liveplan.scale1week"), null, null,
        		new IJSEventHandler() {
		            @Override
		            public void handleEvent(Event event, Node target) {
		                setScale(7);
		            }
		        }, false);
        bar.addControl(button1Week);

        bar.addControl(new ToolbarSplitter());
        bar.addControl(new ToolbarButton(Localization.getString("definition.refresh"), Images.path, null,
        		new IJSEventHandler() {
		            @Override
		            public void handleEvent(Event event, Node target) {
		                refresh();
		            }
		        }, false));

        // Called last so the toggles reflect the scale the constructor stored.
        udpateButtonStates();
    }

    protected void refresh() {
        // Reloads through the embed's own loader with the last report URL and filters. Nothing
        // happens before the first data arrives or while the embed element cannot be found.
        if (data != null && getObject() != null) {
            loadCustomData(getObject(), data.reportUrl, data.wiIds, data.timePointIds);
        }
    }

    private void udpateButtonStates() {
        // Exactly one of the buttons is toggled for scales 1, 2 and 7; any other value leaves all
        // three off.
        button1Day.setToggle(scaleDays == 1);
        button2Days.setToggle(scaleDays == 2);
        button1Week.setToggle(scaleDays == 7);
    }

    protected void updateReport() {
        // Only the server rebuild is requested; the callback shows a message and ignores the
        // returned data.
        service.updateLivePlan(new RPCRegisteredCallback<ReportData>() {
			@Override
			public void callback(ReportData data) {
				JSSharedUtil.alert(Localization.getString("form.liveplan.livePlanStarted"));
			}
		});
    }

    protected void setScale(int newScale) {
        // A repeat of the current scale is a no-op, which keeps setParameters() from firing the
        // callback needlessly.
        if (newScale != scaleDays) {
            scaleDays = newScale;
            udpateButtonStates();
            Object object = getObject();
            if (object != null) {
                try {
                    // When the embed is present the Flash viewer gets the new scale directly. If
                    // the call fails, the stored scale still reaches the next embed through
                    // flashVars.
                    setTimeScale(object, scaleDays);
                } catch (Exception ignored) {
                }
            }
            // Tells the portal the saved parameters changed so it can read getParameters() again.
            fireParamsCallback();
        }
    }
    
    private void dataLoaded(final LivePlanFlashData data, final int attempt)
    {
        // Stops late RPC replies and retry timers once the widget is detached.
        if (!isRegisteredWithParents()) {
            return;
        }
        HTMLBuilder builder = new HTMLBuilder();
        this.data = data;
        if (data.exists) {
            // An existing embed keeps its state: only the filters are pushed into it, and this
            // path skips the container, height and footer updates below.
            if (rendered) {
                dataLoadedWithTimerImpl(data, attempt);
                return;
            } else {
                renderEmbed(builder, data);
                rendered = true;
            }
        } else {
            // When no plan exists, a text message replaces the embed and rendered stays false, so
            // later data builds a new embed.
            builder.appendText(Localization.getString("form.liveplan.noDataAvailable"));
        }
        container.setHTMLContent(builder.toString());
        // Setting the HTML content replaces the container's inner markup but not its own style, so
        // the defined height is reapplied on the container element after each load.
        if (definedHeight != null && container.getJDOM() != null) {
            container.getJDOM().getStyle().setHeight(ObjectUtils.notNull(definedHeight), Style.Unit.PX);
        }
        footer.update(data);
    }
    
    /**
     * Retries after the first failure run every 100 ms via dataLoaded at the next attempt number.
     * Attempts 0 to 9 each schedule one more, so there are at most eleven tries before the update
     * is dropped.
     */
    private void dataLoadedWithTimerImpl(final LivePlanFlashData data, final int attempt) {
        try {
            setFilter(getObject(), data.wiIds, data.timePointIds);
        } catch (Exception e) {
            // the embedded plan may not be ready yet - retry a few times
            if (attempt < 10) {
                new CydeviaTimer(){
                    @Override
                    public void run() {
                        dataLoaded(data, attempt + 1);
                    }}.schedule(100);
            }
        }
    }

    /**
     * Uses the same id string that renderEmbed() wrote, as element id on MSIE and as embed name
     * elsewhere.
     */
    private Object getObject() {
        return getObject(JSUtil.isMSIE, embedIdPrefix + embededId);
    }

    /**
     * The current URL hash is treated as the id of the frame element. Navigation is delegated to
     * the Cydevia object in that frame's window.
     */
    private static native void navigateFromFrame(String urlHash) /*-{
		$wnd.$('#'+$wnd.location.hash.substring(1))[0].contentWindow.Cydevia.jump2(urlHash);
    }-*/;
    
    /**
     * MSIE finds the object tag by id; other browsers get the named embed from the document.
     */
    private native Object getObject(boolean msie, String id) /*-{
		return msie ? $doc.getElementById(id) : $wnd.document[id];
    }-*/;

    /**
     * The next three bridges call functions the SWF exposes; they throw if the embed is not ready,
     * which callers catch or retry.
     */
    private native void setFilter(Object obj, String workItems, String milestones) /*-{
    	obj.ria_setFilter(workItems, milestones);
    }-*/;

    private native void setTimeScale(Object obj, int days) /*-{
		obj.ria_setDaysPerScreen(days);
    }-*/;

    private native void loadCustomData(Object obj, String path, String workItems, String milestones) /*-{
		obj.ria_loadCustomData(path, workItems, milestones);
    }-*/;

    protected native String getInfoMessage() /*-{
		if (!JSUtil.isMSIE) {
    		return ((navigator.userAgent.toLowerCase().indexOf('safari') > -1) ? 'Chrome' : 'Firefox') + ' version 4.5 or higher is required for live plan embedding';
		} else {
			return 'MS Internet Explorer version 11 or higher is required for live plan embedding';
		}
    }-*/;

    /**
     * Outside MSIE this accepts Firefox from version 9 and any user agent containing "safari" or
     * "Chrome"; MSIE needs version 11 or higher. render() shows getInfoMessage() when it returns
     * false.
     */
    protected native boolean hasRequiredFlashVersion() /*-{
    	if (!JSUtil.isMSIE) {
			return (navigator.userAgent.toLowerCase().indexOf('firefox') > -1 && JSUtil.browserVersion >= 9) || //FF must be at least 9 (4.5)
				(navigator.userAgent.toLowerCase().indexOf('safari') > -1 || navigator.userAgent.indexOf('Chrome') > -1); //unknown type of browser - best chance is Chrome
		} else {
			return JSUtil.browserVersion >= 11; //IE 11+
		}
    }-*/;

    @Override
    public Element getJDOM() {
        return composite.getJDOM();
    }

    public void update(final String query) {
        // The progress loader only covers the first load; once an embed is rendered it stays
        // visible while new data is fetched.
        if (!rendered) {
            HTMLBuilder builder = new HTMLBuilder();
            PageProgressLoader.render(builder);
            container.setHTMLContent(builder.toString());
        }
        final IScope scope = definedScope == null ? getContext() : definedScope;
        final IScope chartScope = scope;
        policyChecker.init(scope);
        // The one-element array lets the anonymous listener refer to itself so it can unregister
        // on its first state update and react only once.
        final IPolicyChecker.Listener[] listener = new IPolicyChecker.Listener[1];
        listener[0] = new IPolicyChecker.Listener() {
            @Override
            public void stateUpdated(IPolicyChecker checker) {
                policyChecker.removeListener(listener[0]);
                // Only the non-inline widget shows the access-denied text; inline widgets go on to
                // fetch the chart.
                if (!policyChecker.canRead() && !inline) {
                    container.setHTMLContent("<div style='padding:10px;height:100%;'><b>" + Localization.getString("form.liveplan.accessDenied") + "</b></div>");
                } else {
                    updateChart(chartScope, query);
                }
            }
        };
        policyChecker.addListener(listener[0]);
        policyChecker.callCheck();
    }

    public void setDefinedHeight(double height) {
        // Zero or negative values are ignored, and the previous height stays.
        if (height > 0) {
            definedHeight = height;
        }
    }

    private IScope getInlineScope() {
        IScope scope = new ProjectGroupScope("/");
        String currentPath = Window.Location.getPath();
        // For a path like "/cydevia/project/ABC/wiki/x" the project id is "ABC". Without
        // "/project/", the scope is the root group "/". A path with nothing after the id has no
        // '/' there and throws.
        if (currentPath.contains("/project/")) {
            currentPath = currentPath.substring(currentPath.indexOf("/project/") + 9);
            String projectId = currentPath.substring(0, currentPath.indexOf("/"));
            scope = new ProjectScope(projectId);
        }
        return scope;
    }

    /**
     * Passes the inline flag to the server together with scope and query, and hands the reply to
     * dataLoaded at attempt 0.
     */
    public void updateChart(IScope scope, String query) {
        service.getLivePlanFlashData(scope, query, inline, new RPCRegisteredCallback<LivePlanFlashData>() {
			@Override
			public void callback(LivePlanFlashData data) {
				dataLoaded(data, 0);
			}
		});
    }
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        // Clearing rendered makes the container's render rebuild the embed markup from the stored
        // data.
        this.rendered = false;
        // When the browser check fails, only the info message is written, so no toolbar, container
        // or footer appears.
        if (hasRequiredFlashVersion()) {
        	composite.render(builder);
        } else {
        	builder.appendHTML(getInfoMessage());
        }
    }

    //---- parameter save/load ----//

    @Override
    public Map<String, String> getParameters() {
        // Only a non-default scale is saved, e.g. {"scale": "7"}; the default gives null.
        if (scaleDays != DEFAULT_SCALE) {
            Map<String, String> result = new LinkedHashMap<String, String>();
            result.put("scale", "" + scaleDays);
            return result;
        }
        return null;
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        if (parameters == null) {
            return;
        }
        // Only "1" and "7" are recognised. A missing key, "2" or anything else resets to the
        // default, which is how reset parameters restore the scale.
        int newScale = DEFAULT_SCALE;
        String scaleParam = parameters.get("scale");
        if ("7".equals(scaleParam)) {
            newScale = 7;
        } else if ("1".equals(scaleParam)) {
            newScale = 1;
        }
        // setScale skips unchanged values, so reapplying the current scale fires no callback.
        setScale(newScale);
    }

    private void fireParamsCallback() {
        // Nothing is fired until the portal has installed a callback.
        if (parametersCallback != null) {
            parametersCallback.callBack();
        }
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameterMap) {
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return null;
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        this.parametersCallback = callback;
    }

    @Override
    public boolean checkDiscardChanges() {
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return false;
    }
    
    /**
     * Only "print" changes behaviour, in renderEmbed() and handleHeight(); it is read when markup
     * is built, so set it before rendering.
     */
    private String mode;
    public void setMode(String m) {
    	mode = m;
    }

    /**
     * Class names resolved from LivePlanFlash.css through the bundle, for the plan container, its
     * cell and the footer in both modes.
     */
    public interface CSS extends CssResource {
        String PlanEmbedCss();

        String FooterInline();

        String Footer();

        String PlanDivCssInline();

        String PlanTdCss();

        String PlanDivCss();
    }
    
    /**
     * GWT.create builds this in css(), which binds the CSS interface to the stylesheet beside this
     * class.
     */
    protected interface CssBundle extends ClientBundle
    {
        @Source("LivePlanFlash.css")
        CSS css();
    }
}
