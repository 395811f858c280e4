/*
 * Shows work items from a query as an editable table, either as a flat list or as a tree, and
 * saves the user's edits back over RPC. updateTable sends the query, and dataLoaded builds the
 * model nodes from the reply: it caches fully loaded items in loadedData and defers root subtrees
 * that exceed the visible row budget to remainingRootNodes. The model's data loader then calls
 * loadNodesData2, which builds any deferred subtrees, fills rows from the cache and requests the
 * rest through loadNodesDataForTreeEdit, whose reply nodeDataLoaded applies. Saving runs save,
 * then handleSave, save2 and save3. It collects changed values, structure changes and removed
 * uris, confirms with the user, resolves conflicts by retrying with overwrite, and reloads through
 * refreshTable. New rows are cloned from per-project, per-type templates and linked to their
 * parent row.
 */
package com.cydevia.alm.tracker.web.js.internal.treeedit;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.tree.TreeeditData;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeData;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeNode;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.tracker.web.js.internal.editors.JSLinkedWIEditor;
import com.cydevia.alm.tracker.web.js.internal.forms.MessageCreateWorkItem;
import com.cydevia.alm.tracker.web.js.internal.forms.SecureActionsDelegate;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.editors.JSUIMOEditorFactory;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.js.viewers.treetable.QueryTableActionDelegate;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.ExtParameterColumns;
import com.cydevia.portal.shared.navigation.ExtParameterSorting;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IEditorWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.reina.web.shared.util.Logger;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as the query table, the editor widget and the tree callback target that TreeeditTreeManager
 * calls back into. One instance owns the toolbar, the row cache and all pending-selection state.
 */
public class Treeedit extends JSUIOQueryTable<TreeeditRowData>
		implements IEditorWidget, TreeeditTreeManager.ITrackerTree<TreeeditRowData> {

	/**
	 * Query last passed to updateTable. While it is null, isFlat, isModuleStructure and isModule
	 * all return false.
	 */
	private WITreeQuery actualTreeQuery;

	/**
	 * Uri-keyed cache of fully loaded items. updateTable empties it, and cacheFullLoaded refills
	 * it from the initial result and from every node-data reply, so rows can be rebuilt without
	 * another RPC.
	 */
	private Map<String, IJSUIObject> loadedData = new java.util.HashMap<String, IJSUIObject>();

	/**
	 * Counts the nodes created in the current building pass. createOrUpdateModelNode attaches row
	 * data to a node only while this count is at most visibleCount.
	 */
	private int treeNodesCount;
	/**
	 * Row budget for the current building pass, normally getVisibleRowsCount(). Passes that build
	 * deferred subtrees set it to zero and restore it afterwards.
	 */
	private int visibleCount;

	private JSToolbar toolbar;
	private ToolbarButton saveButton;
	private ToolbarButton revertButton;
	private ToolbarButton outLine;
	private ToolbarButton refreshButton; // never initialized

	/**
	 * Static, so it is built once by the first getDefaultColumns call and shared by every
	 * instance.
	 */
	private static Map<String, com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable.ColumnInfo> defaultColumns;
	private HTMLComposite composite;

	/**
	 * Single RPC proxy used for the query, node loads, templates and saves.
	 */
	protected final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB
			.setTo(GWT.create(WorkItemDataService.class));
	/**
	 * Created and registered lazily by the first save3 call, then reused for later saves.
	 */
	protected ProgressWindow progressWindow;

	private JSCheckBox autoSuspectCheckBox;

	/**
	 * Cache of templates keyed by project id, then by type id. templateLoaded fills it only for
	 * templates whose liveDocURL is set.
	 */
	private Map<String, Map<String, JSWorkItem>> templates = new HashMap<String, Map<String, JSWorkItem>>();
	/**
	 * Only create2 changes this, adding one per created row, so each new row gets a distinct index
	 * within this widget's lifetime.
	 */
	private int newWIIndex = 1;
	private JSClientMessageHandler.ISubscriber<MessageCreateWorkItem> createSubscriber;
	/**
	 * Keeps registered from subscribing twice. unregistered clears it after unsubscribing.
	 */
	private boolean subscribed;
	/**
	 * Root tree nodes whose subtrees dataLoaded did not build because the budget was used up.
	 * loadNodesData2 and createAllSubTrees remove each entry as they build its subtree.
	 */
	private HashMap<String, WITreeNode> remainingRootNodes;
	public TreeeditRow linkStartedAt;
	/**
	 * Set just before a programmatic selection so the dynamic loads it triggers are counted in
	 * waitingForDynamicLoadFinishAfterSelect.
	 */
	private boolean waitingForDynamicLoadStartAfterSelect;
	/**
	 * Number of node-data requests still pending after a selection. loadNodesData2 increments it
	 * while the start flag is set, and nodeDataLoaded decrements it while it is positive.
	 */
	private int waitingForDynamicLoadFinishAfterSelect;
	private SecureActionsDelegate secureActionsDelegate;
	private QueryTableActionDelegate<TreeeditRowData> actionDelegate;
	private HTMLContainer tableContainer;
	/**
	 * Sent with the query. dataLoaded sets it to true only when the server withheld the tree at
	 * the soft limit, and back to false once a tree arrives.
	 */
	private boolean displayTree;
	/**
	 * The user's answer to the soft-limit question, sent with every later query.
	 */
	private boolean acceptSoftLimit;
	/**
	 * Last query result, needed for the module revision sent on save and for tree metadata such as
	 * the structure role and outline numbering.
	 */
	private JSUIOTableData lastData;
	private final TreeeditTreeManager treeManager;
	/**
	 * Set after a successful save so that the reload updateTable starts does not ask to discard
	 * changes. updateTable resets it.
	 */
	private boolean saving = false;
	/**
	 * Uris of removed rows, or null when none are removed. dataLoaded, handleRevert and
	 * updateSavedWorkitems reset it to null.
	 */
	private ArrayList<String> removedWIs;
	/**
	 * Work item id taken from the "selection" parameter. lazyAddRemainingRows2 consumes it once
	 * all rows are added.
	 */
	private String selection;
	/**
	 * Uri to select after the next full row load. It takes effect only when selection is null.
	 */
	private String selectUri;

	/**
	 * Order matters here: treeManager and the table are built before init and createToolbar. The
	 * toolbar must exist before the composite adds it as the top region above the table container.
	 */
	public Treeedit() {
		treeManager = new TreeeditTreeManager(this, model, true);
		secureActionsDelegate = new SecureActionsDelegate();
		defaultTableHeight = 400;
		// The anonymous table subclass asks this widget whether a table configuration manager
		// exists.
		table = new TreeeditTable(this, model, "/cydevia/ria/images/tree/", columnsModel, false) {
			@Override
			protected boolean hasTableConfigurationManager() {
				return Treeedit.this.hasConfigManager();
			}
		};
		table.setQueryTable(this);
		table.setHeight(defaultTableHeight);
		TreeeditTable t = (TreeeditTable) table;

		addSortingListener();

		init();
		createToolbar();

		composite = new HTMLComposite();
		composite.setLayout(new JSBorderLayout(null, null));
		registerChild(composite);
		composite.addChild(toolbar, new BorderLayout.Data("top"));
		tableContainer = new HTMLContainer();
		tableContainer.setContent(table);
		composite.addChild(tableContainer, new BorderLayout.Data("middle"));
		actionDelegate = new QueryTableActionDelegate<TreeeditRowData>(this);
	}

	@Override
	public void executePrintAction() {
		// Passes the current query and whether the outline tree mode is on, so the print follows
		// the on-screen layout.
		actionDelegate.printMultiEditStyle(actualTreeQuery, isTreeMode());
	}

	@Override
	public void executeExportAction() {
		// A flat listing exports only the underlying query, while a tree exports the whole tree
		// query including its structure.
		if (isFlat()) {
			actionDelegate.export(actualTreeQuery.query);
		} else {
			actionDelegate.export(actualTreeQuery);
		}
	}

	@Override
	public void registered() {
		// Subscribes once to "create workitem" messages. Each message calls create(projectId,
		// typeId). The same subscriber object is reused when the widget registers again.
		super.registered();
		if (!subscribed) {
			if (createSubscriber == null) {
				createSubscriber = new JSClientMessageHandler.ISubscriber<MessageCreateWorkItem>() {
					@Override
					public void message(MessageCreateWorkItem message) {
						Treeedit.this.create(message.projectId, message.typeId);

					}
				};
			}

			JSClientMessageHandler.getInstance().subscribe("create workitem", createSubscriber);
			subscribed = true;
		}
	}

	@Override
	public void unregistered() {
		// Undoes the subscription made in registered, so messages no longer reach a detached
		// widget.
		super.unregistered();
		if (subscribed) {
			JSClientMessageHandler.getInstance().unsubscribe("create workitem", createSubscriber);
			subscribed = false;
		}
	}

	/**
	 * Node labels are item uris, so the search matches on the label. A found node is selected
	 * after the wait flag is armed, so the loads the selection triggers end with scrolling to and
	 * focusing the row. Otherwise the item opens in a new window, but only when it has a uri.
	 */
	public void findOrShowWI(JSWorkItem workitem, String uri) {
		JTreeModelNode<TreeeditRowData> find = table.getModel().getRootNode()
				.find(new JTreeModelNode.ISelector<TreeeditRowData>() {
					@Override
					public boolean select(JTreeModelNode<TreeeditRowData> node) {
						if (node.getLabel() != null && node.getLabel().equals(uri)) {
							return true;
						}
						return false;
					}
				});
		if (find != null) {
			startWaitingForDynamicLoadStartAfterSelect();
			find.select(false);
		} else {
			if (workitem.getUri() != null) {
				openWiInPopUp(workitem);
			}
		}
	}

	private void openWiInPopUp(JSWorkItem workitem) {
		// Prefers the item's own open link and falls back to its plain url when that link is null.
		JSUtil.openInNewWindow((workitem.getWorkItemOpenLink() != null ? workitem.getWorkItemOpenLink() : workitem
				.getWIUrl()), null);
	}

	@Override
	protected JSTableColumnModel<TreeeditRowData> createIDColumnModel() {
		// Builds the id column: visible, 150 wide and left aligned. Each cell is drawn by the
		// row's renderId.
		return new JSTableColumnModel<TreeeditRowData>(columnsModel, true, true, true, 150, true, "left") {
			@Override
			public String getId() {
				return "id";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(Localization.getString("definition.id")); //$NON-NLS-1$
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final TreeeditRowData data,
					IHTMLJsContainerWidget container) {
				data.renderId(builder);
			}
		};
	}

	@Override
	protected JSTableColumnModel<TreeeditRowData> createColumnModel(@NotNull final String key,
			@Nullable String columnName) {
		// Visibility and width come from the stored column configuration. For "description" and
		// "comments" the cell is left empty; every other key is drawn by the row's renderField.
		return new JSTableColumnModel<TreeeditRowData>(columnsModel, getConfiguredColVisible(key), true, true,
				getConfiguredColWidth(key), false, "left") {
			@Override
			public String getId() {
				return key;
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(getColLabel(key));
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final TreeeditRowData data,
					IHTMLJsContainerWidget container) {
				if (!"description".equals(key) && !"comments".equals(key)) {
					data.renderField(builder, key, container);
				}
			}
		};
	}

	/**
	 * Fields for dynamic node data load.
	 * 
	 * @return field ids to be used for JS data loading, always including the description
	 */
	@Override
	public ArrayList<String> getVisibleFieldIds() {
		// Built from getFieldIds. The node loads and updateTable send getFieldIds itself, not this
		// extended list.
		ArrayList<String> result = super.getFieldIds();
		if (!result.contains("description")) {
			result.add("description");
		}
		return result;
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		// All rendering and DOM access go through the composite that holds the toolbar and the
		// table container.
		composite.render(builder);
	}

	@Override
	public Element getJDOM() {
		return composite.getJDOM();
	}

	public void updateTable(final WITreeQuery query) {

		// The discard-changes prompt is skipped exactly once after a save. A cancelled prompt
		// leaves the current table and query untouched.
		if (!saving) {
			if (!checkDiscardChanges()) {
				return;
			}
		} else {
			saving = false;
		}

		// Switching from a flat query to a tree query resets the columns to the default tree set
		// before anything else.
		if (actualTreeQuery != null && actualTreeQuery.flat && !query.flat) {
			forceDefaultTreeColumns();
		}
		actualTreeQuery = query;
		// Stops any pending lazy row additions and empties the cache, so rows from the previous
		// result cannot mix with the new one.
		clearLazyAddRowsTimer();
		loadedData.clear();

		startProgress();

		if (!query.flat && tableColumnsDirty) {
			forceDefaultTreeColumns();
		}

		// The current sorting travels with the query. The server is asked to return table
		// configuration only when columns or sorting are marked dirty.
		query.sorting = getSortingString();
		query.loadTableConfig = tableColumnsDirty || tableSortingDirty;

		String role = NavigationControler.getInstance().getCurrentContext().getRole();
		// The reply is dropped if the widget has been detached from its parents in the meantime.
		service.queryForTreeEdit(scope, query, this.getFieldIds(), getVisibleRowsCount(), displayTree, acceptSoftLimit,
				role, new RPCWidgetCallback<JSUIOTableData>(null, rpcFakeWidget, true) {

					@Override
					public void callback(JSUIOTableData data) {
						if (!Treeedit.this.isRegisteredWithParents()) {
							return;
						}
						Treeedit.this.dataLoaded(data);
					}
				});
	}

	/**
	 * Replaces the columns with the fixed tree set: id, title as the tree column, linkedWorkItems
	 * at width 120, severity and priority. It also sets sorting by created and then id, except for
	 * module structures. Clearing both dirty flags stops dataLoaded from applying server default
	 * columns over this set.
	 */
	private void forceDefaultTreeColumns() {
		model.getRootNode().setChildren(new ArrayList<JTreeModelNode<TreeeditRowData>>());
		List<JSTableColumnModel<TreeeditRowData>> columns = new ArrayList<JSTableColumnModel<TreeeditRowData>>();
		columns.add(createIDColumnModel());
		columns.add(forceColumnForTree());
		JSTableColumnModel<TreeeditRowData> links = createColumnModel("linkedWorkItems", null);
		links.setWidth(120);
		columns.add(links);
		columns.add(createColumnModel("severity", null));
		columns.add(createColumnModel("priority", null));

		columnsModel.sortingColumns().clear();
		columnsModel.columns().clear();
		columnsModel.columns().addAll(columns);
		if (!isModuleStructure()) {
			addSortColumn("created", true);
			addSortColumn("id", true);
		}
		tableColumnsDirty = false;
		tableSortingDirty = false;
	}

	/**
	 * The title column is the one that shows the tree indentation.
	 */
	private JSTableColumnModel<TreeeditRowData> forceColumnForTree() {
		JSTableColumnModel<TreeeditRowData> titleColumn = createColumnModel("title", null);
		columnsModel.setColumnForTree(titleColumn);
		return titleColumn;
	}

	@Override
	protected TreeeditRowData createNodeData(IJSUIObject object) {
		// Rows are never built through this hook. dataLoaded, createOrUpdateModelNode and create2
		// construct TreeeditRowData directly.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void dataLoaded(JSUIOTableData data) {

		// Resets state that belongs to the previous result before the new rows are built.
		removedWIs = null;
		linkStartedAt = null;
		lastData = data;

		if (isFlat()) {
			// For a flat listing the count is loaded plus pending items, so 50 loaded and 150
			// remaining uris give 200.
			itemsCount = data.fullLoadedItems.size() + data.remainingItemUris.size();
		} else {
			WITreeData treeData = (WITreeData) data;
			// treeManager receives the tree data before any rows are built.
			treeManager.dataLoaded(treeData);
			itemsCount = treeData.nodeCount;
			// A null treeNodes means the server held the tree back at the soft limit. The user is
			// asked, the answer is kept in acceptSoftLimit, displayTree is set and the same query
			// is sent again; the early return means nothing from this reply is built.
			if (treeData.treeNodes == null) {
				if (JSSharedUtil.confirm(Localization.getString("form.query.tooBigTreeQuestion", ""
						+ treeData.treeSoftLimit), true)) {
					acceptSoftLimit = true;
				} else {
					acceptSoftLimit = false;
				}
				displayTree = true;
				updateTable(actualTreeQuery);
				return;
			} else {
				displayTree = false;
			}
		}

		TreeeditTable t = (TreeeditTable) table;
		// Reinitializes the table before any columns or rows are applied.
		t.reInitTable();

		rememberDefaultExParams(data);
		// Server default columns and sorting are applied only while they are marked dirty, and
		// each list is passed only for the flag that is set.
		if (tableColumnsDirty || tableSortingDirty) {
			List<JSTableColumn> columns = tableColumnsDirty ? data.defaultColumns : null;
			List<JSTableSortColumn> sortColumns = tableSortingDirty ? data.defaultSortColumns : null;
			customizeTable(columns, sortColumns);
			tableColumnsDirty = false;
			tableSortingDirty = false;
		}
		// Puts id and title in their required places. Module trees with outline numbering show
		// title first and hide id.
		if (isFlat()) {
			forceNeededColumnsAndSorting(false);
		} else {
			WITreeData treeData = (WITreeData) data;
			forceNeededColumnsAndSorting(treeData.moduleUsesOutlineNumbering);
		}

		// Only flat listings are sortable by column, because tree order comes from the structure.
		for (JSTableColumnModel<TreeeditRowData> jsTableColumnModel : columnsModel.columns()) {
			jsTableColumnModel.setSortable(isFlat());
		}
		cacheFullLoaded(data.fullLoadedItems);

		treeNodesCount = 0;
		visibleCount = getVisibleRowsCount();

		// The auto-suspect checkbox follows the first loaded item: it is checked when that item's
		// autoSuspect value is non-null.
		if (data.fullLoadedItems.size() > 0) {
			IJSUIObject firstWI = data.fullLoadedItems.get(0);
			autoSuspectCheckBox.setChecked(firstWI.getValue("autoSuspect") != null);
		}

		List<JTreeModelNode<TreeeditRowData>> rows = new ArrayList<JTreeModelNode<TreeeditRowData>>();
		List<String> remainingItemUris = new ArrayList<String>();
		// Each fully loaded item becomes a top-level node labelled with its uri. The remaining
		// uris are added later by the lazy row mechanism, and the outline toggle is disabled and
		// switched off.
		if (isFlat()) {
			remainingItemUris = data.remainingItemUris;
			for (IJSUIObject ijsuiObject : data.fullLoadedItems) {
				JSWorkItem wi = (JSWorkItem) ijsuiObject;
				TreeeditRowData rowData = new TreeeditRowData(this, wi, null);
				JTreeModelNode<TreeeditRowData> modelNode = new JTreeModelNode<TreeeditRowData>(wi.getUri(), "", "",
						isSelectable(wi), null, true, rowData, null);
				rowData.setNode(modelNode);
				rows.add(modelNode);
			}
			outLine.setDisabled(true);
			getTable().setTreeMode(false);
			outLine.setToggle(false);
		} else {
			WITreeData treeData = (WITreeData) data;
			// Root subtrees are built while treeNodesCount is at most visibleCount, and the count
			// includes descendants. With a budget of 20, a first root with 25 descendants brings
			// the count to 26, so every later root is deferred to remainingRootNodes and
			// remainingItemUris.
			remainingRootNodes = new HashMap<String, WITreeNode>();
			remainingItemUris = new ArrayList<String>();
			for (WITreeNode node : treeData.treeNodes) {
				if (treeNodesCount <= visibleCount) {
					rows.add(createOrUpdateModelNode(null, node, new ArrayList<String>(), true));
				} else {
					remainingItemUris.add(node.uri);
					remainingRootNodes.put(node.uri, node);
				}
			}
			outLine.setDisabled(false);
			// A trimmed tree shows the hard limit in an alert, and the rows that did arrive are
			// still displayed.
			if (treeData.isTrimmed) {
				JSSharedUtil.alert(Localization.getString("form.query.trimmedTree", "" + treeData.treeHardLimit));
			}
		}
		// treeManager receives the deferred roots so it can consult them later.
		treeManager.setRemainingRootNodes(remainingRootNodes);

		// Rows that need data come back through loadNodesData2, which builds deferred subtrees
		// before loading data.
		model.setDataLoader(new JTreeModel.NodeDataLoader<TreeeditRowData>() {

			@Override
			public void loadNodesData(List<JTreeModelNode<TreeeditRowData>> nodes, RPCCallback callback) {
				loadNodesData2(nodes, callback);
			}

		});

		table.setColumnsTooltips(data.columnTooltips);
		// Shows the built rows first, then starts appending the remaining uris from index 0 and
		// updates the status row.
		model.getRootNode().setChildren(rows);

		lazyAddRemainingRows(remainingItemUris, 0);

		updateStatusRow(false);
	}

	@Override
	protected void appendCountStatusHTML(HTMLBuilder builder) {
		// A tree reports its counts through treeManager, while a flat listing uses the standard
		// count text.
		if (isFlat()) {
			super.appendCountStatusHTML(builder);
		} else {
			treeManager.appendCountStatusHTML(builder);
		}
	}

	@Override
	protected int getLoadAllLimit() {
		if (isModuleStructure()) {
			// A module structure effectively has no load-all limit.
			return 2000000000;
		}
		return super.getLoadAllLimit();
	}

	/**
	 * Guarantees that the column for key sits at index, with the given visibility. A column
	 * already at index only gets its visibility and, for title, the tree-column role set. A column
	 * found elsewhere is moved to index, widened to minWidth if narrower, shown or hidden, and the
	 * method returns. A missing column is created and inserted. A minWidth of -1 never widens, and
	 * index must not exceed the column count.
	 */
	private void forceColumn(String key, int index, int minWidth, boolean visible) {
		List<JSTableColumnModel<TreeeditRowData>> columns = columnsModel.columns();
		if (columns.size() > index && key.equals(columns.get(index).getId())) {
			// nothing to do
		} else {
			for (final JSTableColumnModel<TreeeditRowData> column : columns) {
				if (key.equals(column.getId())) {
					columns.remove(column);
					columns.add(index, column);
					if (column.getWidth() < minWidth) {
						column.setWidth(minWidth);
					}
					column.setVisible(visible);
					return;
				}
			}
			JSTableColumnModel<TreeeditRowData> column = createColumnModel(key, null);
			if (minWidth > column.getWidth()) {
				column.setWidth(minWidth);
			}
			columns.add(index, column);
		}
		JSTableColumnModel<TreeeditRowData> column = columns.get(index);
		if ("title".equals(key)) {
			columnsModel.setColumnForTree(column);
		}
		column.setVisible(visible);
	}

	@Override
	protected int getConfiguredColWidth(String key) {
		// Title is never narrower than 400, so a configured 250 becomes 400.
		int result = super.getConfiguredColWidth(key);
		if ("title".equals(key) && result < 400) {
			return 400;
		}
		return result;
	}

	private void forceNeededColumnsAndSorting(boolean moduleUsesOutlineNumbering) {
		// Clears the rows before reordering columns, so no row is drawn against an intermediate
		// column layout.
		model.getRootNode().setChildren(new ArrayList<JTreeModelNode<TreeeditRowData>>());
		if (actualTreeQuery != null && actualTreeQuery.moduleStructure && moduleUsesOutlineNumbering) {

			// With module outline numbering the tree keeps document order, so sorting is cleared,
			// title leads and id follows hidden.
			columnsModel.sortingColumns().clear();

			removeColumnIfFirst("id");
			forceColumn("title", 0, 400, true);
			forceColumn("id", 1, -1, false);
		} else {
			forceColumn("id", 0, -1, true);
			forceColumn("title", 1, 400, true);
		}
		if (!isFlat()) {
			// Every tree view sorts by created ascending, replacing any configured sorting.
			columnsModel.sortingColumns().clear();
			addSortColumn("created", true);
			if (actualTreeQuery != null) {
				boolean moduleStructure = actualTreeQuery.moduleStructure;
			}
		}
	}

	/**
	 * Adds a sort entry for key. An existing column is reused. Otherwise a hidden column is
	 * created only for sorting and is not added to the visible columns.
	 */
	private void addSortColumn(String key, boolean ascending) {
		List<JSTableColumnModel<TreeeditRowData>> columns = columnsModel.columns();
		for (final JSTableColumnModel<TreeeditRowData> column : columns) {
			if (key.equals(column.getId())) {
				columnsModel.sortingColumns().add(column);
				column.setAscendingSort(ascending);
				return;
			}
		}
		JSTableColumnModel<TreeeditRowData> column = createColumnModel(key, null);
		column.setVisible(false);
		column.setAscendingSort(ascending);
		columnsModel.sortingColumns().add(column);
	}

	/**
	 * Builds a model node for node, or refreshes modelNode when one is passed, and with
	 * createChildren recurses into all its children. Row data is attached only when the item is
	 * cached and the budget check passes; for example, with visibleCount 20 the node created while
	 * the count is 20 still gets data, and the next one does not. Only newly created nodes raise
	 * treeNodesCount. parentUris collects the ancestor uris down the recursion.
	 */
	private JTreeModelNode<TreeeditRowData> createOrUpdateModelNode(JTreeModelNode<TreeeditRowData> modelNode,
			WITreeNode node, List<String> parentUris, boolean createChildren) {
		JSWorkItem nodeData = (JSWorkItem) loadedData.get(node.uri);
		TreeeditRowData rowData = nodeData != null && treeNodesCount <= visibleCount ? new TreeeditRowData(this,
				nodeData, node) : null;

		boolean hasChildren = node.children != null && node.children.size() > 0;
		boolean update = false;
		if (modelNode == null) {
			treeNodesCount++;
			modelNode = new JTreeModelNode<TreeeditRowData>(node.uri, "", "", isSelectable(nodeData), null, true,
					rowData, null);
			modelNode.setModel(model);
			modelNode.setOpen(hasChildren);
		} else {
			modelNode.setChildLoader(null);
			update = true;
		}
		if (rowData != null) {
			rowData.setNode(modelNode);
		}
		if (update) {
			modelNode.setOpen(hasChildren);
		}
		if (hasChildren && createChildren) {
			List<String> childParentUris = new ArrayList<String>();
			childParentUris.addAll(parentUris);
			childParentUris.add(node.uri);
			List<JTreeModelNode<TreeeditRowData>> children = new ArrayList<JTreeModelNode<TreeeditRowData>>();
			for (WITreeNode wiTreeNode : node.children) {

				children.add(createOrUpdateModelNode(null, wiTreeNode, childParentUris, createChildren));
			}

			modelNode.setChildren(children);
		}

		return modelNode;
	}

	/**
	 * A node without loaded data stays selectable. Items that cannot be read or cannot be resolved
	 * cannot be selected.
	 */
	private boolean isSelectable(IJSUIObject object) {
		if (object != null && (object.cannotRead() || object.isUnresolvable())) {
			return false;
		}
		return true;
	}

	private void cacheFullLoaded(List<IJSUIObject> list) {
		// A later entry with the same uri replaces the earlier cached object.
		for (Object element : list) {
			final IJSUIObject object = (IJSUIObject) element;
			loadedData.put(object.getUri(), object);
		}
	}

	protected void updateButtonStates() {
		updateButtonStates(isModified(), isSomeNewWI());
	}

	/**
	 * Save is enabled by edits or by new rows, while revert is enabled only by edits. A widget
	 * with just one new row therefore has save enabled and revert disabled. The null checks cover
	 * calls made before the toolbar exists.
	 */
	protected void updateButtonStates(boolean modified, boolean someNewWI) {
		if (saveButton != null) {
			saveButton.setDisabled(!modified && !someNewWI);
		}
		if (revertButton != null) {
			revertButton.setDisabled(!modified);
		}
	}

	/**
	 * Link editor for tree mode in which the link that carries the tree structure, identified by
	 * getRoleId, cannot be edited and shows its role as plain rendered text. Entered item ids are
	 * always accepted as valid.
	 */
	private class MyLinkedWIEditor extends JSLinkedWIEditor {

		public void myInit() {
		}

		@Override
		protected boolean canEditItem(JSLinkedWorkItem item) {
			if (!isTreeStructureLink(item) && super.canEditItem(item)) {
				return true;
			}
			return false;
		}

		private boolean isTreeStructureLink(JSLinkedWorkItem data) {
			if (data.role != null && data.role.id != null && data.role.id.equals(getRoleId())) {
				return true;
			}
			return false;
		}

		@Override
		protected void renderRoleCell(IHTMLJsBuilder builder, JSLinkedWorkItem data) {
			if (isTreeStructureLink(data)) {
				JSRendererFactory.getInstance().render(builder, data.role, false, true);
			} else {
				super.renderRoleCell(builder, data);
			}
		}

		@Override
		protected boolean isEnteredWIIDValid(JSLinkedWorkItem data) {
			return true;
		}

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected IJSEditor<?> createEditor(FormModel wiModel, String fieldId, IJSUIObject modelObject) {
		JSEditorEnum editorEnum = modelObject.getEditorEnum(fieldId);

		if (!isFlat() && "linkedWorkItems".equals(fieldId)) {
			// Read-only when the field says so or when no editor kind is defined for it.
			boolean readOnly = modelObject.isReadOnly(fieldId) || editorEnum == null;
			Object value = modelObject.getValue(fieldId);
			MyLinkedWIEditor linkedWIEditor = new MyLinkedWIEditor();

			linkedWIEditor.setOpenLinksInNewWindow(true);

			IAllowedValues allowedValues = modelObject.getAllowedValues(fieldId);
			if (allowedValues != null) {
				// the tree structure role is not offered for new links
				for (Iterator<IJSUIValue> iterator = allowedValues.get().iterator(); iterator.hasNext();) {
					// Removes only the first option that matches the structure role. Without a
					// single role id nothing is removed.
					JSEnumOption role = (JSEnumOption) iterator.next();
					if (getRoleId() != null && getRoleId().equals(role.id)) {
						iterator.remove();
						break;
					}
				}
			}
			linkedWIEditor.createModel((List) value, modelObject.getLabel(fieldId), allowedValues, readOnly,
					modelObject.canAdd(fieldId), modelObject.canRemove(fieldId), modelObject.isRequired(fieldId));
			linkedWIEditor.setEditOnDemand(false);
			wiModel.setFieldModel(fieldId, linkedWIEditor.getModel());
			linkedWIEditor.myInit();
			return linkedWIEditor;
		}
		// Multi-selectors and assignee selectors are switched to their tree-edit variants before
		// the factory creates the editor.
		if (JSEditorEnum.MultiSelector == editorEnum || JSEditorEnum.MultiUserSelector == editorEnum) {
			modelObject.setEditorEnum(fieldId, JSEditorEnum.MultiSelectorForTreeedit);
		}
		if (JSEditorEnum.AssigneeSelector == editorEnum) {
			modelObject.setEditorEnum(fieldId, JSEditorEnum.AssigneeSelectorForTreeEdit);
		}
		IJSEditor<?> editor = JSUIMOEditorFactory.getUIMOInstance().createEditor(modelObject, fieldId, false, false);
		if (editor != null) {
			// Fields shown as columns, plus work records, use the multi-edit style. Each created
			// editor is registered as a child so unregisterEditors can detach it later.
			if (getFieldIds().contains(fieldId) || "workRecords".equals(fieldId)) {
				editor.setMultiEditStyle();
			}
			wiModel.setFieldModel(fieldId, editor.getModel());
			registerChild(editor);
		} else {
			Logger.error("Unable to create editor for " + fieldId);
		}
		return editor;
	}

	/**
	 * Entry point of the model's data loader. It builds any deferred root subtrees among the
	 * requested nodes, fills rows from the cache and requests data for the rest. The request is
	 * sent even when every requested row was filled from the cache.
	 */
	@Override
	public void loadNodesData2(List<JTreeModelNode<TreeeditRowData>> nodes, RPCCallback callback) {
		// Counts this load as one the pending selection has to wait for.
		if (waitingForDynamicLoadStartAfterSelect) {
			waitingForDynamicLoadFinishAfterSelect++;
		}

		LinkedHashSet<String> loadDataForUris = new LinkedHashSet<String>();
		JTreeModelNode<TreeeditRowData> rootNode = model.getRootNode();
		boolean subNodesCreated = false;
		// Runs only in tree mode while deferred roots remain. visibleCount is zeroed, so
		// createOrUpdateModelNode attaches data only while treeNodesCount is still 0; the local
		// budget limits how many deferred roots are built, and the ones beyond it are dropped from
		// this request.
		if (!actualTreeQuery.flat && remainingRootNodes != null && remainingRootNodes.size() > 0) {
			visibleCount = 0;
			treeNodesCount = 0;
			int myVisibleCount = getVisibleRowsCount();
			List<JTreeModelNode<TreeeditRowData>> filteredNodes = new ArrayList<JTreeModelNode<TreeeditRowData>>();
			filteredNodes.addAll(nodes);
			// Width recalculation is suspended during the bulk update and restored in finally,
			// even if building throws.
			boolean before = disableRowsWidthChangedHandling();
			try {
				for (JTreeModelNode<TreeeditRowData> node : nodes) {
					if (node == model.getRootNode()) {
						continue;
					}
					String uri = node.getLabel();
					if (node.getParent() == rootNode && remainingRootNodes.containsKey(uri)) {
						if (treeNodesCount > myVisibleCount) {
							filteredNodes.remove(node);
						} else {
							createOrUpdateModelNode(node, remainingRootNodes.remove(uri), new ArrayList<String>(), true);
							// Becomes true as soon as any node has been created, so the new nodes
							// are loaded afterwards.
							subNodesCreated = treeNodesCount > 0;
						}
					}
				}
			} finally {
				enableRowsWidthChangedHandling(before);
			}
			nodes = filteredNodes;
		}
		visibleCount = getVisibleRowsCount();
		// Cached items get their rows at once, while uncached uris are collected in request order
		// without duplicates.
		for (JTreeModelNode<TreeeditRowData> node : nodes) {
			if (node == model.getRootNode()) {
				continue;
			}
			final String uri = node.getLabel();
			IJSUIObject object = loadedData.get(uri);
			if (object != null) {
				TreeeditRowData rowData = new TreeeditRowData(this, (JSWorkItem) object, treeManager.getDataNode(uri));
				rowData.setNode(node);
				node.setData(rowData);
			} else {
				loadDataForUris.add(uri);
			}
		}
		{
			// Copies the node list into a final local so the callback receives the filtered list.
			final List<JTreeModelNode<TreeeditRowData>> nodes2 = nodes;
			service.loadNodesDataForTreeEdit(loadDataForUris, getFieldIds(),
					NavigationControler.getInstance().getCurrentContext().getRole(),
					new RPCRegisteredCallback<ArrayList<IJSUIObject>>(callback) {

						@Override
						public void callback(ArrayList<IJSUIObject> data) {
							if (!Treeedit.this.isRegisteredWithParents()) {
								return;
							}
							Treeedit.this.nodeDataLoaded(nodes2, data);
							// The table's own callback runs only after the rows have been updated.
							executeParentCallback(data);
						}
					});
		}
		if (subNodesCreated) {
			// Freshly created subtree nodes have no data yet, so the table starts another dynamic
			// load for them.
			table.dynamiclyLoadData();
		}
	}

	private void nodeDataLoaded(List<JTreeModelNode<TreeeditRowData>> nodes, List<IJSUIObject> data) {
		// Fires only for the last pending load after a selection. If a selection triggers two
		// loads, the first reply sees 2 and leaves 1, and the second sees 1 and schedules the
		// scroll and focus.
		if (waitingForDynamicLoadFinishAfterSelect == 1) {
			// delayed so that the loaded rows are rendered before scrolling to the selection
			JSContext.setJSTimeout(new IJSCallback() {
				@Override
				public void callBack() {
					table.scrollToFirstSelectedNode();

					Set<JTreeModelNode<TreeeditRowData>> selectedNodes = model.getSelectedNodes();
					if (selectedNodes.size() > 0) {

						TreeeditRowData selectedData = selectedNodes.iterator().next().getData();
						if (selectedData != null) {
							selectedData.focusTitle();
						}
					}
				}
			}, 1000);

		}

		// Decremented only while positive, so loads not tied to a selection leave it at zero.
		if (waitingForDynamicLoadFinishAfterSelect > 0) {
			waitingForDynamicLoadFinishAfterSelect--;
		}

		// Rows that are filled here but were selected start in edit mode. Outline numbers are
		// refreshed for each filled node, and treeNodesCount ends as the number of rows filled.
		cacheFullLoaded(data);
		treeNodesCount = 0;
		visibleCount = getVisibleRowsCount();
		boolean before = disableRowsWidthChangedHandling();
		try {
			for (JTreeModelNode<TreeeditRowData> node : nodes) {
				final String uri = node.getLabel();
				IJSUIObject object = loadedData.get(uri);
				if (object != null) {
					TreeeditRowData rowData = new TreeeditRowData(this, (JSWorkItem) object,
							treeManager.getDataNode(uri));
					if (node.isSelected()) {
						rowData.startEditMode();
					}
					rowData.setNode(node);
					node.setData(rowData);
					node.setSelectable(isSelectable(object));
					updateOutlineNumbers(node);
					treeNodesCount++;
				}
			}
		} finally {
			enableRowsWidthChangedHandling(before);
		}
		updateStatusRow(false);
	}

	@Override
	protected void loadChildren(JTreeModelNode<TreeeditRowData> parent, RPCCallback callback) {
		// nothing to do here
	}

	/**
	 * Toolbar contents, in order: save, revert, the auto-suspect checkbox with its label, a "show"
	 * caption and the outline toggle. Changing the checkbox sets the suspect checkbox of every
	 * loaded row.
	 */
	private void createToolbar() {
		toolbar = new JSToolbar();

		saveButton = new ToolbarButton(Localization.getString("definition.save"),
				"/cydevia/ria/images/actions/save.gif", null, new IJSEventHandler() { //$NON-NLS-1$
					@Override
					public void handleEvent(Event event, Node target) {
						save();
					}
				}, true);
		toolbar.addControl(saveButton);

		revertButton = new ToolbarButton(Localization.getString("definition.revert"),
				"/cydevia/ria/images/actions/revert.gif", null, new IJSEventHandler() { //$NON-NLS-1$
					@Override
					public void handleEvent(Event event, Node target) {
						handleRevert();
					}
				}, true);
		toolbar.addControl(revertButton);

		autoSuspectCheckBox = new JSCheckBox("", false, false);
		autoSuspectCheckBox.setValueChangedCallback(new IJSCallback() {

			@Override
			public void callBack() {
				activateCheckboxes(autoSuspectCheckBox.isChecked());

			}
		});
		toolbar.addControl(autoSuspectCheckBox);

		HTMLContainer text2 = new HTMLContainer();

		// The checkbox label sits in a fixed-width inline box next to the checkbox.
		text2.setStyles("width:93px;display:inline;");

		IHTMLJsBuilder b2 = new HTMLBuilder();
		b2.appendElementStart("div", CssFonts.css().basic(), "", null);
		b2.appendText(Localization.getString("form.workitem.button.autoSuspect.label")); //$NON-NLS-1$
		b2.appendElementEnd("div");
		text2.setHTMLContent(b2.toString());

		toolbar.addControl(text2);

		HTMLContainer cont = new HTMLContainer();
		cont.setCssClass(CssFonts.css().basic());
		cont.setHTMLContent(Localization.getString("form.query.show") + Localization.getString("definition.colon"));
		toolbar.addWidget(cont);

		outLine = new ToolbarButton(Localization.getString("form.modules.designer.button.outline"),
				"/cydevia/ria/images/actions/outline.gif", null, new IJSEventHandler() { //$NON-NLS-1$
					@Override
					public void handleEvent(Event event, Node target) {
						handleOutline();
					}
				}, true);
		toolbar.addWidget(outLine);

	}

	@Override
	protected void loadAll2() {
		if (lazyAddRowsTimer != null) {
			JSContext.setJSTimeout(new IJSCallback() {
				@Override
				public void callBack() {
					Treeedit.this.loadAll2();
				}
			}, 600);
		} else {
			if (loadAllStarted) {
				loadAll3();
			} else {
				loadAllFinished();
			}
		}
	}

	@Override
	protected void loadAll3() {
		// Disables width recalculation without keeping the previous value. loadAllFinished later
		// restores it with false, which also triggers the recalculation.
		disableRowsWidthChangedHandling();
		table.renderBlankRowsForAllBlocks();
		if (!isFlat()) {
			createAllSubTrees();
		}
		if (loadAllStarted) {
			loadAll4();
		} else {
			loadAllFinished();
		}
	}

	/**
	 * Builds the subtree of every deferred root that is already a child of the root node.
	 * visibleCount is zero during building, so the nodes stay mostly without data until they are
	 * loaded, and it is restored at the end.
	 */
	protected void createAllSubTrees() {
		if (remainingRootNodes == null || remainingRootNodes.size() <= 0) {
			return;
		}
		visibleCount = 0;
		treeNodesCount = 0;
		JTreeModelNode<TreeeditRowData> rootNode = model.getRootNode();
		for (JTreeModelNode<TreeeditRowData> node : rootNode.getChildren()) {
			String uri = node.getLabel();
			if (remainingRootNodes.containsKey(uri)) {
				createOrUpdateModelNode(node, remainingRootNodes.remove(uri), new ArrayList<String>(), true);
			}
		}
		visibleCount = getVisibleRowsCount();
	}

	@Override
	protected void loadAllFinished() {
		// Passing false both re-enables width handling and runs one recalculation.
		enableRowsWidthChangedHandling(false);
	}

	/**
	 * Returns the previous flag so calls can nest. If an outer caller already disabled handling,
	 * the inner restore keeps it disabled and skips the recalculation, so only the outermost
	 * restore recalculates.
	 */
	private boolean disableRowsWidthChangedHandling() {
		boolean before = ((TreeeditTable) table).ignoreRowsWidthChanged;
		((TreeeditTable) table).ignoreRowsWidthChanged = true;
		return before;
	}

	/**
	 * Restores the flag. A recalculation runs only when the restored value is false.
	 */
	private void enableRowsWidthChangedHandling(boolean before) {
		((TreeeditTable) table).ignoreRowsWidthChanged = before;
		if (!before) {
			((TreeeditTable) table).rowsWidthChanged();
		}
	}

	/**
	 * Switches between tree mode and a flat view. Leaving tree mode opens every node so that all
	 * rows stay visible, and the rows are re-rendered either way.
	 */
	protected void handleOutline() {
		if (isTreeMode()) {
			getTable().setTreeMode(false);
			outLine.setToggle(false);
			model.getRootNode().accept(new JTreeModelNode.IVisitor<TreeeditRowData>() {

				@Override
				public boolean visit(JTreeModelNode<TreeeditRowData> node) {
					node.setOpen(true);
					return true;
				}
			});
		} else {
			getTable().setTreeMode(true);
			outLine.setToggle(true);
		}
		getTable().reRenderRows();
	}

	protected boolean isOutlineOn() {
		return getTable().isTreeMode();
	}

	protected void activateCheckboxes(final boolean checked) {
		model.getRootNode().accept(new JTreeModelNode.IVisitor<TreeeditRowData>() {

			@Override
			public boolean visit(JTreeModelNode<TreeeditRowData> node) {
				TreeeditRowData data = node.getData();
				if (data != null && data.suspectCheckBox != null) {
					data.suspectCheckBox.setChecked(checked);
				}
				return true;
			}
		});

	}

	/**
	 * Runs only when something is modified and the user confirms. Structure changes are reverted
	 * by reloading the whole table; otherwise each row reverts its own values, and removed rows
	 * are shown again.
	 */
	private void handleRevert() {
		if (isModified() && JSSharedUtil.confirm(Localization.getString("form.matrix.revertChanges"), true)) {
			if (treeManager.isModuleStructureModified()) {
				refreshTable();
			} else {
				model.getRootNode().accept(new JTreeModelNode.IVisitor<TreeeditRowData>() {

					@Override
					public boolean visit(JTreeModelNode<TreeeditRowData> node) {
						TreeeditRowData data = node.getData();
						if (data != null) {
							data.revertChanges();
							if (removedWIs != null && removedWIs.contains(data.getWIUri())) {
								node.setVisible(true);
							}
						}
						return true;
					}
				});
			}
			removedWIs = null;

		}

	}

	/**
	 * Counts changed fields per item without the autoSuspect entry. For example, one item with
	 * title and autoSuspect plus one item with status and priority gives 3 fields in 2 items.
	 * Structure changes or removals replace that message with the generic save question. With no
	 * message the confirmation is not shown and nothing is saved.
	 */
	private void save() {
		if (validate()) {
			final Map<String, Map<String, Object>> changedValues = getChangedValues();
			int fieldCount = 0;

			for (String string : changedValues.keySet()) {
				Map<String, Object> map = changedValues.get(string);
				if (map.keySet().contains("autoSuspect")) {
					fieldCount += map.size() - 1;
				} else {
					fieldCount += map.size();
				}
			}

			String message = null;
			if (fieldCount > 0) {
				message = Localization.getString(
						"form.workitem.message.saveFieldsInWI", //$NON-NLS-1$
						"" + fieldCount, "" + changedValues.size()); //$NON-NLS-1$
			}
			if (treeManager.isModuleStructureModified()) {
				message = Localization.getString("form.message.saveChanges"); //$NON-NLS-1$
			}
			if (removedWIs != null && removedWIs.size() > 0) {
				message = Localization.getString("form.message.saveChanges"); //$NON-NLS-1$
			}
			if (message != null) {
				ConfirmDialog.confirm(Localization.getString("form.message.save.confirm.title"), message, //$NON-NLS-1$
						Localization.getString("form.message.save.confirm.button"), "formSaveDialog", //$NON-NLS-1$//$NON-NLS-2$
						new IJSCallback() {
							@Override
							public void callBack() {
								Treeedit.this.handleSave(changedValues);
							}
						});
			}
		}
	}

	/**
	 * Builds one work item per changed uri that carries only the changed values. Each copies the
	 * updated value from its row, found by visiting the whole tree once per uri. The local
	 * removedWIs is passed on only when it is non-empty.
	 */
	private void handleSave(final Map<String, Map<String, Object>> changedValues) {

		ArrayList<WITreeNode> modifiedStructure = null;
		if (treeManager.isModuleStructureModified()) {
			modifiedStructure = treeManager.getModuleStructureToSave();
		}
		ArrayList<String> removedWIs = null;
		if (this.removedWIs != null && this.removedWIs.size() > 0) {
			removedWIs = this.removedWIs;
		}

		final ArrayList<JSWorkItem> wis = new ArrayList<JSWorkItem>();
		for (String uri : changedValues.keySet()) {
			final JSWorkItem wi = new JSWorkItem(uri, changedValues.get(uri));
			model.getRootNode().accept(new JTreeModelNode.IVisitor<TreeeditRowData>() {

				@Override
				public boolean visit(JTreeModelNode<TreeeditRowData> node) {
					TreeeditRowData data = node.getData();
					if (data != null) {
						if (data.getWIUri().equals(wi.getUri())) {
							wi.updated = data.getWI().updated;
						}
					}
					return true;
				}
			});
			wi.scope = scope;
			wis.add(wi);
		}

		save2(wis, modifiedStructure, removedWIs, modifiedStructure != null);
	}

	@SuppressWarnings("unchecked")
	private void save2(final ArrayList<JSWorkItem> wis, final ArrayList<WITreeNode> modifiedStructure,
			final ArrayList<String> removedWIs, final boolean doFullRefresh) {
		// The delegate decides whether the save needs signing and then runs save3 with overwrite
		// off.
		secureActionsDelegate.handle(wis, new SecureActionsDelegate.SecureRunnable() {

			@SuppressWarnings("synthetic-access")
			@Override
			public void run(boolean signed) {
				Treeedit.this.save3(wis, modifiedStructure, removedWIs, signed, false);
			}
		});
	}

	/**
	 * Sends the save with the last module revision. A reply with data but no new-uri map means
	 * nothing was saved. Without conflict ids the user is asked whether to overwrite, and a yes
	 * clears the revision and retries with updateAnyway. With conflict ids the user sees the
	 * conflicting ids and can retry the same way. Any other reply counts as saved and reloads the
	 * table.
	 */
	private void save3(final ArrayList<JSWorkItem> wis, final ArrayList<WITreeNode> modifiedStructure,
			final ArrayList<String> removedWIs, final boolean signed, final boolean updateAnyway) {
		if (progressWindow == null) {
			progressWindow = new ProgressWindow();
			registerChild(progressWindow);
		}
		progressWindow.startProgress();
		service.saveTreeEditWorkItems(scope, wis, modifiedStructure, removedWIs, getFieldIds(),
				lastData.moduleRevision, signed, updateAnyway,
				NavigationControler.getInstance().getCurrentContext().getRole(),
				new RPCRegisteredCallback<TreeeditData>() {

					@Override
					public void callback(TreeeditData data) {
						if (!Treeedit.this.isRegisteredWithParents()) {
							return;
						}
						if (data != null && data.newWIUris == null) {
							if (data.conflictIds == null) {
								if (JSSharedUtil.confirm(Localization.getString("form.workitem.message.overwriteChanges"), //$NON-NLS-1$
										true)) {
									lastData.moduleRevision = null;
									progressWindow.close();
									save3(wis, modifiedStructure, removedWIs, signed, true);
								} else {
									progressWindow.close();
								}
							} else {
								if (JSSharedUtil.confirm(getConfirmString(data),
										true)) {
									progressWindow.close();
									save3(wis, modifiedStructure, removedWIs, signed, true);
								} else {
									progressWindow.close();
								}
							}
						} else {
							progressWindow.stopProgress(Localization.getString("definition.saved")); //$NON-NLS-1$
							// The reload that follows must not ask to discard changes that were
							// just saved.
							saving = true;
							updateSavedWorkitems(data);
						}
						// Runs after every reply, including the cancelled and retried ones.
						updateButtonStates();
					}

					@SuppressWarnings("synthetic-access")
					@Override
					public boolean handleError(Throwable error) {
						// A detached widget leaves the error to default handling. Otherwise the
						// error is shown in the progress window and reported as handled.
						if (!Treeedit.this.isRegisteredWithParents()) {
							return false;
						}
						progressWindow.displayError(error);
						return true;
					}
				});

	}

	/**
	 * Joins the conflict ids with ", ", so ids A-1 and A-2 become "A-1, A-2". The
	 * structure-specific message is used when the reply carries a module revision.
	 */
	protected String getConfirmString(TreeeditData data) {
		String ids = "";
		boolean start = true;
		for (Object element : data.conflictIds) {
			String id = (String) element;
			ids = ids + (start ? "" : ", ") + id;
			start = false;
		}
		return data.moduleRevision != null ? Localization
				.getString("form.workitem.message.overwriteChangesWithStructureTreeEdit", ids) : Localization.getString(
				"form.workitem.message.overwriteChangesTreeEdit", ids);
	}

	/**
	 * Remembers the uri of the first selected row so the reload can reselect it. A new row has no
	 * item uri yet, so its temporary uri is mapped to the server's uri through newWIUris.
	 * selectUri is set after refreshTable has cleared selection, and lazyAddRemainingRows2
	 * consumes it.
	 */
	protected void updateSavedWorkitems(TreeeditData data) {
		removedWIs = null;
		Set<JTreeModelNode<TreeeditRowData>> selectedNodes = model.getSelectedNodes();
		JTreeModelNode<TreeeditRowData> node = null;
		if (selectedNodes.size() > 0) {
			node = selectedNodes.iterator().next();
		}
		String uri = null;
		if (node != null) {
			TreeeditRowData rowData = node.getData();
			uri = rowData.getWI().getUri();
			if (uri == null && data != null && data.newWIUris != null) {
				uri = rowData.getWIUri();
				uri = data.newWIUris.get(uri);
			}
		}
		treeManager.prepareForRefresh();
		refreshTable();
		selectUri = uri;
	}

	/**
	 * Changed values keyed by uri in tree-visit order. Removed rows and rows without changes are
	 * left out, so an empty map means no value changed.
	 */
	private Map<String, Map<String, Object>> getChangedValues() {
		final Map<String, Map<String, Object>> result = new LinkedHashMap<String, Map<String, Object>>();
		model.getRootNode().accept(new JTreeModelNode.IVisitor<TreeeditRowData>() {

			@Override
			public boolean visit(JTreeModelNode<TreeeditRowData> node) {
				TreeeditRowData data = node.getData();
				if (data != null) {
					String uri = data.getWIUri();
					if (removedWIs == null || !removedWIs.contains(uri)) {
						Map<String, Object> changedValues = data.getValuesForSave();
						if (changedValues != null && changedValues.size() > 0) {
							result.put(uri, changedValues);
						}
					}
				}
				return true;
			}
		});
		return result;
	}

	/**
	 * Collects the validation message of every row and shows all of them in one alert. Saving
	 * continues only when no row reported a problem.
	 */
	private boolean validate() {
		final ArrayList<String> report = new ArrayList<String>();
		model.getRootNode().accept(new JTreeModelNode.IVisitor<TreeeditRowData>() {

			@SuppressWarnings("synthetic-access")
			@Override
			public boolean visit(JTreeModelNode<TreeeditRowData> node) {
				TreeeditRowData data = node.getData();
				if (data != null) {
					String message = data.validate();
					if (message != null) {
						report.add(Localization.getString("definition.workItem") + " "
								+ node.getData().getWI().getLabel() + ":\n" + message);
					}
				}
				return true;
			}
		});
		if (report.size() > 0) {
			JSSharedUtil.alert(JSSharedUtil.join(report, "\n"));
			return false;
		}
		return true;
	}

	private void handleRefresh() {
		if (JSSharedUtil.confirm(Localization.getString("form.message.refreshWorkItems"), true)) {
			refreshTable();
		}
	}

	/**
	 * Insertion order is kept, so the entries stay in the order they are put here.
	 */
	@Override
	protected Map<String, ColumnInfo> getDefaultColumns() {
		if (defaultColumns == null) {
			defaultColumns = new LinkedHashMap<String, ColumnInfo>();
			defaultColumns.put("project", new ColumnInfo("project", Localization.getString("definition.project"), //$NON-NLS-1$
					false, true, 90, "left")); //$NON-NLS-1$
			defaultColumns.put("title", new ColumnInfo("title",
					Localization.getString("field.WorkItem.title.label"), true, false, 250, "left")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultColumns.put("resolution", new ColumnInfo("resolution", //$NON-NLS-1$
					Localization.getString("field.WorkItem.resolution.label"), true, false, 90, "left")); //$NON-NLS-1$
			defaultColumns.put("severity", new ColumnInfo("severity",
					Localization.getString("field.WorkItem.severity.label"), true, false, 90, "left")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultColumns.put("priority", new ColumnInfo("priority",
					Localization.getString("field.WorkItem.priority.label"), true, false, 90, "left")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultColumns.put("status", new ColumnInfo("status",
					Localization.getString("field.WorkItem.status.label"), true, true, 90, "left")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultColumns.put("author", new ColumnInfo("author",
					Localization.getString("field.WorkItem.author.label"), true, true, 90, "left")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultColumns.put("assignee", new ColumnInfo("assignee",
					Localization.getString("field.WorkItem.assignees.label"), true, false, 90, "left")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultColumns.put("type", new ColumnInfo("type",
					Localization.getString("field.WorkItem.type.label"), false, false, 90, "left")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultColumns.put("timePoint", new ColumnInfo("timePoint",
					Localization.getString("field.WorkItem.timePoint.label"), true, false, 90, "left")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultColumns.put("dueDate", new ColumnInfo("dueDate",
					Localization.getString("field.WorkItem.dueDate.label"), false, false, 90, "left")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultColumns.put("initialEstimate", new ColumnInfo("initialEstimate",
					Localization.getString("field.WorkItem.initialEstimate.label"), false, false, 90, "left")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultColumns.put("remainingEstimate", new ColumnInfo("remainingEstimate",
					Localization.getString("field.WorkItem.remainingEstimate.label"), true, false, 90, "left")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultColumns.put("created", new ColumnInfo("created", //$NON-NLS-1$
					Localization.getString("field.WorkItem.created.label"), false, true, 90, "left")); //$NON-NLS-1$
			defaultColumns.put("updated", new ColumnInfo("updated",
					Localization.getString("field.WorkItem.updated.label"), true, true, 90, "left")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultColumns.put("plannedStart", new ColumnInfo("plannedStart",
					Localization.getString("field.WorkItem.plannedStart.label"), false, true, 90, "left")); //$NON-NLS-1$ //$NON-NLS-2$
			defaultColumns.put("plannedEnd", new ColumnInfo("plannedEnd", //$NON-NLS-1$
					Localization.getString("field.WorkItem.plannedEnd.label"), false, true, 90, "left")); //$NON-NLS-1$
		}
		return defaultColumns;
	}

	@Override
	public boolean checkDiscardChanges() {
		// Returns true when nothing is unsaved, or when the user agrees to discard the changes.
		if (areThereUnsavedChanges()) {
			return JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true);
		}
		return true;
	}

	@Override
	public boolean areThereUnsavedChanges() {
		// New rows and removals count as unsaved changes even when no field value changed.
		if (getChangedValues().size() == 0 && !isModified() && !isSomeNewWI()) {
			return false;
		}
		return true;
	}

	/**
	 * True when any row is modified, the structure changed or at least one row was removed.
	 */
	private boolean isModified() {
		boolean dataModified = model.getRootNode().find(new JTreeModelNode.ISelector<TreeeditRowData>() {
			@Override
			public boolean select(JTreeModelNode<TreeeditRowData> node) {
				TreeeditRowData data = node.getData();
				if (data != null && data.isModified()) {
					return true;
				}
				return false;
			}
		}) != null;

		boolean wisRemoved = removedWIs != null && removedWIs.size() > 0;

		if (!dataModified && !treeManager.isModuleStructureModified() && !wisRemoved) {
			return false;
		}
		return true;
	}

	private boolean isSomeNewWI() {
		if (model.getRootNode().find(new JTreeModelNode.ISelector<TreeeditRowData>() {
			@Override
			public boolean select(JTreeModelNode<TreeeditRowData> node) {
				TreeeditRowData data = node.getData();
				if (data != null && data.isCreateMode()) {
					return true;
				}
				return false;
			}
		}) != null) {
			return true;
		}
		return false;
	}

	@Override
	protected String getPrototypeName() {
		return "WorkItem";
	}

	@Override
	protected JTreeModelNode<TreeeditRowData> createNodeForRemaining(String uri) {
		// Placeholder row for a lazily added uri, labelled with that uri and without data until it
		// is loaded.
		return new JTreeModelNode<TreeeditRowData>(uri, "", "", true, null, true, null, null);
	}

	public void unregisterEditors(Collection<IJSEditor> editors) {
		unRegisterChildren(editors);
	}

	/**
	 * Creation requested by message. In a module structure the first selected row is the anchor;
	 * otherwise the new row is appended at the root.
	 */
	private void create(String projectId, String typeId) {
		JTreeModelNode<TreeeditRowData> node = null;
		if (isModuleStructure()) {
			Set<JTreeModelNode<TreeeditRowData>> selectedNodes = model.getSelectedNodes();
			if (selectedNodes != null && selectedNodes.size() > 0) {
				node = selectedNodes.iterator().next();
			}
		}
		create(node, false, projectId, typeId);
	}

	/**
	 * Picks the project from the argument, then the scope and then the anchor row, and the type
	 * from the argument, then the query and then the anchor row. Creation stops silently if either
	 * is still null. A cached template is used only when the current scope has no DS path;
	 * otherwise the template is fetched.
	 */
	public void create(final JTreeModelNode<TreeeditRowData> node, boolean below, String projectId, String typeId) {

		TreeeditRowData data = node != null ? node.getData() : null;

		if (data != null && !areCreateButtonsEnabledOn(data.getWI())) {
			return;
		}

		if (projectId == null) {
			projectId = scope.getProjectId();
		}
		if (projectId == null && data != null) {
			JSProject project = data.getWI().getProject();
			if (project != null) {
				projectId = project.getId();
			}
		}
		if (projectId == null) {
			return;
		}

		if (typeId == null) {
			typeId = actualTreeQuery.typeID;
		}
		if (typeId == null && data != null) {
			JSEnumOption type = data.getWI().getType();
			if (type != null) {
				typeId = type.id;
			}
		}
		if (typeId == null) {
			return;
		}

		Map<String, JSWorkItem> projectTemplates = templates.get(projectId);
		if (projectTemplates != null
				&& NavigationControler.getInstance().getCurrentContext().getScope().getDSPath() == null) {
			JSWorkItem template = projectTemplates.get(typeId);
			if (template != null) {
				create2(node, below, template);
				return;
			}
		}

		String dsPath = NavigationControler.getInstance().getCurrentContext().getScope().getDSPath();
		String hat = NavigationControler.getInstance().getCurrentContext().getRole();
		service.getWorkitemTemplate(projectId, typeId, dsPath, null, true, hat, new RPCRegisteredCallback<JSWorkItem>() {
			@Override
			public void callback(JSWorkItem data) {
				templateLoaded(data, node, below);
			}
		});
	}

	/**
	 * Templates that cannot be modified lead to an alert instead of a new row. Only templates with
	 * liveDocURL set are cached for later use.
	 */
	protected void templateLoaded(JSWorkItem template, JTreeModelNode<TreeeditRowData> node, boolean below) {
		if (template != null && !template.cannotModify()) {
			String projectId = template.getProject().getId();
			String typeId = template.getType().id;
			if (template.liveDocURL != null) {
				Map<String, JSWorkItem> projectTemplates = templates.get(projectId);
				if (projectTemplates == null) {
					projectTemplates = new HashMap<String, JSWorkItem>();
					templates.put(projectId, projectTemplates);
				}
				projectTemplates.put(typeId, template);
			}
			create2(node, below, template);
		} else {
			JSSharedUtil.alert(Localization.getString("security.cannotCreate", //$NON-NLS-1$
					Localization.getString("definition.workItem"))); //$NON-NLS-1$
		}

	}

	/**
	 * Adds a new row cloned from the template. Without an anchor it goes to the root; below puts
	 * it as the anchor's child, and otherwise it becomes the anchor's next sibling, so an anchor
	 * at index 2 places it at index 3. Outside module structure, a parent row gets a structure
	 * link, and a missing role cancels the creation.
	 */
	private void create2(final JTreeModelNode<TreeeditRowData> node, boolean below, JSWorkItem template) {
		if (template == null || template.cannotModify()) {
			return;
		}

		TreeeditRowData data = node != null ? node.getData() : null;
		int level = data != null ? data.getLevel() : 0;

		JSWorkItem newWI = null;

		newWI = (JSWorkItem) template.myClone();

		JTreeModelNode<TreeeditRowData> parentNode;
		if (node == null) {
			parentNode = model.getRootNode();
		} else {
			parentNode = below ? node : node.getParent();
		}
		TreeeditRowData parentNodeData = parentNode.getData();

		JSLinkedWorkItem newLink = null;

		if (!actualTreeQuery.moduleStructure && parentNodeData != null) {
			newLink = createStructureLink(newWI, parentNodeData, true);
			if (newLink == null) {
				return;
			}
		}
		TreeeditRowData newData = new TreeeditRowData(this, newWI, null);
		newData.create(newWIIndex);
		newWIIndex++;
		final JTreeModelNode<TreeeditRowData> modelNode = new JTreeModelNode<TreeeditRowData>(newData.getWIUri(), "",
				"", true, null, true, newData, null);
		newData.setNode(modelNode);

		if (!below && node != null && parentNode.getChildren().size() > 0) {
			parentNode.addChild(modelNode, parentNode.getChildren().indexOf(node) + 1);
		} else {
			parentNode.addChild(modelNode);
		}
		// The parent's children are renumbered because inserting a sibling shifts every number
		// after it.
		updateOutlineNumbers(parentNode);
		if (newLink != null) {

			updateMirrorLink(newLink, false, newWI, newData.getWIUri());
		}

		// Selecting happens in a later event-loop turn, after the new row has been added to the
		// model.
		JSContext.setJSTimeout(new IJSCallback() {
			@Override
			public void callBack() {
				startWaitingForDynamicLoadStartAfterSelect();
				modelNode.select(false);
				updateButtonStates();
			}
		}, 1);

	}

	/**
	 * Picks the link role only when the query has exactly one role id and that id appears in the
	 * item's allowed link roles. When creating, a missing match cancels the link. Otherwise a role
	 * object carrying just that id is made. The link is inserted before a trailing adding row, so
	 * that row stays last.
	 */
	@SuppressWarnings("unchecked")
	protected JSLinkedWorkItem createStructureLink(JSWorkItem wi, TreeeditRowData parentNodeData, boolean creatingNew) {
		List<JSLinkedWorkItem> linkedWIs = (List<JSLinkedWorkItem>) wi.getValue("linkedWorkItems"); //$NON-NLS-1$
		JSLinkRoleOpt role = null;
		if (!actualTreeQuery.moduleStructure) {
			List<IJSUIValue> allowedValues = wi.getAllowedValues("linkedWorkItems").get();
			ArrayList<String> roleIds = actualTreeQuery.roleIds;
			for (IJSUIValue ijsuiValue : allowedValues) {
				JSLinkRoleOpt enumOption = (JSLinkRoleOpt) ijsuiValue;
				if (roleIds != null && roleIds.size() == 1 && roleIds.get(0).equals(enumOption.id)) {
					role = enumOption;
					break;
				}
			}
			if (creatingNew && role == null) {
				return null;
			}
			if (role == null && roleIds != null && roleIds.size() == 1) {
				role = new JSLinkRoleOpt(roleIds.get(0), null, null);
			}
		} else {
			role = getModuleLinkRole();
		}

		JSLinkedWorkItem linkedWI = new JSLinkedWorkItem(role, parentNodeData.getWIUri(), parentNodeData.getWI(), false,
				null, false);

		linkedWI.setAdded(true);
		linkedWI.isModuleStructureLink = actualTreeQuery.moduleStructure;
		if (linkedWIs.size() > 0 && linkedWIs.get(linkedWIs.size() - 1).isAddingRow()) {
			linkedWIs.add(linkedWIs.size() - 1, linkedWI);
		} else {
			linkedWIs.add(linkedWI);
		}

		wi.setValue("linkedWorkItems", linkedWIs); //$NON-NLS-1$
		return linkedWI;
	}

	@Override
	protected boolean isRowWithoutCells2(TreeeditRowData data) {
		return false;
	}

	protected boolean isFlat() {
		if (actualTreeQuery != null && actualTreeQuery.flat) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isModuleStructure() {
		if (actualTreeQuery != null && actualTreeQuery.moduleStructure) {
			return true;
		}
		return false;
	}

	@Override
	protected int getDefaultRowHeight() {
		return 52;
	}

	@Override
	protected void customizeTable(List<JSTableColumn> columns, List<JSTableSortColumn> sortingColumns) {
		// Columns change only after the user agrees to discard unsaved changes, and the id and
		// title placement is then enforced again.
		if (checkDiscardChanges()) {
			super.customizeTable(columns, sortingColumns);
			if (!isFlat() && lastData != null) {
				WITreeData treeData = (WITreeData) lastData;
				forceNeededColumnsAndSorting(treeData.moduleUsesOutlineNumbering);
			} else {
				forceNeededColumnsAndSorting(false);
			}
		}
	}

	@Override
	public void refreshTable() {
		// A registered search callback takes over the reload; otherwise the last query runs again.
		// Any pending selection from parameters is dropped.
		if (searchCallback != null) {
			searchCallback.callBack();
		} else {
			updateTable(actualTreeQuery);
		}
		selection = null;
	}

	@Override
	protected void setExtendedParameters2(ExtParameterColumns columnsParam, ExtParameterSorting sortingParam) {
		// Keeps the parameter-driven selection across the superclass call.
		String selectionSaved = selection;
		super.setExtendedParameters2(columnsParam, sortingParam);
		selection = selectionSaved;
	}

	@Override
	protected String getColLabel(String key) {
		if ("title".equals(key)) {
			String label = Localization.getString("definition.title");
			label += " " + Localization.getString("definition.slash") + " ";
			label += Localization.getString("definition.description");
			return label;
		} else if ("linkedWorkItems".equals(key)) {
			return Localization.getString("form.workitem.button.links.label");
		}

		return super.getColLabel(key);

	}

	@Override
	public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
		super.setParameters(context, subPath, parameters);
		if (parameters != null) {
			selection = parameters.get("selection");
		}
	}

	/**
	 * Once all remaining rows have been added, a pending selection is applied: the id from
	 * parameters first, otherwise the uri. Both are then cleared.
	 */
	@Override
	protected boolean lazyAddRemainingRows2(List<String> remainingItemUris, int fromIndex) {
		if (super.lazyAddRemainingRows2(remainingItemUris, fromIndex)) {
			if (selection != null) {
				treeManager.selectById(selection);
			} else if (selectUri != null) {
				treeManager.selectByUri(selectUri);
			}
			selection = null;
			selectUri = null;
			updateButtonStates();
			return true;
		}
		return false;
	}

	public boolean isModule() {
		if (actualTreeQuery != null && actualTreeQuery.moduleStructure) {
			return true;
		}
		return false;
	}

	/**
	 * Module structures use the structure link role from the last result. Otherwise the role
	 * applies only when the query has exactly one role id; with two it returns null.
	 */
	public String getRoleId() {

		if (actualTreeQuery != null) {
			if (actualTreeQuery.moduleStructure && lastData != null) {
				return ((WITreeData) lastData).moduleStructureLinkRole.id;
			}
			ArrayList<String> roleIds = actualTreeQuery.roleIds;
			return roleIds != null && roleIds.size() == 1 ? roleIds.get(0) : null;
		}
		return null;
	}

	public void hideLinkHelpTooltip() {
		((TreeeditTable) this.table).hideLinkHelpTooltip();

	}

	/**
	 * Finds the row of the item the link points to and lets it update its side of the link.
	 * Returns null when that item is not in the tree.
	 */
	protected JSLinkedWorkItem updateMirrorLink(final JSLinkedWorkItem linkedWI, final boolean removed,
			final JSWorkItem wi, final String wiUri) {
		final String uri = linkedWI.workitemURI;
		JTreeModelNode<TreeeditRowData> foundNode = model.getRootNode().find(
				new JTreeModelNode.ISelector<TreeeditRowData>() {

					@Override
					public boolean select(JTreeModelNode<TreeeditRowData> node) {
						if (node.getData() != null && uri.equals(node.getData().getWIUri())) {
							return true;
						}
						return false;
					}
				});
		if (foundNode != null) {
			return foundNode.getData().updateMirrorLink(linkedWI, removed, wi, wiUri);
		}
		return null;
	}

	protected boolean isSuspectChecked() {
		return this.autoSuspectCheckBox.isChecked();
	}

	/**
	 * Flat listings always allow creation, and rows from derived modules never do. Rows that are
	 * not saved yet always allow it. Otherwise creation is allowed only when the item belongs to
	 * the scope's project.
	 */
	public boolean areCreateButtonsEnabledOn(JSWorkItem wi) {
		if (isFlat()) {
			return true;
		}
		if (wi.fromDerivedModule) {
			return false;
		}
		if (wi.getUri() == null) {
			return true;
		}
		if (scope == null || scope.getProjectId() == null) {
			return false;
		}
		return scope.getProjectId().equals(wi.projectId);
	}

	@Override
	public void startWaitingForDynamicLoadStartAfterSelect() {
		waitingForDynamicLoadStartAfterSelect = true;

	}

	public void endWaitingForDynamicLoadStartAfterSelect() {
		waitingForDynamicLoadStartAfterSelect = false;
	}

	public JSLinkRoleOpt getModuleLinkRole() {
		if (lastData instanceof WITreeData) {
			WITreeData treeData = (WITreeData) lastData;
			return treeData.moduleStructureLinkRole;
		}
		return null;
	}

	/**
	 * Marks a row as removed for the next save. The same uri can be added twice.
	 */
	public void remove(String uri) {
		if (removedWIs == null) {
			removedWIs = new ArrayList<String>();
		}
		removedWIs.add(uri);
		updateButtonStates();
	}

	public void select(String uri) {
		selectUri = uri;
		treeManager.selectByUri(selectUri);

	}

	/**
	 * Selected rows whose label starts with "NEW_WI:" are left out, and the order of selection is
	 * kept.
	 */
	public Set<String> getSelectedUris() {
		Set<String> result = new LinkedHashSet<String>();
		Set<JTreeModelNode<TreeeditRowData>> selectedNodes = model.getSelectedNodes();
		for (JTreeModelNode<TreeeditRowData> node : selectedNodes) {
			String label = node.getLabel();
			if (label != null && !label.startsWith("NEW_WI:")) {
				result.add(label);

			}
		}
		return result;
	}

	public boolean isModuleDerived() {
		if (lastData instanceof WITreeData && ((WITreeData) lastData).moduleIsDerived) {
			return true;
		}
		return false;
	}

	public boolean usesOutlineNumbering() {
		if (lastData instanceof WITreeData && ((WITreeData) lastData).moduleUsesOutlineNumbering) {
			return true;
		}
		return false;
	}

	/**
	 * A blank prefix counts as none, so "  " returns null.
	 */
	public String getOutlineNumberPrefix() {
		if (lastData instanceof WITreeData) {
			String outlineNumberPrefix = ((WITreeData) lastData).moduleOutlineNumberPrefix;
			if (outlineNumberPrefix != null && outlineNumberPrefix.trim().length() == 0) {
				outlineNumberPrefix = null;
			}
			return outlineNumberPrefix;
		}
		return null;
	}

	/**
	 * Renumbers node's descendants from their positions. With prefix P the third top-level row
	 * becomes "P-3", and its second child becomes "P-3.2". Descent stops at rows without data, and
	 * below node's direct children it also stops at rows whose number did not change, because
	 * their subtrees are still correct. Changed rows fire a data-changed event so they are
	 * redrawn.
	 */
	public void updateOutlineNumbers(final JTreeModelNode<TreeeditRowData> node) {
		if (node == null || !usesOutlineNumbering()) {
			return;
		}
		final String outlineNumberPrefix = getOutlineNumberPrefix();
		node.accept(new JTreeModelNode.IVisitor<TreeeditRowData>() {

			@Override
			public boolean visit(JTreeModelNode<TreeeditRowData> visitedNode) {
				JTreeModelNode<TreeeditRowData> parent = visitedNode.getParent();
				if (parent == null) {
					return true;
				} else {
					if (visitedNode.getData() == null) {
						return false;
					}
					JSWorkItem workItem = visitedNode.getData().getWI();
					if (workItem == null) {
						return false;
					}
					int number = parent.getChildren().indexOf(visitedNode) + 1;
					String newOutlineNumber = "";
					if (parent.getParent() == null) {
						newOutlineNumber = "" + number;
						if (outlineNumberPrefix != null) {
							newOutlineNumber = outlineNumberPrefix + "-" + newOutlineNumber;
						}
					} else if (parent.getData() != null && parent.getData().getWI() != null) {
						JSWorkItem parentWorkItem = parent.getData().getWI();
						newOutlineNumber = parentWorkItem.getValue("outlineNumber") + "." + number;
					}
					boolean changed = !JSSharedUtil.areStringsEqual((String) workItem.getValue("outlineNumber"),
							newOutlineNumber);
					workItem.setValue("outlineNumber", newOutlineNumber);
					if (changed) {
						visitedNode.getModel().fireNodeDataChanged(visitedNode);
					}
					// unchanged subtrees below the start node keep their numbers
					if (!changed && visitedNode != node && parent != node) {
						return false;
					}
					return true;
				}
			}
		});

	}

}
