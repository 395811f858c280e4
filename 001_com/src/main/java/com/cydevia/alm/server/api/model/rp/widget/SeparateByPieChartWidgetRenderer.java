/*
 * Draws one pie slice per separate-by category, sized by how many items of the data set fall into
 * it. The constructor resolves the data set and its categories and reports a warning if no
 * categories are chosen or the chosen set is empty. buildChart then adds the slices.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByCategory;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.charts.PieChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.PieSerieDataObject;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;

public class SeparateByPieChartWidgetRenderer extends AbstractPieChartWidgetRenderer {

    @NotNull
    private final DataSetParameter dataSetParameter;

    @NotNull
    private final ImmutableStrictList<SeparateByCategory> categories;

    public SeparateByPieChartWidgetRenderer(@NotNull RichPageWidgetRenderingContext context) {
        super(context);

        this.dataSetParameter = context.parameter(SeparateByPieChartWidget.dataSetParameterId);
        SeparateByParameter separateByParameter = dataSetParameter.get(SeparateByPieChartWidget.separateByParameterId);
        this.categories = separateByParameter.categories();
        // An unselected separate-by gets one warning and a selected one with no categories
        // another; the categories list is stored either way, and construction does not stop.
        if (separateByParameter.isSelected()) {
            if (categories.isEmpty()) {
                reportWarning(localization.getString(
                        "richpages.widget.separateByPieChart.warning.emptyCategories")); //$NON-NLS-1$
            }
        }
        else {
            reportWarning(localization.getString(
                    "richpages.widget.separateByPieChart.warning.notDefinedCategories")); //$NON-NLS-1$
        }
    }

    @Override
    protected void buildChart(@NotNull PieChartBuilder pieBuilder) {
            for (SeparateByCategory category: categories) {
                String serieName = category.label();
                String color = category.color();
                // revision(null) asks for the data set without a specific revision, unlike the
                // trend renderer, which passes each time point's revision.
                int value = dataSetParameter.getFor().category(category).revision(null).size();
                // For category A with 3 items and B with 0, and zero values hidden, only a slice A
                // of 3 is added.
                if (value == 0 && !showZeroValues) {
                    continue;
                }
                PieSerieDataObject dataObject = pieBuilder.addValue(serieName, value);
                // A null category color leaves the slice's color unset.
                if(color != null){
                    dataObject.color(color);
                }
        }
    }

}
