/*
 * Loads the variant work items of one project on the server and turns them into a tree widget on
 * the client. initialize runs a search query, looks up the icon of the variant type and stores one
 * VariantsTreeNode per hit in rootNodes. createWidget later builds a tree from those nodes, or
 * shows a no-variants label when there are none. createWidget therefore depends on initialize
 * having filled the serialized state first.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.tree.SharedTree;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantsTree implements IsSerializable,Serializable{
	
	public static final String CSS_CLASS ="cydevia-PlanningSidebar-tree";
	
	public static final String STYLE_INFO_LABEL = "cydevia-PlanningSidebar-infoLabel";
	
	private transient UiContext context;
	private transient SharedTree tree;
	private transient VariantSidebarCallback callback;
	
	/**
	 * The variant type id comes from the com.cydevia.variants.variantType system property and
	 * defaults to variant.
	 */
	private static final String TYPE = System.getProperty("com.cydevia.variants.variantType", "variant");
	
	/**
	 * An empty property still yields type:variant in the query; with the default type and project
	 * p1, initialize searches for type:variant AND project.id:p1.
	 */
	private static final String DEFAULT_QUERY = "type:" + (TYPE.isEmpty() ? "variant" : TYPE);

	private String variantIcon;
	
	private String projectId;
	
	/**
	 * Only this list and the two strings travel with the object; context, tree and callback are
	 * transient and are set by createWidget.
	 */
	@NotNull
	private StrictList<VariantsTreeNode> rootNodes = new StrictListImpl<VariantsTreeNode>();
	
	public VariantsTree(@NotNull String projectId) {
		this.projectId = projectId;
	}
	
	private VariantsTree() {
	}

	@NotNull
	public SharedWidget<?> createWidget(@NotNull UiContext context, @NotNull VariantSidebarCallback callback) {
		this.context = context;
		this.callback = callback;
		SharedScrollPanel scrollPanel = context.create().composite().scroll().setHorizontalScrollbarCanBeVisible(false);
		if (rootNodes.isEmpty()) {
			scrollPanel.setContent(context.create().simple().label(context.localization().getString("variants.sidebar.noVariants"))
					.setStylePrimaryName(STYLE_INFO_LABEL));
		} else {
			// createTree reads context and callback, so both are assigned above before it runs.
			createTree();
			scrollPanel.setContent(tree);
		}
		return scrollPanel;
	}
	
	private void createTree() {
		tree = context.create().tree().plain().setStylePrimaryName(CSS_CLASS);
		for (VariantsTreeNode node: rootNodes) {
			tree.addItem(node.createTreeItem(context, callback));
		}
	}

	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
		String query = DEFAULT_QUERY + " AND project.id:" + projectId;
		IterableWithSize<InternalWorkItem> variants = transaction.workItems().search().query(query);

		variantIcon  = getIconUrl(transaction);
		// Each hit becomes one root node with no children. rootNodes is not cleared, so each call
		// to initialize appends its hits to those already held.
		for (InternalWorkItem variant: variants) {
			rootNodes.add(new VariantsTreeNode(variant,variantIcon));
		}
	}
	
	@Nullable
	private String getIconUrl(@NotNull InternalReadOnlyTransaction transaction) {
		for(WorkItemTypeItem type: transaction.workItems().getWorkItemTypes(projectId)){
			if(TYPE.equals(type.getId())){
				return type.getIcon();
			}
		}
		return null;
	}
	
	public boolean hasVariants() {
		return !rootNodes.isEmpty();
	}
}
