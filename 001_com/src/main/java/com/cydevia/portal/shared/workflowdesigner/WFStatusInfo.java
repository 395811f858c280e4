/*
 * A workflow status row for the designer's status table: an enumeration entry extended with an
 * isInitial flag. renderTableHeaderRow and renderTableDataRow emit matching six-column rows in the
 * order id, name, icon, initial, color, description, so headers and cells line up. Each data cell
 * is rendered through JSRendererFactory, and the header labels come from Localization.
 */
package com.cydevia.portal.shared.workflowdesigner;

import com.cydevia.portal.shared.Styles;
import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.List;

public class WFStatusInfo extends EnumerationInfo {

    /**
     * Marks a status as initial; it is shown in the fourth table column.
     */
    public boolean isInitial;

    public WFStatusInfo() {
        // void
    }

    public WFStatusInfo(final String id, final String label, final String description,
                        final String iconURL, final String color, final boolean isInitial, final int sequenceNumber) {
        // sequenceNumber goes to the superclass as its decimal string, so 3 becomes "3"; the six
        // trailing superclass arguments are null.
        super(id, label, description, iconURL, String.valueOf(sequenceNumber), color, null, null, null, null, null, null);
        this.isInitial = isInitial;
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        // A status with no id or label renders no row, so the table can have fewer rows than
        // entries, while the header row is always written.
        if (id == null || label == null) {
            return;
        }
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
        JSRendererFactory.getInstance().render(builder, id, false, true);
        builder.appendElementEnd("td");
        builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
        JSRendererFactory.getInstance().render(builder, label, false, true);
        builder.appendElementEnd("td");
        builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
        JSRendererFactory.getInstance().render(builder, getIconUrl(), false, true);
        builder.appendElementEnd("td");
        builder.appendElementStart("td", null, Styles.TABLE_CELL_STYLE, null);
        // isInitial is a boolean, so it goes through a different render overload than the string
        // cells, which all pass false and true.
        JSRendererFactory.getInstance().render(builder, isInitial);
        builder.appendElementEnd("td");
        // Only the last two cells, color and description, use TABLE_CELL_WRAP_STYLE; the first
        // four use TABLE_CELL_STYLE.
        builder.appendElementStart("td", null, Styles.TABLE_CELL_WRAP_STYLE, null);
        JSRendererFactory.getInstance().render(builder, color, false, true);
        builder.appendElementEnd("td");
        builder.appendElementStart("td", null, Styles.TABLE_CELL_WRAP_STYLE, null);
        JSRendererFactory.getInstance().render(builder, description, false, true);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {

        // The column order here must stay in step with renderTableDataRow. Adding or moving a
        // column in only one of the two methods would put every later cell under the wrong
        // heading.
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("definition.id"));
        builder.appendElementEnd("th");
        builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("definition.name"));
        builder.appendElementEnd("th");
        builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("definition.icon"));
        builder.appendElementEnd("th");
        builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("administration.workflow.label.initial"));
        builder.appendElementEnd("th");
        builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("definition.color"));
        builder.appendElementEnd("th");
        builder.appendElementStart("th", null, Styles.TABLE_HEADER_STYLE, null);
        builder.appendText(Localization.getString("definition.description"));
        builder.appendElementEnd("th");
        builder.appendElementEnd("tr");
    }
}
