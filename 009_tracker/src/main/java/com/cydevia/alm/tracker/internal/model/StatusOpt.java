/*
 * Status option wrapping an enumeration option, which adds a terminal flag read from the option's
 * "terminal" property.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

public class StatusOpt extends DelegatingOption implements IStatusOpt {

	/**
	 * Creates an option delegating to given option
	 * @param option
	 */
	public StatusOpt(IEnumOption option) {
		super(option);
	}

	@Override
	public boolean isTerminal() {
		// Only the value "true", in any letter case, makes the status terminal; a missing property
		// gives false.
		return Boolean.parseBoolean(getProperty("terminal"));
	}

}
