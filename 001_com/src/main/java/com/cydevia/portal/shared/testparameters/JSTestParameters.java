/*
 * Wraps a list of JSTestParameter objects as a UI value that can render itself as HTML. render
 * builds a two-column name/value table inside a div, renderShort writes one comma-separated line,
 * and myClone copies each parameter into a new list. The icon, tooltip, label and table-row
 * methods throw UnsupportedOperationException. The list is held by reference, so changes made
 * through getParameters or to a list passed to the constructor show up in later renders.
 */
package com.cydevia.portal.shared.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.shared.IJSCloneable;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("serial")
public class JSTestParameters implements IJSUIValue, IJSCloneable, Serializable {

    private @NotNull List<JSTestParameter> parameters = new ArrayList<JSTestParameter>();

    public JSTestParameters() {
    }

    /**
     * Stores the given list itself, not a copy, so the caller's list and this object stay shared.
     */
    public JSTestParameters(@NotNull List<JSTestParameter> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String getIconUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTooltip() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLabel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        UiContext context = UiContextFactory.getInstance();
        HtmlTagBuilder childBuilder = builder.append().div();

        HtmlTagBuilder htmlTable = childBuilder.append().tag().table();
        // The table style follows the shared context's UI mode: compact mode picks the -compact
        // class.
        htmlTable.attributes().className(context.uiMode().isCompact() ? "cydevia-FormEditorViewTable-compact" : "cydevia-FormEditorViewTable");

        // With no parameters, the table is emitted with no header row and no data rows.
        if (!parameters.isEmpty()) {
            HtmlTagBuilder htmlFirstRow = htmlTable.append().tag().tr();

            HtmlTagBuilder htmlTC = htmlFirstRow.append().tag().td();
            // Both header texts are looked up through the context's localization.
            htmlTC.append().text(context.localization().getString("field.TestParameter.name.label"));
            htmlTC.attributes().className("cydevia-FormEditorViewTable-header cydevia-FormEditorViewTable-ParameterColumn");

            htmlTC = htmlFirstRow.append().tag().td();
            htmlTC.append().text(context.localization().getString("field.TestParameter.value.label"));
            htmlTC.attributes().className("cydevia-FormEditorViewTable-header");

            // Each parameter adds one row in list order, with the name in the first cell and the
            // value in the second.
            for (int nRow = 0; nRow < parameters.size(); ++nRow) {
                JSTestParameter param = parameters.get(nRow);
                // row
                HtmlTagBuilder htmlRow = htmlTable.append().tag().tr();

                // name cell
                htmlTC = htmlRow.append().tag().td();
                htmlTC.append().text(param.getName());

                // value cell
                htmlTC = htmlRow.append().tag().td();
                htmlTC.append().text(param.getValue());
            }
        }

        // finished is called on the div builder only after every row has been appended.
        childBuilder.finished();
    }

    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style) {
        // Delegates to the three-argument render with withTooltip set to false; targetBlank and
        // style are not passed on.
        render(builder, withLink, false);
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder htmlB, List keys, boolean links) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder htmlB, List keys, boolean p_targetBlank, boolean p_light) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renderTableStart(IHTMLBuilder htmlB) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renderTableEnd(IHTMLBuilder htmlB) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void ensureTableDebugId(@NotNull String peek) {

    }

    @Override
    public void renderShort(IHTMLBuilder builder, boolean targetBlank) {
        // Writes "name: value" pairs separated by ", ". For example, a=1 and b=2 give "a: 1, b:
        // 2". Each value passes through StringUtils.getNotNull first.
        if (!parameters.isEmpty()) {
            for (int nName = 0; nName < parameters.size(); ++nName) {
                JSTestParameter param = parameters.get(nName);
                builder.appendText(param.getName() + ": " + StringUtils.getNotNull(param.getValue()));
                // The separator goes only between entries, never after the last one.
                if (nName < parameters.size() - 1) {
                    builder.appendText(", ");
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public @NotNull List<JSTestParameter> getParameters() {
        return parameters;
    }

    @Override
    public JSTestParameters myClone() {
        // Each parameter is cloned through its own myClone, so editing the clone's parameters
        // leaves this object's parameters unchanged.
        List<JSTestParameter> clonedParams = new ArrayList<JSTestParameter>();
        for (JSTestParameter param : parameters) {
            clonedParams.add(param.myClone());
        }

        return new JSTestParameters(clonedParams);
    }

}
