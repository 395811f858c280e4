package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ISeverityOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

/**
 * Severity option whose behaviour all comes from the wrapped option.
 */
public class SeverityOpt extends DelegatingOption implements ISeverityOpt {

	/**
	 * Creates an option delegating to given option
	 * @param option
	 */
	public SeverityOpt(IEnumOption option) {
		super(option);
	}

}
