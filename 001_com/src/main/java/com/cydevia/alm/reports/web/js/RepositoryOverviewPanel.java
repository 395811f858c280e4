/*
 * Shows a repository summary for a project scope: the commit and file totals, and a table of the
 * most recently loaded revisions. The base panel's refresh flow calls runReportRefresh, which asks
 * the reports RPC service for the overview data. When the returned data exists, the base class
 * passes it to show, which builds the HTML and writes it into mainDiv. createMoreCallback gives
 * the footer a "more" action that opens the project's repository browser.
 */
package com.cydevia.alm.reports.web.js;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.reports.shared.RepositoryOverviewData;
import com.cydevia.alm.ui.client.reports.ReportsDataService;
import com.cydevia.alm.ui.client.reports.ReportsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.treetable.ITableCss;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.Iterator;

/**
 * Panel showing the repository overview data.
 */
public class RepositoryOverviewPanel extends SimplePanel {

	/**
	 * GWT RPC service
	 */
	private final ReportsDataServiceAsync service = (ReportsDataServiceAsync) CydeviaRPCRB
			.setTo(GWT.create(ReportsDataService.class));

	/***
	 * 
	 * @param scope
	 *            scope
	 */
	public RepositoryOverviewPanel(final IScope scope) {
		// Passes "repoanalysis" as the calculation name that the base class sends with update
		// requests, and true so the status footer is added to the panel.
		super(scope, "repoanalysis", true);
	}

	@Override
	protected IJSCallback createMoreCallback() {
		// The footer calls this when its "more" action is used; the route is built at that moment,
		// so it uses the scope's project id at click time.
		return new IJSCallback() {
			
			@Override
			public void callBack() {
				// Opens the repository browser on its revision list tab with a revision count of
				// 20.
				String hash = "/project/" + scope.getProjectId()
						+ "/repository/browser?revcount=20&tab=revisionList"; 
				NavigationControler.getTopInstance().navigate(hash);
			}
		};
		
	}
	
	/**
	 *
	 * @see com.cydevia.alm.reports.web.js.SimplePanel#show(com.cydevia.alm.reports.shared.ReportData)
	 */
	@Override
	public void show(final ReportData data) {
		// The cast relies on the refresh going through getRepoOverviewData; other ReportData
		// subclasses would throw ClassCastException here.
		RepositoryOverviewData dt = (RepositoryOverviewData) data;

		HTMLBuilder builder = new HTMLBuilder();
		// Outer two-column table: each row pairs a bold, localized label cell with a value cell.
		builder.appendTable("2", "0", null, "height:100%;width:100%");
		builder.appendElementStart("tr", null, null, null);
		builder.appendCellStart(null, null, "left", null, null,
				"font-weight:bold;padding-top:3px;");
		builder.appendText(Localization.getString("report.repository.totalCommits")
				+ Localization.getString("definition.colon"));
		builder.appendElementEnd("td");
		builder.appendCellStart(null, null, "left", null, null, null);
		// -1 marks a total that is not available and shows the localized "not available" text
		// instead; any other value, including 0, is printed as a number.
		if (dt.totalCommits == -1)
			builder.appendText(Localization.getString("report.repository.notAvailable"));
		else
			builder.appendText("" + dt.totalCommits);
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");

		builder.appendElementStart("tr", null, null, null);
		builder.appendCellStart(null, null, "left", null, null,
				"font-weight:bold;padding-top:3px;");
		builder.appendText(Localization.getString("report.repository.totalFiles")
				+ Localization.getString("definition.colon"));
		builder.appendElementEnd("td");
		builder.appendCellStart(null, null, "left", null, null, null);
		if (dt.totalFiles == -1)
			builder.appendText(Localization.getString("report.repository.notAvailable"));
		else
			builder.appendText("" + dt.totalFiles);
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");

		builder.appendElementStart("tr", null, null, null);
		builder.appendCellStart(null, null, "left", null, null,
				"font-weight:bold;padding-top:3px;");
		// The number of loaded revisions picks the label. For example, 0 gives the "last five
		// revisions" label with a "not available" value, 1 gives the singular label, and 3 gives
		// the lastXRevisions text filled with "3".
		int last = dt.revisions.fullLoadedItems.size();
		if (last <= 0)	
			builder.appendText(Localization.getString("report.repository.lastFiveRevisions")
					+ Localization.getString("definition.colon"));
		else if(last == 1) 
			builder.appendText(Localization.getString("report.repository.lastRevision")
					+ Localization.getString("definition.colon"));
		else 
			builder.appendText(Localization.getString("report.repository.lastXRevisions", Integer.toString(last)) 
					+ Localization.getString("definition.colon"));
		builder.appendElementEnd("td");		
		builder.appendCellStart(null, null, "left", null, null, null);
		if (last <= 0)	
			builder.appendText(Localization.getString("report.repository.notAvailable"));
		else
			builder.appendText("");
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");

		// The revision table is nested in one row whose cell spans both outer columns.
		if (last > 0) { //if revisions exist, recently changed revisions table is shown 		
			builder.appendElementStart("tr", null, null, null);
			builder.appendCellStart("2", null, "left", null, null, null);
		
			builder.appendTable("0", "3", ITableCss.css().MainTable(),
					"table-layout:fixed;");
	
			builder.appendElementStart("tr", null, ITableCss.css().Headers(), null);
			// headers revision
			builder.appendCellStart(null, null, null, null,
					ITableCss.css().HeadersCell(), "white-space:nowrap;");
			builder.appendElementStart("div", null, "overflow:hidden;width:100%;",
					null);
			builder.appendText(Localization.getString("definition.revision"));
			builder.appendElementEnd("div");
			builder.appendElementEnd("td");
			// headers date created
			builder.appendCellStart(null, null, null, null, ITableCss.css().HeadersCell(), "white-space:nowrap;width:110px;");
			builder.appendText(Localization.getString("definition.created"));
			builder.appendElementEnd("td");
			// headers author
			builder.appendCellStart(null, null, null, null, ITableCss.css().HeadersCell(), "white-space:nowrap;width:100px;");
			builder.appendText(Localization.getString("definition.author"));
			builder.appendElementEnd("td");
			builder.appendElementEnd("tr");
			
			// Rows alternate styles: the flag is toggled before each row, so rows 1, 3, 5 get Cell
			// and rows 2, 4 get CellSecond.
			String cellStyle = ITableCss.css().Cell();
			String cellSecondStyle = ITableCss.css().CellSecond();
			String currentStyle = cellStyle;
			Iterator iterator = dt.revisions.fullLoadedItems.iterator();
			boolean fisrt = true;
			while (iterator.hasNext()) {
				if (fisrt) {
					currentStyle = cellStyle;
				} else {
					currentStyle = cellSecondStyle;
				}
				fisrt = !fisrt;
	
				JSRevision wi = (JSRevision) iterator.next();
				builder.appendElementStart("tr", null, currentStyle.toString(), null);
	
				builder.appendCellStart(null, null, null, null, currentStyle.toString(), "white-space:nowrap;width:100%;");
				builder.appendElementStart("div", null, "overflow:hidden;width:100%;", null);
				// The revision renders itself first; its message follows with a " - " separator,
				// or nothing when the message is null.
				wi.render(builder, true, true);
	
				String title = wi.getMessage();
				if (title == null) {
					title = "";
				} else {
					title = " - " + title;
				}
				builder.appendText(title);
				builder.appendElementEnd("div");
				builder.appendElementEnd("td");
	
				builder.appendCellStart(null, null, null, null, currentStyle.toString(), "white-space:nowrap;");
				builder.appendElementStart("div", null, "overflow:hidden;width:100%;",null);
				// Created date and author are drawn through the shared renderer factory, with
				// different first flags for each.
				JSRendererFactory.getInstance().render(builder, wi.getCreated(), false, true);
				builder.appendElementEnd("div");
				builder.appendElementEnd("td");
	
				builder.appendCellStart(null, null, null, null, currentStyle.toString(), "white-space:nowrap;");
				builder.appendElementStart("div", null, "overflow:hidden;width:100%;",	null);
				JSRendererFactory.getInstance().render(builder, wi.getAuthor(), true, true);
				builder.appendElementEnd("div");
				builder.appendElementEnd("td");
	
				builder.appendElementEnd("tr");
			}
		} 
		builder.appendElementEnd("table");		
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");
		
		builder.appendElementEnd("table");
		// Replaces all of mainDiv's content, including the progress loader that startProgress put
		// there before the request. The base show is called only after this.
		mainDiv.setInnerHTML(builder.toString());
		super.show(data);
	}

	@Override
	protected void runReportRefresh(final RPCRegisteredCallback<ReportData> callback)
			throws Exception {
		// The base class supplies the callback. It drops results once the panel is no longer
		// registered with its parents, and otherwise passes them to dataLoaded.
		service.getRepoOverviewData(scope, callback);
	}
}
