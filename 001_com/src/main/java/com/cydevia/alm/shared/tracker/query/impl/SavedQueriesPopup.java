/*
 * Builds a popup for a bubble query panel that lists saved queries and offers actions on the
 * current query. getUiProxy creates the popup once, adding a header of hyperlink buttons, a
 * content area filled with a SavedQueriesView initialized on the server, and a footer with a close
 * action. Each header action hides the popup first, then opens the save dialog, opens the
 * manage-queries dialog, converts the query to text, or asks for confirmation to save the query as
 * the default. refreshView loads the view again and is the callback for both dialogs, so the list
 * reflects their changes. The view receives this popup, and querySelected and executeCopyAnimation
 * are protected so it can reach them.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.BubblePanelBase;
import com.cydevia.alm.shared.tracker.query.BubbleParserRequest;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SavedQueriesPopup {
	public static final String POPUP_STYLE = "cydevia-BubblePanel-SavedQueries-Popup";
	public static final String ELEMENT_STYLE = "cydevia-BubblePanel-SavedQueries-Element";
	@NotNull private final BubblePanelBase bubblePanel;
	@NotNull private final UiContext context;
	private SharedPopupPanel popup;
	private SharedPanel main;
	private SharedRpcAwarePanel rpcPanel;
	private CloseFooterWithCTRLToCopy footer;
	/**
	 * Set at construction; it decides only whether the header includes the save-as-default link.
	 */
	private boolean showSaveAsDefault;
	
	public SavedQueriesPopup(@NotNull BubblePanelBase bubblePanel, @NotNull UiContext context, boolean showSaveAsDefault) {
		this.bubblePanel = bubblePanel;
		this.context = context;
		this.showSaveAsDefault = showSaveAsDefault;
	}
	
	@NotNull
	public SharedPopupPanel getUiProxy() {
		// Built on the first call only, and later calls return the same popup. main must exist
		// before the header, content and footer are created because each of them adds to it.
		if (popup == null) {
			popup = context.create().composite().popupPanel().setStylePrimaryName(POPUP_STYLE);
			main = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-BubblePanel-SavedQueries-Main");
			popup.setContent(main);
			createHeader();
			createContent();
			createFooter();
		}
		return popup;
	}
	
	private void createHeader() {
		SharedPanel panel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-BubblePanel-SavedQueries-Header");
		main.add(panel);
		if (showSaveAsDefault) {
			panel.add(createSaveAsDefaultButton());
		}
		panel.add(createSaveQueryButton());
		panel.add(createManageQueriesButton());
		// This empty HTML label is given 100% width and sits between the save/manage links and the
		// convert-to-text link.
		SharedLabel line = context.create().simple().htmlLabel("").setStylePrimaryName("cydevia-BubblePanel-SavedQueries-HeaderLine");
		panel.add(line);
		panel.setSize(line, "100%");
		panel.add(createConvertToTextButton());
	}
	
	@NotNull
	private SharedButton createSaveAsDefaultButton() {
		return context.create().button().plain().setStyle().hyperlink().setLabel(context.localization().getString("bubblePanel.savedQueries.saveAsDefaultQuery")).addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				SavedQueriesPopup.this.showSaveAsDefaultQueryDialog();
			}
		});
	}
	
	@NotNull
	private SharedButton createSaveQueryButton() {
		return context.create().button().plain().setStyle().hyperlink().setLabel(context.localization().getString("bubblePanel.savedQueries.saveCurrentQuery")).addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				SavedQueriesPopup.this.showSaveQueryDialog();
			}
        });
	}
	
	@NotNull
	private SharedButton createManageQueriesButton() {
		return context.create().button().plain().setStyle().hyperlink().setLabel(context.localization().getString("bubblePanel.savedQueries.manageQueries")).addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				SavedQueriesPopup.this.manageQueries();
			}
        });
	}
	
	@NotNull
	private SharedButton createConvertToTextButton() {
		return context.create().button().plain().setStyle().hyperlink().setLabel(context.localization().getString("bubblePanel.savedQueries.convertToText")).addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				SavedQueriesPopup.this.convertToText();
			}
        });
	}
	
	private void createContent() {
		rpcPanel = context.create().composite().rpcAwarePanel().setStylePrimaryName("cydevia-BubblePanel-SavedQueries-Content");
		main.add(rpcPanel);
		// The saved-query list is first requested here, while the popup is being built.
		refreshView();
	}
	
	public void refreshView() {
		// Each call asks the server for a new SavedQueriesView for the current project id and
		// replaces the content of rpcPanel with its widget. rpcPanel is set only by createContent,
		// so getUiProxy must run before this method.
		context.service().universalService().initialize(new SavedQueriesView(getProjectId()), new RPCWidgetCallback<SavedQueriesView>(null, rpcPanel, true){
			@Override
			public void callback(SavedQueriesView result) {
				rpcPanel.setContent(result.getUiProxy(context, SavedQueriesPopup.this));
			}
		});
	}
	
	private void createFooter() {
		// The footer's close action only hides the popup; it stays built and can be shown again
		// through getUiProxy.
		footer = new CloseFooterWithCTRLToCopy(context, new Runnable() {
			@Override
			public void run() {
				popup.hide();
			}
		}); 
		main.add(footer.create());
	}
	
    private void showSaveQueryDialog() {
    	// The dialog opens at the bubble panel's widget with the current query, and its success
    	// callback reloads the list through refreshView.
    	popup.hide();
    	new SaveQueryDialog(context, getProjectId(), bubblePanel.getQuery(), new Runnable() {
			@Override
			public void run() {
	    		SavedQueriesPopup.this.refreshView();
			}
		}).show(bubblePanel.getUiProxy(context));
	}
    
    @Nullable
    private String getProjectId() {
    	// Null when the scope has no project; SaveQueryDialog then hides the project type and the
    	// manage dialog receives null.
    	return bubblePanel.getQueryContext().getScope().getProjectId();
    }
    
    private void manageQueries() {
    	popup.hide();
    	// The runnable passed here reloads the list after the manage dialog calls it.
    	context.browserProxy().showManageQueriesDialog(getProjectId(), new Runnable() {
			@Override
			public void run() {
				refreshView();
			}
		});
    }
    
    private void convertToText() {
		bubblePanel.convertToText();
		popup.hide();
    }
    
    /**
     * Replaces the panel's query with a parser request for the chosen query text, then hides the
     * popup.
     */
    protected void querySelected(@NotNull String query) {
		bubblePanel.setParserRequest(new BubbleParserRequest().setQuery(query));
		popup.hide();
    }
    
    protected void executeCopyAnimation() {
    	// footer is null until getUiProxy has built the popup, and the animation is skipped in
    	// that case.
    	if (footer != null) {
    		footer.executeCopyAnimation();
    	}
    }

    private void showSaveAsDefaultQueryDialog() {
    	popup.hide();
    	// The default query is saved only when the user confirms; cancelling builds no request.
    	ConfirmDialog.confirm(Localization.getString("bubblePanel.saveAsDefaultQueryDialog.title"),
    			Localization.getString("bubblePanel.saveAsDefaultQueryDialog.message"),
    			Localization.getString("definition.ok"), "savedQueriesPopup.saveAsDefault",
    			new IJSCallback() {
    				@Override
    				public void callBack() {
    					SaveQueryDialog.SaveRequest request = new SaveQueryDialog.SaveRequest();
    					IScope scope = SavedQueriesPopup.this.bubblePanel.getQueryContext().getScope();
    					// A DSPathScope is replaced by a ProjectScope with the same project id, so
    					// the request name comes from the project scope's toString.
    					if (scope instanceof DSPathScope) {
    						scope = new ProjectScope(scope.getProjectId());
    					}
    					request.name = scope.toString();
    					// Type user with isDefault true sends the request through
    					// updateUserConfiguration, storing the query as the user's default.
    					request.type = SaveQueryDialog.Type.user;
    					request.projectId = getProjectId();
    					request.query = SavedQueriesPopup.this.bubblePanel.getQuery();
    					request.isDefault = true;
    					SavedQueriesPopup.this.context.service().universalService().persist(request, new RPCExtendedCallback<SaveQueryDialog.SaveRequest>() {
    						@Override
    						public void callback(SaveQueryDialog.SaveRequest result) {
    							// Once persist succeeds, the navigator's default queries are
    							// refreshed using the query text carried in the returned request.
    							Navigator.getInstance().refreshDefaultQueries(result.query);
    						}
    					});
    				}}, null);
	}
}
