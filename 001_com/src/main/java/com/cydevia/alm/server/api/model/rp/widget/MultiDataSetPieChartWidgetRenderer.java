package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.MultiParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.charts.PieChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.PieSerieDataObject;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * One slice per configured data set: its name, its color and the number of its items now.
 */
public class MultiDataSetPieChartWidgetRenderer extends AbstractPieChartWidgetRenderer {

    @NotNull
    private final ImmutableStrictList<DataSetParameter> series;

    public MultiDataSetPieChartWidgetRenderer(@NotNull RichPageWidgetRenderingContext context) {
        super(context);
        MultiParameter<DataSetParameter> dataParameter = context.parameter(MultiDataSetPieChartWidget.dataParameter);
        // The series are read once, when the renderer is built.
        this.series = dataParameter.get();
    }

    @Override
    protected void buildChart(@NotNull PieChartBuilder pieBuilder) {
        for (DataSetParameter serie : series) {
            StringParameter name = serie.get(MultiDataSetPieChartWidget.serieNameParameter);
            StringParameter color = serie.get(MultiDataSetPieChartWidget.serieColorParameter);
            // The slice size is the number of items the data set returns for revision(null).
            int value = serie.getFor().revision(null).size();
            // Empty data sets are left out unless zero values are to be shown.
            if (value == 0 && !showZeroValues) {
                continue;
            }
            // getNotNull keeps a missing name from reaching the builder.
            PieSerieDataObject dataObject = pieBuilder.addValue(StringUtils.getNotNull(name.value()), value);
            // A blank colour leaves the builder's own colour choice in place.
            if (!StringUtils.isEmptyTrimmed(color.value())) {
                dataObject.color(color.value());
            }
        }
    }
}
