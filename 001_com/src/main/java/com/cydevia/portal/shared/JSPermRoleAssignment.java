/*
 * Pairs one role with a yes/no grant flag for permission lists, and renders that pair as a label,
 * an inline span or a row of a two-column table. The grant is kept as the string "yes" or "no" and
 * read through isGranted, which for field permissions also requires the assignment to be
 * modifiable. Table output is assembled from static HTML fragments that prepareHTML builds once
 * and every instance shares. A complete table is renderTableStart, renderTableHeaderRow, one
 * renderTableDataRow per item, then renderTableEnd.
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
public class JSPermRoleAssignment extends JSListItem implements IJSUIValue {
	public JSRole role;
	
	// Holds "yes" or "no" once setGranted has run. It stays null after the no-argument constructor
	// until set, and equals, getLabel and render read it as it is.
	private String granted;
	private boolean inherited = true;
	private boolean canModify = true;
	// When true, isGranted reports a grant only if canModify is also true.
	private boolean isFieldPermission = false;
	
	public JSPermRoleAssignment() {
		super();
	}

	public JSPermRoleAssignment(JSRole role, boolean g) {
		super();
		this.role = role;
		setGranted(g);
	}
	
	public JSPermRoleAssignment(JSRole role, boolean g, boolean isFieldPerm, boolean modifiable) {
		super();
		this.role = role;
		this.canModify = modifiable;
		this.isFieldPermission = isFieldPerm;
		setGranted(g);
	}
	
	public boolean isGranted() {
		boolean grant = "yes".equals(granted);
		// Example: a field permission with granted "yes" but canModify false reports false, while
		// a non-field one reports true. The canModify field is read here, not the canModify()
		// method, so the admin rule below does not apply.
		return isFieldPermission ? (grant && canModify) : grant;
	}
	
	public void setGranted(boolean g) {
		this.granted = g ? "yes" : "no";
	}

	public boolean isProjectRole() {
		// Tests the id from getUserId, so an unresolvable role is judged by its label. For
		// example, the id "project_lead" gives true.
		return getUserId().startsWith("project_");
	}

	@Override
	public boolean equals(Object obj) {
		// The base comparison is combined with the role and the grant. If obj is another type, the
		// cast throws and the catch returns false.
		boolean result = super.equals(obj);
		try {
			JSPermRoleAssignment ra = (JSPermRoleAssignment) obj;
			return result 
				&& JSSharedUtil.areEqual(role, ra.role) 
				&& String.valueOf(granted).equals(String.valueOf(ra.granted));
		}
		catch (Exception e) {
			return false;
		}
	}

	public String getUserId() {
		// Null when there is no role; an unresolvable role yields its label in place of an id.
		return role != null ? (role.isUnresolvable() ? role.getUnresolvableLabel() : role.getId()) : null;
	}

	@Override
	public boolean isModified() {
		// Returns false unconditionally, so this value never reports pending changes.
		return false;
	}

	@Override
	public Object myClone() {
		// Besides the base values, role, granted, inherited, canModify and isFieldPermission are
		// copied.
		JSPermRoleAssignment result = new JSPermRoleAssignment();
		super.copyValuesTo(result);
		result.role = role != null ? (JSRole) role.myClone() : null;
		result.granted = granted; 
		result.inherited = inherited;
		result.canModify = canModify;
		result.isFieldPermission = isFieldPermission;
		return result;
	}
	
	@Override
	public String toString() {
		return "JSPermRoleAssignment[" + JSRendererFactory.getInstance().getLabel(role) + ": " + granted + "]";
	}

	public String getIconUrl() {
		return "/cydevia/ria/images/columns_checked.gif";
	}

	public String getLabel() {
		// Example: role label "Dev" with grant "yes" gives "Dev = yes"; a null role gives " =
		// yes".
		String result = "";
		if (this.role != null) result += this.role.getLabel();
		result += " = ";
		if (this.granted != null) result += this.granted;
		return result;
	}

	public String getTooltip() {
		return getLabel();
	}

	public void render(IHTMLBuilder b, boolean link, boolean tooltip) {
		if (role == null) return;
		b.appendElementStart("span", null, null, null);
		role.render(b, link, tooltip, 0);
		b.appendText(" = " + granted);
		b.appendElementEnd("span");
	}
	
	public void renderHeaderTitle(IHTMLBuilder b, boolean link) {
		if (role == null) return;
		role.render(b, link, true);
		if (isGranted()) { 
			b.appendImage("/cydevia/ria/images/columns_checked.gif", null, "vertical-align:middle", Localization.getString("permissions.label.granted"));
		}
	}

	// --- static html elements ---
	private static String headerHTML;
	// html0 opens a row and its role cell, and html1 closes that cell and opens the grant cell. A
	// data row is therefore html0, the role, html1, an optional check image, then the closing
	// tags.
	private static String html0;
	private static String html1;

	// Builds the header row and both row fragments on the first call only, guarded by headerHTML
	// being null. Localized texts are captured then and reused on later calls. Clearing the
	// builder between fragments keeps each string separate.
	private static void prepareHTML(IHTMLBuilder X) {
		if (headerHTML == null) {
			IHTMLBuilder b = X.createNewBuilder();
			b.appendHTML("<tr>");
			b.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
			b.appendText(Localization.getString("definition.role"));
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
		if (this.role != null) {
			renderOverflowContainerStart(X);
			this.role.render(X, useLinks, true);
			renderOverflowContainerEnd(X);
		}
		X.appendHTML(html1);
		// The check image appears only when isGranted is true; otherwise the grant cell is left
		// empty.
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

	// The role is wrapped in an overflow-hidden div only for builders reporting those browsers.
	// Start and end test the same condition, so the tags stay balanced.
	private void renderOverflowContainerStart(IHTMLBuilder X) {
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
		// A fixed layout at full width lets the header's 100% and 50px column widths hold
		// regardless of cell content.
		extra = "table-layout:fixed;";
		X.appendTable("0", "0", null, "border-collapse:collapse;width:100%;" + extra);
	}
	
	public void renderShort(IHTMLBuilder b, boolean link) {
		render(b, link, true);
	}
	
	public void render(IHTMLBuilder b, boolean useLinks, boolean linksTargetBlank, int style) {
		if (role == null) return;
		b.appendElementStart("span", null, "white-space:nowrap", null);
		// Styles 1 and 4 and any unlisted value mark a grant with the check image; styles 2 and 3
		// append the plain text " granted" instead.
		switch (style) {
		case 1:
		case 4:
			role.render(b, useLinks, linksTargetBlank, style);
			if (isGranted()) { 
				b.appendImage("/cydevia/ria/images/columns_checked.gif", null, "vertical-align:middle", Localization.getString("permissions.label.granted"));
			}
			break;
		case 2:
		case 3:
			role.render(b, useLinks, linksTargetBlank, style);
			if (isGranted()) { 
				b.appendText(" granted");
			}
			break;
		default:
			role.render(b, useLinks, linksTargetBlank, style);
			if (isGranted()) { 
				b.appendImage("/cydevia/ria/images/columns_checked.gif", null, "vertical-align:middle", Localization.getString("permissions.label.granted"));
			}
			break;
		}
		b.appendElementEnd("span");
	}
	
	public void setInherited(boolean isInerited) {
		this.inherited = isInerited;
	}
	public boolean isInherited() {
		return this.inherited;
	}

	public JSRole getRole() {
		return this.role;
	}

	public boolean canModify() { 
		// Returns false for the role with id "admin" or when the assignment was built as not
		// modifiable; otherwise returns true.
		if ("admin".equals(role.getId()) || !canModify) {
			return false;
		}
		else {
			return true;
		}
	}

}
