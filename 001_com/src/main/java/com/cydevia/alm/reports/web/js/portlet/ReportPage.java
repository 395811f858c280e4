/*
 * Shows one report as a portal page: a border layout holds an iframe area in the middle and a
 * status footer below it. setParameters stores the scope and optional "target" anchor, then starts
 * a policy check; when the check reports back, the page either shows an access-denied message or
 * calls runReportRefresh. runReportRefresh shows a progress loader, checks the report location,
 * and asks the reports service for ReportData. A report that exists is loaded into an iframe, and
 * the footer is updated in either case. The footer's buttons call back into runReportUpdate, which
 * schedules a recalculation, and into runReportRefresh.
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
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ReportPage extends JSPageWidget {
    /**
     * Shared by every page and created on the first call to css(), so the stylesheet is injected
     * once per application.
     */
    static private CssBundle CSSB;
    static public interface CSS extends CssResource {
        String MiddleCss();
        String BottomCss();
        String CompositeCss();
        String ReportFrameCss();
    }

    static protected interface CssBundle extends ClientBundle {
        @Source("ReportPage.css")
        CSS css();
    }

    /**
     * Creates the bundle and injects its CSS only on the first call; later calls return the same
     * resource, so calling it many times is cheap.
     */
    static public final CSS css() {
        if(CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected HTMLComposite composite;
    protected JDiv reportDiv;
    /**
     * Created in createChildren and updated from dataLoaded and from the update callbacks.
     */
    private ReportStatusFooter footer;
    /**
     * Each page holds its own RPC proxy; CydeviaRPCRB.setTo is applied to it before use.
     */
    private ReportsDataServiceAsync reportsService = (ReportsDataServiceAsync)CydeviaRPCRB.setTo(GWT.create(ReportsDataService.class));
    /**
     * Stored by setParametersChangedCallback.
     */
    protected IJSCallback parametersCallback;
    public ReportPolicyChecker policyChecker;

    public IScope scope;
    public String reportLocation;
    public String calculation;
    public String[] factbases;
    /**
     * Optional anchor from the "target" parameter, appended to the report URL as a fragment and
     * echoed back by getParameters.
     */
    public String target = null;

    public ReportPage(String calculation, String factbase, String report, JSPageWidgetEnum pageId) {
        // Wraps the single factbase in a one-element array so both constructors share one code
        // path.
        this(calculation, new String[] {factbase}, report, pageId);
    }

    public ReportPage(String calculation, String[] factbases, String report, JSPageWidgetEnum pageId) {
        super(pageId);
        this.calculation = calculation;
        this.factbases = factbases;
        reportLocation = report;
        policyChecker = new ReportPolicyChecker();
        // Builds the widgets here, so reportDiv and footer exist before setParameters or any
        // refresh can use them.
        createChildren();
    }

    public void createChildren() {
        composite = new HTMLComposite();
        registerChild(composite);
        composite.setLayout(new JSBorderLayout(css().CompositeCss(), null));

        reportDiv = new JDiv(css().CompositeCss(), null, null);
        composite.addChild(reportDiv, new BorderLayout.Data("middle", css().CompositeCss(), null));

        // The first callback is the footer's update action and the second is its refresh action;
        // both re-enter this page.
        footer = new ReportStatusFooter(new IJSCallback(){
            @Override
            public void callBack() {
                runReportUpdate();
            }
        }, new IJSCallback() {
            @Override
            public void callBack() {
                runReportRefresh();
            }
        }, policyChecker, null);
        composite.addChild(footer, new BorderLayout.Data("bottom", css().BottomCss(), null));

        // Fills reportDiv with a loader until the policy check and the report request finish.
        startProgress();
    }

    @Override
    public String getShortcutIcon(){
      return "/cydevia/ria/images/topicIcons/reports.png";
    }


    private void dataLoaded(ReportData data) {
        // A missing report gets a no-data message instead of an empty iframe, but footer.update
        // below still receives the data in both cases.
        if (data.exists)
            showReport(data);
        else
            noDataAvailable();
        footer.update(data);
    }

    protected void showReport(ReportData data) {
        IFrameElement e = Document.get().createIFrameElement();
        String url = data.reportUrl;
        // Adds the target as a fragment so the browser scrolls to it, for example reportUrl
        // "r.html" with target "sec2" gives "r.html#sec2".
        if (target != null)
            url += "#" + target;

        e.setSrc(url);
        e.setFrameBorder(0);
        e.setClassName(css().ReportFrameCss());
        // Replaces whatever reportDiv held before, such as the loader or a message.
        reportDiv.setContent(e);
    }

    public void runReportUpdate() {
        try {
            // "n/a" is treated the same as a missing calculation name, and the user gets an alert
            // instead of an RPC call.
            if ( calculation == null || calculation.equals("n/a") ) {
                JSSharedUtil.alert(Localization.getString("report.calculationErrorNoName"));
            } else {
                reportsService.updateReport(scope, calculation, new RPCRegisteredCallback<ReportData>() {
                    @Override
                    public void callback(ReportData data) {
                        // Drops the reply when the page has been detached before the RPC returned,
                        // so no removed widgets are touched.
                        if (!isRegisteredWithParents())
                            return;
                        // The footer message links to the monitor and to the job whose id the
                        // service returned.
                        footer.update(Localization.getString("report.calculationScheduled")+ReportStatusFooter.getMonitorLink()+ReportStatusFooter.getJobLink(data.jobId), true);
                    }

                    @Override
                    public boolean handleError(Throwable e) {
                        // Returns false without touching the footer when the page is gone;
                        // otherwise the footer shows the error and the base handler also runs.
                        if (!isRegisteredWithParents())
                            return false;
                        footer.update(Localization.getString("report.calculationError")+ReportStatusFooter.getMonitorLink(), true);

                        return super.handleError(e);
                    }
                });
            }
        } catch (Exception e) {
            JSSharedUtil.alert("e:"+e);
        }
    }

    protected void showMessage(String message) {
        // The message is placed inside the markup as it is, in a padded bold block that fills the
        // div's height.
        reportDiv.setInnerHTML("<div style='padding:10px;height:100%;'><b>"+message+"</b></div>");
    }

    protected void reportNotImplemented() {
        showMessage(Localization.getString("report.notImplemented"));
    }

    protected void reportNotConfigured() {
        showMessage(Localization.getString("report.notConfigured"));
    }

    protected void noDataAvailable() {
        showMessage(Localization.getString("definition.noDataAvailable"));
    }

    protected boolean isConfigured() {
        // A null location means no report is configured for this page.
        if (reportLocation != null)
            return true;
        return false;
    }

    protected boolean isImplemented() {
        // "n/i" marks a report that has not been implemented; runReportRefresh calls this only
        // after isConfigured, so reportLocation is not null there.
        return !reportLocation.equals("n/i") ;
    }

    protected void startProgress() {
        HTMLBuilder df = new HTMLBuilder();
        PageProgressLoader.render2(df);
        reportDiv.setInnerHTML(df.toString());
    }

    protected void stopProgress(String message) {
        showMessage(message);
    }

    public void runReportRefresh() {
        // The loader is shown first so that every path below, whether message, iframe or error,
        // replaces it.
        startProgress();

        if (!isConfigured()) {
            reportNotConfigured();
            return;
        }

        if (!isImplemented()) {
            reportNotImplemented();
            return;
        }

        try {
            runReportRefresh(new RPCRegisteredCallback<ReportData>(){
                @Override
                public void callback(ReportData metricData) {
                    if (!isRegisteredWithParents())
                        return;
                    // The callback also checks page registration first, so data for a detached
                    // page is dropped.
                    ReportData data = metricData;
                    dataLoaded(data);
                }

                @Override
                public boolean handleError(Throwable e) {
                    if (!isRegisteredWithParents())
                        return false;
                    // Replaces the loader with the error text, for example "errorOccured" + ":" +
                    // " " + the exception message.
                    stopProgress(Localization.getString("report.errorOccured")+Localization.getString("definition.colon")+" "+e.getMessage());
                    return super.handleError(e);
                }
            });
        } catch (Exception e) {
            // Covers a failure while sending the request, as opposed to the error reported through
            // the callback above.
            stopProgress(Localization.getString("definition.error")+Localization.getString("definition.colon")+" "+e.getLocalizedMessage());
            JSSharedUtil.alert("e:"+e);
        }
    }

    /**
     * A hook for subclasses, which can send different arguments to the service; the base version
     * sends the constructor's location, calculation and factbases.
     */
    protected void runReportRefresh(RPCRegisteredCallback<ReportData> callback) throws Exception {
        reportsService.getReportData(scope, reportLocation, calculation, factbases, callback);
    }

    @Override
    public Element getJDOM() {
        // Returns no element, because the page renders as HTML through render() instead.
        return null;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    @Override
    public void setParameters(PortalSiteContext ctx, String subPath, Map<String, String> parameters) {
        scope = ctx.getScope();
        // Reset first so that parameters with no "target" clear an anchor left from earlier
        // navigation.
        target = null;
        if (parameters != null){
            target = parameters.get("target");
        }
        policyChecker.init(scope);
        // The listener runs when the check's state changes, and only a page with read access
        // starts loading the report.
        policyChecker.addListener(new IPolicyChecker.Listener() {
            @Override
            public void stateUpdated(IPolicyChecker checker) {
                if (!policyChecker.canRead()) {
                    showMessage(Localization.getString("definition.accessDenied"));
                } else {
                    runReportRefresh();
                }
            }
        });
        // Starting the check after the listener is added means its result reaches runReportRefresh
        // or the access-denied message.
        policyChecker.callCheck();
    }

    @Override
    public Map<String, String> getParameters() {
        // Holds only the target, and only when one is set, so an empty map means no anchor.
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (target != null)
            result.put("target", target);
        return result;
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        parametersCallback = callback;
    }
}
