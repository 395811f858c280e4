package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.builder.web.js.internal.DelegatedUIHelper;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.tracker.linking.LinkingDecorator;
import com.cydevia.alm.tracker.web.internal.shared.JSLiveDoc;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.editors.attachmentseditor.JSAttachmentsEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.JSCommentsEditor;
import com.cydevia.alm.tracker.web.js.internal.linking.FullSaveLinkDecorationContext;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.BulkEditData;
import com.cydevia.portal.shared.BulkResultData;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemPreview extends PreviewForm<JSWorkItem,WorkItemModel,WorkItemLayouter> implements ICustomFieldAccesor {
	
	private BulkEditData bulkData;
	private WIBulkEditModel bulkModel;
	private WIHeaderLinkedWIBlock linkedWIBlock;
	private WIHeaderLinkedWIBlock linkingWIBlock;
	private ToolbarButton editInWordButton;
	private JIconAction editInWordHelp;
	private ToolbarButton editInExcellButton;
	private JIconAction editInExcelHelp;
	private ToolbarButton editInModuleButton;

	private ToolbarPopupButton actionsButton;
	private ContextMenuItem voteItem;
	private ContextMenuItem watchItem;

	private ToolbarButton customEditButton;
	private IJSEditor commentEditor;
	private ContextMenuItem moveMenuItem;
	private ArrayList<IContextMenuItem> normalActionsItems;
	private ArrayList<IContextMenuItem> bulkActionsItems;

	private ToolbarButton showCurrentButton;
	private ContextMenuItem duplicateMenuItem;
	private ContextMenuItem deleteMenuItem;
	private ContextMenuItem createLinkedItem2;
	private ContextMenuItem createLinkingItem2;
	private ContextMenuItem createSiblingItem2;
	
	protected final WorkItemDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<WorkItemDataServiceAsync> create(WorkItemDataService.class));
	private ToolbarSplitter afterActionsSplitter;
	
	/**
	 * Whether the "autoSuspect" flag is sent along with saved changes.
	 */
	private boolean doSuspect;
	private ToolbarPopupButton editInModulesButton;
	private ToolbarPopupButton openInExternalModulesButton;
	private LinkingDecorator linkingDecorator;
	private String delegatedUICallbackFunction;
	@Nullable
	private Map<String,String> delegatedUIParameters;
	private boolean restrictedBulkMode;

	private void callSuperSave3(boolean createMode, @NotNull PreviewForm.SaveChanges changes) {
		super.save3(createMode, changes);
	}

	@Override
	protected void executeSave(@NotNull PreviewForm.SaveChanges changes, final RPCCallback<JSWorkItem> saveCallback) {
		// Only the changed values are sent; updated and uniqueKey travel with them so the server
		// can detect concurrent modification.
		final JSWorkItem workItem = new JSWorkItem(model.getUri(), changes.getChangedValues());
		// Null rather than absent clears the flag when suspect marking is off.
		workItem.setValue("autoSuspect", doSuspect ? "autoSuspect" : null);
		workItem.uniqueKey = data.uniqueKey;
		workItem.updated = data.updated;
		workItem.duplicateWIUri = data.duplicateWIUri;
		workItem.duplicateWIUriImages = data.duplicateWIUriImages;
		workItem.siblingReference = data.siblingReference;
		workItem.moduleAttachemnts = data.moduleAttachemnts;
		workItem.setSigned(changes.isSigned());
		// Attachments must finish uploading before the item is saved, so the save runs from the
		// upload callback.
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
	 * Joins the conflicting IDs for the prompt, e.g. ["A-1", "A-2"] becomes "A-1, A-2".
	 */
	protected String getConfirmString(List<String> data) {
		String ids = JSSharedUtil.join(data, ", ") ;
		return Localization.getString("form.workitem.message.overwriteChangesTreeEdit", ids);
	}

	private void executeSave2(RPCCallback saveCallback, final JSWorkItem wi) {
		
		if(bulkMode){
			final RPCCallback<BulkResultData> bulkSaveCallback = new RPCRegisteredCallback<BulkResultData>(saveCallback){

				@Override
				public void callback(BulkResultData data) {
					// The bulk model is reverted and the state remembered before the report opens,
					// so the form is no longer dirty.
					if(bulkModel != null){
						bulkModel.revert();
					}
					((WorkItemModel)model).rememberState();
					resetState();
					updateButtonStatesAfterDataLoaded();

					// A bulkJobId means the server runs the edit as a job and has its own report;
					// otherwise the edited URIs are reported directly and listeners are told the
					// instances changed.
					if(data != null && data.bulkJobId != null){
						new WIBulkEditReportPage(WorkItemPreview.this, data).display();
					}else{
						new WIReportPage(WorkItemPreview.this, bulkData.editableUris).display();
						fireInstancesUpdated();
					}
					
					progressWindow.stopProgress(Localization.getString("definition.saved"));
				}
			};
			
			// A reply with workitemIds means conflicting items; cancelling closes the progress
			// window and saves nothing. Any other reply goes straight to bulkSaveCallback.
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
			
			
			// The first bulk save is a check (force flag false); the server answers with the IDs
			// of items changed since loading, and only after the user confirms is the same request
			// resent with force set to true.
			service.saveBulkEdit(bulkData.uris, wi, bulkData.uriToUpdated, false, restrictedBulkMode, checkCallBack);
		}else{
			
			// The loaded item's own scope wins; the form scope is only the fallback.
			if(((JSWorkItem) data).scope != null){
				wi.scope = ((JSWorkItem) data).scope;
			}else{
				wi.scope = scope;
			}
			
			// In the second working area the workbench is also told about the new item; a
			// plain-text description is escaped so that HTML is always passed on.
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
			// Captured once so that the check save and a forced retry use the same role and scope.
			final PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
			final RPCRegisteredCallback<JSWorkItem> checkCallBack = new RPCRegisteredCallback<JSWorkItem>(saveCallback){

				@Override
				public void callback(final JSWorkItem data) {
					boolean saved;
					// A reply without an updated stamp is taken as an overwrite conflict, except
					// when duplicating or creating; the confirmed retry resends the same item with
					// the force flag set.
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
					
					// The comment editor state is cleared after every reply, including one where
					// the user declined to overwrite.
					if (commentEditor instanceof JSCommentsEditor) {
						JSCommentsEditor ed = (JSCommentsEditor)commentEditor;
						ed.clearState();
					}
					
					// The sent item has no URI only when it is new, so linking and the delegated
					// UI callback run only after a create that was saved or confirmed.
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
		
		// Item actions are disabled while editing a single item, but stay enabled in bulk mode.
		boolean enableActions = data != null && (!editMode || isBulkMode());
		actionsButton.setDisabledAction(!enableActions);
		actionsButton.setDisabledMenu(!enableActions);
		
		boolean versioned = data != null && data.revision != null;
		PortalSiteContext currentContext = NavigationControler.getInstance().getCurrentContext();
		// Moving is hidden for a historical revision or when the current scope has no project, and
		// disabled for items from a LiveDoc or derived module, for a bulk edit without a project,
		// and without create permission.
		if(moveMenuItem != null){
			moveMenuItem.setVisible(!versioned && currentContext.getScope().getProjectId() != null);
			if(!versioned){
				moveMenuItem.setDisabled(data != null && (data.liveDocURL != null || data.fromDerivedModule) || 
						isBulkMode() && bulkData != null && (data == null || data.getProject() == null) 
						|| data != null && !data.canCreate );
			}
		}
		
		// In bulk mode every per-item control is hidden; restricted bulk mode hides the actions
		// button as well.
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
				// Watching is offered only on the current revision; stopping a watch is never
				// disabled.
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
				// A LiveDoc URL ending in "xls" selects the Excel buttons; every other URL selects
				// the Word ones.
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
					// On MSIE the button opens the document through an inline onclick handler that
					// takes the URL as a quoted argument.
					if(JSUtil.isMSIE){
						String url = data.liveDocURL;
						url = url.replaceAll("'", "\\'");
						editInWordButton.setParamaters("onclick=\"openWord('" + url + "')\"");
					}
				}
				
				if(!word){
					editInExcellButton.setIconUrl(JSLiveDoc.getExcelIconUrl());
					if(JSUtil.isMSIE){
						String url = data.liveDocURL;
						url = url.replaceAll("'", "\\'");
						editInExcellButton.setParamaters("onclick=\"openExcel('" + url + "')\"");
					}
				}
			}else{
				editInWordButton.setVisible(false);
				editInExcellButton.setVisible(false);
				editInWordHelp.setVisible(false);
				editInExcelHelp.setVisible(false);
			}
			
			
			updateModulesButtons();
			updateLiveDocButtons();
		}
		
		showCurrentButton.setVisible(versioned && !BaselineHelper.isInBaseline());
		
		duplicateMenuItem.setVisible(!versioned);
		duplicateMenuItem.setDisabled(!Workbench.getInstance().getInitData().canModifyWorkItems);
		
		createLinkedItem2.setVisible(!versioned);
		createLinkingItem2.setVisible(!versioned);
		// The sibling item is shown only when the loaded item offers at least one sibling type.
		createSiblingItem2.setVisible(!versioned && data != null && data.createSiblingMenuItems != null && data.createSiblingMenuItems.size() > 0);
		if (!versioned) {
			createLinkedItem2.setDisabled(data == null || !data.canCreate || isReadOnly("linkedWorkItems"));
			createLinkingItem2.setDisabled(data == null || !data.canCreate);
			createSiblingItem2.setDisabled(data == null || !data.canCreate);
		}
		
		deleteMenuItem.setVisible(!versioned);
		// In bulk mode the per-item delete restriction is ignored and only the global modify
		// permission counts.
		deleteMenuItem.setDisabled(!Workbench.getInstance().getInitData().canModifyWorkItems || (!isBulkMode() && data != null && data.cannotDelete()));
		
		updateSaveButton();
		updateHistoryButton();
		// Button states set here are in place before the base class update runs.
		super.updateButtonStatesAfterDataLoaded();

	}


	/**
	 * Middle-clicking the history button opens the item URL with the history view requested.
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
}
