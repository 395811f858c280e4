/*
 * Builds the Highcharts script for a plan burn-up or burn-down chart as text. generate first
 * derives step-to-step deltas of done work and writes the chart options. It then feeds past
 * statistics into the real, ideal and optional total-work series, and future statistics into the
 * ideal series only. Finally it adds the deltas to a column series and joins each series' text.
 * The nested Serie class accumulates one series' JavaScript object in its own buffer, and the two
 * factory methods supply anonymous subclasses that decide what the real and ideal values mean.
 */
package com.cydevia.alm.ui.server.wiki.plan.burn;

import com.cydevia.alm.shared.api.model.plan.PlanStatistics;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BurnChartBuilder {
    
    /**
     * Writes one series as a JavaScript object literal. start emits name, type, color and any
     * extra style, add appends point objects to the data array, and generates closes the array and
     * object and returns the whole text.
     */
    public static class Serie {
        
        /**
         * Name of the extra point field holding the tooltip text; the chart's tooltip formatter
         * returns this.point.hint.
         */
        public static final String hint = "hint";
        
        @NotNull
        private final StringBuilder builder = new StringBuilder();
        /**
         * Tracks whether a separator comma is needed before the next point.
         */
        private boolean isFirstValue = true;
        /**
         * Set once start has run, so add and generates open the object only once.
         */
        private boolean wasStarted = false;
        
        @NotNull
        private final String name;
        @NotNull
        private final String color;
        /**
         * Set only for the relative progress series. When present, values are plotted as absolute
         * heights and negative ones get this color.
         */
        @Nullable
        private String negativeColor;
        @NotNull
        private String type;
        @Nullable
        private String additionalStyle;
        
        public Serie(@NotNull String name, @NotNull String color, @NotNull String type) {
            this.name = name;
            this.color = color;
            this.type = type;
        }
        
        public Serie(@NotNull String name, @NotNull String color) {
            this(name, color, "area");
        }
        
        public void start() {
            builder.append("\n{name: '").append(name).append("',\n");
            builder.append("type: '").append(type).append("',\n");
            builder.append("color: '").append(color).append("',\n");
            if (additionalStyle != null) {
                builder.append(additionalStyle).append(",\n");
            }
            builder.append("data: [");
        }
        
        /**
         * Writes a point as an object with x as a Date.UTC call, y, the hint text and an optional
         * color. A point object is written only when value is non-null.
         */
        public void add(@NotNull Date date, @Nullable Float value, @NotNull String hintValue) {
            checkStart();
            if (isFirstValue == false) {
                builder.append(",\n ");
            }
            if (value != null) {
                builder.append("{");
                String jsDateString = new StringBuilder("Date.UTC(").append(jsDateRepresentation(date)).append(")").toString();
                x(jsDateString);
                y(Float.toString(normalizeNegativateValue(value)));
                addField(hint, hintValue);
                negativeColor(value);
                builder.append("}");
                isFirstValue = false;
            }
        }

        private void checkStart() {
            if (!wasStarted) {
                start();
                wasStarted = true;
            }
        }
        
        private void finish() {
            builder.append("]}\n");
        }
        
        /**
         * Call only after all points are added, since this closes the data array and the object.
         */
        @NotNull
        public String generates() {
            checkStart();
            finish();
            return builder.toString();
        }
        
        /**
         * For example, with a negative color set, a delta of -3 is plotted as 3.0 and colored with
         * negativeColor. The column height shows the magnitude and the color shows the direction.
         */
        private float normalizeNegativateValue(float value) {
            return negativeColor != null ? Math.abs(value) : value;
        }
        
        private void negativeColor(float value) {
            if (negativeColor != null && value < 0) {
                builder.append(", color:'").append(negativeColor).append("'");
            }
        }
        
        private void x(@NotNull String value) {
            builder.append("x : ").append(value);
        }
        
        private void addField(@NotNull String fieldName, @NotNull String value) {
            builder.append(", ").append(fieldName).append(" : '").append(value).append("'");
        }
        
        private void y(@NotNull String value) {
            builder.append(", y : ").append(value);
        }
        
    }
    
    /**
     * Formats the date as year, zero-based month and day of month in the JVM default time zone,
     * which matches the zero-based month argument of JavaScript's Date.UTC. For example, day 15 of
     * March gives year, 2, 15, and the time of day is dropped.
     */
    private static String jsDateRepresentation(@NotNull Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return new StringBuilder(String.valueOf(calendar.get(Calendar.YEAR))).append(", ").append(calendar.get(Calendar.MONTH)).append(", ")
                .append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
    }
    
    @NotNull
    private final Serie realProgressSerie;
    @NotNull
    private final Serie idealProgressSerie;
    /**
     * Column series of the changes in done work between consecutive past snapshots.
     */
    private final Serie relativeProgressSerie;
    /**
     * Null for burn-down charts, because only burnUp passes withTotalWork as true; each use checks
     * for null.
     */
    protected final Serie totalWorkSerie;
    @NotNull
    private final PlanBurnMacroParameters parameters;
    /**
     * Accumulates the whole chart script. Together with deltas, this makes each instance good for
     * a single generate call.
     */
    @NotNull
    private final StringBuilder builder = new StringBuilder();
    
    /**
     * Change in done work, keyed by the later date of two consecutive past snapshots; the first
     * snapshot has no entry.
     */
    @NotNull
    private final Map<Date, Float> deltas = new HashMap<Date, Float>();
    
    /**
     * Private, so instances come only from burnUp and burnDown. The abstract label methods are
     * called here while the series are created.
     */
    private BurnChartBuilder(@NotNull PlanBurnMacroParameters parameters, boolean withTotalWork) {
        super();
        this.parameters = parameters;
        this.realProgressSerie = createRealProgressSerie(parameters.localization());
        this.idealProgressSerie = createIdealProgressSerie(parameters.localization());
        this.relativeProgressSerie = createRelativeProgressSerie(parameters.localization());
        this.totalWorkSerie = withTotalWork ? createTotalWorkSerie(parameters.localization()) : null;
    }

    /**
     * Walks the past statistics in the map's iteration order and stores each done value minus the
     * previous entry's. For example, done values 5, 8 and 6 give deltas 3 and -2 at the second and
     * third dates.
     */
    private void calculateDeltas(@NotNull PlanStatisticsCollector values) {
        Float previousDone = null;
        for (Map.Entry<Date, PlanStatistics> entry : values.statisticsFromPast().entrySet()) {
            PlanStatistics statistics = entry.getValue();
            float done = statistics.done();
            if (previousDone != null) {
                float delta = done - previousDone;
                deltas.put(entry.getKey(), delta);
            }
            previousDone = done;
        }
    }
    
    /**
     * Output order is the chart options, then the series array with ideal, real, relative and
     * optional total work, then statements setting the x axis type and zoom. Deltas must exist
     * before the relative series is filled, and points must be added before each series' generates
     * call closes it.
     */
    @NotNull
    public String generate(@NotNull PlanStatisticsCollector values) {
        calculateDeltas(values);
        // The comma separates the options from the series key appended below.
        builder.append(new StringBuilder(createChartString()).append(",").toString());
        
        for (Map.Entry<Date, PlanStatistics> entry : values.statisticsFromPast().entrySet()) {
            processFromPast(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<Date, PlanStatistics> entry : values.statisticsFromFuture().entrySet()) {
            processFromFuture(entry.getKey(), entry.getValue());
        }
        
        builder.append("\nseries: [");
        builder.append(idealProgressSerie.generates());
        builder.append(",\n").append(realProgressSerie.generates());
        // Relative points are added only now, after the ideal and real series are closed, and only
        // for dates that have a delta.
        for (Map.Entry<Date, PlanStatistics> entry : values.statisticsFromPast().entrySet()) {
            Float delta = deltas.get(entry.getKey());
            if (delta != null) {
                relativeProgressSerie.add(entry.getKey(), delta, getHintForDelta(entry.getKey(), entry.getValue(), delta));
            }
        }
        builder.append(",\n").append(relativeProgressSerie.generates());
        if (totalWorkSerie != null) {
            builder.append(",\n").append(totalWorkSerie.generates());
        }
        // Closes the series array and the object literal. The statements after it refer to an
        // options variable that this text does not declare.
        builder.append("]};\n");
        
        builder.append("options.xAxis.type = 'datetime';\n");
        builder.append("options.chart.zoomType= 'x';\n");
        return builder.toString();
    }
    
    /**
     * Picks the negative message key for a fall in done work and passes the magnitude, so the text
     * carries no minus sign; for example, -2 is formatted as 2 with the negative message.
     */
    @NotNull
    private String getHintForDelta(@NotNull Date date, @NotNull PlanStatistics statistics, @NotNull Float deltaValue) {
        String dateString = parameters.localization().formatDateOnly(date);
        if (deltaValue < 0) {
            String delta = statistics.asString(Math.abs(deltaValue));
            return parameters.localization().getString("macro.plan-burn.hint.delta.negative", new String[] { dateString, delta });
        }
        String delta = statistics.asString(deltaValue);
        return parameters.localization().getString("macro.plan-burn.hint.delta", new String[] { dateString, delta });
    }

    /**
     * isFuture is false for every past point, so burn-down subtracts from each snapshot's own
     * planned total.
     */
    private void processFromPast(@NotNull Date date, @NotNull PlanStatistics statistics) {
        float realProgressValue = getRealProgressValue(statistics, false);
        float idealProgressValue = getIdealProgressValue(statistics, false);
        float totalWork =  statistics.planned();
        
        String hint = getHintForPast(date, statistics);

        realProgressSerie.add(date, realProgressValue, hint);
        idealProgressSerie.add(date, idealProgressValue, hint);
        if (totalWorkSerie != null) {
            totalWorkSerie.add(date, totalWork, hint);
        }
    }
    
    /**
     * The message gets six arguments in this order: date, remaining, done, ideal series name,
     * ideal value and total work.
     */
    @NotNull
    private String getHintForPast(@NotNull Date date, @NotNull PlanStatistics statistics) {
        String dateString = parameters.localization().formatDateOnly(date);
        String real = statistics.doneAsString();
        String ideal = statistics.asString(getIdealProgressValue(statistics, false));
        String remaining = statistics.todoAsString();
        String totalWork = statistics.plannedAsString();
        return parameters.localization().getString("macro.plan-burn.hint.past", new String[] { dateString, remaining, real, getIdealProgressSerieName(parameters.localization()), ideal, totalWork });
    }

    /**
     * Future dates only extend the ideal line; the real and total-work series stop at the last
     * past date.
     */
    private void processFromFuture(@NotNull Date date, @NotNull PlanStatistics statistics) {
        float idealProgressValue = getIdealProgressValue(statistics, true);
        
        String hint = getHintForFuture(date, statistics);

        idealProgressSerie.add(date, idealProgressValue, hint);
    }
    
    @NotNull
    private String getHintForFuture(@NotNull Date date, @NotNull PlanStatistics statistics) {
        String dateString = parameters.localization().formatDateOnly(date);
        String ideal = statistics.asString(getIdealProgressValue(statistics, true));
        return parameters.localization().getString("macro.plan-burn.hint.future", new String[] { dateString, getIdealProgressSerieName(parameters.localization()), ideal });
    }
    
    /**
     * For burn-down, isFuture chooses the plan's current planned total over the snapshot's.
     */
    protected abstract float getIdealProgressValue(@NotNull PlanStatistics statistics, boolean isFuture);
    
    protected abstract float getRealProgressValue(@NotNull PlanStatistics statistics, boolean isFuture);
    
    protected abstract String getRealProgressLabel(@NotNull SharedLocalization localization);
    
    @NotNull
    protected abstract String getIdealProgressSerieName(@NotNull SharedLocalization localization);

    /**
     * Replaces & first so the entities inserted afterwards are not escaped again; for example, a<b
     * becomes a&lt;b. Quotes and backslashes are replaced too, because the result sits inside
     * single-quoted JavaScript strings rendered with useHTML.
     */
    @NotNull
    public static String escapeLabel(@Nullable String value) {
        String result = StringUtils.getNotNullTrimmed(value);
        result = result.replace("&", "&amp;");
        result = result.replace("<", "&lt;");
        result = result.replace(">", "&gt;");
        result = result.replace("'", "&#39;");
        result = result.replace("\"", "&quot;");
        result = result.replace("\\", "&#92;");
        return result;
    }
    
    /**
     * Emits the opening of the options object without a closing brace and disables credits and
     * export. A minTickInterval of 86400000 milliseconds keeps datetime ticks at least one day
     * apart.
     */
    @NotNull
    private String createChartString() {
        String label = escapeLabel(parameters.getLabel());
        String yAxis = escapeLabel(parameters.getYAxis());
        
        return new StringBuilder("{chart: {}, title: {text: '").append(label).append("', useHTML:true}, \n")
                .append("credits: {href: null,text: ''}, \n")
                .append("exporting: {enabled: false}, \n")
                .append("xAxis : {maxPadding: 0, type: 'datetime', minTickInterval: 86400000}, \n")
                .append("yAxis : {title: {text: '").append(yAxis).append("', useHTML:true}, gridLineWidth : 0},\n ")
                .append("tooltip: {backgroundColor: 'rgba(247, 247, 247, 0.9)', formatter: function(){return this.point.hint;} } \n")
                .toString();
    }

    private Serie createRealProgressSerie(@NotNull SharedLocalization localization) {
        Serie serie = new Serie(getRealProgressLabel(localization), "#53ccb1");
        serie.additionalStyle = "marker: {radius: 5, lineWidth: 2, lineColor: 'white', fillColor: '#53ccb1'}, \nfillOpacity: 0.3";
        return serie;
    }
    
    private Serie createIdealProgressSerie(@NotNull SharedLocalization localization) {
        Serie serie = new Serie(getIdealProgressSerieName(localization), "#1d9bd6");
        serie.additionalStyle = "marker: {enabled: false}, \ndashStyle: 'ShortDot',\nfillColor: 'rgba(225, 240, 255, 0.5)'";
        return serie;
    }
    
    /**
     * A column series whose negative values are drawn as absolute heights in the negative color.
     */
    private Serie createRelativeProgressSerie(@NotNull SharedLocalization localization) {
        Serie serie = new Serie(localization.getString("macro.plan-burn.relativeProgress"), "#aed77e");
        serie.type = "column";
        serie.additionalStyle = "marker: {enabled: false}";
        serie.negativeColor = "#e77d72";
        return serie;
    }
    
    private Serie createTotalWorkSerie(@NotNull SharedLocalization localization) {
        Serie serie = new Serie(localization.getString("macro.plan-burn.totalWork"), "#badce5");
        serie.type = "line";
        serie.additionalStyle = "marker: {enabled: false}";
        return serie;
    }
    
    /**
     * For burn-up, real progress is done work, the ideal line is the statistics' ideal progress,
     * and total work is drawn as a line.
     */
    public static BurnChartBuilder burnUp(@NotNull final PlanBurnMacroParameters parameters) {
        return new BurnChartBuilder(parameters, true) {
            @Override
            protected float getIdealProgressValue(@NotNull PlanStatistics statistics, boolean isFuture) {
                return statistics.idealProgress();
            }
            
            @Override
            protected float getRealProgressValue(@NotNull PlanStatistics statistics, boolean isFuture) {
                return statistics.done();
            }

            @Override
            protected String getRealProgressLabel(@NotNull SharedLocalization localization) {
                return localization.getString("macro.plan-burn.doneWork");
            }

            @Override
            @NotNull
            protected String getIdealProgressSerieName(@NotNull SharedLocalization localization) {
                return localization.getString("macro.plan-burnup.idealDoneWork");
            }
        };
    }
    
    public static BurnChartBuilder burnDown(@NotNull final PlanBurnMacroParameters parameters) {
        // Read once from the plan's current statistics and used for every future point, while past
        // points subtract from each snapshot's planned total. For example, planned 40 and ideal
        // progress 10 give 30 remaining.
        final float currentTotalWork = parameters.getPlanNewApi().statistics().planned();
        return new BurnChartBuilder(parameters, false) {
            @Override
            protected float getIdealProgressValue(@NotNull PlanStatistics statistics, boolean isFuture) {
                float totalWork = isFuture ? currentTotalWork : statistics.planned();
                return totalWork - statistics.idealProgress();
            }
            
            @Override
            protected float getRealProgressValue(@NotNull PlanStatistics statistics, boolean isFuture) {
                float totalWork = isFuture ? currentTotalWork : statistics.planned();
                return totalWork - statistics.done();
            }

            @Override
            protected String getRealProgressLabel(@NotNull SharedLocalization localization) {
                return localization.getString("macro.plan-burn.remainingWork");
            }

            @Override
            @NotNull
            protected String getIdealProgressSerieName(@NotNull SharedLocalization localization) {
                return localization.getString("macro.plan-burndown.idealToDoWork");
            }
        };
    }
}
