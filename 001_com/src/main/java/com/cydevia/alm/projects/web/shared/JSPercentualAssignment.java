/*
 * Ties a project to a share of time as a percentage, plus counts of assigned and unresolved items.
 * It renders as a three-column table row or as short text of the form "label percent%". The
 * percentage set at construction is kept in oldPercent so that isModified can tell whether it was
 * edited. prepareHTML builds the table markup fragments once into static strings, and both row
 * methods call it before appending them.
 */
package com.cydevia.alm.projects.web.shared;

import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.List;

public class JSPercentualAssignment extends JSListItem implements IJSUIValue {

    public JSProject project;
    /**
     * A value of -1 marks a percentage that is not set. getLabel then returns null and the row
     * leaves the percent cell blank.
     */
    public int percent = -1;
    /**
     * This is the baseline for isModified, and the full constructor sets it equal to percent.
     */
    public int oldPercent = -1;

    public int itemsCount;
    public int unresolvedCount;
    
    public JSPercentualAssignment() {};
    
    /**
     * Example: (p, 40, 5, 2) sets both percent and oldPercent to 40, so isModified stays false
     * until percent changes.
     */
    public JSPercentualAssignment(JSProject project, int percent, int itemsCount, int unresolvedCount) {
        this.project = project;
        this.percent = percent;
        this.oldPercent = percent;
        this.itemsCount = itemsCount;
        this.unresolvedCount = unresolvedCount;
    }
    
    /**
     * The inherited values are copied first, then these fields. other must be a
     * JSPercentualAssignment or the cast throws, and project is passed by reference.
     */
    @Override
    public void copyValuesTo(IJSListItem other)
    {
    super.copyValuesTo(other);
        JSPercentualAssignment result = (JSPercentualAssignment) other;
        result.project = this.project;
        result.percent = this.percent;
        result.oldPercent = this.oldPercent;
        result.itemsCount = this.itemsCount;
        result.unresolvedCount = this.unresolvedCount;
    }

    @Override
    public Object myClone()
    {
        JSPercentualAssignment result = new JSPercentualAssignment();
        copyValuesTo(result);
        return result;
    }

    /**
     * The superclass check and all five fields must match. A failed cast for a foreign type, or
     * any other exception, is turned into false.
     */
    @Override
    public boolean equals(Object object) {
        boolean superResult = super.equals(object);
        try {
            JSPercentualAssignment other = (JSPercentualAssignment) object;
            if (superResult
                    && JSSharedUtil.areEqual(this.project, other.project)
                    && this.percent == other.percent
                    && this.oldPercent == other.oldPercent
                    && this.itemsCount == other.itemsCount
                    && this.unresolvedCount == other.unresolvedCount) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isModified() {
        if (this.percent != this.oldPercent) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Nothing is written when itemsCount is zero or below. Example: 5 items with 2 unresolved
     * gives "5", then the localized comma separator, then "2 " and the localized unresolved word.
     */
    public void renderCounts(IHTMLBuilder builder) {
        if (this.itemsCount > 0) {
            builder.appendText("" + this.itemsCount + Localization.getString("definition.commaSpace") + this.unresolvedCount + " "
                    + Localization.getString("administration.userManagement.field.unresolved"));
        }
    }

    /**
     * These are shared by all instances and filled on first use. Later calls reuse them whichever
     * builder they receive.
     */
    private static String headerHTML;
    private static String html0;
    private static String html1;

    @SuppressWarnings("CPD-START")
    private static void prepareHTML(IHTMLBuilder mainBuilder) {
        if (headerHTML == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();

            builder.appendHTML("<tr>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("definition.project"));
            builder.appendHTML("</th>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("administration.userManagement.field.percentOfTotalTime"));
            builder.appendHTML("</th>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("administration.userManagement.field.assignedItemsCount"));
            builder.appendHTML("</th>");

            builder.appendHTML("</tr>");

            headerHTML = builder.toString();

            // The scratch builder is cleared so that each fragment holds only its own markup.
            builder.clear();

            builder.appendHTML("<tr>");
            builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
            // this.project added
            html0 = builder.toString();

            builder.clear();
            builder.appendHTML("</td>");
            builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
            html1 = builder.toString();
        }
    }

    /**
     * The row opens with the project cell, then html1 is used twice to move into the percent cell
     * and the counts cell. This gives three cells that line up with the header. prepareHTML must
     * run first or the fragments are null.
     */
    @Override
    @SuppressWarnings("CPD-START")
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        prepareHTML(builder);

        builder.appendHTML(html0);
        JSRendererFactory.getInstance().render(builder, this.project, false, true);
        builder.appendHTML(html1);
        // A percent of 0 or below leaves this cell empty.
        if (this.percent > 0) {
            builder.appendText("" + this.percent);
        }
        builder.appendHTML(html1);
        renderCounts(builder);

        builder.appendHTML("</td></tr>");
    }

    @Override
    @SuppressWarnings({ "CPD", "MethodOnlyUsedFromInnerClass" })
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
        builder.appendTable("0", "0", null, "width:100%;border-collapse:collapse");
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    /**
     * Example: a project labelled Alpha with percent 30 gives "Alpha 30%". A null project or a
     * negative percent gives null.
     */
    @Override
    public String getLabel() {
        if (this.project == null || this.percent < 0) {
            return null;
        }
        return this.project.getLabel() + " " + this.percent + "%";
    }

    @Override
    public String getTooltip() {
        return null;
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        builder.appendText(getLabel());
    }

    @Override
    public void renderShort(IHTMLBuilder builder, boolean withLink) {
        builder.appendText(getLabel());
    }

    /**
     * style and targetBlank are ignored, and the same plain label text is written.
     */
    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style) {
        render(builder, withLink, true);
    }

}
