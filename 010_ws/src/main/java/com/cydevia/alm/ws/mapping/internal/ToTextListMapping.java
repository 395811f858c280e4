/*
 * Configures a list mapping whose elements map to Text unchanged and whose field name is kept as
 * it is.
 */
package com.cydevia.alm.ws.mapping.internal;

import com.cydevia.alm.ws.mapping.NameMappingRule;

public class ToTextListMapping extends ListMapping {

	public ToTextListMapping() {
		super(new TextMapping(),
				new NameMappingRule() {
					@Override
					public String mapName(String originalName) {
						return originalName;
					}
					
				});
	}

}
