/*
 * Runs the work item form on the client: it loads one item, a bulk selection, or a template for
 * creating or duplicating an item through the async work item service. It then rebuilds the
 * toolbar, action menus, link blocks and layout to match. Each loader builds a request key, claims
 * it through requestingUri and drops any reply whose key is no longer the requested one, so only
 * the latest request reaches editorDataLoaded or bulkDataLoaded. Saving passes through save2,
 * save3, executeSave and executeSave2. These wait for a pending linked item, let the secure
 * actions delegate set the signed flag, upload changed attachments, and then send a first unforced
 * save that may ask before overwriting. getParameters and setParameters map the form state to and
 * from page parameters, including form_field_ autofill values and a delegated UI callback. The
 * message subscriptions exist only between registered and unregistered, and only for a form
 * outside the second working area.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.alm.builder.web.js.internal.DelegatedUIHelper;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.portal.web.shared.layouts.FieldIdHelper;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.portal.web.shared.layouts.LayoutFilterFactory;
import com.cydevia.alm.portal.web.shared.layouts.PDIPlaceHolder;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.PortalLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.WorkItemsLinkBuilder;
import com.cydevia.alm.shared.dle.toolbar.KeyboardShortcutsDialog;
import com.cydevia.alm.shared.oslc.OslcPreviewPopup;
import com.cydevia.alm.shared.rt.attachments.FullScreenAttachmentPreview;
import com.cydevia.alm.shared.rt.attachments.SingleModelObjectAttachments;
import com.cydevia.alm.shared.tracker.linking.LinkingDecorator;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantConstants;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSDuplicateAction;
import com.cydevia.alm.tracker.web.internal.shared.JSHyperlink;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedOslcItem;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDoc;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.alm.tracker.web.js.internal.editors.JSBulkEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSLinkedWIEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSStatusEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSWorkRecordsEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.attachmentseditor.JSAttachmentsEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.IEditorDataLoader;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.JSCommentsEditor;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.filter.CompiledFiltering;
import com.cydevia.alm.tracker.web.js.internal.linking.FullSaveLinkDecorationContext;
import com.cydevia.alm.tracker.web.js.internal.liveplan.LivePlanFlash;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionWidget;
import com.cydevia.alm.ui.client.forms.extensions.executetest.ExecuteTestExtensionWidget;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.alm.ui.shared.tracker.DuplicateConfiguration;
import com.cydevia.alm.ui.shared.tracker.JSExternallyLinkedWorkItemLoadResult;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.editors.JSDurationEditor;
import com.cydevia.portal.js.editors.JSUIMOEditorFactory;
import com.cydevia.portal.js.internal.RangyErrorCallback;
import com.cydevia.portal.js.internal.RangyErrorHandler;
import com.cydevia.portal.js.internal.SelectProjectAndTypeDialog;
import com.cydevia.portal.js.internal.SettingsDataProvider;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.internal.editors.JSRevisionsEditor;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.IBulkEditModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.js.widgets.ContextHelpMenuItem;
import com.cydevia.portal.js.widgets.LivedocInfoWindow;
import com.cydevia.portal.shared.BulkEditData;
import com.cydevia.portal.shared.BulkResultData;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.ClipboardTool;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuSplitter;
import com.cydevia.reina.web.js.widgets.menu.ContextSubMenu;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.IJSRenderer;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.reina.web.shared.util.Logger;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemPreview extends PreviewForm<JSWorkItem, WorkItemModel, WorkItemLayouter> implements ICustomFieldAccesor{
	
	/**
	 * Style class names generated from WorkItemPreview.css; they resolve to real styles only after
	 * css2 has injected the stylesheet, so callers go through css2 rather than the bundle
	 * directly.
	 */
	public interface CSS extends CssResource {
		String DescriptionPreview();
		String Description();
		String Css();
		String WIInfo();
		String ToolbarPopUpButton();
		String MenuContainer();
	}

	/**
	 * GWT bundle that binds the stylesheet; css2 creates it the first time it is called.
	 */
	protected interface CssBundle extends ClientBundle {
		@ClientBundle.Source("WorkItemPreview.css")
		WorkItemPreview.CSS css();
	}

	/**
	 * Shared by every instance of the form; it stays null until the first css2 call and then holds
	 * the single injected bundle.
	 */
	private static WorkItemPreview.CssBundle CSSB;
	/**
	 * Selection requested for bulk display; null while no bulk request is pending or shown.
	 * displayBulk compares a new selection against it to skip repeats, and
	 * loadBulkDataForRemaining accepts a reply only while this set still equals or contains the
	 * reply's URIs.
	 */
	protected Set<String> requestedUris;
	/**
	 * Result of the last bulk load, holding the selected URIs, the editable subset, per-URI
	 * updated stamps and the item types; bulk save, duplicate, copy and move read it.
	 * clearBulkMode and displayBulkWizard set it back to null.
	 */
	private BulkEditData bulkData;
	/**
	 * Tracks which fields are ticked for a bulk save; initBulkMode builds a new one over the
	 * current form model each time, and getValuesForSave adds the ticked fields to the values
	 * sent.
	 */
	private WIBulkEditModel bulkModel;
	
	/**
	 * Creates the bundle and injects its stylesheet once; every later call returns the same
	 * resource without injecting again, so style names are valid on any call.
	 */
	public static final WorkItemPreview.CSS css2() {
        if(CSSB == null) {
        	CSSB = GWT.create( WorkItemPreview.CssBundle.class );
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
	}

	/**
	 * Bulk wrappers, created per field the first time renderEditor draws that field in bulk mode
	 * and then reused; clearBulkMode, and discardEditors when no model exists, unregister and drop
	 * them.
	 */
	private Map<String, JSBulkEditor> bulkEditors = new HashMap<>();
	/**
	 * Header blocks built in the constructor: this one shows outgoing links and the next one
	 * back-links, both fed by separateLinkedItems.
	 */
	private WIHeaderLinkedWIBlock linkedWIBlock;
	private WIHeaderLinkedWIBlock linkingWIBlock;
	/**
	 * Filled by separateLinkedItems from the linkedWorkItems value: links that are not back-links
	 * go here and back-links into linkingItems; both lists are cleared and refilled on each call,
	 * so they never hold stale entries.
	 */
	private List<JSLinkedWorkItem> linkedItems = new ArrayList<>();
	private List<JSLinkedWorkItem> linkingItems = new ArrayList<>();
	/**
	 * Runs updateButtonStates whenever a field checkbox is toggled in bulk mode, so the save
	 * button follows whether anything is checked; changes to a checkbox's disabled state need no
	 * update.
	 */
	private IBulkEditModel.IBulkListener bulkModelListener;
	private ToolbarButton editInWordButton;
	private JIconAction editInWordHelp;
	private ToolbarButton editInExcellButton;
	private JIconAction editInExcelHelp;
	private ToolbarButton editInModuleButton;
	private LivedocInfoWindow liveDocInfoWindow;
	private LivedocInfoWindow infoIE;
	private HTMLContainer liveDocButtonsContainer;
	private ToolbarPopupButton actionsButton;
	private ContextMenuItem voteItem;
	private ContextMenuItem watchItem;
	private ContextMenuItem openInNewWindowItem;
	private ContextMenuItem keyboardShortcutsItem;
	private KeyboardShortcutsDialog keyboardShortcutsDialog;
	/**
	 * Submenus of the create-linked, create-linking and create-sibling actions; createActionsMenu
	 * builds them empty, and showCreateLinked and showCreateLinking pop the first two up at a page
	 * element.
	 */
	public ContextSubMenu linkedSubmenu2;
	public ContextSubMenu linkingSubmenu2;
	public ContextSubMenu siblingSubmenu2;
	/**
	 * When set, getValuesForSave always sends the model's linkedWorkItems, whether or not they
	 * changed; resetState clears it for every new request key.
	 */
	public boolean addLinked;
	/**
	 * Set by separateLinkedItems when any outgoing link is marked suspect; the following flag is
	 * set when the item has a module URI but is unreferenced; both are reset at the start of every
	 * separation.
	 */
	public boolean dislaySuspectMessage;
	public boolean displayUnmarkedMessage;
	private ToolbarButton customEditButton;
	/**
	 * These subscribers are created once and reused across registrations, so unsubscribe removes
	 * the very instances that subscribe added.
	 */
	private JSClientMessageHandler.ISubscriber<Object> displaySubscriber;
	private JSClientMessageHandler.ISubscriber<MessageCreateWorkItem> createSubscriber;
	private JSClientMessageHandler.ISubscriber<Object> flashLPSubscriber;
	/**
	 * Keeps registered from subscribing twice and unregistered from unsubscribing when nothing was
	 * subscribed.
	 */
	private boolean subscribed;
	/**
	 * True after a type change was loaded and not yet saved; it makes isModified report a change
	 * and makes handleTypeChange send type, status and custom fields; resetState clears it on a
	 * new request key.
	 */
	private boolean typeChange;
	private ContextMenuItem printItem;
	private ContextMenuItem changeTypeMenuItem;
	private ContextSubMenu changeTypeSubmenu;
	private JSEditorModel.DefaultListener commentListener;
	private IJSEditor commentEditor;
	private IJSEditor variantDocumentEditor;
	private IJSEditor featureSelectionEditor;
	private Dialog selectProjectAndType;
	private Dialog credentialsDialog;
	private ContextMenuItem moveMenuItem;
	/**
	 * Two item lists for the same actions button: the full menu for one item and the short bulk
	 * list with duplicate, move, delete, copy ids and copy link; updateButtonStatesAfterDataLoaded
	 * and updateButtonStates swap between them.
	 */
	private ArrayList<IContextMenuItem> normalActionsItems;
	private ArrayList<IContextMenuItem> bulkActionsItems;
	/**
	 * Limits the lossy description warning in warnLossyDescr to once per loaded item;
	 * postDataLoaded resets it.
	 */
	private boolean userWarned;
	private ToolbarButton showCurrentButton;
	private ContextMenuItem duplicateMenuItem;
	private ContextMenuItem deleteMenuItem;
	private ContextMenuItem copyIdsItem;
	private ContextMenuItem copyLinkItem;
	private ContextMenuItem createLinkedItem2;
	private ContextMenuItem createLinkingItem2;
	private ContextMenuItem createSiblingItem2;
	/**
	 * Delegates that receive this form and call back into it: actionsDelegate moves items and
	 * holds the sorting accessor, menuItemsDelegate updates menu entries per item,
	 * richTextEditorDelegate sets up rich text editors and secureActionsDelegate decides on
	 * signing before save.
	 */
	protected WorkItemFormActionsDelegate actionsDelegate;
	private MenuItemsDelegate menuItemsDelegate;
	private RichTextEditorDelegate richTextEditorDelegate;
	private SecureActionsDelegate secureActionsDelegate;
	private WIBulkWizardPage bulkWizardPage;
	/**
	 * Field id to value map parsed from form_field_ page parameters, with type left out; null when
	 * there are none. fillAutoFields writes these values into the model after loading, and
	 * isModified ignores these fields so an untouched prefilled form does not count as changed.
	 */
	protected Map<String, String> autofill;
	/**
	 * Async service proxies shared by all requests this form sends: service for work item loading
	 * and saving, dataService for deleting instances.
	 */
	protected final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));
	protected final PObjectDataServiceAsync dataService = (PObjectDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PObjectDataService.class));
	private HandlerReference extLinksRefreshButtonHandlerReference;
	private RangyErrorCallback rangyCallback;
	private ToolbarButton filterButton;
	private ToolbarSplitter afterActionsSplitter;
	private ToolbarPopupButton customSaveButton;
	/**
	 * True while save2 waits for the last entered linked item; updateSaveButton keeps the save
	 * button disabled the whole time so a second save cannot start.
	 */
	private boolean loadItemInProgress;
	/**
	 * Mirrors whether the loaded item's autoSuspect value is set; updateSaveButton uses it to
	 * choose which save variant is the main button action and which goes into the menu.
	 */
	private boolean autoSuspectTurnedOn;
	/**
	 * Set by whichever save entry the user clicked and written into the saved item's autoSuspect
	 * value by executeSave, replacing any value edited in the form.
	 */
	private boolean doSuspect;
	private ToolbarPopupButton editInModulesButton;
	private ToolbarPopupButton openInExternalModulesButton;
	private LinkingDecorator linkingDecorator;
	/**
	 * Name taken from the ui_callback page parameter; when set, revert reports CANCEL and a
	 * successful create reports CREATE through DelegatedUIHelper, together with
	 * delegatedUIParameters.
	 */
	private String delegatedUICallbackFunction;
	@Nullable
	private Map<String, String> delegatedUIParameters;
	/**
	 * Set by initBulkMode from the restricted flag; it hides the actions button in bulk mode and
	 * is passed to every bulk save.
	 */
	private boolean restrictedBulkMode;
	private final int COPY_LINK_LIMIT = 2000;
	/**
	 * Largest number of ids copyIds will put on the clipboard; read from the init data once, when
	 * the form is constructed.
	 */
	private final int COPY_IDS_LIMIT = InitData.getInstance().maxReferencedWorkItemsForInsert;
	/**
	 * Created on first use by getOslcPopupPanel and then shared by every OSLC row rendered in the
	 * linked items table.
	 */
	@Nullable
	private transient OslcPreviewPopup oslcPopupPanel;
	/**
	 * Last page parameters; registerExtension hands them to an execute-test extension, and
	 * setParameters or updateExecuteTestParameters replace them.
	 */
	@Nullable
	private Map<String, String> executeTestParameters = new HashMap<>();

	/**
	 * Form without a linking decorator, so saving a new item triggers no link action.
	 */
	public WorkItemPreview(boolean underTable, boolean inSecondWorkingArea) {
		this(underTable, inSecondWorkingArea, null);
	}
	
	/**
	 * Builds the delegates, the layouter, the whole toolbar and both link header blocks once;
	 * later loads only change their state. The decorator is kept for executeSave2, which hands
	 * each newly created item to it while it is linking.
	 */
	public WorkItemPreview(boolean underTable, boolean inSecondWorkingArea, LinkingDecorator linkingDecorator) {
		super(underTable, inSecondWorkingArea);
		this.linkingDecorator = linkingDecorator;
		actionsDelegate = new WorkItemFormActionsDelegate(this);
		menuItemsDelegate = new MenuItemsDelegate(this);
		// Gives the rich text delegate access to editors, the item and field models; getEditor
		// here always returns null, so the delegate gets editors only through createEditor.
		richTextEditorDelegate = new RichTextEditorDelegate(new RichTextEditorDelegate.RichTextDataProvider() {
			
			@Override
			public IJSEditor createEditor(String key) {
				return WorkItemPreview.this.createEditor(key);
			}
			
			@Override
			public JSWorkItem getData() {
				return WorkItemPreview.this.getData();
			}
			
			@Override
			public JSEditorModel getFieldModel(String key) {
				return WorkItemPreview.this.getModel().getFieldModel(key);
			}
			
			@Override
			public IJSEditor getEditor(String key) {
				return null;
			}
		});
		secureActionsDelegate = new SecureActionsDelegate();
		
		// The layouter is built here with the same decorator and registered as a child so its
		// lifecycle follows the form.
		this.layouter = new WorkItemLayouter(this, linkingDecorator);
		this.registerChild(this.layouter);
		// A layout change triggers layoutSwitched only after the form has rendered an item, and
		// not while preparePDI sets the layout itself under ignoreLayoutSwitch, which would
		// otherwise re-render halfway through data preparation.
		this.layouter.getModel().addListener(new WorkItemLayouterModel.DefaultListener() {
			@Override
			public void layoutChanged(WorkItemLayouterModel layouterModel) {
				boolean wasAlreadySomethinkRendered = getJDOM() != null && data != null;
				if (!ignoreLayoutSwitch && wasAlreadySomethinkRendered) {
					layoutSwitched();
				}
			}
		});
		
		// Both flags are true, but the override builds its own edit and save buttons and then
		// calls the superclass with both flags false.
		createToolbarButtons(true, true);


		// true builds the outgoing-links block and false the back-links block; both are children
		// so they render and dispose with the form.
		linkedWIBlock=new WIHeaderLinkedWIBlock(true,this);
		registerChild(linkedWIBlock);
		linkingWIBlock=new WIHeaderLinkedWIBlock(false,this);
		registerChild(linkingWIBlock);

		// Only the checked-state change matters: it re-runs updateButtonStates so saving becomes
		// possible once a field is ticked.
		bulkModelListener=new IBulkEditModel.IBulkListener() {
			@Override
			public void checkboxDisabledChanged(String fieldId) {
			}

			@Override
			public void fieldCheckedChanged(String fieldId) {
				updateButtonStates();
			}
		};
		
		// Installs the rich text error callback globally at once; unregistered clears it again.
		createRangyErrorCallback();
		// Printing started from the base form goes to the same print URL as the menu item and the
		// keyboard shortcut.
		super.setPrintCallback(new Runnable() {
            @Override
			public void run() {
                printWorkItem();
            }
        });
	}

	/**
	 * Builds the callback that RangyErrorHandler calls on a rich text selection error: the
	 * save-and-reload choice is offered only when areThereUnsavedChanges is true, the message
	 * wording follows the same test, and reload refreshes the form.
	 */
	protected void createRangyErrorCallback() {
		rangyCallback = new RangyErrorCallback() {
			@Override
			public boolean showSaveButton() {
				return WorkItemPreview.this.areThereUnsavedChanges();
			}

			@Override
			public void save() {
				WorkItemPreview.this.save();
			}

			@Override
			public void reload() {
				WorkItemPreview.this.refresh();
			}

			@Override
			public String getMessage() {
				return showSaveButton() ? Localization.getString("dialog.rangy.messageUnspecific.withChanges") : //$NON-NLS-1$
						Localization.getString("dialog.rangy.messageUnspecific.noChanges"); //$NON-NLS-1$
			}

			@Override
			public String getSaveButtonLabel() {
				return Localization.getString("dialog.rangy.saveAndReload"); //$NON-NLS-1$
			}
		};

		RangyErrorHandler.setCallback(rangyCallback);
	}

	@Override
	public void registered() {
		super.registered();
		if (!inSecondWorkingArea && !subscribed) {
			if (displaySubscriber == null) {
				// Each subscriber is created only when missing, so a form registered again reuses
				// the same instances.
				displaySubscriber = new JSClientMessageHandler.ISubscriber<Object>() {
					@Override
					public void message(Object message) {
						display(message.toString(), null);
					}
				};
			}
			if (createSubscriber == null) {
				createSubscriber = new JSClientMessageHandler.ISubscriber<MessageCreateWorkItem>() {
					@Override
					public void message(MessageCreateWorkItem message) {
						createWorkItem(message);
					}
				};
			}
			if (flashLPSubscriber == null) {
				flashLPSubscriber = new JSClientMessageHandler.ISubscriber<Object>() {
					@Override
					public void message(Object m) {
						// Expects "projectId,workItemId"; for example "P,W-1" displays W-1 of
						// project P read-only, while a message with any other number of parts is
						// ignored.
						String[] message = m.toString().split(","); //$NON-NLS-1$
						if (message != null && message.length == 2) {
							String projectId = message[0];
							String wiId = message[1];
							displayWorkItem(projectId, wiId, null, false, false);
						}
					}
				};
			}
			JSClientMessageHandler.getInstance().subscribe("workitem_selected", displaySubscriber); //$NON-NLS-1$
			JSClientMessageHandler.getInstance().subscribe("create workitem", createSubscriber); //$NON-NLS-1$
			JSClientMessageHandler.getInstance().subscribe(LivePlanFlash.SHOW_WI_TOPIC, flashLPSubscriber);
			this.subscribed=true;
		}
	}
	
	@Override
	public void unregistered() {
		super.unregistered();
		if (subscribed) {
			JSClientMessageHandler.getInstance().unsubscribe("workitem_selected", displaySubscriber); //$NON-NLS-1$
			JSClientMessageHandler.getInstance().unsubscribe("create workitem", createSubscriber); //$NON-NLS-1$
			JSClientMessageHandler.getInstance().unsubscribe(LivePlanFlash.SHOW_WI_TOPIC, flashLPSubscriber);
			this.subscribed=false;
		}
		// Cleared even when no subscription was made, since the constructor installed the callback
		// for every form.
		RangyErrorHandler.clearCallback(rangyCallback);
	}
	
	/**
	 * Ignored in the second working area and when the user refuses to discard pending changes;
	 * otherwise a plain create with no preset values starts.
	 */
	private void createWorkItem(MessageCreateWorkItem message) {
		if (!inSecondWorkingArea && checkDiscardChanges()) {
			createWorkItem2(message.projectId, message.moduleDSPath, message.liveDocPath, message.typeId, false, null, null);
		}
	}
	
	/**
	 * Dispatches to duplicate or plain create. A duplicate is built from the current item, so when
	 * no form model exists yet the editor data is loaded first and the duplicate request is sent
	 * from that load's callback.
	 */
	private void createWorkItem2(final String projectId, final String moduleDSPath,
			final String liveDocCreatePath, final String typeId, boolean duplicate,
			final DuplicateConfiguration duplicateConfiguration, final Map<String, Object> values) {
		if (duplicate) {
			if (model != null) {
				createDuplicateWorkItem(projectId, moduleDSPath, typeId, data, duplicateConfiguration, loadErrorCallback);
			} else {
				// Clearing the key stops loadEditorData from treating the load as already
				// requested, so a fresh request is sent.
				this.editorDataRequestedForUri = null;
				loadEditorData(new IJSCallback() {
					@Override
					public void callBack() {
						createDuplicateWorkItem(projectId, moduleDSPath, typeId, data, duplicateConfiguration, loadErrorCallback);
						// Set again inside the callback because the assignment after the branch
						// runs long before this asynchronous load returns.
						WorkItemPreview.this.duplicate = true;
					}
					
				});
			}
		} else {
			createWorkItem3(projectId, moduleDSPath, liveDocCreatePath, typeId, loadErrorCallback, values);
		}
		
		// Marks the form as duplicating at once; isModified then reports a change and
		// getValuesForSave sends every field of the item.
		this.duplicate = duplicate;
	}
	
	@Override
	protected boolean requestingUri(String uri) {
		boolean result = super.requestingUri(uri);
		if (!result) {
			resetState();
		}
		return result;
	}
	
	@Override
	protected void resetState() {
		super.resetState();
		addLinked = false;
		typeChange = false;
	}
	
	/**
	 * Requests a blank template for a project and type. The request key joins project, module
	 * path, type and role; with no module path "P", "task" and role "r" give
	 * "create_P_null_task_role_r", so an identical repeat is ignored while a change in any part
	 * loads again.
	 */
	public void createWorkItem3(final String projectId, final String moduleDSPath,
			final String liveDocCreatePath, final String typeId,
			RPCCallback<JSWorkItem> loadErrorCallback, final Map<String, Object> values) {
		// The role is stored so setParameters can later detect a role change and reload.
		lastRole = NavigationControler.getInstance().getCurrentContext().getRole();
		final String uri = new StringBuilder("create_").append(projectId).append("_").append(moduleDSPath).append("_")  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				.append(typeId).append("_role_").append(lastRole).toString(); //$NON-NLS-1$
		if (requestingUri(uri)) {
			return;
		}
		
		startProgress();
		service.getWorkitemTemplate(
			projectId,
			typeId,
			liveDocCreatePath,
			null,
			true,
			lastRole,
			new RPCRegisteredCallback<JSWorkItem>(loadErrorCallback) {
				@Override
				public void callback(JSWorkItem data) {
					// A reply is dropped once the form is detached or when another request has
					// replaced this key in the meantime.
					if (!WorkItemPreview.this.isRegisteredWithParents()) {
						return;
					}
					if (WorkItemPreview.this.requestedUri.equals(uri)) {
						executeParentCallback(data);
						WorkItemPreview.this.data = data;
						// A module path places the new item in that document's scope instead of
						// the one the template came with.
						if (moduleDSPath != null) {
							WorkItemPreview.this.data.scope = new DSPathScope(projectId, moduleDSPath, false, false);
						}
						if (values != null) {
							// A hyperlink handed over from a wiki page is taken out of the values,
							// given the first allowed hyperlink role when one exists, and appended
							// to any hyperlinks already supplied, so it reaches the item as an
							// ordinary hyperlinks value.
							JSHyperlink hyperlink = (JSHyperlink)values.remove("hyperlink_from_wiki"); //$NON-NLS-1$
							if (hyperlink != null) {
								IAllowedValues roles = WorkItemPreview.this.data.getAllowedValues("hyperlinks"); //$NON-NLS-1$
								if (roles != null && roles.get() != null && !roles.get().isEmpty()) {
									hyperlink.role = (JSEnumOption)roles.get().get(0);
								}
								List<JSHyperlink> hyperlinks = (List<JSHyperlink>)values.get("hyperlinks"); //$NON-NLS-1$
								if (hyperlinks == null) {
									hyperlinks = new ArrayList<>();
								}
								hyperlinks.add(hyperlink);
								values.put("hyperlinks", hyperlinks); //$NON-NLS-1$
							}
							// Each remaining preset value is written straight into the template
							// before any editor is built from it.
							for (String key : values.keySet()) {
								WorkItemPreview.this.data.setValue(key, values.get(key));
							}
						}
						// Order matters: bulk state is cleared and link blocks rebuilt from the
						// template before editors load and page parameters are announced.
						clearBulkMode();			
						separateLinkedItems(false);
						editorDataLoaded(data);
						fireParamsChanged();
					}
				}
			}
		);
	}
	
	
	/**
	 * Asks the server for a copy of currentData under the chosen duplicate configuration. The
	 * request key has the same format as a plain create, so a create and a duplicate for the same
	 * project, path, type and role share one key.
	 */
	private void createDuplicateWorkItem(final String projectId, final String moduleDSPath, final String typeId, final JSWorkItem currentData, DuplicateConfiguration duplicateConfiguration, RPCCallback<JSWorkItem> loadErrorCallback) {
		lastRole = NavigationControler.getInstance().getCurrentContext().getRole();
		final String uri = new StringBuilder("create_").append(projectId).append("_").append(moduleDSPath).append("_")  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				.append(typeId).append("_role_").append(lastRole).toString(); //$NON-NLS-1$
		if (requestingUri(uri)) {
			return;
		}		
		startProgress();
		this.service.getDuplicateWorkitemTemplate(
			projectId,
			typeId,
			currentData.getUri(),
			duplicateConfiguration, 
			null,
			lastRole,
			new RPCRegisteredCallback<JSWorkItem>(loadErrorCallback) {
				@Override
				public void callback(JSWorkItem data) {
					if (!WorkItemPreview.this.isRegisteredWithParents()) {
						return;
					}
					if (WorkItemPreview.this.requestedUri.equals(uri)) {
						executeParentCallback(data);
						WorkItemPreview.this.data = data;
						// Without a module path, the copy gets a project scope only when the
						// target project differs from the current context's project; otherwise it
						// keeps the scope the server returned.
						if (moduleDSPath != null) {
							WorkItemPreview.this.data.scope = new DSPathScope(projectId, moduleDSPath, false, false);
						} else if (projectId != null) {
							IScope currentScope = NavigationControler.getInstance().getCurrentContext().getScope();
							if (currentScope == null || !projectId.equals(currentScope.getProjectId())) {
								WorkItemPreview.this.data.scope = new ProjectScope(projectId);
							}
						}
						clearBulkMode();			
						separateLinkedItems(false);
						editorDataLoaded(data);
						fireParamsChanged();
						// Once the copy is loaded, a lossy description triggers a warning when the
						// form is in a document scope.
						warnLossyDescrDuplicate((JSText)WorkItemPreview.this.data.getValue("description")); //$NON-NLS-1$
					}
				}
			}
		);
	}
	
	/**
	 * Duplicate driven by an action whose target scope supplies project and path; the copy is
	 * placed in a document scope only when that path is a modules path.
	 */
	public void createDuplicateWorkItem(final JSDuplicateAction duplicateAction, final JSWorkItem currentData, RPCCallback<JSWorkItem> callBack) {
		final IScope scope = duplicateAction.targetScope;
		lastRole = NavigationControler.getInstance().getCurrentContext().getRole();
		// Same key format as the other create paths, built from the action's target scope and type
		// id.
		final String uri = new StringBuilder("create_").append(scope.getProjectId()).append("_").append(scope.getDSPath()).append("_")  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				.append(duplicateAction.type.id).append("_role_").append(lastRole).toString(); //$NON-NLS-1$
		if (requestingUri(uri)) {
			return;
		}		
		startProgress();
		this.service.getDuplicateWorkitemTemplate2(duplicateAction, currentData.getUri(), lastRole,
			new RPCRegisteredCallback<JSWorkItem>(callBack) {
				@Override
				public void callback(JSWorkItem data) {
					if (!WorkItemPreview.this.isRegisteredWithParents()) {
						return;
					}
					if (WorkItemPreview.this.requestedUri.equals(uri)) {
						executeParentCallback(data);
						WorkItemPreview.this.data = data;
						if (PortalService.getPortal().isModulesPath(scope.getDSPath())) {
							WorkItemPreview.this.data.scope = new DSPathScope(scope.getProjectId(), scope.getDSPath(), false, false);
						}
						clearBulkMode();			
						separateLinkedItems(false);
						editorDataLoaded(data);
						fireParamsChanged();
						warnLossyDescrDuplicate((JSText)WorkItemPreview.this.data.getValue("description")); //$NON-NLS-1$
					}
				}
			}
		);
	}
    
    @Override
    protected void createToolbarButtons(boolean createEditButton, boolean createSaveButton) {
        // Edit button owned by this form; updateButtonStates disables it without rights or while
        // already editing, and it is hidden in create mode.
        customEditButton = new ToolbarButton(Localization.getString("definition.edit"), "/cydevia/ria/images/actions/edit.gif",
                 Localization.getString("form.workitem.button.edit.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                edit();
            }
        }, false);
        toolbar.addControl(customEditButton);
        
        createActionsMenu();
        // The actions button starts with the single-item menu; bulk and baseline views swap in the
        // shorter bulk list later.
        actionsButton = new ToolbarPopupButton(null, "/cydevia/ria/images/actions/actions.png",
                Localization.getString("definition.actions"), normalActionsItems, null);
        toolbar.addControl(actionsButton);
        
        afterActionsSplitter = new ToolbarSplitter();
        toolbar.addControl(afterActionsSplitter);
        
        String tooltip;
        // Only the tooltip text differs between Mac and other platforms.
        if (JSUtil.isMacPlatform) {
            tooltip = Localization.getString("form.workitem.button.save.tooltipOnMac");
        } else {
            tooltip = Localization.getString("form.workitem.button.save.tooltip");
        }
        // The click handler given here does nothing; updateSaveButton replaces it with a plain
        // save or a suspect save depending on the item's autoSuspect value.
        customSaveButton = new ToolbarPopupButton(Localization.getString("definition.save"), "/cydevia/ria/images/actions/save.gif",
                tooltip, null, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        
                    }
                });
        toolbar.addControl(customSaveButton);
        
        super.createToolbarButtons(false, false);
        
        showCurrentButton = new ToolbarButton(Localization.getString("form.workitem.button.showcurrent.label"),
                 "/cydevia/ria/images/fixed_revision.gif", Localization.getString("form.workitem.button.showcurrent.tooltip"),
                 new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                showCurrent();
            }
        }, true);
        // Hidden until a versioned item is shown outside a baseline; clicking reloads the current
        // version.
        showCurrentButton.setVisible(false);
        showCurrentButton.setDisabled(false);
        toolbar.addControl(showCurrentButton);
        
        // Holds the document buttons as raw HTML that updateLiveDocButtons rebuilds after their
        // states change.
        liveDocButtonsContainer = new HTMLContainer();
        liveDocButtonsContainer.setStyles("height:auto;");
        createLiveDocButtons();
        toolbar.addControl(liveDocButtonsContainer);
        
        createQuickScrollLinks();
        
        addHistoryInfoPanel();
        
        createFilterButton();
        
        createHistoryButton();
        
        toolbar.addWidget(new ToolbarSplitter());
        
        createIteratorButtons();
        createMultiActionButton();
        
        // Sets the initial states while no item is loaded, when most actions are disabled.
        updateButtonStates();
    }
    
    /**
     * A click flips the lite form: turnLiteForm toggles the layouter filter and stores the choice
     * in navigation. The initial toggle state comes from the current context's filtering setting.
     */
    private void createFilterButton() {
        filterButton = new ToolbarButton(null, "/cydevia/ria/images/control/filtering.png",
                Localization.getString("form.workitem.button.filterOn.label"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                boolean isEnabled = layouter.getModel().isFilterEnabled();
                turnLiteForm(!isEnabled);
            }
        }, false);
        
        filterButton.setToggle(NavigationControler.getInstance().getCurrentContext().isPDIFilteringChecked());
        
        toolbar.addWidget(filterButton);
    }
    
    /**
     * Refresh button with a menu that depends on placement: open in a new window under a table or
     * in the second working area, restore to table view for a standalone form, plus help and
     * keyboard shortcuts in every placement. The button itself refreshes the form.
     */
    private void createMultiActionButton() {
        ArrayList<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
        
        if (underTable || inSecondWorkingArea) {
            openInNewWindowItem = new ContextMenuItem(Localization.getString("form.workitem.button.openInNewWindow.label"),
                    "/cydevia/ria/images/actions/openInNewWindow.png", null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    if (data != null) {
                        // Opens the item's portal anchor in a new window; nothing happens when no
                        // item is loaded or no link can be built.
                        PortalLink link = data.linkCreator(ClientUiContext.getInstance()).create();
                        if (link != null) {
                            JSUtil.openInNewWindow("#" + link.toEncodedAnchor(), null);
                        }
                    }
                }
            });
            
            items.add(openInNewWindowItem);
        }
        
        if (!underTable && !inSecondWorkingArea) {
            items.add(new ContextMenuItem(Localization.getString("form.workitem.button.restore.label"),
                    "/cydevia/ria/images/actions/restoreMaximize.png", null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    // Navigates to the table view with this item selected, keeping the current
                    // baseline; project and id fall back to empty strings when nothing is loaded.
                    String urlHash = PortalService.getPortal().createWorkItemUnderTableUrlHash(getWIProjectId(), getDisplayedWIId(),
                            BaselineHelper.getBaseline());
                    NavigationControler.getInstance().navigate(urlHash);
                }
            }));
        }
        
        items.add(new ContextHelpMenuItem("item_preview"));
        
        keyboardShortcutsItem = new ContextMenuItem(Localization.getString("form.workitem.button.keyboardShortcuts.label"), null, null,
                new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // A new dialog is built on every click.
                keyboardShortcutsDialog = new KeyboardShortcutsDialog(UiContextFactory.getInstance());
                keyboardShortcutsDialog.show();
            }
        });
        items.add(keyboardShortcutsItem);
        
        ToolbarPopupButton multiAction = new ToolbarPopupButton(null, "/cydevia/ria/images/actions/refreshBtn.png",
                Localization.getString("form.button.refresh.label"), items, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                refresh();
            }
        });
        
        toolbar.addWidget(multiAction);
    }
    
    /**
     * Builds both action lists once. Duplicate, move and delete go into both lists; copy ids and
     * copy link only into the bulk list; vote, watch, print, change type and the three create
     * submenus only into the single-item list. Move is added only when modules may be used, so
     * moveMenuItem can stay null.
     */
    private void createActionsMenu() {
        normalActionsItems = new ArrayList<IContextMenuItem>();
        bulkActionsItems = new ArrayList<IContextMenuItem>();
        
        voteItem = new ContextMenuItem(Localization.getString("form.workitem.button.vote.label"), "/cydevia/ria/images/actions/vote.png",
                Localization.getString("form.workitem.button.vote.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (data == null) {
                    return;
                }
                startProgressWindow();
                // Toggles the vote: an existing vote is removed, otherwise one is added for the
                // current user; both paths end in the same callback, which refreshes the form to
                // reload the vote flags.
                if (data.hasVoted) {
                    service.unvoteWorkitem(data.getUri(), NavigationControler.getInstance().getCurrentUser().getId(),
                            getVoteCallback());
                } else {
                    service.voteWorkitem(data.getUri(), NavigationControler.getInstance().getCurrentUser().getId(),
                            getVoteCallback());
                }
            }
        });
        normalActionsItems.add(voteItem);
        
        watchItem = new ContextMenuItem(Localization.getString("form.workitem.button.watch.label"), "/cydevia/ria/images/actions/watch.png",
                Localization.getString("form.workitem.button.watch.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Watch is hidden whenever no item is loaded and the actions button is disabled
                // without data, so this handler runs with an item present.
                startProgressWindow();
                if (data.hasWatched) {
                    service.stopWatchingWorkitem(data.getUri(),
                            NavigationControler.getInstance().getCurrentUser().getId(), getWatchCallback());
                } else {
                    service.doWatchWorkitem(data.getUri(), NavigationControler.getInstance().getCurrentUser().getId(),
                            getWatchCallback());
                }
            }
        });
        normalActionsItems.add(watchItem);
        
        printItem = new ContextMenuItem(Localization.getString("form.workitem.button.print.label"), "/cydevia/ria/images/control/print.gif",
                Localization.getString("form.workitem.button.print.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                printWorkItem();
            }
        });
        normalActionsItems.add(printItem);
        
        normalActionsItems.add(new ContextMenuSplitter());
        
        changeTypeMenuItem = new ContextMenuItem(Localization.getString("form.workitem.button.changetype.label"),
                "/cydevia/ria/images/actions/change_type.gif", Localization.getString("form.workitem.button.changetype.tooltip"), null);
        // Starts empty; updateWorkflowActionsMenu fills it with every allowed type except the
        // current one.
        changeTypeSubmenu = new ContextSubMenu(new ArrayList<IContextMenuItem>());
        changeTypeMenuItem.setSubMenu(changeTypeSubmenu);
        normalActionsItems.add(changeTypeMenuItem);
        
        duplicateMenuItem = new ContextMenuItem(Localization.getString("form.workitem.button.duplicate.label"),
                "/cydevia/ria/images/actions/duplicate_other.gif", Localization.getString("form.workitem.button.duplicate.tooltip"),
                new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                doDuplicate();
            }
        });
        normalActionsItems.add(duplicateMenuItem);
        bulkActionsItems.add(duplicateMenuItem);
        
        if (Workbench.getInstance().getInitData().canUseModules) {
            moveMenuItem = new ContextMenuItem(Localization.getString("form.workitem.button.move.label"),
                    "/cydevia/ria/images/actions/move_workitem.png", Localization.getString("form.workitem.button.move.tooltip"),
                    new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    actionsDelegate.moveWorkItems();
                }
            });
            normalActionsItems.add(moveMenuItem);
            bulkActionsItems.add(moveMenuItem);
        }
        
        deleteMenuItem = new ContextMenuItem(Localization.getString("form.button.delete.label"),
                "/cydevia/ria/images/actions/delete.gif", Localization.getString("form.button.delete.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Delete runs only after the user agrees to discard pending changes.
                if (checkDiscardChanges())
                    delete();
            }
        });
        normalActionsItems.add(deleteMenuItem);
        bulkActionsItems.add(deleteMenuItem);
        
        copyIdsItem = new ContextMenuItem(Localization.getString("form.workitem.button.copyids.label"), "/cydevia/ria/images/actions/copy.gif",
                Localization.getString("form.workitem.button.copyids.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                copyIds(null);
            }
        });
        // Copy ids and copy link pass null, which makes extractUris use the displayed items.
        bulkActionsItems.add(copyIdsItem);
        
        copyLinkItem = new ContextMenuItem(Localization.getString("form.workitem.button.copylink.label"), "/cydevia/ria/images/actions/copy.gif",
                Localization.getString("form.workitem.button.copylink.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                copyLink(null);
            }
        });
        bulkActionsItems.add(copyLinkItem);
        
        createSiblingItem2 = new ContextMenuItem(Localization.getString("form.workitem.button.createSiblingWI.label"),
                "/cydevia/ria/images/actions/slibing_wi.gif", null, null);
        // The three create submenus start empty here and are popped up by showCreateLinked and
        // showCreateLinking.
        siblingSubmenu2 = new ContextSubMenu(new ArrayList<IContextMenuItem>());
        createSiblingItem2.setSubMenu(siblingSubmenu2);
        normalActionsItems.add(createSiblingItem2);
        
        createLinkedItem2 = new ContextMenuItem(Localization.getString("form.workitem.button.createLinkedWI.label"),
                "/cydevia/ria/images/actions/linked_wi.gif", Localization.getString("form.workitem.button.createLinkedWI.tooltip"), null);
        linkedSubmenu2 = new ContextSubMenu(new ArrayList<IContextMenuItem>());
        createLinkedItem2.setSubMenu(linkedSubmenu2);
        normalActionsItems.add(createLinkedItem2);
        
        createLinkingItem2 = new ContextMenuItem(Localization.getString("form.workitem.button.createLinkingWI.label"),
                "/cydevia/ria/images/actions/linking_wi.gif", Localization.getString("form.workitem.button.createLinkingWI.tooltip"), null);
        linkingSubmenu2 = new ContextSubMenu(new ArrayList<IContextMenuItem>());
        createLinkingItem2.setSubMenu(linkingSubmenu2);
        normalActionsItems.add(createLinkingItem2);
    }
    
    /**
     * Displays the item's URI without a revision, which switches a historical view to the current
     * version.
     */
    protected void showCurrent() {
        if (data != null) {
            display(data.getUri(), null);
        }
    }
    
    /**
     * Each scroll button first turns the lite filter off when it is on, so the full layout is
     * shown before scrolling to comments, links or attachments; a fixed blank spacer follows the
     * three buttons.
     */
    private void createQuickScrollLinks() {
        IJSCallback actionBeforeScrolling = new IJSCallback() {
            @Override
            public void callBack() {
                if (layouter.getModel().isFilterEnabled()) {
                    turnLiteForm(false);
                }
            }
        };
        
        createScrollToCommentsButton(actionBeforeScrolling, "comments");
        createScrollToLinksButton(actionBeforeScrolling, "linkedWorkItems", "linkedRevisions", "hyperlinks");
        createScrollToAttachmentsButton(actionBeforeScrolling, "attachments");
        HTMLContainer blankSpace = new HTMLContainer();
        blankSpace.setStyles("width:20px;");
        blankSpace.setHTMLContent("&nbsp;&nbsp;");
        toolbar.addWidget(blankSpace);
    }
    
    /**
     * The field works as a marker: any non-null value means on, and updateSaveButton reads it that
     * way.
     */
    protected void setAutoSuspect(boolean b) {
        if (b) {
            data.setValue("autoSuspect", "autoSuspect");
        } else {
            data.setValue("autoSuspect", null);
        }
    }
    
    /**
     * Renders all document buttons into one table row, with help icons beside the Word and Excel
     * buttons. The container holds a static copy of their HTML, so this has to run after their
     * visibility, labels and parameters have been updated.
     */
    private void updateLiveDocButtons() {
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendTable("0", "0", null, "width:110px");
        builder.appendHTML("<tr><td>");
        editInModuleButton.render(builder);
        builder.appendHTML("</td><td>");
        editInModulesButton.render(builder);
        builder.appendHTML("</td><td>");
        openInExternalModulesButton.render(builder);
        builder.appendHTML("</td><td>");
        editInWordButton.render(builder);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", null, "padding-left:2px", null);
        editInWordHelp.render(builder);
        builder.appendHTML("</td><td>");
        editInExcellButton.render(builder);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", null, "padding-left:2px", null);
        editInExcelHelp.render(builder);
        builder.appendHTML("</td></tr></table>");
        liveDocButtonsContainer.setHTMLContent(builder.toString());
    }
    
    /**
     * Scroll buttons are hidden while history is shown; the attachments button is also hidden in
     * bulk mode. Each button is checked for null since the superclass may not have created it.
     */
    private void updateToolbarScrollButtons() {
        final boolean isHistory = isHistoryShown();
        
        if (scrollToCommentsButton != null) {
            scrollToCommentsButton.setVisible(!isHistory);
        }
        
        if (scrollToLinksButton != null) {
            scrollToLinksButton.setVisible(!isHistory);
        }
        
        if (scrollToAttachmentsButton != null) {
            scrollToAttachmentsButton.setVisible(!isHistory && !isBulkMode());
        }
    }
    
    /**
     * Reads the status and type choices from the form model when editors exist and from the raw
     * item otherwise. It rebuilds the change-type submenu from the allowed types, leaving out the
     * current one, or empties and disables it when type is read-only.
     */
    private void updateWorkflowActionsMenu() {
        final List<IContextMenuItem> actionList = new ArrayList<IContextMenuItem>();
        IAllowedValues workFlowActions = null;
        IAllowedValues types = null;
        JSEnumOption actualType = null;
        if (model != null) {
            JSEditorModel<?> fieldModel = model.getFieldModel("status");
            if (fieldModel != null) {
                workFlowActions = fieldModel.getAllowedValues();
            }
            fieldModel = model.getFieldModel("type");
            if (fieldModel != null) {
                types = fieldModel.getAllowedValues();
                actualType = (JSEnumOption) fieldModel.getData();
            }
        } else {
            workFlowActions = data.getAllowedValues("status");
            types = data.getAllowedValues("type");
            actualType = (JSEnumOption) data.getValue("type");
        }
        
        if (workFlowActions != null && workFlowActions.get() != null && workFlowActions.get().size() > 1) {
            if (!data.isReadOnly("status")) {
                
                // Entries after the first allowed status value become workflow menu items.
                ArrayList<JSWorkflowAction> workFlowActionsList = new ArrayList<JSWorkflowAction>((List) workFlowActions.get().subList(1,
                        workFlowActions.get().size()));
                for (final JSWorkflowAction workflowAction : workFlowActionsList) {
                    actionList.add(createWorkFlowMenuAction(workflowAction));
                }
            }
        }
        if (changeTypeSubmenu != null && !isFieldReadOnly("type")) {
            
            List<IContextMenuItem> typeList = new ArrayList<IContextMenuItem>();
            if (types != null && types.get() != null) {
                ArrayList<JSEnumOption> typesList = (ArrayList<JSEnumOption>) (List) types.get();
                for (final JSEnumOption type : typesList) {
                    // The current type is left out, so three allowed types give two entries;
                    // disabled options are still listed.
                    if (!type.equals(actualType)) {
                        typeList.add(createTypeMenuAction(type));
                    }
                }
            }
            
            changeTypeMenuItem.setDisabled(false);
            
            changeTypeSubmenu.setItems(typeList);
        } else {
            if (changeTypeMenuItem != null) {
                changeTypeMenuItem.setDisabled(true);
            }
            if (changeTypeSubmenu != null) {
                changeTypeSubmenu.setItems(Collections.<IContextMenuItem> emptyList());
            }
        }
        
        // Rerun so the action and menu states reflect the rebuilt submenu.
        updateButtonStatesAfterDataLoaded();
    }
    
    /**
     * Label and icon come from the renderer registered for the action; clicking applies it through
     * handleMenuWFAction.
     */
    private ContextMenuItem createWorkFlowMenuAction(final JSWorkflowAction item) {
        IJSRenderer renderer = JSRendererFactory.getInstance().getRenderer(item);
        final ContextMenuItem menu = new ContextMenuItem(renderer.getLabel(item), renderer.getIconUrl(item), null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleMenuWFAction(item);
            }
        });
        return menu;
    }
    
    /**
     * A disabled option stays in the menu but greyed out, with its disabled message as tooltip.
     */
    private ContextMenuItem createTypeMenuAction(final JSEnumOption option) {
        IJSRenderer renderer = JSRendererFactory.getInstance().getRenderer(option);
        final ContextMenuItem menu = new ContextMenuItem(renderer.getLabel(option), renderer.getIconUrl(option),
                option.getDisabledMessage(), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handleMenuTypeAction(option);
            }
        });
        if (option.isDisabled()) {
            menu.setDisabled(true);
        }
        return menu;
        
    }
    
    @Override
    protected void createHistoryButton() {
        this.historyButton = new ToolbarButton(null, "/cydevia/ria/images/control/history.png", Localization.getString("definition.history"),
                new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        if (WorkItemPreview.this.historyButton.isToggle()) {
                            WorkItemPreview.this.showContent(true, true);
                        } else {
                            WorkItemPreview.this.displayHistory();
                        }
                    }
                }, false, "#");
        this.toolbar.addWidget(this.historyButton);
    }
    
    /**
     * Changes the type either for the whole bulk selection, by reloading bulk data with the new
     * type, or for one item, by loading editor data prepared for that type. Nothing happens
     * without an item or when the user keeps pending changes.
     */
    protected void handleMenuTypeAction(final JSEnumOption type) {
        actionsButton.hide();
        if (data == null || !checkDiscardChanges()) {
            return;
        }
        
        if (isBulkMode()) {
            loadBulkDataForRemaining(null, type, false);
        } else {
            
            final String uri = data.getUri();
            lastRole = NavigationControler.getInstance().getCurrentContext().getRole();
            // The key joins type id, item URI and role, so a repeat of the same type change is
            // ignored, while switching to another type replaces the key and makes any earlier
            // reply stale.
            final String extendedUri = "type_" + type.id + uri + "_role_" + lastRole;
            if (JSSharedUtil.areEqual(editorDataRequestedForUri, extendedUri)) {
                return;
            }
            editorDataRequestedForUri = extendedUri;
            startProgress();
            service.loadEditorDataForTypeChange(uri, type, lastRole,
                    new RPCRegisteredCallback<JSWorkItem>(loadErrorCallback) {
                        @Override
                        public void callback(final JSWorkItem wi) {
                            // Three checks drop the reply when the form is detached, a newer type
                            // change was requested, or another item is shown now.
                            if (!isRegisteredWithParents()) {
                                return;
                            }
                            if (!extendedUri.equals(editorDataRequestedForUri)) {
                                return;
                            }
                            if (!uri.equals(requestedUri)) {
                                return;
                            }
                            // A type change may leave no status; the first allowed one is then
                            // used so the form has a workflow state.
                            if (wi.getValue("status") == null) {
                                IAllowedValues allowedValues = wi.getAllowedValues("status");
                                if (allowedValues != null && allowedValues.get() != null && !allowedValues.get().isEmpty()) {
                                    wi.setValue("status", allowedValues.get().get(0));
                                }
                            }
                            
                            // Set before loading so isModified and getValuesForSave already treat
                            // type, status and custom fields as changed.
                            typeChange = true;
                            editorDataLoaded(wi);
                            model.setIgnoreRequiredOnCheck(null);
                            
                            String msg = Localization.getString("form.workitem.message.typeChangeWarning");
                            
                            if (wi.typeChangeResetedWF) {
                                msg += "\n\n" + Localization.getString("form.workitem.message.typeChangeWorkflowInfo");
                            }
                            
                            final String finalMsg = msg;
                            // The warning is queued at 100 ms, after the synchronous re-render
                            // below, and adds workflow information when the server reset the
                            // workflow.
                            JSContext.setJSTimeout(new IJSCallback() {
                                @Override
                                public void callBack() {
                                    JSSharedUtil.alert(finalMsg);
                                }
                            }, 100);
                            
                            renderForm();
                            JSWorkflowAction wfAction = (JSWorkflowAction) wi.getValue("status");
                            // A selected workflow action that is not a plain status is announced
                            // again so dependent editors react to it.
                            if (wfAction != null && !wfAction.isStatus()) {
                                model.fireDataChanged("status");
                            }
                            showContent(true, true);
                            // Queued at 200 ms, after the warning, so the menus are rebuilt from
                            // the new editors.
                            JSContext.setJSTimeout(new IJSCallback() {
                                @Override
                                public void callBack() {
                                    updateWorkflowActionsMenu();
                                }
                            }, 200);
                        }
                    });
        }
    }
    
    @Override
    protected void editorDataLoaded(JSWorkItem data) {
        if (!isRegisteredWithParents()) {
            return;
        }
        
        if (JSEditorEnum.JSTextEditor == data.getEditorEnum("title")) {
            data.setEditorEnum("title", JSEditorEnum.JSTitleEditor);
        }
        
        this.data = data;
        
        if (isCreateMode()) {
            // The comment listener is removed before the editor is dropped so the old editor no
            // longer reaches this form.
            if (commentEditor != null) {
                commentEditor.getModel().removeListener(commentListener);
                commentEditor = null;
            }
            if (variantDocumentEditor != null) {
                variantDocumentEditor = null;
            }
            if (featureSelectionEditor != null) {
                featureSelectionEditor = null;
            }
        }
        
        super.editorDataLoaded(data);
        fillAutoFields();
        
        if (isCreateMode() && model != null) {
            model.fireDataChanged("status");
        }
    }
    
    /**
     * Applies a workflow action by putting it into the status field and entering edit mode.
     * Without a form model the editor data is loaded first and the method runs again from the
     * callback with the same action.
     */
    private void handleMenuWFAction(final JSWorkflowAction selectedAction) {
        if (!canEdit()) {
            return;
        }
        // Refused while attachments await upload; the check shows its own alert.
        if (!checkAddedOrUpdatedAttachments()) {
            return;
        }
        
        // Edit controls are disabled right away so the action cannot be started again during the
        // load.
        editMode = true;
        dissableEditAndWorkFlowActions(true);
        
        if (model == null) {
            loadEditorData(new IJSCallback() {
                
                @Override
                public void callBack() {
                    handleMenuWFAction(selectedAction);
                }
            });
            
            return;
        }
        
        JSEditorModel editorModel = model.getFieldModel("status");
        editorModel.setData(selectedAction);
        edit();
    }
    
    @Override
    protected void layoutSwitched() {
        super.layoutSwitched();
        renderForm();
    }
    
    @Override
    protected void renderForm() {
        if (!checkAddedOrUpdatedAttachments()) {
            return;
        }
        super.renderForm();
        filterButton.setVisible(true);
        updateToolbarScrollButtons();
        
        // Outside Chrome, edit mode focuses the title 200 ms later; any failure, such as a missing
        // title editor, is ignored.
        if (editMode && !JSUtil.isChrome) {
            JSContext.setJSTimeout(new IJSCallback() {
                
                @Override
                public void callBack() {
                    try {
                        if (data != null) {
                            IJSEditor title = getEditor("title");
                            title.focus();
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }, 200);
        }
    }
    
    /**
     * Creates every document button once and registers each as a child. Under MSIE the Word and
     * Excel buttons get no click handler here; updateButtonStatesAfterDataLoaded gives them inline
     * onclick parameters instead.
     */
    private void createLiveDocButtons() {
        editInWordButton = new ToolbarButton(Localization.getString("form.workitem.button.editInWord.label"), null,
                Localization.getString("form.workitem.button.editInWord.tooltip"), JSUtil.isMSIE ? null : new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        showLiveDocInfo(true);
                    }
                }, false);
        registerChild(editInWordButton);
        editInWordHelp = new JIconAction("/cydevia/ria/images/control/preview/help_wi_preview.gif", new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                showLiveDocInfo(true);
            }
        }, null, Localization.getString("definition.help"), false);
        registerChild(editInWordHelp);
        editInExcellButton = new ToolbarButton(Localization.getString("form.workitem.button.editInExcel.label"), null,
                Localization.getString("form.workitem.button.editInExcel.tooltip"), JSUtil.isMSIE ? null : new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        showLiveDocInfo(false);
                    }
                }, false);
        registerChild(editInExcellButton);
        editInExcelHelp = new JIconAction("/cydevia/ria/images/control/preview/help_wi_preview.gif", new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                showLiveDocInfo(false);
            }
        }, null, Localization.getString("definition.help"), false);
        registerChild(editInExcelHelp);
        String label = getEditInModuleButtonLabel();
        editInModuleButton = new ToolbarButton(label, "/cydevia/ria/images/details/document.png", null,
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        openInModule();
                    }
                }, false, "#");
        registerChild(editInModuleButton);
        editInModulesButton = new ToolbarPopupButton(getEditInModuleButtonLabel(), "/cydevia/ria/images/details/document.png", null,
                new ArrayList(), new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        openInModule();
                    }
                }, "#", false);
        registerChild(editInModulesButton);
        editInModulesButton.setCancelHideWhenMiddleMouse(true);
        openInExternalModulesButton = new ToolbarPopupButton(Localization.getString("form.workitem.button.openInDocument.label"),
                "/cydevia/ria/images/details/document.png", null, new ArrayList(), null);
        registerChild(openInExternalModulesButton);
    }
    
    /**
     * New-style modules get "open in document" wording; others get "edit in module" wording.
     */
    private String getEditInModuleButtonLabel() {
        boolean newModule = isNewModule();
        if (newModule) {
            return Localization.getString("form.workitem.button.openInDocument.label");
        }
        return Localization.getString("form.workitem.button.editInModule.label");
    }
    
    /**
     * False when no item is loaded; otherwise asks the portal whether the item's module path is a
     * new-style module scope.
     */
    public boolean isNewModule() {
        if (data != null) {
            if (PortalService.getPortal().isNewModuleScope(
                    new DSPathScope(data.projectId, data.moduleDSPath, false, false))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     *
     * @param projectId - (nullable)
     * @param type - (nullable)
     * @param values - custom static values
     * @param isInSecondWorkingArea
     */
    public void createWorkItem(String projectId, String type, final Map<String, Object> values, boolean isInSecondWorkingArea) {
        // The lite filter state is synced from the current context before anything loads.
        updateLayouter(NavigationControler.getInstance().getCurrentContext());
        
        // A missing project or type opens the selection wizard; otherwise the template is
        // requested directly without a module path.
        if (JSSharedUtil.isEmptyString(projectId) || JSSharedUtil.isEmptyString(type)) {
            showSelectProjectAndTypeWizard(projectId, type, values, isInSecondWorkingArea);
        } else {
            createWorkItem3(projectId, null, null, type, null, values);
        }
    }
    
    @Override
    public void revert() {
        if (isCreateMode() && inSecondWorkingArea) {
            if (checkDiscardChanges()) {
                Workbench.getInstance().hideSecondWorkingArea();
                Workbench.getInstance().workItemCreationCanceled();
            }
        } else {
            super.revert();
        }
        if (delegatedUICallbackFunction != null) {
            DelegatedUIHelper.executeCallback(delegatedUICallbackFunction, DelegatedUIHelper.Action.CANCEL, null, null, delegatedUIParameters);
        }
    }
    
    /**
     * Switches to bulk mode with the given data without building bulk editors.
     */
    protected void initLightBulkMode(BulkEditData bulkEditData) {
        bulkMode = true;
        bulkData = bulkEditData;
    }
    
    /**
     * Opens the project and type dialog for duplicating. Its OK callback builds a duplicate
     * template in the form for editing, while its save callback duplicates at once on the server.
     * The dialog starts from the item's project, then the form scope's, and falls back to a
     * project group scope when neither exists.
     */
    protected void doDuplicate() {
        if (selectProjectAndType != null) {
            unRegisterChild(selectProjectAndType);
        }
        SelectProjectAndTypeDialog.ICallback okCcallback = new SelectProjectAndTypeDialog.ICallback() {
            @Override
            public void finished(String projectId, String moduleDSPath, String type, DuplicateConfiguration duplicateConfiguration) {
                selectProjectAndType.close();
                createWorkItem2(projectId, moduleDSPath, null, type, true, duplicateConfiguration, null);
                cleanUpSelectProjectAndTypeWizard();
            }
            
            @Override
            public void canceled() {
                if (inSecondWorkingArea) {
                    Workbench.getInstance().hideSecondWorkingArea();
                    Workbench.getInstance().workItemCreationCanceled();
                }
                cleanUpSelectProjectAndTypeWizard();
            }
        };
        
        SelectProjectAndTypeDialog.ICallback saveCallback = new SelectProjectAndTypeDialog.ICallback() {
            
            @Override
            public void finished(String projectId, String moduleDSPath, String type, DuplicateConfiguration duplicateConfiguration) {
                immediateDuplicate(projectId, moduleDSPath, type, duplicateConfiguration);
            }
            
            @Override
            public void canceled() {
            }
        };
        
        String projectId = null;
        IScope scope = null;
        if (data != null && data.getProject() != null) {
            projectId = data.getProject().getId();
        }
        if (projectId == null && this.scope != null) {
            projectId = this.scope.getProjectId();
        }
        if (projectId != null) {
            scope = new ProjectScope(projectId);
        } else {
            scope = new ProjectGroupScope("");
        }
        // In bulk mode no type is preselected and the selection's types are passed instead; the
        // flag tells the dialog whether bulk data exists.
        selectProjectAndType = new SelectProjectAndTypeDialog(scope, projectId, isBulkMode() ? null : data.getTypeId(),
                bulkData != null ? bulkData.wiTypes : null, bulkData != null, okCcallback, saveCallback);
        registerChild(selectProjectAndType);
        selectProjectAndType.show();
    }
    
    /**
     * Duplicates all bulk URIs, or the single item, on the server. The reply selects what follows:
     * "error:" plus text shows that text, so "error:No rights" alerts "No rights"; "id:" plus a
     * query opens the tracker table for it; any other reply is taken as the URI of one new item
     * and displayed.
     */
    protected void immediateDuplicate(final String projectId, final String moduleDSPath, String type, DuplicateConfiguration duplicateConfiguration) {
        final ArrayList<String> uris = new ArrayList<String>();
        if (isBulkMode()) {
            uris.addAll(bulkData.uris);
        } else {
            uris.add(data.getUri());
        }
        startProgressWindow();
        
        // Every outcome closes the progress window, including errors; only the error reply keeps
        // the dialog open.
        final RPCRegisteredCallback duplicateCallback = new RPCRegisteredCallback<String>() {
            @Override
            public void callback(String result) {
                progressWindow.close();
                if (result != null && result.startsWith("error:")) {
                    String error = result.substring("error:".length());
                    JSSharedUtil.alert(error);
                } else if (result != null && result.startsWith("id:")) {
                    selectProjectAndType.close();
                    cleanUpSelectProjectAndTypeWizard();
                    String tableUrlHash = PortalService.getPortal().createTrackerTableUrlHash(new ProjectScope(projectId), null, result,
                            null, null);
                    NavigationControler.getInstance().navigate(tableUrlHash);
                } else {
                    selectProjectAndType.close();
                    cleanUpSelectProjectAndTypeWizard();
                    HashSet<String> uris = new HashSet<String>();
                    uris.add(result);
                    display(uris);
                }
            }
            
            @Override
            public boolean handleError(Throwable caught) {
                progressWindow.close();
                return super.handleError(caught);
            }
        };
        
        service.duplicateWorkItems(projectId, moduleDSPath, type, uris, duplicateConfiguration, new RPCExtendedCallback<String>(duplicateCallback) {
            @Override
            public void callback(String result) {
                duplicateCallback.callback(result);
            }
        });
    }
    
    /**
     * Unregisters the dialog and forgets it so the next wizard starts from scratch.
     */
    private void cleanUpSelectProjectAndTypeWizard() {
        unRegisterChild(selectProjectAndType);
        selectProjectAndType = null;
    }
    
    /**
     * Shows the project and type wizard for a plain create; on finish the preset values go into
     * createWorkItem2. The last flag is passed to the dialog, and a missing form scope is replaced
     * by a project group scope.
     */
    protected void showSelectProjectAndTypeWizard(String projectId, String type, final Map<String, Object> values, boolean lazyLoadAllProjects) {
        if (selectProjectAndType != null) {
            unRegisterChild(selectProjectAndType);
        }
        IScope scope = this.scope;
        if (scope == null) {
            scope = new ProjectGroupScope(""); // make sure we have scope to load project list from
        }
        SelectProjectAndTypeDialog.ICallback callback = new SelectProjectAndTypeDialog.ICallback() {
            @Override
            public void finished(String projectId, String moduleDSPath, String type, DuplicateConfiguration duplicateConfiguration) {
                selectProjectAndType.close();
                createWorkItem2(projectId, moduleDSPath, null, type, false, null, values);
                cleanUpSelectProjectAndTypeWizard();
            }
            
            @Override
            public void canceled() {
                if (inSecondWorkingArea) {
                    Workbench.getInstance().hideSecondWorkingArea();
                    Workbench.getInstance().workItemCreationCanceled();
                }
                cleanUpSelectProjectAndTypeWizard();
            }
        };
        selectProjectAndType = new SelectProjectAndTypeDialog(scope, projectId, type, true, lazyLoadAllProjects, callback);
        registerChild(selectProjectAndType);
        selectProjectAndType.show();
    }
    
    /**
     * The info window is built once, with the URL and document kind of the first call, and reused
     * after that.
     */
    protected void showLiveDocInfo(boolean word) {
        if (liveDocInfoWindow == null) {
            liveDocInfoWindow = new LivedocInfoWindow(data.liveDocWebDavURL, word);
            registerChild(liveDocInfoWindow);
        }
        liveDocInfoWindow.show();
    }
    
    private void printWorkItem() {
        JSProject project = (JSProject) data.getValue("project");
        // Example: project "P", item "W-1", revision "42", filter on, role "r" give
        // "/cydevia/print/P/W-1/42?filter=true&uiRole=r".
        String url = "/cydevia/print/" + project.getId() + "/" + data.getId();
        if (data.revision != null) {
            url += "/" + data.revision;
        }
        boolean filter = layouter.getModel().isFilterEnabled();
        url += "?filter=" + filter;
        String uiRole = NavigationControler.getInstance().getCurrentContext().getRole();
        if (uiRole != null) {
            url += "&uiRole=" + uiRole;
        }
        JSUtil.openInNewWindow(url, null);
    }
    
    /**
     * Loads an item by project and id, leaving bulk mode first. The key is "projectid_" + project
     * + "_" + id + "_role_" + role, so W-1 of P with role r gives "projectid_P_W-1_role_r".
     * editMode also loads editors from the same reply, and fullEditMode decides whether the form
     * enters edit mode.
     */
    public void displayWorkItem(final String projectId, String id, String revision, final boolean editMode, final boolean fullEditMode) {
        if (!checkDiscardChanges()) {
            return;
        }
        
        clearBulkMode();
        
        PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        lastRole = currentContext.getRole();
        final String uri = "projectid_" + projectId + "_" + id + "_role_" + lastRole;
        if (requestingUri(uri)) {
            return;
        }
        startProgress();
        // Read-only data is requested unless editors are needed.
        service.loadWorkitemByID(projectId, id, revision, null, !editMode, lastRole, currentContext.getScope(),
                new RPCRegisteredCallback<JSWorkItem>(loadErrorCallback) {
                    @Override
                    public void callback(JSWorkItem data) {
                        if (!isRegisteredWithParents()) {
                            return;
                        }
                        if (!uri.equals(requestedUri)) {
                            return;
                        }
                        dataLoaded(data);
                        
                        if (editMode) {
                            WorkItemPreview.this.editMode = fullEditMode;
                            editorDataLoaded(data);
                        }
                    }
                });
    }
    
    @Override
    protected boolean isRightInstance(IJSUIObject object) {
        if (!(object instanceof JSWorkItem)) {
            displayAuxContent(
                    HTMLBuilder.escape2(Localization.getString("definition.error") + Localization.getString("definition.colon")
                            + " " + Localization.getString("form.workitem.message.error.objectIsNotWI")), true);
            return false;
        }
        return true;
    }
    
    @Override
    public boolean isReadOnly(String fieldId) {
        if (layouter.getModel().getLastCompiledReadOnlyFields().contains(fieldId)) {
            return true;
        }
        
        if (model != null && model.getFieldModel(fieldId) != null) {
            return model.getFieldModel(fieldId).isReadOnly();
        }
        return data.isReadOnly(fieldId);
    }

    @Override
    protected void preparePDI(boolean forceSetting) {

        ignoreLayoutSwitch = true;

        try {

            PDIPlaceHolder holder = data.pdiPlaceHolder;
            if (holder != null) {
                layouter.getModel().setSourceLayout(holder.layout, forceSetting);
                CompiledFiltering filterModel = null;
                if (holder.statusFiltering != null) {
                    filterModel = new CompiledFiltering(holder.statusFiltering, new LayoutFilterFactory.IRequiredFieldAccessor() {
                        @Override
                        public boolean isRequired(String fieldId) {
                            // A field counts as required when the server marked it or when
                            // autofill supplies a value for it.
                            boolean isRequired = holder.requiredFieldsPreparedOnServer.contains(fieldId) || (autofill != null && autofill.containsKey(fieldId));
                            return isRequired;
                        }
                    }, new FieldIdHelper.IAllFieldAccessor() {
                        @Override
                        public Set getAllFields() {
                            return data.getFieldIds();
                        }
                    }, this);
                }
                layouter.getModel().setReadOnlyFields(holder.readOnlyFields);
                layouter.getModel().setUserFilter(filterModel, forceSetting);
                layouter.getModel().setFilterEnabled(NavigationControler.getInstance().getCurrentContext().isPDIFilteringChecked());
            } else {
                // Without a placeholder, the last compiled read-only set is sent again so its
                // listeners still get an update.
                layouter.getModel().fireLastCompiledReadOnlyChangedAgain();
            }

        } finally {
            ignoreLayoutSwitch = false;
        }
    }

    @Override
    protected void createFormContent() {

        separateLinkedItems(false);

        // Read-only follows the item's modify right rather than the edit mode.
        commentEditor = JSUIMOEditorFactory.getUIMOInstance().createEditor(data, "comments", !editMode, bulkMode);
        if (commentEditor != null) {
            commentEditor.getModel().setReadOnly(data.cannotModify());
            registerChild(commentEditor);
            commentListener = new JSEditorModel.DefaultListener() {
                @Override
                public void dataChanged() {
                    // A comment change forgets the hovered field id.
                    previousOverId = null;
                }
            };
            if (commentEditor instanceof JSCommentsEditor) {
                JSCommentsEditor ed = (JSCommentsEditor) commentEditor;
                ed.setContainerAndCreateNewThreadSection(data);
                updateCommentsEditor(ed);
                ed.setDataLoader(new IEditorDataLoader() {
                    @Override
                    public void ensureEditorDataLoaded(IJSCallback callback) {
                        // Comment actions in read mode can load full editor data on demand,
                        // keeping any pending type change.
                        loadEditorData(callback, true, typeChange);
                    }
                });
            }
            commentEditor.getModel().addListener(commentListener);
            editors.put("comments", commentEditor);
            displayedEditors.add("comments");
        } else {
            Logger.error("Unable to create editor for comments");
        }

        // External links are marked loading so the first render shows a loading state until
        // refreshExternallyLinkedWorkItems fills them.
        List<JSLinkedWorkItem> extLinks = (List<JSLinkedWorkItem>) data.getValue("linkedWorkItems");
        if (extLinks != null) {
            for (JSLinkedWorkItem extLink : extLinks) {
                if (extLink.isExternalLink) {
                    extLink.loadingInProgress = true;
                }
            }
        }

        if (VariantConstants.VARIANT.equals(data.getTypeId())) {
            variantDocumentEditor = JSUIMOEditorFactory.getUIMOInstance().createEditor(data, "variantDocuments", !editMode, bulkMode);
            if (variantDocumentEditor != null) {
                registerChild(variantDocumentEditor);
                editors.put("variantDocuments", variantDocumentEditor);
                displayedEditors.add("variantDocuments");
            }

            featureSelectionEditor = JSUIMOEditorFactory.getUIMOInstance().createEditor(data, data.getFeatureSelectionId(), !editMode, bulkMode);
            if (featureSelectionEditor != null) {
                registerChild(featureSelectionEditor);
                editors.put(data.getFeatureSelectionId(), featureSelectionEditor);
            }
        }

        // The feature selection id is added to the displayed editors for every item type, not only
        // variants.
        displayedEditors.add(data.getFeatureSelectionId());

        renderForm();
    }

    /**
     * Live-doc comment mode is on for items that have a live doc URL, or when a new item is
     * created in a document path that is not a modules path.
     */
    private void updateCommentsEditor(JSCommentsEditor comEditor) {
        String dsPath = NavigationControler.getInstance().getCurrentContext().getScope().getDSPath();
        comEditor.setForLiveDocs(data.liveDocURL != null || (isCreateMode() && dsPath != null && !PortalService.getPortal().isModulesPath(dsPath)));
    }

    @Override
    protected void postDataLoaded() {
        super.postDataLoaded();
        userWarned = false;
        if (data != null) {
            updateWorkflowActionsMenu();
        }
        refreshExternallyLinkedWorkItems();
    }

    @Override
    protected boolean isSaveButtonEnabled() {
        if (customSaveButton == null || customSaveButton.isDisabledAction()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Disables save unless the form is creating or has changes, and always while a linked item
     * loads. It then picks the main action: with autoSuspect set, the button saves with suspect
     * and the menu offers a plain save; otherwise the reverse. Labels switch between create and
     * save wording.
     */
    private void updateSaveButton() {
        boolean isModified = false;
        // isModified is computed only when a base save or cancel button exists.
        if (saveButton != null || cancelButton != null) {
            isModified = isModified();
        }
        boolean disabled = (!isCreateMode() && (data == null || !isModified));
        disabled = disabled || loadItemInProgress;
        customSaveButton.setDisabledAction(disabled);
        customSaveButton.setDisabledMenu(disabled);

        if (openInNewWindowItem != null) {
            openInNewWindowItem.setVisible(!isCreateMode());
        }

        // Labels and menu need the item; without one only the disabled state is set.
        if (data == null) {
            return;
        }
        
        autoSuspectTurnedOn = data.getValue("autoSuspect") !=  null;
        
        String labelAutoSuspect = (isCreateMode() ? Localization.getString("definition.createAndAutoSuspect") : Localization.getString("definition.saveAndAutoSuspect"));
        String labelNormal = (isCreateMode() ? Localization.getString("definition.create") : Localization.getString("definition.save"));
        String suspectTooltip = (isCreateMode() ? Localization.getString("form.workitem.button.createAndSuspect.tooltip") : Localization.getString("form.workitem.button.saveAndSuspect.tooltip"));
        customSaveButton.setText(autoSuspectTurnedOn? labelAutoSuspect : labelNormal);
        String tooltip;
       	if (JSUtil.isMacPlatform) {
    		tooltip = Localization.getString("form.workitem.button.save.tooltipOnMac");
    	} else {
    		tooltip = Localization.getString("form.workitem.button.save.tooltip");
    	}
        customSaveButton.setTooltip(this.autoSuspectTurnedOn ? suspectTooltip: tooltip);
        ArrayList<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
        if (autoSuspectTurnedOn) {
            items.add(new ContextMenuItem(labelNormal, "/cydevia/ria/images/actions/save.gif", labelNormal, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    customSaveButton.hide();
                    doSuspect = false;
                    save();
                }
            }));
            customSaveButton.clickHandler = new IJSEventHandler() {
                @Override
                public void handleEvent(Event ev, Node target) {
                    doSuspect = true;
                    save();
                }
            };
        } else {
            items.add(new ContextMenuItem(labelAutoSuspect, "/cydevia/ria/images/actions/save.gif", suspectTooltip, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    customSaveButton.hide();
                    doSuspect = true;
                    save();
                }
            }));
            customSaveButton.clickHandler = new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    doSuspect = false;
                    save();
                }
            };
        }
        customSaveButton.setItems(items);
    }

    /**
     * Uses the model's links when editors exist, so unsaved edits are included, otherwise the
     * item's stored links; when results arrive the links are split again and the external parts
     * redrawn.
     */
    public void refreshExternallyLinkedWorkItems() {
        if (getModel() != null || getData() != null) {
            ArrayList<JSLinkedWorkItem> links = (ArrayList<JSLinkedWorkItem>) (getModel() != null ? getModel().getFieldData("linkedWorkItems")
                    : getData().getValue("linkedWorkItems"));

            loadExternallyLinkedWorkItems(links, new IJSCallback() {
                @Override
                public void callBack() {
                    separateLinkedItems(true);
                    renderExternallyLinkedWorkItems();
                }
            });
        }
    }

    /**
     * Collects external links with a URI that passes validation, using the entered id as URI when
     * none is set. Results are matched back to the links by index, so the reply must keep the
     * request's order and length. With no valid external link the callback never runs.
     */
    public static void loadExternallyLinkedWorkItems(List<JSLinkedWorkItem> links, final IJSCallback callback) {
        if (links == null || links.size() <= 0) {
            return;
        }

        final ArrayList<JSLinkedWorkItem> extLinks = new ArrayList<JSLinkedWorkItem>();
        for (int i = 0; i < links.size(); i++) {
            JSLinkedWorkItem link = links.get(i);
            if (link.isExternalLink) {
                if (link.workitemURI == null) {
                    link.workitemURI = link.enteredWIID;
                }
                if (link.workitemURI != null && JSLinkedWIEditor.validateExternalURI(link.workitemURI) == null) {
                    link.loadingInProgress = true;
                    extLinks.add(link);
                }
            }
        }

        if (extLinks.size() > 0) {
            // Render once with the loading state, then again when the results arrive
            callback.callBack();

            // Static method, so it builds its own service proxy instead of using the instance
            // field.
            WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo((WorkItemDataServiceAsync) GWT
                    .create(WorkItemDataService.class));

            service.loadExternallyLinkedWorkItems(extLinks, new RPCRegisteredCallback<ArrayList<JSExternallyLinkedWorkItemLoadResult>>() {

                @Override
                public void callback(ArrayList<JSExternallyLinkedWorkItemLoadResult> result) {
                    for (int i = 0; i < extLinks.size(); i++) {
                        JSLinkedWorkItem extLink = extLinks.get(i);
                        extLink.workitem = result.get(i).workitem;
                        extLink.error = result.get(i).error;
                        extLink.showCredentialsButton = result.get(i).showCredentialsButton;
                        extLink.loadingInProgress = false;
                    }
                    callback.callBack();
                }

            });
        }

    }

    /**
     * Patches the page in place by element id rather than re-rendering the whole form; each part
     * is skipped when its element is absent.
     */
    private void renderExternallyLinkedWorkItems() {
        if (data == null) {
            return;
        }

        if (getExtLinksContainer() != null) {
            HTMLBuilder builder = new HTMLBuilder();
            renderListField(builder, "linkedWorkItems");
            getExtLinksContainer().setInnerHTML(builder.toString());
        }

        if (getHeaderContainer() != null) {
            HTMLBuilder builder = new HTMLBuilder();
            renderLinkedItemsHeaderBlock(builder);
            getHeaderContainer().setInnerHTML(builder.toString());
        }

    }

    private Element getHeaderContainer() {
        return Document.get().getElementById("WorkItemPreview_header");
    }

    /**
     * The click handler is registered once and its reference reused on every later render, so
     * repeated renders do not stack handlers.
     */
    public void renderExternallyLinkedWorkItemsRefreshButton(IHTMLJsBuilder builder) {
        if (extLinksRefreshButtonHandlerReference == null) {
            extLinksRefreshButtonHandlerReference = registerEventHandler("click", new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    refreshExternallyLinkedWorkItems();
                }
            }, false);
        }

        builder.appendElementStart("span", null, "cursor:pointer;white-space:nowrap;margin-left:12px;", null, false, extLinksRefreshButtonHandlerReference,
                null, null);
        builder.appendImage("/cydevia/ria/images/portlet/portletRefresh.png", "cydevia-IconHover", "vertical-align:middle;",
                Localization.getString("definition.refresh"));
        builder.appendHTML("</span>");
    }

    /**
     * True when at least one outgoing link was kept by the last separation.
     */
    public boolean areLinkedItems() {
        if (linkedItems.size() > 0) {
            return true;
        }
        return false;
    }

    public boolean areLinkingItems() {
        if (linkingItems.size() > 0) {
            return true;
        }
        return false;
    }

    public void renderLinkedItemsHeaderBlock(IHTMLJsBuilder builder) {
        linkedWIBlock.render(builder);
    }

    public void renderLinkingItemsHeaderBlock(IHTMLJsBuilder builder) {
        linkingWIBlock.render(builder);
    }

    /**
     * Splits linkedWorkItems into outgoing links and back-links. Only external links and entries
     * with a resolved item are kept: an internal link whose item is null is skipped, while an
     * external link is kept before it has loaded. The suspect and unreferenced flags are set along
     * the way.
     */
    private void separateLinkedItems(boolean update) {
        this.dislaySuspectMessage = false;
        this.displayUnmarkedMessage = false;
        boolean linkedItemsExt = false;
        boolean linkingItemsExt = false;
        if (data != null) {

            if (data.moduleURI != null && data.unreferenced) {
                this.displayUnmarkedMessage = true;
            }

            List<JSLinkedWorkItem> items = (List<JSLinkedWorkItem>) data.getValue("linkedWorkItems");
            linkedItems.clear();
            linkingItems.clear();
            if (items != null) {
                Iterator<JSLinkedWorkItem> iter = items.iterator();
                while (iter.hasNext()) {
                    JSLinkedWorkItem wi = iter.next();
                    if (wi != null && (wi.isExternalLink || wi.workitem != null)) {
                        if (wi.backLink) {
                            linkingItems.add(wi);
                            if (!linkingItemsExt && wi.isExternalLink) {
                                linkingItemsExt = true;
                            }
                        } else {
                            if (wi.suspect) {
                                dislaySuspectMessage = true;
                            }
                            linkedItems.add(wi);
                            if (!linkedItemsExt && wi.isExternalLink) {
                                linkedItemsExt = true;
                            }
                        }
                    }
                }
            }
            // On update only the blocks that contain external links are refreshed
            if (update) {
                if (linkedItemsExt) {
                    linkedWIBlock.setLinkedWIs(linkedItems);
                }
                if (linkingItemsExt) {
                    linkingWIBlock.setLinkedWIs(linkingItems);
                }
            } else {
                linkedWIBlock.setLinkedWIs(linkedItems);
                linkingWIBlock.setLinkedWIs(linkingItems);
            }

        }
    }

    @Override
    protected String getRevision() {
        return data != null ? data.getRevision() : null;
    }

    @Override
    protected void createSpecialEditors() {
        IJSEditor linkedWIEditor = createEditor("linkedWorkItems");
        if (linkedWIEditor instanceof JSLinkedWIEditor) {
            ((JSLinkedWIEditor) linkedWIEditor).setWorkItem(data);
            ((JSLinkedWIEditor) linkedWIEditor).setBackLinkingAllowed(!isBulkMode());
            ((JSLinkedWIEditor) linkedWIEditor).setCredentialsCallBack(new RPCCallback() {

                @Override
                public void callback(Object result) {
                    refreshExternallyLinkedWorkItems();
                }
            });
        }

        IJSEditor linkedRevEditor = createEditor("linkedRevisions");
        if (linkedRevEditor instanceof JSRevisionsEditor) {
            JSRevisionsEditor revEditor = (JSRevisionsEditor) linkedRevEditor;
            revEditor.setWorkItem(data);
        }
        IJSEditor initialEstimate = createEditor("initialEstimate");
        IJSEditor timeSpent = createEditor("timeSpent");
        IJSEditor remainingEstimate = createEditor("remainingEstimate");
        IJSEditor workRecords = createEditor("workRecords");

        setupTimeEditors(initialEstimate, timeSpent, remainingEstimate, workRecords, data.lockWorkRecordsDate,
                data.liveDocURL != null);

        IJSEditor editor = createEditor("status");
        if (editor instanceof JSStatusEditor) {
            JSStatusEditor statusEditor = (JSStatusEditor) editor;
            statusEditor.setForm(this);
        }

        // Rich text setup is skipped in bulk mode.
        if (!isBulkMode()) {
            richTextEditorDelegate.setUp();
        }
    }

    /**
     * Links the time editors: time spent is multi-valued and remaining estimate single-valued,
     * work records refer to time spent, and time spent refers to the remaining estimate model.
     * Each link is made only when both editors have the expected type, so a missing editor just
     * skips that step.
     */
    public static void setupTimeEditors(IJSEditor initialEstimate, final IJSEditor timeSpent, final IJSEditor remainingEstimate, IJSEditor workRecords,
            JSDateOnly lockWorkRecordsDate, boolean liveDoc) {
        if (timeSpent instanceof JSDurationEditor) {
            ((JSDurationEditor) timeSpent).setMultiValued(true);
        }

        if (remainingEstimate instanceof JSDurationEditor) {
            ((JSDurationEditor) remainingEstimate).setMultiValued(false);
        }

        if (timeSpent instanceof JSDurationEditor && workRecords instanceof JSWorkRecordsEditor) {
            ((JSWorkRecordsEditor) workRecords).setEditorReference((JSDurationEditor) timeSpent);
        }

        if (timeSpent instanceof JSDurationEditor && remainingEstimate instanceof JSDurationEditor) {
            ((JSDurationEditor) timeSpent).setModelReference(remainingEstimate.getModel(), false);
        }

        if (initialEstimate instanceof JSDurationEditor && remainingEstimate instanceof JSDurationEditor) {
            // Copy the initial estimate into an unset or zero remaining estimate
            initialEstimate.getModel().addListener(new JSEditorModel.DefaultListener() {
                @Override
                public void dataChanged() {
                    // Example: a remaining estimate saved as null or zero follows the initial
                    // estimate, so entering 5h sets it to 5h; a saved non-zero remaining estimate
                    // is left alone.
                    if (remainingEstimate.getModel().getOldData() == null
                            || ((JSDurationEditor) remainingEstimate).getModel().getOldData().isZero()) {
                        remainingEstimate.getModel().setData(initialEstimate.getModel().getData());
                    }
                }
            });
        }

        if (workRecords != null && workRecords instanceof JSWorkRecordsEditor) {
            JSWorkRecordsEditor workRecordsEditor = ((JSWorkRecordsEditor) workRecords);
            workRecordsEditor.setCloseDate(lockWorkRecordsDate);
            workRecordsEditor.setLiveDoc(liveDoc);
        }
    }

    @Override
    protected void save2() {
        // Only a shown linked items editor makes saving wait; an error clears the flag and the
        // save does not continue.
        IJSEditor editor = getEditor("linkedWorkItems");
        if (editor instanceof JSLinkedWIEditor) {
            loadItemInProgress = true;
            JSLinkedWIEditor linkedWIEditor = (JSLinkedWIEditor) editor;
            // Saving continues only after the last entered linked item is loaded
            linkedWIEditor.loadLastItem(new RPCCallback<Void>() {
                @Override
                public void callback(Void result) {
                    loadItemInProgress = false;
                    WorkItemPreview.super.save2();
                }
                @Override
                public boolean handleError(Throwable caught) {
                    loadItemInProgress = false;
                    return false;
                }
            }, true);
        } else {
            super.save2();
        }
    }

    @Override
    protected void save3(boolean createMode, @NotNull PreviewForm.SaveChanges changes) {
        final JSWorkItem workItem = new JSWorkItem(this.model.getUri(), changes.getChangedValues());
        secureActionsDelegate.handle(workItem, new SecureActionsDelegate.SecureRunnable() {
            @Override
            public void run(boolean signed) {
                PreviewForm.SaveChanges adjustedChanges = new PreviewForm.SaveChanges((Map) workItem.getValues());
                adjustedChanges.setSigned(signed);
                callSuperSave3(createMode, adjustedChanges);
            }
        });
    }

	/**
	 * Lets the anonymous runnable call the superclass save3.
	 */
	private void callSuperSave3(boolean createMode, @NotNull PreviewForm.SaveChanges changes) {
		super.save3(createMode, changes);
	}

	@Override
	protected void executeSave(@NotNull PreviewForm.SaveChanges changes, final RPCCallback<JSWorkItem> saveCallback) {
		final JSWorkItem workItem = new JSWorkItem(model.getUri(), changes.getChangedValues());
		// Replaces any edited autoSuspect value with the choice made on the save button.
		workItem.setValue("autoSuspect", doSuspect ? "autoSuspect" : null);
		workItem.uniqueKey = data.uniqueKey;
		workItem.updated = data.updated;
		workItem.duplicateWIUri = data.duplicateWIUri;
		workItem.duplicateWIUriImages = data.duplicateWIUriImages;
		workItem.siblingReference = data.siblingReference;
		workItem.moduleAttachemnts = data.moduleAttachemnts;
		workItem.setSigned(changes.isSigned());
		if(changes.getChangedValues().keySet().contains("attachments")){
			JSAttachmentsEditor editor = (JSAttachmentsEditor)editors.get("attachments");
			// upload the attachments first, then save the work item itself
			editor.uploadFiles(new RPCCallback(saveCallback) {
				@Override
				public void callback(Object data) {
					executeSave2(saveCallback, workItem);
				}
			});
		}else{
			executeSave2(saveCallback, workItem);
		}
	}

	/**
	 * Joins the ids with ", ", so ["A-1", "A-2"] gives "A-1, A-2" inside the overwrite message.
	 */
	protected String getConfirmString(List<String> data) {
		String ids = JSSharedUtil.join(data, ", ") ;
		return Localization.getString("form.workitem.message.overwriteChangesTreeEdit", ids);
	}

	/**
	 * The first call is sent unforced. In bulk, a reply that lists item ids means those changed
	 * meanwhile; confirming sends it again forced, refusing closes progress. A single existing
	 * item whose reply has no updated stamp is handled the same way, except for creates and
	 * duplicates.
	 */
	private void executeSave2(RPCCallback saveCallback, final JSWorkItem wi) {
		
		if(bulkMode){
			final RPCCallback<BulkResultData> bulkSaveCallback = new RPCRegisteredCallback<BulkResultData>(saveCallback){

				@Override
				public void callback(BulkResultData data) {
					// After a bulk save, ticked fields are reverted, the state is reset and
					// buttons updated; a job id means a background job whose report page is shown,
					// otherwise the per-item report is shown.
					if(bulkModel != null){
						bulkModel.revert();
					}
					model.rememberState();
					resetState();
					updateButtonStatesAfterDataLoaded();

					if(data != null && data.bulkJobId != null){
						new WIBulkEditReportPage(WorkItemPreview.this, data).display();
					}else{
						new WIReportPage(WorkItemPreview.this, bulkData.editableUris).display();
						fireInstancesUpdated();
					}
					
					progressWindow.stopProgress(Localization.getString("definition.saved"));
				}
			};
			
			RPCRegisteredCallback<BulkResultData> checkCallBack = new RPCRegisteredCallback<BulkResultData>(bulkSaveCallback){

				@Override
				public void callback(BulkResultData data) {
					if(data != null && data.workitemIds != null){
						if(JSSharedUtil.confirm(getConfirmString(data.workitemIds), true)){
							service.saveBulkEdit(bulkData.uris, wi, bulkData.uriToUpdated, true, restrictedBulkMode, bulkSaveCallback);
						}else{
							progressWindow.close();
						}
					}else{
						executeParentCallback(data);
					}
				}
			};
			
			
			service.saveBulkEdit(bulkData.uris, wi, bulkData.uriToUpdated, false, restrictedBulkMode, checkCallBack);
		}else{
			
			if(data.scope != null){
				wi.scope = data.scope;
			}else{
				wi.scope = scope;
			}
			
			// In the second working area a successful save reports the new item's ids, title and
			// HTML description to the workbench; a plain text description is escaped first.
			if(inSecondWorkingArea){
				saveCallback = new RPCRegisteredCallback<JSWorkItem>(saveCallback) {

					@Override
					public void callback(JSWorkItem wi) {
						executeParentCallback(wi);
						
						String title = wi.getTitle();
						JSText description = (JSText)wi.getValue("description");
						String descriptionHtml = description.getText();
						if(!description.isHtml()){
							descriptionHtml = HTMLBuilder.escapeWithFormatting2(descriptionHtml);
						}
						Workbench.getInstance().workItemCreated(wi.getProject().getId(), wi.getId(), title, descriptionHtml);
						
					}
				};
			}
			
			final JSWorkItem wi2 = wi;
			final RPCCallback saveCB = saveCallback;
			final PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
			final RPCRegisteredCallback<JSWorkItem> checkCallBack = new RPCRegisteredCallback<JSWorkItem>(saveCallback){

				@Override
				public void callback(final JSWorkItem data) {
					boolean saved;
					// A null updated stamp on an existing, non-duplicated item asks before
					// overwriting.
					if(data.updated == null && !duplicate && !isCreateMode()){
						if(JSSharedUtil.confirm(Localization.getString("form.workitem.message.overwriteChangesPreview"), true)) {
							service.saveWorkItem(wi2, null, currentContext.getRole(), currentContext.getScope(), true, new RPCExtendedCallback<JSWorkItem>(saveCB) {
								@Override
								public void callback(JSWorkItem result) {
									saveCB.callback(result);
								}
							});
							saved = true;
						}else{
							progressWindow.close();
							saved = false;
						}
					}else{
						executeParentCallback(data);
						saved = true;
					}
					
					// The comments editor's state is cleared after every save reply, whether or
					// not the item was saved.
					if (commentEditor instanceof JSCommentsEditor) {
						JSCommentsEditor ed = (JSCommentsEditor)commentEditor;
						ed.clearState();
					}
					
					// The item sent had no URI only when creating, so the linking decorator and
					// the delegated CREATE callback run only for new items.
					boolean wasCreate = wi2.getUri() == null;
					if(saved && wasCreate) {
						if (linkingDecorator != null && linkingDecorator.isLinking()) {
							FullSaveLinkDecorationContext context = (FullSaveLinkDecorationContext)linkingDecorator.getContext();
							context.addWorkItem(data);
							linkingDecorator.handleAction(data.getUri(), true);
						}

						if (delegatedUICallbackFunction != null) {
							DelegatedUIHelper.executeCallback(delegatedUICallbackFunction, DelegatedUIHelper.Action.CREATE, data.getProjectId(), data.getId(), delegatedUIParameters);
						}
					}
				}
			};
			
			service.saveWorkItem(wi, null, currentContext.getRole(), currentContext.getScope(), false, new RPCExtendedCallback<JSWorkItem>(checkCallBack)    {
				@Override
				public void callback(JSWorkItem result) {
					checkCallBack.callback(result);
				}
			});
		}
	}

	@Override
	protected void updateButtonStatesAfterDataLoaded() {
		customEditButton.setVisible(!isCreateMode());
		
		boolean cannotEdit = data == null || data.cannotModify();
		
		// Actions are enabled for a loaded item outside edit mode, and always in bulk mode.
		boolean enableActions = data != null && (!editMode || isBulkMode());
		actionsButton.setDisabledAction(!enableActions);
		actionsButton.setDisabledMenu(!enableActions);
		
		boolean versioned = data != null && data.revision != null;
		PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
		if(moveMenuItem != null){
			moveMenuItem.setVisible(!versioned && currentContext.getScope().getProjectId() != null);
			if(!versioned){
				// Move is disabled for live doc or derived module items, for bulk data without a
				// project, and where the item may not be created.
				moveMenuItem.setDisabled(data != null && (data.liveDocURL != null || data.fromDerivedModule) || 
						isBulkMode() && bulkData != null && (data == null || data.getProject() == null) 
						|| data != null && !data.canCreate );
			}
		}
		
		if(bulkMode){
			actionsButton.setItems(bulkActionsItems);
			linkedWIBlock.setIconVisible(false);
			linkingWIBlock.setIconVisible(false);
			historyButton.setVisible(false);
			historyInfoPanel.setVisible(false);
			actionsButton.setVisible(!restrictedBulkMode);
			editInWordButton.setVisible(false);
			editInExcellButton.setVisible(false);
			editInWordHelp.setVisible(false);
			editInExcelHelp.setVisible(false);
			editInModuleButton.setVisible(false);
			editInModulesButton.setVisible(false);
			openInExternalModulesButton.setVisible(false);
		}else{
			actionsButton.setVisible(!isCreateMode());
			actionsButton.setItems(normalActionsItems);
			afterActionsSplitter.setVisible(!isCreateMode());
			linkedWIBlock.setIconVisible(!isCreateMode() && data != null && data.canCreate && !isReadOnly("linkedWorkItems"));
			linkingWIBlock.setIconVisible(!isCreateMode() && data != null && data.canCreate);
			if (historyButton != null) {
				historyButton.setVisible(!isCreateMode());
			}
			if (voteItem!= null) {
				// Vote shows only when voting is enabled and not in create mode; icon and label
				// show whether the user already voted, and the matching right decides the disabled
				// state.
				if (data != null && data.isVotingEnabled && !isCreateMode()) {
					voteItem.setVisible(true);
					if (data.hasVoted) {
						voteItem.setIconUrl("/cydevia/ria/images/actions/voted.png");
						voteItem.setText(Localization.getString("form.workitem.button.vote.label.remove"));
						voteItem.setDisabled(!data.canUnvote);
					} else {
						voteItem.setIconUrl("/cydevia/ria/images/actions/vote.png");
						voteItem.setText(Localization.getString("form.workitem.button.vote.label"));
						voteItem.setDisabled(!data.canVote);
					}
				} else {
					voteItem.setVisible(false);
				}
			
			}
			if (watchItem != null) {
				// Watch is hidden for a revision; stopping a watch is always allowed, starting one
				// needs the watch right.
				if (data != null && !isCreateMode() && data.revision == null) {
					watchItem.setVisible(true);
					if (data.hasWatched) {
						watchItem.setIconUrl("/cydevia/ria/images/actions/watched.png");
						watchItem.setText(Localization.getString("form.workitem.button.watch.stop"));
						watchItem.setDisabled(false);
					} else {
						watchItem.setIconUrl("/cydevia/ria/images/actions/watch.png");
						watchItem.setText(Localization.getString("form.workitem.button.watch.label"));
						watchItem.setDisabled(!data.canWatch);
					}
				} else {
					watchItem.setVisible(false);
				}
				
			}
			
			if(data != null){
				updateActionsButton(data);
			}
			
			if(data != null && data.liveDocURL != null){
				boolean word = true;
				// A URL ending in "xls" is Excel, anything else Word; for example ".../plan.xls"
				// shows only the Excel button and its help icon.
				if(data.liveDocURL.endsWith("xls")){
					word = false;
				}
				
				editInWordButton.setVisible(word);
				editInWordButton.setDisabled(!Workbench.getInstance().getInitData().canUseLiveDocButtons || cannotEdit);
				
				editInExcellButton.setVisible(!word);
				editInExcellButton.setDisabled(!Workbench.getInstance().getInitData().canUseLiveDocButtons || cannotEdit);
				
				editInWordHelp.setVisible(word);
				editInExcelHelp.setVisible(!word);
				
				if(word){
					editInWordButton.setIconUrl(JSLiveDoc.getWordIconUrl());
					if(JSUtil.isMSIE){
						String url = data.liveDocURL;
						// Backslashes, single quotes and double quotes are escaped so the URL fits
						// in a single-quoted script call inside a double-quoted attribute; for
						// example O'Neil becomes O\'Neil.
						url = url.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "&quot;");
						editInWordButton.setParamaters("onclick=\"openWord('" + url + "')\"");
					}
				}
				
				if(!word){
					editInExcellButton.setIconUrl(JSLiveDoc.getExcelIconUrl());
					if(JSUtil.isMSIE){
						String url = data.liveDocURL;
						url = url.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "&quot;");
						editInExcellButton.setParamaters("onclick=\"openExcel('" + url + "')\"");
					}
				}
			}else{
				editInWordButton.setVisible(false);
				editInExcellButton.setVisible(false);
				editInWordHelp.setVisible(false);
				editInExcelHelp.setVisible(false);
			}
			
			
			// Module buttons are updated first, then the container HTML is rebuilt from them.
			updateModulesButtons();
			updateLiveDocButtons();
		}
		
		showCurrentButton.setVisible(versioned && !BaselineHelper.isInBaseline());
		
		duplicateMenuItem.setVisible(!versioned);
		duplicateMenuItem.setDisabled(!Workbench.getInstance().getInitData().canModifyWorkItems);
		
		createLinkedItem2.setVisible(!versioned);
		createLinkingItem2.setVisible(!versioned);
		// Sibling creation shows only when the item lists at least one sibling entry.
		createSiblingItem2.setVisible(!versioned && data != null && data.createSiblingMenuItems != null && data.createSiblingMenuItems.size() > 0);
		if (!versioned) {
			createLinkedItem2.setDisabled(data == null || !data.canCreate || isReadOnly("linkedWorkItems"));
			createLinkingItem2.setDisabled(data == null || !data.canCreate);
			createSiblingItem2.setDisabled(data == null || !data.canCreate);
		}
		
		deleteMenuItem.setVisible(!versioned);
		// Delete needs the modify right; a single item must also allow deletion, while a bulk
		// selection skips that check.
		deleteMenuItem.setDisabled(!Workbench.getInstance().getInitData().canModifyWorkItems || (!isBulkMode() && data != null && data.cannotDelete()));
		
		updateSaveButton();
		updateHistoryButton();
		super.updateButtonStatesAfterDataLoaded();

	}


	/**
	 * Gives the history button a middle-click target: the item's portal anchor with
	 * view=historyOnce added.
	 */
	private void updateHistoryButton() {
		if (historyButton != null && data != null) {
			PortalLink link = data.linkCreator(ClientUiContext.getInstance()).create();
			if (link != null) {
				DynURL url = DynURL.parse(link.toEncodedAnchor());
				url.addQueryData("view", "historyOnce");
				historyButton.setMiddleMouseUrl("/cydevia/#" + url.toString());
			}
		}
	}

    /**
     * Chooses among the three document buttons. With external linking modules, their entries go to
     * the split button when the item lives in a module, else to the open-in-document popup.
     * Without them, the single edit button shows only for an item with a module URI. Unreferenced
     * items get recycle-bin labels and a sidebar=unreferenced parameter.
     */
    public void updateModulesButtons() {
        List<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
        if (this.data != null && this.data.externalLinkingModules != null
                && this.data.externalLinkingModules.size() > 0) {
            for (Object element : this.data.externalLinkingModules) {
                final DSPathScope moduleScope = (DSPathScope) element;
                String moduleName = this.data.externalLinkingModulesTitle
                        .get(moduleScope);
                // Module titles are escaped since they go into menu HTML.
                moduleName = HTMLBuilder.escape2(moduleName);
                final String externalLinkedModuleOpenLink = this.data
                        .getExternalLinkedModuleOpenLink(
                                moduleScope.getProjectId(),
                                moduleScope.getDSPath(), null, false,
                                BaselineHelper.getBaseline());
                ContextMenuItem item = new ContextMenuItem(
                        Localization
                                .getString(
                                        "form.workitem.button.openInSpecificDocument.label",
                                        moduleName),
                        "/cydevia/ria/images/details/document.png", null,
                        new IJSEventHandler() {
                            @Override
                            public void handleEvent(Event event, Node target) {
                                editInModulesButton.hide();
                                openInExternalModulesButton.hide();
                                NavigationControler.getInstance().navigate(
                                        externalLinkedModuleOpenLink);
                            }
                        }, externalLinkedModuleOpenLink);
                items.add(item);
            }
        }
        // All three are hidden first, so only the branch below decides which one shows.
        editInModuleButton.setVisible(false);
        editInModulesButton.setVisible(false);
        openInExternalModulesButton.setVisible(false);
        if (items.size() > 0) {
            if (this.data != null && this.data.moduleURI != null) {
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                editInModulesButton.setVisible(true);
                editInModulesButton.setItems(items);
                if (this.data.unreferenced) {
                    params.put("sidebar", "unreferenced");
                    editInModulesButton
                            .setText(Localization
                                    .getString("form.workitem.button.openInDocumentRecycleBin.label"));
                } else {
                    editInModulesButton.setText(getEditInModuleButtonLabel());
                }
                String tooltip = null;
                if (this.isNewModule()) {
                    if (this.data.unreferenced) {
                        tooltip = Localization
                                .getString(
                                        "form.workitem.button.openInDocumentsRecycleBin.tooltip",
                                        getModuleTitle());
                    } else {
                        tooltip = Localization.getString(
                                "form.workitem.button.openInDocuments.tooltip",
                                getModuleTitle());
                    }
                } else {
                    tooltip = Localization.getString(
                            "form.workitem.button.openInModules.tooltip",
                            getModuleTitle());
                }
                editInModulesButton.setTooltip(tooltip);
                String url = createUrlForOpenInModuleWithParams(params);
                editInModulesButton.setMiddleMouseUrl(url == null ? "#" : url);
            } else {
                openInExternalModulesButton.setVisible(true);
                openInExternalModulesButton.setItems(items);
                openInExternalModulesButton
                        .setTooltip(Localization
                                .getString("form.workitem.button.openInSpecificDocument.tooltip"));
            }
        } else {
            editInModuleButton
                    .setVisible(this.data != null && this.data.moduleURI != null);
            boolean unreferenced = this.data != null
                    && this.data.moduleURI != null && this.data.unreferenced;
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            if (unreferenced) {
                params.put("sidebar", "unreferenced");
                editInModuleButton
                        .setLabel(Localization
                                .getString("form.workitem.button.openInDocumentRecycleBin.label"));
            } else {
                editInModuleButton.setLabel(getEditInModuleButtonLabel());
            }
            String tooltip = null;
            if (this.isNewModule()) {
                if (unreferenced) {
                    tooltip = Localization
                            .getString(
                                    "form.workitem.button.openInDocumentRecycleBin.tooltip",
                                    getModuleTitle());
                } else {
                    tooltip = Localization.getString(
                            "form.workitem.button.openInDocument.tooltip",
                            getModuleTitle());
                }
            } else {
                tooltip = Localization.getString(
                        "form.workitem.button.editInModule.tooltip",
                        getModuleTitle());
            }
            editInModuleButton.setTooltip(tooltip);
            editInModuleButton
                    .setMiddleMouseUrl(createUrlForOpenInModuleWithParams(params));
        }
    }

    /**
     * Falls back to the last segment of the module path, so "Specs/Req" gives "Req"; null without
     * an item or path.
     */
    private String getModuleTitle() {
        return this.data != null && this.data.moduleTitle != null
                ? this.data.moduleTitle
                : getModuleName();
    }

    private String getModuleName() {
        if (this.data != null && this.data.moduleDSPath != null) {
            return this.data.moduleDSPath.substring(this.data.moduleDSPath
                    .lastIndexOf("/") + 1);
        }
        return null;
    }

    @Override
    protected void updateButtonStates() {
        super.updateButtonStates();
        boolean cannotEdit = data == null || data.cannotModify();
        boolean disabledEdit = cannotEdit || editMode;
        customEditButton.setDisabled(disabledEdit);

        boolean enableActions = data != null && (!editMode || isBulkMode());
        actionsButton.setDisabledAction(!enableActions);
        actionsButton.setDisabledMenu(!enableActions);
        if (BaselineHelper.isInBaseline()) {
            duplicateMenuItem.setVisible(false);
            if (moveMenuItem != null) {
                moveMenuItem.setVisible(false);
            }
            deleteMenuItem.setVisible(false);
            actionsButton.setItems(bulkActionsItems);
            boolean enableActionsForBulk = requestedUris != null
                    && requestedUris.size() > 1;
            actionsButton.setDisabledMenu(!enableActionsForBulk);
            actionsButton.setDisabledAction(!enableActionsForBulk);
        }

        // Hidden for a revision; otherwise disabled in edit mode, without the modify right, or
        // when no other type is available.
        if (changeTypeMenuItem != null) {
            boolean versioned = data != null && data.revision != null;
            changeTypeMenuItem.setVisible(!versioned);
            if (!versioned) {
                changeTypeMenuItem.setDisabled(disabledEdit
                        || changeTypeSubmenu == null
                        || changeTypeSubmenu.getItems().isEmpty());
            }
        }
        updateSaveButton();
    }

    /**
     * Disables or enables edit and both parts of the actions button together.
     */
    private void dissableEditAndWorkFlowActions(boolean dissabledEdit) {
        customEditButton.setDisabled(dissabledEdit);
        actionsButton.setDisabledAction(dissabledEdit);
        actionsButton.setDisabledMenu(dissabledEdit);
    }

    private void updateActionsButton(JSWorkItem data) {
        if (data != null) {
            menuItemsDelegate.updateMenuItems(data);
        }
    }

    /**
     * Vote and watch share one callback: it stops progress and refreshes so the flags are loaded
     * again.
     */
    private RPCCallback<Void> getVoteCallback() {
        return getWatchCallback();
    }

    private RPCCallback<Void> getWatchCallback() {
        return new RPCRegisteredCallback<Void>() {

            @Override
            public void callback(Void data) {
                if (!WorkItemPreview.this.isRegisteredWithParents()) {
                    return;
                }
                WorkItemPreview.this.progressWindow.stopProgress("");

                WorkItemPreview.this.refresh();
            }

            @Override
            public boolean handleError(Throwable error) {
                if (!WorkItemPreview.this.isRegisteredWithParents()) {
                    return false;
                }

                WorkItemPreview.this.progressWindow.displayError(error);
                return false;
            }
        };
    }

    /**
     * Empty strings when nothing is loaded, so callers compare strings without null checks.
     */
    private String getWIProjectId() {
        return data != null ? data.getProject().getId() : "";
    }

    private String getDisplayedWIId() {
        return data != null ? data.getId() : "";
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (!bulkMode) {
            String type = null;
            if (data != null) {
                if (isCreateMode() && data.getType() != null) {
                    type = data.getType().id;
                } else {
                    String id = getDisplayedWIId();
                    if (id != null && id.length() > 0) {
                        if (scope == null
                                || !getWIProjectId().equals(
                                        scope.getProjectId())) {
                            id = getWIProjectId() + "/" + id;
                        }
                        result.put("id", id);
                    }
                    String revision = data.revision;
                    if (!underTable && revision != null
                            && revision.trim().length() > 0
                            && !BaselineHelper.isInBaseline()) {
                        result.put("revision", revision.trim());
                    }
                }
            }
            if (isEditMode()) {
                if (isCreateMode()) {
                    Map<String, String> params = createPageParamsForWICreateMode(type);
                    result.putAll(params);
                } else {
                    result.put("form_mode", "edit");
                }
            }
        }
        if (autofill != null) {
            serializeAutofill(result);
        }
        Map<String, String> delegatedUIParameters = this.delegatedUIParameters;
        if (delegatedUIParameters != null
                && delegatedUIParameters.containsKey("track_url")) {
            result.put("track_url", delegatedUIParameters.get("track_url"));
        }
        return result;
    }

    @Nullable
    ExecuteTestExtensionWidget getExecuteTestExtensionWidget() {
        for (FormExtensionWidget widget : registeredExtensions) {
            if (widget instanceof ExecuteTestExtensionWidget) {
                return (ExecuteTestExtensionWidget) widget;
            }
        }
        return null;
    }

    /**
     * For example "task" gives form_mode=create and form_field_type=task; a null type gives an
     * empty map.
     */
    public static Map<String, String> createPageParamsForWICreateMode(
            String type) {
        Map<String, String> result = new HashMap<String, String>();
        if (type != null) {
            result.put("form_mode", "create");
            result.put("form_field_type", type);
        }
        return result;
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath,
            Map<String, String> parameters) {

        // Stored before anything else so extensions and the delegated callback see the latest
        // parameters.
        executeTestParameters = parameters;
        delegatedUIParameters = parameters;
        // Computed before the superclass updates the scope, so it compares the old project with
        // the new context.
        boolean fireParamsChanged = scope == null || context == null
                || !JSSharedUtil.areEqual(scope.getProjectId(),
                        context.getScope().getProjectId());

        super.setParameters(context, subPath, parameters);
        if (parameters == null || parameters.size() == 0) {
            return;
        }
        String id = null;
        if (underTable) {
            id = parameters.get("selection");
        } else {
            id = parameters.get("id");
        }
        boolean roleChanged = !JSSharedUtil.areEqual(lastRole,
                context.getRole());
        String projectId = context.getScope().getProjectId();
        String formMode = parameters.get("form_mode");
        String type = parameters.get("form_field_type");
        String revision = parameters.get("revision");
        // Autofill is parsed before any display so the loaders see it.
        deserializeAutofill(parameters);
        if (id != null) {
            String[] parts = id.split("/");
            if (parts.length > 1) {
                projectId = parts[0];
                id = parts[1];
            }
            boolean revisionChanged = data == null
                    || !JSSharedUtil.areEqual(revision, data.revision);

            if (!id.equals(getDisplayedWIId()) || roleChanged || revisionChanged) {
                // Autofill forces editor data to load, but only form_mode=edit enters edit mode.
                boolean formModeEdit = "edit".equals(formMode);
                displayWorkItem(projectId, id, revision,
                        formModeEdit || autofill != null, formModeEdit);
            }
            if (fireParamsChanged) {
                fireParamsChanged();
            }
        } else if ("create".equals(formMode)) {
            if (!JSSharedUtil.isEmptyString(projectId)
                    && !JSSharedUtil.isEmptyString(type)) {
                createWorkItem3(projectId, null, null, type, null, null);
            } else {
                showSelectProjectAndTypeWizard(projectId, type, null, false);
            }
        } else {
            if (roleChanged && data != null && data.getUri() != null) {
                display(data.getUri(), null);
            }
        }
        if (getJDOM() != null) {
            updateLayouter(context);
        }

        // Read last, after the early return for empty parameters, so without parameters the
        // previous callback name stays.
        delegatedUICallbackFunction = parameters.get("ui_callback");
    }

    /**
     * For example form_field_title=X with form_field_type=task gives autofill {title=X}; type is
     * left out because it is carried separately. Autofill stays null when no such parameter
     * exists.
     */
    private void deserializeAutofill(Map<String, String> parameters) {
        autofill = null;
        for (String parameter : parameters.keySet()) {
            if (parameter.startsWith("form_field_")) {
                String fieldId = parameter.substring("form_field_".length());
                if ("type".equals(fieldId)) {
                    continue;
                }
                String value = parameters.get(parameter);
                if (autofill == null) {
                    autofill = new LinkedHashMap<String, String>();
                }
                autofill.put(fieldId, value);
            }
        }
    }

    /**
     * Labels of the autofilled fields in map order; null without autofill or item.
     */
    protected List<String> getAutofillLabels() {
        if (autofill == null || data == null) {
            return null;
        }
        List<String> labels = new ArrayList<String>();
        for (String fieldId : autofill.keySet()) {
            String label = data.getLabel(fieldId);
            labels.add(label);
        }
        return labels;
    }

    /**
     * Writes each autofill entry back with its form_field_ prefix.
     */
    private void serializeAutofill(Map<String, String> result) {
        for (String fieldId : autofill.keySet()) {
            String value = autofill.get(fieldId);
            result.put("form_field_" + fieldId, value);
        }
    }

    /**
     * Only fields with a text editor take autofill values; in bulk mode their checkbox is ticked
     * so the value is saved. Other fields are skipped.
     */
    private void fillAutoFields() {
        if (autofill == null) {
            return;
        }
        for (String fieldId : autofill.keySet()) {
            JSEditorEnum editor = data.getEditorEnum(fieldId);
            if (editor == JSEditorEnum.JSTextEditor) {
                String value = autofill.get(fieldId);
                if (bulkMode) {
                    bulkModel.setFieldChecked(fieldId, true);
                }
                model.setFieldData(fieldId, value);
            }
        }
    }

    /**
     * Syncs the lite filter with the context's filtering setting.
     */
    private void updateLayouter(PortalSiteContext context) {
        layouter.getModel().setFilterEnabled(context.isPDIFilteringChecked());
    }

    @Override
    public void display(Set<String> uris) {
        if (uris == null || uris.size() == 0) {
            return;
        }
        String next = uris.iterator().next();
        if (next == null) {
            return;
        }
        if (JSRevision.isRevisionUri(next)) {
            clearBulkMode();
            displayRevision(next);
            return;
        }
        uris = JSWorkItem.getWorkItemUris(uris);
        if (uris == null) {
            return;
        }
        if (uris.size() == 1) {
            if (bulkMode) {
                clearBulkMode();
            }
            display(next, getRevisionFromURI(next));
        } else {
            displayBulk(uris);
        }
    }

    /**
     * Leaves bulk mode and loads the external URL into an iframe shown as aux content.
     */
    public void displayExternalRevision(String viewUrl) {
        clearBulkMode();
        displayAuxContent(
                "<iframe border='0' frameborder='0' style='width:100%;height:100%' name='revision_frame'></iframe>",
                false);
        JSUtil.openInWindow(viewUrl, "revision_frame", null);
    }

    /**
     * For example "...%42" gives "42"; a URI without a trailing percent sign and digits gives
     * null.
     */
    private String getRevisionFromURI(String uri) {
        if (uri != null && uri.matches(".+%[0-9]+$")) {
            return uri.substring(uri.lastIndexOf('%') + 1);
        }
        return null;
    }

    /**
     * The revision number is the text after the first "}" in the URI, loaded into the revision
     * frame.
     */
    private void displayRevision(String uri) {
        displayAuxContent(
                "<iframe border='0' frameborder='0' style='width:100%;height:100%' name='revision_frame'></iframe>",
                false);
        String u = uri.substring(uri.indexOf("}") + 1);
        JSUtil.openInWindow(
                "/cydevia/svnwebclient/revisionDetails.jsp?url=&rev=" + u,
                "revision_frame", null);
    }

    @Override
    protected void clearBulkMode() {
        bulkMode = false;
        restrictedBulkMode = false;
        bulkData = null;
        if (bulkModel != null) {
            bulkModel.setModel(null);
            bulkModel = null;
        }
        requestedUris = null;
        for (String string : bulkEditors.keySet()) {
            JSBulkEditor editor = bulkEditors.get(string);
            unRegisterChild(editor);
        }
        bulkEditors.clear();
        layouter.getModel().setBulkEditFilter(null);
    }

    public BulkEditData getBulkData() {
        return bulkData;
    }

    /**
     * A repeat of the current selection is skipped. Selections larger than the bulk edit limit go
     * through the wizard, so a limit of 100 and 150 URIs shows the wizard.
     */
    private void displayBulk(Set<String> uris) {
        if (uris == null || uris.size() == 0) {
            return;
        }
        if (uris.equals(requestedUris)) {
            return;
        }
        if (checkDiscardChanges()) {
            int bulkEditLimit = Workbench.getInstance().getInitData().bulkEditLimit;
            if (uris.size() > bulkEditLimit) {
                displayBulkWizard(uris);
            } else {
                displayBulk2(uris, false);
            }
        }
    }

    /**
     * Clears the item so buttons show their empty state while the wizard is shown.
     */
    private void displayBulkWizard(Set<String> uris) {
        requestedUris = null;
        bulkData = null;
        bulkWizardPage = new WIBulkWizardPage(this, uris);
        registerChild(bulkWizardPage);
        IHTMLBuilder builder = new HTMLBuilder();
        bulkWizardPage.render(builder);
        displayContent(builder.toString());
        data = null;
        updateButtonStatesAfterDataLoaded();
    }

    @Override
    public void displayAuxContent(String html, boolean showToolbar) {
        super.displayAuxContent(html, showToolbar);
        filterButton.setVisible(false);
        updateToolbarScrollButtons();
    }

    @Override
    public void startProgress() {
        super.startProgress();
        filterButton.setVisible(true);
    }

    @Override
    public void displayContent(String html) {
        super.displayContent(html);
        filterButton.setVisible(false);
        updateToolbarScrollButtons();
    }

    @Override
    public void displayHistory() {
        super.displayHistory();
        filterButton.setVisible(false);
        updateToolbarScrollButtons();
    }

    @Override
    public void showContent(boolean contentToBeShown, boolean showToolbar) {
        super.showContent(contentToBeShown, showToolbar);
        updateToolbarScrollButtons();
        filterButton.setVisible(contentToBeShown);
    }

    /**
     * Unregisters and forgets the wizard page, if any.
     */
    protected void cleanUpBulkWizardPage() {
        if (bulkWizardPage != null) {
            unRegisterChild(bulkWizardPage);
            bulkWizardPage = null;
        }
    }

    /**
     * When the new selection contains the old one and the old bulk data matches it, only the added
     * URIs are loaded and merged. A larger selection without matching data just records the set,
     * and the pending load then covers it. Any other selection reloads everything. Clearing
     * requestedUri marks the form as bulk.
     */
    protected void displayBulk2(Set<String> uris, boolean restricted) {
        cleanUpBulkWizardPage();
        requestedUri = null;
        if (requestedUris != null && uris.containsAll(requestedUris)) {
            if (bulkData != null && bulkData.uris.equals(requestedUris)) {
                requestedUris = uris;
                loadBulkDataForRemaining(bulkData, null, restricted);
            } else {
                requestedUris = uris;
            }
        } else {
            requestedUris = uris;
            loadBulkDataForRemaining(null, null, restricted);
        }
        updateButtonStatesAfterDataLoaded();
    }

    /**
     * Requests bulk data for requested URIs not already in data, passing data so the server can
     * merge. A reply covering the whole selection is shown; a reply covering part of it starts a
     * request for the rest, so URIs added during loading are picked up.
     */
    private void loadBulkDataForRemaining(final BulkEditData data, JSEnumOption newType, final boolean restricted) {
        LinkedHashSet<String> uris = new LinkedHashSet<String>();
        uris.addAll(requestedUris);
        if (data != null) {
            uris.removeAll(data.uris);
        }
        startProgress();

        lastRole = NavigationControler.getInstance().getCurrentContext().getRole();        
        service.loadBulkData(data, uris, newType, lastRole, restricted, new RPCRegisteredCallback<BulkEditData>(loadErrorCallback) {
            @Override
            public void callback(final BulkEditData bd) {
                final JSWorkItem wi = (JSWorkItem) bd.data;
                // Mixed item types: the user is told which layout was used for the bulk form.
                if (bd.wiTypes.size() > 1) {
                    SettingsDataProvider settingsDataProvider = new SettingsDataProvider();
                    String role = settingsDataProvider.getCurrentViewLabel();
                    if (wi != null) {
                        String type = wi.pdiPlaceHolder.layout.getWorkItemType();
                        ConfirmDialog.warning(Localization.getString("form.workitem.label.bulkEditNotPreferredLayout"), //$NON-NLS-N$
                                type == null ? Localization.getString("form.workitem.message.usedUnspecificWorkItemLayout", role) : Localization.getString("form.workitem.message.usedSpecificWorkItemLayout", type, role), //$NON-NLS-N$ //$NON-NLS-N$
                                Localization.getString("definition.ok"), "bulkEditNotPreferredLayout", //$NON-NLS-N$
                                new IJSCallback() {
                            @Override
                            public void callBack() {}
                        });
                    }
                }
                // Prevent new calls after close
                if (!WorkItemPreview.this.isRegisteredWithParents()) {
                    return;
                }
                // A non-null requestedUri means a single item was requested meanwhile, so the bulk
                // reply is dropped.
                if (WorkItemPreview.this.requestedUri == null) { // i.e. bulk
                    if (WorkItemPreview.this.requestedUris != null) {
                        if (WorkItemPreview.this.requestedUris.equals(bd.uris)) {
                            WorkItemPreview.this.typeChange = newType != null;
                            WorkItemPreview.this.bulkDataLoaded(bd, restricted);
                        } else if (WorkItemPreview.this.requestedUris.containsAll(bd.uris)) {
                            loadBulkDataForRemaining(bd, null, restricted);
                        }
                    }
                }
            }
        });
    }

    /**
     * Without editable URIs only a message is shown. Otherwise comments become a fresh list with
     * the comments editor, a notice is queued, bulk mode is set up and the form rendered.
     */
    protected void bulkDataLoaded(final BulkEditData bulkData, final boolean restricted) {
        this.bulkData = bulkData;
        this.data = (JSWorkItem) bulkData.data;

        if (bulkData.editableUris.size() == 0) {
            displayAuxContent(HTMLBuilder.escape2(Localization.getString("security.cantEditWI")), true);
        } else {
            data.setValue("comments", new ArrayList<String>());
            data.setEditorEnum("comments", JSEditorEnum.WorkItemCommentsEditor);

            showContent(true, true);
            if (typeChange) {
                String msg = Localization.getString("form.workitem.message.typeChangeWarning"); //$NON-NLS-1$
                if (bulkData.typeChangeResetedWFLabels.size() > 0) {
                    String labels = Localization.getString("form.workitem.message.allEditedWI"); //$NON-NLS-1$
                    // When every edited item had its workflow reset, a generic label is used;
                    // otherwise the reset items are listed.
                    if (bulkData.typeChangeResetedWFLabels.size() != bulkData.editableUris.size()) {
                        labels = Localization.getString("form.workitem.message.theseWI") + Localization.getString("definition.colon") + " " + JSSharedUtil.join(bulkData.typeChangeResetedWFLabels, Localization.getString("definition.commaSpace")); //$NON-NLS-N$ //$NON-NLS-N$
                    }
                    msg += "\n\n" + Localization.getString("form.workitem.message.bulkTypeChangeWorkflowInfo", labels); //$NON-NLS-N$
                }
                final String finalMsg = msg;
                JSContext.setJSTimeout(new IJSCallback() {
                    @Override
                    public void callBack() {
                        JSSharedUtil.alert(finalMsg);
                    }
                }, 100);
            } else {
                String msg = ""; //$NON-NLS-1$
                // For example 2 unreadable items and uneditable A, B give the unreadable message,
                // a blank line and the "and can't edit" message naming A, B.
                if (bulkData.cannotReadCount > 0) {
                    msg = Localization.getString("security.cantReadSelectedWI", bulkData.cannotReadCount + ""); //$NON-NLS-N$
                }
                if (bulkData.cannotEditObjectsLabels.size() > 0) {
                    String objects = JSSharedUtil.join(bulkData.cannotEditObjectsLabels, Localization.getString("definition.commaSpace")); //$NON-NLS-1$
                    if (bulkData.cannotReadCount > 0) {
                        msg += "\n\n" + Localization.getString("security.andCantEditTheseWI", objects); //$NON-NLS-N$
                    } else {
                        msg += Localization.getString("security.cantEditTheseWI", objects); //$NON-NLS-N$
                    }
                }
                if (msg.length() > 0) {
                    final String msg2 = msg;
                    JSContext.setJSTimeout(new IJSCallback() {
                        @Override
                        public void callBack() {
                            JSSharedUtil.alert(msg2);
                        }
                    }, 100);
                }
            }

            initBulkMode(restricted);
            if (commentEditor instanceof JSCommentsEditor) {
                JSCommentsEditor c2 = (JSCommentsEditor) commentEditor;
                c2.setForBulkedit(true);
                c2.setForLiveDocs(((JSWorkItem) bulkData.data).liveDocURL != null);
            }
            renderForm();
            postDataLoaded();
        }
    }

    @Override
    protected List<String> checkRequiredFields() {
        if (bulkMode) {
            return bulkModel == null ? new ArrayList<String>() : bulkModel.checkRequiredFields();
        } else {
            return model.checkRequiredFields(null);
        }
    }

    @Override
    protected boolean somePanelEditorsActivated() {
        boolean somePanelEditorActivated = false;
        if (displayedEditors != null) {
            for (String editorId : displayedEditors) {
                if (layouter.isPanelEditor(editorId) && "comments" != editorId && "variantDocuments" != editorId) {
                    somePanelEditorActivated = true;
                    break;
                }
            }
        }
        return somePanelEditorActivated;
    }

    /**
     * Creates editors for every field except autoSuspect, replaces any earlier bulk model with one
     * over the new form model, ticks type after a type change and applies the bulk edit layout
     * filter.
     */
    private void initBulkMode(boolean restricted) {
        editMode = true;
        bulkMode = true;
        restrictedBulkMode = restricted;
        prepareForEdit();
        for (String fieldId : data.getFieldIds()) {
            if (editors.get(fieldId) == null) {
                if ("autoSuspect".equals(fieldId))
                    continue;
                createEditor(fieldId);
            }
        }
        if (bulkModel != null) {
            bulkModel.removeBulkListener(bulkModelListener);
            bulkModel.setModel(null);
            bulkModel = null;
        }
        bulkModel = new WIBulkEditModel(model);
        if (typeChange) {
            bulkModel.setFieldChecked("type", true); //$NON-NLS-1$
        }
        bulkModel.addBulkListener(bulkModelListener);
        layouter.getModel().setBulkEditFilter(LayoutFilterFactory.getInstance().getBulkEditFilter());
        fillAutoFields();
    }

    /**
     * Autofilled fields are left out of the check, so a prefilled form the user has not touched is
     * not modified.
     */
    private boolean isModifiedExcepAutofilled() {
        if (model != null) {
            // check if modified, ignoring autofilled fields
            if (model.isModified(autofill != null ? autofill.keySet() : null)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isModified() {
        if (isModifiedExcepAutofilled() || (bulkModel != null && bulkModel.isSomeFieldChecked()) ||
                duplicate || typeChange || (!isCreateMode() && areThereValuesForSaveExceptAutofilled()) ||
                registeredExtensionsModified()) {
            return true;
        }

        return false;
    }

    private boolean registeredExtensionsModified() {
        for (FormExtensionWidget extension : registeredExtensions) {
            if (extension.isModified()) {
                return true;
            }
        }
        return false;
    }

    private boolean areThereValuesForSaveExceptAutofilled() {
        // check if some values except autofilled will be saved
        Map<String, Object> values = getValuesForSave();
        if (autofill != null) {
            for (String key : autofill.keySet()) {
                values.remove(key);
            }
        }
        if (values.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    protected Map<String, Object> getValuesForSave() {
        Map<String, Object> values = super.getValuesForSave();
        if (bulkModel != null) {
            if (model != null) {
                for (String fieldId : bulkModel.getCheckedFields()) {
                    if (!values.containsKey(fieldId)) {
                        values.put(fieldId, model.getFieldData(fieldId));
                    }
                }
            }
        }
        if (duplicate) {
            if (model != null) {
                for (String fieldId : data.getFieldIds()) {
                    if (!values.containsKey(fieldId)) {
                        values.put(fieldId, model.getFieldData(fieldId));
                    }
                }
            }
        }
        if (addLinked) {
            if (model != null) {
                values.put("linkedWorkItems", model.getFieldData("linkedWorkItems"));
            }
        }

        handleTypeChange(values);

        Object statusValue = values.get("status"); //$NON-NLS-1$
        if (statusValue instanceof JSWorkflowAction) {
            JSWorkflowAction wfAction = ((JSWorkflowAction) statusValue);
            if (!wfAction.isStatus()) {
                values.put("status", wfAction.getCopyForSave()); //$NON-NLS-1$
            } else {
                wfAction.operations = null;
            }
        }
        return values;
    }

    /**
     * Values already present win; only missing keys are filled in, and status falls back to the
     * item's value.
     */
    private void handleTypeChange(Map<String, Object> values) {
        if (typeChange && model != null && data != null) {
            values.put("type", data.getValue("type")); //$NON-NLS-1$ //$NON-NLS-1$
            if (values.get("status") == null) {
                values.put("status", data.getValue("status")); //$NON-NLS-1$ //$NON-NLS-1$
            }
            Set<String> customFieldIds = data.getCustomFieldIds();
            if (customFieldIds != null) {
                for (String fieldId : customFieldIds) {
                    if (!values.containsKey(fieldId)) {
                        values.put(fieldId, model.getFieldData(fieldId));
                    }
                }
            }
        }
    }

    @Override
    protected void doRevert() {
        super.doRevert();
        if (bulkModel != null) {
            bulkModel.revert();
        }
    }

    @Override
    protected void discardEditors() {
        super.discardEditors();
        if (model == null) {
            for (JSBulkEditor jsBulkEditor : bulkEditors.values()) {
                unRegisterChild(jsBulkEditor);
            }
            bulkEditors.clear();
        }
    }

    @Override
    protected void loadPreviewData(String uri, String revision, RPCCallback callback2) {
        final PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        final boolean readOnly = firstLoadReadOnly() && autofill == null;
        RPCCallback<JSWorkItem> callback = new RPCRegisteredCallback<JSWorkItem>(callback2) {
            @Override
            public void callback(JSWorkItem data) {
                // Prevent new calls after close
                if (!WorkItemPreview.this.isRegisteredWithParents()) {
                    return;
                }
                executeParentCallback(data);
                if (!readOnly) {
                    editorDataLoaded(data);
                }
            }
        };
        service.loadWorkitem(uri, revision, null, readOnly, currentContext.getRole(), firstLoadReadOnly(), currentContext.getScope(), callback);
    }

    @Override
    protected void loadEditorData2(String uri, RPCCallback callback) {
        final PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
        service.loadWorkitem(uri, null, null, false, currentContext.getRole(), false, currentContext.getScope(), callback);
    }

    @Override
    public Set<String> getDisplayedUris() {
        Set<String> result = new LinkedHashSet<String>();
        if (bulkMode) {
            if (bulkData != null) {
                result.addAll(bulkData.uris);
            }
        } else {
            if (data != null && data.getUri() != null) {
                result.add(data.getUri());
            }
        }
        return result;
    }

    /**
     * Without an item, a document scope counts as the same document; with one, it needs a module
     * path and must not be unreferenced.
     */
    public boolean areItemsFromSameDocument() {
        if (isBulkMode() && bulkData != null) {
            return bulkData.areFromSameDocument;
        }
        if (getData() == null) {
            return scope instanceof DSPathScope ? true : false;
        }
        return getData().moduleDSPath != null && !getData().unreferenced ? true : false;
    }

    @Override
    protected boolean renderEditor(IHTMLBuilder builder, String fieldId) {
        if (bulkMode && !layouter.isPanelEditor(fieldId)) {
            JSBulkEditor bulkEditor = bulkEditors.get(fieldId);
            if (bulkEditor == null) {
                IJSEditor editor = getEditor(fieldId);
                if (editor != null) {
                    bulkEditor = new JSBulkEditor(editor, bulkModel, fieldId, bulkData);
                    registerChild(bulkEditor);
                    bulkEditors.put(fieldId, bulkEditor);
                }
            }
            if (bulkEditor != null) {
                bulkEditor.render(builder);
                return true;
            } else {
                return false;
            }

        } else if ("comments".equals(fieldId)) {

            IJSEditor cEditor = getEditor(fieldId);
            if (cEditor == null) {
                return false;
            } else {
                if (isEditMode()) {
                    if (cEditor instanceof JSCommentsEditor) {
                        JSCommentsEditor comEditor = (JSCommentsEditor) cEditor;
                        updateCommentsEditor(comEditor);
                        comEditor.startEdit();
                    }
                }
                cEditor.render(builder);
                return true;
            }

        } else {
            return super.renderEditor(builder, fieldId);
        }
    }

    @Override
    public void renderListField(IHTMLBuilder builder, String fieldId) {
        if (renderEditor(builder, fieldId)) {
            return;
        }

        @SuppressWarnings("unchecked")
        List<IJSUIValue> list = (List<IJSUIValue>) data.getValue(fieldId);
        if (list != null && list.size() > 0) {
            if ("assignee".equals(fieldId) || "plannedIn".equals(fieldId)) {
                renderSimpleListField(builder, fieldId, list);
            } else if ("comments".equals(fieldId)) {
                renderWorkItemComments(builder, fieldId, list);
            } else if ("linkedWorkItems".equals(fieldId)) {
                renderWorkItemLinkedWI(builder, fieldId, list);
            } else {
                super.renderListField(builder, fieldId);
            }
        }
    }

    /**
     * Table start and header come from the first non-null item; OSLC rows get their siblings and
     * the popup, external links a credentials handler.
     */
    private void renderWorkItemLinkedWI(@NotNull IHTMLBuilder builder, @NotNull String fieldId, @NotNull List<IJSUIValue> list) {
        IJSUIValue firstItem = null;
        for (IJSUIValue item : list) {
            if (item == null) {
                Logger.error("Null item in list in field:" + fieldId);
                continue;
            }
            if (firstItem == null) {
                item.renderTableStart(builder);
                item.renderTableHeaderRow(builder, null, false);
                firstItem = item;
            }
            if (item instanceof JSLinkedOslcItem) {
                JSLinkedOslcItem itemOslc = (JSLinkedOslcItem) item;
                itemOslc.setSiblings(list);
                itemOslc.renderTableDataRowOslc(builder, this, this.getOslcPopupPanel());
            } else if ((((JSLinkedWorkItem) item).isExternalLink)) {                
                renderWorkItemExternalWI(builder, item);
            } else {
                item.renderTableDataRow(builder, null, true, false);
            }
        }
        if (firstItem != null) {
            firstItem.renderTableEnd(builder);
        }
    }

    /**
     * A click opens a credentials dialog for the link's server; saved credentials reload the
     * external links.
     */
    private void renderWorkItemExternalWI(IHTMLBuilder builder, IJSUIValue item) {
        IJSEventHandler handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                credentialsDialog = new AddCredentialsDialog(((JSLinkedWorkItem) item).serverName, new AddCredentialsDialog.IAddCredentialsDialogConfirmedCallback() {

                    @Override
                    public void dialogConfirmed(String login, String password) {
                        service.saveExternalHost(((JSLinkedWorkItem) item).serverName, login, password, new AsyncCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                refreshExternallyLinkedWorkItems();
                            }

                            @Override
                            public void onFailure(Throwable caught) {
                            }
                        });
                        credentialsDialog.close();
                        unRegisterChild(credentialsDialog);
                    }
                });
                registerChild(credentialsDialog);
                credentialsDialog.show();
            }
        };
        
        ((JSLinkedWorkItem) item).renderTableDataRowExternal(builder, true, this, handler);
    }

    /**
     * The last entry, when it is a comment, uses the comment-specific row renderer.
     */
    private void renderWorkItemComments(IHTMLBuilder builder, String fieldId, List<IJSUIValue> list) {
        IJSUIValue firstItem = null;
        Iterator<IJSUIValue> iter = list.iterator();
        while (iter.hasNext()) {
            IJSUIValue item = iter.next();
            if (item == null) {
                Logger.error("Null item in list in field:" + fieldId);
                continue;
            }
            if (firstItem == null) {
                item.renderTableStart(builder);
                item.renderTableHeaderRow(builder, null, false);
                firstItem = item;
            }
            if(!iter.hasNext() && item instanceof JSComment){
                ((JSComment) item).renderTableDataRow(builder, null, null, true);
            }else{
                item.renderTableDataRow(builder, null, true, false);
            }
        }
        if (firstItem != null) {
            firstItem.renderTableEnd(builder);
        }
    }

    /**
     * One table row per non-null item.
     */
    private void renderSimpleListField(IHTMLBuilder builder, String fieldId, List<IJSUIValue> list) {
        builder.appendTable("0", "1", null, null); //$NON-NLS-N$
        for (IJSUIValue item : list) {
            if (item == null) {
                Logger.error("Null item in list in field:" + fieldId);
                continue;
            }
            builder.appendElementStart("tr", null, null, null); //$NON-NLS-N$
            builder.appendElementStart("td", CssFonts.css().basic(), null, null); //$NON-NLS-N$
            item.render(builder, false, true);
            builder.appendElementEnd("td"); //$NON-NLS-N$
            builder.appendElementEnd("tr"); //$NON-NLS-N$
        }
        builder.appendElementEnd("table"); //$NON-NLS-N$
    }

    @Override
    protected WorkItemModel createFormModel() {
        WorkItemModel workItemModel = new WorkItemModel(bulkMode, duplicate);
        workItemModel.executeOperations(data.getInitialWorkflowActionOperations());
        if (commentEditor != null) {
            editors.put("comments", commentEditor);
            if (!commentEditor.isRegisteredWithParents()) {
                registerChild(commentEditor);
            }
            displayedEditors.add("comments"); //$NON-NLS-1$
            workItemModel.setFieldModel("comments", commentEditor.getModel()); //$NON-NLS-1$
            commentEditor.getModel().removeListener(commentListener);
        }
        if (VariantConstants.VARIANT.equals(data.getTypeId())) {
            if (variantDocumentEditor != null) {
                if (!variantDocumentEditor.isRegisteredWithParents()) {
                    registerChild(variantDocumentEditor);
                }
                editors.put("variantDocuments", variantDocumentEditor);
                displayedEditors.add("variantDocuments");
            }
            if (featureSelectionEditor != null) {
                if (!featureSelectionEditor.isRegisteredWithParents()) {
                    registerChild(featureSelectionEditor);
                }
                editors.put(data.getFeatureSelectionId(), featureSelectionEditor);
                displayedEditors.add(data.getFeatureSelectionId());
            }
            
        }
        workItemModel.setLayouterModel(layouter.getModel());
        preparePDI(isCreateMode() || typeChange);
        return workItemModel;
    }


    @Override
    protected void refresh() {
        if (!bulkMode) {
            super.refresh();
        } else {
            this.requestedUris = null;
            displayBulk(getDisplayedUris());
        }
    }

    @Override
    protected String getConfirmSaveMessage(int size) {
        if (bulkMode) {
            return Localization.getString("form.workitem.message.saveFieldsInWI",
                    new StringBuilder().append(size).toString(),
                    new StringBuilder().append(bulkData.editableUris.size()).toString());
        }
        if (typeChange && data.externalLinkingModules.size() > 0) {
            return new StringBuilder(String.valueOf(Localization
                    .getString("form.workitem.message.moduleLayoutChange"))).append("\n\n")
                    .append(super.getConfirmSaveMessage(size)).toString();
        }

        return super.getConfirmSaveMessage(size);
    }

    /**
     * In create mode a "Title:" label, otherwise the linked id and icon followed by " - ".
     */
    public void renderIconIdLink(IHTMLBuilder builder) {
        if (data != null) {
            if (isCreateMode()) {
                builder.appendHTML(new StringBuilder(String.valueOf(Localization.getString("definition.title")))
                        .append(Localization.getString("definition.colon")).toString());
            } else {
                data.idTitleIconRenderer(builder).withTitle(false).withLink(true).render();

                builder.appendHTML(" - ");
            }
        }
    }

    /**
     * A revision item gets a fixed-revision icon whose tooltip names the revision.
     */
    public void renderIconIdTitleLink(IHTMLJsBuilder builder, boolean noWrap) {
        if (data.revision != null) {
            builder.appendElementStart("span", null, null, null);
            builder.appendImage(
                    "/cydevia/ria/images/fixed_revision.gif",
                    null,
                    "vertical-align:middle",
                    new StringBuilder(String.valueOf(Localization.getString("definition.revision")))
                            .append(Localization.getString("definition.colon")).append(" ")
                            .append(data.revision).toString());
        }

        UiContext context = UiContextFactory.getInstance();
        HtmlBuilder titleBuilder = context.createHtmlBuilderFor().gwt();
        renderIconIdTitleLinkInternal((IHTMLJsBuilder) titleBuilder, noWrap);

        builder.appendElementStart("span", null, null, null, true, null);
        builder.appendHtml(titleBuilder.toString());
        builder.appendElementEnd("span");
    }

    private void renderIconIdTitleLinkInternal(@NotNull IHTMLJsBuilder builder, boolean noWrap) {
        data.idTitleIconRenderer(builder).withLink(true).noWrap(noWrap).render();
        if (data.revision != null) {
            builder.appendElementEnd("span");
        }

    }

    @Override
    protected void displayEditor(String fieldId) {
        super.displayEditor(fieldId);
        if ("description".equals(fieldId)) {
            warnLossyDescr();
        }
    }

    @Override
    public void edit() {
        this.layouter.getModel().setFilterEnabled(false);
        if (!checkAddedOrUpdatedAttachments()) {
            return;
        }
        super.edit();
    }

    /**
     * An attachment counts when it is added with a filename and not yet uploaded, or when it
     * updates an existing one.
     */
    public boolean hasAddedOrUpdatedAttachments() {
        Map<String, Object> valuesForSave = getValuesForSave();
        if ((valuesForSave == null) || (valuesForSave.get("attachments") == null)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        List<JSAttachment> atts = (List<JSAttachment>) valuesForSave.get("attachments");
        for (JSAttachment att : atts) {

            boolean added = (att.isAdded()) && (att.getFilename() != null)
                    && (att.uploadedFileId == null);
            boolean updated = att.isUpdateExisting();
            if ((added) || (updated)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows an alert and returns false while such attachments exist.
     */
    public boolean checkAddedOrUpdatedAttachments() {
        if (hasAddedOrUpdatedAttachments()) {
            JSSharedUtil.alert(Localization
                    .getString("form.workitem.message.cannotContinueBecauseOfAttachmentUploads"));
            return false;
        }
        return true;
    }

    /**
     * Warns once per item when the description is lossy; wording depends on duplicating.
     */
    private void warnLossyDescr() {
        JSText value = (JSText) data.getValue("description");

        if ((value != null) && (value.isLossy()) && (!userWarned)) {
            userWarned = true;
            if (duplicate) {
                JSSharedUtil
                        .alert(Localization
                                .getString("form.workitem.message.duplicate.descriptionUnsupportedFormat"));
            } else {
                JSSharedUtil.alert(Localization
                        .getString("form.workitem.message.descriptionUnsupportedFormat"));
            }

        }
    }

    /**
     * Only in a document scope.
     */
    private void warnLossyDescrDuplicate(JSText value) {
        if ((scope.getDSPath() != null) && (value != null) && (value.isLossy())) {
            JSSharedUtil
                    .alert(Localization
                            .getString("form.workitem.message.duplicate.descriptionUnsupportedFormat"));
        }
    }

    @Override
    public String getPrototypeName() {
        return "WorkItem";
    }

    @Override
    protected boolean firstLoadReadOnly() {
        return true;
    }

    @Override
    protected boolean supportsDelete() {
        return false;
    }

    @Override
    public void renderScalarField(IHTMLBuilder builder, String fieldId) {
        if ("plannedTo".equals(fieldId)) {
            JSDate start = (JSDate) data.getValue("plannedStart");
            JSDate end = (JSDate) data.getValue("plannedEnd");

            if ((start != null) && (end != null)) {
                builder.appendText(start.formatDateOnly());
                builder.appendText(" - ");
                builder.appendText(end.formatDateOnly());
            }
        } else if ("project".equals(fieldId)) {
            data.renderProjectName(builder);
        } else if ("_document".equals(fieldId)) {
            data.renderDocumentName(builder);
        } else if ("_space".equals(fieldId)) {
            data.renderSpaceName(builder);
        } else {
            if ("description".equals(fieldId)) {
                builder.appendElementStart(
                        "div",
                        css2().DescriptionPreview(),
                        null,
                        null);
            }
            super.renderScalarField(builder, fieldId);
            if ("description".equals(fieldId)) {
                builder.appendElementEnd("div");
            }
        }
    }

    @Override
    public void handleOverField(String fieldId) {
        if ((!"plannedTo".equals(fieldId)) && (!"project".equals(fieldId))) {
            super.handleOverField(fieldId);
        }
    }

    @Override
    public boolean isFieldVisible(String fieldId) {

        if ((isCreateMode()) && ("votes".equals(fieldId))) {
            return false;
        }
        return super.isFieldVisible(fieldId);
    }

    /**
     * Registers the submenu on first use and opens it at the element.
     */
    protected void showCreateLinked(Element element) {
        linkedSubmenu2.setHide(true);
        if (!linkedSubmenu2.isRegisteredWithParents()) {
            registerChild(linkedSubmenu2);
        }
        linkedSubmenu2.activate(element);
    }

    protected void showCreateLinking(Element element) {
        linkingSubmenu2.setHide(true);
        if (!linkingSubmenu2.isRegisteredWithParents()) {
            registerChild(linkingSubmenu2);
        }
        linkingSubmenu2.activate(element);
    }

    public String getTypeIconUrl() {
        return this.data != null ? this.data.getIconUrl() : null;
    }

    @Override
    protected void handleKeyboardShortcut(Event event) {

        if ((event.getAltKey()) && (!event.getShiftKey()) && (!event.getCtrlKey())) {
            switch (event.getKeyCode()) {
            case 69:
                if ((customEditButton != null) && (!customEditButton.isDisabled())) {
                    edit();
                }
                JSUtil.stopEventPropagation(event);
                return;
            }
        }
        if ((event.getAltKey()) && (!event.getShiftKey()) && (event.getCtrlKey())) {
            switch (event.getKeyCode()) {
            case 84:
                focusField("title");
                JSUtil.stopEventPropagation(event);
                return;
            case 82:
                focusField("resolution");
                JSUtil.stopEventPropagation(event);
                return;
            case 80:
                focusField("timePoint");
                JSUtil.stopEventPropagation(event);
                return;
            case 71:
                focusField("categories");
                JSUtil.stopEventPropagation(event);
                return;
            case 67:
                focusField("comments");
                JSUtil.stopEventPropagation(event);
                return;
            case 68:
                focusField("description");
                layouter.scrollOnField(getScrollingArea(), "description");
                JSUtil.stopEventPropagation(event);
                return;
            case 69:
                // The same key focuses the initial estimate when creating and the remaining
                // estimate otherwise.
                if (isCreateMode()) {
                    focusField("initialEstimate");
                } else {
                    focusField("remainingEstimate");
                }
                JSUtil.stopEventPropagation(event);
                return;
            case 86:
                focusField("severity");
                JSUtil.stopEventPropagation(event);
                return;
            case 89:
                focusField("priority");
                JSUtil.stopEventPropagation(event);
                return;
            case 78:
                focusField("timeSpent");
                JSUtil.stopEventPropagation(event);
                return;
            case 65:
                focusField("assignee");
                JSUtil.stopEventPropagation(event);
                return;
            case 75:
                focusField("linkedWorkItems");
                JSUtil.stopEventPropagation(event);
                return;

            case 76:
                focusField("linkedWorkItems");
                JSUtil.stopEventPropagation(event);
                return;
            case 87:
                focusField("status");
                JSUtil.stopEventPropagation(event);
                return;
            }
        }
        if ((!event.getAltKey()) && (!event.getShiftKey()) && (event.getCtrlKey()))
            switch (event.getKeyCode()) {
            case 80:
                printWorkItem();
                JSUtil.stopEventPropagation(event);
                return;
            }
        super.handleKeyboardShortcut(event);
    }

    /**
     * Passed on to the actions delegate.
     */
    public void setSortingAccessor(WorkItemFormActionsDelegate.SortingAccessor sortingAccessor) {
        this.actionsDelegate.setSortingAccessor(sortingAccessor);
    }

    public FormModel getModel() {
        return model;
    }

    public IScope getScope() {
        return scope;
    }

    private Element getExtLinksContainer() {
        return Document.get().getElementById("FIELD_linkedWorkItems");
    }

    public boolean isExternalLinkingEnabled() {
        return data.isExternalLinkingEnabled;
    }

    /**
     * Asks for confirmation, then deletes on the server; a message reply means refusal. On success
     * the form clears and announces the deleted URIs.
     */
    public void delete(final Set<String> uris) {
        if (!JSSharedUtil.confirm(deteteConfirmMessage(uris), true)) {
            return;
        }

        startProgressWindow();

        this.dataService.deleteInstances(uris, new RPCExtendedCallback<String>() {
            @Override
            public void callback(String cannotDeleteMsg) {
                if (cannotDeleteMsg != null) {
                    progressWindow.stopProgress(Localization.getString("form.message.deletion.error"));
                    JSSharedUtil.alert(cannotDeleteMsg);
                } else {
                    progressWindow.stopProgress(Localization.getString("form.message.deletion.ok"));
                    displayContent(Localization.getString("form.message.deletion.ok"));
                    fireInstancesDeleted(uris);
                    WorkItemPreview.this.data = null;

                    WorkItemPreview.this.updateButtonStatesAfterDataLoaded();
                    WorkItemPreview.this.cancelButton.setDisabled(true);
                }
            }

            @Override
            public boolean handleError(Throwable error) {
                if (!isRegisteredWithParents())
                    return false;
                progressWindow.displayError(error);
                return true;
            }
        });
    }

    @Override
    protected String deteteConfirmMessage() {
        return deteteConfirmMessage(getDisplayedUris());
    }

    /**
     * One URI gives the singular text, otherwise the plural text with the count.
     */
    protected String deteteConfirmMessage(Set<String> uris) {
        int urisCount = uris.size();
        if (urisCount == 1) {
            return Localization.getString("form.workitem.message.deleteWorkItemConfirmation");
        }
        return Localization.getString("form.workitem.message.deleteWorkItemsConfirmation",
                new StringBuilder().append(urisCount).toString());
    }

    /**
     * Refused while attachments await upload; otherwise button, layouter and navigation all take
     * the new state.
     */
    private void turnLiteForm(boolean on) {
        if (checkAddedOrUpdatedAttachments()) {
            this.filterButton.setToggle(on);
            layouter.getModel().setFilterEnabled(on);
            NavigationControler.getInstance().setPDIFiltering(on);
        }
    }

    public void openInModule() {
        String openUrl = createUrlForOpenInModule();
        if (openUrl != null) {
            NavigationControler.getInstance().navigate(openUrl);
        }
    }

    /**
     * New-style modules use the document open link with params; others the multi-edit hash.
     */
    @Nullable
    public String createUrlForOpenInModuleWithParams(@Nullable Map<String, String> params) {
        if (data == null) {
            return null;
        }
        if (isNewModule()) {
            return data.getNewModuleOpenLink(params, false, BaselineHelper.getBaseline());
        } else {
            return data.getModuleInMultiEditUrlHash();
        }
    }

    @Nullable
    private String createUrlForOpenInModule() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        if ((data != null) && (data.unreferenced)) {
            params.put("sidebar", "unreferenced");
        }
        return createUrlForOpenInModuleWithParams(params);
    }

    /**
     * Bulk from one document uses its path; else the item's module path; else the form scope when
     * it is a document scope; else null.
     */
    public DSPathScope getModuleScope() {
        DSPathScope resultScope = null;
        if ((isBulkMode()) && (bulkData != null) && (bulkData.areFromSameDocument)) {
            return new DSPathScope(getWIProjectId(), bulkData.documentDSPath, false, false);
        }
        if ((getData() != null) && (getData().moduleDSPath != null)) {
            resultScope = new DSPathScope(getWIProjectId(), getData().moduleDSPath, false, false);
        }
        if ((resultScope == null) && ((scope instanceof DSPathScope))) {
            resultScope = (DSPathScope) scope;
        }
        return resultScope;
    }

    @Override
    public boolean canReRender() {
        return checkAddedOrUpdatedAttachments();
    }

    @Override
    public void layoutChanged() {
        showContent(true, true);
    }

    /**
     * For example a limit of 50 and 60 ids shows a warning; otherwise "id:(A-1 A-2)" is copied.
     */
    public void copyIds(@Nullable Set<String> uris) {
        Set<String> sortedUris = extractUris(uris);
        if (sortedUris.size() > COPY_IDS_LIMIT) {
            JSSharedUtil.alert(Localization.getString("form.workitem.button.copyids.warning",
                    String.valueOf(COPY_IDS_LIMIT)));
        } else {
            ClipboardTool.copyTextToClipBoard(createIds(sortedUris, new StringBuilder()));
        }
    }

    /**
     * Builds a work items query link in the current project, or the repository without one, and
     * copies it unless longer than 2000 characters.
     */
    public void copyLink(@Nullable Set<String> uris) {
        final UiContext context = UiContextFactory.getInstance();
        String currentProjectId = context.currentProjectId();
        String idsQuery = createIds(extractUris(uris), new StringBuilder());
        PortalLinkBuilder portalLink = context.createPortalLink().baseline(context.baselineRevision());
        WorkItemsLinkBuilder wiBuilder;
        if (currentProjectId != null) {
            wiBuilder = portalLink.project(currentProjectId).workItems();
        } else {
            wiBuilder = portalLink.repository().workItems();
        }

        String fullUrl = wiBuilder.query(idsQuery).toEncodedAbsoluteUrlWithRedirect();

        if (fullUrl.length() > 2000) {
            JSSharedUtil.alert(Localization.getString("form.workitem.button.copylink.warning"));
        } else {
            ClipboardTool.copyTextToClipBoard(fullUrl);
        }
    }

    @NotNull
    private String createIds(@NotNull Set<String> uris, @NotNull StringBuilder sb) {
        sb.append("id:(");
        for (Iterator<String> iterator = uris.iterator(); iterator.hasNext();) {
            final String uri = iterator.next();
            sb.append(JSWorkItem.getObjectIDFromSubterraURI(uri));

            if (iterator.hasNext()) {
                sb.append(" ");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    @NotNull
    private Set<String> extractUris(@Nullable Set<String> uris) {
        Set<JTreeModelNode> nodesForURIs;
        if (uris == null) {
            nodesForURIs = new LinkedHashSet<JTreeModelNode>(getTableSelectionModifier().getQueryTable().getNodesForURIs(
                    BaselineHelper.isInBaseline() ? bulkData.uris : getDisplayedUris()));
        } else {
            nodesForURIs = getTableSelectionModifier().getQueryTable().getModel().getSelectedNodes();
        }
        final Set<String> sortedUris = new LinkedHashSet<String>();
        for (final JTreeModelNode node : nodesForURIs) {
            sortedUris.add(node.getLabel());
        }
        return sortedUris;
    }

    @Override
    public void registerExtension(FormExtensionWidget widget) {
        if (widget instanceof ExecuteTestExtensionWidget) {
            ExecuteTestExtensionWidget extension = (ExecuteTestExtensionWidget) widget;
            extension.setParameters(this.executeTestParameters);
        }
        this.registeredExtensions.add(widget);
    }

    @NotNull
    public OslcPreviewPopup getOslcPopupPanel() {
        if (this.oslcPopupPanel == null) {
            this.oslcPopupPanel = new OslcPreviewPopup(ClientUiContext.getInstance());
        }
        return ObjectUtils.notNull(this.oslcPopupPanel);
    }

    @NotNull
    public String getSafeUrl() {
        return ClientUiContext.getInstance().createPortalLink()
                .project(data.projectId)
                .workItem(data.id)
                .revision(data.revision)
                .toEncodedAbsoluteUrlWithRedirect();
    }

    public void updateExecuteTestParameters(@NotNull Map<String, String> parameters) {
        this.executeTestParameters = parameters;
    }

    @Override
    protected void handleClick(Event event) {
        Element target = event.getTarget();
        if (ImageElement.is(target)) {
            ImageElement imageElement = ImageElement.as(target);
            String src = imageElement.getSrc();
            // An absolute src is cut so it starts at "/cydevia". This drops the scheme and host
            // so it can match the relative attachment URLs.
            if (src.contains("/cydevia")) {
                src = src.substring(src.indexOf("/cydevia"));
            }
            Attachments attachments = getAttachments();
            JSAttachment attachment = attachments.getAttachmentByUrl(src);
            if (attachment != null) {
                (new FullScreenAttachmentPreview(ClientUiContext.getInstance(), attachment)).show(null);
                return;
            }
        }
    }

    @NotNull
    public Attachments getAttachments() {
        List<JSAttachment> atts = new ArrayList<>(data.getAttachments());
        SingleModelObjectAttachments<DocumentReference> moduleAttachmentReferences = data.moduleAttachemnts;
        if (moduleAttachmentReferences != null) {
            List<JSAttachment> moduleAttachments = moduleAttachmentReferences.attachments();
            atts.addAll(moduleAttachments);
        }
        return new Attachments(atts);
    }
}
