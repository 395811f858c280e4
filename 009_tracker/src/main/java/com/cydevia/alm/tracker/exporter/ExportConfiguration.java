/*
 * Holds the settings for one export: the charset, export fields, template, a parameter map, and an
 * optional context ID and module. A field list may arrive either as IExportField objects or as
 * plain field ID strings, and both forms become a list of IExportField. The deprecated
 * constructors also take the items to export, either as a tree or as a flat list. The deprecated
 * accessors build the missing form from the given one on the first call and cache it.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.exporter.ExportField;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExportConfiguration implements IExportConfiguration {
	
	/**
	 * A deprecated constructor sets one of these two, and the other is derived from it on first
	 * request and then cached; both stay null after the protected constructor.
	 */
	private IPObjectTree workItemTree = null;
	private IPObjectList workItems = null;
	
	private String query;
	
	private String charset;
	private List<IExportField> fields;
	private IExportTemplate template;
	private Map<String, Object> params;

    private IContextId contextId;
    
    private IModule module;

    /**
     * Only the first element decides how the list is read: if it is an IExportField, the list is
     * copied as it is; otherwise every element is cast to String and turned into a field. An empty
     * list goes through toExportFields and yields an empty list, while a null list leaves fields
     * null.
     */
    protected ExportConfiguration(String charset, List fields, IExportTemplate template, Map params) {
    	this.charset = charset;
		this.template = template;
		this.params = params;
		if(fields != null) {
			if(!fields.isEmpty() && fields.get(0) instanceof IExportField) {
				this.fields = new ArrayList<IExportField>(fields);
			} else {
				this.fields = toExportFields(fields);
			}
		}
    }

    @SuppressWarnings("deprecation")
    private static List<IExportField> toExportFields(List fieldIds) {
    	List<IExportField> fields = new ArrayList<IExportField>(fieldIds.size());
		for (Iterator iter = fieldIds.iterator(); iter.hasNext();) {
			String fieldId = (String) iter.next();
			fields.add(new ExportField(fieldId, TypeHelper.getFieldLabel(null, fieldId), false));
		}
		return fields;
    }
    
    public void setContextId(IContextId contextId) { 
        this.contextId = contextId;
    }
    
    public IContextId getContextId() { return contextId; }
    
    public void setModule(IModule module) { 
        this.module = module;
    }
    
    public IModule getModule() { return module; }
    
	public String getCharset() {
		return charset;
	}

	public List<IExportField> getExportFields() {
		return fields;
	}
	
	/**
	 * Builds a fresh list of IDs from the export fields on each call, so changes to the returned
	 * list do not reach the configuration.
	 */
	@SuppressWarnings("deprecation")
	public List getFields() {
		List<String> fieldIds = new ArrayList<String>();
		for (IExportField field : fields) {
			fieldIds.add(field.getFieldId());
		}
		return fieldIds;
	}
	
	public IExportTemplate getTemplate() {
		return template;
	}
	
	/**
	 * Returns null both for a missing key and when no parameter map was given.
	 */
	public Object getParameter(String id) {
		return params != null ? params.get(id) : null;
	}

	
	@Deprecated
	@SuppressWarnings("deprecation")
	public ExportConfiguration(IPObjectTree tree, String query, String charset, List fields, IExportTemplate template, Map params) {
		if (tree == null) {
			throw new IllegalArgumentException("tree is null");
		}

		this.workItemTree = tree;
		this.query = query;
		this.charset = charset;
		// Here the list is converted the same way as in the protected constructor.
		this.fields = fields == null ? null : (!fields.isEmpty() && fields.get(0) instanceof IExportField
				? new ArrayList<IExportField>(fields) : toExportFields(fields));
		this.template = template;
		this.params = params;
	}

	@Deprecated
	@SuppressWarnings("deprecation")
	public ExportConfiguration(IPObjectList workItems, String query, String charset, List fields, IExportTemplate template, Map params) {
		if (workItems == null) {
			throw new IllegalArgumentException("workItems is null");
		}
		
		this.workItems = workItems;
		this.query = query;
		this.charset = charset;
		this.fields = fields == null ? null : (!fields.isEmpty() && fields.get(0) instanceof IExportField
				? new ArrayList<IExportField>(fields) : toExportFields(fields));
		this.template = template;
		this.params = params;
	}
	
	@Deprecated
	@SuppressWarnings("deprecation")
	public IPObjectTree getWorkItemTree() {
		// Example: a list of three work items gives a tree with three root nodes and depth 0,
		// where each node returns its item and an empty child list; the tree is built once and
		// reused on later calls. Every list element is cast to IWorkItem.
		if (workItemTree == null) {
			List nodes = new ArrayList(workItems.size());
			for (Iterator iter = workItems.iterator(); iter.hasNext();) {
				final IWorkItem workItem = (IWorkItem) iter.next();
				nodes.add(new IPObjectTree.IPObjectTreeNode() {

					public IPObject getObject() {
						return workItem;
					}

					public List getChildNodes() {
						return Collections.EMPTY_LIST;
					}
				});
			}
			workItemTree = new IPObjectTree() {

				public List getRootNodes() {
					return nodes;
				}

				public int getDepth() {
					return 0;
				}
			};
		}

		return workItemTree;
	}

	@Deprecated
	@SuppressWarnings("deprecation")
	public IPObjectList getWorkItems() {
		// Only the root nodes are read, so the children of a deeper tree are dropped: a tree with
		// two roots and five descendants yields a list of two objects. The objects are wrapped in
		// a PObjectList bound to the platform's IDataService, which is looked up on this first
		// call.
		if (workItems == null) {
			List roots = workItemTree.getRootNodes();
			List items = new ArrayList(roots.size());
			for (Iterator iter = roots.iterator(); iter.hasNext();) {
				IPObjectTree.IPObjectTreeNode node = (IPObjectTree.IPObjectTreeNode) iter.next();
				items.add(node.getObject());
			}

			IDataService dataSvc = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
			workItems = new PObjectList(dataSvc, items);
		}

		return workItems;
	}

	@Deprecated
	public String getQuery() {
		return query;
	}

}
