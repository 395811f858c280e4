/*
 * Table export settings that hold a required work item list and its query in their own fields,
 * alongside the shared base settings. getWorkItemTree presents the list as a flat tree of depth 0
 * whose root nodes have no children.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TableExportConfiguration extends ExportConfiguration implements ITableExportConfiguration {

	private IPObjectList workItems = null;
	private String query;

	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	public TableExportConfiguration(IPObjectList workItems, String query, String charset, List fields, IExportTemplate template, Map params) {
		super(charset, fields, template, params);
		// The base constructor runs first, so the field list is converted before a null work item
		// list is rejected.
		if (workItems == null) {
			throw new IllegalArgumentException("workItems is null");
		}
		this.workItems = workItems;
		this.query = query;
	}

	@Override
	public IPObjectList getWorkItems() {
		return workItems;
	}
	
	@Override
	public String getQuery() {
		return query;
	}
	
	@SuppressWarnings({ "rawtypes", "deprecation" })
    @Override
    @Deprecated
    public IPObjectTree getWorkItemTree() {
		// Builds a new tree on every call, whereas the base class caches its tree. Example: a list
		// of four objects gives four root nodes, each returning its object and an empty child
		// list.
		List nodes = new ArrayList(workItems.size());
		for (Iterator iter = workItems.iterator(); iter.hasNext();) {
			final IPObject object = (IPObject) iter.next();
			nodes.add(new IPObjectTree.IPObjectTreeNode() {
				public IPObject getObject() {
					return object;
				}
				public List getChildNodes() {
					return Collections.emptyList();
				}
			});
		}
		
		return new IPObjectTree() {
		    public List getRootNodes() {
		        return nodes;
		    }
		    public int getDepth() {
		        return 0;
		    }
		};
    }
}
