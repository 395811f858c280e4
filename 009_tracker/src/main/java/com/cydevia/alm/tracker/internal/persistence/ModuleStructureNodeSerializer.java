/*
 * Converts a module's structure tree between nested maps and XML. In memory each map holds
 * "workItem", "outlineNumber", "suspect" and "children" entries. In XML there is a root
 * "structure" element with nested "workitem" elements carrying "id", "on" and "suspect"
 * attributes. Both directions recurse depth first, and each top-level call owns one set of work
 * item names that is shared down the recursion. A work item name is therefore written or read at
 * most once per module: later duplicates lose their work item and are logged, but their children
 * are still processed. Nodes left with neither a work item nor a surviving child are dropped.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IStructValueSerializer;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;
import com.cydevia.usdp.core.model.constants.ModuleConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ModuleStructureNodeSerializer implements IStructValueSerializer {

    private static final Logger log = Logger.getLogger(ModuleStructureNodeSerializer.class);
    
    @SuppressWarnings("rawtypes")
    @Override
    public boolean isNullValueOrEmptyCollection(Map value) {
        // The root counts as empty when its "children" is missing, is not a collection, or has no
        // elements.
        return isNullValueOrEmptyCollection(value, true);
    }
    
    @SuppressWarnings("rawtypes")
    private boolean isNullValueOrEmptyCollection(Map value, boolean isRoot) {
        Object wi = value.get("workItem");
        Object children = value.get("children");
        // For the root only the children matter. A nested node counts as empty just when it has no
        // work item, whatever children it has.
        return isRoot ? !(children instanceof Collection) || ((Collection) children).isEmpty() : wi == null;
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Object serializeValue(IObjectResolver resolver, Object accessor, Object context, IDataObject dao, IStructType type, Map value) {
        // A fresh set per top-level call means duplicates are detected only within the one module
        // being serialized.
        return serializeValue(resolver, (IObjectAccessor) accessor, context, dao, type, (Map<String, Object>) value, true, new HashSet());
    }

    private Object serializeValue(IObjectResolver resolver, IObjectAccessor accessor, Object context, IDataObject module, IStructType type,
            Map<String, Object> value, boolean isRoot, Set<String> alreadySerialized) {
        // The root element is always appended, even with no children. A nested element is appended
        // only once it has gained an id or a child.
        boolean addElem = isRoot;
        
        Node parent = (Node)context;
        Element elem;
        if (isRoot) {
            elem = parent.getOwnerDocument().createElement("structure");
        } else {
            elem = parent.getOwnerDocument().createElement("workitem");
        	SubterraURI wiuri = (SubterraURI) value.get("workItem"); 
            if (wiuri != null) {
                // Only the work item's object name is written as the id, not the full URI.
                // deserializeValue rebuilds the URI from that name and the context.
                String wiName = resolver.getObjectIdForSubterraURI(wiuri).getLocalId().getObjectName();
                // Set.add returns false for a name already written, so the first occurrence in
                // depth-first order keeps the id and later ones stay without it.
                if (alreadySerialized.add(wiName)) {
                    addElem = true;
                    elem.setAttribute("id", wiName);
                    String outlineNumber = (String) value.get("outlineNumber");
                    if (outlineNumber != null) {
                    	elem.setAttribute("on", outlineNumber);
                    }
                    // The suspect attribute is computed from the work item's own links. Any
                    // "suspect" entry in the map is not consulted when writing.
                    if (isStructureLinkSuspect(wiuri, accessor, module)) {
                        elem.setAttribute("suspect", String.valueOf(true));
                    }
                } else {
                    log.warn("serializeValue(): Removed duplicate work item " + wiName + " from module " + module.getId());
                }
            }
        }
        
        //add children
        @SuppressWarnings("unchecked")
        Collection<Map<String, Object>> children = (Collection<Map<String, Object>>) value.get("children"); 
        if (children != null && !children.isEmpty()) {
            for (Iterator<Map<String, Object>> i = children.iterator(); i.hasNext();) {
                Map<String, Object> child = i.next();
                // Children without a work item are skipped together with their whole subtree. Any
                // child that has a work item marks this element for appending, even if that child
                // is itself a duplicate.
                if (!isNullValueOrEmptyCollection(child, false)) {
                    addElem = true;
                    // The child's element is created against this element as its parent, so the
                    // recursion builds the XML tree bottom-up as elements are appended.
                    serializeValue(resolver, accessor, elem, module, type, child, false, alreadySerialized);
                }
            }
        }

        //add itself, if not added yet
        if (addElem) {
            parent.appendChild(elem);
        }
        return elem;
    }
    
    private boolean isStructureLinkSuspect(SubterraURI wiuri, IObjectAccessor accessor, IDataObject module) {
        boolean suspect = false;
        // When ModuleConstants.OPTIMIZE_FOR_SPEED is set, the work item is not loaded and the
        // result is always false.
        if (!ModuleConstants.OPTIMIZE_FOR_SPEED) {
            IDataObject wi = accessor.getObject(wiuri);
            if (wi != null) {
                @SuppressWarnings("unchecked")
                Collection<Map<String, Object>> liwis = (Collection<Map<String, Object>>) wi.getValue("linkedWorkItems");
                if (liwis != null && !liwis.isEmpty()) { 
                    String structureLinkRole = (String) module.getValue("structureLinkRole");
                    if (structureLinkRole != null) {
                        // The loop stops at the first suspect match. The result is therefore true
                        // if any link whose role equals the module's structureLinkRole has a
                        // Boolean.TRUE "suspect" entry.
                        for (Iterator<Map<String, Object>> i = liwis.iterator(); !suspect && i.hasNext();) {
                            Map<String, Object> m = i.next();
                            if (structureLinkRole.equals(m.get("role"))) {
                                suspect = Boolean.TRUE.equals(m.get("suspect"));
                            }
                        }
                    }
                }
            }
        }
        return suspect;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Object deserializeValue(IObjectResolver resolver, Object refres, IContextId contextId, String featureName, Object value, IStructType type) {
        // Each call gets a new set of seen names, so duplicate detection, like in serializeValue,
        // is limited to one structure element.
        return deserializeValue(resolver, (IReferenceResolver) refres, contextId, featureName, value, type, true, new HashSet<String>());
    }

    private Object deserializeValue(IObjectResolver resolver, IReferenceResolver refres, IContextId contextId, String featureName, Object value, IStructType type,
            boolean isRoot, Set<String> alreadyDeserialized) {
        boolean addStruct = isRoot;
        Map<String, Object> result = new HashMap<String, Object>();
        Element elem = (Element) value;
        
        if (isRoot) {
            // A wrong tag name at either level throws IllegalArgumentException instead of being
            // skipped.
            if (!"structure".equals(elem.getTagName())) {
                throw new IllegalArgumentException("Cannot parse element: " + elem);
            }
        } else {
            if (!"workitem".equals(elem.getTagName())) {
                throw new IllegalArgumentException("Cannot parse element: " + elem);
            }
            
            // DOM getAttribute returns an empty string for a missing attribute, which
            // Boolean.valueOf reads as false, so only a present "true" marks the node.
            boolean suspect = Boolean.valueOf(elem.getAttribute("suspect")).booleanValue();
            if (suspect) {
                result.put("suspect", Boolean.TRUE);
            }
            String ref = DOMHelper.getAttributeValue(elem, "id"); 
            if (ref != null) {
                // Only the first occurrence of an id resolves to a work item URI. A repeated id
                // leaves the map without "workItem".
                if (alreadyDeserialized.add(ref)) {
                    SubterraURI wiProto = resolver.getSubterraURIForDataPrototypeName("WorkItem");
                    SubterraURI wi;
            		try {
                        wi = refres.deserializeReference(ref, wiProto, contextId);
            		} catch (ParseException e) {
            			// A reference that cannot be parsed aborts the whole deserialization as
            			// IllegalArgumentException, keeping the parser's message and cause.
            			throw new IllegalArgumentException(e.getMessage(), e);
            		}
                    result.put("workItem", wi);
                    addStruct = true;
                } else {
                    log.warn("deserializeValue(): Removed duplicate work item " + ref + " from some module in context " + contextId);
                }
            }
			// The outline number is kept even for a duplicate whose work item was dropped.
			String outlineNumber = DOMHelper.getAttributeValue(elem, "on");
			if (outlineNumber != null) {
				result.put("outlineNumber", outlineNumber);
			}
        }
        
        //add children
        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
        result.put("children", children);
        List<Element> elemChildren = DOMHelper.getContainedElements(elem, "workitem");
        for (int i = 0; i < elemChildren.size(); i++) {
            Element ch = elemChildren.get(i);
            Object child = deserializeValue(resolver, refres, contextId, featureName, ch, type, false, alreadyDeserialized);
            // A null child is one that ended up with neither a work item nor any children of its
            // own, so it is left out of the list.
            if (child != null) {
                children.add((Map<String, Object>) child);
                addStruct = true;
            }
        }
        // The root map is always returned. A nested map comes back null unless it has a work item
        // or at least one child.
        return addStruct ? result : null;
    }

}
