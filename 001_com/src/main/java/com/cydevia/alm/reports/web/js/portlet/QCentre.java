/*
 * Hosts a report in an iframe, with an optional tab strip above it and a status footer below. The
 * footer's two buttons either ask the builder service to recalculate or reload the frame. The
 * constructor builds the whole widget tree once, and setParameters must then supply the scope used
 * by the recalculation request and the policy checker. Subclasses add tabs with addTab and switch
 * reports through showURL. showURL records the url that refresh reloads and notifies the host
 * through the parameters callback, after which getParameters reports the active tab.
 */
package com.cydevia.alm.reports.web.js.portlet;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.reports.web.js.IPolicyChecker;
import com.cydevia.alm.reports.web.js.ReportPolicyChecker;
import com.cydevia.alm.reports.web.js.ReportStatusFooter;
import com.cydevia.alm.ui.client.builds.BuilderService;
import com.cydevia.alm.ui.client.builds.BuilderServiceAsync;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.navigation.sourcecode.SourceCodeScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JIFrame;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSTab;
import com.cydevia.reina.web.js.widgets.JSTabs;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class QCentre extends JSPageWidget 
{
    
    
    public static final String OVERVIEW =  Localization.getString("form.quality.tab.overview");
    
    
    
    /**
     * Creates the CSS bundle on first use and injects its styles at that point; every later call
     * returns the resource from the same shared static bundle.
     */
    public static final CSS css()
    {
        if(CSSB == null) 
        {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        
        return CSSB.css(); 
    }
    
    public interface CSS extends CssResource
    {
        public String TopCss();
        public String MiddleCss();
        public String ReportFrameCss();
        public String BottomCss();
        public String CompositeCss();
        public String Footer();
    }

    protected interface CssBundle extends ClientBundle
    {
        @Source("QCentre.css") 
        public CSS css();
    }

    private static CssBundle CSSB = null;
    
    /**
     * Client proxy for the builder RPC service, passed through the RPC helper's setTo; being
     * private, it is used only by update.
     */
    private BuilderServiceAsync builderService = (BuilderServiceAsync) CydeviaRPCRB.setTo((GWT.create(BuilderService.class)));

    protected static final String CYDEVIA_REPORT = "/cydevia/report";
    protected static final String CYDEVIA_REPORT_PROJECT = CYDEVIA_REPORT + "/project/";
    protected static final String CYDEVIA_REPORT_PROJECT_GROUP = CYDEVIA_REPORT + "/group/";


    
    /**
     * calculation and calculateOnArtifact go unchanged into every recalculation request. showTabs
     * decides once whether a tab strip exists, and tabs stays null when it is false.
     */
    public QCentre(String calculation, boolean calculateOnArtifact, boolean showTabs, JSPageWidgetEnum id) 
    {
        super(id);
        
        this.showtabs = showTabs;
         this.calculation = calculation;
         this.calculateOnArtifical = calculateOnArtifact;
         policyChecker = new ReportPolicyChecker();
        
        mainContainer  = new HTMLContainer();
        mainContainer.setCssClass(css().CompositeCss());
        composite = new HTMLComposite();
        registerChild(mainContainer);
        mainContainer.setContent(composite);
        
        composite.setLayout(new JSBorderLayout(null, null));
        
        // With tabs, the frame sits inside a card container in the middle region under the tab
        // strip; without them, the frame itself fills the middle region. url is not assigned yet
        // here, so showURL or refresh gives the frame its address later.
        if(showtabs)
        {
            tabs = new JSTabs(true, false);
            
            composite.addChild(tabs,new BorderLayout.Data("top", css().TopCss(), null));
            
            cardContainer = new HTMLContainer();
            frame = new JIFrame(css().ReportFrameCss(), null, url);
            composite.addChild(cardContainer, new BorderLayout.Data("middle", css().MiddleCss().toString(), null));
            cardContainer.setContent(frame);
        }
        else
        {
        
        frame = new JIFrame(css().ReportFrameCss(), null, url);
        composite.addChild(frame, new BorderLayout.Data("middle", css().CompositeCss().toString(), null));
        }
        footer = new ReportStatusFooter(new IJSCallback()
        {
            public void callBack()
            {
                update();
            }
        }, new IJSCallback()
        {
            public void callBack()
            {
                refresh();
            }
        }, 
        policyChecker,
        css().Footer());
        
        composite.addChild(footer, new BorderLayout.Data("bottom", css().BottomCss(),null));
        
        footer.update(Localization.getString("definition.loading"), false);
    }

    
    /**
     * Requests a recalculation for the current scope, which stays null until setParameters runs.
     * Both callbacks drop a reply that arrives after the widget was detached from its parents, so
     * no removed footer is touched. On success the returned string goes to the parent callback and
     * the footer shows the scheduled message. On failure the footer shows the error and the
     * default handling still runs. An exception thrown while sending becomes an alert.
     */
    private void update()
    {
        try
        {
            builderService.createReportForScope(scope, calculation, calculateOnArtifical, new RPCRegisteredCallback<String>()
            {
                public void callback(String param)
                {
                    if( ! isRegisteredWithParents()) 
                    {
                        return; 
                    }
                    
                    executeParentCallback(param);
                    
                    footer.update(Localization.getString("report.calculationScheduled"), true);

                }
                public boolean handleError(Throwable caught)
                {
                    if( ! isRegisteredWithParents()) 
                    {
                        return false; 
                    }
                    
                    footer.update(Localization.getString("report.calculationError"), true);
                    
                    return super.handleError(caught);
                }
            });
        } catch (Exception e)
        {
            JSSharedUtil.alert("e:"+e);
        }
    }
    
    /**
     * Clears the footer message and reloads the frame with the last url stored by showURL.
     */
    public void refresh()
    {
        footer.update("", false);
        frame.setUrl(url);
    }
    
    /**
     * The url is stored first so a later refresh reloads this report; tabs is used only when tabs
     * exist, since it is null otherwise. The parameters callback runs last, after the tab switch,
     * so the host reads the new tab through getParameters.
     */
    protected void showURL(String newEntryUrl, String tab)
    {
        url = newEntryUrl;
        if(showtabs)
            tabs.setActiveTab(tab);
        frame.setUrl(newEntryUrl);
        
        if(parametersCallback != null)
        {
            parametersCallback.callBack();
        }        
    }

    
   
    
    public Element getJDOM()
    {
        return null;
    }

    public void render(IHTMLJsBuilder builder)
    {
        mainContainer.render(builder);
    }
    
    
    /**
     * Takes the scope from the context and derives codeScope from it, then initialises the policy
     * checker for that scope, registers a listener and starts the check.
     */
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters)
    {
        
         this.scope = context.getScope();
         codeScope = new SourceCodeScope(scope);
         
         policyChecker.init(scope);
         policyChecker.addListener(new IPolicyChecker.Listener()
         {
             
            
             public void stateUpdated(IPolicyChecker policyChecker)
             {
                 
                     if( ! QCentre.this.policyChecker.canRead()) 
                     {
                         return;
                     }
              
                 }
         });
         policyChecker.callCheck();

      
    }

    
    /**
     * Holds at most a "tab" entry, set only when tabs are shown and an active tab other than the
     * overview is selected, with its id lowercased. An active tab "Metrics" yields {tab=metrics},
     * while the overview or no active tab yields an empty map. The overview test compares ids with
     * the localised OVERVIEW string, ignoring case.
     */
    public Map<String, String> getParameters()
    {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if(showtabs)
            if(tabs.getActiveTab() != null && !tabs.getActiveTab().getId().equalsIgnoreCase(OVERVIEW))
                params.put("tab",  tabs.getActiveTab().getId().toLowerCase());
        return params;
    }

    /**
     * Requires a page built with showTabs true, because tabs is null otherwise; the listener is
     * attached before the tab is added to the strip.
     */
    protected void addTab(String id, String name, JSTab.Listener listener)
    {
        JSTab tab = new JSTab(id, name, null, false);
        tab.addListener(listener);
        tabs.addTab(tab);
    }


    /**
     * May stay null; showURL checks for null before calling it.
     */
    public void setParametersChangedCallback(IJSCallback c)
    {
         parametersCallback = c;
    }
    
    protected HTMLComposite composite;
    protected HTMLContainer cardContainer;
    protected JSTabs tabs;
    protected JIFrame frame;
        
    protected String url;

    protected SourceCodeScope codeScope;
    protected IScope scope;
    protected IJSCallback parametersCallback;
    protected ReportStatusFooter footer;
   
    private String calculation;
    private boolean calculateOnArtifical;
    private boolean showtabs;
    private HTMLContainer mainContainer;
            
    public ReportPolicyChecker policyChecker;

    public String getShortcutIcon()
    {
        return "/cydevia/ria/images/topicIcons/quality.png";
    }

}
