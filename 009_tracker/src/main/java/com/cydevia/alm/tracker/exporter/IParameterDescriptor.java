/*
 * Describes one exporter parameter: ID, label, value type, default value and a switched-on alert
 * text.
 */
package com.cydevia.alm.tracker.exporter;

public interface IParameterDescriptor {
	String getId();
	String getLabel();
	Class getType();
	Object getDefaultValue();
	String getSwitchedOnAlert();
}
