/*
 * Shows the results of a query on one prototype in a JSTreeTable, with columns and sorting drawn
 * from several sources. The constructor builds the tree model and the default columns.
 * setExtednedParameters asks the server for the available columns, then applies column and sorting
 * settings in a fixed order of precedence. updateTable or refreshTable sends the query. dataLoaded
 * turns the reply into rows: it fills the first items fully and appends the remaining URIs in
 * timed blocks, and row data is then fetched on demand or in batches by loadAll. Each result
 * change renders a status line as HTML for the Listener.
 */
package com.cydevia.portal.js.viewers.treetable;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.cydevia.alm.shared.api.config.internal.ContextConfigurationEntry;
import com.cydevia.alm.shared.widget.table.SharedQueryTableModel;
import com.cydevia.alm.tracker.web.internal.shared.ColumnsConfiguration;
import com.cydevia.alm.tracker.web.js.internal.querypanel.IActionExecuter;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarPanelBridge;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.INavigationAwareWidget;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.navigation.ExtParameterColumns;
import com.cydevia.portal.shared.navigation.ExtParameterSorting;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.ITableIterator;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTableRow;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSUIOQueryTable<T> extends HTMLJsContainerWidget
		implements INavigationAwareWidget, IActionExecuter {

	/**
	 * Default sort keys. createDefaultColumns preselects them as sorting columns, and
	 * addDefaultSorting appends each one as a descending fallback to every query's sort string.
	 */
	private static final String[] DEFAULT_SORTING = { "id" };

	/**
	 * A column bound to one object key, which is also its id for sorting, parameters and saved
	 * configurations. Without a fixed label, the header text is looked up anew on each render.
	 */
	public final class JSTableColumnModelImpl extends JSTableColumnModel<T> {

		private final String key;
		private final String label;

		public JSTableColumnModelImpl(final JSTableColumnsModel<T> columnsModel, final boolean visible,
				final boolean sortable, final boolean ascendingSort, final int defaultWidth, final boolean highLight,
				final String align, final String key, final String label) {
			super(columnsModel, visible, sortable, ascendingSort, defaultWidth, highLight, align);
			this.key = key;
			this.label = label;
		}

		@Override
		public String getId() {
			return this.key;
		}

		@Override
		public void renderColumnHeader(final IHTMLJsBuilder builder) {
			// A null label defers to getColLabel on every render, so headers pick up labels that
			// arrive later, for example after updateLabels fires a header change.
			if (this.label != null) {
				builder.appendText(this.label);
			} else {
				builder.appendText(getColLabel(this.key));
			}
		}

		@Override
		public void renderColumnValue(final IHTMLJsBuilder builder, final T data,
				final IHTMLJsContainerWidget container) {
			// Row data must be an IJSUIObject; the value is read by this column's key and rendered
			// in short form.
			IJSUIObject object = (IJSUIObject) data;
			Object value = object.getValue(this.key);
			JSRendererFactory.getInstance().renderShort(builder, value, false);
		}

	}

	/**
	 * Default settings for one column, keyed by column id in the getDefaultColumns map and read by
	 * the getConfiguredCol* and getColLabel lookups.
	 */
	public static class ColumnInfo {

		public String label;
		public boolean visible;
		public boolean readOnly;
		public int width;
		public String align;

		public ColumnInfo(final String id, final String label, final boolean visible, final boolean readOnly,
				final int width, final String align) {
			this.label = label;
			this.visible = visible;
			this.readOnly = readOnly;
			this.width = width;
			this.align = align;
		}

	}

	/**
	 * Null until createDefaultTable runs, so every method that touches the table must run after
	 * that call.
	 */
	protected JSTreeTable<T> table;
	protected JTreeModel<T> model;
	protected JSTableColumnsModel<T> columnsModel;
	/**
	 * Fallback height in pixels for getVisibleRowsCount while the table reports a height of 0.
	 */
	protected int defaultTableHeight = 214;
	/**
	 * The last query passed to updateTable; it is sent again on every refresh.
	 */
	protected String actualQuery;
	/**
	 * Given to each fully loaded row in dataLoaded; it delegates child loading to loadChildren.
	 */
	protected JTreeModelNode.ChildLoader<T> childLoader;
	protected Listener listener;
	protected IScope scope;
	/**
	 * Non-null while a block of remaining rows is still scheduled; loadAll2 waits until it is
	 * null.
	 */
	protected Timer lazyAddRowsTimer;

	/**
	 * Server-side column definitions keyed by column key, used for header labels; dropped on a
	 * scope change.
	 */
	private Map<String, JSTableColumn> availableColumns;
	private List<ContextConfigurationEntry> savedConfigurations;
	/**
	 * Set when the column request goes out; cleared only by clearAvailableColumns or a scope
	 * change.
	 */
	private boolean availableColumnsRequested;
	/**
	 * When set, refreshTable calls it instead of running its own query.
	 */
	protected IJSCallback searchCallback;

	/**
	 * User-customized columns keyed by column key, in saved order; they take precedence over the
	 * defaults for width, visibility and label.
	 */
	private Map<String, JSTableColumn> customizedColumns;
	/**
	 * Columns from the "columns" extended parameter (or forced by a variant sidebar); their widths
	 * take precedence over every other source.
	 */
	private LinkedHashMap<String, ExtParameterColumns.ColumnInfo> paramColumns;
	/**
	 * Server-supplied defaults in parameter form, set by rememberDefaultExParams; they are the
	 * last fallback before old settings and are reset on a scope change.
	 */
	protected ExtParameterSorting defaultSortingParam;
	protected ExtParameterColumns defaultColumnsParam;
	/**
	 * Raw "sorting" value from the plain URL parameters; while it is set, it overrides every other
	 * sorting source.
	 */
	private String sortingFromNormalParameter;
	/**
	 * Both dirty flags are set when a new scope or new extended parameters arrive, and cleared
	 * once columns or sorting are applied from them.
	 */
	protected boolean tableColumnsDirty;
	protected boolean tableSortingDirty;
	/**
	 * Notified on any column or sorting change, so the holder can read the parameters again.
	 */
	private IJSCallback parametersCallback;
	protected boolean treeMode;
	/**
	 * Total hits of the current query (fully loaded plus remaining); reset to 0 when a query
	 * starts.
	 */
	protected int itemsCount;
	/**
	 * Click handlers are registered once and then reused each time the status line is rendered
	 * again.
	 */
	protected HandlerReference loadAllHandler;
	private HandlerReference cancelLoadAllHandler;
	/**
	 * True while the load-all loop runs; the cancel link clears it, and the loop checks it between
	 * blocks.
	 */
	protected boolean loadAllStarted;
	protected String revision;
	/**
	 * Queries instances and loads their data; the work item service below supplies the available
	 * columns.
	 */
	private final PObjectDataServiceAsync service = (PObjectDataServiceAsync) CydeviaRPCRB
			.setTo(GWT.create(PObjectDataService.class));
	private final WorkItemDataServiceAsync wiService = (WorkItemDataServiceAsync) CydeviaRPCRB
			.setTo(GWT.create(WorkItemDataService.class));
	protected HTMLRPCAwareContainer rpcFakeWidget;

	protected SidebarPanelBridge sidebar;
	/**
	 * Copied from each query result; they drive the "(limited)" marker and its tooltip.
	 */
	private boolean hardLimitApplied;
	private int hardLimit;
	protected SharedQueryTableModel tableModel;

	/**
	 * resultChanged receives the status HTML (null while a query is running), with first true only
	 * for a freshly loaded result; lazyRowsCreated follows once all remaining rows are appended.
	 */
	public interface Listener {
		void resultChanged(String htmlText, boolean first);

		void lazyRowsCreated();
	}

	public JSUIOQueryTable() {
		this(null);
	}

	public JSUIOQueryTable(@Nullable final SidebarPanelBridge sidebar) {
		this(sidebar, null);
	}

	/**
	 * Overridable methods, including the abstract getDefaultColumns, run here before subclass
	 * fields are assigned, so their overrides must not depend on subclass state. The default
	 * columns are built before the listener is attached, so building them does not fire
	 * parametersCallback.
	 */
	protected JSUIOQueryTable(@Nullable final SidebarPanelBridge sidebar, @Nullable final SharedQueryTableModel tableModel) {
		this.rpcFakeWidget = new HTMLRPCAwareContainer();
		this.sidebar = sidebar;
		this.tableModel = tableModel;
		// The root node has an empty label and null data, so the URI lookups and loaded counts
		// skip it.
		JTreeModelNode<T> root = new JTreeModelNode<T>("", "", "", true, null, true, null, null);
		this.model = new JTreeModel<T>(root);
		this.columnsModel = createColumnsModel();

		createDefaultColumns();

		// Every column change except a header text change reports new parameters.
		this.columnsModel.addModelListener(new JSTableColumnsModel.ITableColumnModelListener<T>() {

			@Override
			public void allColumnsRemoved() {
				fireparametersCallback();
			}

			@Override
			public void columnAdded(final JSTableColumnModel<T> column) {
				fireparametersCallback();
			}

			@Override
			public void columnHeaderChanged(final JSTableColumnModel<T> column) {
			}

			@Override
			public void columnRemoved(final JSTableColumnModel<T> column) {
				fireparametersCallback();

			}

			@Override
			public void columnVisibilityChanged(final JSTableColumnModel<T> column) {
				fireparametersCallback();
			}

			@Override
			public void columnWidthChanged(final JSTableColumnModel<T> column) {
				fireparametersCallback();
			}

			@Override
			public void columnsSet() {
				fireparametersCallback();
			}

		});
		this.childLoader = new JTreeModelNode.ChildLoader<T>() {

			@Override
			public void load(final JTreeModelNode<T> parent, final RPCCallback callback) {
				loadChildren(parent, callback);
			}
		};
	}

	public String getRevision() {
		return this.revision;
	}

	/**
	 * The id column comes first and serves as the tree column. The other defaults follow in map
	 * order, skipping its key. Sorting is then picked by key. Example: defaults {id, title,
	 * status} and sort keys {"id"} give columns id, title, status and sorting [id].
	 */
	protected void createDefaultColumns() {
		Map<String, JSUIOQueryTable.ColumnInfo> columns = getDefaultColumns();
		JSTableColumnModel<T> idColumnModel = createIDColumnModel();
		this.columnsModel.columns().add(idColumnModel);
		this.columnsModel.setColumnForTree(idColumnModel);
		for (Map.Entry<String, JSUIOQueryTable.ColumnInfo> e : columns.entrySet()) {
			String key = e.getKey();
			if (!idColumnModel.getId().equals(key)) {
				this.columnsModel.columns().add(createColumnModel(key, e.getValue().label));
			}
		}
		for (int i = 0; i < getDefaultSortingKeys().length; i++) {
			String key = getDefaultSortingKeys()[i];
			for (Object element : this.columnsModel.columns()) {
				JSTableColumnModel<T> column = (JSTableColumnModel<T>) element;
				// A sort key with no matching column is ignored; a key matching several columns
				// adds each of them.
				if (key.equals(column.getId())) {
					this.columnsModel.sortingColumns().add(column);
				}
			}
		}
	}

	protected String[] getDefaultSortingKeys() {
		return DEFAULT_SORTING;
	}

	/**
	 * Subclasses must call this before rendering or querying. The sorting listener makes header
	 * sort clicks run the query again.
	 */
	protected void createDefaultTable() {
		this.table = new JSTreeTable<T>(this.model, "/cydevia/ria/images/tree/", this.columnsModel, false, true) {

			@Override
			protected boolean hasTableConfigurationManager() {
				return JSUIOQueryTable.this.hasConfigManager();
			}

			@Override
			protected boolean hasWrapText() {
				return JSUIOQueryTable.this.hasWrapText();
			}

			@Override
			protected boolean hasSavedConfigurations() {
				return JSUIOQueryTable.this.hasSavedConfigurations();
			}
		};
		this.table.setHeight(this.defaultTableHeight);
		this.table.setQueryTable(this);
		registerChild(this.table);
		addSortingListener();

	}

	protected boolean hasWrapText() {
		return false;
	}

	protected boolean hasSavedConfigurations() {
		return false;
	}

	/**
	 * Needs this.table, so it only works after createDefaultTable. It routes the table's column
	 * edits to handleColumnChanged, which hands them to saveConfigForUser.
	 */
	protected void addColumnChangedCallback() {
		this.table.columnsChangedCallback = new IJSCallback() {

			@Override
			public void callBack() {
				handleColumnChanged();

			}
		};
	}

	/**
	 * A sort change reruns the query (or the search callback) and then reports the new parameters.
	 */
	protected void addSortingListener() {
		this.table.getColumnsModel().addModelSortingListener(new JSTableColumnsModel.DefaultTableColumnSortingListener<T>() {

			@Override
			public void sortingChanged() {
				refreshTable();
				fireparametersCallback();
			}

		});
	}

	protected void init() {
	}

	protected void fireparametersCallback() {
		if (this.parametersCallback != null) {
			this.parametersCallback.callBack();
		}
	}

	/**
	 * Turns the list into a map by key; if two entries share a key, the later one wins.
	 */
	private Map<String, JSTableColumn> convertColumns(final List<JSTableColumn> list) {
		HashMap<String, JSTableColumn> result = new HashMap<String, JSTableColumn>();
		for (JSTableColumn element : list) {
			result.put(element.getKey(), element);
		}
		return result;
	}

	protected boolean hasConfigManager() {
		return true;
	}

	protected void saveConfigForUser(final ArrayList<JSTableColumn> columns,
			final ArrayList<JSTableSortColumn> sortingColumns) {
	}

	/**
	 * Rebuilds the defaults. customizedColumns and paramColumns are kept, so their widths and
	 * visibility still apply to the rebuilt columns.
	 */
	protected void resetTable() {
		this.columnsModel.columns().clear();
		this.columnsModel.sortingColumns().clear();
		createDefaultColumns();
	}

	protected void clearAvailableColumns() {
		this.availableColumns = null;
		this.availableColumnsRequested = false;
	}

	protected void clearCustomizedColumns() {
		this.customizedColumns = null;
	}

	protected void saveDefaultConfig(final ArrayList<JSTableColumn> columns,
			final ArrayList<JSTableSortColumn> sortingColumns) {
	}

	protected boolean supportsConfigSave() {
		return false;
	}

	protected boolean supportsSaveAsDefault() {
		return false;
	}

	/**
	 * Does nothing when both lists are null. Otherwise the rows are cleared first. Sorting comes
	 * from the given sorting list, else from the URL sorting parameter, else the previous sort
	 * columns are applied again by id to the new column objects. Ids that no longer exist are
	 * dropped.
	 */
	protected void customizeTable(final List<JSTableColumn> columns, final List<JSTableSortColumn> sortingColumns) {
		if (columns == null && sortingColumns == null) {
			return;
		}
		this.model.getRootNode().setChildren(new ArrayList<JTreeModelNode<T>>());
		Map<String, JSTableColumnModel<T>> newCols = null;
		List<JSTableColumnModel<T>> oldSorting = null;
		if (columns != null) {
			newCols = new LinkedHashMap<String, JSTableColumnModel<T>>();
			oldSorting = new ArrayList<JSTableColumnModel<T>>();
			// Saved before customizeColumns clears the sorting, so it can be re-resolved
			// afterwards.
			oldSorting.addAll(this.columnsModel.sortingColumns());
			customizeColumns(columns, newCols);
			this.tableColumnsDirty = false;
		}
		if (sortingColumns != null) {
			customizeSorting(sortingColumns, newCols);
			this.tableSortingDirty = false;
		} else if (this.sortingFromNormalParameter != null) {
			setSortingFromNormalParameter();
		} else {
			addOldSortColumns(oldSorting, newCols);

		}
	}

	protected void forceSidebarColumns() {
		if (this.sidebar != null) {
			// forced columns are made visible or added; the variant sidebar inserts them at second position
			Map<String, JSTableColumnModel<T>> columns = getColumns();
			// Forced sort columns are each inserted at position 0, so they end up in reverse
			// order: forced [a, b] becomes sorting [b, a, ...].
			for (ExtParameterColumns.ColumnInfo columnInfo : this.sidebar.getForcedTableColumns()) {
				if (columns.containsKey(columnInfo.id)) {
					columns.get(columnInfo.id).setVisible(true);
				} else {
					JSTableColumnModel<T> createColumnModel = createColumnModel(columnInfo.id, null);
					if (this.sidebar.isVariantSidebar()) {
						this.columnsModel.columns().add(1, createColumnModel);
						if (this.paramColumns == null) {
							this.paramColumns = new LinkedHashMap<String, ExtParameterColumns.ColumnInfo>();
						}
						this.paramColumns.put(columnInfo.id, columnInfo);
					} else {
						this.columnsModel.columns().add(createColumnModel);
					}
				}
			}
			for (ExtParameterSorting.ColumnInfo columnInfo : this.sidebar.getForcedSortingColumns()) {
				addSortColumn(columnInfo.id, 0, columnInfo.ascendingSort, null, true);
			}
		}

	}

	/**
	 * Maps each current column by id; if ids repeat, the last column wins.
	 */
	private Map<String, JSTableColumnModel<T>> getColumns() {
		Map<String, JSTableColumnModel<T>> result = new HashMap<String, JSTableColumnModel<T>>();

		List<JSTableColumnModel<T>> columns = this.columnsModel.columns();
		for (JSTableColumnModel<T> jsTableColumnModel : columns) {
			result.put(jsTableColumnModel.getId(), jsTableColumnModel);
		}
		return result;
	}

	/**
	 * Sends one request for each call. The reply stores the column definitions and saved
	 * configurations, then applies the parameters. Labels are refreshed only if
	 * availableColumnsRequested was cleared while the request was pending.
	 */
	private void loadAvailableColumns(final ExtParameterColumns columnsParam, final ExtParameterSorting sortingParam) {
		this.availableColumnsRequested = true;
		loadAvailableColumns(new RPCCallback<ColumnsConfiguration>() {

			@Override
			public void callback(final ColumnsConfiguration result) {
				JSUIOQueryTable.this.availableColumns = convertColumns(result.availableColumns);
				JSUIOQueryTable.this.savedConfigurations = result.savedConfigurations;
				setExtendedParameters2(columnsParam, sortingParam);
				if (columnsParam != null && !JSUIOQueryTable.this.availableColumnsRequested) {
					List<String> labelsMissingFor = labelsMissingFor(columnsParam);
					if (!labelsMissingFor.isEmpty()) {
						updateLabels(labelsMissingFor);
					}
				}
			}

		});

	}

	/**
	 * Column source precedence: columnsParam, then the user's saved columns (only when
	 * supportsConfigSave), then defaultColumnsParam; with none of these, the current columns stay.
	 * Sorting precedence: URL sorting, then sortingParam, then saved user sorting, then
	 * defaultSortingParam, then the previous sorting mapped onto the new columns. Example: no
	 * columnsParam, saved user columns, and a sortingParam give user columns sorted by the
	 * parameter.
	 */
	protected void setExtendedParameters2(final ExtParameterColumns columnsParam,
			final ExtParameterSorting sortingParam) {
		Map<String, JSTableColumnModel<T>> newCols;
		List<JSTableColumnModel<T>> oldSorting;
		List<JSTableColumn> userColumns;
		List<JSTableSortColumn> userSorting;

		userColumns = null;
		userSorting = null;
		if (supportsConfigSave()) {
			userColumns = (List<JSTableColumn>) UICustomizationManager
					.getData("com.cydevia.tracker.tableSettings.columns");
			userSorting = (List<JSTableSortColumn>) UICustomizationManager
					.getData("com.cydevia.tracker.tableSettings.sort");
		}
		// Rows are dropped before the columns change, so no stale row is shown with the new column
		// set.
		this.model.getRootNode().setChildren(new ArrayList<JTreeModelNode<T>>());
		// While no column source applies, newCols stays null, so sort ids are looked up among the
		// current columns.
		newCols = null;
		oldSorting = null;
		if (columnsParam != null || userColumns != null || this.defaultColumnsParam != null) {
			newCols = new LinkedHashMap<String, JSTableColumnModel<T>>();
			oldSorting = new ArrayList<JSTableColumnModel<T>>();
			oldSorting.addAll(this.columnsModel.sortingColumns());
			if (columnsParam != null) {
				setColumnsFromExParam(columnsParam, newCols);
			} else if (userColumns != null) {
				customizeColumns(userColumns, newCols);
			} else {
				setColumnsFromExParam(this.defaultColumnsParam, newCols);
			}
			this.tableColumnsDirty = false;
		}
		if (this.sortingFromNormalParameter != null || sortingParam != null
				|| userSorting != null || this.defaultSortingParam != null) {
			if (this.sortingFromNormalParameter != null) {
				setSortingFromNormalParameter();
			} else if (sortingParam != null) {
				setSortingFromExParams(sortingParam, newCols);
			} else if (userSorting != null) {
				customizeSorting(userSorting, newCols);
			} else { 				setSortingFromExParams(this.defaultSortingParam, newCols);
			}
			this.tableSortingDirty = false;
		} else {
			addOldSortColumns(oldSorting, newCols);
		}
	}

	/**
	 * Ids that cannot be found are skipped, because no column is created here.
	 */
	private void customizeSorting(final List<JSTableSortColumn> sortingColumns,
			final Map<String, JSTableColumnModel<T>> newCols) {
		for (JSTableSortColumn column : sortingColumns) {
			addSortColumn(column.getKey(), column.ascending, newCols, false);
		}
	}

	/**
	 * newCols must be non-null. Each customization is recorded before addColumn, so the width
	 * lookup in createColumnModel already sees it. The sort list is cleared, so callers must add
	 * sorting again afterwards.
	 */
	private void customizeColumns(final List<JSTableColumn> columns,
			final Map<String, JSTableColumnModel<T>> newCols) {
		this.customizedColumns = new LinkedHashMap<String, JSTableColumn>();
		for (JSTableColumn col : columns) {
			String key = col.getKey();
			this.customizedColumns.put(key, col);
			addColumn(key, col.getLabel(), newCols);
		}
		this.columnsModel.columns().clear();
		this.columnsModel.sortingColumns().clear();
		this.columnsModel.columns().addAll(newCols.values());
	}

	/**
	 * Appends the parameter's sort columns in order and skips ids not found.
	 */
	private void setSortingFromExParams(final ExtParameterSorting sortingParam,
			final Map<String, JSTableColumnModel<T>> newCols) {
		for (ExtParameterSorting.ColumnInfo column : sortingParam.getColumns()) {
			addSortColumn(column.id, column.ascendingSort, newCols, false);
		}
	}

	/**
	 * Accepts null, as when no column source was applied; it re-resolves by id so sorting points
	 * at the new column objects.
	 */
	private void addOldSortColumns(final List<JSTableColumnModel<T>> oldSorting,
			final Map<String, JSTableColumnModel<T>> newCols) {
		if (oldSorting != null) {
			for (JSTableColumnModel<T> columnModel : oldSorting) {
				addSortColumn(columnModel.getId(), columnModel.isAscendingSort(), newCols, false);
			}
		}

	}

	/**
	 * Position -1 means append.
	 */
	@Nullable
	private JSTableColumnModel<T> addSortColumn(final String id, final boolean ascendingSort,
			final Map<String, JSTableColumnModel<T>> newCols, final boolean createColumnIfNotFound) {
		return addSortColumn(id, -1, ascendingSort, newCols, createColumnIfNotFound);
	}

	/**
	 * Looks the id up in newCols when given, otherwise among the current columns; it optionally
	 * creates the column through addColumn. The found column gets the direction and goes into
	 * sorting at the position, or at the end when the position is -1 or past the end. Example: 2
	 * sort columns and position 5 appends. Returns null if nothing was found or created.
	 */
	@Nullable
	private JSTableColumnModel<T> addSortColumn(final String id, final int position, final boolean ascendingSort,
			final Map<String, JSTableColumnModel<T>> newCols, final boolean createColumnIfNotFound) {

		JSTableColumnModel<T> modelColumn = null;
		if (newCols == null) {
			for (JSTableColumnModel<T> element : this.columnsModel.columns()) {
				if (element.getId().equals(id)) {
					modelColumn = element;
					break;
				}
			}
		} else {
			modelColumn = newCols.get(id);
		}
		if (modelColumn == null && createColumnIfNotFound) {
			modelColumn = addColumn(id, null, newCols);
		}
		if (modelColumn != null) {
			modelColumn.setAscendingSort(ascendingSort);
			if (position == -1 || position >= this.columnsModel.sortingColumns().size()) {
				this.columnsModel.sortingColumns().add(modelColumn);
			} else {
				this.columnsModel.sortingColumns().add(position, modelColumn);
			}
		}
		return modelColumn;
	}

	private void setColumnsFromExParam(final ExtParameterColumns columnsParam,
			final Map<String, JSTableColumnModel<T>> newCols) {
		// Replaced before the columns are built, so createColumnModel reads widths from this
		// parameter. Example: width 150 for "title" makes that column 150 wide.
		this.paramColumns = new LinkedHashMap<String, ExtParameterColumns.ColumnInfo>();
		this.columnsModel.columns().clear();
		this.columnsModel.sortingColumns().clear();
		for (ExtParameterColumns.ColumnInfo col : columnsParam.getColumns()) {
			String key = col.id;
			this.paramColumns.put(key, col);
			addColumn(key, null, newCols);
		}
		this.columnsModel.columns().addAll(newCols.values());
		// Columns taken from a parameter start with no sorting; callers add it afterwards.
		this.columnsModel.sortingColumns().clear();
	}

	/**
	 * Visibility is forced on whatever the configuration says. The column joins newCols only when
	 * a map is given, and is never added to columnsModel here. Key "id" makes it the tree column,
	 * which needs this.table.
	 */
	protected JSTableColumnModel<T> addColumn(final String key, final String label,
			final Map<String, JSTableColumnModel<T>> newCols) {
		JSTableColumnModel<T> columnModel = createColumnModel(key, label);
		columnModel.setVisible(true);
		if (newCols != null) {
			newCols.put(key, columnModel);
		}
		if ("id".equals(key)) {
			this.columnsModel.setColumnForTree(columnModel);
			// Tree mode is set again only when the table is already in tree mode.
			if (this.table.isTreeMode()) {
				this.table.setTreeMode(true);
			}
		}

		return columnModel;
	}

	/**
	 * A null context means a null scope; a different project scope drops the cached configuration
	 * in setScope. Columns and sorting are applied only when the available-columns reply arrives,
	 * so the change shows up asynchronously.
	 */
	@Override
	public void setExtednedParameters(final PortalSiteContext context, final Map<String, IExtendedParameter> parameters) {
		IScope scope = context != null ? context.getScope() : null;
		setScope(scope);
		this.tableColumnsDirty = true;
		this.tableSortingDirty = true;
		ExtParameterColumns columnsParam = null;
		ExtParameterSorting sortingParam = null;
		if (parameters != null) {
			columnsParam = (ExtParameterColumns) parameters.get("columns");
			sortingParam = (ExtParameterSorting) parameters.get("sorting");
		}

		loadAvailableColumns(columnsParam, sortingParam);
	}

	/**
	 * Fires a header change for each listed id, so those headers are rendered again and their
	 * labels looked up anew.
	 */
	protected void updateLabels(final List<String> labelsMissingFor) {
		for (JSTableColumnModel<T> element : this.columnsModel.columns()) {
			if (labelsMissingFor.contains(element.getId())) {
				this.columnsModel.fireColumnHeaderChanged(element);
			}
		}
	}

	/**
	 * A key counts as missing when no customization, server definition or default describes it.
	 */
	private List<String> labelsMissingFor(final ExtParameterColumns columnsParam) {
		List<String> result = new ArrayList<String>();
		for (ExtParameterColumns.ColumnInfo col : columnsParam.getColumns()) {
			String key = col.id;
			if ((this.customizedColumns == null || this.customizedColumns.get(key) == null)
					&& (this.availableColumns == null || this.availableColumns.get(key) == null)
					&& (getDefaultColumns().get(key) == null)) {
				result.add(key);
			}
		}
		return result;
	}

	/**
	 * Converts server defaults into parameter form as fallbacks. A list absent from data leaves
	 * the previous default of that kind in place.
	 */
	protected void rememberDefaultExParams(final JSUIOTableData data) {
		if (data != null && data.defaultColumns != null) {
			List<ExtParameterColumns.ColumnInfo> list = new ArrayList<ExtParameterColumns.ColumnInfo>();
			for (JSTableColumn column : data.defaultColumns) {
				list.add(new ExtParameterColumns.ColumnInfo(column.getKey(), column.width));

			}
			this.defaultColumnsParam = new ExtParameterColumns();
			this.defaultColumnsParam.setColumns(list);
		}
		if (data != null && data.defaultSortColumns != null) {
			List<ExtParameterSorting.ColumnInfo> list = new ArrayList<ExtParameterSorting.ColumnInfo>();
			for (JSTableSortColumn column : data.defaultSortColumns) {
				list.add(new ExtParameterSorting.ColumnInfo(column.getKey(), column.ascending));

			}
			this.defaultSortingParam = new ExtParameterSorting();
			this.defaultSortingParam.setColumns(list);
		}

	}

	/**
	 * A snapshot of the visible columns with widths and the sort order, in the shape
	 * setExtednedParameters reads back.
	 */
	@Override
	public Map<String, IExtendedParameter> getExtendedParameters() {
		LinkedHashMap<String, IExtendedParameter> result = new LinkedHashMap<String, IExtendedParameter>();

		IExtendedParameter columnsExParam = getColumnsExParam();
		result.put("columns", columnsExParam);
		IExtendedParameter sortingExParam = getSortingExParam();
		result.put("sorting", sortingExParam);
		return result;
	}

	private ExtParameterSorting getSortingExParam() {
		List<ExtParameterSorting.ColumnInfo> list = new ArrayList<ExtParameterSorting.ColumnInfo>();
		for (JSTableColumnModel<T> column : this.columnsModel.sortingColumns()) {
			list.add(new ExtParameterSorting.ColumnInfo(column.getId(), column.isAscendingSort()));
		}
		ExtParameterSorting result = new ExtParameterSorting();
		result.setColumns(list);
		return result;
	}

	/**
	 * Hidden columns are left out, so restoring these parameters shows only the columns that were
	 * visible.
	 */
	private ExtParameterColumns getColumnsExParam() {
		List<ExtParameterColumns.ColumnInfo> list = new ArrayList<ExtParameterColumns.ColumnInfo>();
		for (JSTableColumnModel<T> column : this.columnsModel.columns()) {
			if (column.isVisible()) {
				list.add(new ExtParameterColumns.ColumnInfo(column.getId(), column.getWidth()));
			}
		}
		ExtParameterColumns result = new ExtParameterColumns();
		result.setColumns(list);
		return result;
	}

	protected abstract String getPrototypeName();

	/**
	 * Default columns keyed by column key. It is called on every width, visibility, alignment and
	 * label lookup, and also from the constructor.
	 */
	protected abstract Map<String, ColumnInfo> getDefaultColumns();

	/**
	 * Rows the user cannot read show one localized notice instead of cell values.
	 */
	protected JSTableColumnsModel<T> createColumnsModel() {
		return new JSTableColumnsModel<T>() {

			@Override
			public boolean isRowWithoutCells(final T data) {
				return JSUIOQueryTable.this.isRowWithoutCells2(data);
			}

			@Override
			public void renderRowWithoutCells(final IHTMLJsBuilder builder, final T data) {
				builder.appendText(Localization.getString("security.cannotview")); //$NON-NLS-1$
			}

		};
	}

	/**
	 * Null data is treated as a normal row.
	 */
	protected boolean isRowWithoutCells2(final T data) {
		IJSUIObject object = (IJSUIObject) data;
		if (object != null && object.cannotRead()) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing here, so expanding a node loads no children unless a subclass overrides this.
	 */
	protected void loadChildren(final JTreeModelNode<T> parent, final RPCCallback callback) {
	}

	/**
	 * New columns start with descending sort and no highlight; visibility, width and alignment
	 * come from the configured lookups.
	 */
	protected JSTableColumnModel<T> createColumnModel(@NotNull final String key, @Nullable final String label) {
		return new JSTableColumnModelImpl(this.columnsModel, getConfiguredColVisible(key), isSortingEnabled(key),
				false, getConfiguredColWidth(key), false, getConfiguredColAlign(key), key, label);
	}

	protected boolean isSortingEnabled(@NotNull final String key) {
		return true;
	}

	protected JSTableColumnModel<T> createIDColumnModel() {
		return createColumnModel("id", null); //$NON-NLS-1$
	}

	/**
	 * 90 is the width used when no source knows the key.
	 */
	protected int getConfiguredColWidth(final String key) {
		return getConfiguredColWidth(key, 90);
	}

	/**
	 * Precedence: parameter width, then customized width, then default ColumnInfo width, then
	 * defaultWidth. Example: key "status" with no parameter entry but a customization of 80 gives
	 * 80.
	 */
	protected int getConfiguredColWidth(final String key, final int defaultWidth) {
		if (this.paramColumns != null && this.paramColumns.get(key) != null) {
			return this.paramColumns.get(key).width;
		}
		if (this.customizedColumns != null) {
			JSTableColumn column = this.customizedColumns.get(key);
			if (column != null) {
				return column.width;
			}
		}
		ColumnInfo columnInfo = getDefaultColumns().get(key);
		if (columnInfo != null) {
			return columnInfo.width;
		} else {
			return defaultWidth;
		}
	}

	/**
	 * Alignment comes only from the defaults, else "left".
	 */
	protected String getConfiguredColAlign(final String key) {
		ColumnInfo columnInfo = getDefaultColumns().get(key);
		if (columnInfo != null) {
			return columnInfo.align;
		}
		return "left"; //$NON-NLS-1$
	}

	/**
	 * Customization first, then the defaults; unknown keys are visible. Parameter columns are not
	 * consulted here.
	 */
	protected boolean getConfiguredColVisible(final String key) {
		if (this.customizedColumns != null) {
			JSTableColumn column = this.customizedColumns.get(key);
			if (column != null) {
				return column.visible;
			}
		}
		ColumnInfo columnInfo = getDefaultColumns().get(key);
		if (columnInfo != null) {
			return columnInfo.visible;
		} else {
			return true;
		}
	}

	/**
	 * Label precedence: customized, then server-available, then default, then the prototype's
	 * field label. A null label at one level falls through to the next.
	 */
	protected String getColLabel(final String key) {
		if (this.customizedColumns != null) {
			JSTableColumn column = this.customizedColumns.get(key);
			if (column != null && column.getLabel() != null) {
				return column.getLabel();
			}
		}
		if (this.availableColumns != null) {
			JSTableColumn column = this.availableColumns.get(key);
			if (column != null && column.getLabel() != null) {
				return column.getLabel();
			}
		}
		ColumnInfo columnInfo = getDefaultColumns().get(key);
		if (columnInfo != null && columnInfo.label != null) {
			return columnInfo.label;
		} else {
			return JSSharedUtil.getFieldLabel(getPrototypeName(), key);
		}
	}

	/**
	 * How many rows to request fully loaded: the height divided by the row height in integer
	 * division, plus 3. Example: height 214 and row height 20 give 10 + 3 = 13.
	 */
	protected final int getVisibleRowsCount() {
		if (this.table.getHeight() != 0) {
			return Math.round(this.table.getHeight() / getDefaultRowHeight()) + 3;
		} else {
			return Math.round(this.defaultTableHeight / getDefaultRowHeight()) + 3;
		}
	}

	protected int getDefaultRowHeight() {
		return JSTreeTableRow.getDefaultRowHeight();
	}

	public ArrayList<String> getVisibleFieldIds() {
		ArrayList<String> result = new ArrayList<String>();
		for (JSTableColumnModel<T> column : this.columnsModel.columns()) {
			if (column.isVisible()) {
				result.add(column.getId());
			}
		}
		return result;
	}

	public List<JSTreeTableRow<T>> getVisibleRows() {
		return this.table.getVisibleRows();
	}

	/**
	 * Like getVisibleFieldIds, plus the sidebar's forced columns even when hidden, so their values
	 * are still fetched.
	 */
	protected ArrayList<String> getFieldIds() {
		ArrayList<String> result = new ArrayList<String>();
		for (JSTableColumnModel<T> column : this.columnsModel.columns()) {
			if (column.isVisible()) {
				result.add(column.getId());
			}
		}
		if (this.sidebar != null) {
			for (ExtParameterColumns.ColumnInfo columnInfo : this.sidebar.getForcedTableColumns()) {
				if (!result.contains(columnInfo.id)) {
					result.add(columnInfo.id);
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Builds space-separated keys with "~" marking descending, appends the default keys, then
	 * removes the trailing space. Example: status ascending and created descending give "status
	 * ~created ~id".
	 */
	public String getSortingString() {
		List<JSTableColumnModel<T>> columns = this.columnsModel.sortingColumns();
		String sortingString = "";
		for (JSTableColumnModel<T> column : columns) {
			if (column.isAscendingSort()) {
				sortingString += column.getId() + " ";
			} else {
				sortingString += "~" + column.getId() + " ";
			}
		}
		sortingString = addDefaultSorting(sortingString);
		if (sortingString.length() != 0) {
			sortingString = sortingString.substring(0, sortingString.length() - 1);
		}
		return sortingString;
	}

	/**
	 * Appends each default key that the string does not already contain, as descending, followed
	 * by a space.
	 */
	@NotNull
	protected String addDefaultSorting(@NotNull String sortingString) {
		for (String key : getDefaultSortingKeys()) {
			if (!sortingString.contains(key)) {
				sortingString += "~" + key + " ";
			}
		}
		return sortingString;
	}

	public final JSTableColumnsModel<T> getColumnModel() {
		return this.columnsModel;
	}

	public final JTreeModel<T> getModel() {
		return this.model;
	}

	public final JSTreeTable getTable() {
		return this.table;
	}

	/**
	 * Leaving tree mode closes only the top-level nodes.
	 */
	public final void setTreeMode(final boolean treeMode) {
		this.treeMode = treeMode;
		if (this.table.isTreeMode() != treeMode) {
			this.table.setTreeMode(treeMode);
			if (!treeMode) {
				for (JTreeModelNode<T> jTreeModelNode : this.model.getRootNode().getChildren()) {
					jTreeModelNode.setOpen(false);
				}
			}
		}
	}

	public final boolean isTreeMode() {
		return this.table.isTreeMode();
	}

	public final void setHeight(final int tableHeight) {
		this.table.setHeight(tableHeight);
	}

	/**
	 * The search callback, when set, replaces the plain query rerun.
	 */
	public void refreshTable() {
		if (this.searchCallback != null) {
			this.searchCallback.callBack();
		} else {
			doQuery();
		}
	}

	public void updateTable(final String query) {
		this.actualQuery = query;
		doQuery();
	}

	/**
	 * Cancels any pending block of remaining rows first, so rows from the old result are not
	 * appended to the new one; progress then sends a null status.
	 */
	protected void doQuery() {
		clearLazyAddRowsTimer();
		startProgress();
		doQuery2();
	}

	/**
	 * The reply is ignored once the widget is no longer attached to its parents.
	 */
	protected void doQuery2() {
		this.itemsCount = 0;
		queryInstances(new RPCRegisteredCallback<JSUIOTableData>() {
			@Override
			public void callback(final JSUIOTableData data) {
				if (!JSUIOQueryTable.this.isRegisteredWithParents()) {
					return;
				}
				dataLoaded(data);
			}
		});
	}

	/**
	 * Requests the sort string and field ids; the visible row count sets how many items come back
	 * fully loaded.
	 */
	protected void queryInstances(final RPCCallback<JSUIOTableData> callback) {
		this.service.queryInstances(getPrototypeName(), this.scope, this.actualQuery, getSortingString(),
				getFieldIds(), getVisibleRowsCount(), true, callback);
	}

	@Override
	public Element getJDOM() {
		return this.table.getJDOM();
	}

	public void setListener(final Listener listener) {
		this.listener = listener;
	}

	protected void fireResultChanged(final String htmlText, final boolean first) {
		if (this.listener != null) {
			this.listener.resultChanged(htmlText, first);
		}
	}

	protected void fireLazyRowsCreated() {
		if (this.listener != null) {
			this.listener.lazyRowsCreated();
		}
	}

	/**
	 * The count is shown in bold. The singular message is used only for exactly 1, so 0 uses the
	 * plural one.
	 */
	public static void appendCountStatusHTML(final HTMLBuilder builder, final int count) {
		builder.appendHTML(count == 1 ? Localization
				.getString("form.query.oneItemFoundFlat", "<span style='font-weight:bold;'>" + count + "</span>")
				: Localization.getString("form.query.moreItemsFoundFlat",
						"<span style='font-weight:bold;'>" + count + "</span>"));
	}

	/**
	 * Scopes match when they are equal, or when both have the same non-null project id; changing
	 * scope within one project keeps the column caches.
	 */
	protected boolean isSameScopeForTableConfig(final IScope scope) {
		return JSSharedUtil.areEqual(this.scope, scope) || (this.scope != null && scope != null
				&& this.scope.getProjectId() != null && this.scope.getProjectId().equals(scope.getProjectId()));
	}

	public void setScope(final IScope scope) {
		if (!isSameScopeForTableConfig(scope)) {
			this.availableColumns = null;
			this.defaultColumnsParam = null;
			this.defaultSortingParam = null;
			this.availableColumnsRequested = false;
			this.tableColumnsDirty = true;
			this.tableSortingDirty = true;
		}
		this.scope = scope;
	}

	/**
	 * An empty list finishes at once, without a timer, and still fires lazyRowsCreated. Otherwise
	 * the next block runs 500 ms later unless the widget was detached. The stored timer lets
	 * doQuery cancel it and loadAll2 wait for it.
	 */
	protected void lazyAddRemainingRows(final List<String> remainingItemUris, final int fromIndex) {
		clearLazyAddRowsTimer();
		if (remainingItemUris.size() == 0) {
			lazyAddRemainingRows2(remainingItemUris, fromIndex);
		} else {
			this.lazyAddRowsTimer = JSContext.setJSTimeout(new IJSCallback() {
				@Override
				public void callBack() {
					if (!isRegisteredWithParents()) {
						return;
					}

					lazyAddRemainingRows2(remainingItemUris, fromIndex);
				}
			}, 500);
		}
	}

	protected boolean lazyAddRemainingRows2(final List<String> remainingItemUris, final int fromIndex) {
		List<JTreeModelNode<T>> rows = new ArrayList<JTreeModelNode<T>>();
		// Rows per step: 20 * 25 = 500 in MSIE, 100 * 25 = 2500 otherwise. Example: 6000 URIs take
		// the slices 0-2500, 2500-5000 and 5000-6000, each 500 ms apart.
		int blockCount = JSUtil.isMSIE ? 20 : 100;
		int endIndex = Math.min(remainingItemUris.size(), fromIndex + blockCount * 25);
		for (int i = fromIndex; i < endIndex; i++) {
			String uri = remainingItemUris.get(i);
			// These rows have no data yet; the model's data loader fetches it when needed.
			rows.add(createNodeForRemaining(uri));
		}
		this.model.getRootNode().addChildren(rows);
		if (endIndex < remainingItemUris.size()) {
			lazyAddRemainingRows(remainingItemUris, endIndex);
			return false;
		} else {
			// Cleared before finishing, so a waiting loadAll2 sees that all rows exist.
			this.lazyAddRowsTimer = null;
			this.table.dynamiclyLoadData();

			fireLazyRowsCreated();
			return true;
		}
	}

	protected abstract JTreeModelNode<T> createNodeForRemaining(String uri);

	protected void clearLazyAddRowsTimer() {
		if (this.lazyAddRowsTimer != null) {
			this.lazyAddRowsTimer.cancel();
			this.lazyAddRowsTimer = null;
		}
	}

	/**
	 * Refreshes only nodes that already hold data; empty nodes get current data when first loaded.
	 */
	public void instancesUpdated(final Set<String> uris) {
		loadNodesData2(getNodesForURIs(uris), null);
	}

	/**
	 * Node labels are object URIs; the visitor walks the whole tree.
	 */
	public List<JTreeModelNode<T>> getNodesForURIs(final Set<String> uris) {
		final List<JTreeModelNode<T>> nodes = new ArrayList<JTreeModelNode<T>>();
		this.model.getRootNode().accept(new JTreeModelNode.IVisitor<T>() {
			@Override
			public boolean visit(final JTreeModelNode<T> node) {
				String uri = node.getLabel();
				if (uris.contains(uri) && node.getData() != null) {
					nodes.add(node);
				}
				return true;
			}
		});
		return nodes;
	}

	/**
	 * Nodes are collected first and removed afterwards, so the tree does not change while the
	 * visitor walks it.
	 */
	public void instancesDeleted(final Set<String> uris) {
		final List<JTreeModelNode<T>> nodesToRemove = new ArrayList<JTreeModelNode<T>>();
		this.model.getRootNode().accept(new JTreeModelNode.IVisitor<T>() {
			@Override
			public boolean visit(final JTreeModelNode<T> node) {
				String uri = node.getLabel();
				if (uris.contains(uri)) {
					nodesToRemove.add(node);
				}
				return true;
			}
		});
		for (JTreeModelNode<T> node : nodesToRemove) {
			node.getParent().removeChild(node);
		}
	}

	/**
	 * Only labels that look like URIs are requested. Reply items are assigned to the nodes by
	 * position; nodes beyond the reply keep their data. A null item leaves the node without data
	 * and its selectable state unchanged. The status line is then rendered again, because the
	 * loaded count changed.
	 */
	protected void loadNodesData2(final List<JTreeModelNode<T>> nodes, final RPCCallback callback) {
		if (!isRegisteredWithParents()) {
			return;
		}
		ArrayList<String> uris = new ArrayList<String>();
		for (JTreeModelNode<T> jTreeModelNode : nodes) {
			if (isNodeUri(jTreeModelNode.getLabel())) {
				uris.add(jTreeModelNode.getLabel());
			}
		}
		RPCRegisteredCallback callback2 = new RPCRegisteredCallback(callback) {
			@Override
			public void callback(final Object data) {
				if (!JSUIOQueryTable.this.isRegisteredWithParents()) {
					return;
				}
				List<T> list = (List<T>) data;
				Iterator<T> listIter = list.iterator();
				for (JTreeModelNode<T> nodesNext : nodes) {
					if (listIter.hasNext()) {
						IJSUIObject iterNext = (IJSUIObject) listIter.next();
						nodesNext.setData(createNodeData(iterNext));
						if (iterNext != null) {
							nodesNext.setSelectable(!iterNext.cannotRead());
						}
					}
				}
				updateStatusRow(false);
				executeParentCallback(data);
			}
		};
		loadNodesData3(uris, callback2);
	}

	protected boolean isNodeUri(@NotNull final String nodeLabel) {
		return nodeLabel.startsWith("subterra:"); //$NON-NLS-1$
	}

	/**
	 * Loads the current field ids for the given URIs.
	 */
	protected void loadNodesData3(final ArrayList<String> uris, final RPCCallback<ArrayList<IJSUIObject>> callback) {
		this.service.loadInstances(uris, getFieldIds(), null, true, callback);
	}

	/**
	 * Fully loaded items become rows with data, selectable when readable. Example: 13 full items
	 * and 487 remaining URIs give itemsCount 500; the status renders with first true, then the
	 * remaining rows are added from index 0.
	 */
	protected void dataLoaded(final JSUIOTableData data) {
		JTreeModelNode<T> root = this.model.getRootNode();
		List<JTreeModelNode<T>> rows = new ArrayList<JTreeModelNode<T>>();
		for (IJSUIObject wi : data.fullLoadedItems) {
			rows.add(new JTreeModelNode<T>(wi.getUri(), "", "", !wi.cannotRead(), null, true, createNodeData(wi), this.childLoader));
		}
		if (data.remainingItemUris.size() > 0) {
			// Installed only when there are remaining rows; otherwise the loader from an earlier
			// query stays set.
			this.model.setDataLoader(new JTreeModel.NodeDataLoader<T>() {
				@Override
				public void loadNodesData(final List<JTreeModelNode<T>> nodes, final RPCCallback callback) {
					JSUIOQueryTable.this.loadNodesData2(nodes, callback);
				}
			});
		}
		this.table.setColumnsTooltips(data.columnTooltips);
		root.setChildren(rows);
		this.itemsCount = data.fullLoadedItems.size() + data.remainingItemUris.size();
		this.hardLimitApplied = data.hardLimitApplied;
		this.hardLimit = data.hardLimit;
		updateStatusRow(true);
		lazyAddRemainingRows(data.remainingItemUris, 0);
	}

	protected boolean supportTwoLineStatus() {
		return false;
	}

	/**
	 * The "more items" text, the loaded count and the load-all or cancel link appear only while
	 * loadedCount is below both itemsCount and the limit. Two-line mode also puts a tooltip on the
	 * block and shows loaded/total while loading. Example: 500 items, 13 loaded and a limit of
	 * 1000 give count, "13 loaded" and a load-all link.
	 */
	protected void updateStatusRow(final boolean first) {
		HTMLBuilder builder = new HTMLBuilder();
		int limit = getLoadAllLimit();
		int loadedCount = getLoadedCount();
		if (supportTwoLineStatus()) {
			builder.appendElementStart("div", null, null, "title=\"" + getStatusRowTooltip(loadedCount, limit) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
			if (loadedCount > 0) {
				if (loadedCount < this.itemsCount && loadedCount < limit) {
					builder.appendText(Localization.getString("form.query.moreItemsFoundFlat",
							(this.loadAllStarted ? loadedCount + "/" : "") + this.itemsCount));
					appendLimited(builder);
					builder.appendHTML("<br/>"); //$NON-NLS-1$
					if (this.loadAllStarted) {
						appendCancelLoadAllAction(builder);
					} else {
						appendLoadAllAction(builder, limit);
					}
				} else {
					appendCountStatusHTML(builder);
					appendLimited(builder);
				}
			} else {
				appendCountStatusHTML(builder);
				appendLimited(builder);
			}
			builder.appendElementEnd("div"); //$NON-NLS-1$
		} else {
			appendCountStatusHTML(builder);
			appendLimited(builder);
			if (loadedCount > 0) {
				builder.appendText(", "); //$NON-NLS-1$
				if (loadedCount < this.itemsCount && loadedCount < limit) {
					builder.appendText(" " + Localization.getString("form.query.loadedWorkItems", (loadedCount + "")) //$NON-NLS-1$ //$NON-NLS-2$
							+ ", ");
					if (this.loadAllStarted) {
						builder.appendText(Localization.getString("definition.loadingBig"));
						appendCancelLoadAllAction(builder);
					} else {
						appendLoadAllAction(builder, limit);
					}
				} else {
					builder.appendText(" " + Localization.getString("form.query.loadedWorkItems", (loadedCount + ""))); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		fireResultChanged(builder.toString(), first);
	}

	/**
	 * Adds "(limited)" with the hard limit in its tooltip, only when the server capped the result.
	 */
	private void appendLimited(final HTMLBuilder builder) {
		if (this.hardLimitApplied) {
			builder.appendElementStart("span", null, "white-space:nowrap;", //$NON-NLS-1$ //$NON-NLS-2$
					"title=\"" + Localization.getString("form.query.limited.tooltip", this.hardLimit + "") + "\"");
			builder.appendText(" ("); //$NON-NLS-1$
			builder.appendText(Localization.getString("form.query.limited")); //$NON-NLS-1$
			builder.appendText(")"); //$NON-NLS-1$
			builder.appendElementEnd("span"); //$NON-NLS-1$
		}
	}

	/**
	 * Example: 13 loaded, 5000 items and a limit of 1000 give the loading-limit tooltip with 13,
	 * 5000 and 1000. Once nothing more can load, the single or plural "no loading" text depends on
	 * itemsCount being below 2.
	 */
	private String getStatusRowTooltip(final int loadedCount, final int limit) {
		if (loadedCount > 0) {
			if (loadedCount < this.itemsCount && loadedCount < limit) {
				if (this.itemsCount < limit) {
					return Localization.getString("form.query.loadingTooltip", loadedCount + "", this.itemsCount + ""); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					return Localization.getString("form.query.loadingLimitTooltip", loadedCount + "", //$NON-NLS-1$ //$NON-NLS-2$
							this.itemsCount + "", limit + ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				if (this.itemsCount < 2) {
					return Localization.getString("form.query.noLoadingSingleTooltip", this.itemsCount + ""); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					return Localization.getString("form.query.noLoadingTooltip", this.itemsCount + ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} else {
			if (this.itemsCount < 2) {
				return Localization.getString("form.query.noLoadingSingleTooltip", this.itemsCount + ""); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				return Localization.getString("form.query.noLoadingTooltip", this.itemsCount + ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * The click only clears the flag and re-renders; the running loop stops at its next check.
	 */
	private void appendCancelLoadAllAction(final HTMLBuilder builder) {
		if (this.cancelLoadAllHandler == null) {
			this.cancelLoadAllHandler = registerEventHandler("click", new IJSEventHandler() {

				@Override
				public void handleEvent(final Event event, final Node target) {
					JSUIOQueryTable.this.loadAllStarted = false;
					updateStatusRow(false);
				}
			}, false);
		}
		builder.appendText(" ("); //$NON-NLS-1$
		builder.appendElementStart("span", null, "text-decoration:underline;cursor:pointer", null, //$NON-NLS-1$ //$NON-NLS-2$
				false, this.cancelLoadAllHandler, null, null);
		builder.appendText(Localization.getString("definition.cancel"));
		builder.appendHTML("</span>"); //$NON-NLS-1$
		builder.appendText(")"); //$NON-NLS-1$
	}

	protected void appendCountStatusHTML(final HTMLBuilder builder) {
		appendCountStatusHTML(builder, this.itemsCount);
	}

	/**
	 * The load-all cap comes from the workbench's initial data.
	 */
	protected int getLoadAllLimit() {
		return Workbench.getInstance().getInitData().loadAllLimit;
	}

	/**
	 * Reads "load all" when every item fits under the limit, otherwise "load first".
	 */
	private void appendLoadAllAction(final HTMLBuilder builder, final int limit) {
		if (this.loadAllHandler == null) {
			this.loadAllHandler = registerEventHandler("click", new IJSEventHandler() {

				@Override
				public void handleEvent(final Event event, final Node target) {
					loadAll();
				}
			}, false);
		}
		builder.appendElementStart("span", null, "text-decoration:underline;cursor:pointer", null, false, //$NON-NLS-1$ //$NON-NLS-2$
				this.loadAllHandler, null, null);
		if (this.itemsCount < limit) {
			builder.appendText(Localization.getString("form.query.loadAll"));
		} else {
			builder.appendText(Localization.getString("form.query.loadFirst"));
		}
		builder.appendHTML("</span>"); //$NON-NLS-1$
	}

	/**
	 * A second call while loading is ignored.
	 */
	public void loadAll() {
		if (this.loadAllStarted) {
			return;
		}
		this.loadAllStarted = true;
		updateStatusRow(false);
		loadAll2();
	}

	/**
	 * While remaining rows are still being appended it checks again every 600 ms, so block loading
	 * sees every node.
	 */
	protected void loadAll2() {
		if (this.lazyAddRowsTimer != null) {
			JSContext.setJSTimeout(new IJSCallback() {
				@Override
				public void callBack() {
					loadAll2();
				}
			}, 600);
		} else {
			if (this.loadAllStarted) {
				loadAll3();
			} else {
				loadAllFinished();
			}
		}
	}

	/**
	 * Blank rows for all blocks are rendered first, then the flag is checked again in case the run
	 * was cancelled.
	 */
	protected void loadAll3() {
		this.table.renderBlankRowsForAllBlocks();
		if (this.loadAllStarted) {
			loadAll4();
		} else {
			loadAllFinished();
		}

	}

	/**
	 * Loads up to 50 empty nodes per request and calls itself again when each reply arrives. Above
	 * the limit, the block shrinks to what the limit allows. Example: limit 1000 with 980 loaded
	 * gives a block of 20; with 1000 loaded the block is 0, so the loop stops.
	 */
	protected void loadAll4() {
		int blockLimit = 50;
		int limit = getLoadAllLimit();
		if (this.itemsCount > limit) { // limit is smaller than itemsCount
			int remaining = limit - getLoadedCount(); // number of rows which is possible to load with limit
			blockLimit = Math.min(remaining, 50);
			if (loadAllLimitUsed()) {
				stopLoadAll();
				return;
			}
		}
		final List<JTreeModelNode<T>> nodes = new ArrayList<JTreeModelNode<T>>();
		if (blockLimit > 0) {
			findNodesToLoad(nodes, blockLimit);
		}
		// With no empty nodes left, or after a cancel, the loop ends.
		if (nodes.size() > 0 && this.loadAllStarted) {
			loadNodesData2(nodes, new RPCRegisteredCallback() {
				@Override
				public void callback(final Object data) {
					loadAll4();
				}
			});
		} else {
			stopLoadAll();
		}
	}

	private void stopLoadAll() {
		this.loadAllStarted = false;
		updateStatusRow(false);
		loadAllFinished();
	}

	/**
	 * The root is excluded by the parent check. Nodes without data are taken in visiting order
	 * until blockLimit is reached.
	 */
	private void findNodesToLoad(final List<JTreeModelNode<T>> nodes, final int blockLimit) {
		this.model.getRootNode().accept(new JTreeModelNode.IVisitor() {

			@Override
			public boolean visit(final JTreeModelNode node) {

				if (node.getParent() != null && node.getData() == null && nodes.size() < blockLimit) {
					nodes.add(node);
				}
				return true;
			}
		});
	}

	/**
	 * Hook called when a load-all run ends, whether it finished or was cancelled.
	 */
	protected void loadAllFinished() {
	}

	/**
	 * Hook for subclasses; returning true makes loadAll4 stop before loading when itemsCount
	 * exceeds the limit.
	 */
	protected boolean loadAllLimitUsed() {
		return false;
	}

	/**
	 * Counts every node with data in the whole tree on each call. The one-element array lets the
	 * anonymous visitor change the count.
	 */
	protected int getLoadedCount() {
		final int[] result = new int[1];
		result[0] = 0;
		this.model.getRootNode().accept(new JTreeModelNode.IVisitor() {
			@Override
			public boolean visit(final JTreeModelNode node) {
				if (node.getData() != null) {
					result[0]++;
				}
				return true;
			}
		});
		return result[0];
	}

	/**
	 * Rows store the object itself unless a subclass wraps it.
	 */
	@SuppressWarnings("unchecked")
	protected T createNodeData(final IJSUIObject object) {
		return (T) object;
	}

	/**
	 * Only the URL sorting is exposed as a plain parameter.
	 */
	@Override
	public Map<String, String> getParameters() {
		HashMap<String, String> result = new HashMap<String, String>();
		if (this.sortingFromNormalParameter != null) {
			result.put("sorting", this.sortingFromNormalParameter);
		}
		return result;
	}

	/**
	 * A null map changes nothing. A missing or empty "sorting" value clears the stored string but
	 * keeps the current sort columns.
	 */
	@Override
	public void setParameters(final PortalSiteContext context, final String subPath,
			final Map<String, String> parameters) {
		if (parameters == null) {
			return;
		}
		String sorting = parameters.get("sorting");
		if (sorting != null && sorting.length() > 0) {
			this.sortingFromNormalParameter = sorting;
			setSortingFromNormalParameter();
		} else {
			this.sortingFromNormalParameter = null;
		}
	}

	/**
	 * Parses space-separated keys, with "~" for descending: "status ~created" gives status
	 * ascending and created descending. Unknown keys create a visible column that is added to the
	 * columns list. Empty tokens and a lone "~" are skipped.
	 */
	protected void setSortingFromNormalParameter() {
		this.tableSortingDirty = false;
		this.columnsModel.sortingColumns().clear();
		String sortingString = this.sortingFromNormalParameter;

		for (String sort : JSSharedUtil.splitStringSimple(sortingString, " ")) {
			if (sort == null || sort.isEmpty()) {
				continue;
			}
			boolean descending = sort.startsWith("~");
			if (descending) {
				sort = sort.substring(1);
			}
			if (sort.isEmpty()) {
				continue;
			}
			JSTableColumnModel<T> columnModel = addSortColumn(sort, !descending, null, true);
			if (columnModel != null && !this.columnsModel.columns().contains(columnModel)) {
				this.columnsModel.columns().add(columnModel);
			}
		}
	}

	@Override
	public void setParametersChangedCallback(final IJSCallback callback) {
		this.parametersCallback = callback;
	}

	@Override
	public boolean checkDiscardChanges() {
		return true;
	}

	@Override
	public boolean areThereUnsavedChanges() {
		return false;
	}

	public ITableIterator getTableIterator() {
		return this.table.getTableIterator();
	}

	public void setSearchCallback(final IJSCallback callback) {
		this.searchCallback = callback;
	}

	public String getHeaderStaticId() {
		return null;
	}

	public String getStaticId() {
		return null;
	}

	/**
	 * The static ids must be set before the table renders.
	 */
	@Override
	public void render(final IHTMLJsBuilder builder) {
		this.table.setHeaderStaticId(getHeaderStaticId());
		this.table.setStaticId(getStaticId());
		this.table.render(builder);
	}

	/**
	 * Wraps the caller's callback in a registered one that passes the result on.
	 */
	protected void loadAvailableColumns(final RPCCallback<ColumnsConfiguration> callBack) {
		this.wiService.getAvailableColumnsAndConfigurations(getPrototypeName(), this.scope,
				new RPCRegisteredCallback<ColumnsConfiguration>(callBack) {

			@Override
			public void callback(final ColumnsConfiguration result) {
				executeParentCallback(result);
			}

		});
	}

	/**
	 * These actions are not supported by this base table and throw.
	 */
	@Override
	public void executePrintAction() {
		throw new UnsupportedOperationException("Print action not supported.");
	}

	@Override
	public void executeExportAction() {
		throw new UnsupportedOperationException("Export action not supported.");
	}

	@Override
	public void executeCustomizeTableAction() {
		getTable().showConfigurationManager();
	}

	@Override
	public void executeCancelAction() {
		throw new UnsupportedOperationException("Cancel action not supported.");
	}

	@Override
	public void executeCleanAction() {
		throw new UnsupportedOperationException("Clean action not supported.");
	}

	/**
	 * A null status tells the listener that a query is running.
	 */
	protected void startProgress() {
		this.table.startProgress();
		fireResultChanged(null, false);
	}

	public void scrollToFirstSelectedNode() {
		this.table.scrollToFirstSelectedNode();
	}

	/**
	 * Removes the column only when it is first, and also drops it from sorting.
	 */
	protected boolean removeColumnIfFirst(final String key) {
		List<JSTableColumnModel<T>> columns = this.columnsModel.columns();
		if (!columns.isEmpty()) {
			JSTableColumnModel<T> firstColumn = columns.iterator().next();
			if (key.equals(firstColumn.getId())) {
				columns.remove(firstColumn);
				this.columnsModel.sortingColumns().remove(firstColumn);
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the visible columns with widths and sortability, leaving labels null, plus the sort
	 * order, and hands them to saveConfigForUser.
	 */
	protected void handleColumnChanged() {
		ArrayList<JSTableColumn> columns = new ArrayList<JSTableColumn>();
		for (JSTableColumnModel<T> column : this.table.getColumnsModel().columns()) {
			if (column.isVisible()) {
				columns.add(new JSTableColumn(column.getId(), null, column.getWidth(), column.isSortable(), true));
			}
		}

		ArrayList<JSTableSortColumn> sortingColumns = new ArrayList<JSTableSortColumn>();
		for (JSTableColumnModel<T> column : this.table.getColumnsModel().sortingColumns()) {
			sortingColumns.add(new JSTableSortColumn(column.getId(), column.isAscendingSort()));
		}
		saveConfigForUser(columns, sortingColumns);
	}

	/**
	 * Clearing the URL sorting lets the given sorting apply. The table is customized first, then
	 * saved, then queried again.
	 */
	public void updateAndSaveTableData(final ArrayList<JSTableColumn> columns,
			final ArrayList<JSTableSortColumn> sortingColumns) {
		this.sortingFromNormalParameter = null;
		customizeTable(columns, sortingColumns);
		saveConfigForUser(columns, sortingColumns);
		refreshTable();
	}

	public boolean supportSaveDefault() {
		return supportsSaveAsDefault();
	}

	public String getProtoName() {
		return getPrototypeName();
	}

	/**
	 * Restores the defaults without saving them.
	 */
	public void updateTableDataToDefault() {
		resetTable();
		refreshTable();
	}

	/**
	 * Comes from the last available-columns reply, unless it was set directly.
	 */
	public List<ContextConfigurationEntry> getSavedConfigurations() {
		return this.savedConfigurations;
	}

	public void setSavedCofigurations(final List<ContextConfigurationEntry> savedConfigurations) {
		this.savedConfigurations = savedConfigurations;
	}

}
