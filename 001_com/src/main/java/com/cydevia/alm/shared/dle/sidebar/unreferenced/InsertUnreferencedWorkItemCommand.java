/*
 * Inserts recycle-bin items into the document as referenced work item parts and keeps the sidebar
 * list in step with undo and redo. execute resolves which items to insert, removes them from the
 * list, creates their parts before a reference part chosen from the current selection, and gathers
 * their permissions into a child command. undo and redo replay that child command and put the
 * items back into the list or take them out again.
 */
package com.cydevia.alm.shared.dle.sidebar.unreferenced;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.DlePermissions;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.dle.toolbar.DleInsertExternalWorkItemProcessor;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class InsertUnreferencedWorkItemCommand extends AbstractRecycleBinCommand implements CommonHybridCommand {

	private final DleModel dleModel;
	private StrictList<DleUnreferencedWorkItem> workitems;
	/**
	 * When set, only the item at this index is inserted; when null, every selected item is
	 * inserted.
	 */
	private Integer workItemIndex;
	/**
	 * Returned by the permissions update in execute and replayed by undo and redo; it is null
	 * until execute runs.
	 */
	private CommonUndoableCommand permissionsChildCommand;

	public InsertUnreferencedWorkItemCommand(@NotNull DleModel dleModel, @NotNull DleRecycleBinSidebar dleRecycleBinSidebar, @Nullable Integer workItemIndex) {
		super(dleRecycleBinSidebar);
		this.dleModel = dleModel;
		this.workItemIndex = workItemIndex;
	}

	@Override
	public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
		// There is no preparation step, so this always reports ready.
		return true;
	}

	@Override
	public void execute(@NotNull CommonCommandTransaction transaction) {
		StrictList<Integer> selectedItemsIndexes = getIndexesForComanndExecution();
		this.workitems = getRecycleBinSidebarModel().getSelectedItems(selectedItemsIndexes);
		// Items are read before their widgets are removed, because the indexes refer to the list
		// as it stands now.
		this.getRecycleBinSidebarModel().removeWidgetsFor(selectedItemsIndexes);
		
		DlePart currentPart = (DlePart) DleInsertExternalWorkItemProcessor.getReferencePartForInsert(transaction.getEventContext().getSelection());
		DlePart partForSelection = null;
		StrictMap<WorkItemReference, DlePermissions> updatedWorkItemsPermission = new StrictMapImpl<>();
		for (DleUnreferencedWorkItem workitem : workitems) {
			// Every part is created before the same reference part, so the items keep their list
			// order: for items A and B the result is A, then B, then the reference part.
			WorkItemPart workItemPart = ((DleEventContext)transaction.getEventContext()).getParts().createBefore(currentPart).referencedWorkItem(workitem);
			dleModel.getContentModel().showTypeIconAndDecoration(workItemPart);
			updatedWorkItemsPermission.put(workitem.getReference(), workitem.getDlePermissions());
			transaction.partCreated(workItemPart);
			// Ends as the last inserted part, and the new caret is placed just before its element.
			partForSelection = workItemPart;
		}
		// One permissions update covers all inserted items and is stored so undo and redo can
		// replay it.
		this.permissionsChildCommand = this.dleModel.getPermissions().updateForWorkItems(updatedWorkItemsPermission);
		HtmlRange newSelection = HtmlRange.createBeforeNode(partForSelection.getElement());
		transaction.getEventContext().setHtmlRange(newSelection);

	}

	private StrictList<Integer> getIndexesForComanndExecution() {
		return workItemIndex != null ? new StrictListImpl<>(new Integer[] { workItemIndex }) : this.getRecycleBinSidebarModel().getSelectedItemsIndexes();
	}

	@Override
	public void undo(@NotNull CommonEventContextWithParts context) {
		if(this.permissionsChildCommand != null){
			this.permissionsChildCommand.undo(context);
		}
		this.getRecycleBinSidebarModel().insertWidgetsFor(workitems);
		this.showSidebar();
	}

	@Override
	public void redo(@NotNull CommonEventContextWithParts context) {
		if(this.permissionsChildCommand != null){
			this.permissionsChildCommand.redo(context);
		}
		DleRecycleBinModel sidebarModel = this.getRecycleBinSidebarModel();
		// Indexes are looked up again from the items themselves, because positions recorded at
		// execute time need not match the list after undo.
		sidebarModel.removeWidgetsFor(sidebarModel.getItemsIndexes(workitems));
		this.showSidebar();
	}

}
