/*
 * Renders one node of a GWT tree as HTML text through an IHTMLJsBuilder, records the ids of the
 * elements it emits, and later finds those elements by id to patch the live DOM when its
 * JTreeModelNode reports a change. Each JTreeNode keeps child views in a map keyed by model node
 * and builds or re-renders them recursively. All views of one tree can share a reverse map from
 * view to model node, which the event handlers use. The root view attaches mouse handlers that
 * pass events to JTree, which routes them to handleClick or handleOver on the node under the
 * pointer, and a 500 ms timer clears the hover state. The change callbacks only touch the DOM once
 * render has produced ids; before that their element lookups return null and they do nothing.
 */
package com.cydevia.reina.web.js.widgets.tree;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.internal.shared.navigation.Portal;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.ProjectTreeNode;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSCheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JTreeNode extends HTMLJsContainerWidget {

	/**
	 * Class names for each part of a node; most label, node, cell and icon styles have a Big
	 * variant, chosen by tree.isBigStyle() in the get*Class helpers below.
	 */
	public interface CSS extends CssResource {
		String Label();

		String LabelDisabled();

		String LabelNotSelected();

		String LabelSelected();

		String LabelOver();

		String LabelBig();

		String LabelDisabledBig();

		String LabelNotSelectedBig();

		String LabelSelectedBig();

		String LabelOverBig();

		String Node();

		String NodeBig();

		String OpenIconTd();

		String OpenIconTdBack();

		String LabelTd();

		String LabelTdBig();

		String Icon();

		String IconBig();

		String NoWrap();

		String LineBackground();

		String TreeIcon();

		String HyperlinkNode();
	}

	protected interface CssBundle extends ClientBundle {
		@Source("JTreeNode.css")
		CSS css();
	}

	/**
	 * Shared by every node; filled on the first css() call.
	 */
	private static CssBundle CSSB;

	/**
	 * Creates the bundle lazily and injects its stylesheet once, so later calls only return the
	 * same CSS instance.
	 */
	public static final CSS css() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}
	/**
	 * The model node this view shows; JTree and the handlers of other nodes read it directly.
	 */
	public JTreeModelNode<?> modelNode;
	private JTree tree;
	/**
	 * True only for a hidden model root: such a view renders just a div holding its children, and
	 * most change callbacks return at once for it.
	 */
	private boolean isInvisibleRootNode;
	/**
	 * Element fields of this kind are caches: render nulls each one when it emits the matching id,
	 * and the private getters fill it from Document.getElementById on first use.
	 */
	private TableElement table;
	private TableCellElement label;
	private DivElement labelContainer;
	private String labelContainerId;
	private TableCellElement customHTML;
	private JIcon treeIcon;
	private JIcon icon;
	/** maps child model nodes to their div element or to its id **/
	private Map<JTreeModelNode<?>, Object> childDivs;
	private String tableId;
	private String contentRowId;
	private String treeIconTdId;
	private String customHTMLId;
	/**
	 * Child views keyed by model node; stays null until childNodeAdded or childrenSet creates it.
	 */
	private Map<JTreeModelNode<?>, JTreeNode> nodes;

	/**
	 * Reverse map from view to model node; the three-argument constructor replaces this default,
	 * so views built by a parent share the parent's map.
	 */
	private Map<JTreeNode, JTreeModelNode<?>> allAvailableNodes = new HashMap<JTreeNode, JTreeModelNode<?>>();
	private String childrenRowId;
	private String blankTdId;
	private TableRowElement childrenRow;
	private TableCellElement blankTd;
	private TableCellElement childrenTd;
	private String labelId;
	private String invisibleRootNodeContainerId;
	private DivElement invisibleRootNodeContainer;
	private TableCellElement treeIconTd;
	private JSCheckBox checkBox;
	private String checkBoxCellId;
	private TableCellElement checkBoxCell;
	/**
	 * Set while nodeSelectedChanged updates the checkbox, so the checkbox callback in
	 * renderCheckbox does not feed that change back into the model.
	 */
	private boolean checkUpdateByMe;
	private boolean selected;
	private boolean isRootNode;
	private IJSCallback checkOutCallback;
	private String hyperlinkId;
	private LinkElement hyperlink;
	/**
	 * Static flag set by a child just before it selects its parent; the parent's
	 * nodeSelectedChanged sees it, skips pushing the selection down to all its children, and
	 * clears it.
	 */
	public static boolean selectUpdateByMe = false;
	/**
	 * Building blocks of the connector image name: T when a later visible sibling follows, L for
	 * the last one, then - or + for an opened or closed node with visible children.
	 */
	public static final String TREE_SYMBOL_T = "T";
	public static final String TREE_SYMBOL_L = "L";
    public static final String TREE_SYMBOL_DECORATION_MINUS = "-";
	public static final String TREE_SYMBOL_DECORATION_PLUS = "+";

	/**
	 * Copies the selection state once, picks the opened or closed icon from the current open
	 * state, and tells the tree about the new view only after both icons are registered as
	 * children.
	 */
	public JTreeNode(JTreeModelNode<?> modelNode, JTree tree) {
		super();
		this.modelNode = modelNode;
		this.tree = tree;
		this.selected = modelNode.isSelected();
		JTreeModel<?> model = ((JTreeModelNode<?>) modelNode).getModel();
		// Example: a hidden root gives isInvisibleRootNode and isRootNode both true; a visible
		// root gives only isRootNode.
		isInvisibleRootNode = model.getRootNode() == modelNode && !modelNode.isVisible();
		isRootNode = model.getRootNode() == modelNode;
		String treeIconUrl = getTreeIconUrl();

		icon = new JIcon(modelNode.isOpened() ? modelNode.getOpenedIcon() : modelNode.getClosedIcon(), true);
		icon.setCssClass(getIconClass());
		registerChild(icon);

		treeIcon = new JIcon(treeIconUrl, true);
		treeIcon.setCssClass(css().TreeIcon());
		registerChild(treeIcon);

		tree.nodeCreated(modelNode, this);
	}
	/**
	 * Used for every child view so that a whole tree writes into one view-to-model map.
	 */
	public JTreeNode(JTreeModelNode<?> modelNode, JTree tree, Map<JTreeNode, JTreeModelNode<?>> allAvailableNodes) {
		this(modelNode, tree);
		this.allAvailableNodes = allAvailableNodes;
	}

	/**
	 * @param newTab
	 *            true ak sa ma pouzit nové okno (CTRL + X)
	 */
	public void handleClick(Node target, boolean newTab) {
		// A click inside the connector cell only toggles open state, and only when there are
		// children; elsewhere a selectable node is selected, passing newTab on, and otherwise the
		// node toggles unless the tree is in comments-editor mode.
		if (JSUtil.isSomeParentThisNode(getTreeIconTd(), target)) {
			if (modelNode.hasChildren()) {
				modelNode.setOpen(!modelNode.isOpened());
			}
		} else {
			if (modelNode.isSelectable()) {
				modelNode.select(false, newTab);
			} else if (!tree.isCommentsEditor && modelNode.hasChildren()) {
				modelNode.setOpen(!modelNode.isOpened());
			}
		}
	}
	public void handleOver() {
		// Hover moves from the previously hovered node to this one; the old node's label gets its
		// plain class back unless it is selected.
		JTreeNode actNode = tree.actualOverNode;
		if (actNode != null && actNode == this) {
			return;
		}
		if (actNode != null && actNode != this) {
			if (!actNode.modelNode.isSelected() && actNode.getLabelContainer() != null) {
				// over is passed as false because tree.actualOverNode still points at the old node
				// at this moment, which would make the one-argument overload pick the over class.
				actNode.getLabelContainer().setClassName(actNode.getLabelClass(actNode.modelNode.isSelected(), false));
			}
			tree.updateNodeOut(actNode.modelNode);
		}
		if (!modelNode.isSelected() && !modelNode.isDisabled()) {
			// Selected and disabled labels keep their own class while hovered.
			getLabelContainer().setClassName(getLabelOverClass());
		}
		tree.updateNodeOver(modelNode);
		// Recorded last so the next call can tell this node is already the hovered one and return
		// early.
		tree.actualOverNode = this;
	}
	private String getIconClass() {
		return tree.isBigStyle() ? css().IconBig() : css().Icon();
	}
	private String getLabelOverClass() {
		return tree.isBigStyle() ? css().LabelOverBig() : css().LabelOver();
	}
	private String getLabelClass() {
		return tree.isBigStyle() ? css().LabelBig() : css().Label();
	}
	private String getLabelDisabledClass() {
		return tree.isBigStyle() ? css().LabelDisabledBig() : css().LabelDisabled();
	}
	private String getLabelNotSelectedClass() {
		return tree.isBigStyle() ? css().LabelNotSelectedBig() : css().LabelNotSelected();
	}
	private String getLabelSelectedClass() {
		return tree.isBigStyle() ? css().LabelSelectedBig() : css().LabelSelected();
	}
	public void handleOut() {
		// Does nothing, not even the tree notification, when the label container is not in the
		// document.
		if (getLabelContainer() != null) {
			if (!modelNode.isSelected()) {
				labelContainer.setClassName(getLabelClass(modelNode.isSelected(), false).toString());
			}
			tree.updateNodeOut(modelNode);
		}
	}

	@Override
	public Node getJDOM() {
		// The node's outer table, looked up by the id stored at render time.
		return getTable();
	}

	public void childNodeAdded(JTreeModelNode<?> childModelNode) {
		// The new view is always created and mapped, but it only gets DOM when this node is
		// already in the document, opened, and the child is visible.
		JTreeNode newNode = new JTreeNode(childModelNode, tree, allAvailableNodes);
		registerChild(newNode);
		if (nodes == null) {
			nodes = new HashMap<JTreeModelNode<?>, JTreeNode>();
		}
		nodes.put(childModelNode, newNode);
		allAvailableNodes.put(newNode, childModelNode);

		if ((getChildrenRow() != null || getInvisibleRootNodeContainer() != null) && modelNode.isOpened()
				&& childModelNode.isVisibleAndNotFilteredOut()) {
			DivElement x = addNode(newNode);
			if (childDivs == null) {
				childDivs = new HashMap<JTreeModelNode<?>, Object>();
			}
			childDivs.put(childModelNode, x);
		}
		// The previous visible sibling is no longer the last one, so its connector and line cells
		// must switch from the L look to the T look.
		JTreeModelNode<?> sibbling = childModelNode.getPreviousVisibleAndNotFilteredOutSibbling();
		JTreeNode treeNode = nodes.get(sibbling);
		if (treeNode != null) {
			treeNode.update();
		}
	}
	private DivElement addNode(JTreeNode newNode) {
		// Renders the child into a detached div first, then inserts that div before the div of the
		// next visible sibling so DOM order follows model order; with no such sibling it appends.
		DivElement x = Document.get().createDivElement();
		IHTMLJsBuilder builder = new HTMLBuilder();
		newNode.render(builder);

		x.setInnerHTML(builder.toString());
		DivElement ref = (DivElement) getChild(newNode.modelNode.getNextVisibleAndNotFilteredOutSibbling());

		// Target is the container div for a hidden root, otherwise the last cell of the children
		// row; a JavaScriptException is ignored and the div is still returned.
		try {
			if (ref != null) {
				if (isInvisibleRootNode) {
					getInvisibleRootNodeContainer().insertBefore(x, ref);
				} else {
					((Element) getChildrenRow().getLastChild()).insertBefore(x, ref);
				}
			} else {
				if (isInvisibleRootNode) {
					getInvisibleRootNodeContainer().appendChild(x);
				} else {
					((Element) getChildrenRow().getLastChild()).appendChild(x);
				}
			}
		} catch (JavaScriptException e) {
		}
		return x;
	}
	/**
	 * Only refreshes cell classes: OpenIconTdBack and LineBackground draw the vertical line that
	 * continues down to a later visible sibling.
	 */
	public void update() {

		if (getTreeIconTd() != null) {
			getTreeIconTd().setClassName(
					(modelNode.getNextVisibleAndNotFilteredOutSibbling() != null ? css().OpenIconTdBack() : css()
							.OpenIconTd()).toString());
		}
		if (getBlankTd() != null) {
			if (modelNode.getNextVisibleAndNotFilteredOutSibbling() != null) {
				getBlankTd().setClassName(css().LineBackground());
			} else {
				getBlankTd().setClassName(null);
			}
		}
	}
	private TableCellElement getTreeIconTd() {
		// Returns null when render never emitted the id or the element has left the document.
		if (treeIconTd == null) {
			treeIconTd = (TableCellElement) Document.get().getElementById(treeIconTdId);
		}
		return treeIconTd;
	}
	public void childNodeRemoved(JTreeModelNode<?> childModelNode) {
		// Unregisters the view and drops it from the shared map, then removes its wrapper div if
		// one was rendered and can be found.
		JTreeNode result = nodes.remove(childModelNode);
		if (result != null) {
			allAvailableNodes.remove(result);
			unRegisterChild(result);
		}

		Element div = getChild(childModelNode);
		if (div != null) {
			if (childDivs != null) {
				childDivs.remove(childModelNode);
			}
			JSUtil.removeChild(div);
		}
	}
	private Element getChild(JTreeModelNode<?> childModelNode) {
		// Returns null for a child that was never rendered; a stored id is swapped for its element
		// so later lookups skip the document search.
		if (childModelNode == null || childDivs == null) {
			return null;
		}
		Object child = childDivs.get(childModelNode);
		if (child instanceof String) {
			String childId = (String) child;
			Element childDom = Document.get().getElementById(childId);
			childDivs.put(childModelNode, childDom);
			return childDom;
		} else {
			return (Element) child;
		}
	}
	/**
	 * @param selected
	 *            the selected to set
	 */
	public void nodeSelectedChanged(boolean selected) {
		// Ignored for non-selectable nodes and for no-op changes; the cached flag is updated
		// before the hidden-root early return.
		if (!modelNode.isSelectable()) {
			return;
		}
		if (this.selected == selected) {
			return;
		}
		this.selected = selected;
		if (isInvisibleRootNode) {
			return;
		}
		if (getLabelContainer() != null) {
			labelContainer.setClassName(getLabelClass(selected).toString());
			if (tree.isAutoScrollToSelectedNode()) {
				labelContainer.scrollIntoView();
			}
		}
		// The checkbox only exists in multiselect mode, so the child and parent propagation below
		// only happens there.
		if (checkBox == null) {
			return;
		}
		// Brackets the checkbox update so its value-changed callback does nothing.
		checkUpdateByMe = true;
		checkBox.setChecked(selected);
		checkUpdateByMe = false;
		// A change made by this node's own user action pushes down: every child whose state
		// differs is selected or deselected to match, which in turn reaches their children through
		// their own callbacks.
		if (!selectUpdateByMe) {
			for (Object element : modelNode.getChildren()) {
				JTreeModelNode childNode = (JTreeModelNode) element;
				if (childNode.isSelected() != selected) {
					if (selected) {
						childNode.select(true);
					} else {
						childNode.deselect();
					}
				}
			}
		} else {
			selectUpdateByMe = false;
		}
		// Upward step: selecting a child selects the parent with selectUpdateByMe set, so the
		// child's siblings are left as they are.
		JTreeModelNode<?> parent = modelNode.getParent();
		if (parent == null) {
			return;
		}
		if (parent.isSelected() != selected) {
			if (selected) {
				selectUpdateByMe = true;
				parent.select(true);
			}
		}
		// Example: parent P with children A and B, only B selected; deselecting B finds no
		// selected child and deselects P, whose own callback then pushes the deselect down to A
		// and B, where nothing changes.
		List<?> children = parent.getChildren();
		boolean allChildrenDeselected = true;
		for (Object element : children) {
			JTreeModelNode child = (JTreeModelNode) element;
			if (child.isSelected()) {
				allChildrenDeselected = false;
			}
		}
		if (allChildrenDeselected) {
			parent.deselect();
		}
	}
	public void updateTreeIcon() {
		// Recomputes the connector image and the line classes, which depend on sibling order and
		// on open state.
		if (!isInvisibleRootNode) {
			treeIcon.setSrc(getTreeIconUrl());
			update();
		}
	}
	/**
	 * @return the treeIconUrl
	 */
	public String getTreeIconUrl() {
		// Example: a node with a later visible sibling that is opened and has visible children
		// gives tree images URL + "T-.gif"; a last node without visible children gives "L.gif".
		if (isInvisibleRootNode) {
			return null;
		}
		String treeIconUrl = getTreeIconDecorations(modelNode);
		treeIconUrl = tree.getTreeImagesUrl() + treeIconUrl + ".gif";
		return treeIconUrl;
	}

	/**
	 * Static so other code can ask for the connector symbol of any model node without a view.
	 */
	public static String getTreeIconDecorations(JTreeModelNode modelNode) {
		String result;
		if (modelNode.getNextVisibleAndNotFilteredOutSibbling() != null) {
			result = TREE_SYMBOL_T;
		} else {
			result = TREE_SYMBOL_L;
		}
		if (modelNode.hasVisibleAndNotFilteredOutChildren()) {
			result += modelNode.isOpened() ? TREE_SYMBOL_DECORATION_MINUS : TREE_SYMBOL_DECORATION_PLUS;
		}
		return result;
	}
	public void nodeOpenChanged() {
		// Updates icons first, then shows or hides an existing children row, or builds one through
		// the DOM when the node was rendered closed.
		try {
			if (isInvisibleRootNode) {
				return;
			}
			updateTreeIcon();
			String iconUrl = modelNode.isOpened() ? modelNode.getOpenedIcon() : modelNode.getClosedIcon();
			icon.setSrc(iconUrl);

			if (getTable() != null) {
				Element lastChild;
				if (getChildrenRow() != null) {
					JSUtil.showTr(getChildrenRow(), modelNode.isOpened());

					if (getBlankTd() != null) {
						if (modelNode.getNextVisibleAndNotFilteredOutSibbling() != null) {
							getBlankTd().setClassName(css().LineBackground());
						} else {
							getBlankTd().setClassName(null);
						}
					}
					lastChild = (Element) getChildrenRow().getLastChild();
				} else {
					createChilderContainer();
					lastChild = (Element) getChildrenRow().getLastChild();
				}
				// Opening re-renders all child HTML into the last cell of the children row;
				// closing empties it and clears the cached elements of every descendant so they
				// are looked up again by id after a later render.
				if (modelNode.isOpened()) {
					IHTMLJsBuilder builder = new HTMLBuilder();
					renderChildren(builder);
					lastChild.setInnerHTML(builder.toString());
				} else {
					lastChild.setInnerHTML("");
					childrenRemovedFromDocument();
				}
			}
		} catch (JavaScriptException e) {
		}
	}
	public void nodeDataChanged() {
		// Only rewrites the href of an anchor that render already produced; a node rendered
		// without navigation data gets no anchor here.
		if (isInvisibleRootNode) {
			return;
		}
		if (getTable() == null) {
			return;
		}
		String navigationTreeUrl = getNavigationUrlHash(modelNode.getData());
		if (navigationTreeUrl != null) {
			LinkElement link = getHyperlink();
			if (link != null) {
				link.setHref("/cydevia/#" + navigationTreeUrl);
			}
		}
	}
	private void childrenRemovedFromDocument() {
		// Walks the direct children; each one clears its own cache and recurses into its children.
		List<?> children = modelNode.getChildren();
		if (children == null) {
			return;
		}
		for (Object element : children) {
			JTreeModelNode modelNode = (JTreeModelNode) element;
			JTreeNode node = nodes.get(modelNode);
			if (node != null) {
				node.removedFromDocument();
			}
		}
	}
	private void removedFromDocument() {
		// Stale references would point at detached elements after the parent replaced its inner
		// HTML, so the getters must query by id again.
		table = null;
		label = null;
		labelContainer = null;
		customHTML = null;
		childrenRow = null;
		blankTd = null;
		childrenTd = null;
		invisibleRootNodeContainer = null;
		treeIconTd = null;
		checkBoxCell = null;
		childrenRemovedFromDocument();
	}
	private TableCellElement getCheckBoxTd() {
		if (checkBoxCell == null) {
			checkBoxCell = (TableCellElement) Document.get().getElementById(checkBoxCellId);
		}
		return checkBoxCell;
	}
	private TableCellElement getBlankTd() {
		if (blankTd == null) {
			blankTd = (TableCellElement) Document.get().getElementById(blankTdId);
		}
		return blankTd;
	}
	private DivElement getInvisibleRootNodeContainer() {
		if (invisibleRootNodeContainer == null) {
			invisibleRootNodeContainer = (DivElement) Document.get().getElementById(invisibleRootNodeContainerId);
		}
		return invisibleRootNodeContainer;
	}
	public void nodeLabelChanged() {
		// Replaces the label cell content with the model's label HTML, which is not escaped here.
		if (isInvisibleRootNode) {
			return;
		}
		if (getLabel() != null) {
			label.setInnerHTML(modelNode.getLabelHtml());
		}
	}
	public void nodeCustomHTMLChanged() {
		if (isInvisibleRootNode) {
			return;
		}
		if (getCustomHTML() != null) {
			customHTML.setInnerHTML(modelNode.getCustomHTML());
		}
	}
	private TableCellElement getLabel() {
		if (label == null) {
			label = (TableCellElement) Document.get().getElementById(labelId);
		}
		return label;
	}
	private DivElement getLabelContainer() {
		if (labelContainer == null) {
			labelContainer = (DivElement) Document.get().getElementById(labelContainerId);
		}
		return labelContainer;
	}
	private TableCellElement getCustomHTML() {
		if (customHTML == null) {
			customHTML = (TableCellElement) Document.get().getElementById(customHTMLId);
		}
		return customHTML;
	}
	/**
	 * Recomputes the label class, since selectable and non-selectable nodes use different base
	 * classes.
	 */
	public void nodeSelectableChanged() {
		if (isInvisibleRootNode) {
			return;
		}
		if (getLabelContainer() != null) {
			labelContainer.setClassName(getLabelClass(modelNode.isSelected()).toString());
		}
	}
	/**
	 * Nastavi ikony pre node (closedIcon a openIcon).
	 */
	public void nodeIconsChanged() {
		// Only the node icon changes; the connector image is handled by updateTreeIcon.
		if (isInvisibleRootNode) {
			return;
		}
		String iconUrl = modelNode.isOpened() ? modelNode.getOpenedIcon() : modelNode.getClosedIcon();

		icon.setSrc(iconUrl);
	}

	@Nullable
	private static String getProjectTreeNodeUrl(@NotNull JTreeModelNode<?> modelNode) {
		Object data = modelNode.getData();

		IPage currentPage = NavigationControler.getInstance().getCurrentPage();
		if (currentPage == null) {
			return null;
		}
		String createUrlHash = PortalService.getPortal().createUrlHash(null, currentPage.getFullPath(),
				currentPage.getParameters());
		if (modelNode == modelNode.getModel().getRootNode()) {
			String defaultRepositoryUrlHash = PortalService.getPortal().createUrlHash(null, null,
					currentPage.getParameters());
			return "/cydevia/#" + "/home" + defaultRepositoryUrlHash;
		} else {
			if (data instanceof ProjectTreeNode) {
				ProjectTreeNode projectTreeNode = ((ProjectTreeNode) data);
				// Type 1 links to the project segment with the node id, followed by the hash of
				// the current page path and parameters.
				if (projectTreeNode.type == 1) {
					return "/cydevia/#" + "/project/" + projectTreeNode.id + createUrlHash;
				} else if (projectTreeNode.type == 2) {
					String path = null;
					JTreeModelNode<?> nodeParent = null;
					// Type 2 prefixes ids while walking up: each parent whose data is non-null,
					// which is not the model root and whose type is not -1 adds its id in front.
					// Example: root > A (id a, type 2) > B (id b, type 2): B gives path a/b under
					// the group segment.
					do {
						if (path == null) {
							path = projectTreeNode.id;
						} else {
							path = projectTreeNode.id + "/" + path;
						}
						if (nodeParent == null) {
							nodeParent = modelNode.getParent();
						} else {
							nodeParent = nodeParent.getParent();
						}
						projectTreeNode = (nodeParent == null ? null : (ProjectTreeNode) nodeParent.getData());
					} while (projectTreeNode != null && nodeParent != modelNode.getModel().getRootNode()
							&& projectTreeNode.type != -1);
					return "/cydevia/#" + "/group/" + path + createUrlHash;
				}
			}
		}
		return null;
	}

	@Override
	public void render(IHTMLJsBuilder builder) {

		// A hidden root emits only a div with the root handlers and, when opened, its children;
		// its id becomes the main node id.
		if (isInvisibleRootNode) {
			List<HandlerReference> hs = getRootNodeHandlers();
			invisibleRootNodeContainer = null;
			invisibleRootNodeContainerId = builder.appendElementStart("div", null, null, null, true, hs);
			if (modelNode.isOpened()) {
				renderChildren(builder);
			}
			builder.appendElementEnd("div");
			return;
		}
		// Each cached element is nulled where its new id is emitted, so the getters never return
		// elements from an earlier render.
		table = null;
		hyperlink = null;
		List<HandlerReference> hs = null;
		// A visible root wraps its table in a div that carries the root handlers.
		if (isRootNode) {
			hs = getRootNodeHandlers();
			builder.appendElementStart("div", null, null, null, true, hs);
		}
		String navigationTreeUrl = getNavigationUrlHash(modelNode.getData());

		// An anchor around the whole table is emitted only when the model data yields a navigation
		// hash.
		if (navigationTreeUrl != null) {
			hyperlinkId = builder.appendHyperlinkStart(
					"/cydevia/#" + navigationTreeUrl, "_self", css().HyperlinkNode(), null, true, null);
		}

		tableId = builder.appendTable("0", "0", getNodeClass(), null, true, null);
		// On Chrome, text selection in the content row is turned off when the tree ignores
		// selection.
		contentRowId = builder
				.appendElementStart(
						"tr",
						null,
						tree.isIgnoreSelection() && JSUtil.isChrome ? "-webkit-user-select: none;" : null, null,
						true, null);
		// The root gets no connector cell; for other nodes the cell class shows the continuing
		// line when a later visible sibling exists.
		if (!isRootNode) {
			treeIconTd = null;
			String tooltip = getTooltip(builder);
			treeIconTdId = builder.appendElementStart("td", modelNode.getNextVisibleAndNotFilteredOutSibbling() != null
					? css().OpenIconTdBack() : css().OpenIconTd(), null, "valign=\"middle\" "
					+ (tooltip != null ? tooltip : ""), true, null);
			treeIcon.render(builder);
			builder.appendElementEnd("td");
		}
		builder.appendElementStart("td", getLabelTdClass(), isRootNode ? "padding-left:2px" : null,
				"valign=\"middle\"", true, null);

		labelContainer = null;
		// The project link wraps only the inner label table, inside the outer navigation anchor if
		// both exist.
		String projectTreeUrl = getProjectTreeNodeUrl(modelNode);
		if (projectTreeUrl != null) {
			builder.appendHyperlinkStart(builder.encodeURL(projectTreeUrl), "_self", css().HyperlinkNode(), null);
		}

		// The label's own table gets the selected, over, disabled or plain class from the current
		// state.
		labelContainerId = builder.appendTable("0", "0", getLabelClass(modelNode.isSelected()).toString(),
				"width:100%;", true, null);
		builder.appendHTML("<tr>");

		checkBoxCell = null;
		checkBoxCellId = builder.appendElementStart("td", null, null, "valign=\"middle\"", true, null);
		renderCheckbox(builder);

		// An icon cell is emitted only when the icon has a URL for the current open state.
		String iconUrl = icon.getUrl();
		if (iconUrl != null) {
			builder.appendHTML("</td>");
			builder.appendCellStart(null, null, null, tree.useTopVerticalAlignForNodeIcons ? "top" : "middle", null,
					tree.isBigStyle() ? "padding-top:3px;padding-bottom:3px;padding-left:3px;" : null);
			this.icon.setStyle("border: none;");
			this.icon.render(builder);
			builder.appendHTML("</td>");
		}

		label = null;
		// The label cell takes the remaining width, and the model node writes its own HTML into
		// it.
		labelId = builder.appendElementStart("td", null, "width:100%;height:100%;"
				+ (tree.isBigStyle() ? "padding-left:8px;" : ""), getTooltip(builder), true, null);
		modelNode.render(builder);
		builder.appendHTML("</td>");

		customHTML = null;
		customHTMLId = builder.appendElementStart("td", null, "padding-right:10px;height:100%;", "valign=\"middle\"",
				true, null);
		builder.appendHTML(modelNode.getCustomHTML());
		builder.appendHTML("</td></tr></table>");

		if (projectTreeUrl != null) {
			builder.appendHTML("</a>");
		}
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");
		childrenRow = null;

		// Children are rendered up front only for an opened node; a closed node gets this row
		// later from createChilderContainer.
		if (modelNode.isOpened()) {
			childrenRowId = builder.appendElementStart("tr", null, null, null, true, null);
			if (!isRootNode) {
				blankTd = null;
				// The line cell continues the vertical connector only when a later visible sibling
				// exists.
				blankTdId = builder.appendElementStart("td",
						modelNode.getNextVisibleAndNotFilteredOutSibbling() != null ? css().LineBackground() : null,
						null, null, true, null);
			}
			builder.appendElementEnd("td");
			childrenTd = null;
			builder.appendElementStart("td", null, isRootNode ? "padding-left:4px" : null, null, true, null);
			renderChildren(builder);
			builder.appendElementEnd("td");
			builder.appendElementEnd("tr");
		}
		builder.appendElementEnd("table");
		if (navigationTreeUrl != null) {
			builder.appendElementEnd("a");
		}
		if (isRootNode) {
			builder.appendElementEnd("div");
		}
	}
	private static String getNavigationUrlHash(Object data) {
		// String data is the hash itself; shortcut data goes through the portal with the current
		// context; a folder uses its default page, a page its own hash; any other data gives null.
		if (data != null) {
			if (data instanceof String) {
				return (String) data;
			} else if (data instanceof JSShortcutData) {
				Portal portal = (Portal) PortalService.getPortal();
				JSShortcutData shortcutData = ((JSShortcutData) data);
				return portal.createShortcutUrlHash(NavigationControler.getInstance().getCurrentContext(),
						shortcutData);
			} else if (data instanceof INode) {
				INode node = (INode) data;
				if (node.isFolder()) {
					IFolder folder = (IFolder) node;
					IPage defaultPage = folder.getDefaultPage();
					if (defaultPage != null) {
						return defaultPage.getUrlHash();
					}
				} else if (node.isPage()) {
					IPage page = (IPage) node;
					return page.getUrlHash();
				}
			}
		}
		return null;
	}
	private String getNodeClass() {
		return tree.isBigStyle() ? css().NodeBig() : css().Node();
	}
	private String getLabelTdClass() {
		return tree.isBigStyle() ? css().LabelTdBig() : css().LabelTd();
	}
	private List<HandlerReference> getRootNodeHandlers() {
		// Handlers are attached only to the root element, so they serve the whole subtree; JTree
		// maps each target to the node under it.
		IJSEventHandler up_handler = new IJSEventHandler() {
			public void handleEvent(Event event, Node target) {
				if (tree.isCommentsEditor) {
					tree.handleClick(target, false);
					event.preventDefault();
					event.stopPropagation();
					return;
				}

				// With GWT button codes, 4 is the middle button and 1 the left button, so a new
				// tab is wanted for a middle click or a platform-Ctrl left click.
				boolean openInTab = event.getButton() == 4 ||
						event.getButton() == 1 && JSUtil.isPlatformCtrlOnly(event);

				// no separate new-tab handling on Firefox, Edge and Chrome newer than 54
				if (openInTab && (JSUtil.isFF || JSUtil.isEdge || (JSUtil.isChrome && JSUtil.browserVersion > 54))) {
					openInTab = false;
				}

				// Acts only on left or new-tab clicks, and only for single-select models.
				if ((event.getButton() == 1 || openInTab) && !modelNode.model.isMultiselectable()) {
					JTreeModelNode<?> rootNode = modelNode.model.getRootNode();
				    String rootNodeLabel = rootNode.getLabel();
					// For the two named roots a new-tab click opens the navigation hash of the
					// node under the pointer in a new window; otherwise the click goes to
					// handleClick, where Ctrl still gives newTab true on the browsers that cleared
					// openInTab above.
					if ("root".equals(rootNodeLabel) || "rootFavorites".equals(rootNodeLabel)) {
						if (openInTab) {
							tree.handleEvent(target, new JTree.NodeEventHandler() {
								@Override
								public void handle(JTreeNode node) {
									JTreeModelNode<?> availableNode = allAvailableNodes.get(node);
									if (availableNode != null && availableNode.getData() != null) {
										String url = getNavigationUrlHash(availableNode.getData());
										if (url != null) {
											JSUtil.openInNewWindow("/cydevia/#" + url, null);
										}
									}
								}
							});
						} else {
							tree.handleClick(target, openInTab || JSUtil.isPlatformCtrlOnly(event));
						}
						event.preventDefault();
						event.stopPropagation();
					} else {
						// For other trees a Ctrl or new-tab click opens the project link of the
						// node under the pointer, falling back to this view's own node; the
						// default action is not prevented in that case.
						if (openInTab || JSUtil.isPlatformCtrlOnly(event)) {
							tree.handleEvent(target, new JTree.NodeEventHandler() {
								@Override
								public void handle(JTreeNode node) {
									JTreeModelNode<?> availableNode = allAvailableNodes.get(node);
									JSUtil.openInNewWindow(getProjectTreeNodeUrl(
											availableNode != null ? availableNode : modelNode), null);
								}
							});
						} else {
							tree.handleClick(target, false);
							event.preventDefault();
							event.stopPropagation();
						}
					}
				}
			}
		};

		// The click default is blocked, stopping the anchor's own navigation, because navigation
		// is done on mouseup; in comments-editor mode clicks pass through.
		IJSEventHandler handler = new IJSEventHandler() {
			public void handleEvent(Event event, Node target) {
				if (!tree.isCommentsEditor) {
					event.preventDefault();
					event.stopPropagation();
				}
			}
		};

		IJSEventHandler move_handler = new IJSEventHandler() {
			// Skips repeated moves over the same DOM node so hover handling runs once per target
			// change.
			private Node lastOverTarget;
			public void handleEvent(Event event, Node target) {
				if (lastOverTarget == target) {
					return;
				}
				lastOverTarget = target;
				tree.isOver = true;
				tree.handleOver(target);
			}
		};

		IJSEventHandler over_handler = new IJSEventHandler() {
			public void handleEvent(Event event, Node target) {
				tree.isOver = true;
			}
		};

		IJSEventHandler out_handler = new IJSEventHandler() {
			public void handleEvent(Event event, Node target) {
				tree.isOver = false;
			}
		};

		List<HandlerReference> hs = new ArrayList<HandlerReference>();
		hs.add(registerEventHandler("click", handler, false));
		hs.add(registerEventHandler("mousemove", move_handler, false));
		hs.add(registerEventHandler("mouseover", over_handler, false));
		hs.add(registerEventHandler("mouseout", out_handler, false));
		hs.add(registerEventHandler("mouseup", up_handler, false));

		// The callback calls checkOut, which schedules it again, so hover cleanup keeps running
		// every 500 ms.
		checkOutCallback = new IJSCallback() {
			public void callBack() {
				checkOut();
			}
		};

		checkOut();
		return hs;
	}
	private void checkOut() {
		// Clears the hovered node only after mouseout has set isOver to false.
		if (!tree.isOver && tree.actualOverNode != null) {
			tree.actualOverNode.handleOut();
			tree.actualOverNode = null;
		}
		JSContext.setJSTimeout(checkOutCallback, 500);
	}
	/**
	 * Returns a ready title attribute with the description escaped, or null when there is no
	 * description.
	 */
	private String getTooltip(IHTMLJsBuilder builder) {
		if (modelNode.getDescription() != null) {
			return "title=\"" + builder.escapeForAttribute(modelNode.getDescription()) + "\"";
		} else {
			return null;
		}
	}
	private void renderCheckbox(IHTMLJsBuilder builder) {
		// The checkbox is created once and reused by later renders; the root never shows it, even
		// though it is created and registered.
		if (modelNode.model.isMultiselectable()) {
			if (checkBox == null) {
				checkBox = new JSCheckBox("", modelNode.isSelected(), false);
				checkBox.setValueChangedCallback(new IJSCallback() {
					public void callBack() {
						// Changes made by nodeSelectedChanged are ignored, so only user clicks
						// select or deselect the model.
						if (checkUpdateByMe) {
							return;
						}
						if (checkBox.isChecked()) {
							modelNode.select(true);
						} else {
							modelNode.deselect();
						}
					}
				});
				registerChild(checkBox);
			}
			if (!isRootNode) {
				checkBox.render(builder);
			}
		}
	}
	private String getLabelClass(boolean selected, boolean over) {
		// Priority: disabled, then selected (single-select only, since in multiselect the checkbox
		// shows selection), then hover, then the base class. Example: a selected, hovered node in
		// a multiselect tree gets the over class.
		if (modelNode.isDisabled()) {
			return getLabelDisabledClass();
		} else if (modelNode.isSelectable()) {
			if (selected && !modelNode.model.isMultiselectable()) {
				return getLabelSelectedClass();
			} else if (over) {
				return getLabelOverClass();
			} else {
				return getLabelClass();
			}
		} else {
			if (over) {
				return getLabelOverClass();
			} else {
				return getLabelNotSelectedClass();
			}
		}
	}
	private String getLabelClass(boolean selected) {
		// Hover is read from the tree's currently hovered node.
		return getLabelClass(selected, tree.actualOverNode != null && tree.actualOverNode.equals(this));
	}
	private void createChilderContainer() {
		// Builds the same line-cell and children-cell row that render emits for opened nodes, and
		// sets the cached fields directly instead of going through ids.
		childrenRow = Document.get().createTRElement();
		blankTd = Document.get().createTDElement();
		if (modelNode.getNextVisibleAndNotFilteredOutSibbling() != null) {
			blankTd.setClassName(css().LineBackground());
		} else {
			blankTd.setClassName(null);
		}
		childrenTd = Document.get().createTDElement();
		childrenRow.appendChild(blankTd);
		childrenRow.appendChild(childrenTd);
		((Element) getTable().getFirstChild()).appendChild(childrenRow);
	}
	private TableElement getTable() {
		if (table == null) {
			table = (TableElement) Document.get().getElementById(tableId);
		}
		return table;
	}
	private LinkElement getHyperlink() {
		if (hyperlink == null) {
			hyperlink = (LinkElement) Document.get().getElementById(hyperlinkId);
		}
		return hyperlink;
	}
	public String getMainNodeId() {
		// Id of the outermost element this view rendered: the container div for a hidden root,
		// else the table.
		return isInvisibleRootNode ? invisibleRootNodeContainerId : tableId;
	}

	public String getContentRowId() {
		return contentRowId;
	}
	private TableRowElement getChildrenRow() {
		if (childrenRow == null) {
			childrenRow = (TableRowElement) Document.get().getElementById(childrenRowId);
		}
		return childrenRow;
	}
	private void renderChildren(IHTMLJsBuilder builder) {
		// Does nothing before any child view exists; initChildDivs first drops the old div
		// entries.
		if (nodes == null) {
			return;
		}
		initChildDivs();
		List<?> children = modelNode.getChildren();

		for (Object element : children) {
			JTreeModelNode modelNode = (JTreeModelNode) element;
			JTreeNode node = nodes.get(modelNode);
			// Hidden or filtered-out children get no wrapper and no childDivs entry, so getChild
			// returns null for them.
			if (modelNode.isVisibleAndNotFilteredOut()) {
				String id = builder.appendElementStart("div", null, null, null, true, null);
				node.render(builder);
				builder.appendElementEnd("div");
				childDivs.put(node.modelNode, id);
			}
		}
	}
	protected void childrenSet(List<?> children) {
		// Replaces every child view: old ones are unregistered, and new ones are built recursively
		// so the whole subtree has views.
		if (nodes == null) {
			nodes = new HashMap<JTreeModelNode<?>, JTreeNode>();
		} else {
			unRegisterChildren(nodes.values());
			nodes.clear();
		}
		initChildDivs();
		IHTMLJsBuilder builder = new HTMLBuilder();
		for (Object element : children) {
			JTreeModelNode node = (JTreeModelNode) element;

			JTreeNode newNode = new JTreeNode(node, tree, allAvailableNodes);
			newNode.childrenSet(node.getChildren());
			registerChild(newNode);
			nodes.put(node, newNode);
			allAvailableNodes.put(newNode, node);
		}

		// The new children are written into the DOM only if this node is already rendered and
		// opened; a hidden root is always treated as opened.
		if (modelNode.isOpened() || isInvisibleRootNode) {
			if (isInvisibleRootNode) {
				if (getInvisibleRootNodeContainer() != null) {
					renderChildren(builder);
					try {
						getInvisibleRootNodeContainer().setInnerHTML(builder.toString());
					} catch (JavaScriptException e) {
					}
				}
			} else if (getTable() != null) {
				if (getChildrenRow() == null) {
					createChilderContainer();
				}
				renderChildren(builder);
				try {
					((Element) getChildrenRow().getLastChild()).setInnerHTML(builder.toString());
				} catch (JavaScriptException e) {
				}
			}
		}
	}
	private void initChildDivs() {
		// Each stored id or element is passed to JSContext.deleteObject before the map is cleared.
		if (childDivs != null) {
			for (Object element : childDivs.values()) {
				JSContext.deleteObject(element);
			}
			childDivs.clear();
		} else {
			childDivs = new HashMap<JTreeModelNode<?>, Object>();
		}
	}
	public void hasVisibleAndNotFilteredOutChildrenChanged() {
		// Whether children are visible decides the - or + part of the connector image.
		updateTreeIcon();
	}
	public void nodeMultiSelectableChanged() {
		// Does nothing before render; otherwise the checkbox cell is rewritten to match the
		// model's multiselect mode.
		if (getCheckBoxTd() == null) {
			return;
		}
		if (modelNode.model.isMultiselectable()) {
			IHTMLJsBuilder builder = new HTMLBuilder();
			renderCheckbox(builder);
			getCheckBoxTd().setInnerHTML(builder.toString());
		} else {
			getCheckBoxTd().setInnerHTML("");
		}
	}
	public void nodeDisabledChanged() {
		// Recomputes the label class, where the disabled class outranks every other state.
		if (isInvisibleRootNode) {
			return;
		}
		if (getLabelContainer() != null) {
			labelContainer.setClassName(getLabelClass(modelNode.isSelected()).toString());
		}
	}
}
