/*
 * Applies externally edited work item data to tracker work items. It creates a new item when the
 * data carries no id; otherwise it merges field by field against the server copy. update chooses
 * the path. On the update path it loads the current item and the item at the revision the data was
 * based on, and updateField compares base, current and new values to see who changed what. A
 * change made on both sides throws ConflictRoundTripException unless overwriteConflicts is set.
 * UpdateInfo collects the updated, conflicted and skipped field ids and is returned to the caller.
 * setTrackerService and setValueConverter must be called before update.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.diff.IDiffGenerator;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicWorkItemUpdater implements IWorkItemUpdater {

	/**
	 * When true, a field changed on the server is overwritten and an item deleted on the server is
	 * tolerated instead of throwing; conflicted fields are still recorded.
	 */
	protected boolean overwriteConflicts;
	
	/**
	 * Optional filter; when null, every valid field counts as editable.
	 */
	protected IEditableFields editableFields;
	
	private ITrackerService trackerService;
	
	private IDataService dataService;
	
	private IPrototype workItemProto;
	
	private IDiffManager diffManager;
	
	/**
	 * Turns raw imported values into field values, using the data's value mapping for each field.
	 */
	private IWorkItemValueConverter valueConverter;

	/**
	 * Optional; when set, new items get a preview id derived from the raw "type" value.
	 */
	private PreviewWorkItemIdGenerator previewIdGenerator;
	
	/**
	 * Caches the data service, the WorkItem prototype and the diff manager, which getOldWorkItem
	 * and equalValues depend on.
	 */
	public void setTrackerService(ITrackerService trackerService) {
		this.trackerService = trackerService;
		this.dataService = trackerService.getDataService();
		this.workItemProto = dataService.getPrototype("WorkItem");
		this.diffManager = dataService.getDiffManager();
	}
	
	@Override
	public void setOverwriteConflicts(boolean overwriteConflicts) {
		this.overwriteConflicts = overwriteConflicts;
	}

	@Override
	public void setEditableFields(IWorkItemUpdater.IEditableFields editableFields) {
		this.editableFields = editableFields;
	}

	@Override
	public void setValueConverter(IWorkItemValueConverter valueConverter) {
		this.valueConverter = valueConverter;
	}

	public void setPreviewIdGenerator(@Nullable PreviewWorkItemIdGenerator previewIdGenerator) {
		this.previewIdGenerator = previewIdGenerator;
	}

	/**
	 * A null id selects creation. The created item is filled and then saved unconditionally, and
	 * its UpdateInfo has no old item, so isCreate reports true. Otherwise the update path does a
	 * three-way merge.
	 */
	@Override
	public IWorkItemUpdater.IUpdateInfo update(
			IWorkItemUpdater.IWorkItemData workItemData)
					throws ConflictRoundTripException {
		boolean create = workItemData.getId() == null;
		BasicWorkItemUpdater.UpdateInfo updateInfo;
		if (create) {
			IWorkItem currentWorkItem = createWorkItem(workItemData);
			updateInfo = new BasicWorkItemUpdater.UpdateInfo(currentWorkItem, null);
			createWorkItem(workItemData, updateInfo);
			currentWorkItem.save();
		} else {
			ITrackerProject project = getProject(workItemData);
		    IWorkItem currentWorkItem = getCurrentWorkItem(workItemData, project);
		    // The object id is taken before the reference may be cleared, so the base revision can
		    // still be loaded for an item deleted on the server.
		    IObjectId currentWorkItemId = currentWorkItem.getObjectId();
		    if (currentWorkItem.isUnresolvable()) {
		    	// Reached only when overwriteConflicts let getCurrentWorkItem return a deleted
		    	// item. No fields are applied, nothing is saved, and the returned UpdateInfo holds
		    	// a null work item.
		    	currentWorkItem= null;//workItem has been deleted on the server
		    }
			IWorkItem oldWorkItem = getOldWorkItem(currentWorkItemId, workItemData);

			updateInfo = new UpdateInfo(currentWorkItem, oldWorkItem);
			if (currentWorkItem != null) {
				updateWorkItem(workItemData, updateInfo);
				// Saves only when at least one field was actually set; skipped fields alone do not
				// cause a save.
				if (!updateInfo.getUpdatedFields().isEmpty()) {
					currentWorkItem.save();
				}
			}
		}
		return updateInfo;
	}


	private IWorkItem createWorkItem(IWorkItemData workItemData) {
		IModule module = workItemData.getModule();
		IWorkItem newWorkItem;
		if (module != null) {
			// Inside a module the item is created unreferenced there; otherwise it is created
			// through the project, which needs a project id.
			newWorkItem = module.createUnreferencedWorkItem();
		} else {
			ITrackerProject project = getProject(workItemData);
			newWorkItem = project.createWorkItem();
		}
		if (previewIdGenerator != null) {
			// The generator receives the unconverted "type" value, which is null when the data has
			// no type.
			newWorkItem.setValue("id", previewIdGenerator.nextId(workItemData.getValue("type")));
		}
		return newWorkItem;
	}

	protected void updateWorkItem(IWorkItemUpdater.IWorkItemData workItemData,
			BasicWorkItemUpdater.UpdateInfo updateInfo) throws ConflictRoundTripException {
		IWorkItem currentWorkItem = updateInfo.getWorkItem();
	    IWorkItem oldWorkItem = updateInfo.getOldWorkItem();
			// Invalid fields must carry an empty raw value. Editable fields go through the
			// three-way merge. Non-editable fields are ignored without being recorded as skipped.
			for (String fieldId : workItemData.getFieldIds()) {
				if (!WorkItemValueConverter.isValidField(fieldId, currentWorkItem)) {
					Object newRawValue = workItemData.getValue(fieldId);
					checkValueOfInvalidField(newRawValue, currentWorkItem, fieldId);
				} else if (isEditableField(fieldId, currentWorkItem, workItemData)) {
					Object oldValue = oldWorkItem.getValue(fieldId);
					Object currentValue = currentWorkItem.getValue(fieldId);
					Object newRawValue = workItemData.getValue(fieldId);
					Object newValue = valueConverter.convertValue(newRawValue, fieldId, workItemData.getValueMapping(fieldId), 
							workItemData.isSplitValues(), currentWorkItem);
					updateField(oldValue, currentValue, newValue, fieldId, workItemData, updateInfo);
				}
			}
	}

	private void checkValueOfInvalidField(Object rawValue, IWorkItem workItem, String fieldId) {
		// An empty value for a field the item cannot hold is tolerated; any other value aborts the
		// whole update with a localized message, which includes the item id only for persisted
		// items.
		if (!isEmptyRawValue(rawValue)) {
			ITypeOpt type = workItem.getType();
			String typeId = type != null ? type.getId(): null;
			String valueStr = String.valueOf(rawValue);
			String msg = workItem.isPersisted() ?  Localization.getString("core.import.cannotSetValueOfWorkItem", new String[]{fieldId, workItem.getId()+"", typeId, valueStr}) //$NON-NLS-1$
				: Localization.getString("core.import.cannotSetValueOfNewWorkItem", new String[]{fieldId,  typeId, valueStr});
			throw new UserFriendlyRuntimeException(msg);
		}
	}

	/**
	 * Empty means null, an empty string, a plain Text with empty content, or an HTML Text whose
	 * markup is blank. Any other value, such as Boolean false, counts as non-empty.
	 */
	private boolean isEmptyRawValue(Object rawValue) {
		if (rawValue == null) {
			return true; 
		} else if (rawValue instanceof String && ObjectUtils.emptyString((String) rawValue)) {
			return true;
		} else if (rawValue instanceof Text) {
			Text text = (Text) rawValue;
			if (text.isPlain() && ObjectUtils.emptyString(text.getContent())) {
				return true;
			} else if (text.isHtml() && HTMLHelper.isBlankHtml(text.getContent())) {
				return true;
			}
		}
		return false;
	}

	protected void createWorkItem(IWorkItemUpdater.IWorkItemData workItemData,
			BasicWorkItemUpdater.UpdateInfo updateInfo) {
		IWorkItem currentWorkItem = updateInfo.getWorkItem();
	    // Copied because "type" is removed below, and WorkItemData returns the live key set of its
	    // value map, so removing from it directly would drop the value from the data.
	    List<String> fieldIds = new ArrayList<String>(workItemData.getFieldIds());

	    IEnumOption type;
	    // The type is set before all other fields because the link role lookups below read the
	    // item's type.
	    if (fieldIds.contains("type")) {
	    	fieldIds.remove("type");
	    	Object newRawValue = workItemData.getValue("type");
	    	type = (IEnumOption) valueConverter.convertValue(newRawValue, "type", workItemData.getValueMapping("type"), workItemData.isSplitValues(), currentWorkItem);
	    } else {
	    	ITrackerProject project = getProject(workItemData);
	    	// Without a supplied type, the project's default type is used; either way "type" is
	    	// marked as updated.
	    	type = project.getWorkItemTypeEnum().getDefaultOption(null);
	    }
    	updateInfo.getWorkItem().setValue("type", type);
		updateInfo.addUpdatedField("type");

	    for (String fieldId : fieldIds) {
			if (!WorkItemValueConverter.isValidField(fieldId, currentWorkItem)) {
				Object newRawValue = workItemData.getValue(fieldId);
				checkValueOfInvalidField(newRawValue, currentWorkItem, fieldId);
    		} else if (isEditableField(fieldId, currentWorkItem, workItemData)) {
    			// Creation does no conflict check, since no base revision exists; fields the item
    			// may not modify are recorded as skipped.
    			if (currentWorkItem.can().modifyKey(fieldId)) {
					Object newRawValue = workItemData.getValue(fieldId);					
					Object newValue = valueConverter.convertValue(newRawValue, fieldId,
							workItemData.getValueMapping(fieldId), workItemData.isSplitValues(), currentWorkItem);
					if ("status".equals(fieldId) && newValue == null) {
						continue;//an empty status is not set on the new work item
					} 
					// Multi-valued fields are added element by element instead of through
					// setValue. A value of an unexpected shape is ignored, yet the field is still
					// marked updated.
					if ("categories".equals(fieldId)) {
						if (newValue instanceof List) {
							List<IPObject> categories = (List<IPObject>) newValue;
							for (IPObject category: categories) {
								updateInfo.getWorkItem().addCategory((ICategory) category);
							}
						}
					} else if ("assignee".equals(fieldId)) {
						if (newValue instanceof List) {
							List<IPObject> assignees = (List<IPObject>) newValue;
							for (IPObject user: assignees) {
								updateInfo.getWorkItem().addAssignee((IUser) user);
							}
						}
					} else if ("hyperlinks".equals(fieldId)) {
						if (newValue instanceof Map) {
							// Maps hyperlink to role id; a null role adds the hyperlink with no
							// role.
							Map<String, String> hyperlinks = (Map<String, String>) newValue;
							for (String hyperlink: hyperlinks.keySet()) {
								String role = hyperlinks.get(hyperlink);
								IEnumOption roleEnum = null;
								if (role != null) { 
									IEnumeration hyperlinkRoleEnum = updateInfo.getWorkItem().getProject().getHyperlinkRoleEnum();
									roleEnum = hyperlinkRoleEnum.wrapOption(role);
								}
								updateInfo.getWorkItem().addHyperlink(hyperlink, roleEnum);
							}
						}
					} else if ("linkedWorkItems".equals(fieldId)) {
						if (newValue instanceof List) {
							List<WorkItemValueConverter.LinkInfo> links = (List<WorkItemValueConverter.LinkInfo>) newValue;
							for (WorkItemValueConverter.LinkInfo link: links) {
								ILinkRoleOpt roleEnum = null;
								// An explicit role is wrapped for the item's type; without one,
								// the project's default link role for that type is used.
								if (link.role != null) { 
									roleEnum = (ILinkRoleOpt) updateInfo.getWorkItem().getProject().getWorkItemLinkRoleEnum().wrapOption(link.role, updateInfo.getWorkItem().getType());
								} else {
									roleEnum = (ILinkRoleOpt) updateInfo.getWorkItem().getProject().getWorkItemLinkRoleEnum().getDefaultOption(updateInfo.getWorkItem().getType());
								}
								if (link.isExternal) {
									// URI.create throws IllegalArgumentException for a malformed
									// link value.
									updateInfo.getWorkItem().addExternallyLinkedItem(URI.create(link.wiId), roleEnum);
								} else {
									// The target is looked up in the link's project, or in the new
									// item's project when none is given. A target that is not
									// found is dropped without error.
									IWorkItem findWorkItem = updateInfo.getWorkItem().getTrackerService().findWorkItem(link.project != null ? link.project : updateInfo.getWorkItem().getProjectId(), link.wiId);
									if (findWorkItem != null) {
										updateInfo.getWorkItem().addLinkedItem(findWorkItem, roleEnum, null, false);
									}
								}
							}
						}
					} else {
						updateInfo.getWorkItem().setValue(fieldId, newValue);
					}						
					updateInfo.addUpdatedField(fieldId);
				} else {
					updateInfo.addSkippedField(fieldId);
				}
			}
		}
	}
	
	protected boolean isEditableField(String fieldId, IWorkItem workItem, IWorkItemUpdater.IWorkItemData workItemData) {
		// Without an editableFields filter every field is editable; subclasses can override this
		// rule.
		if (editableFields != null && !editableFields.isEditable(fieldId, workItem)) {
			return false;
		}
		return true;
	}

	private IWorkItem getOldWorkItem(IObjectId objectId, IWorkItemUpdater.IWorkItemData workItemData) {
		String revision = workItemData.getRevision();
		// The revision names the base version the client edited; without it the merge has no
		// common ancestor.
		if (revision == null) {
			throw new RuntimeException("Missing revision: " + workItemData.getId());
		}
		// The item as it was at that revision serves as the base value for every three-way
		// comparison in updateField.
		IWorkItem oldWorkItem = (IWorkItem) dataService.getVersionedInstance(objectId, revision);
		if (oldWorkItem.isUnresolvable()) {
			throw new RuntimeException("Work item not found in original revision: " + workItemData.getId() + ", revision " + revision);
		}
		return oldWorkItem;
	}

	private ITrackerProject getProject(IWorkItemUpdater.IWorkItemData workItemData) {
		String projectId = workItemData.getProjectId();
		// Both creating and updating need the project, so a missing project id fails fast.
		if (projectId == null) {
			throw new RuntimeException("Missing project id: " + workItemData.getId());
		}
		return trackerService.getTrackerProject(projectId);
	}

	private IWorkItem getCurrentWorkItem(IWorkItemUpdater.IWorkItemData workItemData,
			ITrackerProject project)
					throws ConflictRoundTripException {
		String id = workItemData.getId();
		if (id == null) {
			throw new RuntimeException("Missing work item id");
		}
		IWorkItem currentWorkItem = project.getWorkItem(id);
		// Deletion on the server is a conflict unless overwriteConflicts is set; in that case the
		// unresolvable item is returned and update treats it as gone.
		if (currentWorkItem.isUnresolvable() && !overwriteConflicts) {
			throw new ConflictRoundTripException(Localization.getString("core.tracker.message.workItemWasDeletedOnServer", new String[]{id}));
		}
		return currentWorkItem;
	}

	protected void updateField(Object oldValue, Object currentValue, Object newValue, String fieldId,
			IWorkItemUpdater.IWorkItemData workItemData, 
			BasicWorkItemUpdater.UpdateInfo updateInfo) throws ConflictRoundTripException {
		// The checks run in order. If the client did not change the field, the server value is
		// kept. If the new value already equals the current one, nothing is needed. Otherwise a
		// server change is a conflict. Example: base "A", current "B", new "C" conflicts; base
		// "A", current "B", new "A" keeps "B"; base "A", current "A", new "C" sets "C".
		boolean changedOnClient = changedOnClient(oldValue, currentValue, newValue, fieldId);
		if (!changedOnClient) {
			return;
		}
		if (equalValues(newValue, currentValue, fieldId)) {
			return;
		}
		boolean changedOnServer = changedOnServer(oldValue, currentValue, newValue, fieldId);
		if (changedOnServer) {
			updateInfo.addConflictedField(fieldId);
		}
		if (changedOnServer && !overwriteConflicts) {
			throw new ConflictRoundTripException(updateInfo.getWorkItem(), updateInfo.getOldWorkItem(), fieldId, newValue);
		}
		// Missing modify permission records the field as skipped rather than failing; a permitted
		// value is validated first.
		if (updateInfo.getWorkItem().can().modifyKey(fieldId)) {
			validateNewValue(newValue, fieldId, updateInfo.getWorkItem());
			updateInfo.getWorkItem().setValue(fieldId, newValue);
			updateInfo.addUpdatedField(fieldId);
		} else {
			updateInfo.addSkippedField(fieldId);
		}
	}

	private void validateNewValue(Object newValue, String fieldId, IWorkItem workItem) {
		boolean valid = true;
		// An unresolvable object reference or a phantom enum option is rejected with
		// InvalidValueException before it is stored.
		if (newValue instanceof IPObject) {
			if (((IPObject) newValue).isUnresolvable()) {
				valid = false;					
			}
		}
		if (newValue instanceof IEnumOption) {
			if (((IEnumOption) newValue).isPhantom()) {
				valid = false;					
			}
		}
		if (!valid) {
			throw new WorkItemValueConverter.InvalidValueException(newValue, fieldId, workItem);
		}
	}

	/**
	 * The client changed a field when its new value differs from the base revision.
	 */
	protected boolean changedOnClient(Object oldValue, Object currentValue, Object newValue, String fieldId) {
		return !equalValues(oldValue, newValue, fieldId);
	}

	/**
	 * The server changed a field when its current value differs from the base revision.
	 */
	protected boolean changedOnServer(Object oldValue, Object currentValue, Object newValue, String fieldId) {
		return !equalValues(oldValue, currentValue, fieldId);
	}

	protected boolean equalValues(Object valueA, Object valueB, String fieldId) {
		// A Boolean compared with null treats null as false, so base null and new false count as
		// equal. All other pairs are compared by the field's diff generator, where a null diff
		// means equal.
		if ((valueA instanceof Boolean && valueB == null)
				|| (valueB instanceof Boolean && valueA == null)) {//null acts as false in boolean field 
			boolean a = valueA != null ? (Boolean) valueA : false;
			boolean b = valueB != null ? (Boolean) valueB : false;
			if (a == b) {
				return true;
			}
			return false;
		}
		IDiffGenerator diffGenerator = diffManager.getDiffGenerator(fieldId, workItemProto);
		if (diffGenerator.generateDiff(fieldId, workItemProto, valueA, valueB) == null) {
			return true;
		}
		return false;
	}

	/**
	 * Map-backed data holder; a null id makes update create a new item.
	 */
	public static class WorkItemData implements IWorkItemUpdater.IWorkItemData {

		protected String id;
		
		private String projectId;
		
		private String revision;
		
		private Map<String, Object> fields = new HashMap<String, Object>();
		
		private Map<String, Map<String, String>> mappings;
		
		private IModule module;
		
		public WorkItemData() {
		}
		
		@Override
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		@Override
		public String getProjectId() {
			return projectId;
		}

		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}

		@Override
		public String getRevision() {
			return revision;
		}

		public void setRevision(String revision) {
			this.revision = revision;
		}

		@Override
		public IModule getModule() {
			return module;
		}
		
		public void setModule(IModule module) {
			this.module = module;
		}

		@Override
		public Set<String> getFieldIds() {
			// Returns the live key set of the value map, so removing a key also removes its value.
			return fields.keySet();
		}

		@Override
		public Object getValue(String fieldId) {
			return fields.get(fieldId);
		}

		public void setValue(String fieldId, Object value) {
			fields.put(fieldId, value);
		}
		
		public void setValueMapping(String fieldId, Map<String, String> mapping) {
			if (mappings == null) {
				mappings = new HashMap<String, Map<String, String>>();
			}
			mappings.put(fieldId, mapping);
		}

		@Override
		public Map<String, String> getValueMapping(String fieldId) {
			// Returns null for a field with no mapping; the mapping table is created lazily on
			// first access.
			if (mappings == null) {
				mappings = new HashMap<String, Map<String, String>>();
			}
			return mappings.get(fieldId);
		}

		@Override
		public boolean isSplitValues() {
			// Fixed to false, so the converter never splits raw values into several values.
			return false;
		}
		
	}

	/**
	 * Collects what update did to one work item and is returned to the caller.
	 */
	public static class UpdateInfo implements IWorkItemUpdater.IUpdateInfo {

		private IWorkItem workItem;
		private IWorkItem oldWorkItem;
		
		private Set<String> updatedFields = new HashSet<String>();
		private Set<String> conflictedFields = new HashSet<String>();
		@NotNull
		private Set<String> skippedFields = new HashSet<String>();
		
		/**
		 * Set only through setCommentAdded; makes isUpdate true even when no field changed.
		 */
		private boolean commentAdded;
		
		public UpdateInfo(IWorkItem workItem, IWorkItem oldWorkItem) {
			this.workItem = workItem;
			this.oldWorkItem = oldWorkItem;
		}

		@Override
		public IWorkItem getWorkItem() {
			return workItem;
		}

		@Override
		public IWorkItem getOldWorkItem() {
			return oldWorkItem;
		}

		@Override
		public Set<String> getUpdatedFields() {
			// Callers get read-only views; only the add methods change these sets.
			return Collections.unmodifiableSet(updatedFields);
		}

		@Override
		public Set<String> getConflictedFields() {
			return Collections.unmodifiableSet(conflictedFields);
		}

		public void addUpdatedField(String fieldId) {
			updatedFields.add(fieldId);
		}

		public void addConflictedField(String fieldId) {
			conflictedFields.add(fieldId);
		}

		@Override
		public boolean isCommentAdded() {
			return commentAdded;
		}

		public void setCommentAdded() {
			this.commentAdded = true;
		}

		@Override
		public boolean isUpdate() {
			if(commentAdded || !updatedFields.isEmpty()) {
				return true;
			}
			return false;
		}

		@Override
		public boolean isCreate() {
			// The update path always loads a base revision, so a null old item happens only on
			// creation.
			if (oldWorkItem == null) {
				return true;
			}
			return false;
		}

		public void addSkippedField(@NotNull String fieldId) {
			skippedFields.add(fieldId);			
		}

		@Override
		@NotNull
		public Set<String> getSkippedFields() {
			return Collections.unmodifiableSet(skippedFields);
		}

		@Override
		@NotNull
		public String getSkippedFieldsMessage() {
			// Joins the skipped field ids with a trailing space after each one, in HashSet
			// iteration order; with no skipped fields the result is an empty string.
			StringBuilder fields = new StringBuilder();
			for (String field: skippedFields) {
				fields.append(field);
				fields.append(" ");
			}
			return fields.toString();
		}
		
	}
	
}
