/*
 * Builds the HTML for the recent test runs macro. render first returns a localized notice instead
 * of a table when the page is in compare, document-editor or history mode. Otherwise it opens one
 * table and writes three rows per test run from the parameters' run list. It then adds a final row
 * linking to the full, filtered test-run list. All rows go into the single oldWiki HTML builder
 * created in the constructor, and render returns that builder's text, so an instance serves one
 * render call. The project's test-result enumeration, also fetched at construction, drives the
 * per-result counts.
 */
package com.cydevia.alm.ui.server.wiki.recenttestruns;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.PortalLinkBuilder;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Collection;

public class RecentTestrunsMacroRenderer {
	private final RecentTestrunsParameters parameters;
	private IHTMLBuilder builder;
	private IEnumeration resultEnumeration;

	public RecentTestrunsMacroRenderer(RecentTestrunsParameters parameters) {
		this.parameters = parameters;
		// Created once per renderer; render appends to it and returns its whole content, so a
		// second render call would repeat the table.
		this.builder = (IHTMLBuilder) ServerUiContext.getInstance().createHtmlBuilderFor().oldWiki();
		this.resultEnumeration = parameters.getResultEnumeration();
	}

	public String render() {

		// The mode checks run in this order and the first match returns its notice, so a page in
		// both compare and history mode shows the compare message.
		if (parameters.getContext().isInCompareMode()) {
			return Localization.getString("macro.testing.recent-testruns.macroIsNotAvailableInCompare");
		} else if (parameters.getContext().isInDocumentEditor()) {
			return Localization.getString("macro.testing.recent-testruns.macroIsNotAvailableInDoc");
		} else if (parameters.getContext().isInHistoryMode()) {
			return Localization.getString("macro.testing.recent-testruns.macroIsNotAvailableInHistory");
		}
		HtmlTagBuilder table = builder.append().table();
		table.attributes().border("").width("100%").style("font-size: 11px;");

		// Calling getTestRuns makes the parameters object run its query on first use.
		Collection<ITestRun> testRuns = parameters.getTestRuns();

		for (ITestRun testRun : testRuns) {
			generateRow(table, testRun);
		}
		// The bottom link row is added even when no runs were listed, and then carries the
		// no-records text.
		renderBottomLink(table);
		table.finished();
		return builder.toString();
	}

	private void renderUser(HtmlTagBuilder parent, ITestRun testRun) {
		IUser user = testRun.getAuthor();
		if (user != null) {
			// The author is drawn into a separate builder because the object renderer writes to an
			// IHTMLBuilder; its output is then inserted into the cell as raw HTML.
			IHTMLBuilder localBuilder = builder.createNewBuilder();
			PObjectDataProvider.transformInstanceForRendering(user).render(localBuilder, false, true);

			parent.append().html(localBuilder.toString());
		}
	}

	private void renderTestRun(HtmlTagBuilder parent, ITestRun testRun) {
		String testRunStyle = "color:#006DD9; font-size: 18px; ";
		String label = PObjectDataProvider.transformInstanceForRendering(testRun).getLabel();

		HtmlTagBuilder a = parent.append().tag().a();
		PortalLinkBuilder portalLink = builder.getContext().createPortalLink();
		// The link uses the macro's project id from the parameters, not a project read from the
		// test run itself.
		PortalLink link = portalLink.project(parameters.getProjectId()).testRun(testRun.getId());
		a.attributes().href(link).target("_blank").style(testRunStyle);
		a.append().text(label);
	}

	private void renderStatus(HtmlTagBuilder parent, ITestRun testRun) {
		IEnumOption status = testRun.getStatus();
		// With no status the color is empty, so the square gets an empty background-color and no
		// icon is drawn.
		String color = status == null ? "" : status.getProperties().getProperty("color");
		String rectangle = "border-radius:3px; background-color:" + color + ";"; 
		
		if (status != null) {
			String iconURL = status.getProperty("iconURL");
			// The icon is added only when the URL yields a link; its relative offsets place it
			// over the colored square written just after it.
			HtmlLink link = HtmlLinkFactory.fromEncodedUrl(iconURL);
			if (link != null) {
				HtmlTagBuilder img = parent.append().tag().img();
				img.attributes().src(link).style("position:relative; left:18px;top:36px; ");
				img.finished();
			}
		}
		HtmlTagBuilder div = parent.append().tag().div();
		div.attributes().style("height:46px; width:52px; " + rectangle).className(
				"cydevia-recent-testruns-macro-status-background");
	}

	private void renderTimestamp(HtmlTagBuilder parent, ITestRun testRun) {
		String formatDateAndTime = Localization.getString("macro.testing.recent-testruns.created", JSSharedUtil.formatDateAndTime(testRun.getCreated()));
		parent.append().text(formatDateAndTime);
	}

	private void renderResults(HtmlTagBuilder parent, ITestRun testRun) {
		// first stays true until a count is written, so commas are placed only between entries.
		boolean first = true;
		String total = Localization.getString("macro.testing.recent-testruns.total", testRun.getRecordsCount() + "");
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (Object object : resultEnumeration.getAllOptions()) {
			IEnumOption option = (IEnumOption) object;
			int recordsCount = testRun.getRecordsCount(option.getId());
			if (recordsCount > 0) {
				if (!first) {
					sb.append(", ");
				}
				sb.append(recordsCount).append(" ").append(option.getName());
				first = false;
			}
		}
		sb.append(")");
		String message = sb.toString();
		// A message longer than two characters means at least one count was added; a bare "()" is
		// dropped. Example: 3 Passed and 1 Failed give total text followed by "(3 Passed, 1
		// Failed)".
		parent.append().text(total + (message.length() > 2 ? message : ""));
	}

	private void generateRow(HtmlTagBuilder parent, ITestRun testRun) {
		// Each run uses three rows over three columns: status cell spanning two rows plus the
		// author across two columns, then the run link across two columns, then an empty cell, the
		// timestamp and the results, all with a bottom border.
		HtmlTagBuilder tr = addTR(parent);
		HtmlTagBuilder td = addTD(tr);
		td.attributes().rowspan("2").style("padding-right:12px;padding-left:12px;vertical-align:top;padding-top:12px;");
		renderStatus(td, testRun);
		td = addTD(tr);
		td.attributes().colspan("2").style("padding-right:12px;padding-left:12px;vertical-align:top;padding-top:12px;");
		renderUser(td, testRun);
		tr = addTR(parent);
		td = addTD(tr);
		td.attributes().colspan("2").style("padding-right:12px;padding-left:12px;vertical-align:top;");
		renderTestRun(td, testRun);
		tr = addTR(parent);
		td = addTD(tr);
		td.attributes().style("white-space:nowrap;border-bottom:1px solid #D2D7DA;padding-right:12px;padding-left:12px;");
		td.append().text(""); // do not skip
		td = addTD(tr);
		String grayColor = "color:#757575; ";
		td.attributes().style("white-space:nowrap;border-bottom:1px solid #D2D7DA;padding-right:12px;padding-left:12px;" + grayColor + "vertical-align:top;padding-bottom:12px;");
		renderTimestamp(td, testRun);
		td = addTD(tr);
		// The results cell takes width 100% so it absorbs the spare table width while the other
		// cells keep nowrap sizes.
		td.attributes().style("white-space:nowrap;border-bottom:1px solid #D2D7DA;padding-right:12px;padding-left:12px;" + grayColor + "vertical-align:top;padding-bottom:12px;").width("100%");
		renderResults(td, testRun);
	}

	private HtmlTagBuilder addTD(HtmlTagBuilder tr) {
		return tr.append().tag().td();
	}

	private HtmlTagBuilder addTR(HtmlTagBuilder parent) {
		return parent.append().tag().tr();
	}

	private void renderBottomLink(HtmlTagBuilder parent) {
		HtmlTagBuilder tr = addTR(parent);
		HtmlTagBuilder td = addTD(tr);
		td.attributes().colspan("3").style("text-align: center; ");
		int all = parameters.getTotalCount();
		int top = parameters.getTop();

		String linkText;
		if (all > 0) {
			// Shows how many runs were listed out of all matches; with top 50 and 120 matches it
			// reads 50 of 120, with 30 matches 30 of 30.
			int actual = Math.min(top, all);
			linkText = Localization.getString("macro.testing.recent-testruns.numberOfRecords", actual + "", all + "");
		} else {
			linkText = Localization.getString("macro.testing.recent-testruns.noRecords");
		}

		generateLink(td, linkText);
	}

	private void generateLink(HtmlTagBuilder td, String buttonName) {
		HtmlTagBuilder a = td.append().tag().a();
		String projectId = parameters.getProjectId();
		String status = parameters.getStatus();
		Integer executed = parameters.getExecuted();
		String query = parameters.getQuery();
		// The link carries the same status, executed and query filters as the macro, so the opened
		// list matches what was counted; absent filters are passed on as null.
		PortalLink link = builder.getContext().createPortalLink().project(projectId).testRuns().status(status).executed(executed).query(query);
		a.attributes().href(link).target("_blank");

		a.append().text(buttonName);
	}
}
