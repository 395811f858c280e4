package com.cydevia.alm.tracker.exporter;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tree export; the tree is required and checked after super runs.
 */
public class TreeExportConfiguration extends ExportConfiguration implements ITreeExportConfiguration {

	private IPObjectTree workItemTree = null;
	private String query;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public TreeExportConfiguration(IPObjectTree tree, String query, String charset, List fields, IExportTemplate template, Map params) {
		super(charset, fields, template, params);
		// The check has to come after super, which must run first; getWorkItems walks the tree, so
		// it must not be null.
		if (tree == null) {
			throw new IllegalArgumentException("tree is null");
		}
		this.workItemTree = tree;
		this.query = query;
	}

	@Override
	public IPObjectTree getWorkItemTree() {
		return workItemTree;
	}

	@Override
	public String getQuery() {
		return query;
	}

	/**
	 * Flattens the whole tree, parents before their children, into a new list on every call.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	@Override
	@Deprecated
	public IPObjectList getWorkItems() {
		List items = new ArrayList();
		// Depth first, each parent before its children: root A with children B and C, where B has
		// child D, gives A, B, D, C.
		addNodes(workItemTree.getRootNodes(), items);
		// The data service is looked up from the platform on each call.
		IDataService dataSvc = PlatformContext.getPlatform().lookupService(IDataService.class);
		return new PObjectList(dataSvc, items);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void addNodes(List nodes, List items) {
		for (Iterator iter = nodes.iterator(); iter.hasNext();) {
			IPObjectTree.IPObjectTreeNode node = (IPObjectTree.IPObjectTreeNode) iter.next();
			items.add(node.getObject());
			// The recursion goes as deep as the tree does.
			addNodes(node.getChildNodes(), items);
		}
	}
}
