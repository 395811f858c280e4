/*
 * Pairs one user with a yes/no grant flag for permission lists, and renders it as a label, an
 * inline span or a row of a two-column table whose header names the user column. The grant is
 * stored as the string "yes" or "no", and isGranted simply tests for "yes". Table HTML comes from
 * static fragments that prepareHTML builds once and all instances share. A full table is
 * renderTableStart, renderTableHeaderRow, one renderTableDataRow per item, then renderTableEnd.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.List;

@SuppressWarnings({"serial", "rawtypes"})
public class JSPermUserAssignment extends JSListItem implements IJSUIValue {
	public JSUser user;
	
	// Null after the no-argument constructor until setGranted runs; otherwise "yes" or "no".
	private String granted;
	
	public JSPermUserAssignment() {
		super();
	}

	public JSPermUserAssignment(JSUser user, boolean g) {
		super();
		this.user = user;
		setGranted(g);
	}
	
	public boolean isGranted() {
		return "yes".equals(granted);
	}
	
	public void setGranted(boolean g) {
		this.granted = g ? "yes" : "no";
	}
	
	@Override
	public boolean equals(Object obj) {
		// If obj is not this type, the cast fails and the catch turns that into false.
		// String.valueOf lets two unset grants compare as equal.
		boolean result = super.equals(obj);
		try {
			JSPermUserAssignment ra = (JSPermUserAssignment) obj;
			return result 
				&& JSSharedUtil.areEqual(user, ra.user) 
				&& String.valueOf(granted).equals(String.valueOf(ra.granted));
		}
		catch (Exception e) {
			return false;
		}
	}

	public String getUserId() {
		// Null without a user; for an unresolvable user, the label stands in for the id.
		return user != null ? (user.isUnresolvable() ? user.getUnresolvableLabel() : user.getId()) : null;
	}

	@Override
	public boolean isModified() {
		return false;
	}

	@Override
	public Object myClone() {
		JSPermUserAssignment result = new JSPermUserAssignment();
		super.copyValuesTo(result);
		// The user is cloned too, so the copy does not share that object. Granted is an immutable
		// string and can be shared.
		result.user = user != null ? (JSUser) user.myClone() : null;
		result.granted = granted; 
		return result;
	}
	
	@Override
	public String toString() {
		return "JSPermUserAssignment[" + JSRendererFactory.getInstance().getLabel(user) + ": " + granted + "]";
	}

	public String getIconUrl() {
		return "/cydevia/ria/images/columns_checked.gif";
	}

	public String getLabel() {
		String result = "";
		if (this.user != null) result += this.user.getLabel();
		result += " = ";
		// Example: user label "Tester" and grant "no" give "Tester = no".
		if (this.granted != null) result += this.granted;
		return result;
	}

	public String getTooltip() {
		return getLabel();
	}

	public void render(IHTMLBuilder b, boolean link, boolean tooltip) {
		if (user == null) return;
		b.appendElementStart("span", null, null, null);
		user.render(b, link, tooltip, 0);
		b.appendText(" = " + granted);
		b.appendElementEnd("span");
	}
	
	public void renderHeaderTitle(IHTMLBuilder b, boolean link) {
		if (user == null) return;
		user.render(b, link, true);
		if (isGranted()) { 
			b.appendImage("/cydevia/ria/images/columns_checked.gif", null, "vertical-align:middle", Localization.getString("permissions.label.granted"));
		}
	}

	// --- static html elements ---
	private static String headerHTML;
	private static String html0;
	private static String html1;

	// Built once while headerHTML is null, then reused for every instance and call. headerHTML is
	// the whole header row, html0 opens a row and the user cell, and html1 closes it and opens the
	// grant cell. Localized texts are fixed at that first call.
	private static void prepareHTML(IHTMLBuilder X) {
		if (headerHTML == null) {
			IHTMLBuilder b = X.createNewBuilder();
			b.appendHTML("<tr>");
			b.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
			b.appendText(Localization.getString("definition.user"));
			b.appendHTML("</th>");
			b.appendElementStart("th", getDataTableHeaderStyle(), "width:50px;" + Styles.TABLE_HEADER_STYLE, null);
			b.appendText(Localization.getString("permissions.label.granted"));
			b.appendHTML("</th></tr>");
			headerHTML = b.toString();
			b.clear();
			b.appendHTML("<tr>");
			b.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
			html0 = b.toString();
			b.clear();
			b.appendHTML("</td>");
			b.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
			html1 = b.toString();
		}
	}

	public void renderTableDataRow(IHTMLBuilder X, List keys, boolean useLinks, boolean useWrapping) {
		prepareHTML(X);
		X.appendHTML(html0);
		if (this.user != null) {
			renderOverflowContainerStart(X);
			this.user.render(X, useLinks, true);
			renderOverflowContainerEnd(X);
		}
		X.appendHTML(html1);
		// Without a grant, the grant cell stays empty before the row is closed.
		if (isGranted()) {
			X.appendImage("/cydevia/ria/images/columns_checked.gif", null, null, Localization.getString("permissions.label.granted"));
		}
		X.appendHTML("</td></tr>");
	}

	private void renderOverflowContainerEnd(IHTMLBuilder X) {
		if (X.isFF() || X.isMSIE()) {
			X.appendHTML("</div>");
		}
	}

	private void renderOverflowContainerStart(IHTMLBuilder X) {
		// Wraps the user in an overflow-hidden div only for builders reporting those browsers. The
		// end method uses the same test, so the tags match.
		if (X.isFF() || X.isMSIE()) {
			X.appendElementStart("div", null, "overflow:hidden;", null);
		}
	}

	public void renderTableHeaderRow(IHTMLBuilder X, List keys, boolean useWrapping) {
		prepareHTML(X);
		X.appendHTML(headerHTML);
	}

	public void renderTableEnd(IHTMLBuilder X) {
		X.appendElementEnd("table");
	}

	public void renderTableStart(IHTMLBuilder X) {
		String extra = "";
		extra = "table-layout:fixed;";
		// A fixed layout keeps the 100% and 50px column widths set in the header row.
		X.appendTable("0", "0", null, "border-collapse:collapse;width:100%;" + extra);
	}
	
	public void renderShort(IHTMLBuilder b, boolean link) {
		render(b, link, true);
	}
	
	public void render(IHTMLBuilder b, boolean useLinks, boolean linksTargetBlank, int style) {
		if (user == null) return;
		b.appendElementStart("span", null, "white-space:nowrap", null);
		// Styles 1 and 4 and any unlisted value add the check image for a grant; styles 2 and 3
		// add the text " granted".
		switch (style) {
		case 1:
		case 4:
			user.render(b, useLinks, linksTargetBlank, style);
			if (isGranted()) { 
				b.appendImage("/cydevia/ria/images/columns_checked.gif", null, "vertical-align:middle", Localization.getString("permissions.label.granted"));
			}
			break;
		case 2:
		case 3:
			user.render(b, useLinks, linksTargetBlank, style);
			if (isGranted()) { 
				b.appendText(" granted");
			}
			break;
		default:
			user.render(b, useLinks, linksTargetBlank, style);
			if (isGranted()) { 
				b.appendImage("/cydevia/ria/images/columns_checked.gif", null, "vertical-align:middle", Localization.getString("permissions.label.granted"));
			}
			break;
		}
		b.appendElementEnd("span");
	}

}
