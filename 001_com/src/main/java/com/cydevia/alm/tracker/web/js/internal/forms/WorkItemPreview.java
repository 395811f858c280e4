package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.shared.dle.toolbar.KeyboardShortcutsDialog;
import com.cydevia.alm.shared.oslc.OslcPreviewPopup;
import com.cydevia.alm.shared.tracker.linking.LinkingDecorator;
import com.cydevia.alm.tracker.web.internal.shared.JSDuplicateAction;
import com.cydevia.alm.tracker.web.internal.shared.JSHyperlink;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.editors.JSBulkEditor;
import com.cydevia.alm.tracker.web.js.internal.liveplan.LivePlanFlash;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.shared.tracker.DuplicateConfiguration;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.internal.RangyErrorCallback;
import com.cydevia.portal.js.internal.RangyErrorHandler;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.IBulkEditModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.js.widgets.LivedocInfoWindow;
import com.cydevia.portal.shared.BulkEditData;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.ContextSubMenu;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

public class WorkItemPreview extends PreviewForm<JSWorkItem, WorkItemModel, WorkItemLayouter> implements ICustomFieldAccesor{
	
	public interface CSS extends CssResource {
		String DescriptionPreview();
		String Description();
		String Css();
		String WIInfo();
		String ToolbarPopUpButton();
		String MenuContainer();
	}

	protected interface CssBundle extends ClientBundle {
		@ClientBundle.Source("WorkItemPreview.css")
		WorkItemPreview.CSS css();
	}

	private static WorkItemPreview.CssBundle CSSB;
	protected Set<String> requestedUris;
	private BulkEditData bulkData;
	private WIBulkEditModel bulkModel;
	
	/**
	 * Creates the bundle on first use and injects its style sheet once. The bundle is static, so
	 * every preview instance shares the same injected CSS.
	 */
	public static final WorkItemPreview.CSS css2() {
        if(CSSB == null) {
        	CSSB = GWT.create( WorkItemPreview.CssBundle.class );
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
	}

	private Map<String, JSBulkEditor> bulkEditors = new HashMap<>();
	private WIHeaderLinkedWIBlock linkedWIBlock;
	private WIHeaderLinkedWIBlock linkingWIBlock;
	private List<JSLinkedWorkItem> linkedItems = new ArrayList<>();
	private List<JSLinkedWorkItem> linkingItems = new ArrayList<>();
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
	public ContextSubMenu linkedSubmenu2;
	public ContextSubMenu linkingSubmenu2;
	public ContextSubMenu siblingSubmenu2;
	public boolean addLinked;
	public boolean dislaySuspectMessage;
	public boolean displayUnmarkedMessage;
	private ToolbarButton customEditButton;
	private JSClientMessageHandler.ISubscriber<Object> displaySubscriber;
	private JSClientMessageHandler.ISubscriber<MessageCreateWorkItem> createSubscriber;
	private JSClientMessageHandler.ISubscriber<Object> flashLPSubscriber;
	private boolean subscribed;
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
	private ArrayList<IContextMenuItem> normalActionsItems;
	private ArrayList<IContextMenuItem> bulkActionsItems;
	private boolean userWarned;
	private ToolbarButton showCurrentButton;
	private ContextMenuItem duplicateMenuItem;
	private ContextMenuItem deleteMenuItem;
	private ContextMenuItem copyIdsItem;
	private ContextMenuItem copyLinkItem;
	private ContextMenuItem createLinkedItem2;
	private ContextMenuItem createLinkingItem2;
	private ContextMenuItem createSiblingItem2;
	protected WorkItemFormActionsDelegate actionsDelegate;
	private MenuItemsDelegate menuItemsDelegate;
	private RichTextEditorDelegate richTextEditorDelegate;
	private SecureActionsDelegate secureActionsDelegate;
	private WIBulkWizardPage bulkWizardPage;
	protected Map<String, String> autofill;
	protected final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));
	protected final PObjectDataServiceAsync dataService = (PObjectDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PObjectDataService.class));
	private HandlerReference extLinksRefreshButtonHandlerReference;
	private RangyErrorCallback rangyCallback;
	private ToolbarButton filterButton;
	private ToolbarSplitter afterActionsSplitter;
	private ToolbarPopupButton customSaveButton;
	private boolean loadItemInProgress;
	private boolean autoSuspectTurnedOn;
	private boolean doSuspect;
	private ToolbarPopupButton editInModulesButton;
	private ToolbarPopupButton openInExternalModulesButton;
	private LinkingDecorator linkingDecorator;
	private String delegatedUICallbackFunction;
	@Nullable
	private Map<String, String> delegatedUIParameters;
	private boolean restrictedBulkMode;
	private final int COPY_LINK_LIMIT = 2000;
	private final int COPY_IDS_LIMIT = InitData.getInstance().maxReferencedWorkItemsForInsert;
	@Nullable
	private transient OslcPreviewPopup oslcPopupPanel;
	@Nullable
	private Map<String, String> executeTestParameters = new HashMap<>();

	/**
	 * Creates the preview without a linking decorator.
	 */
	public WorkItemPreview(boolean underTable, boolean inSecondWorkingArea) {
		this(underTable, inSecondWorkingArea, null);
	}
	
	public WorkItemPreview(boolean underTable, boolean inSecondWorkingArea, LinkingDecorator linkingDecorator) {
		super(underTable, inSecondWorkingArea);
		this.linkingDecorator = linkingDecorator;
		actionsDelegate = new WorkItemFormActionsDelegate(this);
		menuItemsDelegate = new MenuItemsDelegate(this);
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
		
		this.layouter = new WorkItemLayouter(this, linkingDecorator);
		this.registerChild(this.layouter);
		this.layouter.getModel().addListener(new WorkItemLayouterModel.DefaultListener() {
			@Override
			public void layoutChanged(WorkItemLayouterModel layouterModel) {
				// Layout changes only rebuild the form once it has both a DOM and data. Changes
				// during construction or before the first load are ignored.
				boolean wasAlreadySomethinkRendered = getJDOM() != null && data != null;
				if (!ignoreLayoutSwitch && wasAlreadySomethinkRendered) {
					layoutSwitched();
				}
			}
		});
		
		createToolbarButtons(true, true);


		linkedWIBlock=new WIHeaderLinkedWIBlock(true,this);
		registerChild(linkedWIBlock);
		linkingWIBlock=new WIHeaderLinkedWIBlock(false,this);
		registerChild(linkingWIBlock);

		// Only changes to a field's checked state affect button states. Disabled-state changes
		// need no update.
		bulkModelListener=new IBulkEditModel.IBulkListener() {
			@Override
			public void checkboxDisabledChanged(String fieldId) {
			}

			@Override
			public void fieldCheckedChanged(String fieldId) {
				updateButtonStates();
			}
		};
		
		createRangyErrorCallback();
		super.setPrintCallback(new Runnable() {
            @Override
			public void run() {
                printWorkItem();
            }
        });
	}

	/**
	 * Registers a global handler for rangy errors. The dialog offers save-and-reload only while
	 * there are unsaved changes. unregistered() clears it again.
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
				// The message text matches the save option that showSaveButton() offers.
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
		// Subscribes only in the primary working area. The flag stops a second registration from
		// subscribing twice. The same subscriber instances are reused so unregistered() can remove
		// exactly them.
		if (!inSecondWorkingArea && !subscribed) {
			if (displaySubscriber == null) {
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
						// Expects "projectId,workItemId". A message with any other number of parts
						// is ignored.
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
		// Runs whether or not this instance subscribed, because the rangy callback is always set
		// in the constructor.
		RangyErrorHandler.clearCallback(rangyCallback);
	}
	
	private void createWorkItem(MessageCreateWorkItem message) {
		if (!inSecondWorkingArea && checkDiscardChanges()) {
			createWorkItem2(message.projectId, message.moduleDSPath, message.liveDocPath, message.typeId, false, null, null);
		}
	}
	
	/**
	 * With duplicate false, a new item is created from the type template and the prefilled values.
	 * With duplicate true, the current data is copied using the given configuration.
	 */
	private void createWorkItem2(final String projectId, final String moduleDSPath,
			final String liveDocCreatePath, final String typeId, boolean duplicate,
			final DuplicateConfiguration duplicateConfiguration, final Map<String, Object> values) {
		// When no model is loaded yet, the editor data is loaded first and the duplicate is
		// created from its callback.
		if (duplicate) {
			if (model != null) {
				createDuplicateWorkItem(projectId, moduleDSPath, typeId, data, duplicateConfiguration, loadErrorCallback);
			} else {
				// Cleared before loadEditorData so the load is started for the current item.
				this.editorDataRequestedForUri = null;
				loadEditorData(new IJSCallback() {
					@Override
					public void callBack() {
						createDuplicateWorkItem(projectId, moduleDSPath, typeId, data, duplicateConfiguration, loadErrorCallback);
						// The callback runs after line 359 has already set the flag, so it sets it
						// again once the deferred duplicate is requested.
						WorkItemPreview.this.duplicate = true;
					}
					
				});
			}
		} else {
			createWorkItem3(projectId, moduleDSPath, liveDocCreatePath, typeId, loadErrorCallback, values);
		}
		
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
	 * Loads a fresh template for the given type and applies values on top of it. The current role
	 * is part of the request key, so a role switch forces a new request.
	 */
	public void createWorkItem3(final String projectId, final String moduleDSPath,
			final String liveDocCreatePath, final String typeId,
			RPCCallback<JSWorkItem> loadErrorCallback, final Map<String, Object> values) {
		lastRole = NavigationControler.getInstance().getCurrentContext().getRole();
		// Request key for this template, for example project "p", module "m", type "task", role
		// "r" gives "create_p_m_task_role_r". A null module path is appended as "null". Duplicates
		// use the same key format, so equal parameters count as the same request.
		final String uri = new StringBuilder("create_").append(projectId).append("_").append(moduleDSPath).append("_")  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				.append(typeId).append("_role_").append(lastRole).toString(); //$NON-NLS-1$
		// A true result means this key is already being requested, so no second RPC is sent.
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
					// Responses that arrive after the form was detached are dropped.
					if (!WorkItemPreview.this.isRegisteredWithParents()) {
						return;
					}
					// Drops stale responses. A newer request has replaced requestedUri, and its
					// own response should win.
					if (WorkItemPreview.this.requestedUri.equals(uri)) {
						executeParentCallback(data);
						WorkItemPreview.this.data = data;
						if (moduleDSPath != null) {
							WorkItemPreview.this.data.scope = new DSPathScope(projectId, moduleDSPath, false, false);
						}
						if (values != null) {
							// The wiki hyperlink is taken out of the caller's map so the loop
							// below does not set it as a field of its own. It is added to the
							// "hyperlinks" value instead.
							JSHyperlink hyperlink = (JSHyperlink)values.remove("hyperlink_from_wiki"); //$NON-NLS-1$
							if (hyperlink != null) {
								IAllowedValues roles = WorkItemPreview.this.data.getAllowedValues("hyperlinks"); //$NON-NLS-1$
								// The link gets the first allowed hyperlink role. If there are no
								// allowed roles, its role stays unchanged.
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
							// Every remaining value overrides the template's value for that field,
							// including the merged "hyperlinks" list.
							for (String key : values.keySet()) {
								WorkItemPreview.this.data.setValue(key, values.get(key));
							}
						}
						// Bulk mode is cleared and linked items are split before editorDataLoaded,
						// so the editor is built from a single-item state.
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
	 * Duplicates currentData into the given project and type. The duplicate receives the module
	 * scope when a module path is given.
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
						if (moduleDSPath != null) {
							WorkItemPreview.this.data.scope = new DSPathScope(projectId, moduleDSPath, false, false);
						} else if (projectId != null) {
							// The project scope is set only when the target project differs from
							// the current context. Within the same project the scope returned with
							// the template is kept.
							IScope currentScope = NavigationControler.getInstance().getCurrentContext().getScope();
							if (currentScope == null || !projectId.equals(currentScope.getProjectId())) {
								WorkItemPreview.this.data.scope = new ProjectScope(projectId);
							}
						}
						clearBulkMode();			
						separateLinkedItems(false);
						editorDataLoaded(data);
						fireParamsChanged();
						// Runs after the editor is loaded, on the description of the duplicate.
						// The value is cast to JSText.
						warnLossyDescrDuplicate((JSText)WorkItemPreview.this.data.getValue("description")); //$NON-NLS-1$
					}
				}
			}
		);
	}
	
	/**
	 * Duplicates currentData as described by duplicateAction. The action's target scope supplies
	 * both the project and the path used in the request key.
	 */
	public void createDuplicateWorkItem(final JSDuplicateAction duplicateAction, final JSWorkItem currentData, RPCCallback<JSWorkItem> callBack) {
		final IScope scope = duplicateAction.targetScope;
		lastRole = NavigationControler.getInstance().getCurrentContext().getRole();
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
						// A DS path scope is set only for module paths. For any other target, the
						// scope returned with the template is kept.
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

}
