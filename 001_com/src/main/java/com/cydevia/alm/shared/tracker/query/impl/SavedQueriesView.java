/*
 * Collects saved queries from three configuration scopes and shows them as a clickable
 * three-column grid of global, project and user queries. On the server, initialize reads each
 * scope and keeps every non-default query as a label plus query text. The widget fields are
 * transient, so serialization carries the lists and project id but not the UI. getUiProxy builds
 * the grid once and stores the context and popup that the label, column and click helpers read, so
 * it must run before them. A click either copies the query text (platform Ctrl alone) or passes it
 * to the popup.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.config.internal.SavedQuery;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEvent;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEventHandler;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SavedQueriesView implements CanBeInitializedOnServer {

	/**
	 * When null, initialize never builds a project scope and the project column shows an empty
	 * grid.
	 */
	@Nullable
	private String projectId;
	@NotNull
	private ImmutableStrictList<Item> globalQueries = new ImmutableStrictList<Item>();
	@NotNull
	private ImmutableStrictList<Item> projectQueries = new ImmutableStrictList<Item>();
	@NotNull
	private ImmutableStrictList<Item> userQueries = new ImmutableStrictList<Item>();
	
	// UI
	private transient SharedGrid grid;
	private transient UiContext context;
	private transient SavedQueriesPopup popup;
	
	@SuppressWarnings("unused")
	protected SavedQueriesView(){
	}

	protected SavedQueriesView(@Nullable String projectId) {
		this.projectId = projectId;
	}

	@Override
	@GwtIncompatible
	public void initialize(@NotNull InternalReadOnlyTransaction context) {
		// The global lookup passes a null scope, while the project branch builds a scope from
		// projectId.
		globalQueries = transform(context.getConfiguration(null).workitems().savedQueries().getQueries());
		if (projectId != null){
			projectQueries = transform(context.getConfiguration(context.context().createScope().project(projectId)).workitems().savedQueries().getQueries());
		}else{
			// With no project, the middle column still gets a zero-row item grid from this empty
			// list.
			projectQueries = new ImmutableStrictList<Item>();
		}
		userQueries = transform(context.getUserConfiguration(null).workitems().savedQueries().getQueries());
	}
	
	/**
	 * Keeps the non-default queries in source order. For example, three queries with one default
	 * yield two items, and an empty input yields an empty list.
	 */
	@NotNull
	private ImmutableStrictList<Item> transform(@NotNull ImmutableStrictList<SavedQuery> queries){
		StrictListImpl<Item> result = new StrictListImpl<Item>();
		for (SavedQuery query : queries){
			if (!query.isDefault()){
				result.add(new Item(query.getName(), query.getQuery()));
			}
		}
		return result.toImmutable();
	}
	
	@NotNull
	public SharedWidget<?> getUiProxy(@NotNull UiContext context, @NotNull SavedQueriesPopup popup) {
		// The grid is built only once. Later calls return it unchanged and ignore the new context
		// and popup arguments.
		if (grid == null){
			this.context = context;
			this.popup = popup;
			
			// Row 0 holds the headings and row 1 holds each column's nested item grid. Columns 0,
			// 1 and 2 line up with the global, project and user lists passed below.
			grid = context.create().composite().grid().resize(2, 3).setStylePrimaryName("cydevia-BubblePanel-SavedQueries-Grid");
			createGridLabel(grid.getCell(0, 0), context.localization().getString("bubblePanel.savedQueries.global"));
			createGridLabel(grid.getCell(0, 1), context.localization().getString("bubblePanel.savedQueries.project"));
			createGridLabel(grid.getCell(0, 2), context.localization().getString("bubblePanel.savedQueries.my"));
			
			createGridForQueries(globalQueries, 0);
			createGridForQueries(projectQueries, 1);
			createGridForQueries(userQueries, 2);
		}
		return grid;
	}

	private void createGridForQueries(@NotNull ImmutableStrictList<Item> queries, int column) {
		// The grid has one row per query, so an empty list gives a 0x1 grid with no clickable
		// rows.
		SharedGrid itemsGrid = context.create().composite().grid().resize(queries.size(), 1).setStylePrimaryName("cydevia-BubblePanel-SavedQueries-Elements");
		grid.getCell(1, column).setVerticalAlignment().top().setWidget(itemsGrid);
		
		for (int i = 0; i < queries.size(); ++i){
			Item item = queries.get(i);
			itemsGrid.getCell(i, 0).setStylePrimaryName("cydevia-BubblePanel-SavedQueries-Element").setWidget(
					context.create().simple().labelInline(item.getLabel()).setTitle(item.getLabel()));
		}
		createHandler(itemsGrid, queries);
	}

	/**
	 * The handler captures the same list that filled the rows, so a row index maps straight to the
	 * item at that index.
	 */
	private void createHandler(SharedGrid itemsGrid, @NotNull final ImmutableStrictList<Item> queries) {
		itemsGrid.addCellClickHandler(new SharedGridCellEventHandler() {
			@Override
			public void handle(@NotNull SharedGridCellEvent event) {
				// Rows were filled in list order, so row i maps to queries.get(i). The null check
				// makes the handler do nothing when no item comes back.
				Item item = queries.get(event.getCell().getRowIndex());
				if (item == null){
					return;
				}
				// Ctrl alone copies instead of selecting. preventDefault stops the browser's own
				// Ctrl-click handling before the copy and its animation run.
				if (event.metaKeys().isPlatformCtrlOnly()){
					event.preventDefault();
					context.browserProxy().copyPlainTextToClipboard(item.query);
					popup.executeCopyAnimation();
				}else{
					popup.querySelected(item.query);
				}
			}
		});
	}

	private void createGridLabel(@NotNull SharedGridCell cell, @NotNull String label) {
		cell.setStylePrimaryName("cydevia-BubblePanel-SavedQueries-Label").setWidget(context.create().simple().label(label));
	}

	/**
	 * Pairs the display label, held by the superclass, with the query text that goes to the
	 * clipboard or to popup.querySelected.
	 */
	protected static class Item extends SharedItemImpl<Item>{
		protected String query;

		@SuppressWarnings("unused")
		protected Item() {
		}

		public Item(@NotNull String label, @NotNull String query) {
			super(label);
			this.query = query;
		}
	}
}
