/*
 * Holds string-keyed project paths and a set of group paths for GWT RPC. The linked collections
 * keep insertion order on both ends.
 */
package com.cydevia.alm.projects.web.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class RepoBrowserData implements IsSerializable {
	
	public LinkedHashMap<String, String> projectPaths;
	public LinkedHashSet<String> groupPaths;
	
	@SuppressWarnings("RedundantNoArgConstructor")
	public RepoBrowserData() {
		super();
	}
	
}
