/*
 * Client page widget that lists the reports of one build artifact. setParameters reads the
 * artifact id, builds the artifact URI and starts a policy check. The listener it registers either
 * shows an access-denied message or fetches the reports over RPC. The response renders the header
 * into the container and replaces the tree table's rows. Selecting a row opens that report's URL,
 * and the toolbar button opens a popup wizard for calculating a report once data has loaded.
 */
package com.cydevia.alm.reports.web.js;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.reports.shared.ArtifactReportsData;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.tracker.web.js.internal.LiveDocFolderOverview;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.reports.ReportsDataService;
import com.cydevia.alm.ui.client.reports.ReportsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.js.widgets.wizard.IWizard;
import com.cydevia.reina.web.js.widgets.wizard.WizardContainer;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArtifactReports extends JSPageWidget {

    /**
     * Static, so every instance shares one bundle.
     */
    private static CssBundle CSSB = null;
    private PortalSiteContext context;
    private JTreeModel model;
    JSTreeTable table;
    private JSToolbar toolbar;
    private HTMLComposite mainComposite;
    private HTMLComposite topComposite;
    HTMLContainer container;
    private JSPopupWindow pWindow;

    /**
     * Creates the bundle and injects its stylesheet on the first call only; later calls reuse it.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Null until the first report response arrives; showWizard returns early while it is null.
     */
    protected ArtifactReportsData data;
    /**
     * Null before setParameters, then the buildArtifact parameter or an empty string.
     */
    protected String artifactId;

    protected ToolbarButton calculateButton;

    public ReportPolicyChecker policyChecker;

    /**
     * Async report service, wrapped with CydeviaRPCRB.setTo before use.
     */
    private ReportsDataServiceAsync reportsService = (ReportsDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ReportsDataService.class));

    /**
     * Order matters: the policy checker must exist before createToolbar reads canUpdate, and the
     * toolbar and table must exist before they are added to the composites.
     */
    public ArtifactReports(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        policyChecker = new ReportPolicyChecker();
        createToolbar();
        createTable();
        container = new HTMLContainer();
        topComposite = new HTMLComposite();
        topComposite.setLayout(new JSBorderLayout(null, null));
        topComposite.addChild(toolbar, new BorderLayout.Data("top"));
        topComposite.addChild(container, new BorderLayout.Data("middle", null, "height:150px"));

        mainComposite = new HTMLComposite();
        registerChild(mainComposite);
        mainComposite.setLayout(new JSBorderLayout(null, null));
        // The 160px top region holds the toolbar above a 150px header container; the table fills
        // the middle of the main composite.
        mainComposite.addChild(topComposite, new BorderLayout.Data("top", null, "height:160px"));
        mainComposite.addChild(table, new BorderLayout.Data("middle"));

    }

    private void createTable() {
        // The root node holds no report; updatePage replaces its children with one node per
        // report.
        model = new JTreeModel<ReportData>(new JTreeModelNode("", null, null, true, null, true, null, null));

        JSTableColumnsModel cModel = new JSTableColumnsModel();
        // Name column: each cell is a hyperlink to the report URL, labelled with the report name.
        cModel.columns().add(new JSTableColumnModel(cModel, true, true, true, 150, false, "left") {
            public String getId() {
                return "name";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.name"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, Object data, IHTMLJsContainerWidget container) {
                ReportData doc = (ReportData) data;
                builder.appendHyperlinkStart(doc.reportUrl, null, null, null);
                builder.appendText(doc.reportName);
                builder.appendElementEnd("a");
            }
        });
        // Shows lastUpdatedLabel as given; the numeric lastModified is not used for display.
        cModel.columns().add(new JSTableColumnModel(cModel, true, true, true, 150, false, "left") {
            public String getId() {
                return "lastModeTime";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("reports.tree.LastModificationTime"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, Object data, IHTMLJsContainerWidget container) {
                ReportData doc = (ReportData) data;
                builder.appendText(doc.lastUpdatedLabel);
            }
        });

        // Selecting rows navigates the browser to the report URL of the first node the set's
        // iterator returns.
        model.addModelListener(new JTreeModel.DefaultTreeModelListener() {
            @Override
            public void nodesSelected(Set nodes) {
                ReportData doc = (ReportData) ((JTreeModelNode) nodes.iterator().next()).getData();
                JSUtil.setLocationHref(doc.reportUrl);
            }
        });

        table = new JSTreeTable(model, null, cModel, false, false);
    }

    private void createToolbar() {
        toolbar = new JSToolbar();
        // The tooltip and the last argument are taken before any policy check has returned; the
        // listener in setParameters resets the enabled state and tooltip once the result arrives.
        this.calculateButton = new ToolbarButton(Localization.getString("reports.button.calculateReport"), "/cydevia/ria/images/actions/newdocument.gif",
                getUpdateTooltip(), new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                showWizard();
            }
        }, policyChecker.canUpdate());
        toolbar.addControl(this.calculateButton);

        registerChild(toolbar);
    }

    /**
     * Adds buildArtifact only when an id is set; after setParameters it is always present,
     * possibly with an empty value.
     */
    public Map<String, String> getParameters() {
        LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
        if (this.artifactId != null) {
            parameters.put("buildArtifact", this.artifactId);
        }

        return parameters;
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        this.context = context;
        // A missing buildArtifact parameter counts as an empty one.
        artifactId = parameters.get("buildArtifact") != null ? parameters.get("buildArtifact") : "";
        // ${BuildArtifact} is literal text in the Java string, not a substitution: project P and
        // artifact A give subterra:data-service:objects:/default/P${BuildArtifact}A:.
        final String artifactURI = "subterra:data-service:objects:/default/"+context.getScope().getProjectId()+"${BuildArtifact}"+artifactId+":";
        // This init clears earlier listeners, so repeated setParameters calls leave only the
        // listener added next.
        policyChecker.init(context.getScope());
        policyChecker.addListener(new IPolicyChecker.Listener() {
            @Override
            public void stateUpdated(IPolicyChecker checker) {
                calculateButton.setEnabled(policyChecker.canUpdate());
                calculateButton.setTooltip(getUpdateTooltip());
                // Without read permission the header shows an access-denied message, the table is
                // hidden and no reports are fetched.
                if (!policyChecker.canRead()) {
                    IHTMLJsBuilder builder = new HTMLBuilder();
                    builder.appendHTML("<div style='padding:10px;height:100%;'><b>" + Localization.getString("definition.accessDenied") + "</b></div>");
                    container.setHTMLContent(builder.toString());
                    container.getParent().sizeChanged();
                    table.setVisible(false);
                } else {
                    table.setVisible(true);
                    // Reports are fetched only after read permission is confirmed.
                    runReportRefresh(artifactURI);
                }
            }
        });
        policyChecker.callCheck();
    }

    /**
     * Falls back to the access-denied text when update is not allowed, matching the disabled
     * button.
     */
    public String getUpdateTooltip() {
        String tooltip = Localization.getString("reports.button.calculateReport.tooltip");
        if (!this.policyChecker.canUpdate()) {
            tooltip = Localization.getString("definition.accessDenied");
        }
        return tooltip;

    }

    void runReportRefresh(String artifactURI) {
        // The response is stored in data before rendering, because renderTitle, renderUrl and
        // updatePage all read it.
        reportsService.getReports(artifactURI, new RPCRegisteredCallback<ArtifactReportsData>() {
            public void callback(ArtifactReportsData data) {
                ArtifactReports.this.data = data;
                IHTMLJsBuilder builder = new HTMLBuilder(); 
                renderTitle(builder);
                // The title goes first, then the artifact table, both into one builder whose HTML
                // replaces the container's content.
                renderUrl(builder);
                container.setHTMLContent(builder.toString());
                container.getParent().sizeChanged();
                updatePage();
            }
        });
    }

    private void updatePage() {
        // Builds a fresh child list and sets it on the root, so rows from an earlier load are
        // dropped; each node carries its ReportData for rendering and selection.
        List children = new ArrayList();
        for (ReportData doc : data.getReports()) {
            children.add(new JTreeModelNode<ReportData>(doc.reportUrl, null, null, true, null, true, doc, null));
        }
        model.getRootNode().setChildren(children);
    }

    public Node getJDOM() {
        return null;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Renders the whole layout through the main composite, which holds the toolbar, the header
        // container and the table.
        mainComposite.render(builder);
    }

    private void renderUrl(IHTMLJsBuilder builder) {
        builder.appendElementStart("div", null, null, null, false, null);
        builder.appendElementEnd("div");
        // Two-row table with the artifact label and then the artifact's groupEntity value; only
        // DataTable comes from this widget's own CSS, and the cell classes come from
        // LiveDocFolderOverview.
        builder.appendTable("1", "2", css().DataTable(), null);
        builder.appendElementStart("tr", null, null, null);

        builder.appendElementStart("td", LiveDocFolderOverview.css().DataTitle(), null, null);
        builder.appendText(Localization.getString("definition.artifact") + Localization.getString("definition.colon"));
        builder.appendElementEnd("td");
        builder.appendElementStart("td", LiveDocFolderOverview.css().DataCell(), null, null);
        builder.appendText(data.getLabel());
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");

        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", LiveDocFolderOverview.css().DataTitle(), null, null);
        builder.appendText(Localization.getString("definition.project") + Localization.getString("definition.colon"));
        builder.appendElementEnd("td");
        builder.appendElementStart("td", LiveDocFolderOverview.css().DataCell(), null, null);
        // Concatenating with an empty string turns the value into text, whatever its type.
        builder.appendText(data.getArtifact().getValue("groupEntity") + "");
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
    }

    private void renderTitle(IHTMLJsBuilder builder) {
        // Title block: a folder image beside the artifact label followed by the localized reports
        // label.
        builder.appendElementStart("div", LiveDocFolderOverview.css().Title(), null, null);
        builder.appendTable(null, "2", null, "width:100%;height:100%");
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, null, null);
        builder.appendImage("/cydevia/ria/images/documents/type_big_folder.gif", LiveDocFolderOverview.css().TitleImage(), null, null);
        builder.appendElementEnd("td");
        builder.appendElementStart("td", null, "width:100%;white-space:nowrap;vertical-align:bottom;padding-bottom:7px", null);

        builder.appendText(data.getLabel() + " " + Localization.getString("report.label.reports"));
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
        builder.appendElementEnd("div");
    }

    protected void showWizard() {
        if (data == null) {
            return;
        }
        // Unregisters the previous popup before replacing it, so only the newest window stays
        // registered as a child.
        if (pWindow != null) {
            unRegisterChild(pWindow);
        }
        pWindow = new JSPopupWindow(Localization.getString("dialog.calculateReport"));

        // The callback passed to the wizard does nothing; the finish listener below closes the
        // window.
        CalculateReportWizard newBuildWizard = new CalculateReportWizard(context.getScope(), data.getArtifact(), new IJSCallback() {            
            @Override
            public void callBack() {
            }
        });
        WizardContainer wizard = new WizardContainer(newBuildWizard, null);

        // Closes the popup when the wizard signals it has finished.
        newBuildWizard.addListener(new IWizard.Listener() {
            @Override
            public void finnished() {
                pWindow.close();
            }
        });

        // Fixed 500 by 400 size; the popup is registered as a child before its content is set and
        // it is shown.
        pWindow.setWidth(500);
        pWindow.setHeight(400);
        registerChild(pWindow);
        pWindow.setContent(wizard);
        pWindow.show();
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        // No extended parameters: a new empty map on each call, and the setter below ignores its
        // input.
        return new LinkedHashMap<String, IExtendedParameter>();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> extendedParameters) {
        // do nothing
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {

    }

    /**
     * CSS class names from ArtifactReports.css; DataTable is the only one declared.
     */
    public interface CSS extends CssResource {
        String DataTable();

    }

    /**
     * Created through GWT.create in css(); its single resource is ArtifactReports.css.
     */
    protected interface CssBundle extends ClientBundle {

        @Source("ArtifactReports.css")
        CSS css();
    }

}
