/*
 * Builds the collapsible editor for a data-set parameter. In this order it holds a scope selector,
 * a query-type combo, a data-set type combo filled from the server, a query editor panel and the
 * editors of the sub-parameters. A control's change handler writes into the parameter, calls
 * updateUi to bring every control back in line, notifies the callback and processes dependencies.
 * updateUi and typesLoaded set ignoreChange while they push values into widgets, so handlers do
 * not treat those selections as user edits. The type list is reloaded whenever the parameter's
 * scope differs from the scope the last list was loaded for.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.CollapsibleParameterEditor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSetEditor extends CollapsibleParameterEditor<DataSetParameterImpl> {
	
	/**
	 * Given to the widgets through ensureDebugId so they can be located by these ids.
	 */
	public static final String queryTypeDebugId = "dataSetQueryType";
	public static final String dataSetTypeDebugId = "dataSetType";
	public static final String queryDebugId = "dataSetQueryArea";
	
	@NotNull private ScopeParameterEditor scopeEditor;
	
	@NotNull private final SharedCombo<SharedItemImplWithId> queryTypeCombo;
	@NotNull private final SharedCombo<SharedItem> typeCombo;
	@NotNull private final SharedSimplePanel queryContainer;
	private QueryEditor queryEditor;
	/**
	 * True while code is setting widget values; every change handler returns at once while it is
	 * set.
	 */
	private boolean ignoreChange;
	/**
	 * Null until the first type list arrives, so an updateUi before that requests the list again.
	 */
	@Nullable private Scope typesLoadedForScope;
	/**
	 * Remembers a query change from earlier notifications until the editor reports that editing
	 * has finished.
	 */
	protected boolean wasQueryChange;
	
	public DataSetEditor(@NotNull DataSetParameterImpl parameter,
			@NotNull UiContext context,
			@NotNull ParameterEditorCallback callback) {
		
		super(parameter, context, callback);
		
		ParameterEditorCallback.SubAdapter subCallback = new ParameterEditorCallback.SubAdapter(callback);
		// The label is set before getEditor so the scope editor is built with it.
		parameter.scope.setLabel(context.localization().getString("definition.scope"));
		scopeEditor = parameter.scope.getEditor(context, subCallback);
		
		queryTypeCombo = context.create().input().combo().ensureDebugId(queryTypeDebugId);
		typeCombo = context.create().input().combo().emptySelectionIsProhibited().ensureDebugId(dataSetTypeDebugId);
		queryContainer = context.create().composite().simplePanel();
		
		// Controls are added to contentPanel in the order init calls them, which fixes their order
		// on screen.
		init();
		
	}
	
	private void init() {
		
		initScopeSelector();
		
		initQueryTypeSelector();
		
		initTypeSelector();
		
		initQueryArea();
		
		for (ParameterImplBase subParameter : parameter.parameters().values()) {
			
			contentPanel.add(subParameter.getEditorWidget(context, new ParameterEditorCallback.SubAdapter(callback)));
			
		}
		
	}
	
	private void initScopeSelector() {
		
		SharedEventHandler handler = setScopeSelectorHandler();
		// The same handler reacts to bind changes of the scope editor and to selection changes of
		// its selector.
		scopeEditor.addBindChangeHandler(handler);
		contentPanel.add(scopeEditor.getUiProxy());
		
	}
	
	private SharedEventHandler setScopeSelectorHandler() {
		
		SharedEventHandler handler = new SharedEventHandler() {
			
			@Override
			public void handle(@Nullable SharedEvent event) {
				
				parameter.handleQueryScopeOrTypeChange();
				updateUi();
				processDependenciesIfIsSource();
				
			}
		};
		// Registers the handler on the scope selector too; updateScopeSelector calls this again for
		// the selector that scopeEditor rebuilds.
		scopeEditor.getScopeSelector().addSelectionChangedHandler(handler);
		
		return handler;
	}
	
	@Override
	@NotNull
	public SharedWidget<?> getUiProxy() {
		
		// The controls are refreshed from the parameter each time the widget is fetched.
		updateUi();
		return super.getUiProxy();
		
	}
	
	private void initQueryTypeSelector() {
		
		contentPanel.add(context.create().simple()
				.label(context.localization().getString("richpages.parameter.dataset.queryType"))
				.setStylePrimaryName("cydevia-rpe-ParameterEditor-label"));
		contentPanel.add(queryTypeCombo);
		StrictListImpl<SharedItemImplWithId> items = new StrictListImpl<>();
		
		for (QueryType queryType : QueryType.values()) {
			
			// SQL query types are offered only when the query supports SQL.
			if (!queryType.isSql ||
					parameter.query.isSqlSupported()) {
				
				items.add(queryType.createItem(context));
				
			}
			
		}
		
		queryTypeCombo.emptySelectionIsProhibited().setItems(items.toImmutable());
		queryTypeCombo.select(items.get(0));
		queryTypeCombo.addSelectionChangedHandler(new SharedEventHandler() {
			
			@Override
			public void handle(@Nullable SharedEvent event) {
				
				if (ignoreChange) {
					
					return;
					
				}
				
				SharedItemImplWithId selectedItem = queryTypeCombo.getSelectedItem();
				
				// With nothing selected, the code falls back to Lucene.
				QueryType newQueryType = (selectedItem != null) ? QueryType.valueOf(selectedItem.getId())
						: QueryType.lucene;
				// switchType reports whether the type actually changed; with no change, nothing is
				// refreshed or reported.
				if (parameter.query.switchType(newQueryType)) {
					
					updateUi();
					callback.valueChanged();
					processDependenciesIfIsSource();
					
				}
				
			}
			
		});
		
	}
	
	private void initTypeSelector() {
		
		contentPanel.add(context.create().simple()
				.label(context.localization().getString("richpages.parameter.dataset.type"))
				.setStylePrimaryName("cydevia-rpe-ParameterEditor-label"));
		contentPanel.add(typeCombo);
		// A loading item fills the combo until the server's answer replaces it.
		typeCombo.setItems(createLoadingItem(context));
		typeCombo.selectByIndex(0);
		
		typeCombo.addSelectionChangedHandler(new SharedEventHandler() {
			
			@Override
			public void handle(@Nullable SharedEvent event) {
				
				if (ignoreChange) {
					
					return;
					
				}
				
				if (changeType(typeCombo.getSelectedItem())) {
					
					updateUi();
					callback.valueChanged();
					processDependenciesIfIsSource();
					
				}
				
			}
			
		});
		
		loadTypes();
		
	}
	
	private void loadTypes() {
		
		context.service().universalService().initialize(
				new DataSetTypesRequest(parameter.scope(), parameter.type, parameter.query.getAvailablePrototypes()),
				new RPCCallback<DataSetTypesRequest>() {
					
					@Override
					public void callback(DataSetTypesRequest result) {
						
						// An answer for a scope that is no longer current is dropped;
						// typesLoadedForScope stays unchanged, so the next updateUi asks again.
						if (result.scope().equals(parameter.scope())) {
							
							typesLoaded(result);
							
						}
						
					}
					
				});
		
	}
	
	private void typesLoaded(@NotNull DataSetTypesRequest result) {
		
		try {
			
			// Setting the items and the selection would otherwise fire the type handler and count
			// as a user change.
			ignoreChange = true;
			typeCombo.setItems(result.result());
			typeCombo.select(parameter.type);
			typesLoadedForScope = result.scope();
			
		} finally {
			
			ignoreChange = false;
		}
		
	}
	
	private boolean changeType(@Nullable SharedItem item) {
		
		if (item instanceof DataSetType) {
			
			DataSetType type = (DataSetType) item;
			// The comparison is made before the assignment; the type is assigned even when it is
			// equal.
			boolean change = !parameter.type.equals(type);
			parameter.type = type;
			if (change) {
				
				parameter.handleQueryScopeOrTypeChange();
				
			}
			return change;
			
		} else {
			
			// Items that are not DataSetType, such as the loading item, never change the
			// parameter.
			return false;
			
		}
		
	}
	
	private void initQueryArea() {
		
		contentPanel.add(context.create().simple()
				.label(context.localization().getString("richpages.parameter.dataset.textQuery"))
				.setStylePrimaryName("cydevia-rpe-ParameterEditor-label"));
		contentPanel.add(queryContainer);
		
		initQueryEditor();
		
	}
	
	private void initQueryEditor() {
		
		// A new editor is built each time and replaces the old one in queryContainer.
		queryEditor = parameter.query.createEditor(context);
		queryEditor.setQueryScope(parameter.getQueryScope());
		queryEditor.setChangeListener(new QueryEditor.Listener() {
			
			@Override
			public void valueChanged(boolean finished) {
				
				if (ignoreChange) {
					
					return;
					
				}
				
				DataSetQuery oldValue = parameter.query;
				parameter.query = queryEditor.getValue();
				// The callback fires only when the value really differs from the previous query.
				if (!ObjectUtils.areEqual(oldValue, parameter.query)) {
					
					callback.valueChanged();
					wasQueryChange = true;
				}
				
				// Dependencies are processed once per finished edit, and only if some notification
				// since the last one changed the query.
				if (finished &&
						wasQueryChange) {
					
					processDependenciesIfIsSource();
					wasQueryChange = false;
					
				}
				
			}
			
		});
		
		queryContainer.setContent(queryEditor.getWidget());
		
	}
	
	private void updateQueryEditorContent() {
		
		// The editor is reused while the query type stays the same; a new type rebuilds it for
		// that type.
		if (queryEditor != null &&
				queryEditor.getQueryType() == parameter.query.queryType) {
			
			queryEditor.updateValue(parameter.query);
			
		} else {
			
			initQueryEditor();
			
		}
		
	}
	
	@Override
	protected void updateUi() {
		
		try {
			
			ignoreChange = true;
			updateScopeSelector();
			queryTypeCombo.select(parameter.query.queryType.createItem(context));
			updateTypeCombo();
			updateQueryEditorContent();
			
			// This runs inside the ignoreChange block, but the answer arrives later and
			// typesLoaded guards itself.
			if (!parameter.scope().equals(typesLoadedForScope)) {
				
				loadTypes();
				
			}
			
		} finally {
			
			ignoreChange = false;
		}
		
	}
	
	private void updateScopeSelector() {
		
		// The scope editor is rebuilt only when its selection differs from the parameter's. The
		// handler is then registered again because the selector is new.
		if (!ObjectUtils.areEqual(scopeEditor.getScopeSelector().getSelectedScope(), parameter.getSelectedScope())) {
			
			scopeEditor.updateUi();
			setScopeSelectorHandler();
			
		}
		
	}
	
	private void updateTypeCombo() {
		
		// With a single item, such as the loading placeholder, that item is selected by position,
		// since the parameter's type may not be in the list.
		if (typeCombo.getItems().size() == 1) {
			
			typeCombo.selectByIndex(0);
			
		} else {
			
			typeCombo.select(parameter.type);
			
		}
		
	}
	
	public void applyChanges() {
		
		parameter.setScope(scopeEditor.getScopeSelector().getSelectedScope());
		// The query type is written to the current query object, which the next line then replaces
		// with the editor's value; without an editor the query becomes null.
		parameter.query.queryType = QueryType.valueOf(queryTypeCombo.getSelectedItem().getId());
		changeType(typeCombo.getSelectedItem());
		parameter.query = queryEditor != null ? queryEditor.getValue() : null;
		
	}
	
	public void setQueryScope(@NotNull QueryScope queryScope) {
		
		// Only the current editor receives this scope; an editor built later by initQueryEditor
		// takes parameter.getQueryScope() instead.
		queryEditor.setQueryScope(queryScope);
		
	}
	
}
