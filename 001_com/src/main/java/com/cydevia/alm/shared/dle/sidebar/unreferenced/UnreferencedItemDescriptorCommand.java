/*
 * Records move or delete descriptors for the selected recycle-bin items as an undoable step. The
 * constructor applies the change at once: it adds the descriptors to the sidebar's shared map and
 * removes the selected items from the list, keeping them for undo. undo restores the items and
 * removes the descriptors by key; redo removes the items again by their current indexes and
 * re-adds the descriptors.
 */
package com.cydevia.alm.shared.dle.sidebar.unreferenced;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.portal.js.editors.richtext.sidebar.UnreferencedItemDescriptor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

class UnreferencedItemDescriptorCommand extends AbstractRecycleBinCommand implements CommonUndoableCommand {
	
	private final Map<String, UnreferencedItemDescriptor> descriptorsForCommand;
	private final StrictList<DleUnreferencedWorkItem> workitems;

	public UnreferencedItemDescriptorCommand(@NotNull DleRecycleBinSidebar sidebar, @NotNull Map<String, UnreferencedItemDescriptor> descriptorsForCommand) {
		super(sidebar);
		this.descriptorsForCommand = descriptorsForCommand;
		dleRecycleBinSidebar.descriptors.putAll(descriptorsForCommand);
		// The selection is read before the widgets are removed, since removal changes the indexes.
		StrictList<Integer> selectedItemsIndexes = getRecycleBinSidebarModel().getSelectedItemsIndexes();
		this.workitems = getRecycleBinSidebarModel().getSelectedItems(selectedItemsIndexes);
		this.getRecycleBinSidebarModel().removeWidgetsFor(selectedItemsIndexes);
	}

	@Override
	public void undo(@NotNull CommonEventContextWithParts context) {
		this.getRecycleBinSidebarModel().insertWidgetsFor(workitems);
		for (Map.Entry<String, UnreferencedItemDescriptor> entry : this.descriptorsForCommand.entrySet()) {
			// Removal is by work item id alone, so an entry for the same id that another command
			// added is dropped as well.
			dleRecycleBinSidebar.descriptors.remove(entry.getKey());
		}
		showSidebar();
	}

	@Override
	public void redo(@NotNull CommonEventContextWithParts context) {
		DleRecycleBinModel sidebarModel = this.getRecycleBinSidebarModel();
		sidebarModel.removeWidgetsFor(sidebarModel.getItemsIndexes(workitems));
		dleRecycleBinSidebar.descriptors.putAll(this.descriptorsForCommand);
		this.showSidebar();
	}

}
