/*
 * Refreshes a side index of outline numbers whenever a module's structure field is indexed.
 * getIndexingData reads the module's "rootNode" tree of nested maps and flattens it in document
 * order through collectWorkItems. createDataObject turns each node into a small WorkItem data
 * object that holds only the work item URI, its outline number and the owning module URI. The
 * resulting list is handed to internalRefreshIndex for the "WorkItem-OutlineNumbers" index. The
 * field itself gets no index terms: the method always returns an empty array, and its real effect
 * is the refresh.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectIndex;
import com.cydevia.subterra.index.IndexException;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ModuleOutlineNumberingIndexFunction implements IIndexingFunction {
	
    public static final String INDEX_NAME = "WorkItem-OutlineNumbers";
    @NotNull private final IObjectIndex index;
    @NotNull private final IDataService dataSvc;
    @NotNull private final SubterraURI wiProto;
    
    public ModuleOutlineNumberingIndexFunction(@NotNull IObjectIndex index, @NotNull IDataService dataSvc) {
    	this.index = index;
    	this.dataSvc = dataSvc;
    	// The WorkItem prototype URI is resolved once here and reused for every data object built
    	// in createDataObject.
    	this.wiProto = dataSvc.getPrototype("WorkItem").getUri();
    }
        
    @Override
    @SuppressWarnings("unchecked")
    @NotNull public String[] getIndexingData(@NotNull IDataObject dao, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
    	// Each map in this tree carries a "children" list and, below the root, a "workItem" URI
    	// and an "outlineNumber", which is the shape
    	// ModuleStructureNodeSerializer.deserializeValue produces.
    	Map<String, Object> root = (Map<String, Object>)dao.getValue("rootNode");
    	SubterraURI moduleURI = dao.getId();
    	IPObject module = dataSvc.getInstance(moduleURI);
    	
    	// With no structure, or with a module that cannot be resolved, the index is left untouched
    	// and only the empty result is returned.
    	if (root != null && !module.isUnresolvable()) {
    		IObjectId objectId = dataSvc.getObjectIdForSubterraURI(moduleURI);
    		String revision = objectId.getLocalId().getRevision();
    		
        	List<IDataObject> workItems = collectWorkItems(moduleURI, root);
        	try {
				// The third argument is true exactly when the module's local id carries a
				// revision.
				index.internalRefreshIndex(INDEX_NAME, workItems, revision != null);
			} catch (IndexException ie) {
				// The checked IndexException is rethrown unchecked, so a failed refresh makes the
				// whole getIndexingData call fail instead of being swallowed.
				throw new RuntimeException(ie);
			}
    	}
    	
		// Indexing the field itself always yields nothing.
		return StringUtils.EMPTY_STRING_ARRAY;
    }
    
    @NotNull private List<IDataObject> collectWorkItems(@NotNull SubterraURI moduleURI, @NotNull Map<String, Object> root) {
    	List<IDataObject> workItems = new ArrayList<>();
		// The queue is seeded with the root's top-level children, so the root node itself never
		// becomes a data object.
		Deque<Map<String, Object>> queue = new ArrayDeque<>((List<Map<String, Object>>)root.get("children"));
		
		// depth-first walk in document order: children are pushed to the front in reverse
		while (!queue.isEmpty()) {
			Map<String, Object> node = queue.remove();
			workItems.add(createDataObject(moduleURI, node));
			
			// Every node is expected to hold a children list, possibly empty, and deserializeValue
			// always puts one in.
			List<Map<String, Object>> children = (List<Map<String, Object>>)node.get("children");
			// Example: if the root has children [A, B] and A has [A1, A2], A is taken first, then
			// A2 and A1 are pushed to the front, giving [A1, A2, B]. The output order is therefore
			// A, A1, A2, B.
			for (int i = children.size() - 1; i >= 0; i--) {
				queue.addFirst(children.get(i));
			}
		}
		
		return workItems;
    }
    
    @NotNull private IDataObject createDataObject(@NotNull SubterraURI moduleURI, @NotNull Map<String, Object> node) {
    	SubterraURI workItemURI = (SubterraURI)node.get("workItem");
		Map<String, Object> map = new HashMap<>();
		map.put("id", workItemURI);
		map.put("outlineNumber", node.get("outlineNumber"));
		map.put("module", moduleURI);
		
		// The id is set explicitly so that the index entry is keyed by the work item's URI, not by
		// whatever the factory assigns.
		IDataObject dataObject = DataObjectUtils.createDataObject(wiProto, map);
		((DataObject)dataObject).setId(workItemURI);
		
		return dataObject;
    }
}
