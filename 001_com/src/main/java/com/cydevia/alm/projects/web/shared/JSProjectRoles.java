/*
 * Pairs a project with a list of roles, both held in the inherited key-value store under
 * KEY_PROJECT and KEY_ROLES. It renders them as "project: roles" text or as a two-column table
 * row. prepareHTML builds the header and cell-start markup once into static strings, and both row
 * methods call it first. Equality compares the project and the role list.
 */
package com.cydevia.alm.projects.web.shared;

import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("MethodCount")
public class JSProjectRoles extends JSUIListObject {

    private static final String DEBUG_ID = "repositoryProjectRoles";
    static public final String KEY_PROJECT = "project";
    static public final String KEY_ROLES = "roles";

    public JSProject getProject() {
        // The cast assumes that whatever wrote KEY_PROJECT stored a JSProject.
        return (JSProject) getValue(KEY_PROJECT);
    }

    public void setProject(JSProject value) {
        setValue(KEY_PROJECT, value);
    }

    public List getRoles() {
        return (List) getValue(KEY_ROLES);
    }

    public void setRoles(List value) {
        setValue(KEY_ROLES, value);
    }

    /**
     * The inherited values are copied, then a new list holding the same role objects is swapped
     * in. Adding or removing roles on the clone therefore leaves the original's list alone, while
     * the elements themselves are shared.
     */
    @Override
    public Object myClone() {
        JSProjectRoles result = new JSProjectRoles();
        super.copyValuesTo(result);
        if (getRoles() != null) {
            List clonedRoles = new ArrayList();
            clonedRoles.addAll(getRoles());
            result.setRoles(clonedRoles);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof JSProjectRoles) {
            JSProjectRoles other = (JSProjectRoles) obj;
            if (JSSharedUtil.areEqual(getProject(), other.getProject()) && JSSharedUtil.areEqual(getRoles(), other.getRoles())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public Object cloneForRendering() {
        return null;
    }

    @Override
    public List getFieldIdsForRendering() {
        return null;
    }

    @Override
    public String getLabel() {
        return JSRendererFactory.getInstance().getLabel(getProject()) + ": "
                + JSRendererFactory.getInstance().getLabel(getRoles());
    }

    @Override
    public String getPrototypeName() {
        return null;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getTooltip() {
        return null;
    }

    /**
     * This has the same shape as getLabel but is drawn through the renderer factory, with links
     * off and the tooltip flag passed through.
     */
    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        JSRendererFactory.getInstance().render(builder, getProject(), false, withTooltip);
        builder.appendText(": ");
        JSRendererFactory.getInstance().render(builder, getRoles(), false, withTooltip);
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {
        builder.appendTable("0", "0", null, "width:100%", JSProjectRoles.DEBUG_ID);
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    private static String headerHTML;
    private static String html0;

    /**
     * Builds the two-column header and a reusable cell-start fragment once. Here html0 holds no
     * row tag, so the caller writes the opening row tag and each closing cell tag itself.
     */
    private static void prepareHTML(IHTMLBuilder mainBuilder) {
        if (headerHTML == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();

            builder.appendHTML("<tr>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("definition.project"));
            builder.appendHTML("</th>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("definition.roles"));
            builder.appendHTML("</th>");

            builder.appendHTML("</tr>");

            headerHTML = builder.toString();

            builder.clear();

            builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
            // cell start, the cell content is added by the caller
            html0 = builder.toString();

        }
    }

    /**
     * Writes one row, appending html0 twice to open the project cell and then the roles cell, each
     * closed explicitly. prepareHTML must run first so that html0 is set.
     */
    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        prepareHTML(builder);
        builder.appendHTML("<tr>");
        builder.appendHTML(html0);
        JSRendererFactory.getInstance().render(builder, getProject(), false, true);
        builder.appendHTML("</td>");
        builder.appendHTML(html0);
        JSRendererFactory.getInstance().render(builder, getRoles(), false, true);
        builder.appendHTML("</td></tr>");
    }

    @SuppressWarnings("MethodOnlyUsedFromInnerClass")
    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
        prepareHTML(builder);
        builder.appendHTML(headerHTML);
    }

}
