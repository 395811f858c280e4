/*
 * Renders each form item as a table row with a right-aligned label followed by a colon and a bold
 * value cell. The item must implement ILabelAndValue, because renderWidget casts to it and the
 * cast fails for any other object. When centered, the label and value cells each take half the
 * width. Otherwise the label cell has no set width and the value cell takes the full width.
 */
package com.cydevia.portal.server.renderers;

import com.cydevia.portal.shared.forms.HeaderBox;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

public class PreviewBox extends HeaderBox {

    private final boolean center;

    /**
     * Base cell style shared by both cells; each cell appends its own alignment and width to it.
     */
    String style = "padding:0 2px 0 2px;padding-top:7px;padding-bottom:0px;height:23px;vertical-align:top;white-space:nowrap;";

    /**
     * Defaults to centered layout.
     */
    public PreviewBox() {
        this(true);
    }

    public PreviewBox(boolean center) {
        this.center = center;
    }

    @Override
    protected void renderWidget(IHTMLBuilder builder, Object object) {
        ILabelAndValue labelAndValue = (ILabelAndValue) object;
        renderRowStart(builder);
        renderLabelCell(builder, labelAndValue);
        renderValueCell(builder, labelAndValue);
        renderRowEnd(builder);
    }

    private void renderRowStart(IHTMLBuilder builder) {
        builder.appendHTML("<tr>");
    }

    private void renderRowEnd(IHTMLBuilder builder) {
        builder.appendHTML("</tr>");
    }

    private void renderLabelCell(IHTMLBuilder builder, ILabelAndValue labelAndValue) {
        String width = center ? "width: 50%;" : ""; //$NON-NLS-1$
        builder.appendElementStart("td", null, style + "text-align:right;" + width, null); //$NON-NLS-1$ //$NON-NLS-2$
        labelAndValue.renderLabel(builder);
        builder.appendText(Localization.getString("definition.colon"));
        builder.appendHTML("</td>");
    }

    private void renderValueCell(IHTMLBuilder builder, ILabelAndValue labelAndValue) {
        String width = center ? "width: 50%;" : "width: 100%;"; //$NON-NLS-1$
        builder.appendElementStart("td", "print-bold", style + width, null); //$NON-NLS-1$
        labelAndValue.renderValue(builder);
        builder.appendHTML("</td>");
    }

    /**
     * Supplies what goes inside the two cells; the box adds the cells, the colon and the row tags
     * around it.
     */
    public interface ILabelAndValue {

        public void renderLabel(IHTMLBuilder builder);

        public void renderValue(IHTMLBuilder builder);
    }

}
