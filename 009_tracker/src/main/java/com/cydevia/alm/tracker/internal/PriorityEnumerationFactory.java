/*
 * Builds a priority enumeration for each requested ID and context, passing on the repository
 * config service and config file path it was given. Each call creates a new instance, and nothing
 * is cached.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.persistence.IEnumFactory;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;

public class PriorityEnumerationFactory implements IEnumFactory {
	private final IRepositoryConfigService rcs;
	private final String cfgFilePath;

	public PriorityEnumerationFactory(IRepositoryConfigService rcs,
			String cfgFilePath) {
		this.rcs = rcs;
		this.cfgFilePath = cfgFilePath;
	}

	public IEnumeration getEnumeration(String enumId, IContextId contextId) {
		return new PriorityEnumeration(this.rcs, this.cfgFilePath, enumId,
				contextId);
	}
}
