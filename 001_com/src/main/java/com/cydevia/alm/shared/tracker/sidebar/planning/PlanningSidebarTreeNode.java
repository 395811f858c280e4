/*
 * Builds and drives one node of the planning sidebar's plan tree. The node pairs a plan's render
 * item and its PlanningSidebarDetails with a list of child nodes. The constructor and addChild
 * assemble the tree, and details are initialised only where GWT-incompatible code runs. The
 * serialisable fields cross RPC; createTreeItem then builds the transient widgets and animations
 * recursively on the client. That call must come before turnOnDragMode, before a drop with a
 * non-null target and before any isDroppedIn call with a real target, because those dereference
 * panel, dragLabel or context without a null check. Most public operations act on this node's
 * details first and then recurse depth-first into the children through the static *Impl helpers.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.html.ClientHtmlNode;
import com.cydevia.alm.client.widget.composite.ClientFlowPanel;
import com.cydevia.alm.client.widget.utils.RGBAColor;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.animation.SharedAnimationListener;
import com.cydevia.alm.shared.widget.animation.SharedAnimationScene;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.shared.widget.tree.SharedTreeItem;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.portal.shared.navigation.FontIcon;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;

import java.io.Serializable;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements both GWT's IsSerializable and java.io.Serializable, so the node can travel over RPC;
 * transient fields arrive null and are rebuilt by createTreeItem.
 */
public class PlanningSidebarTreeNode implements IsSerializable, Serializable {
	
	public static final String PANEL_CSS_CLASS = "cydevia-PlanningSidebar-treeNodePanel";
	public static final String SELECTED_CSS_CLASS_SUFFIX = "selected";
	public static final String BUTTON_CSS_CLASS = "cydevia-PlanningSidebar-treeNodeButton";
	public static final String BUTTON_PROJECT_INFO_CSS_CLASS = "cydevia-PlanningSidebar-treeNodeButtonProject";
	
	public static final String FILTER_ICON_CSS_CLASS = "cydevia-PlanningSidebar-treeNodeFilterIcon";
	public static final String FILTER_BY_PLAN_TOPIC = "filterByPlan";
	
	private SharedPlanItem item;
	/**
	 * Package-private so sidebar code can reach the plan reference and its tracked items
	 * (details.items), which every unsaved-change, save and delete operation below reads.
	 */
	PlanningSidebarDetails details;
	
	/**
	 * Never null; its order is the display order of child tree items and the search order for
	 * findNodeFor and getDetailDroppedIn.
	 */
	@NotNull
	private StrictListImpl<PlanningSidebarTreeNode> children = new StrictListImpl<PlanningSidebarTreeNode>(); 
	
	/**
	 * Widget and animation fields stay null until createTreeItem; only updatePanelSelectedStyle
	 * and turnOffDragMode tolerate that.
	 */
	private transient SharedLabel dragLabel;
	private transient SharedCompositePanel panel;
	private transient boolean selected;
	private transient SharedAnimationScene animationScene;
	private transient SharedAnimationScene animationSceneDropped;
	/**
	 * Gates the hover pulse: the mouse listeners do nothing unless this is true.
	 */
	private boolean dragModeTurnedOn;
	private transient UiContext context;
	
	@Nullable private String currentProjectId;
	
	/**
	 * Casts plan to InternalPlan, so any other Plan implementation fails with ClassCastException.
	 * The project id scopes how the item renders and is passed to the details.
	 */
	public PlanningSidebarTreeNode(final @NotNull Plan plan, final @Nullable String currentProjectId, final @NotNull InternalReadOnlyTransaction transaction) {
		super();
		this.currentProjectId = currentProjectId;
		this.item = ((InternalPlan)plan).asSharedItem();
		this.item.setScopeToBeRenderedIn(currentProjectId);
		
		this.details = new PlanningSidebarDetails(plan.getReference(), currentProjectId);
		
		// details.initialize sits in a @GwtIncompatible method so the GWT compiler strips it and
		// the transaction is only used on the JVM side.
		new GwtIncompatibleHelper() {

			@Override
			@GwtIncompatible
			public void run() {
				PlanningSidebarTreeNode.this.details.initialize(transaction);
			}
			
		}.run();
		
		
	}

	//for rpc
	@SuppressWarnings("unused")
	private PlanningSidebarTreeNode() {
		
	}

	/**
	 * No duplicate check; children appear in the order they were added.
	 */
	public void addChild(@NotNull PlanningSidebarTreeNode child) {
		children.add(child);
	}

	/**
	 * Recurses into the whole subtree, so createTreeItem must have built widgets for every
	 * descendant first.
	 */
	public void turnOnDragMode() {
		dragModeTurnedOn = true;
		dragLabel.setVisible(true);
		panel.addStyleName("cydevia-PlanningSidebar-treeNodePanelDrag");
		for (PlanningSidebarTreeNode child : children) {
			child.turnOnDragMode();
		}
	}

	/**
	 * Every node in the subtree receives the same call. Only a node whose panel contains target
	 * hands the items to its details; the details put rejected items into itemsNotAllowed, and
	 * those are reported through notifyNotAllowedItems. The accepted count drives the label shown
	 * while this node's drag mode ends.
	 */
	public void itemsDropped(@NotNull StrictHashSet<WorkItemReference> items, @Nullable HtmlNode target) {
		int addedItemsCount = 0;
		boolean droppedIn = isDroppedIn(target);
		if (droppedIn) {
			StrictHashSet<WorkItemReference> itemsNotAllowed = new StrictHashSet<WorkItemReference>();
			addedItemsCount = details.processDroppedItems(items, itemsNotAllowed);
			PlanningSidebarDetails.notifyNotAllowedItems(itemsNotAllowed, context);
		}
		turnOffDragMode(addedItemsCount, droppedIn);
		
		// Cleared after turnOffDragMode so later mouse-over events no longer restart the pulse.
		this.dragModeTurnedOn = false;
		for (PlanningSidebarTreeNode child : children) {
			child.itemsDropped(items, target);
		}
	}

	/**
	 * Does nothing if the animations were never created. On a drop, the label text comes from
	 * addedItemsCount: 1 gives the singular message, while 0 or 3 give the plural message with "0"
	 * or "3". The fade's onComplete then hides the label and removes the drag style. Without a
	 * drop, both happen at once.
	 */
	private void turnOffDragMode(int addedItemsCount, boolean droppedIn) {
		if (this.animationScene != null) {
			this.animationScene.stopAnimation();
			if (droppedIn) {
				this.animationSceneDropped.start();				
				dragLabel.setLabel(addedItemsCount == 1 
						? context.localization().getString("richtext.sidebar.panel.planning.itemAdded")  
						: context.localization().getString("richtext.sidebar.panel.planning.itemsAdded", new String[] { "" + addedItemsCount }));
			} else {			
				dragLabel.setVisible(false);
				panel.removeStyleName("cydevia-PlanningSidebar-treeNodePanelDrag");
			}
		}
	}
	
	/**
	 * Pre-order search: this node first, then each child subtree, returning the first match; a
	 * null target yields null.
	 */
	@Nullable
	public PlanningSidebarDetails getDetailDroppedIn(@Nullable HtmlNode target) {
		if (isDroppedIn(target)) {
			return this.details;
		}
		for (PlanningSidebarTreeNode child : children) {
			PlanningSidebarDetails detailDroppedIn = child.getDetailDroppedIn(target);
			if (detailDroppedIn != null) {
				return detailDroppedIn;
			}
		}
		return null;
	}

	/**
	 * Casts target to ClientHtmlNode and panel to ClientFlowPanel, so it only works with client
	 * widgets. It walks the DOM under the panel element looking for the exact target node. The
	 * one-element array lets the anonymous visitor report the result, and visit returns false at
	 * the match.
	 */
	public boolean isDroppedIn(HtmlNode target) {
		if (target == null) {
			return false;
		}
		final ClientHtmlNode htmlNode  = (ClientHtmlNode) target;
		final Node targetNode = htmlNode.getNode();
		
		ClientFlowPanel clientPanel = (ClientFlowPanel) panel;
		Element panelElement = clientPanel.getGwtWidget().getElement();
		final boolean[] result = new boolean[1];
		CydeviaGWTUtil.visitDOMElements(panelElement, new CydeviaGWTUtil.IDOMVisitor() {
			@Override
			public boolean visit(com.google.gwt.dom.client.Node node) {
				if (node.equals(targetNode)) {
					result[0] = true;
					return false;
				}
				return true;
			}
			@Override
			public void childrenVisited(com.google.gwt.dom.client.Node node) {
				//empty
			}
		});
		return result[0];
	}

	/**
	 * Safe to call before createTreeItem: the flag is kept and applied when the panel is built.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		updatePanelSelectedStyle();
	}

	private void updatePanelSelectedStyle() {
		if (panel == null) {
			return;
		}
		panel.setStyleDependentName(SELECTED_CSS_CLASS_SUFFIX, selected);
	}
	
	/**
	 * Assembles the panel from the plan button, a hidden "drop here" label and, optionally, the
	 * filter icon, then recursively builds child items with the same context, flag and callback.
	 * The tree item starts opened. Calling it again replaces this subtree's widgets and
	 * animations.
	 */
	@NotNull
	public SharedTreeItem createTreeItem(final @NotNull UiContext context, final boolean withFilterIcon, final @NotNull PlanningSidebarCallback callback) {
		this.context = context;
		
		this.panel = context.create().composite().flowPanel().setStylePrimaryName(PANEL_CSS_CLASS);
		this.panel.add(createButton(context, callback));
		this.dragLabel = context.create().simple().labelInline((context.localization().getString("richtext.sidebar.panel.planning.dropHere"))).setVisible(false).setStylePrimaryName("cydevia-PlanningSidebar-treeNodeDragLabel");
		
		this.panel.add(dragLabel);
		if (withFilterIcon) {
			this.panel.add(createFilterIcon(context));
		}
		// Applies any selection set before the panel existed.
		updatePanelSelectedStyle();
		
		SharedTreeItem treeItem = context.create().tree().item();
		treeItem.setWidget(panel);
		for (PlanningSidebarTreeNode child : this.children) {
			treeItem.addItem(child.createTreeItem(context, withFilterIcon, callback));
		}
		treeItem.setOpened(true);		
		// Must run after panel and dragLabel exist, since the animations bind to them.
		createDropAnimation(context);
		return treeItem;
	}

	/**
	 * The pulse scene runs two 500 ms colour animations on border and text colour, default to
	 * pulse and back; it loops on mouse-over in drag mode and stops on mouse-out. The dropped
	 * scene fades the label from opacity 1 to 0 over 600 ms. When it completes, the listener hides
	 * the label, removes the drag style, restores the "drop here" text and clears the inline
	 * styles.
	 */
	private void createDropAnimation(UiContext context) {
		final RGBAColor pulseColor = new RGBAColor(254, 198, 160, 0);
		final RGBAColor defaultColor = new RGBAColor(211, 84, 0, 0);
		
		animationScene = context.create().animation().animationScene();
		animationScene.addAnimation(context.create().animation().colorAnimation().setWidget(this.panel).setFromColor(defaultColor).setToColor(pulseColor).setStyleProperties("borderColor", "color").setDuration(500));
		animationScene.addAnimation(context.create().animation().colorAnimation().setWidget(this.panel).setFromColor(pulseColor).setToColor(defaultColor).setStyleProperties("borderColor", "color").setDuration(500));
		
		this.animationSceneDropped = context.create().animation().animationScene();
		animationSceneDropped.addAnimation(context.create().animation().opacityAnimation().setWidget(this.dragLabel).setFrom(1).setTo(0).setDuration(600));
		
		this.animationScene.setListener(new SharedAnimationListener() {
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onComplete() {
				PlanningSidebarTreeNode.this.animationScene.clearStyles();
			}
		});
		
		this.animationSceneDropped.setListener(new SharedAnimationListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onComplete() {
				PlanningSidebarTreeNode.this.dragLabel.setVisible(false);
				PlanningSidebarTreeNode.this.panel.removeStyleName("cydevia-PlanningSidebar-treeNodePanelDrag");
				PlanningSidebarTreeNode.this.dragLabel.setLabel((context.localization().getString("richtext.sidebar.panel.planning.dropHere")));
				PlanningSidebarTreeNode.this.animationSceneDropped.clearStyles();
			}
		});
		
		this.panel.addMouseOverListener(new SharedEventHandler() {
			
			@Override
			public void handle(@Nullable SharedEvent event) {
				if (!PlanningSidebarTreeNode.this.dragModeTurnedOn) {
					return;
				}
				// The isRunning check keeps repeated mouse-over events from restarting a loop
				// already in progress.
				if (PlanningSidebarTreeNode.this.animationScene != null && !PlanningSidebarTreeNode.this.animationScene.isRunning()) {
					PlanningSidebarTreeNode.this.animationScene.startLoop();
				}
			}
		});
		
		this.panel.addMouseOutListener(new SharedEventHandler() {
			
			@Override
			public void handle(@Nullable SharedEvent event) {
				if (!PlanningSidebarTreeNode.this.dragModeTurnedOn) {
					return;
				}
				if (PlanningSidebarTreeNode.this.animationScene != null) {
					PlanningSidebarTreeNode.this.animationScene.stopAnimation();
				}
			}
		});
	}
	
	@NotNull
	private SharedButton createButton(final @NotNull UiContext context, final @NotNull PlanningSidebarCallback callback) {
		// A click hands this node's details to the callback, which is how the sidebar learns the
		// selected plan.
		SharedButton button = context.create().button().plain().setStylePrimaryName(BUTTON_CSS_CLASS).addClickHandler(new SharedEventHandler() {
			
			@Override
			public void handle(@Nullable SharedEvent event) {
				callback.selected(PlanningSidebarTreeNode.this.details);
			}
		});
		button.setHtml(renderItem(context));
		return button;
	}

	/**
	 * Renders the plan item into a GWT HTML builder; the fragment is finished before toString so
	 * the output is complete.
	 */
	@NotNull
	private String renderItem(final @NotNull UiContext context) {
		HtmlBuilder builder = context.createHtmlBuilderFor().gwt();
		HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
		this.item.render(fragmentBuilder, FontIcon.Size.Medium, -1, true, null, false);
		fragmentBuilder.finished();
		return builder.toString();
	}
	
	/**
	 * The click publishes the plan item on FILTER_BY_PLAN_TOPIC only under a ClientUiContext;
	 * under other contexts the icon does nothing.
	 */
	@NotNull
	private SharedImage createFilterIcon(final UiContext context) {
		return context.create().simple().image( //
				"/cydevia/ria/images/actions/openInTable.png"). //
				setTitle(context.localization().getString("richtext.sidebar.panel.planning.filterTableIconTooltip")).setStylePrimaryName(FILTER_ICON_CSS_CLASS). //
				addClickHandler(new SharedEventHandler() {
					
					@Override
					public void handle(@Nullable SharedEvent event) {
						if (context instanceof ClientUiContext) {
							JSClientMessageHandler.getInstance().publish(FILTER_BY_PLAN_TOPIC, PlanningSidebarTreeNode.this.item);
						}
					}
				});
	}

	/**
	 * Short-circuits: returns at the first node in pre-order whose items report unsaved changes.
	 */
	public boolean areThereUnsavedChanges() {
		if (this.details.items.areThereUnsavedChanges()) {
			return true;
		}
		return areThereUnsavedChangesImpl(this.children);
	}
	
	static boolean areThereUnsavedChangesImpl(@NotNull final ReadOnlyStrictCollection<PlanningSidebarTreeNode> nodes) {
		for (PlanningSidebarTreeNode node : nodes) {
			if (node.areThereUnsavedChanges()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each node contributes at most 1. For example, a changed root with two children, one of them
	 * changed, gives 1 + 1 + 0 = 2.
	 */
	public int countChangedPlans() {
		return (this.details.items.areThereUnsavedChanges() ? 1 : 0) + countChangedPlansImpl(this.children) ;
	}
	
	static int countChangedPlansImpl(@NotNull final ReadOnlyStrictCollection<PlanningSidebarTreeNode> nodes) {
		int result = 0;
		for (PlanningSidebarTreeNode node : nodes) {
			result += node.countChangedPlans();
		}
		return result;
	}
	
	public void setListener(final @NotNull PlanningSidebarListener planningSidebarListener) {
		this.details.setListener(planningSidebarListener);
		setListenerImpl(this.children, planningSidebarListener);
	}

	static void setListenerImpl(@NotNull final ReadOnlyStrictCollection<PlanningSidebarTreeNode> nodes, final @NotNull PlanningSidebarListener planningSidebarListener) {
		for (PlanningSidebarTreeNode node : nodes) {
			node.setListener(planningSidebarListener);
		}
	}
	
	/**
	 * Adds one save request per changed node in pre-order; unchanged nodes add nothing.
	 */
	public void fillSaveRequest(final @NotNull PlanningSidebarSaveRequest request) {
		if (this.details.items.areThereUnsavedChanges()) {
			request.add(this.details.items.createSaveRequest());
		}
		fillSaveRequestImpl(request, this.children);
	}

	static boolean fillSaveRequestImpl(@NotNull final PlanningSidebarSaveRequest request, @NotNull final ReadOnlyStrictCollection<PlanningSidebarTreeNode> nodes) {
		boolean result = false;
		for (PlanningSidebarTreeNode node : nodes) {
			node.fillSaveRequest(request);
		}
		return result;
	}

	static void clearUnsavedChangesImpl(@NotNull final ReadOnlyStrictCollection<PlanningSidebarTreeNode> nodes) {
		for (PlanningSidebarTreeNode node : nodes) {
			node.clearUnsavedChanges();
		}
	}
	
	/**
	 * Clears tracked changes in this node and every descendant, typically once their save requests
	 * have been sent.
	 */
	public void clearUnsavedChanges() {
		this.details.items.clearUnsavedChanges();
		clearUnsavedChangesImpl(this.children);
	}

	/**
	 * Removes the given work items from every plan in the subtree, not only from plans that
	 * contain them.
	 */
	public void itemsDeleted(@NotNull StrictHashSet<WorkItemReference> items) {
		this.details.items.remove(items);
		itemsDeletedImpl(items, this.children);
	}

	static void itemsDeletedImpl(@NotNull StrictHashSet<WorkItemReference> items, @NotNull final ReadOnlyStrictCollection<PlanningSidebarTreeNode> nodes) {
		for (PlanningSidebarTreeNode node : nodes) {
			node.itemsDeleted(items);
		}
	}

	/**
	 * Accumulates into the caller's set across the whole subtree.
	 */
	public void collectItemsForWhichEstimatesAreLoaded(@NotNull StrictHashSet<WorkItemReference> items) {
		this.details.items.collectItemsForWhichEstimatesAreLoaded(items);
		collectItemsForWhichEstimatesAreLoadedImpl(items, this.children);
	}

	static void collectItemsForWhichEstimatesAreLoadedImpl(@NotNull StrictHashSet<WorkItemReference> items, @NotNull final ReadOnlyStrictCollection<PlanningSidebarTreeNode> nodes) {
		for (PlanningSidebarTreeNode node : nodes) {
			node.collectItemsForWhichEstimatesAreLoaded(items);
		}
	}

	/**
	 * Pre-order search using equals on plan references; returns the first matching node, or null.
	 */
	@Nullable
	public PlanningSidebarTreeNode findNodeFor(final @NotNull PlanReference planUri) {
		if (this.details.getReference().equals(planUri)) {
			return this;
		}
		
		return findNodeFor(planUri, this.children);
	}

	@Nullable
	static PlanningSidebarTreeNode findNodeFor(final @NotNull PlanReference planUri, final @NotNull ReadOnlyStrictCollection<PlanningSidebarTreeNode> nodes) {
		for (PlanningSidebarTreeNode node : nodes) {
			PlanningSidebarTreeNode foundNode = node.findNodeFor(planUri);
			if (foundNode != null) {
				return foundNode;
			}
		}
		return null;
	}

}
