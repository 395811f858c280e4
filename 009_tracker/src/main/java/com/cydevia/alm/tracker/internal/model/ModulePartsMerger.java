/*
 * Merges edited document parts back into the current part list to produce one HTML string.
 * getResult runs the merge once and caches the result. It seeds two id generators with the current
 * part ids and maps each run of added parts to the existing id before it in partIds. It then walks
 * contentParts, dropping removed parts and repeated work-item references, cleaning modified parts,
 * and after each part writing the added parts anchored to it. Anchors are removed from
 * insertIDsMap as they are used, so canBeMerged fails when any remain.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.core.util.xml.DocumentPartIdGenerator;
import com.cydevia.core.util.xml.HTMLCleaner;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ModulePartsMerger {

    private static final Logger logger = Logger.getLogger(ModulePartsMerger.class);
    
    /**
     * Work-item element ids begin with this prefix, followed by '|'-separated name=value
     * parameters such as id= and project=.
     */
    private static final String ELEMENT_ID_PREFIX = "cydevia_wiki macro name=module-workitem;params=";

    /**
     * Ids of all parts of the edited document in their new order; used only to find where added
     * parts go.
     */
    protected Set<String> partIds;

    protected Map<String, String> addedParts;
    protected Map<String, String> modifiedParts;
    protected Set<String> removedPartIds;

    /**
     * Current document parts as {id, html} pairs in document order; they drive the merge loop.
     */
    protected Collection<String[]> contentParts;

    protected String moduleProjectId;
    private String moduleLabel;

    protected StringBuilder builder;
    protected DocumentPartIdGenerator cleanedIdGenerator;
    protected DocumentPartIdGenerator idGenerator;

    // (Parts to be inserted after id)
    protected Map<String, List<String>> insertIDsMap;

    // Original ID to newly assigned ID map
    protected Map<String, String> assignedIds;

    // Set to prevent duplicate WI references
    protected Set<IObjectId> referencedWIIds;

    protected String result;

    protected boolean duplicateWIWasRemoved;

    public ModulePartsMerger(Set<String> partIds,
			     Map<String, String> addedParts,
			     Map<String, String> modifiedParts,
			     Set<String> removedPartIds,
			     Collection<String[]> contentParts,
			     String moduleProjectId,
			     String moduleLabel) {
	this.partIds = partIds;
	this.addedParts = addedParts;
	this.modifiedParts = modifiedParts;
	this.removedPartIds = removedPartIds;
	this.contentParts = contentParts;
	this.moduleProjectId = moduleProjectId;
	this.moduleLabel = moduleLabel;
    }

    public String getResult() {
	// The builder also marks that the merge has run, so later calls return the cached result
	// without merging again.
	if (this.builder == null) {
	    this.builder = new StringBuilder();

	    /* Create unique ID generator for both the merged document and pre-cleaned current document */
	    createIdGenerator();

	    /* This map is used to determine stable ids for inserting added parts */
	    fillInsertIDsMap();

	    this.assignedIds = new LinkedHashMap<>();

	    // This set is shared by existing and added parts, so the first reference to a work item in
	    // the merged output is kept and later ones are dropped.
	    this.referencedWIIds = new LinkedHashSet<>();

	    merge();

	    this.result = this.builder.toString();
	}

	return this.result;
    }

    public Map<String, String> getAssignedIds() {
	// Before getResult runs, this returns a fresh empty map, which getResult then replaces;
	// renamed ids are only visible when this is called after getResult.
	if (this.assignedIds == null) {
	    this.assignedIds = new LinkedHashMap<>();
	}

	return this.assignedIds;
    }

    public boolean duplicateWIWasRemoved() {
	return this.duplicateWIWasRemoved;
    }

    /**
     * Return <code>true</code> if merged document can be fully reconstructed. Return <code>false</code> if merging of any
     * added document part was not possible because insertion point was not found.
     * 
     * @return <code>true</code> if merge is possible
     */
    public boolean canBeMerged() {
	getResult();

	// An anchor is removed from the map when its added parts are written. A leftover key means its
	// anchor was removed or is not in contentParts, so those added parts are missing from the
	// result.
	boolean canBeMerged = this.insertIDsMap.isEmpty();

	if (!canBeMerged) {
	    System.err.println("Merging of Document parts of " + this.moduleLabel
		    + " is not possible, because following insertion points were not found: " + this.insertIDsMap.keySet());
	    logger.info("Merging of Document parts of " + this.moduleLabel
		    + " is not possible, because following insertion points were not found: " + this.insertIDsMap.keySet());
	}

	return canBeMerged;
    }

    protected void createIdGenerator() {
	// Both generators start from the ids already in the document, so the ids they create do not
	// clash with existing parts.
	LinkedHashSet<String> existingIds = new LinkedHashSet<>();

	for (String[] part : this.contentParts) {
	    existingIds.add(part[0]);
	}

	this.cleanedIdGenerator = new DocumentPartIdGenerator(existingIds, "cleaned");
	this.idGenerator = new DocumentPartIdGenerator(existingIds, "merged");
    }

    /**
     * Groups each consecutive run of added ids under the last non-added id before it. For partIds
     * [a, X, Y, b, Z] with X, Y and Z added, the map becomes {a: [X, Y], b: [Z]}. Added parts
     * before any existing part go under the null key.
     */
    protected void fillInsertIDsMap() {
	this.insertIDsMap = new LinkedHashMap<>();
	Set<String> addedIds = this.addedParts.keySet();

	String previousExistingId = null;
	List<String> list = null;

	for (String id : this.partIds) {
	    if (addedIds.contains(id)) {
		if (list == null) {
		    list = new ArrayList<>();
		    this.insertIDsMap.put(previousExistingId, list);
		}

		list.add(id);
	    } else {
		list = null;
		previousExistingId = id;
	    }
	}
    }

    protected void merge() {
	// Insert added parts which precede all existing parts.
	// Parts will be in the same order as in the partIds set.
	insertParts(null);

	// Merge
	for (String[] part : this.contentParts) {
	    String id = part[0];

	    // Removed parts are skipped before insertParts, so added parts anchored to them stay in
	    // insertIDsMap and canBeMerged returns false.
	    if (this.removedPartIds.contains(id)) {
		continue;
	    }

	    // The duplicate check comes first, so a modified part whose id names an already seen work
	    // item is dropped too.
	    if (isDuplicateWIId(id)) {
		this.duplicateWIWasRemoved = true;
	    } else if (this.modifiedParts.containsKey(id)) {
		// Modified parts are cleaned before insertion
		this.builder.append(HTMLCleaner.cleanFromWord(this.modifiedParts.get(id), this.cleanedIdGenerator));
	    } else {
		this.builder.append(part[1]);
	    }

	    // This runs even when the part was dropped as a duplicate, so its anchored added parts
	    // still appear.
	    insertParts(id);
	}
    }

    /**
     * Non-work-item ids are never duplicates. Otherwise the work item is recorded on first sight,
     * and true is returned for any later id naming the same project and item.
     */
    protected boolean isDuplicateWIId(String elementId) {
	IObjectId wiId = getWIIdFromElementIdFast(elementId, this.moduleProjectId);
	if (wiId == null) {
	    return false;
	}

	if (this.referencedWIIds.contains(wiId)) {
	    return true;
	}

	this.referencedWIIds.add(wiId);
	return false;
    }

    protected void insertParts(String id) {
	// The entry is removed rather than read, so each anchor is used once and leftovers show up in
	// canBeMerged.
	List<String> list = this.insertIDsMap.remove(id);
	if (list == null) {
	    return;
	}

	for (String addId : list) {
	    String part = this.addedParts.get(addId);

	    // WorkItem elements cannot (should not) be renamed, and can only appear once in a
	    // document.
	    if (ModulePartsMerger.isWIElementId(addId)) {
		String persistentId = getPersistentId(part);
		if (isDuplicateWIId(persistentId)) {
		    this.duplicateWIWasRemoved = true;
		    continue;
		}

		this.builder.append(part);
	    } else {
		// Clean the part and make its ID unique within the merged document.
		part = HTMLCleaner.cleanFromWord(part, this.cleanedIdGenerator);
		part = assignNewUniqueID(addId, part);

		this.builder.append(part);
	    }
	}
    }

	/**
	 * Returns the text from the work-item prefix up to the next double quote, which is the element
	 * id as written in the part's HTML.
	 */
	private String getPersistentId(String part) {
		int idIndex = part.indexOf(ModulePartsMerger.ELEMENT_ID_PREFIX);
		int indexOfEndQuote = part.indexOf('"', idIndex + ModulePartsMerger.ELEMENT_ID_PREFIX.length());
		String persistentId = part.substring(idIndex, indexOfEndQuote);
		return persistentId;
	}

    /*
     * Add retrieved part to merged parts and adjust ID if necessary
     */
    protected String assignNewUniqueID(String id, String part) {
	if ((id == null) || id.trim().isEmpty()) {
	    return part;
	}

	// The generator may return the id unchanged; only a changed id is recorded in assignedIds and
	// rewritten in the part.
	String newId = this.idGenerator.assignNewUniqueId(id);

	if (newId.equals(id)) {
	    return part;
	} else {
	    this.assignedIds.put(id, newId);
	}

	// Only the first quoted occurrence is replaced: for a part containing id="p1" and new id q, it
	// becomes id="q", with the +2 skipping both quotes.
	int index = part.indexOf("\"" + id + "\"");
	if (index <= 0) {
	    return part;
	}

	return part.substring(0, index) + "\"" + newId + "\"" + part.substring(index + id.length() + 2, part.length());

    }

    private static boolean isWIElementId(String elementId) {
	if ((elementId == null) || !elementId.startsWith(ModulePartsMerger.ELEMENT_ID_PREFIX)) {
	    return false;
	}

	return true;
    }

    /**
     * For the parameters id=WI-5|project=P this yields work item WI-5 in project P of cluster
     * "default". Without project=, the module's project is used. It returns null for non-work-item
     * ids or when id= is missing.
     */
    private static IObjectId getWIIdFromElementIdFast(String elementId, String moduleProjectId) {
	String prefix = ModulePartsMerger.ELEMENT_ID_PREFIX;
	if ((elementId == null) || !elementId.startsWith(prefix)) {
	    return null;
	}

	String params = elementId.substring(prefix.length());

	String idStr = "id=";
	int index = params.indexOf(idStr);
	if (index < 0) {
	    return null;
	}

	String id = getParamValue(params, index + idStr.length());

	String projectId = moduleProjectId;
	String projectStr = "project=";
	index = params.indexOf(projectStr);
	if (index >= 0) {
	    projectId = getParamValue(params, index + projectStr.length());
	}

	return ObjectId.getCrossContextObjectId(ContextId.getContextIdFromClusterAndContext("default", projectId),
		LocalId.getLocalId("WorkItem", id));
    }

    private static String getParamValue(String params, int ix) {
	int ix2 = params.indexOf('|', ix);
	if (ix2 < 0) {
	    ix2 = params.length();
	}
	return params.substring(ix, ix2);
    }

    public static boolean containsSomeWIElementIds(Collection<String> elementIds) {
	for (String elementId : elementIds) {
	    if (isWIElementId(elementId)) {
		return true;
	    }
	}

	return false;
    }

}
