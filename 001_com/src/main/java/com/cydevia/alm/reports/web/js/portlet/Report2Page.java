/*
 * Shows a server-generated report in an iframe with a status footer that can reload it or request
 * a recalculation. setParameters stores the context parameters, derives the calculation, report
 * path, artifact uri and anchor target, and starts a permission check. The check's listener shows
 * an access-denied message or runs runReportRefresh. A refresh shows a progress indicator and
 * checks that a path is configured and implemented. It then fetches ReportData through the reports
 * service and hands it to dataLoaded, which shows the frame or a no-data message and updates the
 * footer.
 */
package com.cydevia.alm.reports.web.js.portlet;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.reports.web.js.IPolicyChecker;
import com.cydevia.alm.reports.web.js.ReportPolicyChecker;
import com.cydevia.alm.reports.web.js.ReportStatusFooter;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.reports.ReportsDataService;
import com.cydevia.alm.ui.client.reports.ReportsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.JDiv;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

public class Report2Page extends JSPageWidget
{
    /**
     * Builds and injects the Report2Page.css bundle on the first call, then returns the resource
     * from the same shared bundle.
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
        public String MiddleCss();
        public String BottomCss();
        public String CompositeCss();
        
        public String ReportFrameCss();
    }

    protected interface CssBundle extends ClientBundle
    {
        @Source("Report2Page.css") 
        public CSS css();
    }

    private static CssBundle CSSB = null;
    
    protected JDiv reportDiv;
    ReportStatusFooter footer;
    
    public IScope scope;
    /**
     * Starts empty; setParameters replaces it with the caller's own map object.
     */
    public Map<String, String> parameters = new LinkedHashMap<String, String>();
    public String reportLocation;
    public String artifactUri;
    public String calculation; 
    /**
     * Optional anchor appended to the report url; setParameters assigns it again on every call.
     */
    public String target = null;
    private ReportsDataServiceAsync reportsService = (ReportsDataServiceAsync) CydeviaRPCRB.setTo((GWT.create(ReportsDataService.class)));
    
    protected HTMLComposite composite;
    protected IJSCallback parametersCallback;
    public ReportPolicyChecker policyChecker;
    
    public Report2Page(JSPageWidgetEnum id)
    {
        super(id);
        policyChecker = new ReportPolicyChecker();

        createChildren();
    }

    /**
     * The report div fills the middle region and the footer the bottom. The footer's first
     * callback recalculates through runReportUpdate and the second reloads through
     * runReportRefresh. The progress indicator stays in the div until a refresh replaces it.
     */
    public void createChildren()
    {
        composite = new HTMLComposite();
        registerChild(composite);

        composite.setLayout(new JSBorderLayout(css().CompositeCss(), null));
        
        reportDiv = new JDiv( css().CompositeCss(), null, null);
        composite.addChild(reportDiv, new BorderLayout.Data("middle", css().CompositeCss(), null));

        
        
        footer = new ReportStatusFooter(new IJSCallback()
        {
            public void callBack()
            {
               runReportUpdate();
            }
        }, new IJSCallback()
        {
            public void callBack()
            {
                runReportRefresh();
            }
        }, policyChecker,null);
        composite.addChild(footer, new BorderLayout.Data("bottom", css().BottomCss(), null));

        startProgress();
    }

    /**
     * result.exists chooses between the report frame and the no-data message; the footer is
     * updated with the result in both cases.
     */
    void dataLoaded(ReportData result)
    {
        if (result.exists)
        {
            showReport(result);
        }
        else
        {
            noDataAvailable();
        }
        footer.update(result);
    }

    /**
     * Builds a fresh iframe for each result, replacing the div's content. With reportUrl
     * "/r/index.html" and target "summary" the frame loads "/r/index.html#summary"; with no target
     * the url is used as is.
     */
    protected void showReport(ReportData result)
    {
        IFrameElement reportFrame = Document.get().createIFrameElement();
        String targetUrl = result.reportUrl;
        if (target != null)
        {
            targetUrl += "#" + target;
        }
        reportFrame.setSrc(targetUrl);
        reportFrame.setClassName(css().ReportFrameCss());
        reportDiv.setContent(reportFrame);
    }

    /**
     * Sends nothing when calculation is missing or is the "n/a" marker, and alerts instead. On
     * success the reply's jobId becomes a job link in the footer after the scheduled message and
     * monitor link. On error the footer shows the error text with the monitor link before default
     * handling. Replies after detachment are ignored.
     */
    public void runReportUpdate()
    {
        try
        {
            if ((calculation == null) || (calculation.equals("n/a")))
            {
                JSSharedUtil.alert(Localization.getString("report.calculationErrorNoName"));
                return;
            } 
            runReportUpdate(new RPCRegisteredCallback<ReportData>()
            {
                public void callback(ReportData param)
                {
                    if (!isRegisteredWithParents())
                    {
                        return;
                    }

                    footer.update(Localization.getString("report.calculationScheduled") + ReportStatusFooter.getMonitorLink()
                            + ReportStatusFooter.getJobLink(param.jobId), true);

                }

                public boolean handleError(Throwable caught)
                {
                    if (!isRegisteredWithParents())
                    {
                        return false;
                    }
                    footer.update(Localization.getString("report.calculationError") + ReportStatusFooter.getMonitorLink(), true);
                    return super.handleError(caught);
                }
            });
        }
        catch (Exception e)
        {
            JSSharedUtil.alert("e:" + e);
        }

    }

    /**
     * Replaces whatever the report area holds, frame or progress indicator, with msg inserted as
     * HTML inside a padded bold block.
     */
    protected void showMessage(String msg)
    {
        reportDiv.setInnerHTML("<div style='padding:10px;height:100%;'><b>" + msg + "</b></div>");
    }

    protected void reportNotImplemented()
    {
        showMessage(Localization.getString("report.notImplemented"));
    }

    protected void reportNotConfigured()
    {
        showMessage(Localization.getString("report.notConfigured"));
    }
    
    protected void noDataAvailable()
    {
        showMessage(Localization.getString("definition.noDataAvailable"));
    }
    
    /**
     * Only a non-null reportLocation counts as configured; an empty string passes.
     */
    protected boolean isConfigured()
    {
        if (reportLocation != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Needs isConfigured to have returned true first, since reportLocation is dereferenced; the
     * value "n/i" marks a path as not implemented.
     */
    protected boolean isImplemented()
    {
        return !reportLocation.equals("n/i");
    }

    protected void startProgress()
    {
        IHTMLBuilder jsCode = new HTMLBuilder();
        PageProgressLoader.render2(jsCode);
        reportDiv.setInnerHTML(jsCode.toString());
    }

    protected void stopProgress(String msg)
    {
        showMessage(msg);
    }

    /**
     * Shows progress first. A missing path then shows the not-configured message and "n/i" the
     * not-implemented message, neither calling the server. An RPC error replaces the progress
     * indicator with the error text, and a synchronous exception does the same and also raises an
     * alert.
     */
    public void runReportRefresh()
    {
        startProgress();

        if (!isConfigured())
        {
            reportNotConfigured();
            return;
        }
        if (!isImplemented())
        {
            reportNotImplemented();
            return;
        }
        try
        {
            runReportRefresh(new RPCRegisteredCallback<ReportData>()
            {
                public void callback(ReportData param)
                {
                    if (!isRegisteredWithParents())
                    {
                        return;
                    }

                    dataLoaded(param);
                }

                public boolean handleError(Throwable caught)
                {
                    if (!isRegisteredWithParents())
                    {
                        return false;
                    }
                    stopProgress(Localization.getString("report.errorOccured") + Localization.getString("definition.colon") + " " + caught.getMessage());
                    return super.handleError(caught);
                }
            });
        }
        catch (Exception e)
        {
            stopProgress(Localization.getString("definition.error") + Localization.getString("definition.colon") + " " + e.getLocalizedMessage());
            JSSharedUtil.alert("e:" + e);
        }
    }

    /**
     * These protected overloads are the only places the reports service is called. A subclass can
     * override them to change the request while the public methods keep their checks and display
     * handling.
     */
    protected void runReportRefresh(RPCRegisteredCallback<ReportData> responseHandler) throws Exception 
    {
       reportsService.getReport2Data (artifactUri, reportLocation, calculation, responseHandler);
        
    }

    protected void runReportUpdate(RPCRegisteredCallback<ReportData> responseHandler) throws Exception
    {
        reportsService.updateReport2 (artifactUri, calculation, true, responseHandler);
    }

    public Element getJDOM()
    {
        return null;
    }

    public void render(IHTMLJsBuilder builder)
    {
        composite.render(builder);
    }

    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters)
    {
        this.scope = context.getScope();
        this.parameters = parameters;

        policyChecker.init(scope);
        policyChecker.addListener(new IPolicyChecker.Listener()
        {
            public void stateUpdated(IPolicyChecker policyChecker)
            {
                if( ! Report2Page.this.policyChecker.canRead()) 
                {
                    showMessage(Localization.getString("definition.accessDenied"));
                    return;
                }
                else
                {
                    runReportRefresh();
                }
            }
        });
        this.policyChecker.callCheck();

        // Both values come straight from the parameters and may be null; runReportUpdate and
        // runReportRefresh each report that case to the user.
        calculation = parameters.get("calculation");
        reportLocation  =parameters.get("path");
        // A missing "buildArtifact" counts as an empty one.
        String buildArtifact = parameters.get("buildArtifact") != null ? parameters.get("buildArtifact") : "";
        // Joins a fixed data-service prefix, the project id, the literal text "${BuildArtifact}",
        // which Java does not expand, and the build artifact. For project "demo" and artifact "b1"
        // the uri ends in "/default/demo${BuildArtifact}b1:".
        artifactUri = "subterra:data-service:objects:/default/" + context.getScope().getProjectId()+"${BuildArtifact}"+buildArtifact +":";
        target = null;
        if(parameters != null)
        {
            target =  parameters.get("target");
        }
    }

    /**
     * Returns the map given to setParameters, not a copy, or the initial empty map before the
     * first call.
     */
    public Map<String, String> getParameters()
    {
        return parameters;
    }

    public void setParametersChangedCallback(IJSCallback c)
    {
        parametersCallback = c;
    }

    public String getShortcutIcon()
    {
        return "/cydevia/ria/images/topicIcons/reports.png";
    }
}
