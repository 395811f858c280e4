/*
 * Describes one import condition by display name and tooltip; hasArgument tells the condition
 * model whether to show the argument input for it.
 */
package com.cydevia.alm.ui.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;

public class ExcelImportConditionDescriptor implements IsSerializable {

	private String name;
	private String tooltip;
	private boolean hasArgument;

	//only for gwt serialization
	public ExcelImportConditionDescriptor() {
	}

	public ExcelImportConditionDescriptor(String name, String tooltip, boolean hasArgument) {
		this.name = name;
		this.tooltip = tooltip;
		this.hasArgument = hasArgument;
	}

	public String getName() {
		return name;
	}

	public String getTooltip() {
		return tooltip;
	}

	public boolean hasArgument() {
		return hasArgument;
	}
}
