/*
 * Holds one node of a tree: a label, icons, a data payload, open, visible, filtered, selectable
 * and disabled flags, and an ordered child list. Mutators update local state and then report
 * changes through fire methods on the shared JTreeModel, which owns the root node, the selection
 * set, the current filter and an optional favorite provider. Children are either supplied directly
 * or fetched lazily through a ChildLoader when the node's open state changes, with a temporary
 * placeholder child shown while loading. Filtering walks the subtree, marking nodes filtered out
 * or bolding the matched substring, and opens the ancestors of matches. Many operations record
 * hasVisibleAndNotFilteredOutChildren before a change and fire an event only if the value differs
 * afterwards.
 */
package com.cydevia.reina.web.js.widgets.tree;

import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Many mutators call model methods without a null check, so a node needs a model (through setModel
 * or updateAddedNode) before they are used; setLabel, setCustomHTML, setOpen and
 * fireNodeAddedRecurs tolerate a null model.
 */
public class JTreeModelNode<T> {
	/**
	 * Returning false from visit stops accept from descending into that node's children; its
	 * siblings are still visited.
	 */
	public interface IVisitor<T> {
		boolean visit(JTreeModelNode<T> node);
	}

	/**
	 * find returns the first node, in pre-order, for which select returns true.
	 */
	public interface ISelector<T> {
		boolean select(JTreeModelNode<T> node);
	}

	protected JTreeModel<T> model;
	private JTreeModelNode<T> parent;

	private List<JTreeModelNode<T>> children = new ArrayList<JTreeModelNode<T>>();

	private boolean hasChildren;
	/**
	 * Placeholder child inserted while the ChildLoader runs; it is null when no load is in
	 * progress, so it also serves as the in-progress flag.
	 */
	private JTreeModelNode childrenLoading;
	/**
	 * Set by loadingChildrenFinished and reset on a loader error or a new loader; while false with
	 * a loader present, hasChildren stands in for the real child list.
	 */
	private boolean childrenLoaded;
	private ChildLoader<T> childLoader;
	private boolean opened;
	private boolean visible;
	private boolean filteredOut;
	private boolean selectable;
	private boolean disabled;
	private String label;
	private @Nullable String id;
	/**
	 * Escaped label with the filter match wrapped in bold tags, or null when there is no match; it
	 * replaces the plain label in getLabelHtml.
	 */
	private String filteredLabelHtml;

	public interface ChildLoader<T> {
		void load(JTreeModelNode<T> parentNode, RPCCallback callback);
	}

	private String closedIcon;
	private String openedIcon;
	private T data;
	private String description;
	private String labelStyle;
	private String customHTML;

	/**
	 * Plain node with no icons, description, label style or loader, so hasChildren stays false
	 * until children are added.
	 */
	public JTreeModelNode(String label, boolean selectable, boolean visible,
			T data) {
		this(label, null, null, selectable, null, visible, data,
				(ChildLoader<T>) null);
	}

	public JTreeModelNode(String label, String closedIcon, String openedIcon,
			boolean selectable, String description, boolean visible, T data,
			ChildLoader<T> childLoader) {
		this(label, closedIcon, openedIcon, selectable, description, visible,
				data, null, childLoader);
	}

	/**
	 * A non-null childLoader marks the node as having children before anything is loaded, so it
	 * can be shown as expandable.
	 */
	public JTreeModelNode(String label, String closedIcon, String openedIcon,
			boolean selectable, String description, boolean visible, T data,
			String labelStyle, ChildLoader<T> childLoader) {
		this.label = label;
		this.closedIcon = closedIcon;
		this.openedIcon = openedIcon;
		this.description = description;
		this.selectable = selectable;
		this.visible = visible;
		this.data = data;
		this.labelStyle = labelStyle;
		this.childLoader = childLoader;

		if (childLoader != null)
			hasChildren = true;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
		model.fireNodeDataChanged(this);
	}

	public JTreeModel<T> getModel() {
		return model;
	}

	public void setModel(JTreeModel<T> model) {
		this.model = model;
	}

	public JTreeModelNode<T> getParent() {
		return parent;
	}

	/**
	 * Climbs parents and stops just below the model's root, returning the top-level ancestor; the
	 * model root returns itself, and a detached node returns its topmost ancestor.
	 */
	public JTreeModelNode<T> getRootNode() {
		JTreeModelNode<T> result = this;
		JTreeModelNode<T> nullParent = getModel().getRootNode();

		JTreeModelNode<T> parent;
		while ((parent = result.getParent()) != null && parent != nullParent) {
			result = parent;
		}

		return result;
	}

	/**
	 * Fires only when the combined visible-and-not-filtered state flips; for example, changing
	 * visible while filteredOut is true fires nothing.
	 */
	public void setVisible(boolean visible) {
		boolean isVisibleAndNotFilteredOut = isVisibleAndNotFilteredOut();
		this.visible = visible;

		if (isVisibleAndNotFilteredOut != isVisibleAndNotFilteredOut()) {
			model.fireNodeVisibilityChanged(this);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isVisibleAndNotFilteredOut() {
		return visible && (!filteredOut);
	}

	public boolean isFilteredOut() {
		return filteredOut;
	}

	/**
	 * Called by the filter pass; uses the same flip-only rule as setVisible.
	 */
	protected void setFilteredOut(boolean filteredOut) {
		boolean isVisibleAndNotFilteredOut = isVisibleAndNotFilteredOut();
		this.filteredOut = filteredOut;

		if (isVisibleAndNotFilteredOut != isVisibleAndNotFilteredOut()) {
			model.fireNodeVisibilityChanged(this);
		}
	}

	/**
	 * Walks up to the model root, failing if any node on the way is hidden or filtered out, or if
	 * the chain ends at a parentless node that is not the model root. With ignoreRoot true the
	 * root's own state is skipped; otherwise it is checked like the others.
	 */
	public boolean isVisibleAndNotFilteredOutWithParents(boolean ignoreRoot) {
		if (!isVisibleAndNotFilteredOut()) {
			return false;
		}

		JTreeModelNode<T> node = this;
		while (node != null) {
			JTreeModelNode<T> parent = node.getParent();

			if (parent == null && model.getRootNode() == node) {
				if (ignoreRoot) {
					return true;
				}
			} else if (parent == null) {
				return false;
			}

			if (!node.isVisibleAndNotFilteredOut()) {
				return false;
			}

			node = parent;
		}

		return true;
	}

	/**
	 * False for a node without a parent. Every ancestor below the model root must be opened; the
	 * root's open state counts only when ignoreRoot is false.
	 */
	public boolean areParentsOpened(boolean ignoreRoot) {
		JTreeModelNode<T> node = getParent();

		if (node == null) {
			return false;
		}

		while (node != null && node != model.getRootNode()) {
			if (!node.isOpened()) {
				return false;
			}

			node = node.getParent();
		}

		if (ignoreRoot) {
			return true;
		} else {
			return node.isOpened();
		}
	}

	/**
	 * The given list itself becomes the child list, so later changes through either reference
	 * affect the tree. Children are attached to this node and model before fireChildrenSet, so
	 * listeners see the new links.
	 */
	public void setChildren(List<JTreeModelNode<T>> children) {
		boolean hasVisibleAndNotFilteredOutChildren = hasVisibleAndNotFilteredOutChildren();
		List<JTreeModelNode<T>> oldChildren = this.children;
		this.children = children;
		updateAddedNodes(children);
		model.fireChildrenSet(this, oldChildren);

		setHasChildren(children.size() > 0);
		updateFilteringAfterChildrenChange();

		if (hasVisibleAndNotFilteredOutChildren != hasVisibleAndNotFilteredOutChildren()) {
			model.fireNodeHasVisibleAndNotFilteredOutChildrenChanged(this);
		}
	}

	/**
	 * Appends in order and fires one childrenAdded event for the whole batch, whereas addChild
	 * fires nodeAdded for each node and its subtree.
	 */
	public void addChildren(List<JTreeModelNode<T>> addedChildren) {
		boolean hasVisibleAndNotFilteredOutChildren = hasVisibleAndNotFilteredOutChildren();
		children.addAll(addedChildren);
		updateAddedNodes(addedChildren);
		model.fireChildrenAdded(this, addedChildren);

		setHasChildren(children.size() > 0);
		updateFilteringAfterChildrenChange();

		if (hasVisibleAndNotFilteredOutChildren != hasVisibleAndNotFilteredOutChildren()) {
			model.fireNodeHasVisibleAndNotFilteredOutChildrenChanged(this);
		}
	}

	public void updateAddedNodes(List<JTreeModelNode<T>> addedChildren) {
		for (JTreeModelNode child : addedChildren) {
			updateAddedNode(child);
		}
	}

	/**
	 * Sets the child's model and parent and reapplies the favorite visibility rule; it does not
	 * insert the child into the list.
	 */
	public void updateAddedNode(JTreeModelNode child) {
		child.model = model;
		child.parent = this;
		child.updateNodeVisibility();
	}

	/**
	 * Applies only to direct children of the model root when a favoriteProvider exists: such a
	 * node is visible if the provider says so, or if it or any descendant is selected.
	 */
	public void updateNodeVisibility() {
		if((model.favoriteProvider != null) && (getParent() == model.getRootNode())) {
			boolean favorite = model.favoriteProvider.isNodeVisible(getData());

			setVisible(favorite || isSelected() || isSomeChildSelected());
		}
	}

	/**
	 * The visitor starts at this node, so this node's own selection counts too; every descendant
	 * is visited.
	 */
	private boolean isSomeChildSelected() {
		final List<JTreeModelNode<T>> res = new ArrayList<JTreeModelNode<T>>();

		accept(new IVisitor<T>() {
			@Override
			public boolean visit(JTreeModelNode<T> child) {
				if(child.isSelected()) {
					res.add(child);
				}

				return true;
			}
		});

		return (res.size() > 0);
	}

	/**
	 * Runs only while a filter is set. The subtree is refiltered with isParentPassing true unless
	 * something above hides it: an invisible parentless node, a filtered-out parent, or an
	 * invisible model root above a top-level node.
	 */
	private void updateFilteringAfterChildrenChange() {
		if (model.getFilter() != null) {
			boolean parentFilteredOut = (getParent() == null &&
					!isVisible()) // don't show invisible root node
					|| (getParent() != null && getParent().isFilteredOut());

			// root visibility has priority
			if (getParent() != null && getParent() == model.getRootNode())
				if (!getParent().isVisible())
					parentFilteredOut = true;

			updateFilteringRecurs(false, false, !parentFilteredOut);
		}
	}

	public void addChild(JTreeModelNode<T> newNode) {
		addChild(newNode, -1);
	}

	/**
	 * The node is attached before insertion. An index outside 0..size appends; for example, with 3
	 * children, index 3 and index 5 both append, as does the default -1.
	 */
	public void addChild(JTreeModelNode<T> newNode, int index) {
		boolean hasVisibleAndNotFilteredOutChildren = hasVisibleAndNotFilteredOutChildren();

		updateAddedNode(newNode);

		if (index >= 0 && index <= children.size()) {
			children.add(index, newNode);
		} else {
			children.add(newNode);
		}

		setHasChildren(true);

		// Announces the new node and then each descendant in pre-order, so a subtree added at once
		// is fully reported.
		newNode.fireNodeAddedRecurs();

		updateFilteringAfterChildrenChange();

		if (hasVisibleAndNotFilteredOutChildren != hasVisibleAndNotFilteredOutChildren()) {
			model.fireNodeHasVisibleAndNotFilteredOutChildrenChanged(this);
		}
	}

	private void fireNodeAddedRecurs() {
		if (model == null)
			return;

		model.fireNodeAdded(this);

		for (JTreeModelNode<T> child : children) {
			child.fireNodeAddedRecurs();
		}
	}

	public List<JTreeModelNode<T>> getChildren() {
		return children;
	}

	public int childrenCount() {
		return children.size();
	}

	private void setHasChildren(boolean hasChildren) {
		boolean hasVisibleAndNotFilteredOutChildren = hasVisibleAndNotFilteredOutChildren();
		this.hasChildren = hasChildren;

		if (hasVisibleAndNotFilteredOutChildren != hasVisibleAndNotFilteredOutChildren()) {
			model.fireNodeHasVisibleAndNotFilteredOutChildrenChanged(this);
		}
	}

	public boolean hasChildren() {
		return hasChildren;
	}

	/**
	 * While a loader exists and children are not loaded, this reports hasChildren, so an unopened
	 * lazy node still looks expandable. Otherwise it scans a copy of the list, skipping null
	 * entries.
	 */
	public boolean hasVisibleAndNotFilteredOutChildren() {
		if (childLoader != null && !childrenLoaded) {
			return hasChildren;
		}

		List<JTreeModelNode<T>> childrenCopy = new ArrayList<JTreeModelNode<T>>(children);
		int size = childrenCopy.size();
		for (int i = 0; i < size; i++) {
			JTreeModelNode<T> node = childrenCopy.get(i);
			if (node != null && node.isVisibleAndNotFilteredOut())
				return true;
		}

		return false;
	}

	/**
	 * The previous visible sibling is found before removal, while the child still has its parent
	 * and index, and is passed to fireNodeRemoved. If the node is not a child here, no removal
	 * event fires, but the flag and filter updates still run.
	 */
	public void removeChild(final JTreeModelNode<T> child) {
		if (child == null)
			return;

		boolean hasVisibleAndNotFilteredOutChildren = hasVisibleAndNotFilteredOutChildren();
		JTreeModelNode<T> previousVisible = child.getPreviousVisibleAndNotFilteredOutSibbling();

		if (children.remove(child)) {
			child.parent = null;
			model.fireNodeRemoved(child, this, previousVisible);
		}

		setHasChildren(children.size() > 0);
		updateFilteringAfterChildrenChange();

		if (hasVisibleAndNotFilteredOutChildren != hasVisibleAndNotFilteredOutChildren()) {
			model.fireNodeHasVisibleAndNotFilteredOutChildrenChanged(this);
		}
	}

	/**
	 * Iterates a copy because removeChild changes the list; each removal fires its own event.
	 */
	public void removeAllChildren() {
		boolean hasVisibleAndNotFilteredOutChildren = hasVisibleAndNotFilteredOutChildren();
		List<JTreeModelNode<T>> copy = new ArrayList<JTreeModelNode<T>>();
		copy.addAll(children);

		for (JTreeModelNode child : copy) {
			removeChild(child);
		}

		updateFilteringAfterChildrenChange();

		if (hasVisibleAndNotFilteredOutChildren != hasVisibleAndNotFilteredOutChildren()) {
			model.fireNodeHasVisibleAndNotFilteredOutChildrenChanged(this);
		}
	}

	public boolean isSelected() {
		return model.getSelectedNodes().contains(this);
	}

	public boolean isSelectable() {
		return selectable;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		model.fireNodeSelectableChanged(this);
	}

	/**
	 * Disabling also makes the node unselectable, and enabling makes it selectable, overwriting
	 * any earlier setSelectable value.
	 */
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
		model.fireNodeDisabledChanged(this);
		setSelectable(!disabled);
	}

	public void select(boolean multiSelection) {
		select(multiSelection, false);
	}

	/**
	 * Unselectable nodes ignore the call. In multiSelection mode this node is added without
	 * deselecting the others. In single mode nothing happens when this node is already the sole
	 * selection, unless fireSelectionChangeAlways is set; otherwise the old selection is
	 * deselected first, as a separate snapshot set.
	 */
	public void select(boolean multiSelection,
			boolean newTab) {
		if (!selectable)
			return;

		if (multiSelection) {
			Set<JTreeModelNode<T>> newSelectedNodes = new LinkedHashSet<JTreeModelNode<T>>();
			newSelectedNodes.add(this);

			model.fireNodesSelected(newSelectedNodes, newTab);
		} else {
			Set<JTreeModelNode<T>> nodesCopy = model.getSelectedNodes();

			if(nodesCopy.size() != 1 || !nodesCopy.contains(this) || model.fireSelectionChangeAlways) {
				Set<JTreeModelNode<T>> oldSelectedNodes = new LinkedHashSet<JTreeModelNode<T>>();
				oldSelectedNodes.addAll(nodesCopy);
				model.fireNodesDeselected(oldSelectedNodes);

				Set<JTreeModelNode<T>> newSelectedNodes = new LinkedHashSet<JTreeModelNode<T>>();
				newSelectedNodes.add(this);

				if(model.favoriteProvider != null) {
					JTreeModelNode<T> node = this;

					// make the top-level ancestor visible if it may become a favorite
					while(node != null) {
						// Stops at the top-level ancestor by setting node to null; a chain that
						// never reaches the model root ends when a parent is null.
						if((node.getParent() == model.getRootNode())) {
							if(node != null && !node.isVisible() && model.favoriteProvider.canNodeBeFavorite(node.getData())) {
								node.setVisible(true);
							}
							node = null;
						}
						else {
							node = node.getParent();
						}
					}
				}

				model.fireNodesSelected(newSelectedNodes, newTab);
			}
		}
	}

	public boolean isOpened() {
		return opened;
	}

	public void setOpen(boolean opened) {
		setOpen(opened, null);
	}
	/**
	 * XOR detects a real change; setting the same state fires nothing, starts no load and never
	 * invokes the callback. A change in either direction starts a load if a loader exists, no load
	 * is running and children are not yet loaded.
	 */
	public void setOpen(boolean opened, RPCCallback<Boolean> callback) {
		boolean changed = this.opened ^ opened;
		this.opened = opened;

		if (model != null && changed) {
			model.fireNodeOpenChanged(this);

			if (childLoader != null && childrenLoading == null && !childrenLoaded) {
				loadChildren(callback);
			}
		}
	}

	/**
	 * Without a loader, or while a load is running, this only calls back with true. Otherwise it
	 * drops all children and starts a new load.
	 */
	public void reloadChildren(RPCCallback callback) {
		if (childLoader == null || childrenLoading != null) {
			if (callback != null)
				callback.callback(true);
			return;
		}

		removeAllChildren();
		loadChildren(callback);
		model.fireNodeHasVisibleAndNotFilteredOutChildrenChanged(this);
	}

	/**
	 * Does nothing while a placeholder exists. Otherwise it clears the children and adds a
	 * visible, non-selectable placeholder with the localized loading text and a loading icon.
	 */
	public void loadingChildrenStarted() {
		if (childrenLoading == null) {
			removeAllChildren();
			childrenLoading = new JTreeModelNode(Localization.getString("definition.loadingBig"),
					"/cydevia/ria/images/loading16.gif", null, false, null, true, null, null);
			addChild(childrenLoading);
		}
	}

	/**
	 * On success the placeholder is removed and childrenLoaded is set before the outer callback
	 * runs; on error childrenLoaded is reset, so a later open change retries the load.
	 */
	private void loadChildren(final RPCCallback callback) {
		loadingChildrenStarted();
		childLoader.load(this, new RPCRegisteredCallback<Object>(callback) {
			@Override
			public void callback(Object data) {
				loadingChildrenFinished();
				executeParentCallback(data);
			}
			@Override
			public boolean handleError(Throwable error) {
				loadingChildrenError();
				return super.handleError(error);
			}
		});
	}

	/**
	 * Finishes loading and removes the placeholder first, then adds each child through addChild,
	 * firing one nodeAdded per child.
	 */
	public void childrenLoaded(List<JTreeModelNode<T>> children) {
		loadingChildrenFinished();

		for (JTreeModelNode child : children) {
			addChild(child);
		}
	}

	public void loadingChildrenFinished() {
		boolean hasVisibleAndNotFilteredOutChildren = hasVisibleAndNotFilteredOutChildren();

		childrenLoaded = true;
		removeLoadingNode();
		updateFilteringAfterChildrenChange();

		if (hasVisibleAndNotFilteredOutChildren != hasVisibleAndNotFilteredOutChildren()) {
			model.fireNodeHasVisibleAndNotFilteredOutChildrenChanged(this);
		}
	}

	public boolean hasChildrenLoaded() {
		return childrenLoaded;
	}

	public void loadingChildrenError() {
		childrenLoaded = false;
		removeLoadingNode();
	}

	/**
	 * Clearing the field lets loadingChildrenStarted create a fresh placeholder next time.
	 */
	private void removeLoadingNode() {
		if (childrenLoading != null)
			removeChild(childrenLoading);
		childrenLoading = null;
	}

	public String getClosedIcon() {
		return closedIcon;
	}

	public void setClosedIcon(String closedIcon) {
		this.closedIcon = closedIcon;
		model.fireNodeIconsChanged(this);
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Starts from the label passed through HTMLBuilder.escape2, swaps in the highlighted version
	 * when present, then wraps it in a span with labelStyle; for example, label Tree with filter
	 * ee gives Tr<b>ee</b> inside the span.
	 */
	public String getLabelHtml() {
		String result = HTMLBuilder.escape2(label);

		if (filteredLabelHtml != null) {
			result = filteredLabelHtml;
		}

		if(labelStyle != null && result != null) {
			result = "<span style=\"" + labelStyle + "\">" + result + "</span>";
		}

		return result;
	}

	protected void render(IHTMLJsBuilder builder) {
		builder.appendHTML(getLabelHtml());
	}

	public void setDescription(@Nullable String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Tolerates a node with no model, unlike setClosedIcon and setOpenedIcon.
	 */
	public void setLabel(String label) {
		this.label = label;

		if (model != null)
			model.fireNodeLabelChanged(this);
	}

	public void setCustomHTML(String html) {
		this.customHTML = html;

		if (model != null)
			model.fireNodeCustomHTMLChanged(this);
	}

	public String getOpenedIcon() {
		return openedIcon;
	}

	public void setOpenedIcon(String openedIcon) {
		this.openedIcon = openedIcon;
		model.fireNodeIconsChanged(this);
	}

	public int getChildIndex(JTreeModelNode<T> child) {
		return children.indexOf(child);
	}

	/**
	 * Null for a first child or a node without a parent.
	 */
	public JTreeModelNode<T> getPreviousSibbling() {
		if (parent != null) {
			int index = parent.getChildIndex(this);

			if (index >= 1) {
				return parent.children.get(index - 1);
			}
		}

		return null;
	}

	public JTreeModelNode<T> getNextSibbling() {
		if (parent != null) {
			int index = parent.getChildIndex(this);

			if (index >= 0 && index + 1 < parent.children.size()) {
				return parent.children.get(index + 1);
			}
		}

		return null;
	}

	/**
	 * Scans backwards from this node's position for the nearest visible, not-filtered-out sibling;
	 * a first child, or no such sibling, gives null.
	 */
	public JTreeModelNode<T> getPreviousVisibleAndNotFilteredOutSibbling() {
		if (parent != null) {
			int index = parent.getChildIndex(this);
			JTreeModelNode<T> child = null;

			do {
				if (--index >= 0) {
					child = parent.children.get(index);
				}
			} while (index > 0 && !child.isVisibleAndNotFilteredOut());

			return child == null || !child.isVisibleAndNotFilteredOut() ? null : child;
		}

		return null;
	}

	/**
	 * Scans forward from just after this node; null if no later sibling is shown.
	 */
	public JTreeModelNode<T> getNextVisibleAndNotFilteredOutSibbling() {
		if (parent != null) {
			for (int i = parent.getChildIndex(this) + 1; i < parent.childrenCount(); i++) {
				JTreeModelNode<T> child = parent.children.get(i);

				if (child.isVisibleAndNotFilteredOut()) {
					return child;
				}
			}
		}

		return null;
	}

	/**
	 * Pre-order traversal that visits this node before its children.
	 */
	public void accept(IVisitor<T> visitor) {
		if (visitor.visit(this)) {
			for (JTreeModelNode<T> child : children) {
				child.accept(visitor);
			}
		}
	}

	public JTreeModelNode<T> find(ISelector<T> selector) {
		if (selector.select(this)) {
			return this;
		} else {
			for (JTreeModelNode<T> child : children) {
				JTreeModelNode<T> result = child.find(selector);

				if (result != null)
					return result;
			}
		}

		return null;
	}

	public void deselect() {
		Set<JTreeModelNode<T>> nodes = new HashSet<JTreeModelNode<T>>();
		nodes.add(this);
		model.fireNodesDeselected(nodes);
	}

	/**
	 * A null loader only clears the field, leaving children and loaded state unchanged. A non-null
	 * loader resets to not loaded, drops any placeholder and sets hasChildren, so the next open
	 * change reloads; real children stay until then.
	 */
	public void setChildLoader(ChildLoader<T> childLoader) {
		this.childLoader = childLoader;

		if (childLoader == null)
			return;

		childrenLoaded = false;

		if (childrenLoading != null)
			removeChild(childrenLoading);

		childrenLoading = null;
		setHasChildren(true);
	}

	@Override
	public String toString() {
		return "Tree node " + getLabel();
	}

	/**
	 * Counts every ancestor, including the model root: a root child is at level 1 and the root at
	 * 0.
	 */
	public int getLevel() {
		int result = 0;
		JTreeModelNode<T> node = parent;

		while (node != null) {
			result++;
			node = node.parent;
		}

		return result;
	}

	public void remove() {
		if (parent != null) {
			parent.removeChild(this);
		}
	}

	/**
	 * Counts all descendants but not this node; for example, 2 children with 3 children each gives
	 * 2 + 6 = 8.
	 */
	public int countAllChildren() {
		int count = 0;

		if (children != null) {
			count += children.size();
			for (JTreeModelNode<T> child : children) {
				count += child.countAllChildren();
			}
		}

		return count;
	}

	/**
	 * Returns whether this node or any descendant matches. Without visible children or a pending
	 * load, only the node's own match and isParentPassing decide. Otherwise visible children are
	 * filtered first, with isParentPassing true below a matching non-root node so a match's
	 * descendants stay shown. isForced and canRemoveLoading are only passed down.
	 */
	protected boolean updateFilteringRecurs(boolean isForced, boolean canRemoveLoading, boolean isParentPassing) {
		boolean isRoot = getParent() == null;
		int filterIndex = getFilterIndex(model.getFilter());
		boolean isPassing = filterIndex >= 0;

		// Holds the live child list, not a copy.
		List<JTreeModelNode<T>> childrenCopy = getChildren();

		// check first if some visible child exists - either in loading state or not
		boolean hasVisibleChild = childLoader != null && (!childrenLoaded || childrenLoading != null);
		for (JTreeModelNode<T> selectable: childrenCopy) {
			if (selectable.isVisible()) {
				hasVisibleChild = true;
				break;
			}
		}

		if (!hasVisibleChild) { // no visible children - only the node itself and its parents decide
			if (!isRoot) {
				updateFiltered(filterIndex, false, isParentPassing);
			}
			return isPassing;
		}

		// True while a load is pending or once any visible child stays shown after filtering; such
		// a node is kept even if it does not match.
		boolean hasAddedSelectablesHint = childLoader != null && (!childrenLoaded || childrenLoading != null);
		boolean isParentPassingRec = isParentPassing || (isPassing && !isRoot);

		boolean hasPassingDescendant = false;
		for (JTreeModelNode<T> child : childrenCopy) {
			if (child.isVisible()) {
				boolean resultFromDescendant = child.updateFilteringRecurs(isForced, canRemoveLoading, isParentPassingRec);
				hasPassingDescendant |= resultFromDescendant;

				if (child.isVisibleAndNotFilteredOut()) {
					hasAddedSelectablesHint = true;
				}
			}
		}

		// close the node if it passes the filter but none of its descendants do
		if (isPassing && !hasPassingDescendant) {
			model.changeNodeOpenForFiltering(this, false);
		}

		if (!isRoot) {
			updateFiltered(filterIndex, hasAddedSelectablesHint, isParentPassing);
		}

		return isPassing || hasPassingDescendant;
	}

	/**
	 * With no match, the node is filtered out only if no child stays shown and no ancestor
	 * matches, and its highlight is cleared. A match unhides it, bolds the range and opens all
	 * ancestors; for example, Project Tree with filter tree gives index 8, range 8..12.
	 */
	protected void updateFiltered(int filterIndex, boolean hasAddedSelectablesHint, boolean isParentPassing) {
		if (parent != null && parent.childrenLoading == this ||
				parent == null && isVisible()) { // skip the loading placeholder and a visible root
			return;
		}

		String filter = model.getFilter();
		if (filterIndex < 0) { // both value and labelHtml needs to be updated
			setFilteredOut(!hasAddedSelectablesHint && !isParentPassing);
			this.filteredLabelHtml = null;
			model.fireNodeLabelChanged(this);
		} else {
			setFilteredOut(false);
			this.filteredLabelHtml = getFilteredLabelHtml(filterIndex, filterIndex + filter.length());
			model.fireNodeLabelChanged(this);
			openParentNodesForfiltering();
		}
	}

	/**
	 * Includes the model root when the chain reaches it.
	 */
	private void openParentNodesForfiltering() {
		JTreeModelNode<T> parent = getParent();
		while (parent != null) {
			model.changeNodeOpenForFiltering(parent, true);
			parent = parent.getParent();
		}
	}

	/**
	 * Fires a label event only if a highlight was present; setFilteredOut fires its own visibility
	 * event on change.
	 */
	protected void clearFiltered() {
		setFilteredOut(false);
		boolean fireChangeEvent = filteredLabelHtml != null;

		filteredLabelHtml = null;

		if (fireChangeEvent) { // update UI
			model.fireNodeLabelChanged(this);
		}
	}

	/**
	 * Clears the children before this node, in post-order.
	 */
	protected void clearFilterRecurs() {
		for (JTreeModelNode<T> child : children) {
			child.clearFilterRecurs();
		}
		clearFiltered();
	}

	/**
	 * Each of the three pieces is escaped separately, and only the matched range is wrapped in
	 * bold tags.
	 */
	protected String getFilteredLabelHtml(int from, int to) {
		String startHtml = HTMLBuilder.escape2(label.substring(0, from));
		String filteredHtml = HTMLBuilder.escape2(label.substring(from, to));
		String endHtml = HTMLBuilder.escape2(label.substring(to, label.length()));

		return startHtml + "<b>" + filteredHtml + "</b>" + endHtml;
	}

	protected int getFilterIndex(String filter) {
		return getFilterIndex(label, filter);
	}

	/**
	 * Case-insensitive substring search on lowercased copies; -1 when label or filter is null.
	 */
	private static int getFilterIndex(String label, String filter) {
		if (label != null && filter != null) {
			String labelLowerCase = label.toLowerCase();
			String filterLowerCase = filter.toLowerCase();

			return labelLowerCase.indexOf(filterLowerCase);
		} else {
			return -1;
		}
	}

	public static boolean passesFilter(String label, String filter) {
		return getFilterIndex(label, filter) >= 0;
	}

	public String getCustomHTML() {
		return customHTML;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
