/*
 * Renders the scripted chart by giving the user's script to a custom chart builder as options,
 * together with fixed default options and the configured size. The constructor gathers the inputs
 * and reports warnings, and render later draws into the given HTML fragment.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.ScriptParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.utils.charts.highcharts.CustomHighchartBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;

import org.jetbrains.annotations.NotNull;

public class ScriptedChartWidgetRenderer extends AbstractChartWidgetWithDimensionRenderer {

    @NotNull
    private final String script;


    public ScriptedChartWidgetRenderer(RichPageWidgetCommonContext context) {
        super(context, ScriptedChartWidget.heightParameter, ScriptedChartWidget.widthParameter);

        // renderHtml on the script parameter yields the text used as chart options; an empty
        // result only warns, and construction continues.
        ScriptParameter scriptParameter = context.parameter(ScriptedChartWidget.scriptParameter);
        this.script = scriptParameter.renderHtml();
        if (script.isEmpty()) {
            reportWarning(context.localization().getString(
                    "richpages.widget.scriptedChart.warning.noScript")); //$NON-NLS-1$
        }
        // Height is read before width; a true result from either ends the constructor at that
        // point.
        if (readHeight()) {
            return;
        }
        if (readWidth()) {
            return;
        }
    }

    @Override
    protected void render(@NotNull HtmlFragmentBuilder builder) {
        CustomHighchartBuilder highchartBuilder = context.createCustomHighchartBuilder();
        StringBuilder defaultOptions = new StringBuilder();
        // Keys and strings use single quotes, so this is not strict JSON; it turns off credits,
        // exporting and animation and removes y-axis grid lines.
        defaultOptions
                .append("{\n")
                .append("'credits': {'enabled': false, 'href':null},\n")
                .append("'exporting': {'enabled': false},")
                .append("'tooltip': {'backgroundColor': 'rgba(247, 247, 247, 0.9)'},\n")
                .append("'yAxis': {'gridLineWidth': 0},\n")
                .append("'title': {'useHTML': true},\n")
                .append("'plotOptions': {'series': {'animation': false}}")
                .append("}\n");
        String errorMessage = localization.getString("richpages.widget.scriptedChart.warning.wrongScript"); //$NON-NLS-1$
        // intValue is called on getHeight and getWidth, so both must be non-null by the time
        // render runs.
        highchartBuilder.options(script)
                .defaultOptions(defaultOptions.toString())
                .checkJavaScriptExceptions(errorMessage)
                .useRelativeWidth(100.0).render(builder, getHeight().intValue(), getWidth().intValue());
    }

}
