/*
 * Pairs a role with a permission string and shows that pair in three forms: a label, inline HTML,
 * or one row of a four-column table (role, read, read and write, deny). The permission string is
 * read character by character. A 'r' makes isR true and a 'w' makes isW true, and a non-null
 * string holding neither counts as deny, so the three flags are derived rather than stored. Table
 * output is stitched together from HTML fragments that prepareHTML builds once into static fields,
 * and every instance reuses them afterwards. Both renderTableHeaderRow and renderTableDataRow call
 * prepareHTML first, so either one may run first.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.List;

public class JSRoleAssignment extends JSListItem implements IJSUIValue, IAccessRightsHolder {

    /**
     * Public and may be null. The render methods then write no role (most write nothing at all),
     * and getUserId returns null.
     */
    public JSRole role;
    /**
     * Holds permission letters such as "r" or "rw". An empty string means deny, and null means no
     * setting, for which isR, isW and isD are all false.
     */
    private String perms;

    public JSRoleAssignment() {
    }

    public JSRoleAssignment(JSRole role, String perms) {
        this.role = role;
        this.perms = perms;
    }

    public boolean isR() {
        if (perms != null && perms.indexOf('r') >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Passing true replaces the whole string with "r", which drops any 'w'. Passing false leaves
     * perms unchanged.
     */
    public void setR(boolean r) {
        perms = r ? "r" : perms;
    }

    public boolean isW() {
        if (perms != null && perms.indexOf('w') >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Passing false is not ignored here: it sets "r", so setW(false) on a deny assignment ("")
     * turns it into read.
     */
    public void setW(boolean w) {
        perms = w ? "rw" : "r";
    }

    /**
     * Example: perms "" gives true and "rw" gives false. A null perms gives false because the null
     * check comes first.
     */
    public boolean isD() {
        if (perms != null && !(isR() || isW())) {
            return true;
        }
        return false;
    }

    public void setD(boolean d) {
        perms = d ? "" : perms;
    }

    /**
     * Tests the prefix of getUserId, which for an unresolvable role is its unresolvable label
     * rather than its id.
     */
    @Override
    public boolean isProjectRole() {
        return getUserId().startsWith("project_");
    }

    @Override
    public boolean equals(Object object) {
        // super.equals is computed before the cast so the inherited list-item state takes part. A
        // non-JSRoleAssignment argument throws ClassCastException, which is caught and yields
        // false. String.valueOf lets two null perms compare equal.
        boolean superResult = super.equals(object);
        try {
            JSRoleAssignment o = (JSRoleAssignment) object;
            if (superResult && JSSharedUtil.areEqual(role, o.role) && String.valueOf(perms).equals(String.valueOf(o.perms))) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public String getUserId() {
        // A null role gives null. An unresolvable role gives its unresolvable label, and any other
        // role gives its id.
        return role != null ? role.isUnresolvable() ? role.getUnresolvableLabel() : role.getId() : null;
    }

    @Override
    public String getPerms() {
        return perms;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public Object myClone() {
        JSRoleAssignment result = new JSRoleAssignment();
        super.copyValuesTo(result);
        // The role is cloned so that edits to the copy's role do not reach this one. perms is a
        // String and can be shared because strings are immutable.
        result.role = role != null ? (JSRole) role.myClone() : null;
        result.perms = perms;
        return result;
    }

    @Override
    public String toString() {
        return "JSRoleAssignment[" + JSRendererFactory.getInstance().getLabel(role) + ": " + perms + "]";
    }

    @Override
    public String getIconUrl() {
        return "/cydevia/ria/images/columns_checked.gif";
    }

    @Override
    public String getLabel() {
        // Example: role label "Admin" with perms "rw" gives "Admin = rw". A null role and null
        // perms still give " = ".
        String result = "";
        if (role != null) {
            result += role.getLabel();
        }
        result += " = ";
        if (perms != null) {
            result += perms;
        }
        return result;
    }

    @Override
    public String getTooltip() {
        return getLabel();
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        if (role == null) {
            return;
        }
        builder.appendElementStart("span", null, null, null);
        role.render(builder, withLink, withTooltip, 0);
        builder.appendText(" = " + perms);
        builder.appendElementEnd("span");
    }

    /**
     * Draws one check image for each true flag, so "rw" shows both the read image and the
     * read-and-write image.
     */
    public void renderHeaderTitle(IHTMLBuilder builder, boolean withLink) {
        if (role == null) {
            return;
        }
        role.render(builder, withLink, true);
        if (isR()) {
            builder.appendImage("/cydevia/ria/images/columns_checked.gif", null, "vertical-align:middle", Localization.getString("administration.userManagement.read"));

        }
        if (isW()) {
            builder.appendImage("/cydevia/ria/images/columns_checked.gif", null, "vertical-align:middle", Localization.getString("administration.userManagement.readAndWrite"));

        }
        if (isD()) {
            builder.appendImage("/cydevia/ria/images/columns_checked.gif", null, "vertical-align:middle", Localization.getString("administration.userManagement.denyAll"));

        }
    }

    /**
     * Static caches shared by all instances. headerHTML also serves as the built-once marker, and
     * the localized texts inside these fragments are fixed at the first call.
     */
    private static String headerHTML;
    private static String html0;
    private static String html1;

    /**
     * html0 opens the row and the first cell. html1 closes one cell and opens the next, so the
     * data row uses it once per permission column. The builder is cleared between fragments so
     * that each toString result holds only its own part.
     */
    private static void prepareHTML(IHTMLBuilder mainBuilder) {
        if (headerHTML == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("<tr>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("definition.role"));
            builder.appendHTML("</th>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:55px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("administration.userManagement.read"));
            builder.appendHTML("</th>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:80px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("administration.userManagement.readAndWrite"));
            builder.appendHTML("</th>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:70px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("administration.userManagement.denyAll"));
            builder.appendHTML("</th></tr>");
            headerHTML = builder.toString();
            builder.clear();
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
            html0 = builder.toString();
            builder.clear();
            builder.appendHTML("</td>");
            builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
            html1 = builder.toString();
        }
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        // Emits four cells in header order: the role first, then three html1-separated cells. Each
        // of those three holds a check image only when its flag is true.
        prepareHTML(builder);
        builder.appendHTML(html0);

        if (role != null) {
            // The overflow-hidden div is added only for builders reporting Firefox or Internet
            // Explorer. Start and end test the same condition, so the div always closes.
            renderOverflowContainerStart(builder);
            role.render(builder, withLinks, true);
            renderOverflowContainerEnd(builder);
        }
        builder.appendHTML(html1);
        if (isR()) {
            builder.appendImage("/cydevia/ria/images/columns_checked.gif", null, null, Localization.getString("administration.userManagement.read"));
        }
        builder.appendHTML(html1);
        if (isW()) {
            builder.appendImage("/cydevia/ria/images/columns_checked.gif", null, null, Localization.getString("administration.userManagement.readAndWrite"));
        }
        builder.appendHTML(html1);
        if (isD()) {
            builder.appendImage("/cydevia/ria/images/columns_checked.gif", null, null, Localization.getString("administration.userManagement.denyAll"));
        }
        builder.appendHTML("</td></tr>");
    }

    private void renderOverflowContainerEnd(IHTMLBuilder builder) {
        if (builder.isFF() || builder.isMSIE()) {
            builder.appendHTML("</div>");
        }
    }

    private void renderOverflowContainerStart(IHTMLBuilder builder) {
        if (builder.isFF() || builder.isMSIE()) {
            builder.appendElementStart("div", null, "overflow:hidden;", null);
        }
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
        prepareHTML(builder);
        builder.appendHTML(headerHTML);
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {

        String style = "";
        style = "table-layout:fixed;";
        // Fixed layout makes the browser keep the pixel widths set on the header cells.
        builder.appendTable("0", "0", null, "border-collapse:collapse;width:100%;" + style);
    }

    @Override
    public void renderShort(IHTMLBuilder builder, boolean withLink) {
        render(builder, withLink, true);
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style) {
        if (role == null) {
            return;
        }
        builder.appendElementStart("span", null, "white-space:nowrap" , null);
        // Styles 2 and 3 append compact letters: "rw" renders " r" then "w", giving " rw". Any
        // other style appends "(rw)" when writable, otherwise "(r)" when readable, and nothing for
        // deny or null perms.
        switch (style) {
        case 2:
        case 3:
            role.render(builder, withLink, targetBlank, style);
            if (isR()) {
                builder.appendText(" r");
            }
            if (isW()) {
                builder.appendText("w");
            }
            break;

        default:
            role.render(builder, withLink, targetBlank, style);
            if (isW()) {
                builder.appendHTML(" <i>(rw)</i>");
            } else if (isR()) {
                builder.appendHTML(" <i>(r)</i>");
            }
            break;
        }
        builder.appendElementEnd("span");
    }
}
