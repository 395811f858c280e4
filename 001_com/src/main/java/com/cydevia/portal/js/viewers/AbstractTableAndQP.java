/*
 * Joins a query panel and a query table into one navigable widget. Both share one search callback,
 * and the table model's selection events become a set of node labels, used as URIs, passed to the
 * selection callback. After results or lazy rows arrive, a table listener picks the first
 * selection: the requested URIs, or else the first row. Navigation parameters are merged from both
 * parts. While setParameters or setExtednedParameters runs, search requests are only recorded, and
 * a single search follows on a 1 ms timeout. Subclasses supply executeSearch and may build the
 * layout with createBasicLayout.
 */
package com.cydevia.portal.js.viewers;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.tracker.web.js.internal.treetable.RowData;
import com.cydevia.portal.js.navigation.INavigationAwareWidget;
import com.cydevia.portal.js.viewers.querypanel.AbstractQueryPanel;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.js.viewers.treetable.ResultCountRow;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.ITableIterator;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTableAndQP extends HTMLJsContainerWidget implements INavigationAwareWidget, ITableAndQP {
	/**
	 * Created lazily; css() creates the bundle and injects its stylesheet on the first call only.
	 */
	private static CssBundle CSSB = null;
	public static final CSS css() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}
	/**
	 * Gates auto-selecting the first row. fireSelectionCallback sets it from
	 * isFirstRowSelectionEnabled, and any non-first result resets it to true.
	 */
	private boolean firstRowSelectionIsAcceptable = true;
	protected boolean allowFirstRowSelection;
	public interface CSS extends CssResource {
		String Css();
		
		String Css3();

		String Css2();

		String CssWithVerticalPadding();
		
		String Composite();
	}
	protected interface CssBundle extends ClientBundle{
		@Source("AbstractTableAndQP.css")
		CSS css();
	}
	protected ISelectionCallback selectionCallback;

	protected AbstractQueryPanel queryPanel;

	protected JSUIOQueryTable table;
	
	protected ResultCountRow resultCountRow;
	
	/**
	 * True when the parameters carry a selection or request form_mode create. It blocks
	 * auto-selecting the first row until lazy rows are created, which clears it.
	 */
	protected boolean selectionFromParameters;
	/**
	 * URIs last requested through select; selectUris sets this to null when it is empty.
	 */
	protected Set<String> urisToSelect;
	private boolean insideSetParameters;
	private boolean searchRequested;
	protected HTMLComposite composite;

	/**
	 * Set while instancesDeleted runs, so deselections caused by removing rows never reach the
	 * selection callback.
	 */
	private boolean ignoreSelectionEvents;

	
	public AbstractTableAndQP(AbstractQueryPanel queryPanel, JSUIOQueryTable table) {
		this.queryPanel = queryPanel;
		this.table = table;
		resultCountRow = new ResultCountRow();
		// One callback is shared by both parts, so a search started from either goes through
		// searchCallback and its deferral.
		IJSCallback callback = new IJSCallback() {			
			public void callBack() {
				searchCallback();
			}
		};
		queryPanel.setSearchCallback(callback);
		table.setSearchCallback(callback);	
		queryPanel.setActionExecuter(table);
		
		table.getModel().addModelListener(new JTreeModel.DefaultTreeModelListener<RowData>() {
			public void selectedNodesChanged(Set<JTreeModelNode<RowData>> nodes) {
				if (!ignoreSelectionEvents) {
					selectedNodesChanged2(nodes);
				}
			}

			public void nodeAdded(JTreeModelNode<RowData> node) {
			}
		});
		
		table.setListener(new JSUIOQueryTable.Listener() {
			public void lazyRowsCreated() {
				// First try the requested URIs and fall back to the first row. Then clear
				// selectionFromParameters so later results may auto-select.
				if (!selectUris()) {
					selectFirst(table);
				}
				selectionFromParameters = false;				
			}
			public void resultChanged(String htmlText, boolean first) {				
				resultCountRow.setText(htmlText);
				// On the first result, requested URIs take precedence, with no fallback to the
				// first row even if none of them are found.
				if (first) {
					if (urisToSelect!=null) {
						selectUris();
					} else {
						selectFirst(table);
					}
				} else {
					firstRowSelectionIsAcceptable = true;
				}
			}

			@SuppressWarnings("unchecked")
			private void selectFirst(JSUIOQueryTable table) {
				// Only the first top-level child is selected; with no children nothing happens.
				if (firstRowSelectionIsAcceptable && !selectionFromParameters) {					
					List<JTreeModelNode<RowData>> children = table.getModel().getRootNode().getChildren();
					if (children.size()>0) {
						children.get(0).select(false);
					}
				}
			}
		});
	}

	protected void createBasicLayout() {		
		JSBorderLayout layout;
		composite = new HTMLComposite();
		layout = new JSBorderLayout(css().Composite(), null);
		composite.setLayout(layout);
		registerChild(composite);		
	}

	private void searchCallback() {
		// Inside a parameter update, the search is only flagged and setParamsEnd schedules it.
		if (insideSetParameters) {
			searchRequested = true;
		} else {
			executeSearch();			
		}
	}

	/**
	 * No-op by default; subclasses perform the actual search.
	 */
	protected void executeSearch() {
	}

	public void setSelectionCallback(ISelectionCallback selectionCallback) {
		this.selectionCallback = selectionCallback;
	}
	protected void fireSelectionCallback(Set<String> uris) {
		if (selectionCallback!=null) {
			// Recomputed before every notification. With the default false, a first result that
			// arrives after a reported selection leaves the first row unselected until a non-first
			// result arrives.
			firstRowSelectionIsAcceptable = isFirstRowSelectionEnabled();
			selectionCallback.instancesSelected(uris);
		}		
	}
	
	protected boolean isFirstRowSelectionEnabled() {
		return false;
	}
	
	public void setCreateCallback(ICreateCallback createCallback) {
		queryPanel.setCreateCallback(createCallback);
	}

	/*
	 * NAVIGATION
	 */
	public Map<String, String> getParameters() {
		// The LinkedHashMap keeps query panel keys first; a table value overwrites a query panel
		// value under the same key.
		LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
		Map<String, String> parameters = queryPanel.getParameters();
		putAllIfNotNull(result, parameters);
		parameters = table.getParameters();
		putAllIfNotNull(result, parameters);
		return result;
	}

	private void putAllIfNotNull(@NotNull LinkedHashMap<String, String> result, @Nullable Map<String, String> parameters) {
		if (parameters != null) {
			result.putAll(parameters);
		}
	}

	public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {		
		setParamsBegin();
		try {
			IScope scope = context!=null? context.getScope() : null;
			table.setScope(scope);
			table.setParameters(context, subPath, parameters);
			queryPanel.setParameters(context, subPath, parameters);
			// Example: {"form_mode":"create"} gives true; a null map gives false.
			selectionFromParameters = parameters!=null && (parameters.containsKey("selection") || "create".equals(parameters.get("form_mode"))); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// The finally block clears the flag and schedules any deferred search even when a
			// setter throws.
			setParamsEnd();
		}
	}
	
	public void setParametersChangedCallback(IJSCallback callback) {
		queryPanel.setParametersChangedCallback(callback);
		table.setParametersChangedCallback(callback);
	}

	public Map<String, IExtendedParameter> getExtendedParameters() {
		return table.getExtendedParameters();
	}

	public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
		setParamsBegin();
		try {
			table.setExtednedParameters(context, parameters);
		} finally {
			setParamsEnd();			
		}
	}
	
	private void setParamsBegin() {
		insideSetParameters = true;				
	}
	
	private void setParamsEnd() {
		insideSetParameters = false;
		if (searchRequested) {
			// The search runs after the current call stack on a 1 ms timeout. Several requests
			// during one update collapse into a single search, since only a boolean is kept.
			JSContext.setJSTimeout(new IJSCallback() {

				public void callBack() {
					handleSearchRequested();
				}
			}, 1);
		}
	}

	protected void handleSearchRequested() {
		if (searchRequested) {
			executeSearch();			
		}
		// Cleared after running, so the next parameter update starts without a pending search.
		searchRequested = false;
	}
	
	public boolean checkDiscardChanges() {
		return true;
	}

	public boolean areThereUnsavedChanges() {
		return false;
	}
	
	protected void selectedNodesChanged2(Set<JTreeModelNode<RowData>> nodes) {
		// Labels in iteration order; duplicate labels collapse into one entry.
		Set<String> uris = new LinkedHashSet<String>();
		for(JTreeModelNode<RowData> jTreeModelNode : nodes) {
			uris.add(jTreeModelNode.getLabel());
		}
		fireSelectionCallback(uris);
	}

	/**
	 * Returns true when every requested URI ends up selected. If the current selection already has
	 * exactly these labels, it is left as is. Otherwise the selection is cleared and the tree is
	 * searched, selecting matches until none remain. Example: a request for {a,b} in a tree
	 * holding only a selects a and returns false, with no scrolling. urisToSelect is kept on
	 * success, so later lazy rows or first results reapply it.
	 */
	protected boolean selectUris() {
		if (urisToSelect==null || urisToSelect.size() == 0) {
			urisToSelect = null;
			return false;
		}					
		
		Set<JTreeModelNode<RowData>> selectedNodes = table.getModel().getSelectedNodes();
		
		// The shortcut is only tried when at least as many nodes are selected as requested; set
		// equality then means the same labels exactly.
		if (selectedNodes.size() >= urisToSelect.size()) {
			//selected nodes >= nodesToSelect
			//check if set of nodes to select is equal to set of selected nodes
			Set<String> selectedUris = new LinkedHashSet<String>();
			for(JTreeModelNode<RowData> node : selectedNodes) {
				selectedUris.add(node.getLabel());
			}
			if (selectedUris.equals(urisToSelect)) {
				return true;
			}
		}
		
		table.getModel().clearSelection();
		@SuppressWarnings("unchecked")
		final Set<String> myUrisToSelect = new HashSet<String>();
		myUrisToSelect.addAll(urisToSelect);
		table.getModel().getRootNode().find(new JTreeModelNode.ISelector<RowData>() {					
			public boolean select(JTreeModelNode<RowData> node) {
				if (myUrisToSelect.contains(getUri(node))) {
					node.select(true);
					myUrisToSelect.remove(getUri(node));
				}
				if (myUrisToSelect.size()==0) {
					// nothing left to do
					return true;
				}
				return false;
			}
		});
		// Scrolls only when every requested URI was found.
		if (myUrisToSelect.size()==0) {
			table.scrollToFirstSelectedNode();
		}
		if (myUrisToSelect.size()==0) {
			return true;
		}
		return false;
	}
	
	public void select(Set<String> uris) {
		urisToSelect = uris;
		selectUris();
	}
	
	public void selectIfNothingSelected(Set<String> uris) {
		Set<JTreeModelNode<RowData>> selectedNodes = table.getModel().getSelectedNodes();
		// A null and an empty selection are treated alike.
		if (selectedNodes==null || selectedNodes.size()==0) {
			select(uris);
		}
	}

	public Element getJDOM() {
		return null;
	}
	
	public void instancesUpdated(@NotNull Set<String> uris) {
		table.instancesUpdated(uris);
	}
	
	public void instancesDeleted(@NotNull Set<String> uris) {
		try {
			ignoreSelectionEvents = true;
			table.instancesDeleted(uris);
		} finally {
			ignoreSelectionEvents = false;
		}
	}

	public ITableIterator getTableIterator() {
		return table.getTableIterator();
	}
	
	private ITableSelectionModifier selectionModifier;
	
	public ITableSelectionModifier getTableSelectionModifier() {
		if (selectionModifier==null) {
			return new ITableSelectionModifier() {										
				// Keeps the first limit selected nodes in tree visit order and deselects the rest.
				// A negative limit, or a selection already within the limit, changes nothing, and
				// zero clears the selection. Example: with 5 selected and a limit of 2, the first
				// two selected nodes visited are kept and the other three go to
				// fireNodesDeselected.
				public void reduceSelection(int limit) {
					int selectionSize = table.getModel().getSelectedNodes().size();
					if (selectionSize <= limit || limit<0) {
						return;
					}
					if (limit==0) {
						table.getModel().clearSelection();
						return;
					}
					final HashSet<JTreeModelNode<RowData>> nodesToDeselect = new HashSet<JTreeModelNode<RowData>>();
					final Set<String> selectedUris = new HashSet<String>();						

					table.getModel().getRootNode().accept(new JTreeModelNode.IVisitor<RowData>() {
						private int visited = 0;
						
						public boolean visit(JTreeModelNode<RowData> node) {
							// Returns false once every selected node has been counted, and true
							// otherwise.
							if (visited==selectionSize) {
								return false;
							}
							if(node.isSelected()) {
								visited++;
								if (selectedUris.size()<limit) {
									selectedUris.add(getUri(node));
								} else {
									nodesToDeselect.add(node);
								}								
							}										
							return true;
						}						
					});
					table.getModel().fireNodesDeselected(nodesToDeselect);
				}
				
				@NotNull
				public JSUIOQueryTable getQueryTable() {
					return getQueryTableSuper();
				}					
			};
		}
		return selectionModifier;
	}	
	
	private String getUri(JTreeModelNode<RowData> node) {
		return node.getLabel();
	}

	public IHTMLJsWidget getQueryPanel() {
		return null;
	}

	public IHTMLJsWidget getTable() {
		return null;
	}

	public boolean isLayoutSwitchingSupported() {
		return false;
	}

	public void layoutChanged(boolean vertical) {
		// The table adapts only when a subclass enables layout switching.
		if (isLayoutSwitchingSupported()) {
			table.getTable().adjustForVerticalLayout(vertical);		
		}
	}

	@NotNull
	public JSUIOQueryTable getQueryTableSuper() {
		return table;
	}
}
