/*
 * Wraps a VariantsTree for one project as a sidebar widget. The server calls initialize to load
 * the tree, and the client calls getUiProxy to render it. Clicks on tree nodes reach the listener
 * as selectedVariantChanged. The view is built on the first getUiProxy call and reused after that.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantsSelectionWidget implements HasUiProxy, CanBeInitializedOnServer {
	
	/**
	 * Both the view and the listener are transient, so the listener must be set on the instance
	 * that will actually render.
	 */
	private transient SelectVariantView view;
	
	private VariantsTree tree;
	
	private boolean showSaveButton;
	
	private boolean hasRefreshButton;

	private String projectId;
	
	private transient VariantSidebarListener listener;
	
	private VariantsSelectionWidget(){
	}
	
	public VariantsSelectionWidget(@NotNull String projectId, boolean hasSaveButton, boolean hasRefreshButton) {
		this.tree = new VariantsTree(projectId);
		this.projectId = projectId;
		this.showSaveButton =hasSaveButton;
		this.hasRefreshButton =hasRefreshButton;
	}
	
	public void setListener(@Nullable VariantSidebarListener listener) {
		this.listener = listener;
	}
	
	/**
	 * A selection made while no listener is set is dropped without notice.
	 */
	private void select(@NotNull VariantTitle variant) {
		if (listener != null) {
			listener.selectedVariantChanged(variant);
		}
	}

	@GwtIncompatible
	@Override
	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
		tree.initialize(transaction);
	}
	
	@NotNull
	@Override
	public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
		// Because creation is lazy, a later getUiProxy call with a different context still returns
		// the first panel.
		if (view == null) {
			view = new SelectVariantView(context);
		}
		return view.rpcPanel;
	}
	
	@NotNull
	public VariantsSelectionWidget cloneForRefresh() {
		// The clone gets a new, empty tree and no listener, so it must be initialized on the
		// server and given a listener again before use.
		VariantsSelectionWidget clone = new VariantsSelectionWidget(projectId, this.showSaveButton, this.hasRefreshButton);
		return clone;
	}
	
	private class SelectVariantView {

		@NotNull
		private final UiContext context;

		@NotNull
		private final SharedRpcAwarePanel rpcPanel;
		
		@NotNull
		private final SharedDockLayoutPanel mainPanel;

		private SelectVariantView(@NotNull UiContext context) {
			super();
			this.context = context;
			// The tree goes in the center of a dock panel, which is wrapped in the RPC-aware panel
			// that callers receive.
			rpcPanel = context.create().composite().rpcAwarePanel();
			this.mainPanel = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-PlanningSidebar-content");
			rpcPanel.setContent(mainPanel);
			initializeTree();
		}

		private void initializeTree() {
			// The anonymous callback routes a node click back to select on the outer widget.
			this.mainPanel.setCenter(tree.createWidget(context, new VariantSidebarCallback() {
				
				@Override
				public void selected(@NotNull VariantTitle variant) {
					VariantsSelectionWidget.this.select(variant);
				}
			}));
		}
	}

	/**
	 * Returns false when the tree is null or holds no root nodes.
	 */
	public boolean hasVariants() {
		if (tree != null)
			if (tree.hasVariants())
				return true;
		
		return false;
	}

	@NotNull
	public String getProjectId() {
		return projectId;
	}
}
