/*
 * Moves values between rich page widget parameters held by a RichPageWidgetDependenciesContext.
 * Each step looks up a named composite parameter and reads its source children. It then writes
 * target children or derived string summaries. process() runs the steps in a fixed order, and the
 * context given to the constructor is the only state they share. Relative dates become whole-day
 * shifts from today, and comma-separated text is parsed into lists for enum and object selector
 * settings. Data set queries, fields, sorting and separate-by settings are copied between data set
 * parameters, and a season enum fills a month enum.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.rp.parameter.BooleanParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.CustomEnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.DateParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.Field;
import com.cydevia.alm.shared.api.model.rp.parameter.FieldsParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntervalField;
import com.cydevia.alm.shared.api.model.rp.parameter.IntervalFieldParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.MultiParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScopeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScriptParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByCategory;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SortingParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisScaleParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetDependenciesContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Calendar;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no state besides the context, so process() may be called again; each run reads the current
 * source values anew.
 */
public class TestRichPageWidgetDependenciesProcessor {

    /**
     * Every parameter is looked up here by name, and each name must resolve to the type it is cast
     * to, or the cast throws ClassCastException.
     */
    @NotNull
    private final RichPageWidgetDependenciesContext context;

    public TestRichPageWidgetDependenciesProcessor(@NotNull RichPageWidgetDependenciesContext context) {
        this.context = context;
    }

    /**
     * The order of steps is fixed here, and a new processing method takes effect only once it is
     * added to this list, since the private methods have no other caller in the class.
     */
    public void process() {
        processBooleans();
        processDates();
        processIntegers();
        processScripts();
        processStrings();
        processTimeAxisScales();
        processTimeAxisSource();
        processTimeAxisTarget();
        processEnumsSource();
        processEnumConfig();
        processObjectSelectorSource();
        processObjectSelectorConfig();
        processDataSets();
        processDataSetQueries();
        processDataSetsChildren();
        processSeparateBy();
        processMulti();
        processScopes();
        processCustomEnums();
    }

    private void processBooleans() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("booleansComposite");
        BooleanParameter source = (BooleanParameter) composite.get("source");
        BooleanParameter target = (BooleanParameter) composite.get("target");
        // Copies the source flag straight to the target; integers, scripts and strings follow the
        // same source-to-target pattern.
        target.set().value(source.value());
    }

    private void processDates() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("datesComposite");
        DateParameter source = (DateParameter) composite.get("source");
        DateParameter target = (DateParameter) composite.get("target");
        // A relative source date is stored on the target as a day offset from today, computed from
        // the date the source resolves to; an absolute date is copied as is.
        if (source.isRelative()) {
            target.set().relative(calculateRelativeShift(source));
        } else {
            target.set().absolute(source.value());
        }
    }

    /**
     * Returns the number of calendar days from today to the source date, negative for past dates.
     * Both calendars are truncated to the start of their day first, so a source at 23:00 tomorrow
     * seen at 08:00 today gives exactly 1, not a fraction of a day.
     */
    private int calculateRelativeShift(@NotNull DateParameter source) {
        // Calendar.getInstance uses the JVM's default time zone and locale, so "today" and the day
        // boundaries follow that zone.
        Calendar value = Calendar.getInstance();
        value.setTime(source.value());
        Calendar today = Calendar.getInstance();
        clearTime(value);
        clearTime(today);
        // 86400000 is the number of milliseconds in a day. The quotient is rounded to the nearest
        // whole day, so a day shortened or lengthened by a clock change still counts as one day.
        long newValue = Math.round((value.getTime().getTime() - today.getTime().getTime()) / 86400000.0);
        // Starting from Integer.MAX_VALUE makes the comparison an upper limit: a difference of 3
        // days returns 3, while a difference of 2^31 days or more stays at Integer.MAX_VALUE.
        int newShiftValue = Integer.MAX_VALUE;
        if (newValue < newShiftValue) {
            newShiftValue = (int) newValue;
        }
        return newShiftValue;
    }

    /**
     * Zeroes java.util.Calendar fields 11 to 14, which are HOUR_OF_DAY, MINUTE, SECOND and
     * MILLISECOND, modifying the calendar in place and keeping its date.
     */
    private void clearTime(@NotNull Calendar calendar) {
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
    }

    private void processIntegers() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("integersComposite");
        IntegerParameter source = (IntegerParameter) composite.get("source");
        IntegerParameter target = (IntegerParameter) composite.get("target");
        target.set().value(source.value());
    }

    private void processScripts() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("scriptsComposite");
        ScriptParameter source = (ScriptParameter) composite.get("source");
        ScriptParameter target = (ScriptParameter) composite.get("target");
        target.set().value(source.value());
    }

    private void processStrings() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("stringsComposite");
        StringParameter source = (StringParameter) composite.get("source");
        StringParameter target = (StringParameter) composite.get("target");
        target.set().value(source.value());
    }

    private void processTimeAxisScales() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("timeAxisScalesComposite");
        TimeAxisScaleParameter source = (TimeAxisScaleParameter) composite.get("source");
        TimeAxisScaleParameter target = (TimeAxisScaleParameter) composite.get("target");
        target.set().scale(source.scale());
        target.set().baseDate(source.baseDate());
    }

    private void processTimeAxisSource() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("timeAxisSourceComposite");
        TimeAxisParameter source = (TimeAxisParameter) composite.get("source");
        IntegerParameter pointsCount = (IntegerParameter) composite.get("pointsCount");
        // Publishes how many points the source time axis holds, so an axis with 12 points stores
        // 12 in the integer parameter.
        pointsCount.set().value(source.points().size());
    }

    private void processTimeAxisTarget() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("timeAxisTargetComposite");
        TimeAxisParameter target = (TimeAxisParameter) composite.get("target");
        DateParameter from = (DateParameter) composite.get("from");
        // Start and end are handled independently, so one end can be a relative day shift from
        // calculateRelativeShift while the other is an absolute date.
        if (from.isRelative()) {
            target.set().fromRelative(calculateRelativeShift(from));
        } else {
            target.set().fromAbsolute(from.value());
        }

        DateParameter to = (DateParameter) composite.get("to");
        if (to.isRelative()) {
            target.set().toRelative(calculateRelativeShift(to));
        } else {
            target.set().toAbsolute(to.value());
        }

        // Scale and base date come from a separate scale parameter in the same composite and are
        // applied after both bounds.
        TimeAxisScaleParameter scale = (TimeAxisScaleParameter) composite.get("scale");
        target.set().scale(scale.scale());
        target.set().baseDate(scale.baseDate());
    }

    private void processEnumsSource() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("enumsSourceComposite");
        EnumParameter single = (EnumParameter) composite.get("single");
        StringParameter singleValueParameter = (StringParameter) composite.get("singleValue");
        // The single choice is shown by its label; when nothing is selected the string parameter
        // is set to null.
        EnumOption singleValue = single.singleValue();
        singleValueParameter.set().value(singleValue != null ? singleValue.label() : null);

        EnumParameter multi = (EnumParameter) composite.get("multi");
        StringParameter multiValuesParameter = (StringParameter) composite.get("multiValues");
        StrictList<EnumOption> values = multi.values();
        // Each label is followed by a separator, the last one included, so options labelled A and
        // B give "A, B, " and an empty selection gives the empty string.
        StringBuilder builder = new StringBuilder();
        Iterator<EnumOption> iterator = values.iterator();

        while (iterator.hasNext()) {
            EnumOption value = iterator.next();
            builder.append(value.label()).append(", ");
        }

        multiValuesParameter.set().value(builder.toString());
    }

    /**
     * Builds the target enum's configuration from sibling parameters of the composite. Type and
     * scope text are read as strings, the three flags are copied directly, and the value list is
     * parsed from comma-separated text last.
     */
    private void processEnumConfig() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("enumConfigComposite");
        EnumParameter target = (EnumParameter) composite.get("target");
        this.processEnumId(composite, target);
        StringParameter typeParameter = (StringParameter) composite.get("type");
        target.set().type(StringUtils.getNullOrNotEmptyTrimmed(typeParameter.value()));
        this.processEnumScope(composite, target);
        BooleanParameter allowNoValueParameter = (BooleanParameter) composite.get("allowNoValue");
        target.set().allowNoValue(allowNoValueParameter.value());
        BooleanParameter allowMultipleValuesParameter = (BooleanParameter) composite.get("allowMultipleValues");
        target.set().allowMultipleValues(allowMultipleValuesParameter.value());
        BooleanParameter loadForAllTypesParameter = (BooleanParameter) composite.get("loadForAllTypes");
        target.set().loadForAllTypes(loadForAllTypesParameter.value());
        this.processEnumValues(composite, target);
    }

    /**
     * Sets the enum id, trimmed, only when the text is not blank; a blank value leaves whatever id
     * the target already had.
     */
    private void processEnumId(@NotNull CompositeParameter composite, @NotNull EnumParameter target) {
        StringParameter enumIdParameter = (StringParameter) composite.get("enumId");
        String enumId = enumIdParameter.value();
        if (!StringUtils.isEmptyTrimmed(enumId)) {
            target.set().enumId(enumId.trim());
        }

    }

    /**
     * Unlike the id, a blank scope is written through as null, clearing any scope set before. A
     * non-blank value is turned into a scope from its untrimmed path by a new ScopeFactoryImpl.
     */
    private void processEnumScope(@NotNull CompositeParameter composite, @NotNull EnumParameter target) {
        StringParameter scopeParameter = (StringParameter) composite.get("scope");
        String scope = scopeParameter.value();
        if (!StringUtils.isEmptyTrimmed(scope)) {
            target.set().scope(new ScopeFactoryImpl().fromPath(scope));
        } else {
            target.set().scope(null);
        }

    }

    /**
     * Replaces the target's values only when the parsed list has at least one entry.
     */
    private void processEnumValues(@NotNull CompositeParameter composite, @NotNull EnumParameter target) {
        StringParameter valuesParameter = (StringParameter) composite.get("values");
        StrictListImpl<String> list = this.parse(valuesParameter);
        if (!list.isEmpty()) {
            target.set().values(list);
        }

    }

    /**
     * Splits the parameter's text on commas, trims each piece and drops blank pieces, so " a, ,b "
     * becomes [a, b]. Blank text yields an empty list. Each call returns a new list, and all three
     * callers treat an empty result as "leave the target unchanged".
     */
    @NotNull
    private StrictListImpl<String> parse(StringParameter parameter) {
        String valuesString = parameter.value();
        StrictListImpl<String> list = new StrictListImpl();
        if (!StringUtils.isEmptyTrimmed(valuesString)) {
            String[] values = valuesString.split(",");
            String[] parts = values;
            int length = values.length;

            for (int i = 0; i < length; ++i) {
                String value = parts[i];
                if (!StringUtils.isEmptyTrimmed(value)) {
                    list.add(value.trim());
                }
            }

            return list;
        } else {
            return list;
        }
    }

    private void processObjectSelectorSource() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("objectSelectorSourceComposite");
        ObjectSelectorParameter source = (ObjectSelectorParameter) composite.get("source");
        StringParameter target = (StringParameter) composite.get("target");
        ModelObject value = source.value();
        // Combines the selected object's label with the path of its reference, joined by ", path:
        // ". No selection stores null.
        target.set().value(value != null ? value.label() + ", path: " + value.getReferenceToCurrent().toPath() : null);
    }

    /**
     * Configures the target object selector from sibling parameters of the composite. The
     * prototype comes first, then the allowed prototypes. Text settings are normalised by
     * getNullOrNotEmptyTrimmed, and list settings are parsed by parse().
     */
    private void processObjectSelectorConfig() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("objectSelectorConfigComposite");
        ObjectSelectorParameter target = (ObjectSelectorParameter) composite.get("target");
        this.processObjectSelectorPrototype(composite, target);
        this.processObjectSelectorAllowedPrototypes(composite, target);
        BooleanParameter selectTemplates = (BooleanParameter) composite.get("selectTemplates");
        target.set().selectTemplates(selectTemplates.value());
        StringParameter objectPath = (StringParameter) composite.get("objectPath");
        target.set().objectPath(StringUtils.getNullOrNotEmptyTrimmed(objectPath.value()));
        StringParameter allowedObjectsQuery = (StringParameter) composite.get("allowedObjectsQuery");
        target.set().allowedObjectsQuery(StringUtils.getNullOrNotEmptyTrimmed(allowedObjectsQuery.value()));
        StringParameter defaultQuery = (StringParameter) composite.get("defaultQuery");
        target.set().defaultQuery(StringUtils.getNullOrNotEmptyTrimmed(defaultQuery.value()));
        StringParameter defaultSort = (StringParameter) composite.get("defaultSort");
        target.set().defaultSort(StringUtils.getNullOrNotEmptyTrimmed(defaultSort.value()));
        this.processObjectSelectorDefaultColumns(composite, target);
        BooleanParameter addCurrentScopeToDefaultQuery = (BooleanParameter) composite.get("addCurrentScopeToDefaultQuery");
        target.set().addCurrentScopeToDefaultQuery(addCurrentScopeToDefaultQuery.value());
    }

    private void processObjectSelectorPrototype(@NotNull CompositeParameter composite, @NotNull ObjectSelectorParameter target) {
        StringParameter prototypeParameter = (StringParameter) composite.get("prototype");
        String prototype = prototypeParameter.value();
        // A null prototype is skipped, and so is one that byString rejects with
        // IllegalArgumentException; in both cases the target keeps its earlier prototype.
        if (prototype != null) {
            try {
                target.set().prototype().byString(prototype);
            } catch (IllegalArgumentException e) {
                // an unknown prototype is ignored
            }
        }

    }

    private void processObjectSelectorAllowedPrototypes(@NotNull CompositeParameter composite, @NotNull ObjectSelectorParameter target) {
        StringParameter allowedPrototypesParameter = (StringParameter) composite.get("allowedPrototypes");
        StrictListImpl<String> list = this.parse(allowedPrototypesParameter);
        if (!list.isEmpty()) {
            target.set().allowedPrototypes(list);
        }

    }

    private void processObjectSelectorDefaultColumns(@NotNull CompositeParameter composite, @NotNull ObjectSelectorParameter target) {
        StringParameter defaultColumns = (StringParameter) composite.get("defaultColumns");
        StrictListImpl<String> list = this.parse(defaultColumns);
        if (!list.isEmpty()) {
            target.set().defaultColumns(list);
        }

    }

    private void processDataSets() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("dataSetsComposite");
        DataSetParameter source = (DataSetParameter) composite.get("source");
        DataSetParameter target = (DataSetParameter) composite.get("target");
        // Scope, prototype and subtype are copied from the source data set. The prototype is set
        // through byEnum from the source's prototype value.
        target.set().scope().forScope(source.scope());
        target.set().prototype().byEnum(source.prototype());
        target.set().subtype(source.subtype());
    }

    private void processDataSetQueries() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("dataSetQueriesComposite");
        BooleanParameter asVelocity = (BooleanParameter) composite.get("asVelocity");
        StringParameter luceneQuery = (StringParameter) composite.get("luceneQuery");
        StringParameter columnsQuery = (StringParameter) composite.get("columnsQuery");
        StringParameter tablesQuery = (StringParameter) composite.get("tablesQuery");
        StringParameter restQuery = (StringParameter) composite.get("restQuery");
        DataSetParameter target = (DataSetParameter) composite.get("target");
        // A non-blank Lucene query takes precedence over the SQL parts. The SQL branch runs when
        // at least one of columns, tables or rest is non-blank, and it passes all three untrimmed,
        // blank ones included. If every query is blank, the target's query is left as it was. In
        // both branches asVelocity selects the Velocity variant.
        if (!StringUtils.isEmptyTrimmed(luceneQuery.value())) {
            if (asVelocity.value()) {
                target.set().lucenePlusVelocityQuery(luceneQuery.value());
            } else {
                target.set().luceneQuery(luceneQuery.value());
            }
        } else if (!StringUtils.isEmptyTrimmed(columnsQuery.value()) || !StringUtils.isEmptyTrimmed(tablesQuery.value()) || !StringUtils.isEmptyTrimmed(restQuery.value())) {
            if (asVelocity.value()) {
                target.set().sqlPlusVelocityQuery(columnsQuery.value(), tablesQuery.value(), restQuery.value());
            } else {
                target.set().sqlQuery(columnsQuery.value(), tablesQuery.value(), restQuery.value());
            }
        }

    }

    private void processDataSetsChildren() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("dataSetsChildrenComposite");
        DataSetParameter dataSetSource = (DataSetParameter) composite.get("source");
        DataSetParameter dataSetTarget = (DataSetParameter) composite.get("target");
        // Fields, interval field and sorting are carried from the source data set to the target,
        // each by its own helper.
        this.processFields(dataSetSource, dataSetTarget);
        this.processIntervalField(dataSetSource, dataSetTarget);
        this.processSorting(dataSetSource, dataSetTarget);
    }

    private void processFields(@NotNull DataSetParameter dataSetSource, @NotNull DataSetParameter dataSetTarget) {
        FieldsParameter source = (FieldsParameter) dataSetSource.get("fields");
        FieldsParameter target = (FieldsParameter) dataSetTarget.get("fields");
        // Only the field ids are carried over, and the target receives them in the order the
        // source lists them.
        StrictList<String> fields = new StrictListImpl();
        Iterator<Field> iterator = source.fields().iterator();

        while (iterator.hasNext()) {
            Field field = iterator.next();
            fields.add(field.id());
        }

        target.set().fields(fields);
    }

    private void processIntervalField(@NotNull DataSetParameter dataSetSource, @NotNull DataSetParameter dataSetTarget) {
        IntervalFieldParameter source = (IntervalFieldParameter) dataSetSource.get("intervalField");
        IntervalFieldParameter target = (IntervalFieldParameter) dataSetTarget.get("intervalField");
        IntervalField field = source.field();
        // A missing interval field is passed on as null.
        target.set().field(field != null ? field.id() : null);
    }

    private void processSorting(@NotNull DataSetParameter dataSetSource, @NotNull DataSetParameter dataSetTarget) {
        SortingParameter source = (SortingParameter) dataSetSource.get("sorting");
        SortingParameter target = (SortingParameter) dataSetTarget.get("sorting");
        // Sorting is transferred through its Lucene sort string form rather than entry by entry.
        target.set().byLuceneSortString(source.asLuceneSortString());
    }

    private void processSeparateBy() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("separateByComposite");
        DataSetParameter dataSetSource = (DataSetParameter) composite.get("source");
        DataSetParameter dataSetTarget = (DataSetParameter) composite.get("target");
        SeparateByParameter source = (SeparateByParameter) dataSetSource.get("separateBy");
        // The categories summary goes into a string parameter of the source data set, not the
        // target. It uses the same trailing-separator format as processEnumsSource.
        StringParameter categories = (StringParameter) dataSetSource.get("separateByCategories");
        StringBuilder builder = new StringBuilder();
        Iterator<SeparateByCategory> iterator = source.categories().iterator();

        while (iterator.hasNext()) {
            SeparateByCategory category = iterator.next();
            builder.append(category.label()).append(", ");
        }

        categories.set().value(builder.toString());
        // The target's separate-by field comes from a string parameter inside the target data set,
        // independent of the source categories.
        StringParameter field = (StringParameter) dataSetTarget.get("separateByField");
        SeparateByParameter target = (SeparateByParameter) dataSetTarget.get("separateBy");
        target.set().field(field.value());
    }

    /**
     * Mirrors the source list of string parameters into the target. The source must hold at least
     * one element, because elements.get(0) is read unconditionally.
     */
    @SuppressWarnings("unchecked")
    private void processMulti() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("multiComposite");
        MultiParameter<StringParameter> source = (MultiParameter) composite.get("source");
        MultiParameter<StringParameter> target = (MultiParameter) composite.get("target");
        ImmutableStrictList<StringParameter> elements = source.get();
        target.clear();
        // After clear(), index 0 of the target is written in place, while only the second and
        // later source elements are appended with add(); two source values give one overwrite and
        // one add.
        target.get().get(0).set().value(elements.get(0).value());

        for (int i = 1; i < elements.size(); ++i) {
            target.add().set().value(elements.get(i).value());
        }

    }

    private void processScopes() {
        CompositeParameter composite = (CompositeParameter) this.context.parameter("scopesComposite");
        ScopeParameter source = (ScopeParameter) composite.get("source");
        ScopeParameter target = (ScopeParameter) composite.get("target");
        target.set().scope().forScope(source.scope());
    }

    /**
     * Fills the month enum from the chosen season: the target is cleared, then three months are
     * added and one of them is selected. The season must not be null, since its hashCode() is
     * taken.
     */
    private void processCustomEnums() {
        CustomEnumParameter source = (CustomEnumParameter) this.context.parameter("customEnumSeason");
        CustomEnumParameter target = (CustomEnumParameter) this.context.parameter("customEnumMonth");
        target.set().clear();
        String season = source.singleValue();
        byte seasonIndex = -1;
        // The hash code narrows the season to one candidate and equals() confirms it, so a
        // different string sharing a hash still leaves seasonIndex at -1.
        switch(season.hashCode()) {
            case -1406316010:
                if (season.equals("autumn")) {
                    seasonIndex = 2;
                }
                break;
            case -895679987:
                if (season.equals("spring")) {
                    seasonIndex = 0;
                }
                break;
            case -891207761:
                if (season.equals("summer")) {
                    seasonIndex = 1;
                }
                break;
            case -787736891:
                if (season.equals("winter")) {
                    seasonIndex = 3;
                }
        }

        // Months are added as id and label pairs in calendar order, with winter running across the
        // year end. The preselected month is 4 for spring, 8 for summer, 9 for autumn and 1 for
        // winter. An unmatched season (-1) hits no case, so nothing is added after clear().
        switch(seasonIndex) {
            case 0:
                target.set().addEnumItem("3", "March").addEnumItem("4", "April").addEnumItem("5", "May").singleValue("4");
                break;
            case 1:
                target.set().addEnumItem("6", "June").addEnumItem("7", "July").addEnumItem("8", "August").singleValue("8");
                break;
            case 2:
                target.set().addEnumItem("9", "September").addEnumItem("10", "October").addEnumItem("11", "November").singleValue("9");
                break;
            case 3:
                target.set().addEnumItem("12", "December").addEnumItem("1", "January").addEnumItem("2", "February").singleValue("1");
        }

    }
}
