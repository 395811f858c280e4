/*
 * Minimal tree of persistent objects: raw node lists, each node wrapping one IPObject, plus a
 * depth.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.platform.persistence.model.IPObject;

import java.util.List;

public interface IPObjectTree {

    List getRootNodes();
    
	int getDepth();
	
	interface IPObjectTreeNode {
		List getChildNodes();
		
		IPObject getObject();
	}
	
}
