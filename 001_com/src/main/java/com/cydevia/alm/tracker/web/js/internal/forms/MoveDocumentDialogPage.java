/*
 * Shows a dialog page for moving a document, by renaming it and/or choosing another space, with an
 * option to update its title. The constructor builds all widgets first, then loads the available
 * spaces, and only after they arrive asks the server for the document's current title and edit
 * permission. Pressing OK validates the title, the name and the name format. It then checks for a
 * clash with an existing page, unless name and space are unchanged, calls moveModule, and on
 * success closes the dialog and navigates to the moved document.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.js.internal.CreateModuleDialogPage;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MoveDocumentDialogPage extends AbstractDialogPage {

	public interface CSS extends CssResource {
		String Container();
		String TitleContainer();
		String NameRow();
		String LabelStyleClass();
		String HelpStyleClass();
	}

	protected interface CssBundle extends ClientBundle {
		@ClientBundle.Source("MoveDocumentDialogPage.css")
		CSS css();
	}

	/**
	 * Creates the bundle and injects its stylesheet on the first call only; later calls reuse the
	 * static CSSB and return the same CSS instance.
	 */
	public static final CSS css2() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	private static CssBundle CSSB;
	private HTMLComposite composite;
	private final ModulesDataServiceAsync modulesService = (ModulesDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ModulesDataService.class));
	private final WikiDataServiceAsync wikiService = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
	private HTMLRPCAwareContainer pageContainer;
	private JTextBox documentTitle;
	private JSCheckBox updateTitleCheckBox;
	private JTextBox documentName;
	private JComboBox<String> spacesCombo;
	private ArrayList<SharedModelEntityItem<SpaceReference>> data;
	private IScope sourceScope;
	private String sourceSpaceName;
	private String sourceModuleName;
	/**
	 * Stays false until the DocumentTitleRequest answer arrives, and setUpdateTitleCheckBox reads
	 * it to lock or unlock the checkbox.
	 */
	private boolean canUpdateHeadingTitle = false;
	/**
	 * When non-null, this replaces the new module name as the page named in the navigation hash
	 * after a successful move.
	 */
	private String target;

	public MoveDocumentDialogPage(IScope sourceScope, String sourceSpaceName, String sourceModuleName, String target) {

		this.sourceScope = sourceScope;
		this.sourceSpaceName = sourceSpaceName;
		this.sourceModuleName = sourceModuleName;
		this.target = target;
		PortalSiteContext pContext = NavigationControler.getInstance().getCurrentContext();
		IScope scope = pContext.getScope();
		pageContainer = new HTMLRPCAwareContainer();
		// Must run before the RPCs below, because their callbacks write into spacesCombo,
		// documentTitle and updateTitleCheckBox, which create() instantiates.
		create();
		// Lists spaces for the current navigation scope, while the title request uses sourceScope;
		// the title request is chained inside this callback, so it is never sent if loading the
		// spaces fails.
		wikiService.getAvailableSpaces(scope, new RPCWidgetCallback<ArrayList<SharedModelEntityItem<SpaceReference>>>(null,pageContainer, false) {

			@Override
			public void callback(ArrayList<SharedModelEntityItem<SpaceReference>> result) {
				data = result;
				spacesLoaded();
				initDocumentTitle();
			}

			private void initDocumentTitle() {
				ClientUiContext.getInstance().service().universalService().initialize(new DocumentTitleRequest(sourceScope), new RPCWidgetCallback<DocumentTitleRequest>(null, pageContainer, false) {

					@Override
					public void callback(DocumentTitleRequest result) {
						documentTitle.setValue(result.titleOrName);
						canUpdateHeadingTitle = result.updateHeadingTitle;
						setUpdateTitleCheckBox();
					}
				});
			}
		});
	}

	public static class DocumentTitleRequest implements CanBeInitializedOnServer {
		private IScope scope;
		public String titleOrName;
		public boolean updateHeadingTitle;

		public DocumentTitleRequest(){
		}

		public DocumentTitleRequest(@NotNull IScope scope){
			this.scope = scope;
		}

		@Override
		@GwtIncompatible
		public void initialize(@NotNull InternalReadOnlyTransaction transaction){
			IModule module = ModulesDataProvider.getModule(scope);
			titleOrName = module.getTitleOrName();
			// True only when the module allows its content to be modified; this decides whether
			// the update-title checkbox can be used.
			updateHeadingTitle = module.can().modifyContent();
		}
	}

	protected void spacesLoaded() {
		setUpSpacesCombo();
	}

	private void setUpSpacesCombo() {
		List<JComboBox.ComboBoxItem<String>> spaceItems = new ArrayList<JComboBox.ComboBoxItem<String>>();
		// Null data leaves the combo without items; null entries in the list are skipped.
		if(data == null) {
			return;
		}
		for (SharedModelEntityItem<SpaceReference> item : data){
			if (item!= null){
				// The item's data value is the space path, so the select calls below preselect the
				// source space only if sourceSpaceName matches a spacePath value.
				spaceItems.add(new JComboBox.ComboBoxItem<String>(item.getLabel(), null, null, null, item.getReference().spacePath(), null));
			}
		}
		spacesCombo.setItems(spaceItems);
		spacesCombo.select(sourceSpaceName);
		spacesCombo.setDefaultValue(sourceSpaceName);
	}

	private void create() {
		this.composite = new HTMLComposite();
		registerChild(this.composite);

		// Shared by the title label and the space label so both left-column cells get the same
		// label class.
		GridLayout.Data labelStyleLayoutData = new GridLayout.Data(css2().LabelStyleClass());

		// A two-column grid in which children fill cells in insertion order, so the order of the
		// create calls below sets the row order: title, checkbox, name, space.
		composite.setLayout(new GridLayout(2, "5", css2().Container(), null));

		createTitleBox(labelStyleLayoutData);
		createUpdateTitleCheckBox();
		createNameBox();
		createSpaceComboBox(labelStyleLayoutData);

		// The help text is HTML-escaped and given colspan 2 so that it spans the full width under
		// the inputs.
		HTMLSimpleContainer help = new HTMLSimpleContainer(HTMLBuilder.escape2(Localization.getString("dialog.renamedocument.renameDocumentHelp")));
		help.setCssClass(css2().HelpStyleClass());

		GridLayout.Data layoutData = new GridLayout.Data();
		layoutData.colspan = 2;
		composite.addChild(help, layoutData);

		this.pageContainer.setContent(composite);
	}

	private void createSpaceComboBox(@NotNull GridLayout.Data labelStyleLayoutData) {
		composite.addChild(new HTMLTextWidget(new StringBuilder().append(Localization.getString("definition.space")).append(Localization.getString("definition.colon")).toString(), css2().NameRow()), labelStyleLayoutData);
		spacesCombo = new JComboBox<String>("spaces", null, 250, false, false);
		composite.addChild(spacesCombo, null);
	}

	private void createNameBox() {
		GridLayout.Data layoutData = new GridLayout.Data(css2().NameRow());
		composite.addChild(new HTMLTextWidget(new StringBuilder().append(Localization.getString("dialog.renamedocument.label.nameId")).append(Localization.getString("definition.colon")).toString()), layoutData);
		// Prefilled with the source module name, which lets checkIfModuleExists detect an
		// unchanged name and skip the existence check.
		documentName = new JTextBox("documentName", sourceModuleName, false, false, null);
		documentName.setWidth(247);
		composite.addChild(documentName, layoutData);
	}

	private void createTitleBox(@NotNull GridLayout.Data labelStyleLayoutData) {
		composite.addChild(new HTMLTextWidget(new StringBuilder().append(Localization.getString("definition.title")).append(Localization.getString("definition.colon")).toString()), labelStyleLayoutData);
		documentTitle = new JTextBox("documentTitle", null, false, false, null);
		documentTitle.setWidth(247);
		composite.addChild(documentTitle, null);
	}

	private void createUpdateTitleCheckBox() {
		// An empty placeholder fills the left cell so the checkbox row sits in the right column
		// under the title box.
		composite.addChild(new HTMLComposite(), null);
		HTMLComposite checkBoxGrid = new HTMLComposite();
		registerChild(checkBoxGrid);
		checkBoxGrid.setLayout(new RowLayout(false, "0", null, null));
		updateTitleCheckBox = new JSCheckBox("updateTitleInDocumentTitle", true, false);
		checkBoxGrid.addChild(updateTitleCheckBox, null);
		HTMLTextWidget checkBoxText = new HTMLTextWidget(Localization.getString("dialog.renamedocument.label.updateTitleInDocument"));
		checkBoxText.setTooltip(Localization.getString("dialog.renamedocument.tooltip.updateTitleInDocument"));
		checkBoxGrid.addChild(checkBoxText, new RowLayout.Data(null, "padding-left: 3px; font-size:12px"));
		composite.addChild(checkBoxGrid, null);
	}

	private void setUpdateTitleCheckBox() {
		String tooltip;
		tooltip = this.canUpdateHeadingTitle ?
				Localization.getString("dialog.renamedocument.tooltip.updateTitleInDocument") :
				Localization.getString("dialog.renamedocument.tooltip.updateTitleInDocumentNotAllowed");
		updateTitleCheckBox.setTooltip(tooltip);
		// Without permission the box is read-only and unchecked; with permission it is editable
		// and checked. For example, updateHeadingTitle=false gives readOnly=true and
		// checked=false.
		updateTitleCheckBox.setReadOnly(!canUpdateHeadingTitle);
		updateTitleCheckBox.setChecked(canUpdateHeadingTitle);
	}

	@Override
	protected IHTMLJsWidget getContent() {
		return pageContainer;
	}

	@Override
	protected IJSCallback getOkCallBack() {
		return new IJSCallback(){
			@Override
			public void callBack() {
				handleRenameDocument();
			}
		};
	}

	protected void handleRenameDocument() {
		// The current navigation scope supplies the project id for the existence check and for
		// navigation, while the move itself uses sourceScope.
		final IScope scope = NavigationControler.getInstance().getCurrentContext().getScope();
		final String name = documentName.getValue();
		final String space = spacesCombo.getSelectedItemData();
		String title = documentTitle.getValue();

		// The checks run in order (title, name, then name format), and the first failure alerts
		// and stops; whitespace-only input counts as empty.
		if(StringUtils.isEmptyTrimmed(title)) {
			JSSharedUtil.alert(Localization.getString("dialog.renamedocument.message.enterDocumentTitle"));
			return;
		}
		if(StringUtils.isEmptyTrimmed(name)){
			JSSharedUtil.alert(Localization.getString("dialog.createNewDocument.message.enterDocumentName"));
			return;
		}
		// Returns null when the name is acceptable; otherwise it returns the message to show.
		String warning = CreateModuleDialogPage.validateModuleName(true, name);
		if(warning != null) {
			JSSharedUtil.alert(warning);
			return;
		}

		// The move is wrapped in a callback so that it runs only once checkIfModuleExists finds no
		// clash, or finds nothing to check.
		IJSCallback moveModuleCallback = new IJSCallback() {
			@Override
			public void callBack() {
				// The name is trimmed for the move, the title is sent as typed, and the checkbox
				// state is read at the moment the move runs.
				modulesService.moveModule(sourceScope, space, name.trim(), title, updateTitleCheckBox.isChecked(), new RPCWidgetCallback<Boolean>(null, pageContainer, false) {
					@Override
					public void callback(Boolean result) {
						// A null or false result counts as failure. The OK button, already
						// disabled by checkIfModuleExists, stays disabled, so after a failed move
						// only Cancel remains.
						if(result != null && result) {
							closeCallBack.callBack();
							navigateAfterFinish(scope.getProjectId(), space, name);
						} else {
							JSSharedUtil.alert(Localization.getString("dialog.renamedocument.renameDocumentError"));
							okButton.setEnabled(false);
						}
					}
				});
			}
		};
		checkIfModuleExists(scope, name, space, moveModuleCallback);
	}

	private void checkIfModuleExists(IScope scope, final String name, final String space, final IJSCallback callback) {
		// OK is disabled for the duration of the check and is re-enabled only when a clashing page
		// is found, so the user can correct the name.
		this.okButton.setEnabled(false);
		// If neither space nor name changed, the document would clash with itself, so the
		// existence check is skipped. For example, moving "Spec" in its own space with the same
		// name goes straight to moveModule, which can still update the title.
		if(StringUtils.areEqual(sourceSpaceName, space) && StringUtils.areEqual(sourceModuleName, name)){
			callback.callBack();
		} else {
			wikiService.pageExist(scope.getProjectId(), space, name.trim(), new RPCRegisteredCallback<Boolean>() {
				@Override
				public void callback(Boolean data) {
					// True means a page with this name already exists in the target space, so the
					// user is told and the move is not sent.
					if (data) {
						okButton.setEnabled(true);
						JSSharedUtil.alert(Localization.getString("validation.documentOrPageExists", name.trim(), space));
					} else {
						callback.callBack();
					}
				}
			});
		}
	}

	private void navigateAfterFinish(String projectId, final String space, String moduleName){
		// Builds the wiki URL hash for the target space and for target, or for the module name
		// when target is null, then refreshes the wiki page list before navigating.
		String urlHash = PortalService.getPortal().createProjectWikiUrlHash(projectId, space, target != null ? target : moduleName, null, null);
		Navigator.getInstance().refreshWikiPages();
		NavigationControler.getInstance().navigate(urlHash);
	}

	@Override
	protected IJSCallback getSaveCallBack() {
		// Returning null means this page provides no save action; it has only OK and Cancel.
		return null;
	}

	@Override
	protected String getTitle() {
		return Localization.getString("dialog.renamedocument.renameDocument");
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
