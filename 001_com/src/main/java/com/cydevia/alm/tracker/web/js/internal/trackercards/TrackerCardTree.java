/*
 * Builds a tracker card that shows a work item tree table with a query panel, a work item preview
 * and a sidebar, all wrapped in one TableQPForm child widget. The constructor wires these parts
 * together: sidebar callbacks push filters and table parameters into the TrackerTreeAndQP, and the
 * preview reads sorting and visible row URIs back from it. A LinkingDecorator is shared by the
 * tree and preview only when the user may modify work items; otherwise it stays null and every use
 * is guarded. Parameter, discard and unsaved-change queries merge the answers of the form, the
 * sidebar and the decorator, and listeners are told about resizes and disposal.
 */
package com.cydevia.alm.tracker.web.js.internal.trackercards;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.tracker.linking.LinkingDecorator;
import com.cydevia.alm.shared.tracker.sidebar.DocumentSidebarPanelContext;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemFormActionsDelegate;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemLayouter;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemModel;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.tracker.web.js.internal.linking.FullSaveLinkDecorationContext;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarCallback;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarPanelBridge;
import com.cydevia.alm.tracker.web.js.internal.sidebar.TrackerSidebarPanelContextImpl;
import com.cydevia.alm.tracker.web.js.internal.treetable.RowData;
import com.cydevia.alm.tracker.web.js.internal.treetable.TrackerTreeAndQP;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.TableQPForm;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTableRow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TrackerCardTree extends HTMLJsContainerWidget implements ITrackerCard {

	private TableQPForm tableQPForm;
	private TrackerTreeAndQP trackerTreeAndQP;
	private PreviewForm<JSWorkItem, WorkItemModel, WorkItemLayouter> preview;
	private String tabId;

	private SidebarPanelBridge sidebar;
	private LinkingDecorator linkingDecorator;

	/**
	 * Observers told when this card changes size or is unregistered, in the order they were added.
	 */
	public interface Listener {

		void sizeChanged();

		void disposed();
	}

	private List<Listener> listeners = new ArrayList<Listener>();

	/**
	 * The anonymous callbacks below read tableQPForm, trackerTreeAndQP and sidebar when they are
	 * invoked, not when they are created, so they rely on the rest of this constructor having
	 * assigned those fields first.
	 */
	public TrackerCardTree(String revision, String tabId, boolean includeCurrentRevAndHistory) {
		this.tabId = tabId;
		sidebar = new SidebarPanelBridge(new SidebarCallback() {

			@Override
			public boolean closed() {
				tableQPForm.setSidebarVisible(false);
				return true;
			}

			@Override
			public void filtered(String query) {
				Map<String, String> workItemQParameters = trackerTreeAndQP.getWorkItemQParameters();
				workItemQParameters.put("query", query);
				PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
				trackerTreeAndQP.setWorkItemQParameters(context, null, workItemQParameters);
			}

			@Override
			public void opened() {
				tableQPForm.setSidebarVisible(true);
			}
		}, new TrackerSidebarPanelContextImpl() {
			protected JSUIOQueryTable getTable() {
				return (JSUIOQueryTable) trackerTreeAndQP.getTable();
			}

			@Override
			public void updateTableParameters() {
				PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
				trackerTreeAndQP.setExtednedParameters(context, sidebar.getExtendedParameters());
				trackerTreeAndQP.setParameters(context, null, sidebar.getParameters());
			}

			@Override
			public boolean isDocument() {
				return false;
			}

			@Override
			public DocumentSidebarPanelContext asDocument() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void fireChanged() {
			}
		});

		// Without modify permission no decorator is created, so null is passed to the tree and the
		// preview below.
		if (Workbench.getInstance().getInitData().canModifyWorkItems) {
			linkingDecorator = new LinkingDecorator(new FullSaveLinkDecorationContext(this), ClientUiContext.getInstance());
			linkingDecorator.init();
		}

		trackerTreeAndQP = new TrackerTreeAndQP(revision, tabId, includeCurrentRevAndHistory, this.sidebar, linkingDecorator);
		preview = new WorkItemPreview(true, false, linkingDecorator);
		tableQPForm = new TableQPForm(trackerTreeAndQP, preview, this.sidebar) {

			@Override
			public Map<String, String> getParameters() {
				// Merges into a fresh LinkedHashMap: form parameters first, then preview
				// parameters, which overwrite equal keys; the preview's "id" entry is dropped
				// before merging.
				Map<String, String> result = new LinkedHashMap<String, String>();
				Map<String, String> parameters = super.getParameters();
				if (parameters != null) {
					result.putAll(parameters);
				}
				parameters = preview.getParameters();
				if (parameters != null) {
					parameters.remove("id");
					result.putAll(parameters);
				}
				return result;
			}
		};

		((WorkItemPreview) preview).setSortingAccessor(new WorkItemFormActionsDelegate.SortingAccessor() {

			@Override
			public String getSorting() {
				return trackerTreeAndQP.getSorting();
			}

			@SuppressWarnings("unchecked")
			@Override
			@NotNull
			public List<String> getVisibleRows() {
				// Collects the URI of each visible row in display order by reading the RowData of
				// the row's model node.
				List<String> allUris = new ArrayList<String>();
				List<JSTreeTableRow<JSUIObject>> visibleRows = trackerTreeAndQP.getVisibleRows();
				for (JSTreeTableRow<JSUIObject> visibleRow : visibleRows) {
					JTreeModelNode<RowData> node = (JTreeModelNode<RowData>) visibleRow.getModelNode();
					String uri = node.getData().object.getUri();
					allUris.add(uri);
				}
				return allUris;
			}
		});

		// Only the form is registered as a child; the tree, preview and sidebar are reached
		// through it.
		registerChild(tableQPForm);
	}

	@Override
	public String getId() {
		return tabId;
	}

	@Override
	public Element getJDOM() {
		return null;
	}

	@Override
	public boolean checkDiscardChanges() {
		// The decorator is asked first and always; the form and sidebar checks then short-circuit,
		// so if the form returns false the sidebar is not asked.
		boolean linkingDiscard = true;
		if (linkingDecorator != null) {
			linkingDiscard = linkingDecorator.checkDiscardChanges();
		}
		return tableQPForm.checkDiscardChanges() && sidebar.checkDiscardChanges() && linkingDiscard;
	}

	@Override
	public boolean areThereUnsavedChanges() {
		// With no decorator only the form and sidebar decide; the result is true if any of the
		// three reports unsaved changes.
		boolean linkingUnsaved = false;
		if (linkingDecorator != null) {
			linkingUnsaved = linkingDecorator.areThereUnsavedChanges();
		}
		return tableQPForm.areThereUnsavedChanges() || sidebar.areThereUnsavedChanges()
				|| linkingUnsaved;
	}

	@Override
	public Map<String, String> getParameters() {
		// Sidebar parameters are added last, so they win over form or preview values with the same
		// key.
		Map<String, String> paramsters = tableQPForm.getParameters();
		paramsters.putAll(sidebar.getParameters());
		return paramsters;
	}

	@Override
	public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
		tableQPForm.setParameters(context, subPath, parameters);
		sidebar.setParameters(context, subPath, parameters);
		// Visibility is synced after the sidebar has taken the new parameters, since those
		// parameters decide whether it is visible.
		tableQPForm.setSidebarVisible(sidebar.isVisible());
		// A pending linking session is cancelled only when its decorator reports that discarding
		// changes was confirmed.
		if(linkingDecorator != null && linkingDecorator.isDiscardChangesConfirmed()) {
			linkingDecorator.cancel();
		}
	}

	/* (non-Javadoc)
	 * @see com.cydevia.alm.tracker.web.js.internal.trackercards.ITrackerCard#getExtendedParameters()
	 */
	@Override
	public Map<String, IExtendedParameter> getExtendedParameters() {
		return tableQPForm.getExtendedParameters();
	}

	/* (non-Javadoc)
	 * @see com.cydevia.alm.tracker.web.js.internal.trackercards.ITrackerCard#setExtednedParameters(com.cydevia.portal.shared.navigation.PortalSiteContext, java.util.Map)
	 */
	@Override
	public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
		// The reset-query control is updated from the property context of the incoming parameters
		// before the form receives them.
		trackerTreeAndQP.showResetQuery(QPBlockBubbleWI.getPropertyContex(parameters));
		tableQPForm.setExtednedParameters(context, parameters);
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		tableQPForm.render(builder);
	}

	@Override
	public Map<String, String> getWorkItemQParameters() {
		Map<String, String> paramsters = trackerTreeAndQP.getWorkItemQParameters();
		// As in getParameters, sidebar values overwrite equal keys in the tree's work item
		// parameters.
		paramsters.putAll(sidebar.getParameters());
		return paramsters;
	}

	@Override
	public void setWorkItemQParameters(PortalSiteContext context, String subPath, Map<String, String> params) {
		trackerTreeAndQP.setWorkItemQParameters(context, subPath, params);
		// The preview gets null parameters here while the tree and sidebar receive the new ones.
		preview.setParameters(context, subPath, null);
		sidebar.setParameters(context, subPath, params);
		tableQPForm.setSidebarVisible(sidebar.isVisible());
	}

	@Override
	public void setParametersChangedCallback(IJSCallback callback) {
		// The same callback goes to both the form and the sidebar, so a change in either one
		// triggers it.
		this.tableQPForm.setParametersChangedCallback(callback);
		this.sidebar.setParametersChangedCallback(callback);
	}

	@Override
	public Set<String> getDisplayedUris() {
		// Displayed URIs come from the preview, while displayUris acts on the tree's selection.
		return preview.getDisplayedUris();
	}

	@Override
	public void displayUris(Set<String> uris) {
		trackerTreeAndQP.select(uris);
	}

	@Override
	public boolean isLoginDisplayedInside() {
		return false;
	}
	
	@Override
	public void workItemCreated(String projectId, String id, String title, String descriptionHtml) {
	}

	@Override
	public void workItemCreationCanceled() {
	}

	@Override
	public void refresh() {
		//TODO not yet implemented
	}

	public boolean wantRelaod() {
		return trackerTreeAndQP.wantReload();
	}

	@Override
	public void unregistered() {
		// The parent's cleanup runs before listeners are told about the disposal.
		super.unregistered();

		for (Listener listener : listeners) {
			listener.disposed();
		}
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void sizeChanged() {
		// The parent handles the resize first; each listener is then notified, once per time it
		// was added.
		super.sizeChanged();

		for (Listener listener : listeners) {
			listener.sizeChanged();
		}

	}
}
