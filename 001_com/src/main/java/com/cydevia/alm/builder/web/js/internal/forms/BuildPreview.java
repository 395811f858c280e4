/*
 * Shows one build's report in a preview pane, either embedded under a table or standalone with a
 * toolbar. setParameters resolves a project id and build id from query parameters and loads the
 * build through the builder service, while display(uris) loads it by URI through the object data
 * service. Both paths show a progress loader first. They drop responses that are stale or that
 * arrive after the preview is detached, and pass the rest to dataLoaded, which fills the container
 * with a report iframe. render writes the markup and resets the cached DOM elements, which are
 * then looked up lazily by id.
 */
package com.cydevia.alm.builder.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.builder.web.internal.shared.JSBuild;
import com.cydevia.alm.ui.client.builds.BuilderService;
import com.cydevia.alm.ui.client.builds.BuilderServiceAsync;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionWidget;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.AbstractPreview;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BuildPreview extends AbstractPreview {
	/**
	 * Set by render from the id the builder assigns to the content div; getContainer resolves it.
	 */
	private String containerId;
	private TableElement table;
	private DivElement container;
	/**
	 * The URI most recently requested or loaded. URI responses that no longer match it are
	 * discarded, and getDisplayedUris reports it.
	 */
	private String requestedUri;

	private JSBuild displayedBuild;
	private String requestedId;
	private String requestedProjectId;
	/**
	 * Filled by setParameters; used by the restore action and by getParameters.
	 */
	private String lastId;
	private String lastProjectId;
	/**
	 * Starts at 400 and is replaced by the parent's measured height in sizeChanged.
	 */
	private int height = 400;
	private boolean underTable;
	private JSToolbar toolbar;

	private String tableId;

	private final BuilderServiceAsync service = (BuilderServiceAsync) CydeviaRPCRB.setTo(GWT.create(BuilderService.class));

	private final PObjectDataServiceAsync pObjectService = (PObjectDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PObjectDataService.class));

	public BuildPreview(boolean underTable) {
		this.underTable = underTable;

		// Only the standalone preview gets a toolbar. Its restore action navigates to the
		// under-table URL for the last project and build id.
		if (!underTable) {
			toolbar = new JSToolbar();
			registerChild(toolbar);

			toolbar.addWidget(new JIconAction("/cydevia/ria/images/control/restore.gif", new IJSEventHandler() {
				public void handleEvent(Event event, Node target) {
					String urlHash = PortalService.getPortal().createBuildUnderTableUrlHash(lastProjectId, lastId);
					NavigationControler.getInstance().navigate(urlHash);
				}
			}, null, Localization.getString("form.workitem.button.restore.label"), true));
		}
	}

	@Override
	public Node getJDOM() {
		return getContainer();
	}

	/**
	 * Returns null until render has produced the element. The result is cached until render sets
	 * the field back to null.
	 */
	private DivElement getContainer() {
		if (container == null) {
			container = (DivElement) com.google.gwt.dom.client.Document.get().getElementById(containerId);
		}

		return container;
	}

	private TableElement getTable() {
		if (table == null) {
			table = (TableElement) com.google.gwt.dom.client.Document.get().getElementById(tableId);
		}
		return table;
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		// Both cached elements are cleared because this render gives them new ids.
		table = null;
		tableId = builder.appendTable("0", "0", null, "width:100%;height:100%;", true, null);
		if (!underTable) {
			// toolbar
			builder.appendElementStart("tr", null, null, null);
			builder.appendElementStart("td", null, null, null);

			toolbar.render(builder);

			builder.appendElementEnd("td");
			builder.appendElementEnd("tr");
			// toolbar
		}
		builder.appendElementStart("tr", null, null, null);

		builder.appendElementStart("td", null, "height:100%", null);
		container = null;
		this.containerId = builder.appendElementStart("div", CssFonts.css().basic(), "height:100%", null, true, null);

		// The loader shows while a requested build has not arrived, and the iframe shows once it
		// has. The id-based path sets requestedUri only in dataLoaded.
		if (requestedUri != null) {
			if (displayedBuild == null) {
				PageProgressLoader.render(builder);
			} else {
				builder.appendHTML(getPreviewContent());
			}
		}
		builder.appendElementEnd("div"); // controlContainer

		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");
	}

	private void displayBuild(final String uri) {
		requestedUri = uri;

		if (getContainer() != null) {
			IHTMLJsBuilder b = new HTMLBuilder();
			PageProgressLoader.render(b);
			getContainer().setInnerHTML(b.toString());
		}

		if (uri == null || uri.length() <= 0) {
			return;
		}

		pObjectService.loadInstance(uri, null, null, null, false, true, NavigationControler.getInstance().getCurrentContext().getRole(), new RPCRegisteredCallback<IJSUIObject>() {
			@Override
			public void callback(IJSUIObject data) {
				// Responses that arrive after the preview has been removed from its parents are
				// dropped.
				if (!isRegisteredWithParents()) {
					return;
				}

				// Example: a request for A and then one for B; if A's response arrives last, it no
				// longer matches requestedUri and is ignored.
				if (uri.equals(requestedUri)) {
					dataLoaded(uri, (JSBuild) data);
				}
			}
		});
	}

	private void displayBuild(final String projectId, final String id) {
		requestedId = id;
		requestedProjectId = projectId;

		if (getContainer() != null) {
			IHTMLJsBuilder b = new HTMLBuilder();
			PageProgressLoader.render(b);
			getContainer().setInnerHTML(b.toString());
		}

		if (projectId == null || id == null || projectId.length() <= 0 || id.length() <= 0) {
			return;
		}

		service.loadInstance(projectId, id, new RPCRegisteredCallback<JSBuild>() {
			@Override
			public void callback(JSBuild build) {
				if (!isRegisteredWithParents()) {
					return;
				}

				// The same stale-response check, on the project id and build id pair.
				if (projectId.equals(requestedProjectId) && id.equals(requestedId)) {
					dataLoaded(build.getUri(), build);
				}
			}
		});

	}

	/**
	 * A build with a null label gets the not-accessible message. Otherwise it gets an iframe to
	 * the build-report servlet with the build URI as query parameter; sizeChanged finds it by its
	 * fixed id "preview_frame".
	 */
	private String getPreviewContent() {
		if (displayedBuild.getLabel() == null) {
			return Localization.getString("form.builds.buildNotAccessible");
		}
		DynURL buildReportURL = new DynURL("/cydevia/build-report");
		buildReportURL.addQueryData("buildURI", displayedBuild.getUri());
		return "<iframe id='preview_frame' frameborder='0' scroling='scroll' "
				+ "style='width:100%;height:100%;margin:0px;padding:0px' src='" + buildReportURL.toString() + "'/>";
	}

	/**
	 * Records the build's URI so getDisplayedUris reports it. Listeners are notified of changed
	 * parameters only for builds that have a label.
	 */
	private void dataLoaded(String uri, JSBuild data) {
		requestedUri = uri;
		displayedBuild = data;

		this.getContainer().setInnerHTML(getPreviewContent());

		if (data.getLabel() == null) {
			return;
		}

		fireParamsChanged();
	}

	@Override
	public void create(Map<String, Object> values) {

	}

	@Override
	public void display(Set<String> uris) {
		// Only the first URI of the set is shown; an empty set leaves the preview unchanged.
		if (uris.size() > 0) {
			displayBuild(uris.iterator().next());
		}
	}

	@Override
	public Set<String> getDisplayedUris() {
		Set<String> set = new LinkedHashSet<String>();
		if (requestedUri != null) {
			set.add(requestedUri);
		}
		return set;
	}

	@Override
	public Map<String, String> getParameters() {
		Map<String, String> result = new LinkedHashMap<String, String>();
		// Holds the bare build id, without the project prefix that setParameters may have split
		// off.
		result.put("id", lastId);
		return result;
	}

	@Override
	public void setParameters(PortalSiteContext context, String queryString, Map<String, String> queryParameters) {
		if (queryParameters == null || queryParameters.size() == 0) {
			return;
		}

		// The under-table preview reads "selection" and the standalone one reads "id". A value
		// such as "P1/42" gives project "P1" and id "42"; a value without a slash keeps the
		// scope's project. With more parts, as in "a/b/c", only "a" and "b" are used.
		String id = null;
		if (underTable) {
			id = queryParameters.get("selection");
		} else {
			id = queryParameters.get("id");
		}

		String projectId = context.getScope().getProjectId();

		if (id != null) {
			String[] parts = id.split("/");
			if (parts.length > 1) {
				projectId = parts[0];
				id = parts[1];
			}

			lastId = id;
			lastProjectId = projectId;

			displayBuild(projectId, id);
		}
	}

	@Override
	public void sizeChanged() {
		// The frame is resized to the offset height of the table's parent, less 46 pixels in
		// standalone mode. For example, a 500-pixel parent gives a 454-pixel frame standalone and
		// 500 pixels under a table.
		Element frame = com.google.gwt.dom.client.Document.get().getElementById("preview_frame");

		if (frame != null && getTable() != null) {
			Element parentNode = (Element) getTable().getParentNode();

			if (parentNode != null) {
				height = parentNode.getOffsetHeight();

				int prefix = 46;
				if (underTable) {
					prefix = 0;
				}

				frame.getStyle().setHeight(height - prefix, Style.Unit.PX);
			}
		}
		super.sizeChanged();
	}

	/**
	 * The preview is never editable.
	 */
	public boolean isEditMode() {
		return false;
	}

	public void registerExtension(FormExtensionWidget widget) {
	}
}
