/*
 * Builds the content of a bubble selector: a search box, then three lists of bubble elements
 * (favourites, recent and all) side by side, then a close footer. setUiContext must be called
 * before getUiProxy, which builds the widget tree once and asks the bubble query service for the
 * lists of the current query context. Each response replaces all three lists and their widgets,
 * but only if the query context has not changed since the request was sent. The search text
 * narrows all three lists together, and remembering a bubble asks the service for a fresh recent
 * list. Copying an element starts the footer's copy animation through one shared callback.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.BubbleSelector;
import com.cydevia.alm.shared.tracker.query.BubbleSelectorContent;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.input.SharedSearchComponent;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BubbleSelectorImpl implements BubbleSelector {
	public static final String ELEMENT_STYLE = "cydevia-BubblePanel-BubbleSelector-Element";
	
	/**
	 * Passed to every element set built from content, so a copy action there reaches the footer.
	 * The null check is needed because the footer only exists once getUiProxy has run.
	 */
	private Runnable copyAnimationCallback = new Runnable() {
		@Override
		public void run() {
			if(footer != null) {
				footer.executeCopyAnimation();
			}
		}
	};

	/**
	 * The three lists start empty, so filter and findBubbleForSameField work before any content
	 * has loaded.
	 */
	private BubbleSelectorElements favourites = new BubbleSelectorElements(new ImmutableStrictList<BubbleSelectorElement>()); 
	private BubbleSelectorElements recent = new BubbleSelectorElements(new ImmutableStrictList<BubbleSelectorElement>()).setIsRecent(true); 
	private BubbleSelectorElements all = new BubbleSelectorElements(new ImmutableStrictList<BubbleSelectorElement>());
	 
	private BubbleQueryContext queryContext;
	/**
	 * The context whose content was last applied. setQueryContext compares against it so that
	 * setting the same context again sends no new request.
	 */
	private BubbleQueryContext loadedForContext;
	private Callback callback;
	private UiContext uiContext;
	private SharedPanel main;
	private SharedSearchComponent filter;
	private SharedRpcAwarePanel contentRpcPanel;
	private SharedGrid grid;
	private SharedRpcAwarePanel recentRpcPanel;
	private SharedScrollPanel allScrollPanel;
	private CloseFooterWithCTRLToCopy footer;
	
	@NotNull
	public BubbleSelectorImpl setFavourites(@NotNull ImmutableStrictList<BubbleSelectorElement> elements) {
		this.favourites = new BubbleSelectorElements(elements).setCopyAnimationCallback(copyAnimationCallback);
		if(grid!=null) {
			grid.getCell(1, 0).setWidget(favourites.createWidget(uiContext, callback));
			filter();
		}
		return this;
	}
	
	@Override
	@Nullable
	public BubbleQueryContext getQueryContext() {
		return queryContext;
	}		

	@Override
	public void setQueryContext(@NotNull BubbleQueryContext context) {
		this.queryContext = context;
		// A reload happens only once the UI exists and the context differs from the loaded one.
		// Clearing loadedForContext marks the shown content as stale until a response arrives.
		if(this.main!=null && !ObjectUtils.areEqual(queryContext, loadedForContext)) {
			this.loadedForContext = null;
			requestContent();
		}
	}
	
	@Override @NotNull
	public BubbleSelectorImpl setUiContext(@NotNull UiContext context) {
		this.uiContext = context;
		// The recent panel is created on the first call only. It has to exist before getUiProxy,
		// because createGrid places it in grid cell (1,1).
		if(recentRpcPanel==null) {
			recentRpcPanel = uiContext.create().composite().rpcAwarePanel().setContent(recent.createWidget(uiContext, callback));
		}
		return this;
	}
	@Override @NotNull
	public SharedWidget<?> getUiProxy() {
		// Builds the UI once, stacking the filter, the content panel and the footer in that order.
		// The content panel's first content is replaced by the grid in createGrid.
		if(main==null) {
			main = uiContext.create().composite().verticalPanel().setStylePrimaryName("cydevia-BubblePanel-BubbleSelector-Main");
			createFilter();
			contentRpcPanel = uiContext.create().composite().rpcAwarePanel().setContent(recent.createWidget(uiContext, callback)).setStylePrimaryName("cydevia-BubblePanel-BubbleSelector-Content");
			main.add(contentRpcPanel);
			createGrid();
			createFooter();
			requestContent();
		}
		return main;
	}
	private void requestContent() {
		// Without a context no request is sent; a later setQueryContext sends it once the UI
		// exists.
		if(this.queryContext!=null) {
			final BubbleQueryContext requestedForContext = this.queryContext;
			uiContext.service().bubbleQuery().getSelectorContent(requestedForContext, new RPCWidgetCallback<BubbleSelectorContent>(null, contentRpcPanel, false) {
				@Override
				public void callback(BubbleSelectorContent result) {
					// ignore responses for a context that has been replaced in the meantime
					if(ObjectUtils.areEqual(requestedForContext, BubbleSelectorImpl.this.queryContext)) {
						loadedForContext = requestedForContext;
						// Each list is rebuilt with the copy callback and rendered into its own
						// slot: favourites in grid cell (1,0), recent in the recent panel, and all
						// in the scroll panel. filter then re-applies the search text that is
						// already typed.
						favourites = new BubbleSelectorElements(result.getFavourites()).setCopyAnimationCallback(copyAnimationCallback);
						grid.getCell(1, 0).setWidget(favourites.createWidget(uiContext, callback));
						recent = new BubbleSelectorElements(result.getRecent()).setIsRecent(true).setCopyAnimationCallback(copyAnimationCallback);
						recentRpcPanel.setContent(recent.createWidget(uiContext, callback));
						all = new BubbleSelectorElements(result.getAll()).setCopyAnimationCallback(copyAnimationCallback);
						allScrollPanel.setContent(all.createWidget(uiContext, callback));
						filter();
					}
				}
			});
		}
	}
	
	private void createFooter() {
		// callback is read when the button is clicked, so setCallback may be called after the UI
		// is built.
		this.footer = new CloseFooterWithCTRLToCopy(uiContext, new Runnable() {
			@Override
			public void run() {
				callback.close();
			}
		});
		main.add(footer.create());
	}

	private void createGrid() {
		// A grid of 2 rows by 3 columns. Row 0 holds the labels and row 1 holds the favourites,
		// recent and all lists, in that column order.
		this.grid = uiContext.create().composite().grid().resize(2, 3).setStylePrimaryName("cydevia-BubblePanel-BubbleSelector-Grid");
		contentRpcPanel.setContent(grid);
		createGridLabel(grid.getCell(0, 0), uiContext.localization().getString("bubblePanel.selector.favourites"));
		createGridLabel(grid.getCell(0, 1), uiContext.localization().getString("bubblePanel.selector.recent"));
		createGridLabel(grid.getCell(0, 2), uiContext.localization().getString("bubblePanel.selector.all"));
		grid.getCell(1, 0).setVerticalAlignment().top().setWidget(favourites.createWidget(uiContext, callback));
		grid.getCell(1, 1).setVerticalAlignment().top().setWidget(recentRpcPanel);
		allScrollPanel = uiContext.create().composite().scroll().setHorizontalScrollbarCanBeVisible(false).setStylePrimaryName("cydevia-BubblePanel-BubbleSelector-Scroll");
		grid.getCell(1, 2).setVerticalAlignment().top().setWidget(allScrollPanel);
	}
	private void createGridLabel(@NotNull SharedGridCell cell, @NotNull String label) {
		cell.setStylePrimaryName("cydevia-BubblePanel-BubbleSelector-Label").setWidget(uiContext.create().simple().label(label));
	}
	private void createFilter() {
		this.filter = uiContext.create().input().search().setFocusLater().setStylePrimaryName("cydevia-BubblePanel-BubbleSelector-Search").addChangeHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				filter();
			}
		});
		main.add(filter);
	}

	/**
	 * Does nothing before the search box exists. Blank or whitespace-only text becomes null; any
	 * other text is trimmed and lower-cased (for example "  Status " becomes "status") and then
	 * applied to all three lists.
	 */
	private void filter() {
		if(filter==null) {
			return;
		}
		String filterValue = filter.getValue();
		if(StringUtils.isEmptyTrimmed(filterValue)) {
			filterValue = null;
		} else {
			filterValue = filterValue.trim().toLowerCase();
		}
		all.filter(filterValue);
		favourites.filter(filterValue);
		recent.filter(filterValue);
	}
	
	@Override
	public void resetFilter() {
		if(filter!=null) {
			filter.clear();
			filter.setFocusLater();
		}
	}

	@Override
	public void setCallback(@NotNull Callback callback) {
		this.callback = callback;
	}

	@Override
	public void rememberBubble(@NotNull Bubble bubble) {
		// Skipped when there is no query context, no UI context, or the bubble has no query part.
		// The service returns the new recent list, which replaces the old one, is re-rendered and
		// is filtered again.
		String queryPart = bubble.getQueryPart();
		if(queryContext == null || uiContext == null || queryPart == null) {
			return;
		}
		uiContext.service().bubbleQuery().rememberBubble(queryContext, queryPart, new RPCWidgetCallback<BubbleSelectorElements>(null, recentRpcPanel, false) {
			@Override
			public void callback(BubbleSelectorElements result) {
				recent = result.setCopyAnimationCallback(copyAnimationCallback);
				recentRpcPanel.setContent(recent.createWidget(uiContext, callback));
				filter();
			}
		});
		
	}

	@Override @Nullable
	public Bubble findBubbleForSameField(@NotNull Bubble bubble) {
		// Looks only in the "all" list, which stays empty until content has loaded.
		return this.all.findBubbleForSameField(bubble);
	}
}
