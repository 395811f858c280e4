/*
 * Builds a testing-reports page with a toolbar, a summary area and a tree table that lists build
 * artifacts with their report entries as child rows. When setParameters supplies a context, the
 * policy checker is initialised. Its listener then either shows an access-denied message and hides
 * the table, or fetches TestingData from the reports service. The fetched data is stored in the
 * data field and used twice: to render the title and summary table into the container, and to
 * rebuild the tree model's root children. Selecting a row sends the browser to an artifact's
 * reports route or to a report's own URL.
 */
package com.cydevia.alm.reports.web.js;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.reports.shared.TestingData;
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

public class TestingReports extends JSPageWidget {

	/**
	 * Shared by every instance and created lazily by css().
	 */
	private static CssBundle CSSB;

	public interface CSS extends CssResource {

		String DataTable();
	}

	/**
	 * The bundle is created and its stylesheet injected on the first call only. Later calls return
	 * the same CSS instance, so the style rules are injected once.
	 */
	public static final CSS css() {
		if (CSSB == null) {
			CSSB = (CssBundle) GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	protected interface CssBundle extends ClientBundle {

		@Source("TestingReports.css")
		CSS css();
	}

	/**
	 * context and scope stay null until setParameters runs. Loading reports, the project row,
	 * artifact navigation and showWizard all read them.
	 */
	private PortalSiteContext context;
	private JTreeModel model;
	private JSTreeTable table;
	private JSToolbar toolbar;
	private HTMLComposite mainComposite;
	private HTMLComposite topComposite;
	private HTMLContainer container;
	/**
	 * Holds the most recent wizard popup so that showWizard can unregister it before creating a
	 * new one.
	 */
	private JSPopupWindow pWindow;
	private IScope scope;

	/**
	 * Written by the getProjectReports callback. renderUrl and updatePage read it, so they only
	 * run after a response has arrived.
	 */
	protected TestingData data;

	protected ToolbarButton calculateButton;

	/**
	 * The async service has to be wrapped through CydeviaRPCRB before use, because callers depend
	 * on its registered RPC callbacks.
	 */
	private final ReportsDataServiceAsync service = (ReportsDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ReportsDataService.class));

	public ReportPolicyChecker policyChecker = new ReportPolicyChecker();

	/**
	 * In the layout, mainComposite gives its 80px top region to topComposite and its middle to the
	 * table. topComposite holds the toolbar above a 150px container for the summary HTML.
	 * mainComposite and the toolbar are registered as children, and render delegates to
	 * mainComposite.
	 */
	public TestingReports(JSPageWidgetEnum widgetEnum) {
		super(widgetEnum);
		// toolbar and table are assigned by these two calls and placed by the layout code below,
		// so these calls must come first.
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
		mainComposite.addChild(topComposite, new BorderLayout.Data("top", null, "height:80px"));
		mainComposite.addChild(table, new BorderLayout.Data("middle"));
	}

	@SuppressWarnings("unchecked")
	private void createTable() {
		// The root node has an empty id and starts with no children. updatePage replaces its
		// children once data arrives.
		model = new JTreeModel(new JTreeModelNode("", null, null, true, null, true, null, null));
		JSTableColumnsModel cModel = new JSTableColumnsModel();
		// This 300px column is also registered as the tree column below, so it draws the expand
		// structure.
		JSTableColumnModel columnForTree = new JSTableColumnModel(cModel, true, true, true, 300, false, "left") {
			@Override
			public String getId() {
				return "name";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("definition.name"));

			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, Object data, IHTMLJsContainerWidget container) {
				// Artifact rows render themselves. Any other row is treated as a ReportData and
				// shows the report icon followed by its name.
				if (data instanceof JSBuildArtifact) {
					JSBuildArtifact artifact = (JSBuildArtifact) data;
					artifact.render(builder, true, true);
				} else {
					ReportData doc = (ReportData) data;
					builder.appendImage("/cydevia/ria/images/details/reports.gif", ProjectReports.css().Icon(), null, Localization.getString("report.iconTitle"));
					builder.appendText(doc.reportName);

				}
			}

		};
		cModel.columns().add(columnForTree);
		cModel.setColumnForTree(columnForTree);
		// For report rows this column shows the last-updated label. Artifact rows leave the cell
		// empty.
		cModel.columns().add(new JSTableColumnModel(cModel, true, true, true, 150, false, "left") {
			@Override
			public String getId() {
				return "lastModeTime";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("definition.updated"));

			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, Object data, IHTMLJsContainerWidget container) {
				if (!(data instanceof JSBuildArtifact)) {
					ReportData doc = (ReportData) data;
					builder.appendText(doc.lastUpdatedLabel);
				}
			}
		});
		model.addModelListener(new JTreeModel.DefaultTreeModelListener() {
			@Override
			public void nodesSelected(Set nodes) {
				// Only the first element of the selection set is used to decide where to navigate.
				JTreeModelNode node = (JTreeModelNode) nodes.iterator().next();
				Object sel = node.getData();
				if (sel instanceof JSBuildArtifact) {
					JSBuildArtifact artifact = (JSBuildArtifact) sel;
					// For example, groupId "g" and artifactId "a" give fullId "g:a" and the URL
					// "/cydevia/#/project/<projectId>/reports/g:a?buildArtifact=g:a".
					String fullId = artifact.getValue("groupId") + ":" + artifact.getValue("artifactId");
					JSUtil.setLocationHref("/cydevia/#/project/" + scope.getProjectId() + "/reports/" + fullId + "?buildArtifact=" + fullId);
				} else {
					ReportData doc = (ReportData) sel;
					JSUtil.setLocationHref(doc.reportUrl);
				}
			}
		});
		table = new JSTreeTable(model, "/cydevia/ria/images/tree/",
				cModel, true, true);
	}

	/**
	 * Returns the normal calculate-report tooltip. When the checker denies update, it returns the
	 * access-denied text instead.
	 */
	public String getUpdateTooltip() {
		String tooltip = Localization.getString("reports.button.calculateReport.tooltip");
		if (!policyChecker.canUpdate()) {
			tooltip = Localization.getString("definition.accessDenied");
		}
		return tooltip;
	}

	private void createToolbar() {
		toolbar = new JSToolbar();
		// The button starts disabled if update is not allowed when the page is built. The policy
		// listener in setParameters later sets its enabled state and tooltip again.
		calculateButton =
				new ToolbarButton(Localization.getString("reports.button.calculateReport"), "/cydevia/ria/images/details/quality_main.gif",
						getUpdateTooltip(), new IJSEventHandler() {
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
		LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
		return parameters;
	}

	@Override
	public Map<String, IExtendedParameter> getExtendedParameters() {
		return new LinkedHashMap<String, IExtendedParameter>();
	}

	@Override
	public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
	}

	/**
	 * Stores the context and scope, initialises the checker for that scope and registers a
	 * listener that reacts to policy state. Then it calls callCheck.
	 */
	@Override
	public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
		this.context = context;
		
		scope = context.getScope();
		policyChecker.init(context.getScope());
		policyChecker.addListener(new IPolicyChecker.Listener() {
			@Override
			public void stateUpdated(IPolicyChecker checker) {
				calculateButton.setEnabled(policyChecker.canUpdate());
				calculateButton.setTooltip(getUpdateTooltip());
				// Without read access, the summary container shows an access-denied message and
				// the table is hidden. Report data is not requested.
				if (!policyChecker.canRead()) {
					IHTMLJsBuilder builder = new HTMLBuilder();
					builder.appendHTML("<div style='padding:10px;height:100%;'><b>" + Localization.getString("definition.accessDenied") + "</b></div>");
					container.setHTMLContent(builder.toString());
					// sizeChanged is called after replacing the content so the parent layout
					// measures the container again.
					container.getParent().sizeChanged();
					table.setVisible(false);
				} else {
					table.setVisible(true);
					getProjectReports();
				}
			}
		});
		policyChecker.callCheck();
	}

	private void getProjectReports() {
		// The result arrives asynchronously. Until then, the table keeps its previous rows.
		service.getTestingData(context, new RPCRegisteredCallback<TestingData>() {

			@Override
			public void callback(TestingData data) {
				// The field is assigned before rendering because renderUrl and updatePage read
				// this.data, not the callback parameter.
				TestingReports.this.data = data;
				IHTMLJsBuilder builder = new HTMLBuilder();
				renderTitle(builder);
				renderUrl(builder);
				container.setHTMLContent(builder.toString());
				container.getParent().sizeChanged();
				updatePage();
			}
		});
	}

	/**
	 * Builds one open top-level row per artifact key in data.reports, with one child row per
	 * ReportData, using reportUrl as the child id. For example, two artifacts with 3 and 0 reports
	 * give two rows: one with three children and one with none. The root's children are replaced
	 * in one step at the end.
	 */
	private void updatePage() {
		List children = new ArrayList();
		for (JSBuildArtifact artifact : data.reports.keySet()) {
			JTreeModelNode row = new JTreeModelNode(artifact.getUri(), null, null, true, null, true, artifact, null);
			row.setModel(model);
			children.add(row);
			List<JTreeModelNode<ReportData>> subChildren = new ArrayList<JTreeModelNode<ReportData>>();
			for (Iterator<ReportData> i = ((Collection<ReportData>) data.reports.get(artifact)).iterator(); i.hasNext();) {
				// This local data shadows the data field inside the loop.
				ReportData data = i.next();
				JTreeModelNode<ReportData> childRow = new JTreeModelNode<ReportData>(data.reportUrl, "/cydevia/ria/images/details/reports_sub.gif",
						"/cydevia/ria/images/details/reports_sub.gif", true, null, true, data, null);
				subChildren.add(childRow);
			}
			row.setChildren(subChildren);
			row.setOpen(true);
		}
		model.getRootNode().setChildren(children);
	}

	@Override
	public Node getJDOM() {
		// No DOM node is returned. The page's markup comes from render.
		return null;
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		mainComposite.render(builder);
	}

	/**
	 * Writes an empty div and then a three-row table of project id, unit test coverage and success
	 * ratio. The coverage and success ratio values are appended as HTML, not as text.
	 */
	private void renderUrl(IHTMLJsBuilder builder) {
		builder.appendElementStart("div", null, null, null, false, null);
		builder.appendElementEnd("div");

		builder.appendTable("1", "2", css().DataTable(), null);
		builder.appendElementStart("tr", null, null, null);
		builder.appendElementStart("td", LiveDocFolderOverview.css().DataTitle(), null, null);
		builder.appendText(Localization.getString("definition.project") + Localization.getString("definition.colon"));
		builder.appendElementEnd("td");
		builder.appendElementStart("td", LiveDocFolderOverview.css().DataCell(), null, null);
		// Appending "" converts the project id to a string.
		builder.appendText(scope.getProjectId() + "");
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");

		builder.appendElementStart("tr", null, null, null);
		builder.appendElementStart("td", LiveDocFolderOverview.css().DataTitle(), null, null);
		builder.appendText(Localization.getString("report.label.unitTestCoverage") + Localization.getString("definition.colon"));
		builder.appendElementEnd("td");
		builder.appendElementStart("td", LiveDocFolderOverview.css().DataCell(), null, null);
		builder.appendHTML(data.coverage);
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");

		builder.appendElementStart("tr", null, null, null);
		builder.appendElementStart("td", LiveDocFolderOverview.css().DataTitle(), null, null);
		builder.appendText(Localization.getString("report.label.unitTestSuccessRatio") + Localization.getString("definition.colon"));
		builder.appendElementEnd("td");
		builder.appendElementStart("td", LiveDocFolderOverview.css().DataCell(), null, null);
		builder.appendHTML(data.successRatio);
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");

		builder.appendElementEnd("table");

	}

	/**
	 * Writes the title block: a folder image beside the testing label in a full-width table, with
	 * the label aligned to the bottom.
	 */
	private void renderTitle(IHTMLJsBuilder builder) {
		builder.appendElementStart("div", LiveDocFolderOverview.css().Title(), null, null);
		builder.appendTable(null, "2", null, "width:100%;height:100%");
		builder.appendElementStart("tr", null, null, null);
		builder.appendElementStart("td", null, null, null);
		builder.appendImage("/cydevia/ria/images/documents/type_big_folder.gif", LiveDocFolderOverview.css().TitleImage(), null, null);
		builder.appendElementEnd("td");
		builder.appendElementStart("td", null, "width:100%;white-space:nowrap;vertical-align:bottom;padding-bottom:7px", null);
		builder.appendText(Localization.getString("report.label.testing"));
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");
		builder.appendElementEnd("table");
		builder.appendElementEnd("div");

	}

	protected void showWizard() {
		// The previous popup is unregistered before the reference is overwritten, so it does not
		// stay a registered child.
		if (pWindow != null) {
			unRegisterChild(pWindow);
		}
		pWindow = new JSPopupWindow(Localization.getString("dialog.calculateReport"));
		CalculateReportWizard newBuildWizard = new CalculateReportWizard(context.getScope(), null, new IJSCallback() {

			@Override
			public void callBack() {

			}
		});
		WizardContainer wizard = new WizardContainer(newBuildWizard, null);
		// When the wizard finishes, the popup closes. The wizard's own callback does nothing.
		newBuildWizard.addListener(new IWizard.Listener() {

			@Override
			public void finnished() {
				pWindow.close();
			}
		});
		pWindow.setWidth(500);
		pWindow.setHeight(400);
		// The popup is registered as a child before its content is set and it is shown.
		registerChild(pWindow);
		pWindow.setContent(wizard);
		pWindow.show();
	}

	/**
	 * The parameters-changed callback is ignored, since the page has no parameters to report.
	 */
	@Override
	public void setParametersChangedCallback(IJSCallback callback) {

	}
}
