/*
 * Holds one approval entry, a user paired with an approval state, as a list item that renders
 * either as an inline label or as a row of a two-column table. The state given to the two-argument
 * constructor is kept as a baseline, so isModified reports whether the state has since changed.
 * The table output is split into start, header row, data row and end calls. The header and row
 * fragments are built once into static strings that every instance shares.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.List;

public class JSApproval extends JSListItem implements IJSUIValue {
    static public String STATUS_WAITING = "waiting";
    static public String STATUS_APPROVED = "approved";
    static public String STATUS_DISAPPROVED = "disapproved";

    public JSEnumOption state;
    public JSUser user;

    /**
     * Baseline for isModified. Only the two-argument constructor sets it, and myClone copies it,
     * so an instance from the no-argument constructor counts as modified as soon as state is
     * non-null.
     */
    protected JSEnumOption oldState;

    public JSApproval() {
    }

    public JSApproval(JSEnumOption state, JSUser approvingUser) {
        this.state = state;
        this.user = approvingUser;
        oldState = state;
    }

    @Override
    public boolean equals(Object object) {
        // Starts from the base list-item equality and narrows it by state and user. Any exception,
        // such as the cast failing for an object of another type, makes the result false.
        boolean result = super.equals(object);
        try {
            JSApproval another = (JSApproval) object;
            if (result && JSSharedUtil.areEqual(state, another.state)
                    && JSSharedUtil.areEqual(user, another.user)
                    ) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    @Override
    public boolean isModified() {
        return !JSSharedUtil.areEqual(state, oldState);
    }

    public Object myClone() {
        JSApproval approval = new JSApproval();
        super.copyValuesTo(approval);
        // oldState is cloned along with state, so the copy reports the same modified status as the
        // original.
        approval.oldState = oldState != null ? (JSEnumOption) oldState.myClone() : null;
        approval.state = state != null ? (JSEnumOption) state.myClone() : null;
        approval.user = user != null ? (JSUser) user.myClone() : null;
        return approval;
    }

    public String toString() {
        return "JSApproval[" + state + ", " + user + "]";
    }

    public String getIconUrl() {
        return null;
    }

    public String getLabel() {
        // Needs both user and state to be set; a user labelled U with state label S gives "U: S".
        return user.getLabel() + ": " + state.getLabel();
    }

    public String getTooltip() {
        return null;
    }

    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        // The inline form is just the label text, passed to the shared renderer with the link and
        // tooltip flags.
        JSRendererFactory.getInstance().render(builder, getLabel(), withLink, withTooltip);
    }

    private static String headerHTML;
    private static String html0;
    private static String html1;

    /**
     * Builds the fragments only while headerHTML is still null, from a fresh builder derived from
     * the caller's, so the localized labels captured on that first call are reused for the life of
     * the class. html0 opens the row and the user cell; html1 closes the user cell and opens the
     * state cell.
     */
    private static void prepareHTML(IHTMLBuilder mainBuilder) {
        if (headerHTML == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("<tr>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
            builder.appendText("" + Localization.getString("field.WorkItem.approvingUser.label") + Localization.getString("definition.colon"));
            builder.appendHTML("</th>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("field.WorkItem.state.label"));
            builder.appendHTML("</th>");

            builder.appendHTML("</tr>");
            headerHTML = builder.toString();
            // Clearing lets one builder produce each fragment separately, so the header text does
            // not leak into html0.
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

    public void renderTableDataRow(IHTMLBuilder builder, List fields, boolean withLinks, boolean wrap) {
        // Row layout is html0, then the user, then html1, then the state, then the closing cell
        // and row tags. A null user or state leaves its cell empty.
        prepareHTML(builder);
        builder.appendHTML(html0);
        if (user != null) {
            user.render(builder, false, true);
        }
        builder.appendHTML(html1);
        if (state != null) {
            state.render(builder, false, true);
        }
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
    }

    public void renderTableHeaderRow(IHTMLBuilder builder, List fields, boolean wrap) {
        prepareHTML(builder);
        builder.appendHTML(headerHTML);
    }

    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    public void renderTableStart(IHTMLBuilder builder) {
        builder.appendTable("0", "0",null,null);
    }
    
    public void renderShort(IHTMLBuilder builder, boolean withLink) {
        render(builder, withLink, true);
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style) {
        render(builder, withLink, true);        
    }
}
