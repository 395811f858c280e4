/*
 * A single side navigation panel with two trees, a pinned-favorites tree over the main topics
 * tree, plus a More/Less button, all driven by two tree models, one favorites provider and an
 * administration-perspective flag. The models must exist before the filter, trees and TopicsTree
 * that wrap them, which is why the constructor builds them first. Pinned top-level nodes are
 * stored per project under "favorite_tools" in UI customization data, and the provider hides
 * unpinned ones unless More is active, a filter is set, a baseline is open or administration is
 * shown. Each displayed page recomputes the flag, then updates the favorites container, the More
 * button and the topics tree in that order. Selections from either tree go to TopicsTree.
 */
package com.cydevia.portal.js.internal.navigation.classic;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.internal.shared.navigation.Folder;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.internal.shared.navigation.JSPage;
import com.cydevia.portal.internal.shared.navigation.ShortcutsData;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.widgets.ShortcutsCustomization;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.tree.IFavoriteProvider;
import com.cydevia.reina.web.js.widgets.tree.JTree;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelConfirmSelection;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.tree.TreeFilterInput;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Navigator extends HTMLJsContainerWidget {

	public interface CSS extends CssResource {
		String TopContainerAdministrationNormal();
		
		String TreeContainer();

		String TopContainerNormal();

	} 


	protected interface CssBundle extends ClientBundle {
		
		@Source("Navigator.css") CSS css();
		
	}

	
	
	
	private static CssBundle CSSB;
	
	
	public static final CSS css() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	} 
	
	
	
	/**
	 * ID of the main model's root node; FAVORITES_NODE below plays the same role for the pinned
	 * tree.
	 */
	public static final String ROOT_NODE = "root";
	
	public static final String FAVORITES_NODE = "rootFavorites";
	private static Navigator instance;


	
	private TopicsTree topicsTree;
	
	
	
	

	/**
	 * The first call builds the panel and registers it as a child of the top-level window; later
	 * calls return that same object.
	 */
	public static Navigator getInstance() {
		if (instance == null) {
			instance = new Navigator();
			JWindow.getTopLevelWindow().registerChild(instance);
		}
		return instance;
	}
	
	

	private Dialog shortcutCustomization;
	
	public JTreeModelConfirmSelection model;
	
	private JTree tree;

	public TreeFilterInput filter;
	
	/**
	 * Asynchronous RPC proxy, used here only to fetch shortcut data for the customization dialog.
	 */
	private final PortalDataServiceAsync service = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));

	
	/**
	 * The model listeners and the favorites provider dereference topicsTree, which is assigned
	 * only after both trees exist, so none of those callbacks may fire during this constructor.
	 */
	private Navigator() {
		createModel();
		createFavoritesModel();
		
		this.filter = new TreeFilterInput(model, null);
		
		// Hovering a row draws the pin icon and leaving it blanks the icon again, through
		// updateNodeFavorite.
		this.tree = new JTree(model, "/cydevia/ria/images/tree/") {

			@Override
			public void updateNodeOut(JTreeModelNode modelNode) {
				Navigator.this.updateNodeFavorite(modelNode, false);
			}

			@Override
			public void updateNodeOver(JTreeModelNode modelNode) {
				Navigator.this.updateNodeFavorite(modelNode, true);
			}
			
		};
		tree.setBigStyle(true);
		tree.setIgnoreSelection(true);
		registerChild(this.tree);
		
		treeFavorites = new JTree(modelFavorites, "/cydevia/ria/images/tree/");
		treeFavorites.setBigStyle(true);
		treeFavorites.setIgnoreSelection(true);
		registerChild(treeFavorites);
		
		topicsTree = new TopicsTree(model, modelFavorites, this, filter);
		
		// Flips the provider between showing all top-level nodes and pinned ones only; the
		// provider itself asks topicsTree to update.
		this.moreSwitch = new MoreButton(new IJSEventHandler() {

			@Override
			public void handleEvent(Event event, Node node) {
				if (favoriteProvider.isShowingMore()) {
					favoriteProvider.showLess();
				} else {
					favoriteProvider.showMore();
				}
			}

		});
		registerChild(moreSwitch);
	}
	
	
	
	// Renders the pin/unpin icon for top-level nodes while hovered.
	protected void updateNodeFavorite(final JTreeModelNode<INode> modelNode, final boolean over) {
		// Only top-level rows get an icon: a node whose parent is neither null nor the model root
		// returns without changes.
		if (modelNode == null || (modelNode.getParent() != null && modelNode.getParent() != model.getRootNode())) {
			return;
		}
		IHTMLJsBuilder builder = new HTMLBuilder();
		
		IJSEventHandler handler = null;
		String iconUrl = null;
		String iconTooltip = null;
		
		// When the row is not hovered or cannot be pinned, a blank image is drawn and handler
		// stays null, so no click action is attached.
		if (over && favoriteProvider.canNodeBeFavorite(modelNode.getData())) {
			if (favoriteProvider.isNodeFavorite(modelNode.getData())) {
				handler = new IJSEventHandler() {

					@Override
					public void handleEvent(Event event, Node node) {
						favoriteProvider.setNodeFavorite(modelNode.getData(), false);
						// Redraws with the same hover state so the icon flips at once; unpinning
						// also refreshes visibility, because with More off an unpinned node should
						// disappear.
						updateNodeFavorite(modelNode, over);
						modelNode.updateNodeVisibility();
						// Keeps the click on the icon from bubbling to ancestor elements such as
						// the tree row.
						JSUtil.stopEventPropagation(event);
					}
					
				};
				iconUrl = "/cydevia/ria/images/control/pinned.png";
				iconTooltip = Localization.getString("navigator.unpinTooltip");
			} else {
				handler = new IJSEventHandler() {

					@Override
					public void handleEvent(Event event, Node node) {
						favoriteProvider.setNodeFavorite(modelNode.getData(), true);
						updateNodeFavorite(modelNode, over);
						JSUtil.stopEventPropagation(event);
					}
				
				};
				iconTooltip = Localization.getString("navigator.pinTooltip");
				iconUrl = "/cydevia/ria/images/control/unpinned.png";
			}
		} else {
			iconUrl = "/cydevia/ria/images/blank.gif";
		}
		// The click handler is registered on this widget and its reference embedded in the div;
		// the resulting markup becomes the node's custom HTML.
		builder.appendElementStart("div", null, "width:16px;height:16px;background:url('" + iconUrl + "');", "title=\"" + iconTooltip + "\"", false, this.registerEventHandler("click", handler, false), null, null);
		builder.appendElementEnd("div");
		modelNode.setCustomHTML(builder.toString());
	}



	/**
	 * The same text filters both models; the More button is re-evaluated from the main model's
	 * filter, and the topics tree is rebuilt only when the text is null or empty.
	 */
	public void setFilter(String text) {
		model.setFilter(text);

		modelFavorites.setFilter(text);

		handleTools();
		
		if (text == null || text.isEmpty()) {
			topicsTree.update();
		}
	}

	protected void createShortcut() {
		Workbench.getInstance().createShortcut();
	}

	public void refresh() {
		topicsTree.refresh();
	}

	/**
	 * Only the first root child with ID "workitems" is touched: each of its direct children, then
	 * itself, gets the new query; deeper descendants are left as they are, and nothing happens
	 * when no such node exists.
	 */
	public void refreshDefaultQueries(@NotNull String url) {
		List<JTreeModelNode> nodes = model.getRootNode().getChildren();
		for (JTreeModelNode node : nodes) {
			String nodeDataId = ((INode)node.getData()).getID();
			if (nodeDataId.equals("workitems")) {
				List<JTreeModelNode> workItemsChildren = node.getChildren();
				for (JTreeModelNode childNode : workItemsChildren) {
					setQueryUrl(childNode, url);
				}
				setQueryUrl(node, url);
				return;
			}
		}
	}

	/**
	 * A folder is updated through its default page, any other node data is cast to JSPage. The
	 * regex swallows everything after "query=", e.g. hash "x?query=old&y=1" with url "new" becomes
	 * "x?query=new". The parameters map is updated only when the page already has one.
	 */
	public void setQueryUrl(@NotNull JTreeModelNode node, @NotNull String url) {
		JSPage page = null;
		INode data = ((INode) node.getData());
		if (data.isFolder()) {
			Folder folder = (Folder) data;
			page = (JSPage) folder.getDefaultPage();
		} else {
			page = (JSPage) data;
		}
		String urlHash = page.getUrlHash();
		page.setUrlHash(urlHash.replaceAll("query=.*", "query=" + url));
		Map<String, String> parameters = page.getParameters();
		if (parameters != null) {
			parameters.put("query", url);
			page.setParameters(parameters);
		}
		node.setData(data);
	}
	
	

	/**
	 * The root is opened at once, and open/close changes are saved only while no filter is set, so
	 * expansions made during a search are not persisted.
	 */
	private void createModel() {
		JTreeModelNode modelRoot = new JTreeModelNode(Navigator.ROOT_NODE, null, null, true, null, false, null, null);
		modelRoot.setOpen(true);

		model = new JTreeModelConfirmSelection(modelRoot);
		model.fireSelectionChangeAlways = true;
		
		model.addModelListener(new JTreeModelConfirmSelection.ConfirmSelectionTreeModelListener() {

			@Override
			public void nodeOpenChanged(JTreeModelNode node) {
				if (model.getFilter() == null) {
					topicsTree.saveOpenState();
				}
			}

			@Override
			public void filterChanged() {
				topicsTree.handleFilterChanged(administrationShown);
			}
			
			@Override
			public boolean nodesSelectedAndConfirmed(Set nodes, boolean forceTakingNewTab) {
				return handleSelectedNodesChanged(nodes, forceTakingNewTab);
			}

		});
		
		// The provider keeps the More state privately and reads administrationShown and the main
		// model's filter at call time, so its answers change with the current page and search.
		this.favoriteProvider = new IFavoriteProvider<INode>() {

			private boolean showMore;

			@Override
			public boolean isNodeVisible(INode data) {
				// Any of these conditions makes every node visible; otherwise only pinned nodes
				// are shown.
				if (showMore || data == null || BaselineHelper.isInBaseline() || administrationShown || (model.getFilter() != null && !model.getFilter().isEmpty())) {
					return true;
				}
				return isNodeFavorite(data);
			}

			@Override
			public boolean isNodeFavorite(INode data) {
				if (data == null) {
					return false;
				}
				if (!canNodeBeFavorite(data)) {
					return false;
				}

				// Pinning is possible only for nodes visible in topics outside administration and
				// baseline; among those, membership is by ID in the current project's list.
				ArrayList<String> favoriteIds = getFavoriteIds();

				return favoriteIds.contains(data.getID());
			}

			@Override
			public boolean canNodeBeFavorite(INode data) {
				if (administrationShown || BaselineHelper.isInBaseline()) {
					return false;
				}

				if (data != null && data.isVisibleInTopics()) {
					return true;
				}

				return false;
			}


			@Override
			public void setNodeFavorite(INode data, boolean favorite) {
				if (data == null || data.getID() == null) {
					return;
				}
				String id = data.getID();

				// Pinning skips an ID that is already listed, so the list never holds duplicates;
				// unpinning removes the first match, and the whole list is saved back either way.
				ArrayList<String> favoriteIds = getFavoriteIds();
				if (favorite) {
					if (!favoriteIds.contains(id)) {
						favoriteIds.add(id);
					}
				} else {
					if (favoriteIds != null) {
						favoriteIds.remove(id);
					}
				}
				saveData(favoriteIds);
			}


			@Override
			public void showMore() {
				showMore = true;
				topicsTree.update();
			}


			@Override
			public void showLess() {
				showMore = false;
				topicsTree.update();
			}



			@Override
			public boolean isShowingMore() {
				return showMore;
			}

			// Favorites are stored per project; work items and wiki are pinned by default.
			private ArrayList<String> getFavoriteIds() {
				final String projectId = getProjectId();
				final Map<String, ArrayList<String>> storedData = (Map<String, ArrayList<String>>) UICustomizationManager.getData("favorite_tools");
				ArrayList<String> favoriteIds = null;

				if (storedData != null) {
					favoriteIds = storedData.get(projectId);
				}
				// A project with no stored list gets a fresh default list; pinning "plans" there
				// saves ["workitems", "wiki", "plans"], making the defaults explicit.
				if (favoriteIds == null) {
					favoriteIds = new ArrayList<String>();
					favoriteIds.add("workitems");
					favoriteIds.add("wiki");
				}
				return favoriteIds;
			}

			private String getProjectId() {
				final String projectId = NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
				return projectId;
			}

			public void saveData(ArrayList<String> favoriteIds) {
				// Other projects' lists are kept: the stored map, or a new one when nothing is
				// stored, gets only this project's entry replaced before being written back whole.
				LinkedHashMap<String, ArrayList<String>> storedData = (LinkedHashMap<String, ArrayList<String>>)UICustomizationManager.getData("favorite_tools");
				if (storedData == null) {
					storedData = new LinkedHashMap<String, ArrayList<String>>();
				}
				storedData.put(getProjectId(), favoriteIds);
				UICustomizationManager.setMapData("favorite_tools", storedData);
			}
		};
		// Hands the provider to the main model; the More button and row icons also use this same
		// instance.
		model.favoriteProvider = favoriteProvider;

	}
	
	/**
	 * The pinned tree's root carries its own node data with the shortcuts icon; its open changes
	 * are ignored, while filter changes and selections take the same path as the main model.
	 */
	private void createFavoritesModel() {
		com.cydevia.portal.internal.shared.navigation.Node node = new com.cydevia.portal.internal.shared.navigation.Node("favorites_shortcuts", "/cydevia/ria/images/topicIcons/shortcuts.png", "Pinned (temporary)", null, null, null, true);
		
		JTreeModelNode modelRoot = new JTreeModelNode(Navigator.FAVORITES_NODE, null, null, true, null, false, node, null);
		modelRoot.setOpen(true);

		modelFavorites = new JTreeModelConfirmSelection(modelRoot);
		modelFavorites.fireSelectionChangeAlways = true;
		
		modelFavorites.addModelListener(new JTreeModelConfirmSelection.ConfirmSelectionTreeModelListener() {

			@Override
			public void nodeOpenChanged(JTreeModelNode node) {
			}

			@Override
			public void filterChanged() {
				topicsTree.handleFilterChanged(administrationShown);
			}
			
			@Override
			public boolean nodesSelectedAndConfirmed(Set nodes, boolean forceTakingNewTab) {
				return handleSelectedNodesChanged(nodes, forceTakingNewTab);
			}

		});
		
	}
	

	
	/**
	 * Only the first node from the set's iterator is passed on; a null or empty set counts as
	 * confirmed and returns true.
	 */
	protected boolean handleSelectedNodesChanged(Set<JTreeModelNode> nodes, boolean forceTakingNewTab) {
		boolean confirmed = true;
		if (nodes != null && nodes.size() > 0) {
			JTreeModelNode node = nodes.iterator().next();
			confirmed &= topicsTree.handleSelectionChanged(node, forceTakingNewTab);
		}
		return confirmed;

	}

	protected void saveOpenState() {
	}

	/**
	 * Unregisters any earlier dialog before creating a new one, so at most one customization
	 * dialog is a child at a time.
	 */
	protected void handleShortcutCustomization(ShortcutsData data) {
		if (shortcutCustomization != null) {
			unRegisterChild(shortcutCustomization);
		}
		
		ShortcutsCustomization shortcutsCustomization = new ShortcutsCustomization(data);
		shortcutCustomization = new Dialog<>(shortcutsCustomization, Localization.getString("navigation.customizeShortcuts"), true);
		shortcutCustomization.setWidth(350);
		shortcutCustomization.setHeight(500);
		
		registerChild(shortcutCustomization);
		
		shortcutCustomization.show();
	}

	
	/**
	 * The init data is not used here; each call adds another page-displayed listener, so repeated
	 * calls would run the page handling more than once.
	 */
	public void dataLoaded(InitData data) {
		
		NavigationControler.getInstance().addListener(new NavigationControler.IListener() {

			@Override
			public void newPageDisplayed() {
				handleNewPageDisplayed();
			}

		});
	}
	

	/**
	 * The administration flag must be set before the three steps below, which all read it.
	 */
	protected void handleNewPageDisplayed() {
		PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
		
		administrationShown = "administration".equals(currentContext.getPerspective());

		handleFavoritesTree();
		handleTools();
		handleTopicsTree();
	}
	

	/**
	 * Hidden in administration or a baseline; otherwise shown only while the main model has no
	 * filter.
	 */
	private void handleTools() {
		if (administrationShown || BaselineHelper.isInBaseline()) {
			moreSwitch.setVisible(false);
		} else {
			moreSwitch.setVisible(model.getFilter() == null);
		}
	}

	/**
	 * Looks up the container by the ID stored during render; before the first render no element is
	 * found and nothing changes.
	 */
	private void handleFavoritesTree() {
		final Element favoritesContainer = Document.get().getElementById(favoritesContainerId);
		if (favoritesContainer != null) {
			favoritesContainer.getStyle().setDisplay(administrationShown || BaselineHelper.isInBaseline() ? Style.Display.NONE : Style.Display.BLOCK);
		}

	}
	
	private void handleTopicsTree() {
		topicsTree.handleNewPageDisplayed();
		topicsTree.update();
	}
	
	@Override
	public void render(IHTMLJsBuilder builder) {
		// The returned element ID is kept for later lookups; the favorites tree and a separator
		// sit in this container, followed by the main tree and the More button.
		favoritesContainerId = builder.appendElementStart("div", null, administrationShown  ? "display:none;" : null, null, true, null);
		treeFavorites.render(builder);
		
		builder.appendHTML("<hr style=\"border-bottom: 1px solid white;border-left: 0px;border-right:0px; border-top: 1px solid #D8D8D8;margin-left: 10px;margin-right: 10px;\"/>");
		builder.appendElementEnd("div");
		
		this.tree.render(builder);

		this.moreSwitch.render(builder);
	}


	private JTreeModelConfirmSelection modelFavorites;

	private JTree treeFavorites;

	private String favoritesContainerId;

	private boolean administrationShown;

	private IFavoriteProvider<INode> favoriteProvider;

	private JButton moreSwitch;
	
	/**
	 * The scrolling element is taken to be the favorites container's grandparent; before render
	 * this returns null.
	 */
	private Element getScrollElement() {
		final Element favoritesContainer = Document.get().getElementById(favoritesContainerId);
		if (favoritesContainer != null) {
			return favoritesContainer.getParentElement().getParentElement();
		}
		return null;
	}

	/**
	 * Both trees scroll within the same element; nothing happens if the panel has not been
	 * rendered yet.
	 */
	public void scrollToSelected() {
		Element scrollElement = getScrollElement();
		if (scrollElement != null) {
			this.tree.scrollToSelected(scrollElement);
			this.treeFavorites.scrollToSelected(scrollElement);
		}
	}



	public void shortcutsDataLoaded(ShortcutsData data) {
	}



	public void refreshPlans(@Nullable String planId) {
		topicsTree.refreshPlans(planId);
	}



	public void refreshModules() {
		// Passes null to TopicsTree; refreshDocuments does the same.
		topicsTree.refreshModules(null);
	}



	public void refreshDocuments() {
		topicsTree.refreshDocuments(null);
	}


	public void refreshGlobalShortcuts() {
		topicsTree.refreshGlobalShortcuts();
	}



	public void refreshProjectShortcuts() {
		topicsTree.refreshProjectShortcuts();
	}



	public void refreshUserShortcuts() {
		topicsTree.refreshUserShortcuts();
	}


	public void refreshFavoritesShortcuts() {
		topicsTree.refreshFavoritesShortcuts();
	}



	public void refreshShortcuts() {
		topicsTree.refreshShortcuts();
	}



	/**
	 * Fetches shortcuts for the current scope asynchronously; the dialog opens only when the
	 * callback arrives.
	 */
	public void showShortcutCustomization() {
		service.getShortcutsData(NavigationControler.getInstance().getCurrentContext().getScope(), new RPCCallback<ShortcutsData>() {

			@Override
			public void callback(ShortcutsData data) {
				handleShortcutCustomization(data);
			}
		});
	}



	public void refreshWikiPages() {
		this.topicsTree.refreshWikiPages();
	}


	public void refreshWikiPages(RPCCallback<Boolean> callback) {
		this.topicsTree.refreshWikiPages(callback);
	}
	

}
