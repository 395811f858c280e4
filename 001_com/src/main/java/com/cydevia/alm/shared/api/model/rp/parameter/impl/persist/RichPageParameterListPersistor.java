package com.cydevia.alm.shared.api.model.rp.parameter.impl.persist;

import org.jetbrains.annotations.NotNull;

/**
 * Persists the elements of a list parameter.
 */
public interface RichPageParameterListPersistor {

	/**
	 * @return Persistor for the element in the list.
	 */
	@NotNull
	public RichPageParameterPersistor add();

}
