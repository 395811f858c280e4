/*
 * Shows a single shared header widget: a popup button labelled with the current project, group or
 * repository, whose menu lists favourites, recently visited scopes and actions. The constructor
 * builds the button, then sets the label and sets it again each time NavigationControler reports a
 * new page. Each label update asks the portal RPC service for recent and favourite scopes, unless
 * the URL hash is unchanged, and turns the reply into menu items. Star actions add or remove
 * favourites through ProjectTree and rebuild the menu from the same maps. Static fields cache the
 * last project id and name across calls.
 */
package com.cydevia.portal.js.internal.navigation;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.shared.ProjectData;
import com.cydevia.alm.ui.shared.portal.ContextDataWrapper;
import com.cydevia.portal.internal.shared.navigation.JSSlave;
import com.cydevia.portal.internal.shared.navigation.PortalSite;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.internal.navigation.classic.ProjectTree;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSPopupButton;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuGroupSplitter;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProjectHeader extends HTMLJsContainerWidget {
	
	// RESOURCES 
	private static CssBundle CSSB;
	/**
	 * Creates the CSS bundle on the first call and injects its stylesheet then; later calls reuse
	 * the same bundle, so the styles are injected only once.
	 */
	public static final CSS css(){
		if (CSSB==null){
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}
	protected static interface CssBundle extends ClientBundle {
	    @Source ("ProjectHeader.css")
	    CSS css();
	}
	public static interface CSS extends CssResource {
	    public String TextNormal();
		public String ButtonLabel();
		public String Middle();
		public String Button();
		public String IconSplitter();
		public String Icon();
		public String Middle2();
		public String Last();
	}
	
	// INSTANCE
	private static ProjectHeader instance = null;
	
	/**
	 * Creates the instance on the first call; the constructor is private, so every caller shares
	 * this one header and its navigation listener.
	 */
	public static ProjectHeader getInstance(){
		if(instance == null){
			instance = new ProjectHeader();
		}
		return instance;
	}

	// "MUTABLE" 
	private JSPopupButton button;
	private ProjectSelectorDialog projectSelector;
	private final PortalDataServiceAsync portalService = (PortalDataServiceAsync)
			CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));
	/**
	 * URL hash of the page whose menu data was last requested; null until the first request.
	 */
	private String lastUrlHash;

	//======================================================================
	
	public static final String IMG_GROUP_CLOSED = "/cydevia/ria/images/projectlist/project_group_closed.gif";
	public static final String IMG_PROJECT_CLOSED = "/cydevia/ria/images/projectlist/project_closed.gif";
	public static final String PROJECT_TREE_VISIBLE_STATE = "project_tree_visible_state";

	//======================================================================

	private ProjectHeader(){
		// The button has to be built first because the text container calls updateText at once and
		// from its listener, and updateText sets the button's text.
		createButton();
		createTextContainer();
	}

	private void createTextContainer(){
		updateText();

		NavigationControler.getInstance().addListener(new NavigationControler.IListener() {
			@Override
			public void newPageDisplayed(){
				updateText();
			}
		});
	}

	//======================================================================
	
	private static String lastProjectId;
	private static String lastProjectName;

	/**
	 * Reads the scope of the "projects" perspective context and returns without touching the
	 * button when the context or either scope is null. Otherwise the label is the project name (or
	 * the project id if no name is cached), else the last segment of the group path, else the
	 * repository label.
	 */
	public void updateText(){
		PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
		if (context==null || context.getScope()==null)
			return;
				
		context = context.getContextForPerspective("projects");
		String newText = null;
		IScope scope = context!=null ? context.getScope() : null;
		if (scope == null)
			return;
		if (scope.getProjectId()!=null) {
			newText = getCurrentProjectName();
			if (newText == null) {
				newText = scope.getProjectId();
			}
		} else {
			String newlySelectedGroupPath = scope.getProjectGroupPath();
			if(newlySelectedGroupPath != null && newlySelectedGroupPath.length() != 0){
				newText = JSSharedUtil.removeSlashes(newlySelectedGroupPath);
				// there is a slash inside so there is a parent group
				final int lastSlashIdx = newText.lastIndexOf('/');
				if(lastSlashIdx > 0 && (lastSlashIdx + 1 <  newText.length())) {
					newText = newText.substring(lastSlashIdx + 1);
				}
			} else {
				final JSSlave currentSlave = Workbench.getInstance().getInitData().currentSlave;
				if(currentSlave != null){
					newText = currentSlave.label + " " + Localization.getString("definition.repository");
				} else {
					newText = Localization.getString("definition.defaultRepository");
				}
			}
		}

		button.setText(newText);
		// Runs only when a label was set, so the early returns above also skip the menu refresh.
		refreshRecentlyVisitedAndFavourites();
	}

	//======================================================================

	private void refreshRecentlyVisitedAndFavourites(){
		String currentUrlHash =	NavigationControler.getInstance().getCurrentPage().getUrlHash();
		// Skips the RPC when this page's hash equals the last one fetched, so repeated label
		// updates for one page send one request. A null hash is stored as null and does not block
		// the next fetch.
		if (lastUrlHash!=null && lastUrlHash.equals(currentUrlHash)){
			return;
		}
		lastUrlHash = currentUrlHash;
		portalService.getRecentlyVisitedAndFavourites(new RPCRegisteredCallback<ArrayList<LinkedHashMap<IScope, ProjectData>>>() {
			@Override
			public void callback(ArrayList<LinkedHashMap<IScope, ProjectData>> data){
				// The reply holds recently visited scopes at index 0 and favourites at index 1.
				Map<IScope, ProjectData> recentlyVisited = data.get(0);
				Map<IScope, ProjectData> favourites = data.get(1);
				button.setItems(getMenuItems(recentlyVisited, favourites));
			}
		});

	}
	
	//======================================================================

	private void createButton(){
		// Starts with a default label, a tooltip and an empty item list; the menu is filled later
		// by the RPC callback.
		button = new JSPopupButton(
				Localization.getString("portal.header.selectProject"),
				null,
				Localization.getString("portal.header.selectProjectOrGroup"),
				new ArrayList(),
				css().Button(),
				null) {
			// Label and splitter use this header's styles instead of the button's own classes.
			@Override protected String getLabelClass() {
				return ProjectHeader.css().ButtonLabel();
			}
			@Override protected String getSplitterClass() {
				return ProjectHeader.css().IconSplitter();
			}
		};
		button.setCancelHideWhenMiddleMouse(true);
		registerChild(button);
	}

	//======================================================================

	private List getMenuItems(Map<IScope, ProjectData> recents, Map<IScope, ProjectData> favourites) {
		List result = new ArrayList();
		// Copies recents before filterAndSort strips favourites from the passed map. The
		// favourites' remove-star handler rebuilds from this copy, so a removed favourite that was
		// also recent shows up again under the recent heading.
		Map<IScope, ProjectData> recents2 = new LinkedHashMap<IScope, ProjectData>();
		recents2.putAll(recents);

		filterAndSort(recents, favourites);

		if (favourites!=null && favourites.size()>0){
			ContextMenuItem tmp;
			result.add(new ContextMenuGroupSplitter(Localization.getString("portal.header.favorites")));
			List<IScope> favScopes = new ArrayList<IScope>();
			favScopes.addAll(favourites.keySet());
			// Iterates a copied key list, so the star handlers can change the favourites map
			// without disturbing this loop.
			for (int i = 0; i < favScopes.size(); i++) {
				final IScope scope = favScopes.get(i);
				ProjectData data = favourites.get(scope);
				String tooltip = data.getFullPath();
				String label = data.getName();
				(tmp = new ContextMenuItem(
						label,
						getIconScope(scope),
						tooltip,
						new IJSEventHandler(){
							public void handleEvent(Event event,Node eventSource) {
								// Hides the popup before navigating, so the menu does not stay
								// open over the new page.
								button.hide();
								NavigationControler.getInstance().navigateToScope(scope);
 							}},
						"/cydevia/#" + NavigationControler.getInstance().getUrlToScope(scope)
						)
				).addAction(
						new JIconAction(
								"/cydevia/ria/images/starActive.png",
								new IJSEventHandler(){
									@Override
									public void handleEvent(Event event, Node eventSource) {
										removeFav(recents2, favourites, scope);
										// Stops the star click from bubbling up to the enclosing
										// menu item's navigation handler.
										JSUtil.stopEventPropagation(event);
									}
									},
									null,    
									Localization.getString("dialog.openproject.removeFromFavorites"),
									false)
				);
				result.add(tmp);
			}
		}

		if (recents!=null && recents.size()>0){
			ContextMenuItem tmp;
			result.add(new ContextMenuGroupSplitter(Localization.getString("portal.header.recent")));

			for (Object element : recents.keySet()) {
				final IScope scope= (IScope) element;
				final ProjectData data = recents.get(scope);
				String tooltip = data.getFullPath();
				String label = data.getName();
				tmp = new ContextMenuItem(
						label,
						getIconScope(scope),
						tooltip,
						new IJSEventHandler(){
							@Override
							public void handleEvent(Event event, Node eventSource) {
								button.hide();
								NavigationControler.getInstance().navigateToScope(scope);
							}},
							"/cydevia/#" + NavigationControler.getInstance().getUrlToScope(scope)
				);
				// The star state comes from ProjectTree rather than from the favourites map, so a
				// filled star appears whenever ProjectTree reports the scope as a favourite.
				if (ProjectTree.isFavourite(scope)){
					tmp.addAction(
							new JIconAction(
									"/cydevia/ria/images/starActive.png",
									new IJSEventHandler(){
										@Override
										public void handleEvent(Event event, Node eventSource) {
											// Unlike the favourites section, this passes the
											// already filtered recents map.
											removeFav(recents, favourites, scope);
											JSUtil.stopEventPropagation(event);
										}},
										null,    
									Localization.getString("dialog.openproject.removeFromFavorites"),
									false));
				} else {
					tmp.addAction(
							new JIconAction( 
									"/cydevia/ria/images/starInActive.png",
									new IJSEventHandler(){
										public void handleEvent(Event event, Node eventSource) {
											addToFav(recents, favourites, scope, data);
											JSUtil.stopEventPropagation(event);
										}
										},
										null,    
									Localization.getString("dialog.openproject.addToFavorites"),
									false));
				}
				result.add(tmp);
			}
		}

		// The actions heading and the selector item are always added; the create-project item
		// appears only when init data allows it.
		result.add(new ContextMenuGroupSplitter(Localization.getString("definition.actions")));
		
		if(Workbench.getInstance().getInitData().canCreateProject){
			result.add(new ContextMenuItem(
					Localization.getString("dialog.openproject.createNewProject"),
					"/cydevia/ria/images/control/new_project.gif",
					Localization.getString("dialog.openproject.createNewProject"),
					new IJSEventHandler(){
						public void handleEvent(Event event,Node eventSource) {
							Workbench.getInstance().createProject(false, true, null);
						}
					}));
		}

		result.add(new ContextMenuItem(
				Localization.getString("portal.header.selectProjectOrGroup"),
				"/cydevia/ria/images/openProject.png",
				Localization.getString("portal.header.selectProjectOrGroup"),
				new IJSEventHandler(){
					public void handleEvent(Event event,Node eventSource) {
						showProjectSelector();
					}}));

		return result;
	}

	//======================================================================

	// remove favourites from recent list
	private void filterAndSort(Map<IScope, ProjectData> recents, Map<IScope, ProjectData> favourites) {
		// Only filters: every recents key equal to a favourite key is removed, and the order of
		// both maps is unchanged. Keys are collected first and removed afterwards, so recents is
		// not changed while its key set is being iterated. Example: recents {A, B}, favourites {B}
		// gives recents {A}.
		List<IScope> toRemove=new ArrayList<IScope>();
		for (Object element1 : favourites.keySet()) {
			IScope favScope = (IScope) element1;
			for (Object element : recents.keySet()) {
				IScope scope = (IScope) element;
				if (scope.equals(favScope)){
					toRemove.add(scope);
				}
			}
		}
		for (Object element : toRemove) {
			IScope scope = (IScope) element;
			recents.remove(scope);
		}
	}

	//======================================================================

	private String getIconScope(IScope scope){
		// A scope with a project id gets the project icon. With no id, a null or empty group path
		// means the repository icon; any other path means the group icon.
		String iconUrl=IMG_PROJECT_CLOSED;
		if (scope.getProjectId()==null) {
			String newlySelectedGroupPath = scope.getProjectGroupPath();
			if(newlySelectedGroupPath==null || newlySelectedGroupPath.length()==0){
				iconUrl="/cydevia/ria/images/repository_persp.gif";
			} else {
				iconUrl=IMG_GROUP_CLOSED;
			}
		}
		return iconUrl;
	}

	//======================================================================

	protected void showProjectSelector(){
		// Unregisters the previous dialog before creating a new one, so at most one selector is
		// registered as a child.
		if (projectSelector!=null) {
			unRegisterChild(projectSelector);
		}
		projectSelector = new ProjectSelectorDialog();
		registerChild(projectSelector);
		projectSelector.show();
	}

	//======================================================================

	public void render(IHTMLJsBuilder html){
		// Only the button is rendered; the selector dialog is not part of this markup.
		button.render(html);
	}

	private void removeFav(Map<IScope, ProjectData> recents, 
			Map<IScope, ProjectData> favourites, IScope scope){
		ProjectTree.removeFromFavourities(scope);
		// Removes through the iterator, dropping every key equal to the scope, then rebuilds the
		// menu from the changed map.
		for (Iterator<IScope> it = favourites.keySet().iterator(); it.hasNext();) {
			IScope origScope = it.next();
			if (origScope.equals(scope)){
				it.remove();
			}
		}
		button.setItems(getMenuItems(recents, favourites));
	}
	
	private void addToFav(Map<IScope, ProjectData> recents, 
			Map<IScope, ProjectData> favourites, IScope scope, ProjectData data){
		ProjectTree.addToFavourities(scope);
		// Once the scope is in favourites, filterAndSort inside getMenuItems drops it from
		// recents, so the item moves to the favourites section.
		favourites.put(scope, data);
		button.setItems(getMenuItems(recents, favourites));
	}
	
	/**
	 * A dumb cache to prevent asking for project names of the current project repeatedly.
	 * The intent of this method is to make sure that the cache is reset as soon as the project name changes.
	 */
	public static void resetLastProjectCache(String projectId, String projectName) {
		// Updates the cached name only when the id matches the cached one; any other id leaves the
		// cache as is, and the next getCurrentProjectName call looks the name up again.
		if (projectId!=null && projectId.equals(lastProjectId)){
			lastProjectName = projectName;
		}
	}

	//======================================================================

	public static String getCurrentProjectName() {
		// Uses the current context's scope directly, not the "projects" perspective context that
		// updateText reads. Returns the cached name when the id matches the cached one.
		String projectId = NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
		if(JSSharedUtil.areEqual(projectId, lastProjectId)) {
			return lastProjectName;
		} else {
			Map<String, PortalSite.IContextData> contextData = NavigationControler.getInstance().getContextData();
			// Returns null without touching the cache, so the next call tries again.
			if(contextData == null) return null;
			
			lastProjectId = projectId;
			// Stores the id and name before returning, so later calls for the same project skip
			// the context-data lookup.
			lastProjectName = ((ContextDataWrapper) contextData.get("projectName")).getTextData();
			return lastProjectName;
		}
	}
	
}
