/*
 * Root model of a document editor, shared between server and client. On the server, initialize
 * (excluded from GWT client code) loads the document through a read-only transaction and fills the
 * navigation, lazy-load, content, permission, sidebar, layout and mediator sub-models. The
 * transient fields hold client-only state; getUiProxy builds the view from them lazily. update
 * merges a freshly built model into this live one. save and callSave send a DleSaveRequest through
 * the universal service, and savingInProgress stops saves from overlapping. The initializing flag
 * is set while loading or updating and is cleared by onInitialize, which also notifies the
 * registered listeners.
 */
package com.cydevia.alm.shared.dle;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasThreadInfo;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedTask;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.document.internal.SharedDocumentItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.internal.Optimizations;
import com.cydevia.alm.shared.commands.CommandStackFacade;
import com.cydevia.alm.shared.commands.CommandStackFacadeImpl;
import com.cydevia.alm.shared.dle.decorators.DleDecorationModel;
import com.cydevia.alm.shared.dle.decorators.DlePartsHighlighter;
import com.cydevia.alm.shared.dle.layouts.DleLayoutsModel;
import com.cydevia.alm.shared.dle.lazyload.DleLazyLoadParams;
import com.cydevia.alm.shared.dle.mediator.DleMediatorProxyNewImpl;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorWrapper;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.persist.DleSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.rt.actions.links.PasteLinkCommand;
import com.cydevia.alm.shared.rt.attachments.AttachmentDelegate;
import com.cydevia.alm.shared.rt.attachments.DleEmbededAttachmentsModel;
import com.cydevia.alm.shared.rt.attachments.EmbededAttachmentsModel;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.clipboard.SourceOfPasteProvider;
import com.cydevia.alm.shared.rt.contextactions.ContextActionsManager;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDiagramDialog;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.tracker.web.js.internal.forms.SecureActionsDelegate;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.portal.js.editors.richtext.modulehome.MHPEWorkItems;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleModel implements HasUiProxy, CanBeInitializedOnServer, CommonModel<DleEventContext>, HasThreadInfo {
	public static final int MAX_HEADING_LEVEL = 30;

	private DocumentReference documentReference;
	private SharedDocumentItem documentItem;
	private DleNavigationHelper navigationHelper;
	private DleLazyLoadParams lazyLoadParams;
	private DleContentModel contentModel;
	private DleSidebarModel sidebarModel;
	private DleDecorationModel decorationModel;
	private DleLayoutsModel layoutsModel;
	private DlePermissions permissions;
	private ModuleHomeMediatorProxyNew mediator;
	/**
	 * Set when the loaded document is an old-style module. In that case initialize stops early, so
	 * documentItem and the sub-models stay uninitialized.
	 */
	private boolean oldStyleModule;
	
	/**
	 * Only initialize sets this to false. getUiProxy then returns a message widget instead of the
	 * editor.
	 */
	private boolean canRead = true;
	
	/**
	 * Set by callSave and cleared in the RPC's callFinished, or by save when the secure delegate
	 * throws. While it is true, save and callSave return at once, so a second save during a
	 * pending request is dropped.
	 */
	public boolean savingInProgress = false;
	
	@NotNull
	private StrictList<String> canCreateTypes = new StrictListImpl<String>();

	/**
	 * The transient fields are client-side state that is not serialized. They are set when the UI
	 * is built, or created lazily by their getters.
	 */
	private transient UiContext context;
	private transient DleView view;
	private transient SharedWidget notReadableWidget;
	private transient CommandStackFacade commandStack;
	private transient DlePartsHighlighter highlighter;
	private transient DleWikiBlocksAjaxCallsHandler wikiBlocksAjaxCallsHandler;
	private transient SharedDiagramDialog diagramDialog;

	/**
	 * True from construction and set again by initialize and update. Only onInitialize clears it.
	 */
	private boolean initializing = true;

	private StrictList<DleInitializationListener> initializationListeners = new StrictListImpl<DleInitializationListener>();
	
	@Nullable
	private transient SharedTask toolbarUpdateTask = null;

	@SuppressWarnings("unused")
	private DleModel() {
		//used by GWT serialization
	}

	@SuppressWarnings("null")
	public DleModel(@NotNull DocumentReference documentReference, @NotNull StrictMap<String, String> parameters) {
		this.documentReference = documentReference;
		this.navigationHelper = new DleNavigationHelper(this, parameters);
		this.lazyLoadParams = new DleLazyLoadParams(this, parameters);
		this.contentModel = new DleContentModel(this);
		this.sidebarModel = new DleSidebarModel(this);
		this.decorationModel = new DleDecorationModel(this);
		this.layoutsModel = new DleLayoutsModel(this);
		this.permissions = new DlePermissions(this);
		this.mediator = new DleMediatorProxyNewImpl(this);
	}
	
	@Nullable
	private StrictMap<String, String> createdIds;

	@Override
	@GwtIncompatible
	public void initialize(@NotNull final InternalReadOnlyTransaction transaction) {
		initializing = true;

		final InternalDocument document = (InternalDocument) this.documentReference.get(transaction);

		// Returns before anything else is loaded, so documentItem stays null and only the
		// not-readable widget can be shown.
		if (!document.can().read()) {
			this.canRead = false;
			return;
		}
		
		// The early return also skips the mediator, so callers must check isOldStyleModule before
		// using the model.
		if (document.isOldStyleModule()) {
			this.oldStyleModule = true;
			return;
		}
		
		this.documentItem = document.asSharedItem();
		// Replaces the incoming reference with the one reported by the loaded document.
		this.documentReference = document.getReference();

		transaction.utils().rpcDetails().setOperationName("Load Document").setObjectName(this.documentReference.toString());
		
		// All sub-model loading runs under Optimizations.ALL_EXCEPT_ATTACHMENT_NAME. The mediator
		// is initialized after this block, outside those optimizations.
		transaction.utils().executeWithOptimizations(Optimizations.ALL_EXCEPT_ATTACHMENT_NAME, new RunnableWithResult<Void>() {

			@Override
			@Nullable
			public Void run() {
				initializeWithOptimizations(transaction, document);
				return null;
			}
		});

		this.mediator.initialize(transaction, document);
	}

	private void initializeWithOptimizations(@NotNull final InternalReadOnlyTransaction transaction, final @NotNull InternalDocument document) {
		this.navigationHelper.initialize(transaction, document);
		this.lazyLoadParams.initialize(transaction, document);
		// The content model must load first, because the references collector it returns is
		// consumed by permissions and the sidebar.
		DleReferencesCollector referencesCollector = this.contentModel.initialize(transaction, document);
		this.permissions.initialize(transaction, document, referencesCollector);
		this.sidebarModel.initialize(transaction, document, referencesCollector);
		this.layoutsModel.initialize(transaction, document);

		// Read only after layoutsModel.initialize, which sets up the resolver.
		WorkItemLayoutResolver layoutResolver = this.layoutsModel.getLayoutResolver();
		for (int i = 0; i < layoutResolver.getLayoutCount(); i++) {
			String typeId = layoutResolver.getLayout(i).getWorkItemType().getId();
			// For example, with layouts for types "req" and "task" where only "task" may be
			// created, canCreateTypes becomes ["task"]. Two layouts of the same type would add the
			// id twice, which contains tolerates.
			if (document.can().createWorkItemOfType(typeId)) {
				this.canCreateTypes.add(typeId);
			}
		}
	}

	public void selectWorkItem(@NotNull String selection) {
		this.contentModel.selectWorkItem(selection);
	}

	public boolean isOldStyleModule() {
		return this.oldStyleModule;
	}

	public boolean canRead() {
		return this.canRead;
	}

	public boolean canCreateWorkItemType(@NotNull String id) {
		return this.canCreateTypes.contains(id);
	}

	/**
	 * Swaps the state of a freshly loaded model into this one while keeping the existing view, and
	 * requires that the view has already been built by getUiProxy.
	 */
	public void update(@NotNull final DleModel upToDateModel) {
		this.initializing = true;

		// Undo history and navigation state from the old content are discarded. The highlighter
		// and the wiki-block handler are dropped here and are rebuilt by their lazy getters
		// against the new state.
		this.navigationHelper.clear();
		getCommandStack().clear();
		this.highlighter = null;
		this.wikiBlocksAjaxCallsHandler = null;
		this.createdIds = upToDateModel.createdIds;

		// The fields are replaced inside the content model's executor through
		// withoutToolbarUpdate, and the content model is updated last with the same event context.
		this.contentModel.executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>() {
			@Override
			public void run(@NotNull final DleEventContext eventContext) {
				DleModel.this.documentReference = upToDateModel.documentReference;

				DleModel.this.lazyLoadParams.update(upToDateModel.lazyLoadParams);
				DleModel.this.documentItem = upToDateModel.documentItem;
				DleModel.this.permissions.update(upToDateModel.permissions);
				DleModel.this.mediator.update(upToDateModel.mediator);
				DleModel.this.sidebarModel.update(upToDateModel.sidebarModel);
				DleModel.this.layoutsModel.update(upToDateModel.layoutsModel);
				DleModel.this.decorationModel.update(upToDateModel.layoutsModel);
				DleModel.this.contentModel.update(upToDateModel.contentModel, eventContext);

				// Keeps the selection change caused by this swap from propagating.
				eventContext.doNotPropagateChangedSelection();

				DleModel.this.canCreateTypes = upToDateModel.canCreateTypes;
			}
		});

		// The view is rebuilt only after all sub-models hold the new data.
		this.view.reinitialize();

		// The sidebar refresh is deferred to a 1 ms timeout, so it runs after the current call has
		// finished.
		this.context.browserProxy().scheduleTimeout(1, new Runnable() {

			@Override
			public void run() {
				DleModel.this.sidebarModel.refreshShownSidebar();
			}
		});
	}

	@NotNull
	public DleLazyLoadParams getLazyLoadParams() {
		return this.lazyLoadParams;
	}

	@NotNull
	public DocumentReference getDocumentReference() {
		return documentReference;
	}
	
	@Override
	@NotNull
	public DocumentReference getReference() {
		return getDocumentReference();
	}

	@NotNull
	public SharedDocumentItem getDocumentItem() {
		return this.documentItem;
	}

	@NotNull
	public DleNavigationHelper getNavigationHelper() {
		return this.navigationHelper;
	}

	@Override
	@NotNull
	public DleContentModel getContentModel() {
		return this.contentModel;
	}

	@NotNull
	public DleSidebarModel getSidebarModel() {
		return this.sidebarModel;
	}

	@NotNull
	public DleDecorationModel getDecorationModel() {
		return this.decorationModel;
	}

	@NotNull
	public DleLayoutsModel getLayoutsModel() {
		return this.layoutsModel;
	}

	@NotNull
	public DlePermissions getPermissions() {
		return this.permissions;
	}

	@Deprecated
	@NotNull
	public ModuleHomeMediatorWrapper getMediator() {
		return this.mediator;
	}

	@Override
	@Deprecated
	@Nullable
	public IHTMLJsContainerWidget getParentWidget() {
		return this.mediator.getParentWidget();
	}

	public DleView getView() {
		return view;
	}

	/**
	 * The not-readable widget is built once and cached. The context is stored and handed to the
	 * layouts model on that path too, so they are available there as well.
	 */
	@Override
	@NotNull
	public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
		if (!this.canRead) {
			if (this.notReadableWidget == null) {
				this.context = context;
				this.notReadableWidget = context.create().simple().htmlLabel(context.localization().getString("richtext.toolbar.message.cantReadInstance")).setStylePrimaryName("cydevia-dle-NotReadable");
				this.layoutsModel.setContext(context);
			}
			return this.notReadableWidget;
		}
		return getNormalView(context);
	}

	@NotNull
	private SharedWidget<?> getNormalView(@NotNull final UiContext context) {
		if (this.view == null) {
			this.context = context;
			this.layoutsModel.setContext(context);
			this.view = new DleView(this, context);
			this.navigationHelper.setContext(context);

			if (this.sidebarModel.isShowSidebar(context)) {
				this.view.showSidebar();
			}
			this.view.showInfoPanel(this.navigationHelper.getQuery() != null);
			// Client-side layout setup runs after the view exists.
			this.layoutsModel.initializeOnClient();
		}
		return this.view.getWidget();
	}

	/**
	 * Needs the view and the context from getNormalView. It clears initializing before the
	 * listeners run, so they see isInitializing return false, and it calls them in registration
	 * order.
	 */
	protected void onInitialize() {
		this.initializing = false;
		this.view.adjustSidebarWidth();
		if (this.sidebarModel.isShowSidebar(context)) {
			this.sidebarModel.getInitialSidebar().show(context);
		}

		for (DleInitializationListener listener : this.initializationListeners) {
			listener.onInitialize();
		}
		
		this.getSidebarModel().getApprovalsSidebar().resetState();
	}

	/**
	 * SecureActionsDelegate decides the signed flag and calls saveImpl with it. If the delegate
	 * throws, the flag is reset and the exception is rethrown.
	 */
	public void save() {
		if (savingInProgress) {
			return;
		}
		try {
			new SecureActionsDelegate().handleForDle(context, this, new SecureActionsDelegate.SecureRunnable() {
				@Override
				public void run(boolean signed) {
					saveImpl(signed);
				}
			});
		} catch (Exception e) {
			savingInProgress = false;
			throw e;
		}
	}
	
	private void saveImpl(final boolean signed) {
		// Document properties are validated first, but their message is reported only after the
		// work item editor's checks pass.
		String propertiesMessage = this.sidebarModel.getDocumentPropertiesSidebar().validate(context);
		MHPEWorkItems workItemsPartEditor = this.mediator.getWorkItemsPartEditor();
		if (workItemsPartEditor != null) {
			String message = workItemsPartEditor.validate();
			if (message != null) {
				context.browserProxy().alert(message);
				return;
			}	
			// A false result from checkCanSave aborts the save without an alert here.
			if(!workItemsPartEditor.checkCanSave()) {
				return;
			}
		}
		if (propertiesMessage != null) {
			context.browserProxy().alert(propertiesMessage);
			// Opens the properties sidebar and validates again after it is shown.
			this.sidebarModel.getDocumentPropertiesSidebar().show(context);
			this.sidebarModel.getDocumentPropertiesSidebar().validate(context);
			return;
		}
		PasteLinkCommand.closePopup();
		executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
			@Override
			public void run(@NotNull final DleEventContext context) {
				callSave(new DleSaveRequest(DleModel.this, context, signed));
			}
		});
	}
	
	/**
	 * The flag is set before the RPC starts, so any save call made while the request is pending
	 * returns immediately. A progress popup with the saving text accompanies the request.
	 */
	public void callSave(final @NotNull DleSaveRequest request) {
		if (savingInProgress) {
			return;
		}
		savingInProgress = true;
		SharedRpcPopupPanel rpcPopupPanel = context.create().composite().rpcPopupPanel(context.localization().getString("definition.saving"));
		context.service().universalService().persistAndLoad(request, new RPCExtendedCallback<DleSaveRequest>(null, rpcPopupPanel, false) {

			@Override
			public void callback(DleSaveRequest result) {
				// The returned request applies the saved result back to this model.
				result.receivedBack(DleModel.this, context);
			}

			@Override
			protected void callFinished() {
				super.callFinished();
				savingInProgress = false;
			}
		});
	}

	@Override
	@NotNull
	public DleInContextExecutor executeInContext() {
		return this.contentModel.executeInContext();
	}

	/**
	 * Needs the view. It refreshes the toolbar, the sidebar, the highlighting and the mediator's
	 * remembered work item for the given context.
	 */
	@Override
	public void updateToolbarEtc(@NotNull DleEventContext context) {
		if (this.toolbarUpdateTask != null) {
			this.toolbarUpdateTask.cancel();
		}
		
		this.view.getToolbar().update(context);
		this.sidebarModel.updateForChangedSelection(context);
		this.getHighlighter().highlightSelected(context);

		mediator.rememberSelectedWorkItem(context);
	}
	
	/**
	 * Debounces the update: one task is created lazily, and every call cancels and reschedules it
	 * for 500 ms. Calls at 0, 200 and 400 ms therefore produce a single run at about 900 ms.
	 */
	@Override
	public void updateToolbarEtcWithDelay(@NotNull DleEventContext context) {
		SharedTask task = toolbarUpdateTask;
		if (task == null) {
			task = context.getUiContext().browserProxy().createTask(new Runnable() {
				
				@Override
				public void run() {
					executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
						
						@Override
						public void run(@NotNull DleEventContext context) {
						}
					});
				}
			});
			this.toolbarUpdateTask = task;
		}
		
		// cancel and schedule
		task.cancel();
		task.schedule(500);
	}

	/**
	 * Created on demand because update sets it to null.
	 */
	@NotNull
	public DlePartsHighlighter getHighlighter() {
		if (this.highlighter == null) {
			this.highlighter = new DlePartsHighlighter(this);
		}
		return this.highlighter;
	}

	@Override
	public void updateSaveUndoRedoButtons() {
		this.view.getToolbar().updateSaveUndoRedoButtons();
	}

	@Override
	public boolean handleShortcut(@NotNull SharedEvent event) {
		return this.view.getToolbar().handleShortcut(event);
	}	

	@Override
	@NotNull
	public CommandStackFacade getCommandStack() {
		// Created on first use, and cleared by update.
		if (this.commandStack == null) {
			this.commandStack = new CommandStackFacadeImpl<DleEventContext>(this);
		}
		return this.commandStack;
	}

	@Override
	@NotNull
	public PartsChangeDetector getChangesDetector() {
		return this.contentModel.getChangesDetector();
	}

	public boolean isInitializing() {
		return this.initializing;
	}

	/**
	 * Appends without checking for duplicates, and there is no way to remove a listener, so each
	 * added listener runs on every onInitialize call.
	 */
	public void addInitializationListener(DleInitializationListener listener) {
		this.initializationListeners.add(listener);
	}
	
	@Override
	public UiContext getUiContext() {
		return this.context;
	}

	@Override
	public boolean isPageEditable() {
		return getPermissions().isPageEditable();
	}

	@Override
	@NotNull
	public ContextActionsManager getContextActionsManager() {
		return getContentModel().getContextActionsManager();
	}

	@Override
	public int getMaxHeadingLevel() {
		return MAX_HEADING_LEVEL;
	}

	@Override
	@Nullable
	public String getCurrentProjectId() {
		return this.documentReference.projectId();
	}

	@Override
	@NotNull
	public AttachmentDelegate getAttachmentDelegate() {
		return this.getSidebarModel().getAttachmentsSidebar().getDelegate();
	}
	
	@Override
	@NotNull
	public PrototypeEnum getPrototype() {
		return PrototypeEnum.Document;
	}
	
	@NotNull
	public DleWikiBlocksAjaxCallsHandler getWikiBlocksAjaxCallsHandler() {
		if (this.wikiBlocksAjaxCallsHandler == null) {
			this.wikiBlocksAjaxCallsHandler = new DleWikiBlocksAjaxCallsHandler(this);
		}
		return this.wikiBlocksAjaxCallsHandler;
	}
	
	@Override
	@Nullable
	public String info() {
		return this.documentReference.toPath();
	}
	
	@Override
	@NotNull
	public RichTextPasteContext<DleEventContext> getPasteContext(@NotNull DleEventContext context, @NotNull SourceOfPasteProvider source) {
		return new DlePasteContext(source, context, this.getPermissions());
	}

	public SharedDiagramDialog getDiagramDialog() {
		return diagramDialog;
	}

	public void setDiagramDialog(SharedDiagramDialog diagramDialog) {
		this.diagramDialog = diagramDialog;
	}
	
	@Override
	@NotNull
	public Scope getDisplayedScope() {
		return getReference().scope();
	}
	
	@Nullable
	public StrictMap<String, String> getCreatedIds() {
		return createdIds;
	}
	
	public void setCreatedIds(@Nullable StrictMap<String, String> createdIds) {
		this.createdIds = createdIds;
	}
	
	@Override
	@NotNull
	public EmbededAttachmentsModel createEmbededAttachments(@NotNull AttachmentDelegate delegate) {
		// Returns a new model on every call, bound to the given delegate.
		return new DleEmbededAttachmentsModel(this, delegate);
	}
	
}
