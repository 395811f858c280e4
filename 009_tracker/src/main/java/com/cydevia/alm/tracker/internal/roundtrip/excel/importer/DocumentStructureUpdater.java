package com.cydevia.alm.tracker.internal.roundtrip.excel.importer;

import com.cydevia.alm.tracker.internal.roundtrip.excel.importer.DocumentPartsHandler.Part;
import com.cydevia.alm.tracker.internal.roundtrip.excel.importer.DocumentStructureChangeAnalyzer.WorkItemNodeChange;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.platform.i18n.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies hierarchy strcuture changes to module (after import) so that module reflects work items hierarchy changes (add/remove/move).
 */
public class DocumentStructureUpdater {

	public interface IWorkItemNode {
		WorkItemId getId();

		int getLevel();
	}

	public static class WorkItemNode implements IWorkItemNode {

		private WorkItemId workItemId;
		private int level;

		public WorkItemNode(WorkItemId workItemId, int level) {
			this.workItemId = workItemId;
			this.level = level;
		}

		@Override
		public WorkItemId getId() {
			return workItemId;
		}

		@Override
		public int getLevel() {
			return level;
		}

		@Override
		public String toString() {
			return "WorkItemNode [id=" + workItemId + ", level=" + level + "]";
		}
	}

	private List<IWorkItemNode> beforeWINodes;
	private List<IWorkItemNode> afterWINodes;
	private IModule module;
	private Map<WorkItemId, String> newItemTypes;
	private List<WorkItemNodeChange> changes;

	public DocumentStructureUpdater(List<IWorkItemNode> beforeWINodes, List<IWorkItemNode> afterWINodes, IModule module,
			Map<WorkItemId, String> newItemTypes) {
		this.beforeWINodes = beforeWINodes;
		this.afterWINodes = afterWINodes;
		this.module = module;
		this.newItemTypes = newItemTypes;
	}

	public List<WorkItemNodeChange> getChanges() {
		// Analysis runs once and is cached, so later changes to the node lists are not seen.
		if (changes == null) {
			changes = new DocumentStructureChangeAnalyzer(beforeWINodes, afterWINodes).findChanges();
		}
		return changes;
	}

	/**
	 * Do all changes to module structure detected by analyzer. Save module.
	 *
	 * @return if anything was changed
	 */
	public boolean update() {
		// Nothing is read, written or saved when there are no changes.
		if (getChanges().isEmpty()) {
			return false;
		}

		List<Part> parts = DocumentPartsHandler.readParts(module);
		// Runs before any change so a document with an unidentified part is rejected without being
		// modified.
		checkPartIds(parts);
		applyChangesToParts(getChanges(), parts);
		DocumentPartsHandler.writeParts(parts, module);
		module.save();

		return true;
	}

	private void checkPartIds(List<Part> parts) {
		for (Part part : parts) {
			if (part.isMissingId()) {
				// Work item should have ID, but does not!
				throw new UserFriendlyRuntimeException(
						Localization.getString("core.roundtrip.excel.errorDocumentNotSaved"));
			}
		}
	}

	private static void calculateAndFixRelativeLevels(List<Part> parts) {
		// subtracting office-view heading levels from actual heading levels to conform to tracker-wiki-views heading counting scheme

		int lastHeadingLevel = -1;
		int lastLevel = -1;
		for(Part part : parts) {
			// Raw, non-work-item parts neither count as headings nor reset level tracking.
			if(part.getWorkItemId() == null) {
				// not a work item part
				continue;
			}
			int level = part.getLevel();
			int relativeLevel;
			if(part.isHeading()) {
				// Always adjust level to be nested one-under-previous-heading
				// XXX same as in parsePart(), unify?
				level = level > (lastHeadingLevel + 1) ? (lastHeadingLevel + 1) : level;
				relativeLevel = level;
				lastHeadingLevel = relativeLevel;
			}
			else {
				// Example: a heading at level 1 and an item at level 4 give relative level 4 - 2 =
				// 2, then capped to one more than the previous item.
				relativeLevel = level - (lastHeadingLevel + 1);
				if(relativeLevel < 0) {
					relativeLevel = 0;
				}
				// Always adjust level to be nested one-under-previous-work-item (the last at same heading level)
				// XXX we could do similar thing for heading levels, not just work items?
				else if(relativeLevel > (lastLevel + 1)) {
					relativeLevel = lastLevel + 1;
				}
			}
			part.setLevel(level);
			part.setRelativeLevel(relativeLevel);
			// keep track of level only within single heading context
			lastLevel = part.isHeading() ? -1 : relativeLevel;
		}
	}

	public void applyChangesToParts(List<WorkItemNodeChange> changes, List<Part> parts) {
		// we need to restore parts order, so list of short part ids will help us
		// Map needed efficient access to parts
		List<String> partShortIds = new ArrayList<String>();
		// Duplicate short ids collapse to one map entry and appear more than once in the order
		// list.
		Map<String, Part> partsMap = new HashMap<String, Part>();
		for(Part part : parts) {
			partShortIds.add(part.getShortId());
			partsMap.put(part.getShortId(), part);
		}
		// The caller's list is emptied and refilled in place with the new order.
		parts.clear();

		// now the real changes application procedure
		applyChanges(changes, partShortIds, partsMap);

		// return modified parts in order remembered by short ids
		for(String partShortId : partShortIds) {
			Part part = partsMap.get(partShortId);
			parts.add(part);
		}

		// Levels are recomputed after reordering because moved or inserted parts now sit under
		// different headings.
		calculateAndFixRelativeLevels(parts);
	}

	public void applyChanges(List<WorkItemNodeChange> changes, List<String> partShortIds, Map<String, Part> partsMap) {
		for(WorkItemNodeChange change : changes) {
			// Changes are matched by short id, so level differences never stop a match.
			String partShortId = DocumentPartsHandler.getPartShortId(change.workItemId, module.getProjectId());
			if(change.removed) {
				partShortIds.remove(partShortId);
				partsMap.remove(partShortId);
			}
			else if(change.added) {
				// Removing first lets an existing part be moved rather than duplicated.
				partShortIds.remove(partShortId); // in case it is already present

				// With no predecessor the part goes to the top of the document.
				int insertIndex = 0;
				if(change.newPredecessorWorkItemId != null) {
					String predecessorPartId = DocumentPartsHandler.getPartShortId(change.newPredecessorWorkItemId,
							module.getProjectId());
					int predecessorIndex = partShortIds.indexOf(predecessorPartId);
					if(predecessorIndex >= 0) {
						// insert below predecessor
						insertIndex = predecessorIndex + 1;
					}
					else {
						// last position << XXX should not happen
						insertIndex = partShortIds.size();
					}
				}

				Part part = partsMap.get(partShortId);
				if(part != null) {
					// re-insert existing part
					partShortIds.add(insertIndex, partShortId);
					part.setLevel(change.level);
				}
				else if(isCreatedWorkItem(change.workItemId)) {
					// new work item insertion
					partShortIds.add(insertIndex, partShortId);
					boolean heading = isCreatedHeading(change.workItemId);
					// New parts carry the change level both in the reference and as part level;
					// relativeLevel is set later.
					partsMap.put(partShortId, new Part(new ModuleWorkItemReference(change.workItemId, 0, change.level,
							false
							, null), change.level, heading, module.getProjectId()));
				}
				else {
					// XXX should be added a work item, but was not found in backing store
				}
			}
			else if(change.shifted) {
				Part part = partsMap.get(partShortId);
				if(part != null) {
					part.setLevel(change.level);
				}
				else {
					// part not found in backing store (should not happen)
					partShortIds.remove(partShortId);
				}
			}
		}
	}

	protected boolean isCreatedWorkItem(WorkItemId workItemId) {
		// Only items listed in newItemTypes can be inserted as new parts.
		return newItemTypes.containsKey(workItemId);
	}

	protected boolean isCreatedHeading(WorkItemId workItemId) {
		String typeId = newItemTypes.get(workItemId);
		// A created item is a heading only when its type id equals the module's heading type id.
		return module.getHeadingWorkItemType().getId().equals(typeId);
	}
}
