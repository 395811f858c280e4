/*
 * Structure factory that builds each work item structure as a BuildLinkedWorkItemStruct, passing
 * the owning object, its prototype, the read-only flag and the raw data map straight into the
 * struct.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.BuildLinkedWorkItemStruct;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

/**
 * Create build linked work item.
 */
public class BuildLinkedWorkItemFactory extends DefaultStructureFactory {
	
	/* (non-Javadoc)
	 * @see com.cydevia.platform.persistence.spi.DefaultStructureFactory#createStructure(com.cydevia.platform.persistence.model.IPObject, com.cydevia.subterra.base.data.model.IStructType, boolean, java.util.Map)
	 */
	@Override
	public IStructure createStructure(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
		// A new struct is created on every call; nothing is cached or shared.
		return new BuildLinkedWorkItemStruct(pobject, prototype, readOnly, data);
	}
}
