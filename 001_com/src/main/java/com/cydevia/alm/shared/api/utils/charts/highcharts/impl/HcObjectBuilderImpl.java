package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.GenericHcObject;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptAttributeValue;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract HighChart object builder.
 */
public abstract class HcObjectBuilderImpl implements HcObjectBuilder, GenericHcObject {

	/**
	 * Nested configuration objects, keyed by field name. Only one child exists per name; see
	 * addChild.
	 */
	@NotNull
	private final Map<String, HcObjectBuilder> children = new HashMap<>();

	@NotNull
	private final Map<String, JavaScriptAttributeValue> attributes = new HashMap<>();

	/**
	 * Selectors are evaluated only at build time, so later choices on a selector still count.
	 */
	@NotNull
	private final Map<String, AttributeSelector> attributeSelectors = new HashMap<>();

	@NotNull
	protected final JavaScriptFactory factory;

	/**
	 * @param factory use as factory to build node structure
	 */
	public HcObjectBuilderImpl(@NotNull JavaScriptFactory factory) {
		this.factory = factory;
	}

	/**
	 * Builds value of this configuration object - all attributes are evaluated into the single JavaScript object.
	 *
	 * @return value of this configuration object, in form ready to include to HighCharts configuration.
	 */
	@NotNull
	@Override
	public JavaScriptObject build() {
		// Attributes, selectors and children are written in that order. If one name appears in
		// more than one map, the later put wins, so a child overrides a selector or attribute of
		// the same name. Order within each map follows HashMap iteration, not insertion.
		JavaScriptObject result = factory.object();

		for (Entry<String, JavaScriptAttributeValue> entry : attributes.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
		}
		for (Entry<String, AttributeSelector> entry : attributeSelectors.entrySet()) {
			result.put(entry.getKey(), entry.getValue().getValue());
		}
		for (Entry<String, HcObjectBuilder> entry : children.entrySet()) {
			result.put(entry.getKey(), entry.getValue().build());
		}

		return result;
	}

	/**
	 * Adds child object to this.
	 *
	 * @param fieldName name of HighCharts field set by the new configuration object.
	 * @param child     new configuration object to add.
	 * @return the added object, to be able to configure this new object.
	 */
	@NotNull
	protected <T extends HcObjectBuilder> T addChild(@NotNull String fieldName, @NotNull T child) {
		// Returns the existing child when the name is already used, and the new child is dropped.
		// The unchecked cast assumes every caller uses one child type per field name.
		final HcObjectBuilder result = children.get(fieldName);
		if (result != null) {
			return (T) result;
		}
		children.put(fieldName, child);
		return child;
	}

	/**
	 * Adds attribute to this.
	 *
	 * @param fieldName  attribute name.
	 * @param fieldValue value of the attribute.
	 * @return fieldValue, for fluent calls.
	 */
	@NotNull
	protected JavaScriptAttributeValue addAttribute(@NotNull String fieldName, @NotNull JavaScriptAttributeValue fieldValue) {
		// Replaces any earlier value under the same name; there is no merging.
		attributes.put(fieldName, fieldValue);
		return fieldValue;
	}

	/**
	 * Adds attribute selector to this.
	 *
	 * @param fieldName name of the field.
	 * @param selector  selector guiding attribute value building.
	 * @param <T>       generic class of the selector
	 * @return new (or previously created) selector for the field.
	 */
	@NotNull
	protected <T extends AttributeSelector> T addSelector(@NotNull String fieldName, @NotNull T selector) {
		// Same rule as addChild: the first selector registered under a name is kept, and later
		// instances are discarded.
		final AttributeSelector result = attributeSelectors.get(fieldName);
		if (result != null) {
			return (T) result;
		}
		attributeSelectors.put(fieldName, selector);
		return selector;
	}

	@Override
	public void addRawAttribute(@NotNull String name, @NotNull String value) {
		// The value is emitted as raw JavaScript, not quoted. Use addCustomStringAttribute for
		// plain text.
		this.addAttribute(name, factory.js(value));
	}

	@Override
	public void addCustomStringAttribute(@NotNull String name, @NotNull String value) {
		this.addAttribute(name, factory.string(value));
	}

}
