/*
 * Compares two ordered lists of work item nodes, before and after, and returns the differences as
 * a list of changes. A first pass records every before-node whose id is missing from the after
 * list as removed, using its old level. A two-pointer walk then records level shifts for matching
 * ids. On a mismatch it looks ahead in both lists to decide whether the after-node is an addition,
 * with its after-list predecessor, or whether the before-node is skipped. Leftover after-nodes are
 * all added. The cursors and the result list are fields that are never reset, so each instance
 * serves one findChanges call.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.importer;

import com.cydevia.alm.tracker.internal.roundtrip.excel.importer.DocumentStructureUpdater.IWorkItemNode;
import com.cydevia.ooxml.util.WorkItemId;

import java.util.ArrayList;
import java.util.List;

/**
 * Can analyze before/after work items changes like add, remove and level shifting.
 * <p>
 * Also records added work items' positions as the preceding item in the after state.
 * <p>
 * It is for document structure change analysis only (work item structure change is limited
 * to simple cases of heading-relative position shifting).
 * <p>
 * Used by {@link DocumentStructureUpdater}; it does not deal with module and document API.
 */
public class DocumentStructureChangeAnalyzer {

	/**
	 * Each factory sets exactly one flag. level holds the new level for added and shifted changes
	 * and the old level for removed ones.
	 */
	public static class WorkItemNodeChange {
		public WorkItemId workItemId;
		public boolean removed;
		public boolean added;
		public WorkItemId newPredecessorWorkItemId;
		public boolean shifted;
		public int level = 0;

		public static WorkItemNodeChange createAdded(WorkItemId workItemId, int level, WorkItemId newPredecessorWorkItemId) {
			WorkItemNodeChange change = new WorkItemNodeChange();
			change.workItemId = workItemId;
			change.added = true;
			change.newPredecessorWorkItemId = newPredecessorWorkItemId;
			change.level = level;
			return change;
		}

		public static WorkItemNodeChange createRemoved(WorkItemId workItemId, int level) {
			WorkItemNodeChange change = new WorkItemNodeChange();
			change.workItemId = workItemId;
			change.removed = true;
			change.level = level;
			return change;
		}

		public static WorkItemNodeChange createShifted(WorkItemId workItemId, int level) {
			WorkItemNodeChange change = new WorkItemNodeChange();
			change.workItemId = workItemId;
			change.shifted = true;
			change.level = level;
			return change;
		}

		@Override
		public String toString() {
			String details = "";
			if (removed) {
				details = "removed";
			}
			// If both added and removed are set, the added text replaces the removed text, while a
			// shift is appended after either.
			if (added) {
				details = "added below " + newPredecessorWorkItemId;
			}
			if (shifted) {
				if (details.length() > 0) {
					details += ", ";
				}
				details += "level changed to " + level;
			}
			return workItemId + ": " + details;
		}
	}

	private List<IWorkItemNode> beforeWINodes;
	private List<IWorkItemNode> afterWINodes;
	private List<WorkItemNodeChange> changes;
	/**
	 * These are cursors into beforeWINodes and afterWINodes, moved forward only by the walk in
	 * findChanges.
	 */
	private int beforeIdx;
	private int afterIdx;

	public DocumentStructureChangeAnalyzer(List<IWorkItemNode> beforeWINodes, List<IWorkItemNode> afterWINodes) {
		this.beforeWINodes = beforeWINodes;
		this.afterWINodes = afterWINodes;
		changes = new ArrayList<WorkItemNodeChange>();
	}

	public List<WorkItemNodeChange> findChanges() {
		List<WorkItemId> afterIds = getWorkItemIds(afterWINodes);
		for(IWorkItemNode node : beforeWINodes) {
			if(!afterIds.contains(node.getId())) {
				// Every removal is recorded here, so the walk below only has to step past removed
				// nodes without adding anything.
				changes.add(WorkItemNodeChange.createRemoved(node.getId(), node.getLevel()));
			}
		}

		while(beforeIdx < beforeWINodes.size() && afterIdx < afterWINodes.size()) {
			IWorkItemNode beforeNode = beforeWINodes.get(beforeIdx);
			IWorkItemNode afterNode = afterWINodes.get(afterIdx);
			if(beforeNode.getId().equals(afterNode.getId())) {
				if(beforeNode.getLevel() != afterNode.getLevel()) {
					changes.add(WorkItemNodeChange.createShifted(afterNode.getId(), afterNode.getLevel()));
				}
				beforeIdx++;
				afterIdx++;
			}
			else {
				// Both searches look only past the current cursors and return -1 when the id is
				// not found ahead.
				int beforeFoundIdx = search(beforeWINodes, afterNode.getId(), beforeIdx + 1);
				int afterFoundIdx = search(afterWINodes, beforeNode.getId(), afterIdx + 1);
				// For before [A,B,C] and after [B,A,C], A vs B finds both at 1, so A is skipped. B
				// then matches, and A vs C finds A nowhere ahead in before, so A is added below B.
				// A move is therefore reported as an addition with a new predecessor.
				if((beforeFoundIdx > afterFoundIdx && afterFoundIdx >= 0) || beforeFoundIdx < 0) {
					// there was an addition
					WorkItemId predecessorWorkItemId = afterIdx > 0 ? afterWINodes.get(afterIdx - 1).getId() : null;
					changes.add(WorkItemNodeChange.createAdded(afterNode.getId(), afterNode.getLevel(), predecessorWorkItemId));
					afterIdx++;
				}
				else if(beforeFoundIdx > afterFoundIdx && afterFoundIdx >= 0) {
					// XXX should not happen, indicates error, rather log only?
				}
				else {
					// there was a removal
					beforeIdx++;
				}
			}
		}

		// Once the before list is exhausted, each remaining after-node is added below the node
		// preceding it. Leftover before-nodes get no change here.
		while(afterIdx < afterWINodes.size()) {
			IWorkItemNode afterNode = afterWINodes.get(afterIdx);
			WorkItemId predecessorWorkItemId = afterIdx > 0 ? afterWINodes.get(afterIdx - 1).getId() : null;
			changes.add(WorkItemNodeChange.createAdded(afterNode.getId(), afterNode.getLevel(), predecessorWorkItemId));
			afterIdx++;
		}

		return changes;
	}

	/**
	 * This is a linear scan that returns the first match at or after startIdx, or -1.
	 */
	private static int search(List<IWorkItemNode> nodes, WorkItemId workItemId, int startIdx) {
		for(int i = startIdx; i < nodes.size(); i++) {
			if(nodes.get(i).getId().equals(workItemId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Ids are kept in list order, including duplicates, and are used only for the contains check
	 * in the first pass.
	 */
	private static List<WorkItemId> getWorkItemIds(List<IWorkItemNode> nodes) {
		List<WorkItemId> result = new ArrayList<WorkItemId>();
		for(IWorkItemNode node : nodes) {
			result.add(node.getId());
		}
		return result;
	}

}
