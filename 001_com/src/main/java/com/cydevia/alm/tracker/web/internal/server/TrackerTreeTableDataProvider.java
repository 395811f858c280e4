/*
 * Serves work item data for a tracker tree table: it builds trees of work items with TreeCreator,
 * converts them into WITreeNode structures with a capped number of fully loaded items, renders
 * print HTML for table, tree and multiedit views, and saves tree-edit changes. Each public method
 * that takes a callback runs its synchronous overload inside
 * TransactionalExecuter.executeInTransaction and passes the result to the callback. When field ids
 * or sorting are missing, they come from the table configuration read for the scope. The data and
 * tracker services and both tree limits are static and set once at class load. A save runs in a
 * fixed order: the items are saved first while the NEW_WI: URIs are mapped to real ones, then
 * module removals and structure are applied, then linked work items are written in a second pass.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.Module;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.tree.TreeCreator;
import com.cydevia.alm.tracker.web.internal.server.tree.TreeNode;
import com.cydevia.alm.tracker.web.internal.server.tree.TreeQuery;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.TableConfig;
import com.cydevia.alm.tracker.web.internal.shared.tree.TreeeditData;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeData;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeNode;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.server.TransformerContext;
import com.cydevia.portal.server.renderers.TableRenderer;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.server.transformer.RevisionTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.navigation.ExtParameterColumns;
import com.cydevia.portal.shared.navigation.ExtParameterSorting;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TrackerTreeTableDataProvider {
    /**
     * Read once from a system property, with 10000 given to ObjectHelper.getInt as the fallback.
     * In queryWorkitemsImpl, a query without a module whose root count exceeds this builds only
     * this many roots and marks the result as trimmed, unless the soft limit was accepted.
     */
    private static final int WI_TREE_HARD_LIMIT = ObjectHelper.getInt(System.getProperty("com.cydevia.ui.treeTable.hardLimit"), 10000);
    /**
     * With a fallback of 1000. A query without a module that exceeds this while displayTree is
     * false returns no nodes at all. When acceptSoftLimit is set, the tree is built with at most
     * this many roots.
     */
    private static final int WI_TREE_SOFT_LIMIT = ObjectHelper.getInt(System.getProperty("com.cydevia.ui.treeTable.softLimit"), 1000);
    private static final Logger logger = Logger.getLogger(TrackerTreeTableDataProvider.class);
    /**
     * Both services are looked up from the platform during static initialisation, so the platform
     * must be available before this class is first touched.
     */
    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    /**
     * Passed as the noValueFieldIds argument to the instance loads in tree edit, light edit and
     * node loading.
     */
    private static List<String> noValueFieldIds = Arrays.asList(new String[] {
    	"workRecords",
    	"comments",
    	"approvals"});
    /**
     * Loaded as the editable part of a light-edit item; the same list is removed from, or passed
     * as the exclusion argument to, the matching read-only load so that the two loads split the
     * fields between them.
     */
    private static List<String> fieldsToBeLoadedForLightEdit = Arrays.asList(new String[] {
    	"title",
    	"description",
    	"linkedWorkItems",
    	"comments",
    	"attachments",
    	"hyperlinks",
    	"linkedRevisions"});

    /**
     * Only static members; instances are never created.
     */
    private TrackerTreeTableDataProvider() {
    }

    /**
     * Runs the full query in a transaction and passes null for noValueFieldIds.
     */
    public static void queryWorkitems(
    		final IScope scope,
    		final WITreeQuery query,
    		final List fieldIds,
    		final int fullLoadCount,
    		final boolean readOnly,
    		final boolean displayTree,
    		final boolean acceptSoftLimit,
    		final String uiRole,
    		final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
			@Override
			public void run() {
		    	callback.callback(queryWorkitems(scope, query, fieldIds, null, fullLoadCount, readOnly, displayTree, acceptSoftLimit, uiRole));
			}});
    }

    /**
     * Multiedit print output, wrapped by decoratePrintTable in a bordered div.
     */
    public static String getMultieditPrintData(
				final IScope scope,
				final WITreeQuery query,
		        final List<String> visibleFieldIds,
		        final boolean isIE,
				final int browserVersion,
				final boolean outlineMode) {
    	return decoratePrintTable(getMultieditPrintData2(scope, query, visibleFieldIds, isIE, browserVersion, outlineMode));
    }

    /**
     * The wrapper draws only the top and left borders; the bottom and right ones are set to none.
     */
    private static String decoratePrintTable(String tableSource) {
        HTMLBuilder builder = new HTMLBuilder();
        builder.appendElementStart("div", null, "border: 1px #D2D7DA solid; border-bottom: none; border-right: none;", null);
        builder.appendHTML(tableSource);
        builder.appendElementEnd("div");
        return builder.toString();
    }

    /**
     * Builds the multiedit print table; flat queries go through the generic table provider, all
     * others through the tree query and recursive row rendering.
     */
    private static String getMultieditPrintData2(
				final IScope scope,
				final WITreeQuery query,
		        final List<String> visibleFieldIds,
		        final boolean isIE,
				final int browserVersion,
				final boolean outlineMode) {
    	HTMLBuilder builder = new HTMLBuilder(isIE, !isIE, browserVersion);
    	// An empty JSWorkItem that is used only to emit the table start, header row and table end
    	// around the data rows.
    	JSWorkItem fakeWI = new JSWorkItem();
        fakeWI.renderTableStart(builder);
        fakeWI.renderMultieditTableHeaderRow(builder, visibleFieldIds);
    	// A copy, so adding "type" for the query does not change the caller's visible columns,
    	// which still drive the header and cells.
    	List<String> queryFieldIds = new ArrayList<String>(visibleFieldIds);
        if (!queryFieldIds.contains("type")) {
        	queryFieldIds.add("type");
        }
        // The thread-local context may be null, in which case no printing flag is set. When it
        // exists, the flag stays set for the whole render and is cleared in finally even if the
        // query throws.
        TransformerContext transformerContext = TransformerContext.getLocalInstance();
		try {
			if (transformerContext != null) {
				transformerContext.isPrinting = true;
			}
			if (query.flat) {
				JSUIOTableData data = PObjectTableDataProvider.queryInstances("WorkItem", query.query, query.sorting, queryFieldIds, Collections.EMPTY_LIST, -1, true, scope, null);
				renderMultiEditStructure(data, visibleFieldIds, builder);
			}
			else {
				// The same list is passed as fieldIds and noValueFieldIds, with fullLoadCount 0,
				// so the converter loads no item data (its size < 0 test never passes). Each row
				// later reloads its object by URI. displayTree is true, so the soft-limit cut-off
				// does not empty the result.
				WITreeData data = queryWorkitems(scope, query, queryFieldIds, queryFieldIds, 0, false, true, false, null);
				// A synthetic parent whose children are the roots, so TreeNodeDescriptor can work
				// out sibling flags for top-level rows too.
				WITreeNode fakeParentNode = new WITreeNode();
				fakeParentNode.children = data.treeNodes;
				renderMultiEditTreeStructure(data.treeNodes, fakeParentNode, new TreeBranchingDescriptor(), 0, visibleFieldIds, builder, outlineMode, query.moduleStructure);
			}
	        fakeWI.renderTableEnd(builder);			
			return builder.toString();
		}
		finally {
			if (transformerContext != null) {
				transformerContext.isPrinting = false;
			}
		}
    }

    /**
     * Flat rows get an adaptor whose isTreeNode is false, so they render without tree branch
     * decoration.
     */
    private static void renderMultiEditStructure(JSUIOTableData data, final List<String> visibleFieldIds, IHTMLBuilder builder) {
		for (IJSUIObject jsWI : data.fullLoadedItems) {
			((JSWorkItem)jsWI).renderMultieditTableDataRow(builder, new JSWorkItem.TreeNodeDescriptorAdaptor(){
				@Override
				public boolean isTreeNode()
				{
					return false;
				}
				}, visibleFieldIds, true, false, false);
		}
    }

    /**
     * Describes one row's place in the tree for rendering. Sibling and child flags are fixed at
     * construction, while isParentBranchOpen reads the shared TreeBranchingDescriptor each time it
     * is called.
     */
    private static class TreeNodeDescriptor implements JSWorkItem.ITreeNodeDescriptor {
        private final boolean precedingSibling;
        private final boolean followingSibling;
        private final boolean children;
        private final int depth;
		private final TreeBranchingDescriptor tbd;

		public TreeNodeDescriptor(WITreeNode node, WITreeNode parent, TreeBranchingDescriptor tbd, int depth) {
			this.tbd = tbd;
            this.depth = depth;
            if (parent == null) {
            	precedingSibling = false;
            	followingSibling = false;
            }
            else {
            	// indexOf returns the first matching position. For example, with three children
            	// and the node at index 1, both sibling flags are true; at index 0 only
            	// followingSibling is true; at index 2 only precedingSibling is true.
            	int nodeIndex = parent.children.indexOf(node);
            	precedingSibling = nodeIndex > 0;
            	followingSibling = nodeIndex < parent.children.size() - 1;
            }
            // A null children list and an empty one both count as having no children.
            children = node.children != null && !node.children.isEmpty();
		}

		@Override
		public int getDepth() {
			return depth;
		}

		@Override
		public boolean hasPrecedingSibling() {
			return precedingSibling;
		}

		@Override
		public boolean hasFollowingSibling() {
			return followingSibling;
		}

		@Override
		public boolean hasChildren() {
			return children;
		}

		@Override
		public boolean isTreeNode() {
			return true;
		}

		@Override
		public boolean isParentBranchOpen(int depth) {
			return tbd.isBranchOpened(depth);
		}
    }

    /**
     * Holds, per depth, whether more siblings follow at that depth, so deeper rows can decide
     * whether to draw an ancestor's continuing branch line.
     */
    private static class TreeBranchingDescriptor {

		private List<Boolean> branchesOpened;

    	public TreeBranchingDescriptor() {
    		branchesOpened = new LinkedList<Boolean>();
		}

		public void setBranchOpened(boolean isOpened, int level) {
    		if (level < 0) {
    			throw new IllegalArgumentException("Illegal branch level " + level);
    		}
    		// List.add(index, value) inserts at that position and shifts later entries; a level
    		// greater than the current list size throws IndexOutOfBoundsException.
    		branchesOpened.add(level, isOpened);
    	}

    	public boolean isBranchOpened(int level) {
    		// get throws for a level at or beyond the list size; a stored null reads as false.
    		Boolean opened = branchesOpened.get(level);
			return opened == null ? false : opened;
    	}
    }

    /**
     * Multiedit rendering, depth first: each node's row is written before its children, with depth
     * growing by one per recursion.
     */
    private static void renderMultiEditTreeStructure(List<WITreeNode> nodes, WITreeNode parent, TreeBranchingDescriptor tbd, int depth, List<String> visibleFieldIds, HTMLBuilder builder, boolean outlineMode, boolean moduleStructure) {
        List<String> transformFieldIds = new ArrayList<String>(visibleFieldIds);
        if (!transformFieldIds.contains("type")) {
        	transformFieldIds.add("type");
        }
        // An explicit iterator is used so that hasNext can tell whether the current node is the
        // last of its siblings.
        for (Iterator<WITreeNode> iter = nodes.iterator(); iter.hasNext();) {
            WITreeNode node = iter.next();
            JSWorkItem.ITreeNodeDescriptor nodeDescriptor = new TreeNodeDescriptor(node, parent, tbd, depth);
            IPObject object = null;
            try {
                // A malformed URI is only logged; object stays null, so the instanceof check below
                // skips the node and its whole subtree. Non-work-item objects are skipped the same
                // way.
                object = dataService.getInstance(SubterraURI.getSubterraURI(node.uri));
            } catch (URISyntaxException e) {
                logger.error(e.getMessage(), e);
            }
            if (object instanceof IWorkItem) {
                IWorkItem wi = (IWorkItem) object;
                WorkitemTransformer tr = new WorkitemTransformer(wi);
                JSWorkItem jsWI = (JSWorkItem) tr.transformToJS(transformFieldIds, false, null, null, true, false, null);
                jsWI.renderMultieditTableDataRow(builder, nodeDescriptor, visibleFieldIds, false, outlineMode, moduleStructure);
                if (node.children != null) {
                	// Here the flag for this depth is recorded only just before descending, after
                	// the node's own row is written, so the children see whether their parent has
                	// later siblings.
                	tbd.setBranchOpened(iter.hasNext(), depth);
                	renderMultiEditTreeStructure(node.children, node, tbd, depth + 1, visibleFieldIds, builder, outlineMode, moduleStructure);
                }
            }
         }
    }

	/**
	 * Flat table print: the rows come from TableRenderer, with the printing flag set around the
	 * call.
	 */
	public static String getTablePrintData(
			final IScope scope,
			final String query,
			final String sortingString,
	        final List<String> visibleFieldIds) {
	    	return decoratePrintTable(getTablePrintData2(scope, query, sortingString, visibleFieldIds));
	}

	private static String getTablePrintData2(
			final IScope scope,
			final String query,
			final String sortingString,
	        final List<String> visibleFieldIds
	        ) {
		// Same thread-local printing flag handling as in getMultieditPrintData2, reset in finally.
		TransformerContext transformerContext = TransformerContext.getLocalInstance();
		try {
			if (transformerContext != null) {
				transformerContext.isPrinting = true;
			}
	    	return TableRenderer.renderTable("WorkItem", scope, query, visibleFieldIds, sortingString, false, true);
		}
		finally {
			if (transformerContext != null) {
				transformerContext.isPrinting = false;
			}
		}
	}

    /**
     * Tree print: a read-only tree rendered with branch decoration, then wrapped in the bordered
     * div.
     */
    public static String getTreePrintData(
			final IScope scope,
			final WITreeQuery query,
	        final List<String> visibleFieldIds
	        ) {
    	return decoratePrintTable(getTreePrintData2(scope, query, visibleFieldIds));
    }

    private static String getTreePrintData2(
			final IScope scope,
			final WITreeQuery query,
	        final List<String> visibleFieldIds
	        ) {
    	HTMLBuilder builder = new HTMLBuilder();
    	// Starts empty; the query adds the default fields to it, and fullLoadCount 0 means no item
    	// data is loaded, because renderTreeStructure transforms each object itself.
    	List<String> queryFieldIds = new ArrayList<String>();
        WITreeData data = queryWorkitems(scope, query, queryFieldIds, queryFieldIds, 0, false, true, false, null);
        WITreeNode fakeParentNode = new WITreeNode();
        fakeParentNode.children = data.treeNodes;
    	JSWorkItem fakeWI = new JSWorkItem();
        fakeWI.renderTableStart(builder);
        fakeWI.renderTableHeaderRow(builder, visibleFieldIds, false);
        renderTreeStructure(data.treeNodes, fakeParentNode, new TreeBranchingDescriptor(), 0, visibleFieldIds, builder, query.moduleStructure);
        fakeWI.renderTableEnd(builder);
		return builder.toString();
    }

    private static void renderTreeStructure(List<WITreeNode> nodes, WITreeNode parent, TreeBranchingDescriptor tbd, int depth, List<String> visibleFieldIds, HTMLBuilder builder, boolean moduleStructure)
    {
        // Field ids needed to render the visible columns, as computed by TableRenderer for work
        // items.
        List<String> transformFieldIds = TableRenderer.getNeededFieldIs("WorkItem", visibleFieldIds);
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            WITreeNode node = (WITreeNode) iter.next();
            // Unlike the multiedit renderer, the flag is set before every node, so this node's row
            // already sees whether siblings follow at its own depth.
            tbd.setBranchOpened(iter.hasNext(), depth);
            JSWorkItem.ITreeNodeDescriptor nodeDescriptor = new TreeNodeDescriptor(node, parent, tbd, depth);
            IPObject object = null;
            try {
                object = dataService.getInstance(SubterraURI.getSubterraURI(node.uri));
            } catch (URISyntaxException e) {
                logger.error(e.getMessage(), e);
            }
            if (object instanceof IWorkItem) {
                IWorkItem wi = (IWorkItem) object;
                WorkitemTransformer tr = new WorkitemTransformer(wi);
                JSWorkItem jsWI = (JSWorkItem) tr.transformToJS(transformFieldIds, false, null, null, true, false, null);
                // Outline numbers are shown only for module-structured trees where the item
                // actually has a number.
                boolean outlineNumbering = moduleStructure && jsWI.getOutlineNumber() != null;
                // !iter.hasNext() tells the row that it is the last child of its parent.
                jsWI.renderTreeTableDataRow(builder, nodeDescriptor, !iter.hasNext(), visibleFieldIds, false, outlineNumbering);
                if (node.children != null) {
                    renderTreeStructure(node.children, node, tbd, depth + 1, visibleFieldIds, builder, moduleStructure);
                }
            }
            else if (object instanceof IRevision) {
            	IRevision rev = (IRevision)object;
            	// An anonymous JSWorkItem whose label uses the localized revision type name
            	// instead of a work item type.
            	JSWorkItem fakeWI = new JSWorkItem() {
    				@Override
    				public String getLabel() {
    					return super.getLabel(null, getId(), Localization.getString("definition.revision"));
    				}
    			};
                RevisionTransformer tr = new RevisionTransformer(rev);
                JSRevision rrev = (JSRevision) tr.transformToJS(null, false, null, null, true, false, null);
    			JSEnumOption opt = new JSEnumOption("revision", Localization.getString("definition.revision"), rrev.getIconUrl());
    			// When a context exists, the option is looked up or remembered there, so rows
    			// share one instance per option.
    			TransformerContext context = TransformerContext.getLocalInstance();
    			if (context != null) {
    				opt = context.findOrRememberEnumOption(opt);
    			}
    			// Each of these fields is copied only when visible; the revision's message fills
    			// the title column and its name fills id.
    			fakeWI.setType(opt);
    			fakeWI.setValue("id", rrev.getName());
    			if (visibleFieldIds.contains("title")) {
    				fakeWI.setValue("title", rrev.getMessage());
    			}
    			if (visibleFieldIds.contains("created")) {
    				fakeWI.setValue("created", rrev.getCreated());
    			}
    			if (visibleFieldIds.contains("author")) {
    				fakeWI.setValue("author", rrev.getAuthor());
    			}
                fakeWI.renderTreeTableDataRow(builder, nodeDescriptor, !iter.hasNext(), visibleFieldIds, false, false);
    		}
        }
    }

    /**
     * Runs the synchronous tree-edit query in a transaction and hands its table data to the
     * callback.
     */
    public static void queryForTreeEdit(
    		final IScope scope,
    		final WITreeQuery query,
    		final List<String> fieldIds,
    		final int fullLoadCount,
    		final boolean displayTree,
    		final boolean acceptSoftLimit,
    		final String uiRole,
    		final IJSRPCCallback<JSUIOTableData> callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
			@Override
			public void run() {
		    	callback.callback(queryForTreeEdit(scope, query, fieldIds, fullLoadCount, displayTree, acceptSoftLimit, uiRole));
			}});
    }

	/**
	 * Makes sure the column with this key sits at the given index. Example: for columns [title,
	 * id], forceColumn("id", 0, 90) sees title at 0, finds id, removes it and inserts it at 0,
	 * giving [id, title]. If no column matches, a new one with the given width is inserted; an
	 * existing column keeps its own width.
	 */
	private static void forceColumn(TableConfig config, String key, int index, int width) {
		List<JSTableColumn> columns = config.columns;
		if (columns.size() <= index || ! columns.get(index).getKey().equals(key)) {
			for (JSTableColumn column: columns) {
				if (key.equals(column.getKey())) {
					// Removing inside the for-each is followed at once by return, so the loop
					// never advances over the changed list.
					columns.remove(column);
					columns.add(index, column);
					return;
				}
			}
			// The index must not exceed the list size, or List.add throws.
			columns.add(index, new JSTableColumn(key, JSSharedUtil.getFieldLabel(key), width, false, true));
		}
	}

    /**
     * Tree-edit query. Flat queries load each row as a light-edit item, and tree queries go
     * through queryWorkitems with readOnly false. The result carries the default columns only when
     * the table config was read.
     */
    public static JSUIOTableData queryForTreeEdit(IScope scope,
    		WITreeQuery query,
    		List<String> fieldIds,
    		int fullLoadCount,
            boolean displayTree,
    		boolean acceptSoftLimit,
    		final String uiRole) {
    	JSUIOTableData result = new JSUIOTableData();
    	TableConfig config = null;
    	// Unlike queryWorkitems, once the config is read, both the field ids and the sorting are
    	// replaced from it, even if the caller gave one of them.
    	if (query.loadTableConfig || fieldIds == null || query.sorting == null) {
    		config = WorkItemDataProvider.readTableConfig(scope);
        	// id is forced to column 0 and title to column 1 before the field ids are derived, so
        	// both are always in the query.
        	forceColumn(config, "id", 0, 90);
        	forceColumn(config, "title", 1,  400);
        	if (!query.flat) {
            	// In tree mode the configured sorting is replaced by created, then id, both
            	// ascending (the same boolean is filled from ascendingSort in
            	// queryWorkitemsWithForcedColumns).
            	config.sortColumns.clear();
            	config.sortColumns.add(new JSTableSortColumn("created", true));
            	config.sortColumns.add(new JSTableSortColumn("id", true));
        	}
    		fieldIds = WorkItemDataProvider.convertColumnsToFieldIds(config.columns);
    		query.sorting = WorkItemDataProvider.convertSortColumnsToSortString(config.sortColumns);
    	}
        // Mutates fieldIds in place, so the caller's list gains the default fields, description
        // and project.
        addDefaultFieldsForMultiedit(fieldIds);
    	if (query.flat) {
    		// The read-only query leaves out the light-edit fields; each row is then reloaded with
    		// just those fields as editable, and the read-only values are copied onto it.
    		List<String> flatReadOnlyFieldIds = new ArrayList<String>(fieldIds);
    		flatReadOnlyFieldIds.removeAll(fieldsToBeLoadedForLightEdit);
	        result = PObjectTableDataProvider.queryInstances("WorkItem", query.query, query.sorting,
	        		flatReadOnlyFieldIds, noValueFieldIds, fullLoadCount, true, scope, new JSWorkItem().getFieldIdsForRendering());
	        List<IJSUIObject> readOnlyItems = result.fullLoadedItems;
	        ArrayList<IJSUIObject> resultItems = new ArrayList<IJSUIObject>();
	        result.fullLoadedItems = resultItems;
	        for (IJSUIObject readOnlyItem : readOnlyItems) {	        	
				IJSUIObject resultItem = PObjectDataProvider.loadInstance(readOnlyItem.getUri(),
					fieldsToBeLoadedForLightEdit, null, noValueFieldIds, false, true, uiRole);
	    		// Every field of the read-only row is written onto the editable instance,
	    		// overwriting any value already there under the same key.
	    		for (String key : readOnlyItem.getFieldIds()) {
	    			resultItem.setValue(key, readOnlyItem.getValue(key));
	    		}
	    		resultItems.add(resultItem);	        	
	        }
    	}
    	else {
    		// Cleared so queryWorkitems does not read the table config a second time; by this
    		// point fieldIds and sorting are set.
    		query.loadTableConfig = false;
	        result = queryWorkitems(scope, query, fieldIds, noValueFieldIds, fullLoadCount, false, displayTree, acceptSoftLimit, uiRole);
    	}
    	// Default columns and sorting are returned only when the config was read; otherwise they
    	// are explicitly null.
    	if (config != null) {
    		result.defaultColumns = config.columns;
    		result.defaultSortColumns = config.sortColumns;
    	}
    	else {
    		result.defaultColumns = null;
    		result.defaultSortColumns = null;
    	}
        // Tooltip data is attached per requested field; the available work item columns are looked
        // up again on each pass.
        for (Object element : fieldIds) {
			String fieldId = (String) element;
        	PObjectTableDataProvider.handleTooltips(result, null, fieldId, PObjectTableDataProvider.getAvailableColumns("WorkItem", scope));
        }
        return result;
    }

	/**
	 * A null list is left alone. description and project are appended after WorkItemDataProvider's
	 * defaults, only when missing, so there are no duplicates.
	 */
	private static void addDefaultFieldsForMultiedit(List<String> fieldIds) {
		if (fieldIds != null) {
			WorkItemDataProvider.addDefaultFields(fieldIds);
			if (!fieldIds.contains("description")) {
				fieldIds.add("description");
			}
			if (!fieldIds.contains("project")) {
				fieldIds.add("project");
			}
		}
	}

    /**
     * Fills only what is missing: a null fieldIds comes from the config columns and a null sorting
     * from the config sort columns. If loadTableConfig alone triggers the read, the caller's
     * values are kept and only the defaults are attached to the result.
     */
    public static WITreeData queryWorkitems(IScope scope,
                                             WITreeQuery query,
                                             List<String> fieldIds,
                                             List<String> noValueFieldIds,
                                             int fullLoadCount,
                                             boolean readOnly,
                                             boolean displayTree,
                                             boolean acceptSoftLimit,
                                             final String uiRole) {
		TableConfig config = null;
    	if (query.loadTableConfig || fieldIds == null || query.sorting == null) {
			config = WorkItemDataProvider.readTableConfig(scope);
			if (fieldIds == null) {
				fieldIds = WorkItemDataProvider.convertColumnsToFieldIds(config.columns);
			}
			if (query.sorting == null) {
				query.sorting = WorkItemDataProvider.convertSortColumnsToSortString(config.sortColumns);
			}
    	}
		WITreeData result = queryWorkitemsImpl(scope, query, fieldIds, noValueFieldIds, fullLoadCount, readOnly, displayTree, acceptSoftLimit, uiRole);
		if (config != null) {
			result.defaultColumns = config.columns;
			result.defaultSortColumns = config.sortColumns;
		}
		return result;
    }

    /**
     * Like queryWorkitems, but extra columns and sort columns from external parameters are merged
     * into the config before use. The result's defaults are the merged lists, so a list that was
     * not rebuilt (because the caller supplied it) stays null in the result.
     */
    public static WITreeData queryWorkitemsWithForcedColumns(IScope scope,
            WITreeQuery query,
            List<String> fieldIds,
            List<String> noValueFieldIds,
            int fullLoadCount,
            boolean readOnly,
            boolean displayTree,
            boolean acceptSoftLimit,
            final String uiRole,
            List<ExtParameterColumns.ColumnInfo> columns,
            List<ExtParameterSorting.ColumnInfo> sortingColumns) {
    	TableConfig config = null;
    	ArrayList<JSTableSortColumn> forcedSortColumns = null;
    	ArrayList<JSTableColumn> forcedColumns = null;
    	if (query.loadTableConfig || fieldIds == null || query.sorting == null) {
    		config = WorkItemDataProvider.readTableConfig(scope);
    		if (fieldIds == null) {
    			forcedColumns = new ArrayList<JSTableColumn>(config.columns);
    			List columnIds = WorkItemDataProvider.convertColumnsToFieldIds(forcedColumns);
    			if (columns != null) {
					for (ExtParameterColumns.ColumnInfo columnInfo : columns) {
    					// Columns already in the config are not added again; new ones are appended
    					// after the configured ones with no label and the requested width.
    					if (columnIds.contains(columnInfo.id)) {
    						continue;
    					}
    					forcedColumns.add(new JSTableColumn(columnInfo.id, null, columnInfo.width, true, true));
    				}
    			}
    			fieldIds = WorkItemDataProvider.convertColumnsToFieldIds(forcedColumns);
    		}
    		if (query.sorting == null) {
    			forcedSortColumns = new ArrayList<JSTableSortColumn>(config.sortColumns);
    			if (sortingColumns != null) {
					for (ExtParameterSorting.ColumnInfo columnInfo : sortingColumns) {
    					// Each external sort column is inserted at index 0, so they end up in
    					// reverse order ahead of the config. Example: external [a, b] with config
    					// [c] gives [a, c] after a, then [b, a, c].
    					forcedSortColumns.add(0, new JSTableSortColumn(columnInfo.id, columnInfo.ascendingSort));
    				}
    			}
    			query.sorting = WorkItemDataProvider.convertSortColumnsToSortString(forcedSortColumns);
    		}
    	}
    	WITreeData result = queryWorkitemsImpl(scope, query, fieldIds, noValueFieldIds, fullLoadCount, readOnly, displayTree, acceptSoftLimit, uiRole);
    	if (config != null) {
    		result.defaultColumns = forcedColumns;
    		result.defaultSortColumns = forcedSortColumns;
    	}
    	return result;
    }
    
    private static WITreeData queryWorkitemsImpl(IScope scope,
            WITreeQuery query,
            List<String> fieldIds,
            List<String> noValueFieldIds,
            int fullLoadCount,
            boolean readOnly,
            boolean displayTree,
            boolean acceptSoftLimit,
            final String uiRole) {
        // Mutates fieldIds in place; fieldIds must be non-null here, which the public callers
        // ensure by filling it from the config.
        WorkItemDataProvider.addDefaultFields(fieldIds);
        WITreeData result = new WITreeData();
        result.isTrimmed = false;
        result.treeSoftLimit = WI_TREE_SOFT_LIMIT;
        result.treeHardLimit = WI_TREE_HARD_LIMIT;
        TreeQuery treeQuery = convertTreeQuery(query, scope);
		if (treeQuery.module != null) {
    		try {
				IModule module = treeQuery.module;
    			// Any failure while reading the module's structure settings is turned into a
    			// user-friendly "module not found" error.
    			result.moduleStructureLinkRole = (JSLinkRoleOpt)AbstractTransformer.transformEnumValueToJS(module.getStructureLinkRole());
				result.moduleUsesOutlineNumbering = module.usesOutlineNumbering();
				result.moduleIsDerived = module.getDerivedFrom() != null;
				result.moduleOutlineNumberPrefix = module.getOutlineNumberingPrefix();
    		} catch (Exception e) {
    			throw new UserFriendlyRuntimeException(Localization.getString("form.workitem.message.moduleNotFound"), e);
    		}
	        // The data revision comes from the module resolved for the scope alone, not from the
	        // revision-specific module in the tree query, and only when it is resolvable.
	        IModule module = ModulesDataProvider.getModule(scope);
	        if (module != null && !module.isUnresolvable()) {
	        	result.moduleRevision = module.getDataRevision();
	        }
		}
        MeasureTime measure = new MeasureTime();
        TreeCreator creator = TreeCreator.getInstance(treeQuery);
        // The number of root items matching the query; it drives both limit checks below.
        result.workItemsMatchinQueryCount = creator.queryRootWorkItems().size();
        // A query without a module that exceeds the soft limit while the tree is not displayed
        // returns null nodes and items, and rootCount and nodeCount are not set. Example: 1500
        // matches, soft limit 1000, displayTree false gives an empty tree.
        if (treeQuery.module == null && (result.workItemsMatchinQueryCount > WI_TREE_SOFT_LIMIT & !displayTree)) {
            result.treeNodes = null;
            result.fullLoadedItems = null;
        } else {
            List<TreeNode> trees = null;
            // The root limit depends on the case: module trees are never limited; an accepted soft
            // limit caps the roots at the soft limit without setting isTrimmed; otherwise more
            // matches than the hard limit caps them at the hard limit and sets isTrimmed. Example:
            // 12000 matches without acceptance gives 10000 roots, trimmed.
            if (treeQuery.module == null) {
            	if(acceptSoftLimit ) {
        			trees = creator.create(WI_TREE_SOFT_LIMIT);
            	} else {
		            if (result.workItemsMatchinQueryCount > WI_TREE_HARD_LIMIT) {
		            	trees = creator.create(WI_TREE_HARD_LIMIT);
		                result.isTrimmed = true;
		            } 
            	}
            }
            if (trees == null) {
                trees = creator.create();
            }
            result.rootCount = trees.size();

            logger.info("Creation of tree took " + measure + " for query: " + treeQuery + " tree size: " + result.rootCount + " workItemsMatchinQueryCount: " + result.workItemsMatchinQueryCount);

            result.fullLoadedItems = new ArrayList<IJSUIObject>();
            // Created empty and not filled by this method.
            result.remainingItemUris = new ArrayList<String>();
            // Keyed by URI, so an item that appears more than once in the tree is loaded once. The
            // HashMap makes fullLoadedItems come out in no particular order, not in tree order.
            Map<String, IJSUIObject> fullLoadedItems = new HashMap<String, IJSUIObject>();

            measure = new MeasureTime();
            TreeNodeConvertor convertor = new TreeNodeConvertor(fullLoadedItems, fieldIds, noValueFieldIds, fullLoadCount, readOnly, query.revision);
            result.treeNodes = convertor.convertTrees(trees, uiRole, scope);
            // Counts every node visited, repeated items included, so it can exceed the number of
            // loaded items.
            result.nodeCount = convertor.count;
            logger.info("nodeCount " + result.nodeCount );

            result.fullLoadedItems.addAll(fullLoadedItems.values());
            logger.info("Loading of data and converting of nodes for " + fullLoadedItems.size() + " rows of tree took " + measure);

        }
        for (Object element : fieldIds) {
			String fieldId = (String) element;
        	PObjectTableDataProvider.handleTooltips(result, null, fieldId, PObjectTableDataProvider.getAvailableColumns("WorkItem", scope));
        }
        return result;
    }

    /**
     * Walks the trees depth first, parent before children, turning each TreeNode into a
     * WITreeNode. It fully loads distinct items into the shared map until fullLoadCount is reached
     * and counts every visited node.
     */
    private static class TreeNodeConvertor {
        public Map<String, IJSUIObject> fullLoadedItems;
        public List<String> fieldIds;
        public List<String> noValueFieldIds;
		public int fullLoadCount;
        public boolean readOnly;
		public int count;
		private String revision;

		public TreeNodeConvertor(Map<String, IJSUIObject> fullLoadedItems, List<String> fieldIds, List<String> noValueFieldIds, int fullLoadCount, boolean readOnly, String revision) {
            this.fullLoadedItems = fullLoadedItems;
            this.fieldIds = fieldIds;
            this.noValueFieldIds = noValueFieldIds;
			this.fullLoadCount = fullLoadCount;
            this.readOnly = readOnly;
            this.revision = revision;
        }

		public ArrayList<WITreeNode> convertTrees(@NotNull List<TreeNode> trees, String uiRole, @Nullable IScope scope) {
			ArrayList<WITreeNode> result = new ArrayList<WITreeNode>();
			for (TreeNode node : trees) {
				WITreeNode convertedNode = convertTreeNode(node, uiRole, scope);
				result.add(convertedNode);
			}
			return result;
		}

        private WITreeNode convertTreeNode(@NotNull TreeNode node, @Nullable String uiRole, @Nullable IScope scope) {
            count++;
            IPObject object = node.getObject();
            String uri = object.getUri().toString();

            // A negative fullLoadCount means no cap and 0 means none are loaded; otherwise
            // distinct URIs are loaded until the map holds that many. Example: with fullLoadCount
            // 2, the first two distinct items in walk order are loaded and later nodes carry only
            // their URI.
            if ((fullLoadCount < 0 || (fullLoadedItems.size() < fullLoadCount)) && !fullLoadedItems.containsKey(uri)) {
                if (readOnly) {
                	List<String> myFieldIds = getFieldIdsForRevision(fieldIds, object);
                	
                    // For a historical query the revision is appended as "%<revision>" unless the
                    // URI already ends in % and digits. The suffixed URI is used for the map key,
                    // the loaded instance and the returned node, while nodes past the load cap
                    // keep the plain URI.
                    if (revision != null && !uri.matches(".+%[0-9]+$")) {
                    	uri += "%" + revision;
                    }
                    IJSUIObject instance = PObjectDataProvider.loadInstance(uri, myFieldIds, null, noValueFieldIds, readOnly, false, uiRole);
                    instance.setUri(uri);
                    // When the type defines outlineNumber but the stored value is null, a work
                    // item takes the module-derived number; for other objects the value read here
                    // is null, so an empty string is stored.
                    if (object.getPrototype().isKeyDefined("outlineNumber") && object.getValue("outlineNumber") == null) {
                    	String outlineNumber;
                    	if (object instanceof IWorkItem) {
                        	outlineNumber = getOutlineNumberForWI((IWorkItem)object);
                    	}
                    	else {
                        	outlineNumber = (String) object.getValue("outlineNumber");
                    	}
                    	instance.setValue("outlineNumber", StringUtils.getEmptyIfNullTrimmed(outlineNumber));
                    }
					fullLoadedItems.put(uri, instance);
                } else {
					// live edit
                    fullLoadedItems.put(uri, loadWIforTreeEditLight(uri, fieldIds, noValueFieldIds, uiRole));
                }
            }

            WITreeNode result = new WITreeNode();
            result.uri = uri;
            convertNodeChildren(node, uiRole, result, scope);
            return result;
        }

        /**
         * children stays null for a leaf, which is what the renderers' null checks rely on.
         */
        public void convertNodeChildren(@NotNull TreeNode node, @Nullable String uiRole, @NotNull WITreeNode result, @Nullable IScope scope) {
            if (node.getChildren().size() > 0) {
                result.children = new ArrayList<WITreeNode>();
                for (TreeNode child : node.getChildren()) {
                    WITreeNode convertedChild = convertTreeNode(child, uiRole, scope);
                    result.children.add(convertedChild);
                }
            }
        }
    }

	/**
	 * Maps work item column ids to revision fields for revision objects: title becomes message,
	 * created and author carry over, and name is always added. Example: [id, title, author] gives
	 * [message, author, name]. For any other object the same list instance is returned.
	 */
	private static List<String> getFieldIdsForRevision(List<String> fieldIds, IPObject object) {
		List<String> myFieldIds = fieldIds;
		if (object instanceof IRevision) {
			// handle revision when load fields
			myFieldIds = new ArrayList<String>();
			if (fieldIds.contains("title")) {
				myFieldIds.add("message");
			}
			if (fieldIds.contains("created")) {
				myFieldIds.add("created");
			}
			if (fieldIds.contains("author")) {
				myFieldIds.add("author");
			}
			myFieldIds.add("name");
		}
		return myFieldIds;
	}

    /**
     * Loads an item twice: once with only the light-edit fields as editable, and once read-only
     * with all other requested fields and the light-edit ones excluded. The read-only values are
     * replaced by their rendered form and copied onto the editable instance, which is returned.
     */
    private static IJSUIObject loadWIforTreeEditLight(String uri, List<String> fieldIds, List<String> noValueFieldIds,
            final String uiRole) {
        IJSUIObject result = PObjectDataProvider.loadInstance(uri, fieldsToBeLoadedForLightEdit, null, noValueFieldIds, false, true, uiRole);
        IJSUIObject readOnly = PObjectDataProvider.loadInstance(uri, fieldIds, fieldsToBeLoadedForLightEdit, noValueFieldIds, true, false, uiRole);
        AbstractTransformer.replaceWithRenderedValues(readOnly, readOnly.getFieldIdsForRendering(), false, false, true, false);
        for (String key : readOnly.getFieldIds()) {
			result.setValue(key, readOnly.getValue(key));
		}
        return result;
    }

    /**
     * The module is resolved only for module-structure queries, at the query's revision; the scope
     * becomes a query string via handleScopeToQuery on an empty base query.
     */
    public static TreeQuery convertTreeQuery(WITreeQuery query, IScope scope) {
        IModule module = null;
        if (query.moduleStructure) {
            module = ModulesDataProvider.getModule(scope, query.revision);
        }
        String scopeQuery = PObjectTableDataProvider.handleScopeToQuery(scope, "");
        return new TreeQuery(module, query.typeID, scopeQuery,
                query.queryWithoutType, query.sorting,
                query.roleIds, query.depth, query.direct,
                query.revisions, query.filterAllLevels, query.eachItemOnlyOnce);
    }

    /**
     * Unless updateAnyway is set, conflicts are checked first: a changed module data revision and
     * items updated on the server since the client loaded them. A conflict is reported through
     * onSuccess with failure data, and nothing is saved. Otherwise the save runs in one
     * transaction, attachment temp files are deleted, and the NEW_WI: to real URI map is returned.
     */
    public static void saveTreeEditWorkItems(
    		final IScope scope,
    		final List<JSWorkItem> workitems,
    		final List<WITreeNode> modifiedStructure, 
    		final List<String> removedWIs,
    		final String moduleRevisionCheck,
    		final boolean updateAnyway,
    		final AsyncCallback<TreeeditData> callback) {

        // Filled during the save, keyed by the URI the client sent; LinkedHashMap keeps the order
        // of the submitted items.
        final LinkedHashMap<String, String> newUris = new LinkedHashMap<String, String>();

        if (!updateAnyway) {
	        TreeeditData failureData = null;
	        // The module revision is compared only when the structure changed and the client sent
	        // the revision it loaded.
	        if (modifiedStructure != null && moduleRevisionCheck != null) {
		        IModule module = ModulesDataProvider.getModule(scope);
		        if (module != null && !module.isUnresolvable() 
		        		&& !moduleRevisionCheck.equals(module.getDataRevision())) {
		        	failureData = new TreeeditData(null);
		        	failureData.moduleRevision = module.getDataRevision();
		        }
	        }
	        // Item conflicts are checked even when the module revision already failed, so both are
	        // reported together.
	        ArrayList<String> checkRevisions = checkRevisions(workitems);
			if (checkRevisions.size() > 0) {
				if (failureData == null) {
					failureData = new TreeeditData(null);
				}
				failureData.conflictIds = checkRevisions;
			}
			if (failureData != null) {
				callback.onSuccess(failureData);
				return;
			}
        }

		// Attachments are gathered before the transaction and their temp files deleted after it;
		// if the transaction throws, the exception propagates and neither the deletion nor the
		// callback is reached.
		List attachments = new ArrayList();
		for (Object element : workitems) {
			JSWorkItem wi = (JSWorkItem) element;
			List atts = (List) wi.getValue("attachments");
			if (atts != null) {
				for (Iterator iterator = atts.iterator(); iterator.hasNext();) {
					JSAttachment att = (JSAttachment) iterator.next();
					attachments.add(att);
				}
			}

		}
        TransactionalExecuter.executeInTransaction(new Runnable() {
			@Override
			public void run() {
				saveTreeEditWorkItems2(scope, workitems, modifiedStructure, removedWIs, newUris);
			}
		});
		WorkItemDataProvider.deleteAttachmentTempFiles(attachments);

    	callback.onSuccess(new TreeeditData(newUris, null));
    }

	/**
	 * Returns the ids of existing items whose server update time, as a millisecond string, differs
	 * from the client's updated value. Example: server "12345" against client "12000" is a
	 * conflict. Items with a null or NEW_WI: URI, or no client value, are not checked.
	 */
	private static ArrayList<String> checkRevisions(List<JSWorkItem> workitems) {
		ArrayList<String> result = new ArrayList<String>();
		for (Object element : workitems) {
			JSWorkItem wi = (JSWorkItem) element;
			if (wi.getUri() != null && !wi.getUri().startsWith("NEW_WI:")) {
				try {
					IWorkItem workItem = trackerService.getWorkItem(SubterraURI.getSubterraURI(wi.getUri()));
					String updated = String.valueOf(workItem.getUpdated().getTime());
					if (wi.updated != null && !updated.equals(wi.updated)) {
						result.add(workItem.getId());
					}
				} catch (URISyntaxException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return result;
	}

    /**
     * Saves in two passes. First each item is saved with its linked work items removed and the
     * sent URI mapped to the saved one. Then module removals and structure changes run, or
     * deletions outside a module. Finally the links are written, once every NEW_WI: URI has a real
     * one.
     */
    private static Map<String, String> saveTreeEditWorkItems2(
    		final IScope scope,
    		final List<JSWorkItem> workitems,
    		final List<WITreeNode> modifiedStructure, 
    		final List<String> removedWIs, 
    		final Map<String, String> newUris) {
    	List<IJSUIObject> secondPass = new ArrayList<IJSUIObject>();
        for (JSWorkItem workitem : workitems) {
        	String uri = workitem.getUri();
	        Object linkedWIs = workitem.removeValue("linkedWorkItems");
	        String resultUri;
        	if (uri != null && uri.startsWith("NEW_WI:")) {
        		// Clearing the URI makes saveWorkItem create a new item; the NEW_WI: value stays
        		// in uri as the map key.
        		workitem.setUri(null);
        		resultUri = WorkItemDataProvider.saveWorkItem(workitem);
        	}
        	else {
        		resultUri = PObjectDataProvider.saveInstance(workitem);
        	}
	        newUris.put(uri, resultUri);
	        if (linkedWIs != null) {
	        	Map values = new HashMap();
	        	values.put("linkedWorkItems", linkedWIs);
	        	// The second-pass object carries only the linked work items, addressed by the
	        	// saved URI.
	        	secondPass.add(new JSWorkItem(resultUri, values));
	        }
        }

        IModule module = null;
        boolean isModule = PortalService.getPortal().isModuleScope(scope);
        if (isModule) {
            module = ModulesDataProvider.getModule(scope);
            removeWorkItems(module, removedWIs);
            saveModuleStructure(module, modifiedStructure, newUris);
        }
        else if (removedWIs != null) {
        	// Outside a module scope, removed items are deleted outright; duplicate URIs collapse
        	// in the HashSet.
        	PObjectDataProvider.deleteInstances(new HashSet(removedWIs));
        }

        for (IJSUIObject object : secondPass) {
            List<JSLinkedWorkItem> linkedWIs = (List)object.getValue("linkedWorkItems");
            // Never null, since only items with linked work items were queued.
            for (JSLinkedWorkItem linkedWI : linkedWIs) {
            	String linkedURI = linkedWI.workitemURI;
            	if (linkedURI != null && linkedURI.startsWith("NEW_WI:")) {
            		// A NEW_WI: URI not saved in this batch maps to null.
            		linkedWI.workitemURI = newUris.get(linkedURI);
            	}
            }
            if (isModule) {
                try {
                    // In a module scope the object is taken out of the data service caches and
                    // reloaded before the link values are applied and saved directly; otherwise
                    // the generic saveInstance is used.
                    IPObject pObject = dataService.getInstance(SubterraURI.getSubterraURI(object.getUri()));
                    invalidateInCaches(pObject);
                    pObject.update();
                    IJSObjectTransformer transformer = (IJSObjectTransformer) pObject.adapt(IJSObjectTransformer.class);
                    transformer.updateFromJS(object);
                    pObject.save();
                } catch (URISyntaxException e) {
                    throw new RuntimeException(e);
                }
            }
            else {
                PObjectDataProvider.saveInstance(object);
            }
        }

        return newUris;
    }

    private static void invalidateInCaches(IPObject pObject) {
    	dataService.clearCaches(Collections.singleton(pObject.getUri()));
    }

    /**
     * Refuses any removal from a derived module, checked once only when the list is non-empty;
     * each URI must resolve to a work item, and a malformed one aborts with a RuntimeException.
     */
    private static void removeWorkItems(IModule module, List<String> removedWIs) {
    	if (removedWIs != null) {
    		if (!removedWIs.isEmpty()) {
		        ModulesDataProvider.exceptionIfDerived(module, Localization.getString("form.workitem.message.notPossibleRemoveWorkItemsFromDerivedModule"));
    		}
    		for (String uri : removedWIs) {
	            try {
					IWorkItem wi = (IWorkItem) dataService.getInstance(SubterraURI.getSubterraURI(uri));
		            module.removeWorkItem(wi);
				} catch (URISyntaxException e) {
					throw new RuntimeException(e);
				}
    		}
    	}
    }

    /**
     * A null structure means it was not changed and is left alone; otherwise the tree is rebuilt
     * from the root and the module saved once at the end.
     */
    private static void saveModuleStructure(IModule module, List<WITreeNode> modifiedStructure, Map<String, String> newUris) {
    	if (modifiedStructure == null) {
    		return;
    	}

    	saveModuleStructure2(module, module.getRootNode(), modifiedStructure, newUris);
        ((Module)module).save(true);
    }

	/**
	 * For each client node at position i, it resolves any NEW_WI: URI to the saved one, fetches
	 * the item's structure node, attaches it under the parent at index i, and recurses into the
	 * children. The derived-module check runs at every non-null level, and a null children list
	 * ends the recursion.
	 */
	private static void saveModuleStructure2(IModule module, IModule.IStructureNode node, List<WITreeNode> treeNodes, Map<String, String> newUris) {
		if (treeNodes == null) {
			return;
		}
        ModulesDataProvider.exceptionIfDerived(module, Localization.getString("form.workitem.message.notPossibleChangeDerivedModuleStructure"));
        for (int i=0; i<treeNodes.size(); i++) {
        	WITreeNode treeNode = treeNodes.get(i);
			try {
				String strUri = treeNode.uri;
            	if (strUri!=null && strUri.startsWith("NEW_WI:")) {
            		strUri = newUris.get(strUri);
            	}
	        	SubterraURI uri = SubterraURI.getSubterraURI(strUri);
				IWorkItem wi = (IWorkItem)dataService.getInstance(uri);
				IModule.IStructureNode structureNode = module.getStructureNodeOfWI(wi);
		        node.addChild(structureNode, i);
				saveModuleStructure2(module, structureNode, treeNode.children, newUris);
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
        }
	}

	/**
	 * Runs the light-edit load for a set of URIs in a transaction and hands the list to the
	 * callback.
	 */
	public static void loadNodesDataForTreeEdit(
			final Set<String> uris,
			final List<String> fieldIds,
			final String uiRole,
			final IJSRPCCallback<List<IJSUIObject>> callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
        	@Override
			public void run() {
        		callback.callback(loadNodesDataForTreeEdit(uris, fieldIds, uiRole));}});
    }

    /**
     * Results follow the set's iteration order; fieldIds is extended in place with the multiedit
     * default fields.
     */
    public static ArrayList<IJSUIObject> loadNodesDataForTreeEdit(Set<String> uris,
    		List<String> fieldIds,
    		final String uiRole) {
        addDefaultFieldsForMultiedit(fieldIds);
        ArrayList<IJSUIObject> result = new ArrayList<IJSUIObject>();
        for (String uri : uris) {
        	result.add(loadWIforTreeEditLight(uri, fieldIds, noValueFieldIds, uiRole));
        }
        return result;
    }

    public static void loadDataForFullTreeEdit(
            final String uri,
            final IJSRPCCallback<IJSUIObject> callback)
    {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            public void run()
            {
                callback.callback(loadDataForFullTreeEdit(uri));
            }
        });
    }

    /**
     * Loads the item editable with no field list, passing the light-edit fields in the same
     * argument that loadWIforTreeEditLight's read-only load uses for them.
     */
    public static IJSUIObject loadDataForFullTreeEdit(String uri)
    {
		IJSUIObject result = PObjectDataProvider.loadInstance(uri, null, 
				 fieldsToBeLoadedForLightEdit, noValueFieldIds, false, true, null);
    	return result;
    }

    /**
     * Loads the children of one parent for lazy tree expansion: parent URIs that fail to parse are
     * logged and skipped. The first fullLoadCount children are fully loaded read-only, and the
     * rest are returned only as URIs. Example: with 5 children and fullLoadCount 2, 2 are loaded
     * and 3 are left remaining.
     */
    public static JSUIOTableData loadChildren(String parentUri, WITreeQuery query, List<String> fieldIds,
                                              Set<String> parentUris, int fullLoadCount, IScope scope) {
        WorkItemDataProvider.addDefaultFields(fieldIds);
        Set<IObjectId> parentIdsConverted = new HashSet<IObjectId>();
        for (String parent : parentUris) {
            try {
                parentIdsConverted.add(getObjectIdFromUri(parent));
            } catch (URISyntaxException e) {
                logger.error(e);
            }
        }
        JSUIOTableData result = new JSUIOTableData();

        try {
            // If parentUri fails to parse, the exception is thrown before either list is set, so
            // an empty result with both lists unset is returned.
            List<IPObject> children = TreeCreator.getInstance(convertTreeQuery(query, scope)).getDynamicChildren(getObjectIdFromUri(parentUri), parentIdsConverted);
            List<String> fullLoadUris = new ArrayList<String>();
            result.remainingItemUris = new ArrayList<String>();
            for (int i = 0; i < children.size(); i++) {
                String uri = children.get(i).getUri().toString();
                if (i < fullLoadCount) {
                    fullLoadUris.add(uri);
                } else {
                    result.remainingItemUris.add(uri);
                }
            }
            result.fullLoadedItems = loadInstances(fullLoadUris, fieldIds, true, scope);
            return result;

        } catch (URISyntaxException e) {
            logger.error(e);
        }
        return result;
    }

    /**
     * Converts a string URI first to a SubterraURI, then to the data service's object id.
     */
    private static IObjectId getObjectIdFromUri(String uri) throws URISyntaxException {
        return dataService.getObjectIdForSubterraURI(SubterraURI.getSubterraURI(uri));
    }

    public static void loadInstances(
    		final List<String> uris,
    		final List<String> fieldIds,
    		final boolean readOnly,
    		final IScope scope,
    		final IJSRPCCallback<List<IJSUIObject>> callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
        	@Override
			public void run() {
        		callback.callback(loadInstances(uris, fieldIds, readOnly, scope));}});
    }

    /**
     * Null URIs are skipped and malformed ones abort with a RuntimeException from createUri.
     * Revision objects get their mapped field list, work items get an outline number when the
     * scope's module is resolvable, and every value is replaced by its rendered form.
     */
    public static ArrayList<IJSUIObject> loadInstances(final List<String> uris, List<String> fieldIds, boolean readOnly, IScope scope) {
        WorkItemDataProvider.addDefaultFields(fieldIds);
        ArrayList<IJSUIObject> result = new ArrayList<IJSUIObject>();
        IModule module = ModulesDataProvider.getModule(scope);
        // An unresolvable module is treated as no module, so outline numbers are not filled.
        if (module != null && module.isUnresolvable()) {
            module = null;
        }
        for (String uri : uris) {
        	IPObject instance = createUri(uri);
        	if (instance == null) {
        		continue;
        	}
        	List<String> myFieldIds = getFieldIdsForRevision(fieldIds, instance);
        	
            IJSUIObject transformed = PObjectDataProvider.transformInstance(instance,
                    myFieldIds, false, null, null, readOnly, false, null);
            if (module != null && instance instanceof IWorkItem) {
            	transformed.setValue("outlineNumber", StringUtils.getEmptyIfNull(getOutlineNumberForWI((IWorkItem) instance)));
            }
            PObjectTableDataProvider.replaceWithRenderedValues(transformed, readOnly, new JSWorkItem().getFieldIdsForRendering(), true);
            result.add(transformed);
        }
        return result;
    }

    /**
     * Uses the module's computed number when the item's own module uses outline numbering, and the
     * item's stored number otherwise; either may be null.
     */
    @Nullable
	public static String getOutlineNumberForWI(@NotNull IWorkItem workItem) {
		IModule module = workItem.getModule();
		if (module != null && module.usesOutlineNumbering()) {
			return module.getOutlineNumberOfWorkitem(workItem);
		}
		return workItem.getOutlineNumber();
	}

	/**
	 * Returns null only for a null URI; a parse failure or an IllegalArgumentException is logged
	 * and rethrown as a RuntimeException that names the URI.
	 */
	@Nullable
    private static IPObject createUri(@Nullable String uri) {
    	if (uri == null) {
    		return null;
    	}
    	try {
			return dataService.getInstance(SubterraURI.getSubterraURI(uri));
		} catch (IllegalArgumentException e) {
			logger.error("Invalid uri: " + uri, e);
			throw new RuntimeException("Invalid uri: " + uri, e);
		} catch (URISyntaxException e) {
			logger.error("Invalid uri: " + uri, e);
			throw new RuntimeException("Invalid uri: " + uri, e);
		}
    }
}
