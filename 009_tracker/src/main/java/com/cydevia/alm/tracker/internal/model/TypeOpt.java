/*
 * Tracker type option that wraps an enum option and delegates to it, adding the ITypeOpt type.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

public class TypeOpt extends DelegatingOption implements ITypeOpt {

	public TypeOpt(final IEnumOption option) {
		super(option);
	}

}
