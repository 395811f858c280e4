/*
 * Runs a recycle-bin sidebar in the document editor that lists work items not referenced in the
 * document and lets the user insert, move or delete them. Showing the sidebar, a refresh click, or
 * a model reinitialization while the sidebar is shown calls initializeContent, which gathers work
 * item ids, asks the universal service for a DleRecycleBinModel and installs the reply in
 * rpcPanel. Move and delete build descriptors keyed by work item id and register an
 * UnreferencedItemDescriptorCommand, which adds them to the shared descriptors map.
 * createSaveRequest later sends that map's values to persist, which hands them to the current
 * document. The select-all checkbox stays disabled until a model arrives.
 */
package com.cydevia.alm.shared.dle.sidebar.unreferenced;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleInitializationListener;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.DleWorkItemForInsert;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSidebar;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.MoveInStructureType;
import com.cydevia.portal.js.editors.richtext.sidebar.SelectDocumentDialogPage;
import com.cydevia.portal.js.editors.richtext.sidebar.UnreferencedItemDescriptor;
import com.cydevia.portal.js.internal.SelectModuleDialog;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleRecycleBinSidebar extends AbstractDleSidebar implements DleInitializationListener {
	
	public static final String ID = "unreferenced";
	
	//Debug IDs
	public static final String TOOLBAR_DEBUG_ID = "cydevia-dle-Sidebar-RecucleBin-CustomTabsId";
	
	/**
	 * Set only by the initialize callback and null until the first service reply, which is why
	 * updateCheckboxOnToolbar enables select-all only when it is present.
	 */
	private transient DleRecycleBinModel model;
	/**
	 * Insert, delete and move buttons, which updateToolbar enables and disables together; the
	 * refresh button is not in this list.
	 */
	private transient StrictList<CanBeEnabled> toolbarWidgets;
	private transient SharedCheckbox selectAllCheckBox;
	/**
	 * Kept so that a dialog from an earlier move can be unregistered from the parent widget before
	 * a new one is built.
	 */
	private transient Dialog<SelectDocumentDialogPage> moveDialog;

	/**
	 * Carries the pending move and delete descriptors to the persist step, where the whole list
	 * goes to the current document in one call.
	 */
	public static class DleRecycleBinSidebarSaveRequest extends DleSubSaveRequest {
		
		private ArrayList<UnreferencedItemDescriptor> descriptors;

		@SuppressWarnings("unused")
		private DleRecycleBinSidebarSaveRequest() {
		}
		
		public DleRecycleBinSidebarSaveRequest(ArrayList<UnreferencedItemDescriptor> descriptors) {
			this.descriptors = descriptors;
		}

		@Override
		public void persist(@NotNull DlePersistContext persistContext) {	
			persistContext.getCurrentDocument().handleUnreferencedWorkItems(descriptors);
		}
	}
	
	/**
	 * Pending move and delete actions keyed by work item id, filled and emptied by
	 * UnreferencedItemDescriptorCommand and cleared by onInitialize; a later action on the same id
	 * replaces the earlier one, and the keys are passed to each new model in initializeContent.
	 */
	HashMap<String,UnreferencedItemDescriptor> descriptors = new HashMap<>();
	
	private DleRecycleBinSidebar() {
		//do nothing
	}
	
	public DleRecycleBinSidebar(@NotNull DleSidebarModel dleSidebarModel) {
		super(dleSidebarModel);
		// Registers for initialization so onInitialize can drop pending descriptors and reload the
		// list when the document model is reinitialized.
		this.getDleModel().addInitializationListener(this);
	}
	
	DleRecycleBinModel getModel() {
		return model;
	}

	@Override
	@NotNull
	public String getId() {
		return ID;
	}

	@Override
	@NotNull
	protected String getMenuIcon() {
		return "/cydevia/ria/images/sidebars/recycleBin.png";
	}

	@Override
	@NotNull
	protected String getMenuLabel(@NotNull UiContext context) {
		return context.localization().getString("richtext.sidebar.panel.unreferenced");
	}

	@Override
	@NotNull
	protected String getSidebarIcon() {
		return "/cydevia/ria/images/sidebars/recycleBinIcon.png";
	}
	
	@Override
	public void show() {
		// Widgets are built on the first show and reused on later ones.
		if(this.container == null) {
			this.createMainWidgets();
		}
		
		this.showSidebar();
		
		// While the document model is initializing, loading is left to onInitialize, which loads
		// the list if the sidebar is shown by then.
		if (!this.getDleModel().isInitializing()) {
			this.initializeContent();
		}
	}
	
	/**
	 * Builds a styled button, wires the click handler, appends it to the given panel and returns
	 * it so the caller can track it in toolbarWidgets.
	 */
	@NotNull
	private SharedButton addButton(@NotNull SharedPanel customTabs, @NotNull String icon, @Nullable String label, @Nullable String hint, @NotNull SharedEventHandler handler) {
		SharedButton result = context.create().button().tableBased()
				.setIcon(icon)
				.setStylePrimaryName("cydevia-dle-SidebarButton")
				.setLabel(label)
				.setTitle(hint);
		result.addClickHandler(handler);
		customTabs.add(result);
		return result;
	}
	
	/**
	 * Builds the toolbar in this order: select-all checkbox, insert, a stretching divider, delete,
	 * move and refresh. The actions start disabled and the checkbox reflects whether a model
	 * exists.
	 */
	@Override
	protected void fillContent() {
		
		toolbar.ensureDebugId(TOOLBAR_DEBUG_ID);
		toolbarWidgets = new StrictListImpl<>();
		
		selectAllCheckBox = context.create().button().checkbox().setEnabled(false);
		selectAllCheckBox.addClickHandler(new SharedEventHandler() {
			
			@Override
			public void handle(@Nullable SharedEvent event) {
				boolean selectedAll = selectAllCheckBox.getValue();
				model.selectAll(selectedAll);
				// Actions are enabled only when the box is checked and the list has items; an
				// unchecked box or an empty list disables them.
				updateToolbar(selectedAll && !model.isEmpty());
			}
		});
		selectAllCheckBox.setTitle(context.localization().getString("richtext.sidebar.unreferenced.selectionToggleTooltip"));
		
		toolbar.add(selectAllCheckBox);

		toolbarWidgets.add(addButton(toolbar, "/cydevia/ria/images/actions/insert16.png", 
				context.localization().getString("richtext.sidebar.unreferenced.insert.label"), 
				context.localization().getString("richtext.sidebar.unreferenced.insert.tooltip"),
				new SharedEventHandler() {
					
					@Override
					public void handle(@Nullable SharedEvent event) {
						model.insertAllSelectedInDocument();
					}
				}));
		
		// align next buttons to right side
		SharedLabel divider = context.create().simple().label("").setStylePrimaryName("cydevia-dle-Sidebar-Divider");
		// Giving the empty label the full width is what pushes the buttons added after it to the
		// right edge.
		toolbar.add(divider).setSize(divider, "100%");

		
		toolbarWidgets.add(addButton(toolbar, "/cydevia/ria/images/actions/delete.gif", null, 
				context.localization().getString("richtext.sidebar.unreferenced.delete.tooltip"),
				new SharedEventHandler() {
					
					@Override
					public void handle(@Nullable SharedEvent event) {
						// Deletion runs only when the browser confirm dialog returns true.
						if(context.browserProxy().confirm(context.localization().getString("richtext.sidebar.unreferenced.deleteConfirmation"))) {
							deleteItems();
						}
					}
				}));
		
		toolbarWidgets.add(addButton(toolbar, "/cydevia/ria/images/actions/move_workitem.png", 
				context.localization().getString("richtext.sidebar.unreferenced.move.label"),
				context.localization().getString("richtext.sidebar.unreferenced.move.tooltip"),
				new SharedEventHandler() {					
					@Override
					public void handle(@Nullable SharedEvent event) {
						showSelectModuleDialog();
					}
				}));
		
		// Not added to toolbarWidgets, so updateToolbar never disables refresh.
		addButton(toolbar, "/cydevia/ria/images/actions/refresh_sidebar.png", null,
				context.localization().getString("richtext.sidebar.unreferenced.refresh.tooltip"),
				new SharedEventHandler() {
					@Override
					public void handle(@Nullable SharedEvent event) {
						initializeContent();
					}
				});
		
		this.updateToolbar(false);
		this.updateCheckboxOnToolbar();
	}
	
	/**
	 * Enables select-all only when a model exists and always clears its check mark, so a new or
	 * refreshed list starts unselected.
	 */
	private void updateCheckboxOnToolbar() {
		this.selectAllCheckBox.setEnabled(this.model != null);
		this.selectAllCheckBox.setValue(false);
	}
	
	void updateToolbar(boolean enabled) {
		for(CanBeEnabled widget : toolbarWidgets) {
			widget.setEnabled(enabled);
		}
	}
	
	private Set<String> getDeletedWorkItemIds() {
		return this.sidebarModel.getDeletedWorkItems().getIds();
	}
	
	/**
	 * Runs in the document model's event context so the parts can be queried, gathers the ids of
	 * items with pending descriptors, of deleted work items and of all inline work items, and
	 * sends them with the document reference in a new model to the universal service. The reply
	 * replaces model, is linked back to this sidebar, becomes rpcPanel's content, and the toolbar
	 * and checkbox are reset.
	 */
	private void initializeContent() {		
		this.getDleModel().executeInContext().normal(new RunnableInContext<DleEventContext>() {
			@Override
			public void run(@NotNull DleEventContext eventContext) {
				// A copy, so adding the other ids leaves the descriptors map unchanged.
				HashSet<String> ids = new HashSet<>(descriptors.keySet());
				ids.addAll(getDeletedWorkItemIds());
				// show all inline work items as unreferenced
				StrictListImpl<DocumentWorkItemElementIdHandler> idhandlers = eventContext.getParts().find().allWorkItemIdhandlers(true);
				for(DocumentWorkItemElementIdHandler idHandler : idhandlers) {
					ids.add(idHandler.getId());
				}
				
				context.service().universalService().initialize(new DleRecycleBinModel(getDleModel().getDocumentReference(), ids), new RPCWidgetCallback<DleRecycleBinModel>(null, rpcPanel, true) {
					@Override
					public void callback(DleRecycleBinModel result) {
						model = result;
						result.setSidebar(DleRecycleBinSidebar.this);
						rpcPanel.setContent(result.getUiProxy(context));
						updateToolbar(false);
						updateCheckboxOnToolbar();
					}
				});
			}
		});
	}
	
	@Override
	public void onInitialize() {
		// Pending descriptors belong to the earlier state and are discarded; the list is reloaded
		// only while the sidebar is visible, otherwise the next show loads it.
		descriptors.clear();
		if(this.isShown()){
			this.initializeContent();
		}
	}
	
	/**
	 * Builds one descriptor per selected item, keyed by work item id and carrying the chosen
	 * target path plus a flag that is true when that path is null. It then moves focus to the
	 * editing area and registers the command, whose constructor records the descriptors and
	 * removes the items from the list.
	 */
	private void moveItems(String selectedModuleDSPath, StrictList<DleUnreferencedWorkItem> selectedItems) {
		Map<String, UnreferencedItemDescriptor> descriptors = new HashMap<>();
		for (DleWorkItemForInsert item : selectedItems) {
			// The work item id becomes the map key, so two entries for the same work item collapse
			// to one descriptor.
			JSWorkItem workItem = ObjectUtils.notNull(item.getWorkItem());
			descriptors.put(workItem.getId(), new UnreferencedItemDescriptor(workItem.getUri(), selectedModuleDSPath, selectedModuleDSPath == null, false));
		}
		sidebarModel.getDleModel().getContentModel().setFocusToArea();
		sidebarModel.getDleModel().getCommandStack().registerCommand(new UnreferencedItemDescriptorCommand(this, descriptors));
	}

	/**
	 * Opens the target-document dialog for the selected items, limited to their type ids; the
	 * selection is captured now, so items selected after the dialog opens are not moved.
	 */
	private void showSelectModuleDialog() {
		// An earlier dialog is unregistered from the parent before being replaced.
		if (moveDialog != null)
			getParentWidget().unRegisterChild(moveDialog);
		
		final StrictList<DleUnreferencedWorkItem> selectedItems = getModel().getSelectedItems();
		
		SelectDocumentDialogPage page = new SelectDocumentDialogPage(this.getDleModel().getDocumentReference().projectId(), null, null,
				false, getSelectedTypes(selectedItems), false, false, new SelectModuleDialog.ICallback() {
					@Override
					public void finished(String spaceIdAndDocumentName) {
						moveItems(spaceIdAndDocumentName, selectedItems);
						// Items are moved before the dialog closes, using the selection captured
						// when the dialog opened.
						moveDialog.close();
					}
					
					@Override
					public void canceled() {
						moveDialog.close();
					}
					
					@Override
					public void moveItemInsideDocument(String referenceItemId, @NotNull MoveInStructureType type) {
						// not used
					}
		});
		moveDialog = new Dialog<SelectDocumentDialogPage>(page, context.localization().getString("form.workitem.message.moveWorkItems"), true);
		moveDialog.setWidth(380);
		moveDialog.setHeight(310);
		getParentWidget().registerChild(moveDialog);
		// Closing the dialog through its own close control goes to the page's cancel callback.
		moveDialog.setCloseCallback(new IJSCallback() {
			
			@Override
			public void callBack() {
				page.getCancelCallBack().callBack();
			}
		});
		
		moveDialog.show();

	}

	/**
	 * Same as moveItems except that each descriptor has no target path, false as the third
	 * argument and true as the fourth; the toolbar reaches this only after the user confirms.
	 */
	private void deleteItems() {
		final StrictList<DleUnreferencedWorkItem> selectedItems = getModel().getSelectedItems();
		Map<String, UnreferencedItemDescriptor> descriptors = new HashMap<>();
		for (DleWorkItemForInsert item : selectedItems) {
			JSWorkItem workItem = ObjectUtils.notNull(item.getWorkItem());
			descriptors.put(workItem.getId(), new UnreferencedItemDescriptor(workItem.getUri(), null, false, true));
		}
		sidebarModel.getDleModel().getContentModel().setFocusToArea();
		sidebarModel.getDleModel().getCommandStack().registerCommand(new UnreferencedItemDescriptorCommand(this, descriptors));
	}
	
	/**
	 * Deduplicates type ids through a set and drops null, so items without a type add nothing; for
	 * types a, b, a and null the result holds a and b, in no fixed order.
	 */
	private ArrayList<String> getSelectedTypes(StrictList<DleUnreferencedWorkItem> selectedItems) {
		HashSet<String> selectedTypes = new HashSet<>();
		for (DleWorkItemForInsert dleWorkItemForInsert : selectedItems) {
			selectedTypes.add(dleWorkItemForInsert.getTypeId());
		}
		selectedTypes.remove(null);
		return new ArrayList<>(selectedTypes);
	}

	/**
	 * Ignores the newer sidebar model; this list changes only through initializeContent and the
	 * recycle-bin commands.
	 */
	@Override
	public void update(@NotNull DleSidebarModel upToDateModel) {
		// do nothing
	}
	
	@Override
	@NotNull
	public DleSubSaveRequest createSaveRequest() {
		// Copies the current descriptor values into a new list, so later changes to the map do not
		// alter the request; an empty map yields an empty list.
		return new DleRecycleBinSidebarSaveRequest(new ArrayList<UnreferencedItemDescriptor>(this.descriptors.values()));
	}
}
