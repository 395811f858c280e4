/*
 * Builds and saves the shared form state for editing many work items at once. loadBulkData loads
 * each new URI through the tracker service, transforms it to a client work item and folds it into
 * one BulkEditData. The first editable item becomes the template, and process narrows each later
 * item's fields, values, allowed values and rights into it, recording per-item values in
 * workitemFieldsMap. The result can be passed back with more URIs, so the sets it holds keep
 * growing across calls. saveBulkEdit first compares stored update stamps with current ones, then
 * either saves a copy of the template per URI or, in restricted mode, schedules a job that
 * updateBulkJobResult polls.
 */
package com.cydevia.portal.server;

import com.cydevia.alm.server.RpcDetailsImpl;
import com.cydevia.alm.shared.api.model.HasReference;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.RolesAllowedValues;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitRepository;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.portal.internal.server.ModifyWorkItemFieldsJobUnit;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.BulkEditData;
import com.cydevia.portal.shared.BulkEditData.WorkItemFieldData;
import com.cydevia.portal.shared.BulkResultData;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IType;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers only; the three services below are looked up once when the class loads, so the
 * platform must be running before first use.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PObjectBulkDataProvider {
    private static final IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
    private static final ITrackerService trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static final IJobService jobService = PlatformContext.getPlatform().lookupService(IJobService.class);
    
    // Passed as the notKeys argument of transformInstance for every item; getNotKeys copies this
    // list per item and then appends custom field ids.
    private static List NOT_KEYS = new ArrayList(Arrays.asList(new String[] { "title", "description", "created", "updated", "attachments",
	    "votes", "previousStatus", "plannedStart", "plannedEnd" }));
    
    // Used for unrestricted loads; getNotValueKeys hands out this shared list itself, not a copy.
    private static List NOT_VALUE_KEYS = new ArrayList(Arrays.asList(new String[] { "watches", "comments" }));
    // Used for restricted loads, copied into a fresh list per item together with every custom
    // field id of that item.
    private static List NOT_VALUE_KEYS_RESTRICTED =  new ArrayList(Arrays.asList(new String[] { 
	    "watches", "comments",
	    "title", "description", "resolution", "categories", 
	    "timePoint", "outlineNumber", "approvals", "linkedRevisions", 
	    "assignee", "author", "workRecords", "attachments", "linkedWorkItems", "externallyLinkedWorkItems", "autoSuspect", "hyperlinks", "planningConstraints",
	    "resolvedOn", "severity", "priority", "previousStatus", "dueDate", "initialEstimate", "timeSpent", "remainingEstimate",
	    "created", "updated", "plannedStart", "plannedEnd", "plannedTo", "plannedIn", "votes", "moveto",
	    "_internal_testSteps", "variantDocuments" 
    }));
    
    // Merges the items behind newUris into previousData, or into a fresh BulkEditData when it is
    // null. URIs already in result.uris are skipped, so repeating a call with the same set adds
    // nothing. Each new item is loaded, given newType, transformed, and then counted as
    // unreadable, listed as not bulk-editable, or merged into result.data. All of newUris are
    // added to result.uris at the end, unresolvable ones included.
    public static BulkEditData loadBulkData(BulkEditData previousData, Set newUris, JSEnumOption newType, String uiRole, boolean restricted) {

	BulkEditData result = previousData;
	// firstCall tells updateDocumentInfo whether a single document seen now may set the document
	// path or must match the one stored earlier.
	boolean firstCall = (result == null);
	if (result == null) {
	    result = new BulkEditData();
	    result.typesOfEditableItems = new LinkedHashSet<String>();
	}
	// share the data inside the result
	Set resultUris = result.uris;
	Set editableUris = result.editableUris;
	Set incompatibleFieldIds = result.incompatibleFieldIds;
	Set cannotEditObjectsLabels = result.cannotEditObjectsLabels;
	Set typeChangeResetedWFLabels = result.typeChangeResetedWFLabels;
	LinkedHashMap<String, WorkItemFieldData> workitemFieldsMap = result.workitemFieldsMap;
	// resultData stays null until the first editable item arrives; that item becomes the template
	// that later items are merged into.
	JSWorkItem resultData = (JSWorkItem) result.data;

	boolean isForLiveDoc = false;
	// Holds only documents seen in this call; how they combine with earlier calls is decided in
	// updateDocumentInfo.
	HashSet<String> documents = new HashSet<>();
	boolean someNonDocument = false;
	for (Iterator iter = newUris.iterator(); iter.hasNext();) {
	    final String uri = (String) iter.next();
	    if (resultUris.contains(uri)) {
		continue;
	    }
	    // getSubterraUri turns a malformed URI into a RuntimeException, so one bad URI aborts the
	    // whole load.
	    IWorkItem instance = trackerService.getWorkItem(getSubterraUri(uri));
	    // Unresolvable items are dropped from the cache and ignored, counting neither as
	    // unreadable nor as not editable.
	    if (instance.isUnresolvable()) {
		instance.forget();
		continue;
	    }
	    ITypeOpt instanceType = instance.getType();
	    String wiType = null;
	    if (instanceType != null) {
		wiType = instanceType.getId();
		// In restricted mode only the first item of each type is transformed; later items of a
		// known type are marked editable at once, keep only their update time if persisted, and
		// take no part in document tracking. Example: three new items of type task in a fresh
		// result load one fully and record two by timestamp.
		if (restricted && result.wiTypes.contains(wiType)) {
		    editableUris.add(uri);
		    if (instance.isPersisted() && instance.getUpdated() != null) {
			result.uriToUpdated.put(uri, String.valueOf(instance.getUpdated().getTime()));
		    }
		    
		    instance.forget();
		    continue;
		}
		result.wiTypes.add(wiType);
	    }
	    // Runs before the transform so the client object reflects the new type; a true return puts
	    // editable items into typeChangeResetedWFLabels.
	    boolean statusChanged = WorkItemDataProvider.handleTypeChange(instance, newType);
	    // The exclusion lists depend on restricted and on this item's own custom fields, so each
	    // item is transformed with its own lists.
	    JSWorkItem object = (JSWorkItem) PObjectDataProvider.transformInstance(instance, null, false, getNotKeys(restricted, instance), getNotValueKeys(restricted, instance), false, true, uiRole);
	    forceBulkEditEditors(object);
	    // uriToUpdated ends with one stamp per loaded URI, taken either from the transformed
	    // object here or from the item in the restricted shortcut above.
	    result.uriToUpdated.put(uri, object.updated);
	    if (object.liveDocURL != null) {
		isForLiveDoc = true;
	    }
	    // Each transformed item is offered every work-item type of its project; when merged items
	    // offer different lists, process empties the template's type allowed values.
	    object.setAllowedValues("type", new ListAllowedValues(AbstractTransformer.transformEnumCollectionToJS(instance.getProject().getWorkItemTypeEnum().getAllOptions())));
	    if (object.cannotRead()) {
		result.cannotReadCount++;
		// do not set incompatibleFieldIds - the fields may be still the same in compatible WIs
	    } else if (!canBulkEdit(object)) {
		cannotEditObjectsLabels.add(object.getLabel());
		// we don't have to set incompatibleFieldIds here because there is a label for not-bulk-editable objects
		// and the fields may be still the same in compatible WIs
	    } else {
		if (statusChanged) {
		    typeChangeResetedWFLabels.add(object.getLabel());
		}
		// Drops back links and narrows priority options before the object serves as template or is
		// merged.
		preProcess(object);
		editableUris.add(object.getUri());
		if (resultData == null) {
		    resultData = object;
		    result.data = resultData;
		} else {
		    process(resultData, object, incompatibleFieldIds, workitemFieldsMap);
		}
		if (wiType != null) {
		    result.typesOfEditableItems.add(wiType);
		}
	    }
	    // An item counts toward a document only when it has a containing module path and is not
	    // among that module's unreferenced items; any other item sets someNonDocument.
	    String containingModuleDSPath = ModulesDataProvider.getContainingModuleDSPath(instance);
	    if (containingModuleDSPath != null && isReferenced(instance)) {
		documents.add(containingModuleDSPath);
	    } else {
		someNonDocument = true; // it might be null or document, we don't care
	    }
	    instance.forget();
	}
	// Restricted results never keep linkedRevisions on the template, whatever the merging left in
	// it.
	if (restricted && result.data != null) {
	    result.data.removeValue("linkedRevisions");
	}
	updateDocumentInfo(result, firstCall, documents, someNonDocument);

	// Added after the loop so the skip check above only sees URIs from earlier calls.
	result.uris.addAll(newUris);
	// The template's liveDocURL is overwritten with a fixed non-null string when any item loaded
	// in this call, editable or not, had one.
	if (isForLiveDoc && resultData != null) {
	    resultData.liveDocURL = "xxx";
	}

	return result;
    }

    // Copies NOT_KEYS and appends custom fields to exclude: test-step fields always, rich-text and
    // plain-text fields only when restricted. Example: with custom fields notes (text) and steps
    // (test steps), restricted adds both ids and unrestricted adds only steps.
    private static List getNotKeys(boolean restricted, IWorkItem instance) {
	List<String> result = new ArrayList(NOT_KEYS);
	Collection<String> customFieldsList = instance.getCustomFieldsList();
	for (String fieldId : customFieldsList) {
	    ICustomField customFieldPrototype = instance.getCustomFieldPrototype(fieldId);
	    IType type = customFieldPrototype.getType();
	    final boolean isTextField = TypeHelper.isRichText(type) || TypeHelper.isText(type);
	    if (TypeHelper.isTestSteps(type) || (isTextField && restricted)) {
		result.add(fieldId);
	    }
	}
	return result;
    }

    // Keeps documentDSPath and areFromSameDocument set only while every tracked item so far lies
    // in one document. Example: a first call with two items in document A sets A and true; a
    // second call with an item in B clears both; a later call with items only in A cannot restore
    // them because A never equals the null path. A call with no tracked items, such as one whose
    // URIs were all skipped, also clears both.
    private static void updateDocumentInfo(BulkEditData result, boolean firstCall, HashSet<String> documents, boolean someNonDocument) {
	if (documents.size() != 1 || someNonDocument) {
	    // No common document (different documents or mixed with non-doc items)
	    result.documentDSPath = null;
	    result.areFromSameDocument = false;
	} else {
	    // Still single doc - update the state
	    String documentDSPath = documents.iterator().next();
	    if (firstCall) {
		// first bulk - all items are from same doc
		result.documentDSPath = documentDSPath;
		result.areFromSameDocument = true;
	    } else if (!documentDSPath.equals(result.documentDSPath)) {
		// second bulk
		// the same document is fine!
		// only different means false
		result.documentDSPath = null;
		result.areFromSameDocument = false;
	    }
	}
    }

    // Turns the checked URISyntaxException into an unchecked RuntimeException so the loops that
    // call this need no try block.
    private static SubterraURI getSubterraUri(final String uri) {
	try {
	    return SubterraURI.getSubterraURI(uri);
	} catch (URISyntaxException e) {
	    throw new RuntimeException(e);
	}
    }

    // Unrestricted callers get the shared NOT_VALUE_KEYS list itself, so callees must not modify
    // it; restricted callers get a new list with all custom field ids appended.
    private static List<String> getNotValueKeys(boolean restricted, IWorkItem instance) {
	List<String> notValueKeys = null;
	if (restricted) {
	    notValueKeys = new ArrayList<String>();
	    notValueKeys.addAll(NOT_VALUE_KEYS_RESTRICTED);
	    notValueKeys.addAll(instance.getCustomFieldsList());
	} else {
	    notValueKeys = NOT_VALUE_KEYS;
	}
	return notValueKeys;
    }

    // Switches multi-selector, multi-user and assignee editors of every field to their Explicit
    // variants; all other editors are left as they are.
    private static void forceBulkEditEditors(JSWorkItem object) {
	Set fieldIds = object.getFieldIds();
	for (Iterator iterator = fieldIds.iterator(); iterator.hasNext();) {
	    final String fieldId = (String) iterator.next();
	    JSEditorEnum editorEnum = object.getEditorEnum(fieldId);
	    if (JSEditorEnum.MultiSelector.equals(editorEnum)) {
		object.setEditorEnum(fieldId, JSEditorEnum.MultiSelectorExplicit);
	    } else if (JSEditorEnum.MultiUserSelector.equals(editorEnum)) {
		object.setEditorEnum(fieldId, JSEditorEnum.MultiUserSelectorExplicit);
	    } else if (JSEditorEnum.AssigneeSelector.equals(editorEnum)) {
		object.setEditorEnum(fieldId, JSEditorEnum.AssigneeSelectorExplicit);
	    }
	}
    }

    // Returns true for null items, items without a module and items whose module is unresolvable;
    // false only when the module lists this item among its unreferenced work items.
    private static boolean isReferenced(@Nullable IWorkItem instance) {
	if (instance != null && instance.getModule() != null && !instance.getModule().isUnresolvable()) {
	    List<IWorkItem> unreferencedWorkItems = instance.getModule().getUnreferencedWorkItems();
	    if (unreferencedWorkItems.contains(instance)) {
		return false;
	    }
	}
	return true;
    }

    // An item is kept out of bulk editing only when all four hold: it cannot be modified,
    // approvals are read-only, comments cannot be added and it cannot be watched; any one
    // remaining ability keeps it editable.
    private static boolean canBulkEdit(JSWorkItem workItem) {
	if (workItem.cannotModify() && workItem.isReadOnly("approvals") && !workItem.canAdd("comments") && !workItem.canWatch) {
	    return false;
	} else {
	    return true;
	}
    }

    // Removes back links from linkedWorkItems in place, then replaces the priority allowed values
    // with the options the priority enumeration of the item's context offers for the item's
    // current control-key value.
    private static void preProcess(IJSUIObject object) {
	List links = (List) object.getValue("linkedWorkItems");
	if (links != null) {
	    for (Iterator iter = links.iterator(); iter.hasNext();) {
		JSLinkedWorkItem link = (JSLinkedWorkItem) iter.next();
		if (link.backLink) {
		    iter.remove();
		}
	    }
	}
	try {
	    IPrototype prototype = dataService.getPrototype("WorkItem");
	    IEnumType type = (IEnumType) prototype.getKeyType("priority");
	    IPObject pObject = dataService.getInstance(SubterraURI.getSubterraURI(object.getUri()));
	    IEnumeration enumeration = dataService.getEnumerationForEnumId(type, pObject.getContextId());
	    Collection availableOptions = enumeration.getAvailableOptions(pObject.getValue(enumeration.getControlKey()));
	    object.setAllowedValues("priority", new ListAllowedValues(AbstractTransformer.transformEnumCollectionToJS(availableOptions)));
	} catch (URISyntaxException e) {
	}
    }

    // Narrows the template resultData with one more editable object, field by field. Fields
    // already incompatible, unreadable on the template or absent from it are skipped; fields the
    // object cannot read, or shows with a different editor, are disabled on the template.
    // Differing list values are unioned, other differing values cleared, and values are recorded
    // per item id in workitemFieldsMap. Read-only, add and remove rights end up allowed only where
    // both sides allow them.
    private static void process(IJSUIObject resultData, IJSUIObject object, Set incompatibleFieldIds, LinkedHashMap<String, WorkItemFieldData> workitemFieldsMap) {

	JSWorkItem resultWorkItem = (JSWorkItem) resultData;
	JSWorkItem selectedWorkItem = (JSWorkItem) object;

	// Taken before the loop; the template's value for a field is recorded under this id only the
	// first time that field is seen.
	String resultId = resultWorkItem.getId();

	// Runs once per merged object, before the field loop.
	processLockWorkRecordsDate(resultWorkItem, selectedWorkItem);
	for (Iterator iterator = object.getFieldIds().iterator(); iterator.hasNext();) {

	    final String fieldId = (String) iterator.next();
	    // Once a field is marked incompatible it stays skipped for every later item and call.
	    if (incompatibleFieldIds.contains(fieldId)) {
		continue;
	    }
	    if (!resultData.canRead(fieldId)) {
		continue;
	    }
	    if (!resultData.getFieldIds().contains(fieldId)) {
		continue;
	    }
	    if (!object.canRead(fieldId)) {
		// The template loses the field's value and editor, or the whole custom field, as soon as
		// any merged item cannot read it.
		resultData.setCannotRead(fieldId);
		disableField(resultData, fieldId);
		continue;
	    }
	    
	    JSEditorEnum editorClassName = resultData.getEditorEnum(fieldId);
	    if (editorClassName != null) {
		// The comparison only happens while the template still has an editor; a field whose editor
		// was nulled by disableField goes straight on to value merging.
		if (!editorClassName.equals(object.getEditorEnum(fieldId))) { // different editor
		    incompatibleFieldIds.add(fieldId);
		    disableField(resultData, fieldId);
		    continue;
		}
	    }
	    
	    handleRichTextCustomFieldsWhenDifferentProjects(resultData, object, fieldId);
	    
	    // we have editor -> let's check values
	    Object resultValue = resultData.getValue(fieldId);
	    Object value = object.getValue(fieldId);
	    boolean displayOverwritedFieldsDialog = false;
	    // Example: template [a] and item [b] leave [a, b] in the template's own list; a null
	    // template value takes the item's list; status open against closed sets the template value
	    // to null and flags the dialog.
	    if (!JSSharedUtil.areEqual(resultValue, value)) {
		if ((resultValue == null || resultValue instanceof List) && (value == null || value instanceof List)) {
		    if (resultValue == null) {
			if (value != null) {
			    resultData.setValue(fieldId, value);
			}
		    } else {
			if (value != null) {
			    mergeLists((List) resultValue, (List) value);
			}
		    }
		}else {
		    displayOverwritedFieldsDialog = true;
		    resultData.setValue(fieldId, null);
		}
	    }
	    
	    if (resultValue == null && value == null) {
		displayOverwritedFieldsDialog = true;
	    }

	    // workitemFieldsMap lives in the shared BulkEditData, so entries accumulate across calls;
	    // each merged item overwrites its own id and the dialog flag reflects the latest
	    // comparison.
	    WorkItemFieldData data;
	    if (workitemFieldsMap.containsKey(fieldId)) {
		data = workitemFieldsMap.get(fieldId);
	    } else {
		data = new WorkItemFieldData();
	    }
	    if (resultId != null && !data.workitemFieldData.containsKey(resultId)) {
		data.workitemFieldData.put(resultId, resultValue);
	    }
	    data.workitemFieldData.put(selectedWorkItem.getId(), value);
	    data.displayOverwritedFieldsDialog = displayOverwritedFieldsDialog;
	    workitemFieldsMap.put(fieldId, data);
	    
	    // linkedWorkItems allowed values are merged role by role rather than compared as a whole.
	    if ("linkedWorkItems".equals(fieldId)) {
	        processLinkedWorkItemsAllowedValues(resultData, object);
	    } else if(!JSSharedUtil.areEqual((resultData.getAllowedValues(fieldId)), (object.getAllowedValues(fieldId)))
		    && !"approvals".endsWith(fieldId)
		    && !"watches".endsWith(fieldId)) {
		resultData.setAllowedValues(fieldId, new ListAllowedValues(new ArrayList()));
	    }

	    // The field becomes read-only when the item has it read-only or when only one side marks
	    // it required; continue then skips the add and remove checks.
	    if (object.isReadOnly(fieldId) || resultData.isRequired(fieldId) != object.isRequired(fieldId)) {
		resultData.setReadOnly(fieldId);
		continue;
	    }
	    
	    if (resultData.canAdd(fieldId) && !object.canAdd(fieldId)) {
		resultData.setCannotAdd(fieldId);
	    }
	    
	    if (resultData.canRemove(fieldId) && !object.canRemove(fieldId)) {
		resultData.setCannotRemove(fieldId);
	    }
	}
	
	// Custom fields the template has but the object lacks are removed. Example: template {a, b}
	// and object {b, c} leave b; c is never added.
	HashSet set = (resultData.getCustomFieldIds() != null) ? new HashSet(resultData.getCustomFieldIds()) : new HashSet();
	if (object.getCustomFieldIds() != null) {
	    set.removeAll(object.getCustomFieldIds());
	}
	for (Iterator iter = set.iterator(); iter.hasNext();) {
	    final String fieldId = (String) iter.next();
	    resultData.removeCustomField(fieldId);
	}
	// The object's incompatible custom field entries are copied into the template, overwriting
	// entries with the same key.
	Map<String, String> icf = object.getIncompatibleCustomFields();
	if (icf != null) {
	    for (final String key : icf.keySet()) {
		resultData.setIncompatibleCustomField(key, icf.get(key));
	    }
	}
    }

    // Flags the template as spanning projects when a rich-text field is compared between objects
    // whose references carry different project ids; the flag is only set here, never cleared.
    private static void handleRichTextCustomFieldsWhenDifferentProjects(@NotNull IJSUIObject resultData, @NotNull IJSUIObject object, @NotNull String fieldId) {
	if (resultData.getEditorEnum(fieldId) != JSEditorEnum.RichTextEditorBridge) {
	    return;
	}
	
	if (resultData instanceof HasReference && object instanceof HasReference && resultData instanceof JSUIObject) {
	    final ModelObjectReference resultReference = ((ModelObjectReference) ((HasReference)resultData).getReference());
	    final ModelObjectReference objectReference = ((ModelObjectReference) ((HasReference)object).getReference());
	    if(!ObjectUtils.areEqual(resultReference.projectId(),objectReference.projectId())) {
		((JSUIObject) resultData).isBulkEditFromDifferentProjects = true;
	    }
	}
    }

    // Intersects the link roles of linkedWorkItems. If the object has no roles, the template's
    // roles become empty. Roles on both sides keep only target types allowed by both, a null type
    // set meaning no limit; roles on only one side stay with an empty type set. Example: template
    // role parent allowing {task, bug} and object parent allowing {bug} leave {bug}; an object
    // role child missing from the template is appended with no types.
    private static void processLinkedWorkItemsAllowedValues(IJSUIObject resultData, IJSUIObject object) {
        final IAllowedValues allowedValues = object.getAllowedValues("linkedWorkItems");
        if (allowedValues == null || allowedValues.get() == null || allowedValues.get().size() == 0) {
            // The selected workitems have no linkedWorkItems.
            resultData.setAllowedValues("linkedWorkItems", new RolesAllowedValues(new ArrayList<JSLinkRoleOpt>(), new ArrayList<JSLinkRoleOpt>(), null));
            return;
        }
        
        Map<String, JSLinkRoleOpt> roles = new HashMap<>();
        for (IJSUIValue value : allowedValues.get()) {
            JSLinkRoleOpt role = (JSLinkRoleOpt)value;
            roles.put(role.id, role);
        }
        final IAllowedValues resultAllowedValues = resultData.getAllowedValues("linkedWorkItems");
        for (IJSUIValue value : resultAllowedValues.get()) {
            JSLinkRoleOpt resultRole = (JSLinkRoleOpt)value;
            JSLinkRoleOpt objectRole = roles.remove(resultRole.id);
            if (objectRole == null) {
                resultRole.allowedToTypes = new LinkedHashSet<String>();
            } else if (resultRole.allowedToTypes == null) {
                resultRole.allowedToTypes = objectRole.allowedToTypes;
            } else if (objectRole.allowedToTypes != null) {
                resultRole.allowedToTypes.retainAll(objectRole.allowedToTypes);
            } // else resultRole.allowedToTypes is not null, objectRole.allowedToTypes is null => objectRole of all types
        }
        for (JSLinkRoleOpt remainingRole : roles.values()) {
            // roles missing in the result are added with empty allowed types
            remainingRole.allowedToTypes = new LinkedHashSet<String>();
            resultAllowedValues.get().add(remainingRole);
        }
    }

    // Keeps the latest lock date across items: a null template date takes the object's, and a
    // later object date replaces an earlier one. Example: template day 10 and object day 12 leave
    // day 12; a null object date never clears a set one.
    private static void processLockWorkRecordsDate(JSWorkItem resultData, JSWorkItem object) {

	JSDateOnly resultDate = resultData.lockWorkRecordsDate;
	JSDateOnly objectDate = object.lockWorkRecordsDate;
	if (resultDate == null || (objectDate != null && resultDate.compareTo(objectDate) < 0)) {
	    resultData.lockWorkRecordsDate = objectDate;
	}
    }

    // Custom fields are removed entirely; standard fields keep their id but lose value and editor,
    // so later calls to process skip the editor comparison for them.
    private static void disableField(IJSUIObject resultData, String fieldId) {

	if (resultData.isCustom(fieldId)) {
	    resultData.removeCustomField(fieldId);
	} else {
	    resultData.setValue(fieldId, null);
	    resultData.setEditorEnum(fieldId, null);
	}
    }

    // Appends each element of list that resultList does not yet contain, keeping resultList's
    // order and its existing duplicates; contains makes this quadratic in the list sizes.
    private static void mergeLists(List resultList, List list) {

	for (Iterator iter = list.iterator(); iter.hasNext();) {
	    Object element = iter.next();
	    if (!resultList.contains(element)) {
		resultList.add(element);
	    }
	}
    }

    // Returns ids of items whose current update time differs from the stamp stored for their URI;
    // null URIs and URIs without a stamp are never reported. Example: stored 1000 against live
    // 1500 reports the item.
    private static ArrayList<String> checkUpdatedChanges(Set<String> uris, Map<String, String> uriToRevision) {
	ArrayList<String> result = new ArrayList<>();
	for (final String uri : uris) {
	    if (uri != null) {
		IWorkItem workItem = trackerService.getWorkItem(getSubterraUri(uri));
		String updated = uriToRevision.get(uri);
		String updatedWI = (updated != null) ? String.valueOf(workItem.getUpdated().getTime()) : null;
		if (updated != null && !updatedWI.equals(updated)) {
		    result.add(workItem.getId());
		}
	    }
	}
	return result;
    }
    
    // Unless saveAnyway, returns the ids of items changed since loading and saves nothing.
    // Restricted saves go to a background job; otherwise each URI is saved in turn with its own
    // clone of data, and null is returned once all are saved.
    public static BulkResultData saveBulkEdit(LinkedHashSet<String> uris, JSWorkItem data, LinkedHashMap<String, String> uriToRevision, boolean saveAnyway, boolean restricted) {
        if (!saveAnyway) {
	    ArrayList<String> checkRevisions = checkUpdatedChanges(uris, uriToRevision);
	    if (checkRevisions.size() > 0) {
	        return new BulkResultData(checkRevisions);
	    }
        }
        if (restricted) {
            return saveBulkEditRestricted(uris, data);
        } else {
            RpcDetailsImpl.get().setOperationName("Save Bulk Edit Work Item").setObjectName("items: " + uris.size());
	    for (final String uri : uris) {
                // A fresh clone per URI keeps setUri and value changes from reaching data or the
                // other items.
                IJSUIObject clone = (IJSUIObject) data.myClone();
                clone.setUri(uri);
                // Assignee users are cloned one by one and null entries dropped, so each saved
                // item gets its own user objects.
                List assignees = (List) data.getValue("assignee");
		if (assignees != null) {
		    List clonedAssignees = new ArrayList(assignees.size());
		    for (Iterator iterator = assignees.iterator(); iterator.hasNext();) {
			JSUser user = (JSUser) iterator.next();
			if (user == null) {
			    continue;
			}
			clonedAssignees.add(user.myClone());
		    }
		    clone.setValue("assignee", clonedAssignees);
		}
                PObjectDataProvider.saveInstance(clone);
	    }
        }
	return null;
    }

    // Schedules one modify-fields job for all URIs and returns at once with its id; progress is
    // read later through updateBulkJobResult. Failures to create the job surface as
    // RuntimeException.
    public static BulkResultData saveBulkEditRestricted(LinkedHashSet<String> uris, JSWorkItem data) {
        RpcDetailsImpl.get().setOperationName("Save Bulk Edit Work Item as Job").setObjectName("items: " + uris.size());
        try {
            ModifyWorkItemFieldsJobUnit jobUnit = getModifyWorkItemsFieldsJobUnit();
            jobUnit.setWorkItemUris(uris);
            jobUnit.setData(data);
            IJob job = jobService.getJobManager().spawnJob(jobUnit, null);
            job.schedule();
            return new BulkResultData(job.getId(), uris);
        } catch (GenericJobException e) {
            throw new RuntimeException(e);
        }
    }
    
    private static ModifyWorkItemFieldsJobUnit getModifyWorkItemsFieldsJobUnit() throws GenericJobException {
        IJobUnitRepository unitRepo = jobService.getJobUnitRepository();
        // The same job unit id selects the factory and is passed to it to create the unit.
        ModifyWorkItemFieldsJobUnit jobUnit = (ModifyWorkItemFieldsJobUnit)unitRepo.getJobUnitFactory("cydevia.jobs.workitems.modifyFields").createJobUnit("cydevia.jobs.workitems.modifyFields");
        return jobUnit;
    }
    
    // Records the type ids of resolvable items and all given URIs, unresolvable ones included,
    // without transforming any item.
    public static BulkEditData getBulkDataWithWITypes(LinkedHashSet<String> uris) {
	BulkEditData result = new BulkEditData();
	for (final String uri : uris) {
	    IWorkItem instance = trackerService.getWorkItem(getSubterraUri(uri));
	    if (instance.isUnresolvable()) {
		continue;
	    }
	    ITypeOpt instanceType = instance.getType();
	    if (instanceType != null) {
		result.wiTypes.add(instanceType.getId());
	    }
	}
	result.uris.addAll(uris);
	return result;
    }
    
    // Reads progress of the job named by data.bulkJobId into data; when no such job is found, data
    // is returned unchanged.
    public static BulkResultData updateBulkJobResult(BulkResultData data) {
	IJob job = jobService.getJobManager().getJob(data.bulkJobId);
	if (job != null) {
	    // we need the completeness in range 0-100
	    data.completeness = (int)(job.getCompletness()*100.0f);

	    // fall back to a start status if the job has no state
	    if(job.getState() != null) {
		data.bulkJobStatus = job.getState().getName();
	    } else {
		data.bulkJobStatus = "Started";
	    }
	}
	return data;
    }
}
