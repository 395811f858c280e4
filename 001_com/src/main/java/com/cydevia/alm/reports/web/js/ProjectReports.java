/*
 * Builds a project reports page: a toolbar with a calculate-report button, a summary header, and a
 * two-column tree table that groups reports under the build artifacts they belong to. The
 * constructor builds the toolbar and table and nests them in border layouts. setParameters stores
 * the context and scope, wires a listener to policyChecker and starts its check. When the checker
 * reports back, the listener updates the button and either shows an access-denied message or
 * fetches the reports over RPC. The RPC callback stores the artifact-to-reports map in data,
 * renders the header from it and rebuilds the tree, and selecting a row moves the browser to that
 * row's page.
 */
package com.cydevia.alm.reports.web.js;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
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
import com.cydevia.portal.shared.navigation.IScope;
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
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectReports extends JSPageWidget {

    /**
     * Bundle shared by every instance; null until css() is first called.
     */
    private static CssBundle CSSB;
    
    /**
     * Creates the bundle and injects its stylesheet only on the first call; later calls return the
     * same CSS, so the column renderers and renderUrl can call it freely.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    private PortalSiteContext context;
    private JTreeModel model;
    private JSTreeTable table;
    private JSToolbar toolbar;
    private HTMLComposite mainComposite;
    private HTMLComposite topComposite;
    private HTMLContainer container;
    private JSPopupWindow pWindow;
    private IScope scope;
    /**
     * Filled by the RPC callback with artifact keys mapped to report lists, in the order of the
     * returned LinkedHashMap; it stays null until then, so renderUrl and updatePage must only run
     * after the callback has set it.
     */
    protected Map data;
    /**
     * Its enabled state and tooltip are set once in createToolbar and reset by the policy listener
     * each time the checker reports.
     */
    protected ToolbarButton calculateButton;
    
    /**
     * The constructor reads canUpdate before setParameters has called init, and the listener added
     * there re-applies the button state once the check completes.
     */
    public ReportPolicyChecker policyChecker = new ReportPolicyChecker();
    
    /**
     * Both createToolbar and createTable must run first because the layout code below adds toolbar
     * and table. The toolbar sits above container in topComposite, which takes the 80px top region
     * of mainComposite, while the table fills the middle.
     */
    public ProjectReports(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        createToolbar();
        createTable();
        container = new HTMLContainer();

        topComposite = new HTMLComposite();
        topComposite.setLayout(new JSBorderLayout(null, null));
        topComposite.addChild(toolbar, new BorderLayout.Data("top")); //$NON-NLS-1$
        topComposite.addChild(container, new BorderLayout.Data("middle", null, "height:150px")); //$NON-NLS-1$ //$NON-NLS-2$
        
        mainComposite = new HTMLComposite();
        // Only mainComposite is registered here; the toolbar is registered in createToolbar and
        // the popup in showWizard.
        registerChild(mainComposite);
        mainComposite.setLayout(new JSBorderLayout(null, null));
        mainComposite.addChild(topComposite, new BorderLayout.Data("top", null, "height:80px")); //$NON-NLS-1$ //$NON-NLS-2$
        mainComposite.addChild(table, new BorderLayout.Data("middle")); //$NON-NLS-1$
        
    }
    
    private void createTable() {
        // The root node starts empty; updatePage replaces its children each time reports arrive.
        model = new JTreeModel<ReportData>(new JTreeModelNode<ReportData>("", null,null, true, null, true, null, null));  //$NON-NLS-1$
        
        JSTableColumnsModel cModel =  new JSTableColumnsModel<ReportData>();

        
        //name column
        JSTableColumnModel columnForTree = new JSTableColumnModel(cModel, true, true, true, 300, false, "left") { //$NON-NLS-1$
            @Override
            public String getId() {
                return "name"; //$NON-NLS-1$
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.name")); //$NON-NLS-1$
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, Object data, IHTMLJsContainerWidget container) {

                if (data instanceof JSBuildArtifact) {
                    JSBuildArtifact artifact = ((JSBuildArtifact) data);
                    artifact.render(builder, true, true);
                } else {
                    ReportData doc = (ReportData) data;
                    builder.appendImage("/cydevia/ria/images/details/reports_sub.gif", ProjectReports.css().Icon(), null, Localization.getString("form.reports.report")); //$NON-NLS-1$ //$NON-NLS-2$
                    builder.appendText(doc.reportName);
                }
            }
        };
        cModel.columns().add(columnForTree);
        cModel.setColumnForTree(columnForTree);
        
        //last modified column
        cModel.columns().add(new JSTableColumnModel(cModel, true, true, true, 150, false, "left") { //$NON-NLS-1$
            
            @Override
            public String getId() {
                return "lastModeTime"; //$NON-NLS-1$
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("definition.updated")); //$NON-NLS-1$
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, Object data, IHTMLJsContainerWidget container) {
                if (!(data instanceof JSBuildArtifact)) {
                    ReportData doc = (ReportData) data;
                    builder.appendText(doc.lastUpdatedLabel);
                }
            }

        });
 
        // Only the first node of the selected set is used, and either branch sends the browser to
        // another page.
        model.addModelListener(new JTreeModel.DefaultTreeModelListener() {

            @Override
            public void nodesSelected(Set nodes) {
                @SuppressWarnings("unchecked")
                JTreeModelNode<ReportData> node = (JTreeModelNode<ReportData>) nodes.iterator().next();
                Object sel = node.getData();
                if (sel instanceof JSBuildArtifact) {
                    JSBuildArtifact artifact = (JSBuildArtifact) sel;
                    // For groupId "org.x" and artifactId "core", fullId is "org.x:core" and the
                    // target is
                    // /cydevia/#/project/<projectId>/reports/org.x:core?buildArtifact=org.x:core;
                    // this needs scope, which is set in setParameters.
                    String fullId = artifact.getValue("groupId") + ":" + artifact.getValue("artifactId"); //$NON-NLS-1$ //$NON-NLS-2$
                    JSUtil.setLocationHref("/cydevia/#/project/" + ProjectReports.this.scope.getProjectId() + "/reports/" + fullId + "?buildArtifact=" + fullId); //$NON-NLS-1$ //$NON-NLS-2$ 
                } else {

                    ReportData doc = (ReportData) sel;
                    JSUtil.setLocationHref(doc.reportUrl);
                }

            }
        });
        // The table is created last, after the model and both columns exist.
        table = new JSTreeTable<ReportData>(model, "/cydevia/ria/images/tree/", cModel, true, true); //$NON-NLS-1$
    }

    /**
     * Returns the normal tooltip when the checker allows updates and the access-denied text when
     * it does not.
     */
    public String getUpdateTooltip() {
        String tooltip = Localization.getString("reports.button.calculateReport.tooltip"); //$NON-NLS-1$
        if (!policyChecker.canUpdate()) {
            tooltip = Localization.getString("reports.button.calculateReport.tooltip.accessDenied"); //$NON-NLS-1$
        }
        return tooltip;
    }
    
    private void createToolbar() {
        toolbar = new JSToolbar();
        // The click handler opens the calculate-report wizard; the final argument is the negation
        // of canUpdate at construction time.
        calculateButton = new ToolbarButton(Localization.getString("reports.button.calculateReport"), "/cydevia/ria/images/actions/newdocument.gif", getUpdateTooltip(), new IJSEventHandler() { //$NON-NLS-1$ //$NON-NLS-2$
            @Override
            public void handleEvent(Event event, Node target) {
                showWizard();
            }
        }, !policyChecker.canUpdate());
        toolbar.addControl(calculateButton);
        registerChild(toolbar);
    }
    
    @Override
    public Map<String, String> getParameters() {
        // The page exposes no URL parameters, so the result is always empty.
        LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
        return parameters;
    }
    
    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        this.context = context;
        this.scope = context.getScope();
        policyChecker.init(context.getScope());
        policyChecker.addListener(new IPolicyChecker.Listener() {
            
            @Override
            public void stateUpdated(IPolicyChecker checker) {
                // The button state and tooltip are refreshed on every checker update, whatever the
                // read result.
                ProjectReports.this.calculateButton.setEnabled(policyChecker.canUpdate());
                ProjectReports.this.calculateButton.setTooltip(getUpdateTooltip());
                if (!policyChecker.canRead()) {
                    IHTMLJsBuilder builder = new HTMLBuilder();
                    // Replaces the header content with a bold access-denied message, and
                    // sizeChanged on the parent makes the layout recompute for the new content.
                    builder.appendHTML("<div style='padding:10px;height:100%;'><b>" + Localization.getString("definition.accessDenied") + "</b></div>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    ProjectReports.this.container.setHTMLContent(builder.toString());    
                    ProjectReports.this.container.getParent().sizeChanged();
                    table.setVisible(false);
                } else {
                    // Reports are fetched again on each update that allows reading, and the table
                    // is shown again if an earlier update hid it.
                    table.setVisible(true);
                    getProjectReports();
                }
                
            }
        });
        policyChecker.callCheck();
        
    }
    
    private void getProjectReports() {
        // The proxy comes from GWT.create and is passed through CydeviaRPCRB.setTo before it is
        // cast to the async interface.
        ReportsDataServiceAsync dataService = (ReportsDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ReportsDataService.class));
        dataService.getProjectReports(context, new RPCRegisteredCallback<LinkedHashMap<JSBuildArtifact, ArrayList<ReportData>>>() {
            @Override
            public void callback(LinkedHashMap<JSBuildArtifact, ArrayList<ReportData>> data) {
                // data is assigned first because renderUrl reads data.size() and updatePage
                // iterates over it.
                ProjectReports.this.data = data;
                IHTMLJsBuilder builder = new HTMLBuilder();
                // The title is written before the summary table, so the two appear in that order
                // in the header container.
                renderTitle(builder);
                renderUrl(builder);
                container.setHTMLContent(builder.toString());
                container.getParent().sizeChanged();
                // The tree is rebuilt only after the header has been rendered.
                updatePage();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void updatePage() {

        // Builds one open top-level row per artifact, keyed by its URI, with a child row per
        // report keyed by its URL, then swaps in the whole list as the root's children so the old
        // tree is dropped. For example, {A:[r1, r2], B:[]} gives rows A and B, with A holding two
        // report rows and B holding none.
        List children = new ArrayList();
        Iterator<JSBuildArtifact> iter = this.data.keySet().iterator();
        while (iter.hasNext()) {
            JSBuildArtifact artifact = iter.next();
            JTreeModelNode row = new JTreeModelNode(artifact.getUri(), null, null, true, null, true, artifact, null);
            row.setModel(model);
            children.add(row);
            
            List<JTreeModelNode<ReportData>> subChildren = new ArrayList<JTreeModelNode<ReportData>>();
            // The map is raw, so each value is cast to a ReportData collection before it is
            // iterated.
            Iterator<ReportData> i = ((Collection<ReportData>) this.data.get(artifact)).iterator();
            while (i.hasNext()) {
                ReportData data = i.next();
                
                JTreeModelNode<ReportData> childRow = new JTreeModelNode<ReportData>(data.reportUrl,
                        "/cydevia/ria/images/details/reports.gif", //$NON-NLS-1$
                        "/cydevia/ria/images/details/reports.gif", //$NON-NLS-1$
                        true, null, true, data, null);
                subChildren.add(childRow);
            }
            row.setChildren(subChildren);
            row.setOpen(true);
        }
        model.getRootNode().setChildren(children);
    }
    
    @Override
    public Node getJDOM() {
        return null;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // All markup comes from mainComposite, which holds the toolbar, header container and
        // table.
        mainComposite.render(builder);
    }

    /**
     * Icon styles the report icon in the name column; DataTable styles the summary table in
     * renderUrl.
     */
    public interface CSS extends CssResource {
        String Icon();
        String DataTable();
    }

    /**
     * Loads the styles from ProjectReports.css in this package.
     */
    protected interface CssBundle extends ClientBundle {
        @Source("ProjectReports.css")
        CSS css();
    }

    /**
     * Writes an empty div and then a two-row summary table: the project id from scope and the
     * number of artifacts, which is data.size(). A map with three artifact keys shows "3". The
     * cells borrow their styles from LiveDocFolderOverview.
     */
    private void renderUrl(IHTMLJsBuilder builder) {
        builder.appendElementStart("div", null, null, null, false, null); //$NON-NLS-1$
        builder.appendElementEnd("div"); //$NON-NLS-1$

        builder.appendTable("1", "2", css().DataTable(), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        builder.appendElementStart("tr", null, null, null); //$NON-NLS-1$

        builder.appendElementStart("td", LiveDocFolderOverview.css().DataTitle(), null, null); //$NON-NLS-1$
        builder.appendText(Localization.getString("definition.project") + Localization.getString("definition.colon")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        builder.appendElementEnd("td"); //$NON-NLS-1$

        builder.appendElementStart("td", LiveDocFolderOverview.css().DataCell(), null, null); //$NON-NLS-1$
        builder.appendText("" + scope.getProjectId()); //$NON-NLS-1$
        builder.appendElementEnd("td"); //$NON-NLS-1$

        builder.appendElementEnd("tr"); //$NON-NLS-1$
        
        
        builder.appendElementStart("tr", null, null, null); //$NON-NLS-1$

        builder.appendElementStart("td", LiveDocFolderOverview.css().DataTitle(), null, null); //$NON-NLS-1$
        builder.appendText(Localization.getString("definition.artifacts") + Localization.getString("definition.colon")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        builder.appendElementEnd("td"); //$NON-NLS-1$

        builder.appendElementStart("td", LiveDocFolderOverview.css().DataCell(), null, null); //$NON-NLS-1$
        builder.appendText("" + data.size()); //$NON-NLS-1$
        builder.appendElementEnd("td"); //$NON-NLS-1$

        builder.appendElementEnd("tr"); //$NON-NLS-1$
        
        
        
        
        builder.appendElementEnd("table"); //$NON-NLS-1$

    }

    /**
     * Writes the header block: a folder image cell and a full-width, non-wrapping cell with the
     * localized reports label, aligned to the bottom.
     */
    private void renderTitle(IHTMLJsBuilder builder) {
        builder.appendElementStart("div", LiveDocFolderOverview.css().Title(), null, null); //$NON-NLS-1$

        builder.appendTable(null, "2", null, "width:100%;height:100%"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        builder.appendElementStart("tr", null, null, null); //$NON-NLS-1$
        
        builder.appendElementStart("td", null, null, null); //$NON-NLS-1$
        builder.appendImage("/cydevia/ria/images/documents/type_big_folder.gif", LiveDocFolderOverview.css().TitleImage(), null, null); //$NON-NLS-1$
        builder.appendElementEnd("td"); //$NON-NLS-1$

        builder.appendElementStart("td", null, "width:100%;white-space:nowrap;vertical-align:bottom;padding-bottom:7px", null); //$NON-NLS-1$ //$NON-NLS-2$
        builder.appendText(Localization.getString("navigation.topic.reports")); //$NON-NLS-1$
        builder.appendElementEnd("td"); //$NON-NLS-1$
        builder.appendElementEnd("tr"); //$NON-NLS-1$
        builder.appendElementEnd("table"); //$NON-NLS-1$
        builder.appendElementEnd("div"); //$NON-NLS-1$

    }

    /**
     * Unregisters any earlier popup before replacing pWindow, so only the newest window stays
     * registered as a child.
     */
    protected void showWizard() {
        if (pWindow != null) {
            unRegisterChild(pWindow);
        }

        pWindow = new JSPopupWindow(Localization.getString("dialog.calculateReport")); //$NON-NLS-1$
        // The wizard gets the current scope and a callback that does nothing; closing is handled
        // by the listener below.
        CalculateReportWizard newBuildWizard = new CalculateReportWizard(context.getScope(), null, new IJSCallback() {
            
            @Override
            public void callBack() {
            }
        });
        WizardContainer wizard = new WizardContainer(newBuildWizard, null);
        
        newBuildWizard.addListener(new IWizard.Listener() {
            
            @Override
            public void finnished() {
                // Closes whichever window pWindow holds when the wizard finishes.
                pWindow.close();
            }
        });
        
        pWindow.setWidth(500);
        pWindow.setHeight(400);
        // The window is registered before it gets content and is shown at 500 by 400.
        registerChild(pWindow);

        pWindow.setContent(wizard);
        pWindow.show();

    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return new LinkedHashMap<String, IExtendedParameter>();
    }
    
    @Override
    public void setExtednedParameters(PortalSiteContext context,
            Map<String, IExtendedParameter> parameters) {
        // nothing
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        // nothing
    }

    @Override
    public String getShortcutIcon() {
        // Icon path shown for this page's shortcut.
        return "/cydevia/ria/images/topicIcons/reports.png"; //$NON-NLS-1$
    }
}
