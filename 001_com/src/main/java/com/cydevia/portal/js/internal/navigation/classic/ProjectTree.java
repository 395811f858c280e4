/*
 * Builds a project tree panel with a repository root node, "all/my projects" tabs in normal mode,
 * a filter input and a scrollable tree. dataLoaded stores the ProjectTreeData, restores saved open
 * paths and the flat or hierarchic mode from UICustomizationManager, then rebuilds the model's
 * children from the matching data root. The model listener persists open paths and forwards user
 * selections to the ProjectSelectorPage, while programmatic selection and opening raise the
 * ignoreSelect and openByMe flags so that they are not treated as user actions. Favourites are
 * stored as "project/<id>" or "group/<path>" strings and toggled by a star icon in each node's
 * custom HTML; registered Listeners hear about every flat or hierarchic rebuild made outside
 * configuration mode.
 */
package com.cydevia.portal.js.internal.navigation.classic;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.JSSlave;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.internal.navigation.ProjectSelectorPage;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.navigation.ProjectTreeData;
import com.cydevia.portal.shared.navigation.ProjectTreeNode;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSTab;
import com.cydevia.reina.web.js.widgets.JSTabs;
import com.cydevia.reina.web.js.widgets.OverflowArea;
import com.cydevia.reina.web.js.widgets.tree.JTree;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.tree.JTreeNode;
import com.cydevia.reina.web.js.widgets.tree.TreeFilterInput;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectTree extends HTMLJsContainerWidget {

	public interface CSS extends CssResource {
		String RepoNode();

		String TreeArea();

		String RepoIcon();

		String TopArea();

		String Css();

		String FilterMain();

		String Button();

		String ButtonToggle();

	}

	protected interface CssBundle extends ClientBundle {
		@ClientBundle.Source("ProjectTree.css")
		CSS css();
	}

	private static CssBundle CSSB;

	/**
	 * Creates the bundle lazily on first call and injects its stylesheet only then, so later calls
	 * reuse the same CSS instance.
	 */
	public static final CSS css() {
		if (CSSB == null) {
			CSSB = (CssBundle) GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	private JTreeModel<ProjectTreeNode> model;
	private JTree tree;
	/**
	 * Raised only around programmatic node.select calls, so nodesSelected does not report them to
	 * the selector page.
	 */
	private boolean ignoreSelect;
	private HTMLComposite composite;
	private ProjectTreeData data;
	/**
	 * True after setHierarchic, false after setFlat; switchTree and the flat switch button's
	 * toggle state read it.
	 */
	private boolean hierarchic;
	/**
	 * Set just before programmatic setOpen calls so nodeOpenChanged skips recording them; the
	 * listener and updateOpenState reset it.
	 */
	private boolean openByMe = false;
	/**
	 * Open group and project nodes, keyed by getPath strings such as "g1/p1/", persisted under
	 * PROJECT_TREE_OPEN_STATE.
	 */
	private ArrayList<String> idsOpenState;
	public JTreeModel.DefaultTreeModelListener<ProjectTreeNode> defaultTreeModelListener;
	/**
	 * When true there are no tabs or flat switch, the tree is always hierarchic, every node opens,
	 * favourites show as selection, and no open state, tree mode or listener events are stored or
	 * sent.
	 */
	private boolean configurationMode;
	private JComboBox<JComboBox.ComboBoxItem<String>> filterCombo;
	private static final String PROJECT_TREE_OPEN_STATE = "project_tree_open_state";
	private static final String PROJECT_FILTER_STATE = "project_filter_state";
	private static final String PROJECT_TREE = "project_tree";
	/**
	 * UICustomizationManager key whose value is the favourites list of scopeToString keys.
	 */
	public static final String PROJECT_TREE_VISIBLE_STATE = "favourited_scopes";
	private static final String FLAT = "flat";
	private static final String HIERARCHIC = "hierarchic";
	public static final String IMG_GROUP_CLOSED = "/cydevia/ria/images/projectlist/project_group_closed.gif";
	public static final String IMG_GROUP_OPENED = "/cydevia/ria/images/projectlist/project_group_opened.gif";
	public static final String IMG_PROJECT_CLOSED = "/cydevia/ria/images/projectlist/project_closed.gif";
	public static final String IMG_PROJECT_OPENED = "/cydevia/ria/images/projectlist/project_opened.gif";
	public static final String IMG_FOLDER_CLOSED = "/cydevia/ria/images/projectlist/folder_closed.gif";
	public static final String IMG_FOLDER_OPENED = "/cydevia/ria/images/projectlist/folder_opened.gif";
	public static final String IMG_MODULE_CLOSED = "/cydevia/ria/images/projectlist/module_closed.gif";
	public static final String IMG_MODULE_OPENED = "/cydevia/ria/images/projectlist/module_opened.gif";
	final String ALL_PROJECTS = "all_projects";
	final String MY_PROJECTS = "my_projects";
	final String SELECTED_PROJECTS = "selected_projects";
	private TreeFilterInput filterInput;
	private JButton flatSwitchButton;
	private OverflowArea treeArea;
	private JSTabs tabs;
	private ProjectSelectorPage projectSelectorPage;

	/**
	 * createTree must run first because TreeFilterInput below needs the model and the tree area
	 * wraps the tree; the model listener is attached last, once all widgets exist.
	 */
	public ProjectTree(boolean cMode, ProjectSelectorPage projectSelectorPage) {
		this.projectSelectorPage = projectSelectorPage;
		this.configurationMode = cMode;
		JTreeModelNode<ProjectTreeNode> modelRoot = createTree();
		// Clicking the repository icon selects the root node; ignoreSelect is not set, so the
		// selection reaches projectSelected.
		IJSEventHandler handler = new IJSEventHandler() {
			@Override
			public void handleEvent(Event event, Node target) {
				modelRoot.select(false);
			}

		};
		JIconAction repoIcon = new JIconAction("/cydevia/ria/images/repository_persp.gif", handler, css().RepoIcon(), null, true);
		registerChild(repoIcon);
		composite = new HTMLComposite();
		// The border layout puts the tabs and filter row at the top and the scrollable tree in the
		// middle.
		composite.setLayout(new JSBorderLayout(null, ("table-layout:fixed;")));
		registerChild(composite);
		HTMLComposite topComposite = new HTMLComposite();
		topComposite.setLayout(new RowLayout(true, ("0"), null, ("table-layout:fixed;")));
		filterInput = new TreeFilterInput(model, null);
		tabs = getTabs(configurationMode);
		if (tabs != null) {
			topComposite.addChild(tabs, null);
		}

		topComposite.addChild(filterInput, new RowLayout.Data(css().TopArea()));
		composite.addChild(topComposite, new BorderLayout.Data("top"));
		HTMLJsWidget widget = tree;
		// On Internet Explorer the tree is wrapped in a container with its own CSS class before
		// going into the overflow area.
		if (JSUtil.isMSIE) {
			HTMLContainer container = new HTMLContainer();
			container.setCssClass("cydevia-ProjectTreeContainerIE");
			container.setContent(tree);
			widget = container;
		}
		// Recomputes its own height on resize as the parent height minus 20 pixels, for example
		// 300 becomes 280; if the parent is under 20 pixels high, the height is left unchanged.
		treeArea = new OverflowArea(widget, ("auto")) {
			@Override
			public void sizeChanged() {
				if (getJDOM() != null) {
					Element parentNode = (Element) getJDOM().getParentNode();
					if (parentNode != null) {
						int parentHeight = parentNode.getOffsetHeight();
						int height = parentHeight - 20;
						if (height >= 0) {
							getJDOM().getStyle().setHeight(height, Style.Unit.PX);
						}
					}
				}
				super.sizeChanged();
			}
		};
		treeArea.setCssClasses(css().TreeArea());
		composite.addChild(treeArea, new BorderLayout.Data("middle"));
		addModelListener();
	}

	/**
	 * The listener is kept in a public field so that outside code can reach it.
	 */
	private void addModelListener() {
		defaultTreeModelListener = new JTreeModel.DefaultTreeModelListener<ProjectTreeNode>() {
			@Override
			public void nodesSelected(Set<JTreeModelNode<ProjectTreeNode>> _nodes) {
				super.nodesSelected(_nodes);
				// Programmatic selections made through selectWithIgnore are filtered out here;
				// only other selections notify the page.
				if (!ignoreSelect) {
					projectSelectorPage.projectSelected();
				}
			}

			@Override
			public void nodeOpenChanged(JTreeModelNode<ProjectTreeNode> node) {
				super.nodeOpenChanged(node);
				// Open state is recorded only for nodes of type 1 or 2, only with no active
				// filter, and only when the change did not come from updateOpenState; a skipped
				// event also clears openByMe.
				if (model.getFilter() != null || openByMe || node.getData().type != 1 && node.getData().type != 2) {
					openByMe = false;
				} else {
					// Paths are kept only in hierarchic, non-configuration mode, so flat-tree
					// openings never change the saved state; duplicates are avoided by the indexOf
					// check.
					if (hierarchic && !configurationMode) {
						String path = getPath(node);
						if (node.isOpened()) {
							if (idsOpenState.indexOf(path) == -1) {
								idsOpenState.add(path);
							}
						} else if (idsOpenState.indexOf(path) != -1) {
							idsOpenState.remove(path);
						}
						@SuppressWarnings("unchecked")
						ArrayList<String> toSend = new java.util.ArrayList<String>(idsOpenState);
						UICustomizationManager.setData(PROJECT_TREE_OPEN_STATE, toSend);
					}
				}
			}
		};
		model.addModelListener(defaultTreeModelListener);
	}

	/**
	 * Creates the always-open root labelled with the repository text, then the model and a JTree
	 * whose hover callbacks redraw a node's star icon; the root keeps repoText as its custom
	 * label.
	 */
	private JTreeModelNode<ProjectTreeNode> createTree() {
		final String repoText = getRepoText();
		final JTreeModelNode<ProjectTreeNode> modelRoot = new JTreeModelNode<ProjectTreeNode>(repoText, "/cydevia/ria/images/repository_persp.gif",
				"/cydevia/ria/images/repository_persp.gif", true, null, true, null, null);
		updateNodeLabel(modelRoot, false, repoText);
		modelRoot.setOpen(true);
		model = new JTreeModel<ProjectTreeNode>(modelRoot);

		tree = new JTree(model, ("/cydevia/ria/images/tree/")) {
			@SuppressWarnings("unchecked")
			@Override
			public void updateNodeOut(JTreeModelNode modelNode) {
				ProjectTree.this.updateNodeLabel(modelNode, false, modelRoot == modelNode ? repoText : null);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void updateNodeOver(JTreeModelNode modelNode) {
				ProjectTree.this.updateNodeLabel(modelNode, true, modelRoot == modelNode ? repoText : null);
			}
		};
		registerChild(tree);
		return modelRoot;
	}

	/**
	 * Gives the current slave's label followed by the localized repository word, or the default
	 * repository text when there is no current slave.
	 */
	private String getRepoText() {
		JSSlave currentSlave = Workbench.getInstance().getInitData().currentSlave;
		if (currentSlave != null) {
			return currentSlave.label + " " + Localization.getString("definition.repository");
		}
		return Localization.getString("definition.defaultRepository");

	}

	/**
	 * In configuration mode it returns null before creating the flat switch button, so
	 * flatSwitchButton stays null.
	 */
	private JSTabs getTabs(boolean configurationMode) {
		if (configurationMode) {
			return null;
		}
		JSTabs tabs = new JSTabs(true, false);
		tabs.setAlternativeFrontHTML("<span style='font-weight:bold;padding-right:5px'>" + Localization.getString("definition.show") + Localization.getString("definition.colon") + "</span>");
		JSTab allTab = new JSTab(ALL_PROJECTS, Localization.getString("dialog.openproject.allProjects"), null, false);
		allTab.setTooltip(Localization.getString("dialog.openproject.allProjectsDescription"));

		JSTab myTab = new JSTab(MY_PROJECTS, Localization.getString("dialog.openproject.myProjects"), null, false);
		myTab.setTooltip(Localization.getString("dialog.openproject.myProjectsDescription"));
		// Both tab handlers store the chosen filter, clear the text filter, rebuild the tree
		// through refresh so isNodeVisible sees the new state, and scroll the selected node into
		// view.
		allTab.addListener(new JSTab.Listener() {
			@Override
			public void tabClicked() {
				UICustomizationManager.setData(PROJECT_FILTER_STATE, ALL_PROJECTS);
				filterInput.setValue(null);
				refresh();
				tree.scrollToSelected(treeArea);
			}
		});
		myTab.addListener(new JSTab.Listener() {
			@Override
			public void tabClicked() {
				UICustomizationManager.setData(PROJECT_FILTER_STATE, MY_PROJECTS);
				filterInput.setValue(null);
				refresh();
				tree.scrollToSelected(treeArea);
			}
		});

		tabs.addTab(allTab);
		tabs.addTab(myTab);
		// A stored SELECTED_PROJECTS value and a missing value both open the ALL_PROJECTS tab.
		String actualFilter = (String) UICustomizationManager.getData(ProjectTree.PROJECT_FILTER_STATE);
		if (SELECTED_PROJECTS.equals(actualFilter)) {
			tabs.setActiveTab(ALL_PROJECTS);
		} else {
			tabs.setActiveTab(actualFilter == null ? ALL_PROJECTS : actualFilter);
		}
		if (flatSwitchButton == null) {
			final String buttonToggle = css().ButtonToggle();
			// A click switches between flat and hierarchic and then sets the toggle from the new
			// mode, so it appears toggled while the tree is hierarchic.
			flatSwitchButton = new JButton(null, "/cydevia/ria/images/actions/flatTreeIcon.gif", Localization.getString("dialog.openproject.switchFlatTree"), new IJSEventHandler() {
				@Override
				public void handleEvent(Event event, Node target) {
					switchTree();
					flatSwitchButton.setToggle(hierarchic);
				}
			}, false, css().Button()) {
				@Override
				protected String StyleToggle() {
					return buttonToggle;
				}
			};
			registerChild(flatSwitchButton);
		}
		// The button is rendered to an HTML string and shown as the tabs' alternative HTML rather
		// than added as a layout child.
		IHTMLJsBuilder builder = new HTMLBuilder();
		flatSwitchButton.render(builder);
		tabs.setAlterStyle("padding-top:1px;padding-right:2px");
		tabs.setAlternativeHTML(builder.toString());
		return tabs;
	}

	public JTreeModel<ProjectTreeNode> getModel() {
		return model;
	}

	/**
	 * Builds the key by prepending each id up to, but not including, the root: a project "p1"
	 * under group "g1" gives "g1/p1/", with a trailing slash.
	 */
	protected String getPath(JTreeModelNode<ProjectTreeNode> node) {
		String path = "";
		while (node.getParent() != null) {
			path = node.getData().id + "/" + path;
			node = node.getParent();
		}
		return path;
	}

	/**
	 * Selects the node for the current context's scope without notifying the selector page, then
	 * applies the perspective's visibility rules; a group path takes precedence over a project id.
	 */
	private void newPageDisplayed2() {
		if (configurationMode) {
			return;
		}
		PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
		if (context == null) {
			return;
		}
		IScope scope = context.getScope();
		JTreeModelNode<ProjectTreeNode> node;
		if (scope.getProjectGroupPath() != null) {
			node = findProjectGroupNode(scope.getProjectGroupPath());
		} else {
			node = findProjectNode(scope.getProjectId(), 1);
		}
		selectWithIgnore(node);
		updateVisibility(context.getPerspective());
	}

	/**
	 * Walks down one path segment at a time and skips empty segments, so "g1//g2" behaves like
	 * "g1/g2"; if a segment is not found, the deepest node matched so far is returned, which is
	 * the root when nothing matches.
	 */
	private JTreeModelNode<ProjectTreeNode> findProjectGroupNode(String projectGroupPath) {
		if (projectGroupPath == null) {
			return model.getRootNode();
		}
		String[] parts = projectGroupPath.split("/");
		JTreeModelNode<ProjectTreeNode> node = model.getRootNode();
		for (String part : parts) {
			if (part == null || part.length() == 0) {
				continue;
			}
			List<JTreeModelNode<ProjectTreeNode>> children = node.getChildren();
			boolean found = false;
			for (JTreeModelNode<ProjectTreeNode> element : children) {
				if (part.equals(element.getData().id)) {
					node = element;
					found = true;
					break;
				}
			}
			if (!found) {
				return node;
			}
		}
		return node;
	}

	/**
	 * A project id takes precedence over the scope's path; null scopes are ignored.
	 */
	public void select(@Nullable Scope scope) {
		if (scope == null) {
			return;
		}
		JTreeModelNode<ProjectTreeNode> modelNode;
		if (scope.projectId() != null) {
			modelNode = findProjectNode(scope.projectId(), 1);
		} else {
			modelNode = findProjectGroupNode(scope.path());
		}
		selectWithIgnore(modelNode);
		scrollToSelected();
	}

	/**
	 * With a null node the root is selected instead; the flag is reset in finally so an exception
	 * from select cannot leave later user selections suppressed. A node that is already selected
	 * is left alone.
	 */
	private void selectWithIgnore(JTreeModelNode<ProjectTreeNode> node) {
		if (node != null) {
			if (!node.isSelected()) {
				ignoreSelect = true;
				try {
					node.select(false);
				} finally {
					ignoreSelect = false;
				}
			}
		} else {
			ignoreSelect = true;
			try {
				model.getRootNode().select(false);
			} finally {
				ignoreSelect = false;
			}
		}
	}

	/**
	 * Searches the whole model for a node with the given type and id; nodes without data never
	 * match.
	 */
	private JTreeModelNode<ProjectTreeNode> findProjectNode(final String id, final int type) {
		return model.getRootNode().find(new JTreeModelNode.ISelector<ProjectTreeNode>() {
			@Override
			public boolean select(JTreeModelNode<ProjectTreeNode> node) {
				ProjectTreeNode data = node.getData();
				if (data != null && data.type == type && data.id.equals(id)) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Only the first node the selected set's iterator yields is converted; null when nothing is
	 * selected.
	 */
	public IScope getSelectedScope() {
		Set<JTreeModelNode<ProjectTreeNode>> selectedNodes = model.getSelectedNodes();
		if (selectedNodes != null && selectedNodes.size() > 0) {
			JTreeModelNode<ProjectTreeNode> node = selectedNodes.iterator().next();
			return toScope(node);
		}
		return null;
	}

	public @Nullable
	JTreeModelNode<ProjectTreeNode> getSelectedNode() {
		Set<JTreeModelNode<ProjectTreeNode>> selectedNodes = model.getSelectedNodes();
		return (selectedNodes != null && selectedNodes.size() > 0) ? selectedNodes.iterator().next() : null;

	}

	/**
	 * Data-less nodes give an empty group scope, type 1 a ProjectScope, type 2 a group scope with
	 * the full path below the root. Other types give a DSPathScope for the path below the nearest
	 * type 1 ancestor, whose id is passed with it; the third argument is true only for type 3, and
	 * the fourth is false for types 3 and 4 and true otherwise. An empty path gives null.
	 */
	public @Nullable
	IScope toScope(@NotNull JTreeModelNode<ProjectTreeNode> node) {
		ProjectTreeNode data = node.getData();
		if (data == null) {
			return new ProjectGroupScope("");
		}
		if (data.type == 1) {
			return new ProjectScope(data.id);
		} else if (data.type == 2) {
			return new ProjectGroupScope(getPathPart(node, -1));
		} else {
			String dsPath = getPathPart(node, 1);
			if (dsPath != null && dsPath.length() > 0) {
				return new DSPathScope(findParentNode(node, 1).getData().id, dsPath, data.type == 3, data.type == 3 ? false : data.type == 4 ? false : true);
			} else {
				return null;
			}

		}
	}

	/**
	 * Prepends ids while walking up and stops before the root or the first ancestor of the given
	 * type: "f/x" for node x under folder f under a type 1 node. The -1 used for groups matches no
	 * type in this code, so it climbs to the root and gives "g1/g2".
	 */
	private String getPathPart(JTreeModelNode<ProjectTreeNode> node, int stopAtParentType) {
		String path = null;
		do {
			if (path == null) {
				path = node.getData().id;
			} else {
				path = node.getData().id + "/" + path;
			}
			node = node.getParent();
		} while (node != null && node != model.getRootNode() && node.getData().type != stopAtParentType);
		return path;
	}

	/**
	 * Returns the nearest ancestor of the given type, or the root if none is met, or null when the
	 * node has no parent.
	 */
	private JTreeModelNode<ProjectTreeNode> findParentNode(JTreeModelNode<ProjectTreeNode> node, int stopAtParentType) {
		do {

			node = node.getParent();
		} while (node != null && node != model.getRootNode() && node.getData().type != stopAtParentType);
		return node;
	}

	
	@Override
	public Element getJDOM() {
		return composite.getJDOM();
	}
	
	

	@SuppressWarnings("unchecked")
	public void dataLoaded(ProjectTreeData data) {
		this.data = data;
		Object openStateData = UICustomizationManager.getData(ProjectTree.PROJECT_TREE_OPEN_STATE);
		if (openStateData != null && !configurationMode) {
			idsOpenState = new ArrayList<String>();
			idsOpenState.addAll((ArrayList<String>) openStateData);
		} else {
			idsOpenState = new ArrayList<String>();
		}
		Object treeMode = UICustomizationManager.getData(ProjectTree.PROJECT_TREE);
		if (treeMode != null && !treeMode.equals(HIERARCHIC) && !configurationMode) {
			setFlat();
		} else {
			setHierarchic();
		}
		// getTabs creates the button; in configuration mode getTabs returns before doing so.
		if (this.flatSwitchButton != null) {
			this.flatSwitchButton.setToggle(hierarchic);
		}
		scrollToSelected();
	}

	public void scrollToSelected() {
		tree.scrollToSelected(treeArea);

	}

	@SuppressWarnings("unchecked")
	public static ArrayList<String> getFavourites() {
		ArrayList<String> favourites = (ArrayList<String>) UICustomizationManager.getData(PROJECT_TREE_VISIBLE_STATE);
		if (favourites == null) {
			return new ArrayList<String>();
		}
		return favourites;
	}

	public void switchTree() {
		if (hierarchic) {
			setFlat();
		} else {
			setHierarchic();
		}
	}

	/**
	 * Returns quietly until both the model and the loaded data exist. The children are rebuilt
	 * from data.hierarchic, saved open paths are restored, and star labels are redrawn, the root's
	 * with the repository text.
	 */
	public void setHierarchic() {
		if (model == null) {
			return;
		}
		JTreeModelNode<ProjectTreeNode> modelRoot = model.getRootNode();
		if (modelRoot == null || data == null) {
			return;
		}
		modelRoot.removeAllChildren();
		ProjectTreeNode rootTreeNode = data.hierarchic;
		modelRoot.setData(rootTreeNode);
		modelRoot.setLabel(rootTreeNode != null ? rootTreeNode.label : "");
		createChildren(modelRoot);
		updateOpenState(model.getRootNode(), idsOpenState);
		updateLabels(modelRoot);
		updateNodeLabel(modelRoot, false, getRepoText());
		if (configurationMode) {
			updateSelectionState(model.getRootNode());
		}
		// Set before newPageDisplayed2 and the listener callbacks, so they see the new mode.
		hierarchic = true;
		if (!configurationMode) {
			UICustomizationManager.setData(ProjectTree.PROJECT_TREE, HIERARCHIC);
			newPageDisplayed2();
			fireHierarchicChanged();
		}
	}

	/**
	 * Redraws the star HTML for the node and every descendant.
	 */
	private void updateLabels(JTreeModelNode<ProjectTreeNode> parent) {
		updateNodeLabel(parent, false, null);
		List<JTreeModelNode<ProjectTreeNode>> children = parent.getChildren();
		if (children != null) {
			for (Object element : children) {
				@SuppressWarnings("unchecked")
				JTreeModelNode<ProjectTreeNode> treeModelNode = (JTreeModelNode<ProjectTreeNode>) element;
				updateLabels(treeModelNode);
			}
		}
	}

	/**
	 * Every node except an already open root gets setOpen from the saved paths; openByMe is raised
	 * before each call so the model listener does not record these openings.
	 */
	private void updateOpenState(JTreeModelNode<ProjectTreeNode> node, Object openState) {
		if (!node.isOpened() || node != model.getRootNode()) {
			openByMe = true;
			node.setOpen(isOpened(node, openState));
		}
		for (Object element : node.getChildren()) {
			@SuppressWarnings("unchecked")
			JTreeModelNode<ProjectTreeNode> child = (JTreeModelNode<ProjectTreeNode>) element;
			updateOpenState(child, openState);
		}
		openByMe = false;
	}

	/**
	 * Used only in configuration mode: marks groups that hold a favourite project somewhere below,
	 * and favourite projects, as selected. Projects are matched by their "project/" key.
	 */
	private void updateSelectionState(JTreeModelNode<ProjectTreeNode> node) {
		// Each select(true) here is preceded by raising JTreeNode.selectUpdateByMe.
		if (node != model.getRootNode()) {
			if (node.getData().type == 2 && hasChildren(node.getData(), false)) {
				JTreeNode.selectUpdateByMe = true;
				node.select(true);
			} else if (node.getData().type == 1 && getFavourites().contains("project/" + node.getData().id)) {
				JTreeNode.selectUpdateByMe = true;
				node.select(true);
			}
		}
		for (Object element : node.getChildren()) {
			@SuppressWarnings("unchecked")
			JTreeModelNode<ProjectTreeNode> child = (JTreeModelNode<ProjectTreeNode>) element;
			updateSelectionState(child);
		}
	}

	/**
	 * A null open state means closed; configuration mode opens every node; otherwise a node is
	 * open when its getPath key is in the list.
	 */
	private boolean isOpened(JTreeModelNode<ProjectTreeNode> node, Object openState) {
		if (openState == null) {
			return false;
		}
		if (configurationMode) {
			return true;
		}
		@SuppressWarnings("unchecked")
		List<String> openStates = (List<String>) openState;
		String path2 = getPath(node);
		for (String path : openStates) {
			if (path.equals(path2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the tree in the stored mode using the same rule as dataLoaded, reusing the current
	 * open-state list.
	 */
	public void refresh() {
		Object treeMode = UICustomizationManager.getData(ProjectTree.PROJECT_TREE);
		if (treeMode != null && !treeMode.equals(HIERARCHIC) && !configurationMode) {
			setFlat();
		} else {
			setHierarchic();
		}
	}

	/**
	 * Rebuilds from data.flat without restoring open paths, then always stores FLAT, reselects the
	 * current scope and notifies listeners.
	 */
	public void setFlat() {
		JTreeModelNode<ProjectTreeNode> modelRoot = model.getRootNode();
		modelRoot.removeAllChildren();
		ProjectTreeNode rootTreeNode = data.flat;
		modelRoot.setData(rootTreeNode);
		modelRoot.setLabel(rootTreeNode.label);
		createChildren(modelRoot);
		updateLabels(modelRoot);
		updateNodeLabel(modelRoot, false, getRepoText());
		hierarchic = false;
		UICustomizationManager.setData(ProjectTree.PROJECT_TREE, FLAT);
		newPageDisplayed2();
		fireFlatChanged();

	}

	/**
	 * Builds model nodes recursively from the data's children; type 1 nodes are leaves and use the
	 * closed project icon for both states. Outside configuration mode, nodes that fail the filter
	 * are still added but hidden. The data's children list must be non-null.
	 */
	private void createChildren(JTreeModelNode<ProjectTreeNode> parentModelNode) {
		ProjectTreeNode parentNode = parentModelNode.getData();
		List<ProjectTreeNode> children = parentNode.children;
		List<JTreeModelNode<ProjectTreeNode>> nodes = new ArrayList<JTreeModelNode<ProjectTreeNode>>();
		for (ProjectTreeNode child : children) {
			JTreeModelNode<ProjectTreeNode> modelNode;
			if (child.type == 1) {
				modelNode = new JTreeModelNode<ProjectTreeNode>(child.label, IMG_PROJECT_CLOSED, IMG_PROJECT_CLOSED, true, child.description, true, child, null);
			} else {
				modelNode = new JTreeModelNode<ProjectTreeNode>(child.label, IMG_GROUP_CLOSED, IMG_GROUP_OPENED, true, child.description, true, child, null);
			}
			modelNode.setModel(parentModelNode.getModel());
			if (configurationMode) {
				nodes.add(modelNode);
			} else {
				nodes.add(modelNode);
				if (!isNodeVisible(modelNode)) {
					modelNode.setVisible(false);
				}
			}
			if (child.type != 1) {
				createChildren(modelNode);
			}
		}
		parentModelNode.setChildren(nodes);
	}

	/**
	 * Three cases: a favourite shows the active star and a mouseup removes it; a hovered
	 * non-favourite shows the inactive star and a mouseup adds it; otherwise a blank icon with no
	 * handler. After either change the handler redraws the label and stops the event from
	 * propagating further.
	 */
	private void updateNodeLabel(final JTreeModelNode<ProjectTreeNode> modelNode, final boolean over, final String customLabel) {
		IHTMLJsBuilder builder = new HTMLBuilder();
		IJSEventHandler handler = null;
		String iconUrl = null;
		String iconTooltip = null;
		if (isNodeFavourite(modelNode)) {
			handler = new IJSEventHandler() {
				@Override
				public void handleEvent(Event event, Node target) {
					removeFromFav(modelNode);
					updateNodeLabel(modelNode, over, customLabel);
					JSUtil.stopEventPropagation(event);
				}
			};
			iconUrl = "/cydevia/ria/images/starActive.png";
			iconTooltip = Localization.getString("dialog.openproject.removeFromFavorites");
		} else if (over) {
			handler = new IJSEventHandler() {
				@Override
				public void handleEvent(Event event, Node target) {
					addToFav(modelNode);
					updateNodeLabel(modelNode, over, customLabel);
					JSUtil.stopEventPropagation(event);
				}
			};
			iconTooltip = Localization.getString("dialog.openproject.addToFavorites");
			iconUrl = "/cydevia/ria/images/starInActive.png";
		} else {
			iconUrl = "/cydevia/ria/images/blank.gif";
		}

		builder.appendElementStart("div", null, ("width:16px;height:16px;background:url('") + iconUrl + ("');"), ("title=\"" + iconTooltip + "\""), false,
				registerEventHandler("mouseup", handler, false), null, null);
		builder.appendElementEnd("div");
		modelNode.setCustomHTML(builder.toString());
	}

	/**
	 * Types 3 and 4 are always visible. A stored SELECTED_PROJECTS counts as ALL_PROJECTS, and a
	 * missing state also shows everything. Under MY_PROJECTS a group is visible only if it holds
	 * an assigned non-group node somewhere below, other nodes only if assigned; any other state
	 * hides the node.
	 */
	private boolean isNodeVisible(JTreeModelNode<ProjectTreeNode> modelNode) {
		if (modelNode.getData().type == 4 || modelNode.getData().type == 3) {
			return true;
		}
		String state = (String) UICustomizationManager.getData(ProjectTree.PROJECT_FILTER_STATE);
		if (SELECTED_PROJECTS.equals(state)) {
			state = ALL_PROJECTS;
		}
		if (state == null || ALL_PROJECTS.equals(state)) {
			return true;
		} else if (MY_PROJECTS.equals(state)) {
			if (modelNode.getData().type == 2) {
				return hasChildren(modelNode.getData(), true);
			} else {
				return modelNode.getData().isCurrentUserAssigned;
			}
		} else {
			return false;
		}

	}

	/**
	 * Searches depth first through nested groups; any non-group node counts, judged by
	 * isCurrentUserAssigned when myProjects is true and by a "project/<id>" favourites entry
	 * otherwise.
	 */
	private boolean hasChildren(ProjectTreeNode parentNode, boolean myProjects) {
		List<ProjectTreeNode> children = parentNode.children;
		for (Object element : children) {
			ProjectTreeNode node = (ProjectTreeNode) element;
			if (myProjects) {
				if (node.type != 2 && node.isCurrentUserAssigned) {
					return true;
				} else if (node.type == 2 && hasChildren(node, myProjects)) {
					return true;
				}
			} else {
				if (node.type != 2 && getFavourites().contains("project/" + node.id)) {
					return true;
				} else if (node.type == 2 && hasChildren(node, myProjects)) {
					return true;
				}
			}
		}
		return false;
	}

	private List<Listener> listeners = new ArrayList<Listener>();

	/**
	 * Combines the perspective's rule with the filter rule; selectability is updated only for
	 * nodes that end up visible, and the root is left untouched.
	 */
	private void updateVisibility(final String perspectiveId) {
		model.getRootNode().accept(new JTreeModelNode.IVisitor<ProjectTreeNode>() {
			@Override
			public boolean visit(JTreeModelNode<ProjectTreeNode> node) {
				ProjectTreeNode nodeData = node.getData();
				if (nodeData == null || node == model.getRootNode()) {
					return true;
				}

				// checking perspective visibility
				boolean visible = nodeData.isVisible(perspectiveId) && isNodeVisible(node);
				node.setVisible(visible);
				if (visible) {
					node.setSelectable(nodeData.isSelectable(perspectiveId));
				}
				return visible;
			}
		});
	}

	/**
	 * Matches any node by id regardless of type and returns its label, falls back to the id itself
	 * when none matches, and returns "" for a null id.
	 */
	public String getProjectName(final String projectId) {
		if (projectId == null) {
			return "";
		}
		JTreeModelNode<ProjectTreeNode> node = model.getRootNode().find(new JTreeModelNode.ISelector<ProjectTreeNode>() {
			@Override
			public boolean select(JTreeModelNode<ProjectTreeNode> node) {
				return projectId.equals(node.getData().id);
			}
		});
		if (node != null) {
			return node.getData().label;
		}
		return projectId;
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		composite.render(builder);
	}

	public interface Listener {
		void hierarchicChanged();

		void flatChanged();
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);

	}

	/**
	 * Each listener is called in the order it was added.
	 */
	public void fireFlatChanged() {
		for (Listener listener : listeners) {
			listener.flatChanged();
		}
	}

	public void fireHierarchicChanged() {
		for (Listener listener : listeners) {
			listener.hierarchicChanged();
		}
	}

	/**
	 * Unlike select, this does not raise ignoreSelect, so the model listener reports the selection
	 * to the selector page; returns whether a type 1 node with that id exists.
	 */
	public boolean selectProject(String projectId) {
		JTreeModelNode<ProjectTreeNode> node = findProjectNode(projectId, 1);
		if (node != null) {
			node.select(false);
		}
		return node != null ? true : false;
	}

	public void focusFilter() {
		filterInput.focus();
	}

	private void addToFav(JTreeModelNode<ProjectTreeNode> node) {
		addToFavourities(toScope(node));
	}

	/**
	 * Copies the stored list before adding, so the stored list is replaced by a new object rather
	 * than changed in place. There is no check for an existing entry.
	 */
	public static void addToFavourities(IScope scope) {
		ArrayList<String> favourites = getFavourites();
		ArrayList<String> newFavourites = new ArrayList<String>();
		if (favourites != null) {
			newFavourites.addAll(favourites);
		}
		newFavourites.add(scopeToString(scope));
		UICustomizationManager.setData(ProjectTree.PROJECT_TREE_VISIBLE_STATE, newFavourites);
	}

	private void removeFromFav(JTreeModelNode<ProjectTreeNode> node) {
		removeFromFavourities(toScope(node));
	}

	/**
	 * ArrayList.remove drops only the first entry equal to the key.
	 */
	public static void removeFromFavourities(IScope scope) {
		ArrayList<String> favourites = getFavourites();
		ArrayList<String> newFavourites = new ArrayList<String>();
		newFavourites.addAll(favourites);
		newFavourites.remove(scopeToString(scope));
		UICustomizationManager.setData(ProjectTree.PROJECT_TREE_VISIBLE_STATE, newFavourites);
	}

	private boolean isNodeFavourite(JTreeModelNode<ProjectTreeNode> modelNode) {
		return isFavourite(toScope(modelNode));
	}

	/**
	 * A null scope, such as a node with an empty data-store path, is never a favourite.
	 */
	public static boolean isFavourite(IScope scope) {
		if(scope == null)
			return false;
		return getFavourites().contains(scopeToString(scope));
	}

	/**
	 * Project scopes give "project/<id>"; others give "group/<path>", with a null path giving
	 * "group/".
	 */
	private static String scopeToString(IScope scope) {
		if (scope.getProjectId() != null) {
			return "project/" + scope.getProjectId();
		} else {
			String projectGroupPath = scope.getProjectGroupPath();
			if (projectGroupPath == null) {
				projectGroupPath = "";
			}
			return "group/" + projectGroupPath;
		}
	}

	public void clearSelection() {
		if(model != null)
		{
			model.clearSelection();
		}

	}

}
