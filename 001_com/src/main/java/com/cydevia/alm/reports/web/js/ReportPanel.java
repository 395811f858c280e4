/*
 * Shows one report for a scope inside a progress area with a status footer below it. The
 * constructor creates a ReportPolicyChecker and starts its check. When the check reports back, the
 * panel either shows an access-denied message or fetches the report through the reports service.
 * Fetched data goes to dataLoaded, which re-checks read rights, renders the report (inline HTML, a
 * pie-chart plugin object or an iframe) and then updates the footer. The footer's buttons call
 * back into runReportUpdate, which asks the server to recalculate, and runReportRefresh, which
 * reloads the data. Every service callback ignores its result once the panel is no longer
 * registered with its parents.
 */
package com.cydevia.alm.reports.web.js;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.reports.shared.ReportPolicyData;
import com.cydevia.alm.ui.client.reports.ReportsDataService;
import com.cydevia.alm.ui.client.reports.ReportsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;
import java.util.Map;

public class ReportPanel extends HTMLComposite {

    /******* CSS RELATED STUFF *********/
    private static CssBundle CSSB = null;

    /**
     * Creates the style bundle lazily and injects its stylesheet on the first call, so every later
     * call reuses the same injected CSS.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected interface CssBundle extends ClientBundle {

        @Source("ReportPanel.css")
        ReportPanel.CSS css();

    }

    public interface CSS extends CssResource {

        String Div();

        String MetricPanelCss();

    }

    /**
     * The container in which the progress loader, status messages and the rendered report replace
     * one another.
     */
    protected HTMLSimpleContainer reportDiv;

    private ReportStatusFooter footer;
    public IScope scope;
    public String reportLocation;
    public String calculation;
    public String[] factBases;
    /**
     * Asynchronous RPC proxy used by the overridable runReportUpdate, runReportRefresh and
     * runPolicyCheck hooks.
     */
    private ReportsDataServiceAsync reportsService = (ReportsDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ReportsDataService.class));
    public ReportPolicyChecker policyChecker;

    /**
     * The fields are assigned before createChildren because it reads reportLocation to decide on
     * the "more" button. The checker is built before createChildren because the footer reads its
     * rights and registers a listener on it. Read starts false, so the footer's buttons begin
     * disabled until the check answers. The panel's own listener runs the first refresh only after
     * canRead is known.
     */
    public ReportPanel(IScope scope, String calculation, String[] factBases, String reportLocation) {
        this.reportLocation = reportLocation;
        this.calculation = calculation;
        this.factBases = factBases;
        this.scope = scope;

        policyChecker = new ReportPolicyChecker();

        createChildren();

        policyChecker.init(scope);
        policyChecker.addListener(new IPolicyChecker.Listener() {

            public void stateUpdated(IPolicyChecker checker) {
                if (!policyChecker.canRead()) {
                    showMessage(Localization.getString("definition.accessDenied"));
                } else {
                    runReportRefresh();
                }
            }
        });
        policyChecker.callCheck();
    }

    public void setScope(IScope scope) {
        this.scope = scope;
    }

    @SuppressWarnings("cast")
    public void createChildren() {
        // A vertical row layout that fills the parent, with the report area first and the footer
        // after it.
        this.setLayout(new RowLayout(true, "0", null, "width:100%;height:100%;"));

        this.reportDiv = new HTMLSimpleContainer();
        reportDiv.setCssClass(ReportPanel.css().Div());
        this.addChild(this.reportDiv, new RowLayout.Data(ReportPanel.css().Div()));
        // The loader shows at once, because no data request has been made yet.
        startProgress();

        // Additional "more" button for the top-packages / top-projects reports
        IJSCallback moreCB = null;
        // Only locations that contain one of these markers get the button; for example
        // "x/top-projects.html" does, while "x/projects.html" does not. For every other location
        // moreCB stays null, and the footer adds no "more" button or extra splitter.
        if (reportLocation != null && (reportLocation.indexOf("top-packages") != -1 || reportLocation.indexOf("top-projects") != -1)) {
            moreCB = new IJSCallback() {

                public void callBack() {
                    Map<String, String> par = new HashMap<String, String>();
                    par.put("calculation", "reusecalculation");
                    // Builds a hash URL for the aggregated reuse report in the current top-level
                    // navigation context, passing calculation=reusecalculation as a parameter.
                    String url = PortalService.getPortal().createUrlHash(NavigationControler.getTopInstance().getCurrentContext(), "/report/html/reusecalculator/Aggregated Package Reuse.html", par);
                    NavigationControler.getTopInstance().navigate(url);
                }
            };
        }

        // The first callback becomes the update button, the second the refresh button and the
        // third the optional "more" button. Passing null as the CSS class selects the footer's
        // default style.
        this.footer = new ReportStatusFooter(new IJSCallback() {

            public void callBack() {
                runReportUpdate();

            }
        }, new IJSCallback() {

            public void callBack() {
                runReportRefresh();
            }
        }, moreCB, policyChecker, null);
        this.addChild(footer, null);

    }

    /**
     * Read rights are checked again here because they may have changed since the request was sent.
     * The footer is updated on every path, so the status line still reflects the data even when
     * access is denied.
     */
    private void dataLoaded(final ReportData data) {
        if (!policyChecker.canRead()) {
            showMessage(Localization.getString("definition.accessDenied"));
            footer.update(data);
            return;
        }

        if (data.exists) {
            showReport(data);
        } else {
            noDataAvailable();
        }
        footer.update(data);
    }
    
    // Evaluates the report's script, expected as the second child node of the report container.
    protected void runScriptAsLastElement() {
        Element child = (Element) reportDiv.getJDOM().getChildNodes().getItem(1);
        try {
            if(child.getTagName().equals("SCRIPT") || child.getTagName().equals("script"))
               JSContext.eval(child.getInnerHTML());
        } catch (Exception e) {
            // do nothing. It is okay if some scripts are not executed
        }
    }

    /**
     * The renderer is chosen by the suffix of reportUrl. "a-inner.html" with non-null reportData
     * is inserted as HTML. "a-Pie3D.xml" becomes a plugin object. Anything else, including
     * "a-inner.html" with null reportData, is loaded in an iframe.
     */
    protected void showReport(final ReportData data) {
        if (data.reportUrl.endsWith("-inner.html") && data.reportData != null) {
            // we have HTML data
            reportDiv.setHTMLContent(data.reportData);
            // Scripts inserted through innerHTML do not run by themselves, so the script element
            // is evaluated explicitly after the HTML is set.
            runScriptAsLastElement();
        } else {
            // Assume swf chart
            // construct flash object
            if (data.reportUrl.endsWith("-Pie3D.xml")) {
                // The plugin reads its data from reportUrl through the sDataPath flash variable.
                // Both the object and the embed forms carry the same parameters. The element id is
                // suffixed with this widget's id so that several panels do not clash.
                if (hasRequiredFlashVersion()) {
                    final String pathBase = "/cydevia/ria/charts/PieChart.swf";
                    this.reportDiv
                            .setHTMLContent("<div valign='center' align='top'>"
                                    + "<object codebase='http://fpdownload.macromedia.com/" + "get/flashplayer/current/swflash.cab' "
                                    + "height='100%' width='100%' " + "id='PieChart" + id + "' " + "classid='clsid:D27CDB6E-AE6D-" + "11cf-96B8-444553540000'>"
                                    + "<param value='" + pathBase + "' name='movie'>" + "<param value='high' name='quality'>"
                                    + "<param name='wmode' value='transparent'>" + "<param value='#ffffff' name='bgcolor'>"
                                    + "<param value='always' name='allowScriptAccess'>" + "<param value='sDataPath=" + data.reportUrl
                                    + "' name='flashVars'>" + "<embed flashVars='sDataPath=" + data.reportUrl
                                    + "' "
                                    + "pluginspage='http://www.adobe.com/go/getflashplayer' " + "type='application/x-shockwave-flash' "
                                    + "allowScriptAccess='always' "
                                    + "loop='false' " + "wmode='transparent' "
                                    + "play='true' " + "align='middle' " + "name='Subsytem' " + "height='100%' "
                                    + "width='100%' " + "bgcolor='#ffffff' " + "quality='high' " + "src='" + pathBase + "'>" + "</embed>" + "</object>");
                } else {
                    // Without the required plugin version, a fixed notice is shown instead of the
                    // chart.
                    this.reportDiv.setHTMLContent(getInfoMessage());
                }
            } else {
                this.reportDiv.setHTMLContent("<iframe frameborder=\"0\" src='" + data.reportUrl + "' class='" + ReportPanel.css().MetricPanelCss() + "'></iframe>");

            }
        }
    }

    /**
     * A missing calculation, or the "n/a" marker, cannot be recalculated, so only an alert is
     * shown. On success the report is not redrawn. The footer only shows the "updating" text with
     * a monitor link and passes true, which disables the update button while the job runs. On
     * error the footer shows the calculation-error text, and default handling follows, unless the
     * panel has already been unregistered.
     */
    public void runReportUpdate() {
        try {
            if (calculation == null || calculation.equals("n/a")) {
                JSSharedUtil.alert(Localization.getString("report.calculationErrorNoName"));
            } else {
                runReportUpdate(new RPCRegisteredCallback<ReportData>() {

                    public void callback(ReportData data) {
                        if (!isRegisteredWithParents()) {
                            return;
                        }

                        footer.update(Localization.getString("report.updatingReportNoData") + Localization.getString("definition.commaSpace") + ReportStatusFooter.getMonitorLink(), true);
                    }

                    @Override
                    public boolean handleError(Throwable error) {
                        if (!isRegisteredWithParents()) {
                            return false;
                        }

                        footer.update(Localization.getString("report.calculationError") + ReportStatusFooter.getMonitorLink(), true);
                        return super.handleError(error);
                    }
                });
            }
        } catch (Exception e) {
            // Catches exceptions thrown synchronously while issuing the request; RPC failures
            // arrive in handleError instead.
            JSSharedUtil.alert("e:" + e);
        }
    }

    /**
     * This and the next two methods are overridable hooks, so a subclass can route the same
     * callbacks to a different service call.
     */
    protected void runReportUpdate(RPCRegisteredCallback<ReportData> callback) throws Exception {
        reportsService.updateReport(scope, calculation, callback);
    }

    protected void runReportRefresh(RPCRegisteredCallback<ReportData> callback) throws Exception {
        reportsService.getReportData(scope, reportLocation, calculation, factBases, callback);
    }

    protected void runPolicyCheck(RPCRegisteredCallback<ReportPolicyData> callback) throws Exception {
        reportsService.checkPolicy(scope, callback);
    }

    /**
     * Every status text, including errors, access denied and no data, goes through here and
     * replaces whatever the report area shows.
     */
    protected void showMessage(String message) {
        this.reportDiv.setHTMLContent("<div style='padding:10px;height:100%;'><b>" + message + "</b></div>");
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

    /**
     * A null location means the report is not configured.
     */
    protected boolean isConfigured() {
        if (reportLocation != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dereferences reportLocation, so it must only be called after isConfigured returned true, as
     * runReportRefresh does. The "n/i" marker marks a report that is not implemented.
     */
    protected boolean isImplemented() {
        if (reportLocation.equals("n/i")) {
            return false;
        } else {
            return true;
        }
    }

    protected void startProgress() {
        // Renders the loader markup into a builder and replaces the report area with it.
        IHTMLBuilder builder = new HTMLBuilder();
        PageProgressLoader.render2(builder);
        this.reportDiv.setHTMLContent(builder.toString());
    }

    protected void stopProgress(String message) {
        showMessage(message);
    }

    protected native String getInfoMessage() /*-{
                                             return "Flash is not installed! For full functionality you should have Flash installed (update 10.1 or newer).";
                                             }-*/;

    /**
     * Only browsers that expose ActiveXObject are actually probed, by creating the version-10
     * control. All other browsers return true without a check. A failed creation throws, and that
     * maps to false.
     */
    protected native boolean hasRequiredFlashVersion() /*-{
                                                       try
                                                       {
                                                       if (window.ActiveXObject){
                                                       obj = new ActiveXObject("ShockwaveFlash.ShockwaveFlash.10");
                                                       return (obj != null);
                                                       }
                                                       return true;
                                                       }
                                                       catch( ex )
                                                       {
                                                       return false;
                                                       }
                                                       }-*/;

    // initiate a data refresh of the metrics summary, will be updated
    // asynchronously when this metric is completed
    public void runReportRefresh() {
        // The loader is shown first, so the not-configured and not-implemented messages below
        // replace it and do not appear under it.
        startProgress(); // brings up a progress loader
        if (!isConfigured()) {
            reportNotConfigured();
            return;
        }
        if (!isImplemented()) {
            reportNotImplemented();
            return;
        }
        try {
            runReportRefresh(new RPCRegisteredCallback<ReportData>() {

                        public void callback(ReportData data) {
                            if (!isRegisteredWithParents()) {
                                return;
                            }

                            final ReportData reportData = data;
                            dataLoaded(reportData);
                        }

                        @Override
                        public boolean handleError(Throwable error) {
                            if (!isRegisteredWithParents()) {
                                return false;
                            }

                            // The loader is replaced with the localized error text followed by the
                            // exception message.
                            stopProgress(Localization.getString("report.error") + Localization.getString("definition.colon") + error.getMessage()); // show
                                                                                                                                                    // error
                                                                                                                                                    // message
                            return super.handleError(error); // do standard
                                                             // error handling
                        }
                    });
        } catch (Exception e) {
            // Synchronous failures while issuing the call replace the loader with the message and
            // also raise an alert.
            stopProgress("error:" + e.getLocalizedMessage());
            JSSharedUtil.alert("e:" + e);
        }
    }

    /**
     * Drops the scope and lets the checker clean up before the reference is cleared. The null test
     * makes a second call harmless.
     */
    public void cleanUp() {
        this.scope = null;
        if (this.policyChecker != null) {
            this.policyChecker.cleanUp();
            this.policyChecker = null;
        }
    }

}
