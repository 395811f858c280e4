/*
 * Derives a URI field name: "steps" becomes "stepURIs" and "parent" becomes "parentURI".
 */
package com.cydevia.alm.ws.mapping.internal;

import com.cydevia.alm.ws.mapping.NameMappingRule;

public class UriNameRule implements NameMappingRule {
	@Override
	public String mapName(String originalName) {
		// Only a trailing lowercase s counts as plural; an empty name throws
		// StringIndexOutOfBoundsException at charAt(-1).
		if(originalName.charAt(originalName.length()-1)=='s'){
			return originalName.substring(0, originalName.length()-1)+"URIs";
		}
		return originalName+"URI";
	}
}
