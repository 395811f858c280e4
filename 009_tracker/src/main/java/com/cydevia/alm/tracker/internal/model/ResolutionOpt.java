package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IResolutionOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

/**
 * Resolution option whose behaviour all comes from the wrapped option.
 */
public class ResolutionOpt extends DelegatingOption implements IResolutionOpt {

	/**
	 * Creates an option delegating to given option
	 * @param option
	 */
	public ResolutionOpt(IEnumOption option) {
		super(option);
	}

}
