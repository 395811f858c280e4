/*
 * Shows, creates, edits and deletes a user record in a preview form, loading and saving through
 * one static user data service. A user reaches the form by three routes: a "display_user" message,
 * subscribed while the form is registered; URL parameters handled in setParameters; and the
 * inherited preview loading. displayUserById tags each request with a "__User:" uri so that only
 * the newest reply reaches dataLoaded. Password input is normalised and checked: in create mode
 * both password fields are required if both are visible, emptied values become null, and validate
 * rejects values that differ. Toolbar buttons open the user's calendar, open the user's watched
 * work items or clear stored UI data; after a save of the signed-in user, the workbench's cached
 * user is reloaded and "currentUserChanged" is published.
 */
package com.cydevia.alm.projects.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.composite.SharedConfirmationDialog;
import com.cydevia.alm.ui.client.model.UserDataService;
import com.cydevia.alm.ui.client.model.UserDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.forms.condition.ConstantCondition;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarSplitter;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class UserForm extends PreviewForm<JSUser, FormModel, UserFormLayouter> {
	/**
	 * Id of the load last started by displayUserById. While no data has arrived,
	 * getDisplayedUserId falls back to it, so parameters and the duplicate check already see the
	 * pending user.
	 */
	protected String loadingForId;
	/**
	 * Created once and reused, so unsubscribe removes the same instance that was subscribed. The
	 * subscribed flag keeps registered from adding it twice.
	 */
	private JSClientMessageHandler.ISubscriber<String> subscriber;
	private boolean subscribed;
	/**
	 * Set after each load by postDataLoaded. When it is null, the toolbar handlers fall back to
	 * the navigation's current user.
	 */
	private JSUser userOnForm;
	/**
	 * Hidden when created. updateButtonStatesAfterDataLoaded shows it only on the signed-in user's
	 * own record.
	 */
	private ToolbarButton clearUIDataButton;
    /**
     * Progress window of the latest clear-UI-data run, replaced at the start of each run.
     */
    protected ProgressWindow progress;

	public UserForm(boolean underTable) {
		super(underTable, false);

		// Both the edit and save buttons are requested, and the override below appends the
		// user-specific buttons after them.
		createToolbarButtons(true, true);

		layouter = new UserFormLayouter(this);
		registerChild(layouter);
	}

	@Override
	public void registered() {
		super.registered();
		
		// registered can be called more than once over the form's life. The flag keeps a single
		// subscription active until unregistered clears it.
		if (subscribed == false) {
			if (subscriber == null) {
				subscriber = new JSClientMessageHandler.ISubscriber<String>() {
					@Override
					public void message(String uri) {						
						// The message payload is a uri. It is displayed with null as the second
						// argument.
						display(uri, null);
						
					}
				};
			}
			JSClientMessageHandler.getInstance().subscribe("display_user", subscriber);
			subscribed = true;
		}
	}

	@Override
	public void unregistered() {
		super.unregistered();
		
		if (subscribed) {
			JSClientMessageHandler.getInstance().unsubscribe("display_user", subscriber);
			subscribed = false;
		}
	}

	
	@Override
	protected void renderForm() {
		// The whole form is rebuilt as an HTML string that replaces the content element's inner
		// HTML, so the previous editor DOM is replaced.
		IHTMLBuilder builder = new HTMLBuilder();
		layouter.render(builder);
		getContent().setInnerHTML(builder.toString());
	}	

	@Override
	protected FormModel createFormModel() {
		FormModel formModel = new FormModel();
		
		// Both password fields become required only when creating a user and both fields are
		// visible.
		if(isCreateMode() && isFieldVisible("newPassword") && isFieldVisible("newPassword2")) {
			formModel.addRequiredFieldCondition("newPassword", ConstantCondition.TRUE);
			formModel.addRequiredFieldCondition("newPassword2", ConstantCondition.TRUE);
		}
		
		formModel.addListener(new FormModel.DefaultListener() {
			@Override
			public void dataChanged(String fieldId) {
				// Emptying a password field leaves "" in the model. Turning it back into null
				// makes an emptied field compare the same as one that was never filled, both for
				// validate and for the button states.
				if ("newPassword".equals(fieldId)) {
					if ("".equals(model.getFieldData("newPassword"))) {
						model.setFieldData("newPassword", null);
						updateButtonStates();
					} 
				}
				if ("newPassword2".equals(fieldId)) {					
					if ("".equals(model.getFieldData("newPassword2"))) {
						model.setFieldData("newPassword2", null);
						updateButtonStates();
					} 
				}
			}
		});
		return formModel;
	}
	
	@Override
	public boolean isFieldVisible(String fieldId) {
		if ("licenseType".equals(fieldId)) {			
			// licenseType shows only in create mode, and only when the loaded data supplies
			// allowed values for it.
			if(isCreateMode() && data != null && data.getAllowedValues(fieldId) != null) {
				return true;
			} else {
				return false;
			}
		} else if ("newPassword".equals(fieldId) || "newPassword2".equals(fieldId)) {
			// Both password fields follow the read-only state of newPassword alone, and they
			// appear only in edit mode.
			if (isEditMode() && ! data.isReadOnly("newPassword")) {
				return true;
			} else {
				return false;
			}
		} else if(isCreateMode() && ("votes".equals(fieldId) || "watches".equals(fieldId))) {
			return false;
		} else {
			return super.isFieldVisible(fieldId);
		}
	}

	@Override
	public String getLabel(String fieldId) {
		if ("newPassword2".equals(fieldId)) {
			return Localization.getString("administration.userManagement.reenterPassword");
		} else if ("licenseType".equals(fieldId)) {
			return Localization.getString("license.licenseType");
		} else if ("disabledNotifications".equals(fieldId)) {
			return Localization.getString("administration.userManagement.field.disabledNotifications");
		}

		return super.getLabel(fieldId);
	}
	
	@Override
	protected boolean isRightInstance(IJSUIObject object) {
		// Any other object type shows an escaped error line in the aux content area, and the
		// object is rejected.
		if (object instanceof JSUser) {
			return true;
		} else {
			displayAuxContent(HTMLBuilder.escape2("Error: object is not a User."), true);
			return false;
		}
	}

	@Override
	public String getPrototypeName() {
		return "User";
	}

	@Override
	protected boolean firstLoadReadOnly() {
		return false;
	}

	/**
	 * Shared by all instances, and also by the static checkOrUpdateCurrentUserInInitData.
	 */
	private static final UserDataServiceAsync service = (UserDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(UserDataService.class));
	
	@Override
	protected void executeSave(@NotNull final SaveChanges changes, final RPCCallback saveCallback) {
		    // Only the changed values are sent, wrapped in a JSUser that carries the model's uri,
		    // and saved under the form's scope.
		    JSUser user = new JSUser(model.getUri(), changes.getChangedValues());
		    service.saveUser(user, scope, saveCallback);
	}
	
	@Override
	protected void loadPreviewData(String uri, String revision, RPCCallback callback) {
		// The revision argument is not passed on; null goes in its slot, next to
		// firstLoadReadOnly(), which is false here.
		service.loadUser(uri, scope, null, firstLoadReadOnly(), true, callback);
	}
	
	@Override
	protected void create2(String projectId, RPCCallback callback) {
		// The new-user template is requested by scope only, so projectId is not passed on.
		service.getTemplate(scope, callback);
	}

	@Override
	protected void delete2(RPCCallback<String> callback) {
		service.deleteUser(data.getUri(), callback);
	}
	
    @Override
    public String validate() {    
    	// A password mismatch is appended after any base message, separated by a blank line. A
    	// base of null gives just the mismatch text; a base of "X" gives "X", two line breaks,
    	// then the mismatch text.
    	String message = super.validate();
    	if (!JSSharedUtil.areEqual(model.getFieldData("newPassword"), model.getFieldData("newPassword2"))) {
    		message = message == null ? "" : message + "\n\n";    			
    		message = message + Localization.getString("administration.userManagement.passwordDoesntMatch");
    	}
    	return message;
    }

	@Override
	public void setParameters(PortalSiteContext portalContext, String moduleName, Map<String, String> parameters) {
		// The project id is read before super applies the new parameters, so that a project switch
		// can be detected afterwards.
		String oldProjectId = scope != null ? scope.getProjectId() : null; 
		super.setParameters(portalContext, moduleName, parameters);
		
		// Missing or empty parameters keep the current user on display.
		if (parameters == null || parameters.size() == 0) {
			return;
		}
		
		String newProjectId = scope != null ? scope.getProjectId() : null;
        
        if(!JSSharedUtil.areEqual(oldProjectId, newProjectId)) {
            // Clearing requestedUri makes a reply to a request made under the old project fail the
            // uri check in displayUserById's callback.
            requestedUri = null;
        }

		String id = null;
		// Under a table the id comes from "selection"; otherwise it comes from "id".
		if (underTable) {
			id = parameters.get("selection");
		} else {
			id = parameters.get("id");
		}

		// The form reloads and notifies only when the id differs from the shown or pending one, so
		// repeating the same parameters does nothing.
		if (id != null && !id.equals(getDisplayedUserId())) {
			displayUserById(id);
			fireParamsChanged();
		}
	}
	
	@Override
	protected void postDataLoaded() {
		super.postDataLoaded();
		userOnForm = getData();
	}

    private void displayUserById(String id) {

		// An empty id is skipped, and nothing loads if checkDiscardChanges returns false.
		if (id != null && id.length() > 0 && checkDiscardChanges()) {
			clearBulkMode();
			// The request is keyed by "__User:" plus the id; for example, id "u1" gives
			// "__User:u1". When requestingUri returns true, no new call is made.
			final String fakeUri = "__User:" + id;
			if (requestingUri(fakeUri)) {
				return;
			}

			loadingForId = id;
			startProgress();
			// startProgress runs before the call, and errors go to loadErrorCallback.
			service.loadUserById(id, scope, null, firstLoadReadOnly(), true, new RPCRegisteredCallback<JSUser>(loadErrorCallback) {
				@Override
				public void callback(JSUser data) {
					// A reply is dropped if the form was unregistered meanwhile, or if a later
					// request has changed requestedUri.
					if (!isRegisteredWithParents()) {
						return;
					}
					if (fakeUri.equals(requestedUri)) {
						dataLoaded(data);
					}
				}
			});
		}
	}

	/**
	 * The loaded data's id wins. Before any data arrives, the pending id from displayUserById is
	 * used.
	 */
	private String getDisplayedUserId() {
		if (data != null) {
			return data.getId();
		}
		return loadingForId;
	}

	@Override
	public Map<String, String> getParameters() {
		// Only "id" is written, and it is left out when no id is known, which gives an empty map.
		Map<String, String> result = new LinkedHashMap<String, String>();
		String id = getDisplayedUserId();
		if (id != null && id.length() > 0) {
			result.put("id", id);
		}
		return result;
	}
	
	@Override
	protected void createToolbarButtons(boolean createEditButton, boolean createSaveButton) {
		super.createToolbarButtons(createEditButton, createSaveButton);
		
		// The splitter separates the inherited buttons from the user-specific ones added below.
		toolbar.addControl(new ToolbarSplitter());

		if (Workbench.getInstance().getInitData().canUseCalendarEditor) {
			toolbar.addControl(new ToolbarButton(Localization.getString("myAccount.userCalendar"), null, null, new IJSEventHandler() {
				@Override
				public void handleEvent(Event event, Node target) {
					if (userOnForm == null) {
						userOnForm = NavigationControler.getInstance().getCurrentUser(); 
					}
					// The calendar page receives the user id as a query parameter. Under a table,
					// navigateFromFrame2 is used instead of navigate.
					String url = "page:user_calendar?id=" + userOnForm.getId();
					if (underTable) {
						NavigationControler.getInstance().navigateFromFrame2(url);
					} else {
						NavigationControler.getInstance().navigate(url);
					}
				}
			}, false));
		}

		toolbar.addControl(new ToolbarButton(Localization.getString("administration.userManagement.button.watches"), null, null, new IJSEventHandler() {
			@Override
			public void handleEvent(Event event, Node target) {
				if (userOnForm == null) {
					userOnForm = NavigationControler.getInstance().getCurrentUser();
				} 
				PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
				// Watched items open in the projects perspective's workitems view with the query
				// "watchedBy:" plus the user id.
				context = context.getContextForPerspective("projects");
				Map<String, String> params = new LinkedHashMap<String, String>();
				params.put("query", "watchedBy:" + userOnForm.getId());
				String url = PortalService.getPortal().createUrlHash(context, "workitems", params);				
				if (underTable) {
					NavigationControler.getInstance().navigateFromFrame2(url);
				} else {
					NavigationControler.getInstance().navigate(url);
				}
			}
		}, false));
		
		clearUIDataButton = new ToolbarButton(Localization.getString("administration.userManagement.button.clearUIData"), null, null, new IJSEventHandler() {
			@Override
			public void handleEvent(Event event, Node target) {
			    UiContext context = ClientUiContext.getInstance();
			    // Clearing runs only from the dialog's confirm action; the cancel button does
			    // nothing.
			    SharedConfirmationDialog confirmationDialog = context.create().composite().confirmationDialog("", new Runnable() {
			        @Override
			        public void run() {
			            // A window left from an earlier run is unregistered before a new one
			            // replaces it.
			            if (progress != null) {
			                unRegisterChild(progress);
			            }
			            progress = new ProgressWindow();
			            registerChild(progress);
			            progress.startProgress();

			            // The button stays disabled until the clear callback answers, so a second
			            // clear cannot start while one is running.
			            clearUIDataButton.setDisabled(true);
			            UICustomizationManager.clearAllData(new RPCCallback<Boolean>() {
			                @Override
			                public void callback(Boolean result) {
			                    progress.stopProgress(Localization.getString("administration.userManagement.uiData.cleared"));
			                    unRegisterChild(progress);
                                clearUIDataButton.setDisabled(false);
			                }
			            });
			        }
			    });
			    confirmationDialog.addCancelButton(null);
			    confirmationDialog.title(context.localization().getString("administration.userManagement.clearUIData.confirm.title"));
			    confirmationDialog.setConfirmationButtonLabelAndTooltip(context.localization().getString("definition.reset"), null);
			    confirmationDialog.setContent(context.create().simple().htmlLabel(context.localization().getString("administration.userManagement.clearUIData.confirm.content")));
			    confirmationDialog.show(null);
			}
		}, false);
		clearUIDataButton.setVisible(false);
		toolbar.addControl(clearUIDataButton);

		// The history, iterator and refresh buttons come last, in this order.
		createHistoryButton();
		createIteratorButtons();
		createSimpleRefreshButton();
	}
	
	@Override
	public IJSEditor createEditor(String fieldId) {
		IJSEditor editor = super.createEditor(fieldId);
		// Only the licenseType editor gets the multi-edit style, and a null editor is returned
		// unchanged.
		if (editor != null && "licenseType".equals(fieldId)) {
			editor.setMultiEditStyle();
		}
		
		return editor;
	}
	
	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	protected void fireInstancesUpdated() {
		super.fireInstancesUpdated();
		// After a save, the workbench's cached signed-in user is refreshed when this form changed
		// that user.
		checkOrUpdateCurrentUserInInitData(getData().getId());
	}

	public static void checkOrUpdateCurrentUserInInitData(String changedUserId) {
		// The reload uses no scope. Its reply replaces the init-data user and publishes
		// "currentUserChanged" with no payload, so listeners read the new user from the init data.
		String currentUserId = Workbench.getInstance().getInitData().user.getId();
		if (currentUserId.equals(changedUserId)) {
			service.loadUserById(changedUserId, null, null, true, false, new RPCRegisteredCallback<JSUser>() {
				@Override
				public void callback(JSUser user) {
					Workbench.getInstance().getInitData().user = user;
					JSClientMessageHandler.getInstance().publish("currentUserChanged", null);
				}
			});
		}
	}

    @Override
    protected boolean isDescription(String fieldId) {
        // Only "description" counts as a description field.
        return "description".equals(fieldId);
    }

    @Override
    protected void updateButtonStatesAfterDataLoaded() {
        super.updateButtonStatesAfterDataLoaded();
        // The button shows when the displayed or pending user id equals the signed-in user's id.
        clearUIDataButton.setVisible(Workbench.getInstance().getInitData().user.getId().equals(getDisplayedUserId()));
    }

}
