/*
 * Shows the modules of a scope, or documents when documentTitle is set, as a flat list of rows
 * with checkboxes. The user can tick rows and reorder them with Up/Down, and OK then opens an
 * export dialog for the ticked rows. The constructor starts an asynchronous listModules call and
 * builds the table and button bar. Until the reply arrives, getContent shows a progress icon;
 * dataLoaded then fills the tree root and swaps in the table. Ticks are kept in selectedModules,
 * while export walks the root's children, so the export order follows the rows, not the tick
 * order.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSExporter;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class ExportModulesDialogPage extends AbstractDialogPage {
	/**
	 * Created lazily by css2; it stays null until the first call.
	 */
	private static CssBundle CSSB;

	public interface CSS extends CssResource {

		String Bottom();

		String Middle();

		String Container();

		String Table();

		String Button();

	}

	protected interface CssBundle extends ClientBundle {

		@Source("ExportModulesDialogPage.css")
		ExportModulesDialogPage.CSS css();

	}

	/**
	 * The first call creates the bundle and injects its stylesheet, and later calls reuse the same
	 * bundle, so the CSS is injected once per page load.
	 */
	public static final ExportModulesDialogPage.CSS css2() {
		if(CSSB == null) {
			CSSB = (CssBundle) GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}

		return CSSB.css();
	}

	/**
	 * Holds the ticked modules in click order, with no duplicates; export follows the row order of
	 * the tree.
	 */
	private List<JSModule> selectedModules = new ArrayList<JSModule>();
	private JSTableColumnsModel<JSModule> cModel;
	private JTreeModel<JSModule> model;
	private JSTreeTable<JSModule> table;
	private HTMLComposite composite;
	List<JSModule> data;
	/**
	 * Stays true until dataLoaded runs; getContent uses it to choose between the progress icon and
	 * the table.
	 */
	private boolean loading = true;
	private HTMLContainer pageContainer;
	private ExportDialog exportDialog;

	private final ModulesDataServiceAsync service = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));

	private boolean documentTitle;


	/**
	 * By default the scope is a DSPathScope on the current project's "modules" path; with
	 * documentTitle the current navigation scope is used unchanged.
	 */
	public ExportModulesDialogPage(boolean documentTitle, final String space) {
		this.documentTitle = documentTitle;
		String projectId = NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
		IScope scope = new DSPathScope(projectId, "modules", true, false);
		if(documentTitle) {
			scope = NavigationControler.getInstance().getCurrentContext().getScope();
		}
		// The reply handler needs model, pageContainer and composite, which are built further
		// down. This relies on the reply not being delivered before the constructor returns. The
		// tree is filled before the parent callback is told about the data.
		service.listModules(scope, space, null, false, new RPCCallback<ArrayList<JSModule>>() {
			@Override
			public void callback(ArrayList<JSModule> data) {
				dataLoaded(data);
				executeParentCallback(data);
			}
		});
		createTable();
		pageContainer = new HTMLContainer();
		HTMLContainer bottom = createBottomPart();
		composite = new HTMLComposite();
		composite.setLayout(new JSBorderLayout(css2().Container(), null));
		composite.addChild(table, new BorderLayout.Data("middle", css2().Middle(), null));
		composite.addChild(bottom, new BorderLayout.Data("bottom", css2().Bottom(), null));
	}

	/**
	 * Replaces the root's children with one node per module, in the order the list gives. Each
	 * node is labelled with its title-or-name and carries the module as its data. An empty list
	 * gives an empty table that is still shown.
	 */
	protected void dataLoaded(List<JSModule> modules) {
		loading = false;
		List<JTreeModelNode<JSModule>> children = new ArrayList<JTreeModelNode<JSModule>>();
		for (Object element : modules) {
			JSModule module = (JSModule) element;
			children.add(new JTreeModelNode<JSModule>(module.getTitleOrName(), null, null, true, null, true, module, null));
		}
		model.getRootNode().setChildren(children);
		pageContainer.setContent(composite);
	}

	/**
	 * Both buttons are registered with the page before their HTML is rendered into a one-row
	 * table. The first cell takes 100% width and is right-aligned, so both buttons sit at the
	 * right edge.
	 */
	private HTMLContainer createBottomPart() {
		JButton up = 
				new JButton(Localization.getString("definition.up"), "/cydevia/ria/images/actions/moveup.gif", null, new IJSEventHandler() {

					@Override
					public void handleEvent(Event event, Node target) {
						move(true);
					}
				}, false, css2().Button());

		JButton down = 
				new JButton(Localization.getString("definition.down"), "/cydevia/ria/images/actions/movedown.gif", null, new IJSEventHandler() {

					@Override
					public void handleEvent(Event event, Node target) {
						move(false);
					}
				}, false, css2().Button());

		registerChild(up);
		registerChild(down);

		HTMLContainer bottom = new HTMLContainer();
		IHTMLJsBuilder bottomB = new HTMLBuilder();
		bottomB.appendTable("0", "2", null, null);
		bottomB.appendElementStart("tr", null, null, null);
		bottomB.appendElementStart("td", null, "width:100%;", "align=\"right\"");
		up.render(bottomB);
		bottomB.appendElementEnd("td");
		bottomB.appendElementStart("td", null, null, null);
		down.render(bottomB);
		bottomB.appendElementEnd("td");
		bottomB.appendElementEnd("tr");
		bottomB.appendElementEnd("table");
		bottom.setHTMLContent(bottomB.toString());
		return bottom;
	}

	/**
	 * Returns the first of the model's selected nodes in iteration order, or null when none is
	 * selected. With several nodes selected, only that first one is moved.
	 */
	private JTreeModelNode<JSModule> getSelectedNode() {
		if(model.getSelectedNodes().isEmpty()) {
			return null;
		}
		return model.getSelectedNodes().iterator().next();
	}
	/**
	 * Moves a row by removing it and reinserting it next to its neighbour, which keeps its
	 * position after the removal. Up with rows A,B,C and C selected: removing C leaves A,B, and B
	 * is at 1, so C goes to 1, giving A,C,B. Down with A selected: removing A leaves B,C, and B is
	 * at 0, so A goes to 1, giving B,A,C. Nothing moves at the first row going up or the last row
	 * going down.
	 */
	private void move(boolean up) {
		JTreeModelNode<JSModule> selectedNode = getSelectedNode();
		if(selectedNode == null) {
			return;
		}

		if(up) {
			JTreeModelNode<JSModule> previousSibbling = selectedNode.getPreviousSibbling();
			if(previousSibbling != null) {
				model.getRootNode().removeChild(selectedNode);
				model.getRootNode().addChild(selectedNode, model.getRootNode().getChildren().indexOf(previousSibbling));
			}
		} else {
			JTreeModelNode<JSModule> nextSibbling = selectedNode.getNextSibbling();
			if(nextSibbling != null) {
				model.getRootNode().removeChild(selectedNode);
				model.getRootNode().addChild(selectedNode, model.getRootNode().getChildren().indexOf(nextSibbling) + 1);
			}
		}
		selectedNode.select(false);
	}

	private void createTable() {
		cModel = new JSTableColumnsModel<JSModule>();
		cModel.columns().add(createModuleColumnModel());
		// The root carries no module; every module row is a direct child of it, so the list is
		// flat.
		model = new JTreeModel<JSModule>(new JTreeModelNode<JSModule>(null, null, null, true, null, true, null, null));
		table = new JSTreeTable<JSModule>(model, null, cModel, false, false);
		table.setCssClass(css2().Table());
	}

	private JSTableColumnModel<JSModule> createModuleColumnModel() {
		// The single column, 300 wide and left-aligned, draws a checkbox and the module's title in
		// each row. Its header reads document or module depending on documentTitle.
		return new JSTableColumnModel<JSModule>(cModel, true, true, true, 300, false, "left") {

			@Override
			public String getId() {
				return "module";
			}

			@Override
			public void renderColumnHeader(IHTMLJsBuilder builder) {
				builder.appendText(documentTitle ? Localization.getString("definition.document") : Localization.getString("definition.module"));
			}

			@Override
			public void renderColumnValue(IHTMLJsBuilder builder, final JSModule data, IHTMLJsContainerWidget container) {
				// The box starts from selectedModules, so a row that is rendered again shows its
				// earlier tick. This depends on JSModule's equals.
				final JSCheckBox box = new JSCheckBox("", selectedModules.contains(data), false);
				// A checked box adds the module only if it is absent, so the list has no
				// duplicates. An unchecked box removes it.
				final IJSCallback selectionCallback = new IJSCallback() {

					@Override
					public void callBack() {
						if(box.isChecked()) {
							if(!selectedModules.contains(data)) {
								selectedModules.add(data);
							}
						} else {
							selectedModules.remove(data);
						}
					}
				};
				box.setValueChangedCallback(new IJSCallback() {

					@Override
					public void callBack() {
						// The box state is read only when the timeout fires, 100 ms after the
						// change, rather than inside the change callback.
						JSContext.setJSTimeout(selectionCallback, 100);
					}
				});
				ExportModulesDialogPage.this.registerChild(box);
				builder.appendTable("0", "0", null, null);
				builder.appendElementStart("tr", null, null, null);
				builder.appendElementStart("td", null, null, null);
				box.render(builder);
				builder.appendElementEnd("td");
				builder.appendElementStart("td", CssFonts.css().basic(), null, null);
				builder.appendText(data.getTitleOrName());
				builder.appendElementEnd("td");
				builder.appendElementEnd("tr");
				builder.appendElementEnd("table");
			}
		};
	}



	/**
	 * Called for each display: while loading it shows the progress icon, otherwise the composite,
	 * always inside the same pageContainer.
	 */
	@Override
	protected IHTMLJsWidget getContent() {
		if(loading) {
			pageContainer.setContent(new JIcon("/cydevia/ria/images/progress.gif", true));
		} else {
			pageContainer.setContent(composite);
		}
		return pageContainer;
	}

	@Override
	protected IJSCallback getOkCallBack() {
		return new IJSCallback() {

			@Override
			public void callBack() {
				handleExportDialog();
			}
		};
	}

	protected void handleExportDialog() {
		export();	
	}

	/**
	 * Example: rows A,B,C, with C ticked first and then A, give [A.dsPath, C.dsPath]. With nothing
	 * ticked, an empty path list is still sent. The query asks for the module structure and is
	 * exported as a tree. This page is closed through the inherited closeCallBack after the export
	 * dialog is shown.
	 */
	private void export() {
		ensureExportDialog();
		WITreeQuery treeQuery = new WITreeQuery();
		ArrayList<String> modulesDSPaths = new ArrayList<String>();
		for (JTreeModelNode<JSModule> node : model.getRootNode().getChildren()) {
			JSModule module = node.getData();
			if(selectedModules.contains(module)) {
				modulesDSPaths.add(module.dsPath);
			}
		}

		treeQuery.moduleStructure = true;
		treeQuery.moduleDSPaths = modulesDSPaths;
		exportDialog.getPage().setFilter(treeQuery);
		exportDialog.getPage().setExportType(JSExporter.EXPORT_TYPE_TREE);
		exportDialog.show();
		closeCallBack.callBack();
	}

	/**
	 * Each export gets a fresh ExportDialog; the previous one is unregistered from the table
	 * first, so only the newest dialog stays registered.
	 */
	private void ensureExportDialog() {
		if(exportDialog != null) {
			table.unRegisterChild(exportDialog);
		}
		exportDialog = new ExportDialog();
		table.registerChild(exportDialog);
	}

	@Override
	protected IJSCallback getSaveCallBack() {
		return null;
	}


	/**
	 * The localized title takes the plural noun, documents or modules, as its argument.
	 */
	@Override
	protected String getTitle() {
		return Localization.getString("dialog.selectDocumentsOrModulesAndOrder", documentTitle ? Localization.getString("definition.documents") : Localization.getString("definition.modules"));
	}


	@Override
	protected String getTitleImage() {
		return "/cydevia/ria/images/wizards/export_module.gif";
	}

	@Override
	protected boolean showCancelButton() {
		return true;
	}

}
