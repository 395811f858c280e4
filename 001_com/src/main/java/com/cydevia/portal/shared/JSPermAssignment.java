/*
 * Pairs one role with a granted flag, stored as the string "yes" or "no", and renders that pair
 * inline, as a header title, or as a two-column table row. The user id it reports comes from the
 * role: its unresolvable label when the role cannot be resolved, otherwise its id. Table output
 * uses static HTML fragments that prepareHTML builds once and all instances share. Callers must
 * call renderTableStart, then renderTableHeaderRow and the data rows, then renderTableEnd, because
 * the cached fragments assume the two-column header layout.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.List;

public class JSPermAssignment extends JSListItem implements IJSUIValue {

    public JSRole    role;
    /**
     * Null after the no-arg constructor, which makes isGranted false and leaves the label empty
     * after " = ".
     */
    private String   granted; // yes or no

    public JSPermAssignment() {
    }

    public JSPermAssignment(JSRole theRole, boolean permGranted) {
        role    = theRole;
        setGranted(permGranted);
    }

    /**
     * Only the exact string "yes" counts; null or "no" both mean not granted.
     */
    public boolean isGranted() {
        return "yes".equals(granted);
    }
    public void setGranted(boolean isGranted) {
        granted = isGranted ? "yes" : "no";
    }

    /**
     * Needs a role; with none, getUserId returns null and startsWith cannot be called.
     */
    public boolean isProjectRole() {
        return getUserId().startsWith("project_");
    }


    /**
     * Equal only if the superclass check passes, the roles match and the granted strings match,
     * with String.valueOf treating two nulls as equal. A non-matching type makes the cast throw,
     * which is caught and reported as not equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = super.equals(obj);
        try {
            JSPermAssignment theOther = (JSPermAssignment) obj;
            if (result && JSSharedUtil.areEqual(role, theOther.role)
                    && String.valueOf(granted).equals(String.valueOf(theOther.granted))) {
                return true;
            }
        }
        catch (Exception e) { }
        return false;
    }


    /**
     * An unresolvable role reports its unresolvable label instead of an id, so isGranted lookups
     * and isProjectRole see that label.
     */
    public String getUserId() {
        return role != null ? (role.isUnresolvable() ? role.getUnresolvableLabel() : role.getId()) : null;
    }


    public boolean isModified() {
        return false;
    }

    /**
     * The role is copied through its own myClone rather than shared, so changes to the copy's role
     * do not reach this assignment.
     */
    @Override
    public Object myClone() {
        JSPermAssignment copy = new JSPermAssignment();
        super.copyValuesTo(copy);
        copy.role            = role != null ? (JSRole) role.myClone() : null;
        copy.granted         = granted;
        return copy;
    }


    @Override
    public String toString() {
        return "JSPermAssignment[" + JSRendererFactory.getInstance().getLabel(role) + ": " + granted + "]";
    }


    /**
     * @see com.cydevia.reina.web.shared.IJSUIValue#getIconUrl()
     */
    public String getIconUrl() {
        return "/cydevia/ria/images/columns_checked.gif";
    }


    /**
     * @see com.cydevia.reina.web.shared.IJSUIValue#getLabel()
     */
    public String getLabel() {
        // Builds "role = granted" from whichever parts exist, e.g. role label "Dev" and "yes" give
        // "Dev = yes"; with no role the result starts with " = ".
        String result = "";
        if (role != null) {
            result += role.getLabel();
        }
        result += " = ";
        if (granted != null) {
            result += granted;
        }
        return result;
    }


    /**
     * @see com.cydevia.reina.web.shared.IJSUIValue#getTooltip()
     */
    public String getTooltip() {
        return getLabel();
    }

    /**
     * @see com.cydevia.reina.web.shared.IJSUIValue#render(com.cydevia.reina.web.shared.html.IHTMLBuilder, boolean, boolean)
     */
    public void render(IHTMLBuilder theBuilder, boolean showLinks, boolean showTooltips) {
        // Without a role nothing is written, not even the granted value; otherwise the raw "yes"
        // or "no" follows the role.
        if (role == null) {
            return;
        }
        theBuilder.appendElementStart("span", null, null, null);
        role.render(theBuilder, showLinks, showTooltips, 0);
        theBuilder.appendText(" = " + granted);
        theBuilder.appendElementEnd("span");
    }


    /**
     * Shows the check image only when granted; a denied assignment shows just the role.
     */
    public void renderHeaderTitle(IHTMLBuilder theBuilder, boolean showLinks) {
        if (role == null) {
            return;
        }
        role.render(theBuilder, showLinks, true);
        if (isGranted()) {
            theBuilder.appendImage("/cydevia/ria/images/columns_checked.gif", null, "vertical-align:middle", Localization.getString("permissions.label.granted"));
        }
    }


    /**
     * Shared caches; html1 closes the role cell and opens the granted cell.
     */
    private static String headerHTML;
    private static String html0;
    private static String html1;

    /**
     * The header has a full-width role column and a 50px granted column, both with localized
     * titles.
     */
    private static void prepareHTML(IHTMLBuilder theBuilder) {
        if (headerHTML == null) {
            IHTMLBuilder builder = theBuilder.createNewBuilder();

            builder.appendHTML("<tr>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);

            builder.appendText(Localization.getString("definition.role"));
            builder.appendHTML("</th>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:50px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("permissions.label.granted"));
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

    /**
     * Both cells are always emitted, even with no role, so every row keeps the two columns the
     * header declares.
     */
    public void renderTableDataRow(IHTMLBuilder theBuilder, List theKeysToRender, boolean showLinks, boolean showTooltips) {
        prepareHTML(theBuilder);
        theBuilder.appendHTML(html0);
        if (role != null) {
            renderOverflowContainerStart(theBuilder);
            role.render(theBuilder, showLinks, true);
            renderOverflowContainerEnd(theBuilder);
        }
        theBuilder.appendHTML(html1);
        if (isGranted()) {
            theBuilder.appendImage("/cydevia/ria/images/columns_checked.gif", null, null, Localization.getString("permissions.label.granted"));
        }
        theBuilder.appendHTML("</td></tr>");
    }

    /**
     * Uses the same browser test as renderOverflowContainerStart, so a closing div is added only
     * when an opening one was.
     */
    private void renderOverflowContainerEnd(IHTMLBuilder theBuilder) {
        if (theBuilder.isFF() || theBuilder.isMSIE()) {
            theBuilder.appendHTML("</div>");
        }
    }

    private void renderOverflowContainerStart(IHTMLBuilder theBuilder) {
        if (theBuilder.isFF() || theBuilder.isMSIE()) {
            theBuilder.appendElementStart("div", null, "overflow:hidden;", null);
        }
    }


    /**
     * @see com.cydevia.reina.web.shared.IJSUIValue#renderTableHeaderRow(com.cydevia.reina.web.shared.html.IHTMLBuilder, java.util.List, boolean)
     */
    public void renderTableHeaderRow(IHTMLBuilder theBuilder, List theKeysToRender, boolean showTooltips) {
        prepareHTML(theBuilder);
        theBuilder.appendHTML(headerHTML);
    }


    /**
     * @see com.cydevia.reina.web.shared.IJSUIValue#renderTableEnd(com.cydevia.reina.web.shared.html.IHTMLBuilder)
     */
    public void renderTableEnd(IHTMLBuilder theBuilder) {
        theBuilder.appendElementEnd("table");
    }


    /**
     * @see com.cydevia.reina.web.shared.IJSUIValue#renderTableStart(com.cydevia.reina.web.shared.html.IHTMLBuilder)
     */
    public void renderTableStart(IHTMLBuilder theBuilder) {
        // Fixed layout makes the browser take column widths from the first row, so the header's
        // 50px granted column holds and long role labels cannot widen it.
        String style = "";
        style = "table-layout:fixed;";
        theBuilder.appendTable("0", "0", null, "border-collapse:collapse;width:100%;" + style);
    }


    public void renderShort(IHTMLBuilder theBuilder, boolean showLinks) {
        this.render(theBuilder, showLinks, true);
    }



    /**
     * @see com.cydevia.reina.web.shared.IJSUIValue#render(com.cydevia.reina.web.shared.html.IHTMLBuilder, boolean, boolean, int)
     */
    public void render(IHTMLBuilder theBuilder, boolean showLinks, boolean showTooltips, int numLines) {
        // With no role nothing is written. numLines 2 or 3 shows the word " granted" after the
        // role; 1, 4 and every other value show the check image instead.
        if (role == null) {
            return;
        }
        theBuilder.appendElementStart("span", null, "white-space:nowrap", null);
        switch (numLines) {
            case 1 : // same as default
                role.render(theBuilder, showLinks, showTooltips, numLines);
                if (isGranted()) {
                    theBuilder.appendImage("/cydevia/ria/images/columns_checked.gif", null, "vertical-align:middle", Localization.getString("permissions.label.granted"));
                }
                break;
            case 2 :
            case 3 :
                role.render(theBuilder, showLinks, showTooltips, numLines);
                if (isGranted()) {
                    theBuilder.appendText(" granted");
                }
                break;
            case 4 : // same as default:
            default :
                role.render(theBuilder, showLinks, showTooltips, numLines);
                if (isGranted()) {
                    theBuilder.appendImage("/cydevia/ria/images/columns_checked.gif", null, "vertical-align:middle", Localization.getString("permissions.label.granted"));
                }
                break;
        }
        theBuilder.appendElementEnd("span");
    }
}
