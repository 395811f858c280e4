/*
 * Configures a list mapping whose elements are converted by TestStepMapping and whose field name
 * passes through unchanged.
 */
package com.cydevia.alm.ws.mapping.internal;

import com.cydevia.alm.ws.mapping.NameMappingRule;

public class ToTestStepListMapping extends ListMapping {

	public ToTestStepListMapping() {
		super(new TestStepMapping(),
				new NameMappingRule() {
					@Override
					public String mapName(String originalName) {
						return originalName;
					}
					
				});
	}

}
