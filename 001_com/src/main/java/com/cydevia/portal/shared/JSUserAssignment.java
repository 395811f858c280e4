/*
 * Pairs a user with a permission string and renders that pairing as a label, as header icons or as
 * one row of a four-column table with user, read, read-and-write and deny-all columns. The
 * permission string is tested for the letters 'r' and 'w'. Deny is derived as a non-null string
 * that holds neither letter. Table output relies on static HTML fragments that prepareHTML builds
 * once and all instances share. The markup nests correctly only when renderTableStart,
 * renderTableHeaderRow, renderTableDataRow for each item and renderTableEnd are called in that
 * order.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.List;

/**
 * Represents a user-permission association. This class also implements IJSUIValue interface
 *
 */
public class JSUserAssignment extends JSListItem implements IJSUIValue, IAccessRightsHolder {
    public JSUser user;
    /**
     * Permission letters; when null, isR, isW and isD all return false.
     */
    private String perms;
    /**
     * Cached header row markup shared by all instances; when it is non-null, html0 and html1 have
     * also been built, because prepareHTML fills all three together.
     */
    private static String headerHTML = null;

    public JSUserAssignment() {
    }

    public JSUserAssignment(JSUser jsUser, String perms) {
        this.user = jsUser;
        this.perms = perms;
    }

    public boolean isR() {
        return (perms != null && perms.indexOf('r') >= 0);
    }

    public void setR(boolean r) {
        // setR(true) replaces the whole string with "r", dropping any 'w'; setR(false) leaves
        // perms as it is.
        perms = r ? "r" : perms;
    }

    public boolean isW() {
        return (perms != null && perms.indexOf('w') >= 0);
    }

    public void setW(boolean w) {
        // Clearing write stores "r", so the user keeps read access rather than getting none.
        perms = w ? "rw" : "r";
    }

    public boolean isD() {
        // For example, "" gives true, while "r", "rw" and null all give false.
        if (perms != null && ! (isR() || isW())) {
            return true;
        }
        return false;
    }

    public void setD(boolean d) {
        // Setting deny stores the empty string, which isD reports as deny; setD(false) leaves
        // perms as it is.
        perms = d ? "" : perms;
    }

    @Override
    public boolean isProjectRole() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // The base-class comparison runs first; a different argument type makes the cast below
        // throw, and the catch turns that into false.
        boolean superEquals = super.equals(o);
        try {
            JSUserAssignment ua = (JSUserAssignment) o;
            // String.valueOf maps a null perms to "null", so two null values compare equal without
            // a separate null check.
            return (superEquals && JSSharedUtil.areEqual(user, ua.user)) && String.valueOf(perms).equals(String.valueOf(ua.perms));
        }
        catch (Exception e) {
        }
        return false;
    }

    @Override
    public String getUserId() {
        // An unresolvable user is identified by its label instead of an id; a missing user yields
        // null.
        return user != null ? (user.isUnresolvable() ? user.getUnresolvableLabel() : user.getId()) : null;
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
        JSUserAssignment clone = new JSUserAssignment();
        // Base list-item values are copied first, then the user is copied through its own myClone;
        // perms can be shared because Strings are immutable.
        super.copyValuesTo(clone);
        clone.user = user != null ? (JSUser) user.myClone() : null;
        clone.perms = perms;
        return clone;
    }

    @Override
    public String toString() {
        return "JSUserAssignment[" + JSRendererFactory.getInstance().getLabel(user) + ": " + perms + "]";
    }

    // /// IJSUIValue implementation ////
    @Override
    public String getIconUrl() {
        return "/cydevia/ria/images/columns_checked.gif";
    }

    @Override
    public String getLabel() {
        // For example, a user labelled "admin" with perms "rw" gives "admin = rw", and a null user
        // with null perms gives " = ".
        String asString = "";
        if (user != null) {
            asString += user.getLabel();
        }
        asString += " = ";
        if (perms != null) {
            asString += perms;
        }
        return asString;
    }

    @Override
    public String getTooltip() {
        return getLabel();
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank) {
        // Without a user nothing is written, not even the span.
        if (user == null) {
            return;
        }

        builder.appendElementStart("span", null, null, null);
        user.render(builder, withLink, targetBlank, 0);
        // Java string concatenation prints a null perms as the text "null".
        builder.appendText(" = " + perms);
        builder.appendElementEnd("span");
    }

    public void renderHeaderTitle(IHTMLBuilder builder, boolean withLink) {
        if (user == null) {
            return;
        }

        user.render(builder, withLink, true);

        // The three checks are independent, so "rw" adds both the read and the read-and-write
        // icon; the deny icon appears only when neither letter is present.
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

    private static String html0 = null;
    private static String html1 = null;

    private static void prepareHTML(IHTMLBuilder mainBuilder) {
        // The fragments are built only on the first call, so the localized header text and the
        // styles are fixed from that call on.
        if (headerHTML == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("<tr>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("definition.user"));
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

            // The builder is cleared and reused so that each fragment is captured on its own.
            builder.clear();
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
            // html0 opens the row and the user cell; html1 closes the current cell and opens the
            // next, and it is appended three times to form the read, read-and-write and deny
            // cells.
            html0 = builder.toString();

            builder.clear();
            builder.appendHTML("</td>");
            builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
            html1 = builder.toString();
        }
    }

    public void renderTableDataRow(IHTMLBuilder builder, List _fieldsToRender, boolean linksAllowed, boolean canRenderLinks) {
        // This must run first, because html0, html1 and headerHTML stay null until prepareHTML
        // builds them.
        prepareHTML(builder);
        builder.appendHTML(html0);

        if (user != null) {
            // On Firefox and Internet Explorer the user is wrapped in an overflow-hidden div, so
            // long labels are clipped inside the fixed-layout column.
            renderOverflowContainerStart(builder);
            user.render(builder, linksAllowed, true);
            renderOverflowContainerEnd(builder);
        }

        builder.appendHTML(html1);

        // Each icon goes in its own cell, so "rw" marks both the read column and the
        // read-and-write column.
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
        // This uses the same browser test as renderOverflowContainerStart, so the div is closed
        // only when it was opened.
        if (builder.isFF() || builder.isMSIE()) {
            // need to close the opened div
            builder.appendHTML("</div>");
        }
    }

    private void renderOverflowContainerStart(IHTMLBuilder builder) {
        if (builder.isFF() || builder.isMSIE()) {
            // Wrap the content in a div that hides the overflow
            builder.appendElementStart("div", null, "overflow:hidden;", null);
        }
    }

    public void renderTableHeaderRow(IHTMLBuilder builder, List _fieldsToRender, boolean linksAllowed) {
        prepareHTML(builder);
        builder.appendHTML(headerHTML);
    }

    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    public void renderTableStart(IHTMLBuilder builder) {
        String style = "";
        // With a fixed layout the header widths of 55px, 80px and 70px hold, and the user column
        // takes the rest of the full width.
        style = "table-layout:fixed;";
        builder.appendTable("0", "0", null, "border-collapse:collapse;width:100%;" + style);
    }

    public void renderShort(IHTMLBuilder builder, boolean targetBlank) {
        // targetBlank is passed on as withLink, and links always open as blank targets.
        render(builder, targetBlank, true);
    }

    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int role) {
        if (user == null) {
            return;
        }

        builder.appendElementStart("span", null, "white-space:nowrap", null);

        // Roles 2 and 3 show the full permission string. Any other role shows only a hint: "rw"
        // gives "(rw)" because write is checked first, "r" gives "(r)", and deny or null gives no
        // hint.
        switch (role) {
            case 2:
            case 3:
                // show userLabel = perms
                user.render(builder, withLink, targetBlank, role);
                builder.appendText(" = " + perms);
                break;
            default:
                // show userLabel with a short permission hint
                user.render(builder, withLink, targetBlank, role);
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
