/*
 * Shows one project report as a portal page: a header with a toolbar button for calculating the
 * report and a title and project summary, above a tree table that lists report entries as links.
 * setParameters stores the context and report id, sets up the policy checker, adds a listener and
 * starts the check. The listener then either shows an access-denied message and hides the table,
 * or fetches the report data over RPC. The RPC callback keeps the data, renders the title and
 * project rows into the header container and replaces the tree's children. The toolbar button
 * opens the calculation wizard in a popup window.
 */
package com.cydevia.alm.reports.web.js;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.reports.shared.ProjectReportData;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.tracker.web.js.internal.LiveDocFolderOverview;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.reports.ReportsDataService;
import com.cydevia.alm.ui.client.reports.ReportsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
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

public class ProjectReportPage extends JSPageWidget {

	/**
	 * Static bundle built on first use, so every page instance shares one stylesheet.
	 */
	private static CssBundle CSSB;

	/**
	 * The first call creates the bundle and injects its CSS once. Later calls return the cached
	 * resource, which renderUrl uses for the table class.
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

	protected String reportId;
	/**
	 * Set only in the RPC callback. renderTitle, renderUrl and updatePage all read it, so they run
	 * only after the data has arrived.
	 */
	protected ProjectReportData data;
	protected ToolbarButton calculateButton;
	
	/**
	 * The button state is first read from this checker in createToolbar, before init runs in
	 * setParameters. It is read again in the stateUpdated listener.
	 */
	public ReportPolicyChecker policyChecker = new ReportPolicyChecker();
	
	public interface CSS extends CssResource {
		String DataTable();
	}

	protected  interface CssBundle extends ClientBundle {
		@Source("ProjectReportPage.css")
		CSS css();
	}

	/**
	 * createToolbar and createTable must run first, because the composites below add the toolbar
	 * and table as children. The top band is 130px high and holds the toolbar and a 150px
	 * container; the table fills the middle.
	 */
	public ProjectReportPage(JSPageWidgetEnum widgetEnum) {
		super(widgetEnum);
		createToolbar();
		createTable();

		container = new HTMLContainer();
		
		topComposite = new HTMLComposite();
		topComposite.setLayout(new JSBorderLayout(null, null));
		topComposite.addChild(toolbar, new  BorderLayout.Data("top"));
		topComposite.addChild(container, new  BorderLayout.Data("middle", null, "height:150px"));

		
		mainComposite = new HTMLComposite();
		// Registered as a child; render delegates all output to this composite.
		registerChild(mainComposite);
		mainComposite.setLayout(new JSBorderLayout(null, null));
		mainComposite.addChild(topComposite, new  BorderLayout.Data("top", null, "height:130px"));
		mainComposite.addChild(table, new  BorderLayout.Data("middle"));


	};

	private void createTable(){
		// The root's children are replaced wholesale by updatePage on each refresh.
		model = new JTreeModel(new JTreeModelNode("", null, null, true, null, true,null,null));
		JSTableColumnsModel cModel = new JSTableColumnsModel();
		// Name column, 300px wide, rendered as a link to the entry's reportUrl.
		cModel.columns().add(new JSTableColumnModel(cModel, true, true, true, 300, false, "left") {

			@Override
			public String getId() {
				return "name";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder html) {
				html.appendText(Localization.getString("reports.tree.buildArtifact"));
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder html, Object data, IHTMLJsContainerWidget container) {
				// data is the ReportData that updatePage attached to the node.
				ReportData doc = (ReportData)data;
				html.appendHyperlinkStart(doc.reportUrl,null, null, null);
				html.appendText(doc.reportName);
				html.appendElementEnd("a");
			}
		});
		cModel.columns().add(new JSTableColumnModel(cModel, true, true, true, 150, false, "left") {

			@Override
			public String getId() {
				return "lastModeTime";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder html) {
				html.appendText(Localization.getString("reports.tree.LastModificationTime"));

			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder html, Object data, IHTMLJsContainerWidget container) {
				ReportData doc = (ReportData)data;
				html.appendText((doc.lastUpdatedLabel));
			}
		});
		// Selecting a row navigates the browser to that entry's report URL.
		model.addModelListener(new JTreeModel.DefaultTreeModelListener(){

			@Override
			public void nodesSelected(Set nodes) {
				// Only the first node of the selected set is used.
				JTreeModelNode node = (JTreeModelNode) nodes.iterator().next();
				ReportData doc = (ReportData) node.getData();
				JSUtil.setLocationHref(doc.reportUrl);
			}

		});

		table = new JSTreeTable(model, null, cModel, false, false);
	}


	private void createToolbar(){
		toolbar = new JSToolbar();
		calculateButton = new ToolbarButton(Localization.getString("reports.button.calculateReport"), 
				"/cydevia/ria/images/actions/newdocument.gif", 
				getUpdateTooltip(), new IJSEventHandler() {
			@Override
			public void handleEvent(Event event, Node target) {
				showWizard();
				
			}
		},policyChecker.canUpdate());
		toolbar.addControl(calculateButton);
		registerChild(toolbar);
	}

	@Override
	public Map<String, String> getParameters() {
		LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
		return parameters;
	}

	@Override
	public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
		this.context = context;
		// The sub-path is the report id. When it is null, the id of the current navigation page is
		// used instead.
		this.reportId = subPath;
		if (this.reportId == null) {
			this.reportId = NavigationControler.getInstance().getCurrentPage().getID();
		}
		
		policyChecker.init(context.getScope());
		
		// The listener handles both the permission UI and the data load, so nothing is fetched
		// until the check reports back.
		policyChecker.addListener(new IPolicyChecker.Listener() {
			
			@Override
			public void stateUpdated(IPolicyChecker checker) {
				calculateButton.setEnabled(policyChecker.canUpdate());
				calculateButton.setTooltip(getUpdateTooltip());
				// Without read access, an access-denied message replaces the header content and
				// the table is hidden. Otherwise the table is shown again and the data is
				// reloaded.
				if (!policyChecker.canRead()) {
					IHTMLJsBuilder html = new HTMLBuilder();
					html.appendHTML("<div style='padding:10px;height:100%;'><b>"+Localization.getString("definition.accessDenied")+"</b></div>");
					container.setHTMLContent(html.toString());
					// The parent is told its size changed so the border layout recalculates around
					// the new content.
					container.getParent().sizeChanged();
					table.setVisible(false);
				} else {
					table.setVisible(true);
					runReportRefresh();
				}
				
			}
		});
		
		// Starts the permission check; its result comes back through stateUpdated above.
		policyChecker.callCheck();
		
	}
	
	/**
	 * Returns the normal tooltip, or the access-denied text when updating is not allowed.
	 */
	public String getUpdateTooltip() {
		String tooltip = Localization.getString("reports.button.calculateReport.tooltip");
		if (!policyChecker.canUpdate()) {
			tooltip = Localization.getString("definition.accessDenied");
		}
		return tooltip;
	}

	private void runReportRefresh() {
		// Creates the async service proxy and passes it through CydeviaRPCRB.setTo before use.
		ReportsDataServiceAsync dataService = (ReportsDataServiceAsync) CydeviaRPCRB.setTo((ReportsDataServiceAsync)GWT.create(ReportsDataService.class));
		dataService.getProjectReport(context, this.reportId, new RPCRegisteredCallback<ProjectReportData>(){
			@Override
			public void callback(ProjectReportData data) {
				// Stored before rendering because renderTitle and renderUrl read the report and
				// project labels from it.
				ProjectReportPage.this.data = data;
				IHTMLJsBuilder html = new HTMLBuilder();
				ProjectReportPage.this.renderTitle(html);
				ProjectReportPage.this.renderUrl(html);
				ProjectReportPage.this.container.setHTMLContent(html.toString());
				container.getParent().sizeChanged();
				updatePage();

			}
		});



	}
	private void updatePage() {
		List children = new ArrayList();;
		// Each ReportData becomes a node keyed by its reportUrl and carrying the ReportData as its
		// data. setChildren replaces the old list, so refreshing does not add duplicates.
		for (ReportData doc : data.reports) {
			JTreeModelNode docNode = new JTreeModelNode(doc.reportUrl, null, null, true, null, true, doc,null);
			children.add(docNode);
		}
		model.getRootNode().setChildren(children);
	}

	@Override
	public Node getJDOM() {
		// No DOM node of its own; output comes from render.
		return null;
	}

	@Override
	public void render(IHTMLJsBuilder html) {
		mainComposite.render(html);
	}

	/**
	 * Writes an empty div, then a one-row table with the localized "project" label and colon in
	 * one cell and data.projectLabel in the next.
	 */
	private void renderUrl(IHTMLJsBuilder html){
		html.appendElementStart("div", null, null, null, false, null);
		html.appendElementEnd("div");
		//<table>
		html.appendTable("1", "2", css().DataTable(), null);

		//<tr>
		html.appendElementStart("tr", null, null, null);
		// <td>
		html.appendElementStart("td", LiveDocFolderOverview.css().DataTitle(), null, null);
		html.appendText(Localization.getString("definition.project")+Localization.getString("definition.colon"));
		html.appendElementEnd("td");
		// <td>
		html.appendElementStart("td",LiveDocFolderOverview.css().DataCell(), null, null);
		html.appendText(data.projectLabel);
		html.appendElementEnd("td");

		//</tr>
		html.appendElementEnd("tr");
		//</table>
		html.appendElementEnd("table");

	}
	
	/**
	 * Builds the header: a div holding a one-row table with a folder image cell and a full-width
	 * cell for the report name, aligned to the bottom.
	 */
	private void renderTitle(IHTMLJsBuilder html){
		html.appendElementStart("div",LiveDocFolderOverview.css().Title(), null, null);

		html.appendTable(null, "2", null, "width:100%;height:100%");

		html.appendElementStart("tr", null, null, null);


		html.appendElementStart("td", null, null, null);

		html.appendImage("/cydevia/ria/images/documents/type_big_folder.gif",
				LiveDocFolderOverview.css().TitleImage(),  null, null);
		html.appendElementEnd("td");



		//construct with name
		html.appendElementStart("td", null, "width:100%;white-space:nowrap;vertical-align:bottom;padding-bottom:7px", null);
		// The report name comes from the RPC result, not from reportId.
		html.appendText(data.reportName);

		html.appendElementEnd("td");

		//</tr>
		html.appendElementEnd("tr");

		//</table>
		html.appendElementEnd("table");

		//</div>
		html.appendElementEnd("div");		
	}

	@Override
	public Map<String, IExtendedParameter> getExtendedParameters() {
		// Returns an empty map; no extended parameters are kept.
		return new LinkedHashMap<String, IExtendedParameter>();
	}

	/**
	 * Ignores incoming extended parameters.
	 */
	@Override
	public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {

	}

	/**
	 * No callback is kept, since this page never reports parameter changes.
	 */
	@Override
	public void setParametersChangedCallback(IJSCallback callback) {

	}

	@Override
	public String getShortcutIcon() {
		// Icon path used as the page's shortcut icon.
		return "/cydevia/ria/images/topicIcons/reports.png";
	}
	
	protected void showWizard() {
		// Any earlier popup is unregistered first, so only the newest window stays registered as a
		// child.
		if (pWindow != null) {
			unRegisterChild(pWindow);
		}
		pWindow = new JSPopupWindow(Localization.getString("dialog.calculateReport"));
		
		// The callback passed here does nothing; the window is closed by the finnished listener
		// instead.
		CalculateReportWizard	newBuildWizard = new CalculateReportWizard(context.getScope(), null, new IJSCallback() {
			@Override
			public void callBack() {
			}
		});

		
		WizardContainer wizard =  new WizardContainer(newBuildWizard,null);
		
		newBuildWizard.addListener(new IWizard.Listener() {

			// Closes the popup when the wizard finishes.
			public void finnished() {
				pWindow.close();
			}

		});
		
		// The window is sized to 500 by 400 and registered before its content is set and it is
		// shown.
		pWindow.setWidth(500);
		pWindow.setHeight(400);
		registerChild(pWindow);
		pWindow.setContent(wizard);
		pWindow.show();


	}
}
