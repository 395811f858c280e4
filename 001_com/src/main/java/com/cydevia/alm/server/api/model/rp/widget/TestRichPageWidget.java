/*
 * Defines a rich page widget whose parameter definition covers nearly every parameter kind the
 * factory offers, mostly grouped into collapsed composites that pair dependency-source parameters
 * with dependency-target parameters. getParametersDefinition builds the whole map through a chain
 * of private create methods, each adding entries keyed by the constants declared at the top.
 * renderHtml reads a few of those parameters back by the same keys, casts them to the types they
 * were built with, and writes their values plus a button into an HTML fragment. The button's
 * action id is matched in executeAction, which uses the three wiki parameters to create a wiki
 * page inside the context's write transaction. processParameterDependencies hands dependency
 * resolution to a separate processor after a one-second pause.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.rp.parameter.BooleanParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.CustomEnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.DateParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.FieldsParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntervalFieldParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.MultiParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScopeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScriptParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.SortingParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisScaleParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetActionContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetDependenciesContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wiki.UpdatableWikiPage;
import com.cydevia.alm.shared.api.model.wiki.WikiPageSelector;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Widget implementation whose methods the platform calls through the RichPageWidget overrides; it
 * keeps no instance state, so every method works only from the context or factory it is given.
 */
public class TestRichPageWidget extends RichPageWidget {
	
	public static final String ID = "com.cydevia.testWidget";
	/**
	 * Top-level keys of the parameter map; renderHtml looks up OBJECT, ENUM4 and ENUM5 by these
	 * exact strings, so the put in getParametersDefinition and the lookup must keep using the same
	 * constant.
	 */
	public static final String OBJECT = "object";
	public static final String ENUM1 = "enum1";
	public static final String ENUM2 = "enum2";
	public static final String ENUM3 = "enum3";
	public static final String ENUM4 = "enum4";
	public static final String ENUM5 = "enum5";
	/**
	 * Lower-case constants name composite entries and the child keys inside composites; child keys
	 * such as source and target are reused by many composites, because each composite holds its
	 * own set of children.
	 */
	public static final String booleansComposite = "booleansComposite";
	public static final String datesComposite = "datesComposite";
	public static final String integersComposite = "integersComposite";
	public static final String scriptsComposite = "scriptsComposite";
	public static final String stringsComposite = "stringsComposite";
	public static final String scopesComposite = "scopesComposite";
	public static final String timeAxisScalesComposite = "timeAxisScalesComposite";
	public static final String timeAxisSourceComposite = "timeAxisSourceComposite";
	public static final String pointsCount = "pointsCount";
	public static final String timeAxisTargetComposite = "timeAxisTargetComposite";
	public static final String from = "from";
	public static final String to = "to";
	public static final String scale = "scale";
	public static final String enumsSourceComposite = "enumsSourceComposite";
	public static final String single = "single";
	public static final String multi = "multi";
	public static final String singleValue = "singleValue";
	public static final String multiValues = "multiValues";
	public static final String enumConfigComposite = "enumConfigComposite";
	public static final String enumId = "enumId";
	public static final String prototype = "prototype";
	public static final String type = "type";
	public static final String scope = "scope";
	public static final String loadForAllTypes = "loadForAllTypes";
	public static final String allowNoValue = "allowNoValue";
	public static final String allowMultipleValues = "allowMultipleValues";
	public static final String values = "values";
	public static final String objectSelectorSourceComposite = "objectSelectorSourceComposite";
	public static final String objectSelectorConfigComposite = "objectSelectorConfigComposite";
	public static final String allowedPrototypes = "allowedPrototypes";
	public static final String selectTemplates = "selectTemplates";
	public static final String objectPath = "objectPath";
	public static final String allowedObjectsQuery = "allowedObjectsQuery";
	public static final String defaultQuery = "defaultQuery";
	public static final String defaultSort = "defaultSort";
	public static final String defaultColumns = "defaultColumns";
	public static final String addCurrentScopeToDefaultQuery = "addCurrentScopeToDefaultQuery";
	public static final String dataSetsComposite = "dataSetsComposite";
	public static final String dataSetQueriesComposite = "dataSetQueriesComposite";
	public static final String dataSetsChildrenComposite = "dataSetsChildrenComposite";
	public static final String separateByComposite = "separateByComposite";
	public static final String multiComposite = "multiComposite";
	public static final String asVelocity = "asVelocity";
	public static final String luceneQuery = "luceneQuery";
	public static final String columnsQuery = "columnsQuery";
	public static final String tablesQuery = "tablesQuery";
	public static final String restQuery = "restQuery";
	public static final String source = "source";
	public static final String target = "target";
	public static final String fields = "fields";
	public static final String intervalField = "intervalField";
	public static final String sorting = "sorting";
	public static final String separateBy = "separateBy";
	public static final String separateByCategories = "separateByCategories";
	public static final String separateByField = "separateByField";
	public static final String customEnum = "customEnum";
	public static final String customMultiEnum = "customMultiEnum";
	public static final String customEnumSeason = "customEnumSeason";
	public static final String customEnumMonth = "customEnumMonth";
	
	/**
	 * Private keys for the wiki parameters, shared by createTestWikiParameters and executeAction;
	 * the creation branch in executeAction runs only for an action id equal to wikiActionId, and
	 * renderTestButton writes that same text literally, so both must change together.
	 */
	private static final String wikiName = "wiki-name";
	private static final String wikiSpace = "wiki-space";
	private static final String wikiScope = "wiki-scope";
	private static final String wikiActionId = "create-wiki-actionid";
	
	/**
	 * Icon, label and details are fixed strings that do not depend on the context passed in.
	 */
	@Override
	@NotNull
	public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
		return "/cydevia/ria/images/topicIcons/Color_005-gear.png";
	}
	
	@Override
	@NotNull
	public String getLabel(@NotNull SharedContext context) {
		return "Test Widget";
	}
	
	@Override
	@NotNull
	public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
		return "This widget is for testing porpose only.";
	}
	
	/**
	 * Builds a fresh map on every call, so each caller gets its own definition rather than a
	 * shared instance.
	 */
	@Override
	@NotNull
	public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
		StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
		
		EnumParameter parameter = factory.enumeration("Enum 1", "severity").singleValue("critical").build();
		EnumParameter parameter1 = factory.enumeration("Enum 2 Global", "priority").scope(factory.context().createScope().global()).allowNoValue(true).build();
		EnumParameter parameter2 = factory.enumeration("Enum 3 Global Multi", "severity").scope(factory.context().createScope().global()).allowMultipleValues(true).build();
		
		// Plain object selector with no dependency flags; renderHtml later casts this entry to
		// ObjectSelectorParameter.
		parameters.put(OBJECT, factory.objectSelector("Object").build());
		parameters.put(ENUM4, factory.enumeration("Enum 4 Independent", "severity").singleValue("critical").build());
		parameters.put(ENUM5, factory.enumeration("Enum 5 Independent Multi", "severity").allowMultipleValues(true).build());
		
		// Each composite helper puts one entry under its own constant key;
		// createTestWikiParameters puts three top-level entries, and every helper writes into the
		// same map passed down from here.
		createBooleansComposite(factory, parameters);
		createDatesComposite(factory, parameters);
		createIntegersComposite(factory, parameters);
		createScriptsComposite(factory, parameters);
		createStringsComposite(factory, parameters);
		createTimeAxisScaleComposite(factory, parameters);
		createTimeAxisSourceComposite(factory, parameters);
		createTimeAxisTargetComposite(factory, parameters);
		createEnumsSourceComposite(factory, parameters);
		createEnumConfigComposite(factory, parameters);
		createObjectSelectorSourceComposite(factory, parameters);
		createObjectSelectorConfigComposite(factory, parameters);
		createDataSetsComposite(factory, parameters);
		createDataSetQueriesComposite(factory, parameters);
		createDataSetsChildrenComposite(factory, parameters);
		createSeparateByComposite(factory, parameters);
		createMultiComposite(factory, parameters);
		createCustomEnum(factory, parameters);
		createCustomMultiEnum(factory, parameters);
		createCustomEnumSeason(factory, parameters);
		createCustomEnumMonth(factory, parameters);
		createScopesComposite(factory, parameters);
		createTestWikiParameters(factory, parameters);
		
		return parameters;
	}
	
	/**
	 * Groups one boolean marked as dependency source and one marked as dependency target under the
	 * child keys source and target; the following helpers for dates, integers, scripts, strings
	 * and time axis scales repeat this exact shape with other parameter kinds.
	 */
	private void createBooleansComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(booleansComposite, factory.composite("Booleans").collapsedByDefault(true)
				.add(source, factory.bool("Dependency Source").dependencySource(true).build())
				.add(target, factory.bool("Dependency Target").dependencyTarget(true).build())
				.build());
	}
	
	private void createDatesComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(datesComposite, factory.composite("Dates").collapsedByDefault(true)
				.add(source, factory.date("Dependency Source").dependencySource(true).build())
				.add(target, factory.date("Dependency Target").dependencyTarget(true).build())
				.build());
	}
	
	private void createIntegersComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(integersComposite, factory.composite("Integers").collapsedByDefault(true)
				.add(source, factory.integer("Dependency Source").dependencySource(true).build())
				.add(target, factory.integer("Dependency Target").dependencyTarget(true).build())
				.build());
	}
	
	private void createScriptsComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(scriptsComposite, factory.composite("Scripts").collapsedByDefault(true)
				.add(source, factory.script("Dependency Source").dependencySource(true).build())
				.add(target, factory.script("Dependency Target").dependencyTarget(true).build())
				.build());
	}
	
	private void createStringsComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(stringsComposite, factory.composite("Strings").collapsedByDefault(true)
				.add(source, factory.string("Dependency Source").dependencySource(true).build())
				.add(target, factory.string("Dependency Target").dependencyTarget(true).build())
				.build());
	}
	
	private void createTimeAxisScaleComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(timeAxisScalesComposite, factory.composite("Time Axis Scales").collapsedByDefault(true)
				.add(source, factory.timeAxisScale("Dependency Source").dependencySource(true).build())
				.add(target, factory.timeAxisScale("Dependency Target").dependencyTarget(true).build())
				.build());
	}
	
	/**
	 * Here the time axis is the source and an integer points count is the target, so the
	 * dependency links two different parameter kinds inside one composite.
	 */
	private void createTimeAxisSourceComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(timeAxisSourceComposite, factory.composite("Time Axis As Dependency Source").collapsedByDefault(true)
				.add(source, factory.timeAxis("Time Axis").dependencySource(true).build())
				.add(pointsCount, factory.integer("Points Count").dependencyTarget(true).build())
				.build());
	}
	
	/**
	 * Reverses the previous case: the two dates and the scale are all sources, and the single time
	 * axis is the target.
	 */
	private void createTimeAxisTargetComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(timeAxisTargetComposite, factory.composite("Time Axis As Dependency Target").collapsedByDefault(true)
				.add(from, factory.date("From").dependencySource(true).build())
				.add(to, factory.date("To").dependencySource(true).build())
				.add(scale, factory.timeAxisScale("Scale").dependencySource(true).build())
				.add(target, factory.timeAxis("Time Axis").dependencyTarget(true).build())
				.build());
	}
	
	/**
	 * Both enums use the severity enumeration and allow no value, the multi one also allowing
	 * several values; each is followed by a string target whose label says it shows the value or
	 * values chosen in the enum above it.
	 */
	private void createEnumsSourceComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		EnumParameter singleEnum = factory.enumeration("Single Severity", "severity").allowNoValue(true).dependencySource(true).build();
		EnumParameter multiEnum = factory.enumeration("Mutli Severity", "severity").allowNoValue(true).allowMultipleValues(true).dependencySource(true).build();
		parameters.put(enumsSourceComposite, factory.composite("Enums As Dependency Source").collapsedByDefault(true)
				.add(single, singleEnum)
				.add(singleValue, factory.string("Value from enum above").dependencyTarget(true).build())
				.add(multi, multiEnum)
				.add(multiValues, factory.string("Values from enum above").dependencyTarget(true).build())
				.build());
	}
	
	/**
	 * Every child except the last is a dependency source holding one piece of enum configuration
	 * as text or a flag, and the last is an enumeration target built on severity; loadForAllTypes
	 * starts as true, and the values field expects comma-separated entries as its label states.
	 */
	private void createEnumConfigComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(enumConfigComposite, factory.composite("Configured Enum").collapsedByDefault(true)
				.add(enumId, factory.string("Enum ID").dependencySource(true).build())
				.add(type, factory.string("Type").dependencySource(true).build())
				.add(scope, factory.string("Scope Path").dependencySource(true).build())
				.add(allowNoValue, factory.bool("Allow No Value").dependencySource(true).build())
				.add(allowMultipleValues, factory.bool("Allow Multiple Values").dependencySource(true).build())
				.add(loadForAllTypes, factory.bool("Load For All Types").value(true).dependencySource(true).build())
				.add(values, factory.string("Values (separate by ',')").dependencySource(true).build())
				.add(target, factory.enumeration("Enum", "severity").dependencyTarget(true).build())
				.build());
	}
	
	/**
	 * An object selector acts as source and a plain string, labelled as the selected object, acts
	 * as target.
	 */
	private void createObjectSelectorSourceComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(objectSelectorSourceComposite, factory.composite("Object Selector Dependency Source").collapsedByDefault(true)
				.add(source, factory.objectSelector("Object Selector").dependencySource(true).build())
				.add(target, factory.string("Selected Object").dependencyTarget(true).build())
				.build());
	}
	
	/**
	 * Nine sources describe an object selector configuration, with allowed prototypes and default
	 * columns entered as comma-separated strings and the default sort as a Lucene sort string; one
	 * object selector is the target.
	 */
	private void createObjectSelectorConfigComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(objectSelectorConfigComposite, factory.composite("Configured Object Selector").collapsedByDefault(true)
				.add(prototype,	factory.string("Prototype").dependencySource(true).build())
				.add(allowedPrototypes, factory.string("Allowed Prototypes (separate by ',')").dependencySource(true).build())
				.add(selectTemplates, factory.bool("Select Templates").dependencySource(true).build())
				.add(objectPath, factory.string("Object Path").dependencySource(true).build())
				.add(allowedObjectsQuery, factory.string("Allowed Objects Query").dependencySource(true).build())
				.add(defaultQuery, factory.string("Default Query").dependencySource(true).build())
				.add(defaultSort, factory.string("Default Sort (Lucene sort string)").dependencySource(true).build())
				.add(defaultColumns, factory.string("Default Columns (separate by ',')").dependencySource(true).build())
				.add(addCurrentScopeToDefaultQuery, factory.bool("Add Current Scope To Default Query").dependencySource(true).build())
				.add(target, factory.objectSelector("Object Selector").dependencyTarget(true).build())
				.build());
	}
	
	/**
	 * Same source and target pairing as the simpler composites, with both data sets built before
	 * the composite so the builder chain stays short.
	 */
	private void createDataSetsComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		DataSetParameter sourceParameter = factory.dataSet("Dependency Source").dependencySource(true).build();
		DataSetParameter targetParameter = factory.dataSet("Dependency Target").dependencyTarget(true).build();
		parameters.put(dataSetsComposite, factory.composite("Data Sets").collapsedByDefault(true)
				.add(source, sourceParameter)
				.add(target, targetParameter)
				.build());
	}
	
	/**
	 * Five sources hold the query settings, a velocity flag, one Lucene query and the columns,
	 * tables and remaining part of an SQL query as separate strings; one data set is the target.
	 */
	private void createDataSetQueriesComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		BooleanParameter asVelocityParameter = factory.bool("As Velocity").dependencySource(true).build();
		StringParameter luceneQueryParameter = factory.string("Lucene Query").dependencySource(true).build();
		StringParameter columnsQueryParameter = factory.string("SQL Columns Query").dependencySource(true).build();
		StringParameter tablesQueryParameter = factory.string("SQL Tables Query").dependencySource(true).build();
		StringParameter restQueryParameter = factory.string("SQL Rest Query").dependencySource(true).build();
		DataSetParameter targetParameter = factory.dataSet("Dependency Target").dependencyTarget(true).build();
		parameters.put(dataSetQueriesComposite, factory.composite("Data Set Queries").collapsedByDefault(true)
				.add(asVelocity, asVelocityParameter)
				.add(luceneQuery, luceneQueryParameter)
				.add(columnsQuery, columnsQueryParameter)
				.add(tablesQuery, tablesQueryParameter)
				.add(restQuery, restQueryParameter)
				.add(target, targetParameter)
				.build());
	}
	
	/**
	 * Here the dependency flags sit on the children of each data set rather than on the data sets
	 * themselves: the first data set's fields, interval field and sorting are sources, and the
	 * second carries the same child keys as targets.
	 */
	private void createDataSetsChildrenComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		DataSetParameter sourceParameter = factory.dataSet("Data Set")
				.add(fields, factory.fields("Fields Dependency Source").dependencySource(true).build())
				.add(intervalField, factory.intervalField("Interval Field Dependency Source").dependencySource(true).build())
				.add(sorting, factory.sorting("Sorting Dependency Source").dependencySource(true).build())
				.build();
		DataSetParameter targetParameter = factory.dataSet("Data Set")
				.add(fields, factory.fields("Fields Dependency Target").dependencyTarget(true).build())
				.add(intervalField, factory.intervalField("Interval Field Dependency Target").dependencyTarget(true).build())
				.add(sorting, factory.sorting("Sorting Dependency Target").dependencyTarget(true).build())
				.build();
		parameters.put(dataSetsChildrenComposite, factory.composite("Data Sets Children").collapsedByDefault(true)
				.add(source, sourceParameter)
				.add(target, targetParameter)
				.build());
	}
	
	/**
	 * Each data set mixes roles: the first holds a separate-by source and a string target labelled
	 * for its categories, the second holds a string source for a field id and a separate-by
	 * target.
	 */
	private void createSeparateByComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		DataSetParameter sourceParameter = factory.dataSet("Data Set")
				.add(separateBy, factory.separateBy("Dependency Source").dependencySource(true).build())
				.add(separateByCategories, factory.string("Categories from Separate By Above").dependencyTarget(true).build())
				.build();
		DataSetParameter targetParameter = factory.dataSet("Data Set")
				.add(separateByField, factory.string("Field Id for Separate By Below").dependencySource(true).build())
				.add(separateBy, factory.separateBy("Dependency Target").dependencyTarget(true).build())
				.build();
		parameters.put(separateByComposite, factory.composite("Separate By").collapsedByDefault(true)
				.add(source, sourceParameter)
				.add(target, targetParameter)
				.build());
	}
	
	/**
	 * Multi parameters take a prototype element, here a plain string, that describes each entry of
	 * the list; one list is the source and one the target.
	 */
	private void createMultiComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(multiComposite, factory.composite("Multi Parameters").collapsedByDefault(true)
				.add(source, factory.multi("Dependency Source", factory.string("Element").build()).dependencySource(true).build())
				.add(target, factory.multi("Dependency Target", factory.string("Element").build()).dependencyTarget(true).build())
				.build());
	}
	
	/**
	 * Single-value custom enum with five id and label pairs, acting as a dependency source;
	 * renderHtml reads it back by customEnum and casts it to CustomEnumParameter.
	 */
	private void createCustomEnum(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(customEnum, factory.customEnum("Custom Enumeration")
				.addEnumItem("id1", "Label 1")
				.addEnumItem("id2", "Label 2")
				.addEnumItem("id3", "Label 3")
				.addEnumItem("id4", "Label 4")
				.addEnumItem("id5", "Label 5")
				.allowMultipleValues(false)
				.dependencySource(true).build());
	}
	
	/**
	 * Same five items as createCustomEnum, but allowing multiple values and acting as a dependency
	 * target; renderHtml reads it under customMultiEnum.
	 */
	private void createCustomMultiEnum(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(customMultiEnum, factory.customEnum("Custom Multi Enumeration")
				.addEnumItem("id1", "Label 1")
				.addEnumItem("id2", "Label 2")
				.addEnumItem("id3", "Label 3")
				.addEnumItem("id4", "Label 4")
				.addEnumItem("id5", "Label 5")
				.allowMultipleValues(true)
				.dependencyTarget(true).build());
	}
	
	/**
	 * Four items with winter preselected as the single value, marked as a dependency source.
	 */
	private void createCustomEnumSeason(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(customEnumSeason, factory.customEnum("Seasons")
				.addEnumItem("spring", "Spring")
				.addEnumItem("summer", "Summer")
				.addEnumItem("autumn", "Autumn")
				.addEnumItem("winter", "Winter")
				.singleValue("winter")
				.dependencySource(true).build());
	}
	
	/**
	 * Builds a custom enum with no addEnumItem calls, marked as a dependency target that allows
	 * neither an empty value nor multiple values.
	 */
	private void createCustomEnumMonth(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(customEnumMonth, factory.customEnum("Month")
				.allowNoValue(false)
				.allowMultipleValues(false)
				.dependencyTarget(true).build());
	}
	
	/**
	 * Scope parameters follow the same source and target shape as the booleans composite.
	 */
	private void createScopesComposite(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(scopesComposite, factory.composite("Scopes").collapsedByDefault(true)
				.add(source, factory.scope("Dependency Source").dependencySource(true).build())
				.add(target, factory.scope("Dependency Target").dependencyTarget(true).build())
				.build());
	}
	
	/**
	 * Three parameters with no dependency flags that executeAction reads when the wiki action
	 * runs: the scope supplies the project, the two strings supply the space and the page name.
	 */
	private void createTestWikiParameters(@NotNull ParameterFactory factory, @NotNull StrictMap<String, RichPageParameter> parameters) {
		parameters.put(wikiScope, factory.scope("Wiki scope").build());
		parameters.put(wikiSpace, factory.string("Wiki space").build());
		parameters.put(wikiName, factory.string("Wiki name").build());
	}
	
	@Override
	@NotNull
	public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
		// All output goes through this one builder, and its toString at the end is the returned
		// HTML.
		HtmlFragmentBuilder builder = context.createHtmlFragmentBuilder();
		
		// Each cast below relies on the key having been built with the matching factory method in
		// getParametersDefinition; changing a parameter's kind there makes the cast here throw
		// ClassCastException.
		ObjectSelectorParameter object = (ObjectSelectorParameter) context.parameter(OBJECT);
		builder.text("Object: ");
		ModelObject value = object.value();
		// A null value means no object is selected, so only the label is written before the line
		// break.
		if (value != null) {
			boolean isWorkItem = value instanceof WorkItem;
			value.render().withLinks().htmlTo(builder);
			// For a work item a non-breaking space and an extra anchor with the text xyz follow
			// the rendered object, and its href is the link created from getReferenceToCurrent
			// with the shared context.
			if(isWorkItem) {
				builder.nbsp();
				WorkItem wi = (WorkItem) value;
				HtmlTagBuilder a = builder.tag().a();
				a.attributes().href(wi.getReferenceToCurrent().createLink(context.sharedContext()));
				a.append().text("xyz");
			}
		}
		builder.tag().br();
		
		EnumParameter enum4 = (EnumParameter) context.parameter(ENUM4);
		EnumParameter enum5 = (EnumParameter) context.parameter(ENUM5);
		CustomEnumParameter customEnumParameter = (CustomEnumParameter) context.parameter(customEnum);
		CustomEnumParameter customMultiEnumParameter = (CustomEnumParameter) context.parameter(customMultiEnum);
		// Standard enums and custom enums go through separate helpers because their values()
		// return option objects and plain strings respectively.
		render(builder, enum4, "Enum 4: ");
		render(builder, enum5, "Enum 5: ");
		renderCustomEnum(builder, customEnumParameter, "Custom Enum: ");
		renderCustomEnum(builder, customMultiEnumParameter, "Custom Multi Enum: ");
		
		// The button is written after all value lines, so it always appears at the end of the
		// fragment.
		renderTestButton(builder);
		
		return builder.toString();
	}
	
	/**
	 * Uses html rather than text so the tag is written as markup; the data-action-id value must
	 * stay equal to wikiActionId for executeAction to act on the click.
	 */
	private void renderTestButton(@NotNull HtmlFragmentBuilder builder) {
		builder.html("<button data-action-id=create-wiki-actionid>CreateWiki</button>");
	}
	
	/**
	 * Writes the label, then each option with its icon, separated by a comma and a space, then a
	 * line break; for options A, B and C the line reads Enum 4: A, B, C, and with no values only
	 * the label and the break appear.
	 */
	private void render(@NotNull HtmlFragmentBuilder builder, @NotNull EnumParameter parameter, @NotNull String label) {
		builder.text(label);
		StrictList<EnumOption> values = parameter.values();
		// isFirst suppresses the separator before the first option only, so no leading or trailing
		// comma is written.
		boolean isFirst = true;
		for(EnumOption option : values) {
			if(!isFirst) {
				builder.text(", ");
			}
			option.render().withIcon(true).htmlTo(builder);
			isFirst = false;
		}
		builder.tag().br();
	}
	
	/**
	 * Same layout as render, but each value is a plain string written as text, with no icon.
	 */
	private void renderCustomEnum(@NotNull HtmlFragmentBuilder builder, @NotNull CustomEnumParameter parameter, @NotNull String label) {
		builder.text(label);
		StrictList<String> values = parameter.values();
		boolean isFirst = true;
		for(String option : values) {
			if(!isFirst) {
				builder.text(", ");
			}
			builder.text(option);
			isFirst = false;
		}
		builder.tag().br();
	}
	
	/**
	 * Pauses the calling thread for one second before building a
	 * TestRichPageWidgetDependenciesProcessor over this context and running process; the catch
	 * block is empty, so an interruption during the pause skips dependency processing for that
	 * call.
	 */
	@Override
	public void processParameterDependencies(@NotNull RichPageWidgetDependenciesContext context) {
		try {
			Thread.sleep(1000);
			new TestRichPageWidgetDependenciesProcessor(context).process();
		} catch (InterruptedException e) {}
	}
	
	@Override
	public void executeAction(@NotNull RichPageWidgetActionContext context) {
		// Only the action id written by renderTestButton is handled; any other id leaves the
		// method without doing anything.
		if(wikiActionId.equals(context.actionId())) {
			WriteTransaction tx = context.transaction();
			// The scope's projectId may be null, in which case the selector is not bound to any
			// project.
			ScopeParameter sp = (ScopeParameter) context.parameter(wikiScope);
			String projectId = sp.scope().projectId();
			// The page selector is created inside the action's write transaction, so the new page
			// belongs to that transaction.
			WikiPageSelector<UpdatableWikiPage> selector = tx.wikiPages().create(tx);
			if(projectId != null) {
				selector.project(projectId);
			}
			StringParameter space = (StringParameter) context.parameter(wikiSpace);
			// This lookup still uses the private field wikiName; the local variable of the same
			// name declared on the next line shadows the field from there on, so moving this line
			// below it would pass the page name as the key instead.
			StringParameter name = (StringParameter) context.parameter(wikiName);
			// With no name value the page is named test followed by the current millisecond count,
			// for example test12345 when the clock reads 12345, so repeated runs get distinct
			// names unless two fall in the same millisecond.
			String wikiName = name.value() == null ? new StringBuilder("test").append(System.currentTimeMillis()).toString() : name.value();
			selector.spaceAndName(space.value(), ObjectUtils.notNull(wikiName));
		}
	}
}
