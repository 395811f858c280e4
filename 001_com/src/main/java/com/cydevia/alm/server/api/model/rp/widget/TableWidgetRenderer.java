package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.Field;
import com.cydevia.alm.shared.api.model.rp.parameter.FieldsParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SortingParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Renders the table widget: a header row with the labels of the chosen columns, then one row per
 * item of the data set in the chosen order, at most "top" rows.
 */
public class TableWidgetRenderer extends AbstractWidgetRenderer {

    @NotNull
    private final DataSetParameter dataSet;
    @NotNull
    private final FieldsParameter columns;
    @NotNull
    private final SortingParameter sortBy;
    private final int top;

    public TableWidgetRenderer(@NotNull RichPageWidgetRenderingContext context) {
        super(context);
        this.dataSet = context.parameter(TableWidget.PARAMETER_DATA_SET);
        this.columns = dataSet.get(TableWidget.PARAMETER_COLUMNS);
        this.sortBy = dataSet.get(TableWidget.PARAMETER_SORT_BY);
        IntegerParameter topParameter = advancedParameter(TableWidget.PARAMETER_TOP);
        Integer topValue = topParameter == null ? null : topParameter.value();
        // Without the advanced top parameter, or with no value in it, there is no row limit.
        this.top = topValue == null ? Integer.MAX_VALUE : topValue.intValue();
    }

    @Override
    protected void render(@NotNull HtmlFragmentBuilder result) {
        HtmlTagBuilder table = result.tag().table();
        table.attributes().className("cydevia-rp-widget-table");
        HtmlTagBuilder header = table.append().tag().tr();
        // The header uses the same column order as the cells below, so they line up.
        for (Field column : columns.fields()) {
            header.append().tag().th().append().text(column.label());
        }
        int count = 0;
        // The sort is applied before the revision is chosen, so rows come in the configured order.
        for (ModelObject item : dataSet.getFor().sort(sortBy.asLuceneSortString()).revision(null).items()) {
            // The comparison uses the count before it is incremented. With top 3, three rows are
            // written and the fourth item stops the loop. A top of 0 or less leaves only the
            // header.
            if (count++ >= top) {
                break;
            }
            HtmlTagBuilder row = table.append().tag().tr();
            for (Field column : columns.fields()) {
                HtmlContentBuilder cell = row.append().tag().td().append();
                column.render(item.fields()).htmlTo(cell);
            }
        }
    }
}
