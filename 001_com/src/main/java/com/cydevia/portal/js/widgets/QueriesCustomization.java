/*
 * Presents a dialog page for editing a project's saved queries, with default queries filtered out
 * before the editor sees them. getContent builds the editor once inside an RPC-aware container.
 * Save collects the items marked removed and those marked added, then sends both lists to the
 * portal service. When the call returns and the page is still registered with its parents, the
 * dialog closes and the optional callback from setCallBack runs.
 */
package com.cydevia.portal.js.widgets;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.JSSavedQuery;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class QueriesCustomization extends AbstractDialogPage {
	private boolean created;
	private List<IJSListItem> data;
	private QueriesEditor editor;
	private HTMLRPCAwareContainer container;
	private String projectId;
	private IJSCallback callBack;
	private final PortalDataServiceAsync service = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));

	public QueriesCustomization(List<IJSListItem> data, String projectId) {
		this.projectId = projectId;
		// Filtering happens here, so default queries are never shown in the editor nor sent in a
		// save.
		this.data = removeDefaultQueries(data);
	}

	private void create() {
		editor = new QueriesEditor();
		editor.createModel(data, "", null, false, true, true, false);
		editor.setEditOnDemand(false);
		editor.getTable().setAllowHeightChange(true);
		container = new HTMLRPCAwareContainer();
		container.setContent(editor);
		// Setting created inside create makes getContent reuse the same editor and container on
		// later calls.
		created = true;
	}

	@Override
	protected IHTMLJsWidget getContent() {
		if (!created) {
			create();
		}
		return container;
	}

	@Override
	protected IJSCallback getOkCallBack() {
		return null;
	}

	@Override
	protected IJSCallback getSaveCallBack() {
		return new IJSCallback() {

			@Override
			public void callBack() {
				handleSave();
			}
		};
	}

	@Override
	protected String getTitle() {
		return Localization.getString("dialog.customizeQueries");
	}

	@Override
	protected String getTitleImage() {
		return "/cydevia/ria/images/wizards/customize_queries.gif";
	}

	@Override
	protected boolean showCancelButton() {
		return true;
	}

	private void handleSave() {
		ArrayList<JSSavedQuery> removed = new ArrayList<JSSavedQuery>();
		// The model data is scanned once per flag, so an item flagged both removed and added lands
		// in both lists. Every item must be a JSSavedQuery for the casts to succeed.
		for (IJSListItem item : (List<IJSListItem>) (List) editor.getModel().getData()) {
			if (item.isRemoved()) {
				removed.add((JSSavedQuery) item);
			}
		}

		ArrayList<JSSavedQuery> added = new ArrayList<JSSavedQuery>();
		for (IJSListItem item : (List<IJSListItem>) (List) editor.getModel().getData()) {
			if (item.isAdded()) {
				added.add((JSSavedQuery) item);
			}
		}

		// The container is handed to the callback together with the two lists and projectId.
		service.updateSavedQueries(projectId, added, removed, new RPCWidgetCallback<Void>(null, container, false) {

			@Override
			public void callback(Void data) {
				// If the page is no longer registered with its parents when the reply arrives, the
				// dialog is neither closed nor is the callback run.
				if (!isRegisteredWithParents()) {
					return;
				}
				closeCallBack.callBack();
				if (callBack != null) {
					callBack.callBack();
				}
			}
		});
	}

	public void setCallBack(IJSCallback callBack) {
		this.callBack = callBack;
	}

	/**
	 * Builds a new list of the items whose isDefault is false, keeping their order, and leaves the
	 * input untouched. Example: [default A, B, C] gives [B, C], and an empty input gives an empty
	 * list. Each item must be a JSSavedQuery.
	 */
	@NotNull
	public List<IJSListItem> removeDefaultQueries(@NotNull List<IJSListItem> data) {
		List<IJSListItem> nonDefaultQueries = new ArrayList<IJSListItem>();

		for (IJSListItem item : data) {
			if (((JSSavedQuery) item).isDefault == false) {
				nonDefaultQueries.add(item);
			}
		}

		return nonDefaultQueries;
	}
}
