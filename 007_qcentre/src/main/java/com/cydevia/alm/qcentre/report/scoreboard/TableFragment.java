/*
 * Renders a two-column HTML table of items and their values, optionally wrapped in a titled panel,
 * and writes it straight to a PrintWriter. The data list holds one map per item, with a "title",
 * an optional "value" and a "children" list of maps that carry their own "title" and "value".
 * Control runs from execute through generateRuleList (only when showPanel is set) into
 * generateItemTable, then generateSections for each item row and generateReportRules for the child
 * rows under it. Header labels are collected in a field by execute before any row is printed, and
 * getOrder alternates the CSS class of the child rows.
 */
package com.cydevia.alm.qcentre.report.scoreboard;

import com.cydevia.core.util.UUID;
import com.cydevia.platform.i18n.Localization;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TableFragment implements IViewPart {

	/**
	 * Filled with the two localized column labels by execute; generateItemTable prints one header
	 * cell per entry.
	 */
	private List headers = new ArrayList();
	/**
	 * Every element must be a Map whose "children" entry is a List, because generateReportRules
	 * iterates it without a null check.
	 */
	private List data = new ArrayList();
	private String title;
	private boolean showPanel = false;


	/**
	 * Keeps the caller's list reference as given, so later changes to that list show up in the
	 * output.
	 */
	public TableFragment(String title, List data, boolean showPanel) {
		this.title = title;
		this.data = data;
		this.showPanel = showPanel;
	}
	
	
	/**
	 * The headers must be added before either branch, since both branches end in
	 * generateItemTable, which prints them.
	 */
	public void execute(PrintWriter out) {
		headers.add(Localization.getString("core.qcentre.label.item"));
		headers.add(Localization.getString("core.qcentre.label.value"));

		if (showPanel) {
			generateRuleList(out);
		} else {
			generateItemTable(out);
		}
		
		out.flush();
	}
	

	/**
	 * Nests the item table inside a pane; the closing div printed after the item table closes the
	 * div opened by HTMLUtility.getPaneDiv.
	 */
	protected void generateRuleList(PrintWriter out) {
		out.println("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
		out.println("	<tr>");
		out.println("		<td width=\"100%\">");
		out.println("		" + HTMLUtility.getPortletTable(title, title, "/cydevia/ria/images/"));
		out.println("		</td>");
		out.println("	</tr>");
		out.println("	<tr>");
		out.println("		<td width=\"100%\" style=\"height: 100%;\">");
		out.println("			" + HTMLUtility.getPaneDiv(title));
		out.println("				<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">");
		out.println("					<tr>");
		out.println("						<td width=\"100%\" valign=\"top\">");
		generateItemTable(out);
		out.println("						</td>");
		out.println("					</tr>");
		out.println("				</table>");
		out.println("			</div>");
		out.println("		</td>");
		out.println("	</tr>");
		out.println("</table>");
	}
	

	protected void generateItemTable(PrintWriter out) {
		// The UUID suffix makes the id differ on each call, and the same id is passed into every
		// toggle link of this table.
		String tableId = "items.table" + UUID.nextUUID();
	
		out.println("<table id=\"" + tableId + "\" class=\"summarylist\" height=\"100%\" width=\"100%\">");
		out.println("	<tbody>");
		out.println("		<tr>");
		for (Iterator iterator = headers.iterator(); iterator.hasNext();) {
			String header = (String) iterator.next();
			// Each header gets 50% width, which fits the two labels added by execute.
			out.println("			<th style=\"padding:2px 5px 2px 5px;\" align=\"left\" width=\"50%\">");
			out.println("				" + header);
			out.println("			</th>");
		}
		out.println("		</tr>");

		generateSections(out, tableId);
		out.println("      </tbody>");
		out.println("</table>");
	}


	/**
	 * For an item titled "Build", the toggle image gets id "Build_report", the row prefix is
	 * "Build", and its child rows become "Build_0", "Build_1" and so on. toggleList receives that
	 * image id, the table id, the row prefix and the image path.
	 */
	protected void generateSections(PrintWriter out, String tableId) {
		for (Iterator reportIter = data.iterator(); reportIter.hasNext(); ) {
			Map item = (Map) reportIter.next();
			String reportName = (String) item.get("title");
			String anchor = "<a name=\"" + reportName + "\">" + reportName + "</a>";
			String senderId = reportName + "_report";
			String rowId = reportName;
			String toggleFunction = "javascript:toggleList('" + senderId + "','" + tableId + "','" + rowId + "','" + "/cydevia/ria/images/" + "');";
	
			out.println("<tr class=\"report\">");
			out.println("	<td class=\"left\">");
			out.println("		<a href=\"" + toggleFunction + "\">" + 
									"<img name=\"hideBranch\" border=\"0\" id=\"" + senderId + "\" align=\"absmiddle\" src=\"" + "/cydevia/ria/images/" + "control/toggle_minus.gif" + "\"></img>" +
								"</a>");
			out.println("		&nbsp;<b>" + anchor + "</b>");
			out.println("	</td>");
			out.println("	<td class=\"right\">");
			String value = (String) item.get("value");
			// A missing value prints an empty bold cell instead of the text "null".
			out.println("		<b>" + (value == null ? "" : value) + "</b>");
			out.println("	</td>");
			out.println("</tr>");
	
			generateReportRules(out, item, rowId);
		}
	}


	/**
	 * ruleIndex starts at -1 and is incremented before use, so the first child row gets suffix 0.
	 * Because getOrder flips trClass before each row, starting from "first", the rows go "second",
	 * "first", "second" and so on.
	 */
	protected void generateReportRules(PrintWriter out, Map item, String rowId) {
		String trClass = "first";

		List rules = (List) item.get("children");
		int ruleIndex = -1;
		for (Iterator iterator = rules.iterator(); iterator.hasNext(); ) {
			ruleIndex++;
			Map map = (Map) iterator.next();
			String ruleTitle = (String) map.get("title");
			String url = "";
			url += "#"+ruleTitle;

			trClass = getOrder(trClass);
			String ruleRowId = rowId + "_" + ruleIndex;
			out.println("<tr onmouseover=\"selectRow(this)\" onmouseout=\"deselectRow(this)\" id=\"" + ruleRowId + "\" class=\"" + trClass + "\">");
			out.println("	<td class=\"left\">");
			out.println("		&nbsp;&nbsp;&nbsp;&nbsp;" + ruleTitle);
			out.println("	</td>");
			out.println("	<td class=\"right\" align=\"right\">");
			String ruleValue = (String) map.get("value");
			// The value is printed without a null check, so a missing value prints as "null".
			out.println(ruleValue);
			out.println("	</td>");
			out.println("</tr>");
		}
	}


	/**
	 * Any input other than "first", including null, yields "first".
	 */
	protected String getOrder(String current) {
		return "first".equals(current) ? "second" : "first";
	}

}
